/*
 * Public-field holder for one set of metronome settings; toString joins the fields with commas,
 * volume before pattern and sound last, without id.
 */
package unnamed;

public final class SettingsRecord
{
   public String name;
   public String tempo;
   public String beatSound;
   public Integer beatVolume;
   public String beatPattern;
   public String bellSound;
   public String id;

   public final String toString()
   {
      return this.name + "," + this.tempo + "," + this.beatVolume + "," + this.beatPattern + "," + this.bellSound + "," + this.beatSound;
   }
}
