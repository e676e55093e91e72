/*
 * Pairs an index with a SoundDescriptor and copies its name once at construction, so settings must
 * be non-null. Every accessor is static and takes the instance. emptyInstance returns EMPTY, which
 * is null, so callers must check for null before using any getter.
 */
package unnamed;

/**
 * Holds a position and settings; the name is taken from the settings' name.
 */
final class SettingsSnapshot
{
   private int index;
   private String name;
   private SoundDescriptor settings;
   private static final SettingsSnapshot EMPTY = null;

   public SettingsSnapshot(int index, SoundDescriptor settings)
   {
      this.index = index;
      this.name = settings.name;
      this.settings = settings;
   }

   static int getIndex(SettingsSnapshot instance)
   {
      return instance.index;
   }

   static String getName(SettingsSnapshot instance)
   {
      return instance.name;
   }

   static SettingsSnapshot emptyInstance()
   {
      return EMPTY;
   }

   static SoundDescriptor getSettings(SettingsSnapshot snapshot)
   {
      return snapshot.settings;
   }
}
