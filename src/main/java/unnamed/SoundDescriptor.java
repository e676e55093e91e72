package unnamed;

/**
 * A description of a sound.
 */
public final class SoundDescriptor
{

    String uri;

    String mimeType;

    String extension;

    String label;

    int size;

    public SoundDescriptor(String iUri, String iMime, String iExt, String iLabel, int iSize)
    {
        this.uri = iUri;
        this.mimeType = iMime;
        this.extension = iExt;
        this.label = iLabel;
        this.size = iSize;
    }

    /**
     * A shared, mutable static value -2, kept apart from zero and positive sizes.
     */
    public static int unsetValue = -2;
}
