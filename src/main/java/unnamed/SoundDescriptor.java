package unnamed;

/**
 * A preset or favourite: its name, tempo, beat pattern, volume and beat sound.
 */
public final class SoundDescriptor
{

    String name;

    String tempo;

    String pattern;

    String volume;

    int soundId;

    public SoundDescriptor(String iName, String iTempo, String iPattern, String iVolume, int iSoundId)
    {
        this.name = iName;
        this.tempo = iTempo;
        this.pattern = iPattern;
        this.volume = iVolume;
        this.soundId = iSoundId;
    }

    /**
     * A shared, mutable static value -2, kept apart from zero and positive sound ids.
     */
    public static int unsetValue = -2;
}
