package unnamed;

/**
 * This class records the state of a particular channel.
 */
public final class ChannelState
{

    /**
     * The zero-based channel id.
     */
    private int id;

    /**
     * This is the sound to be played for this channel.
     */
    private AudioPlayer sound;

    /**
     * The volume of this channel.
     */
    private byte volume;

    /**
     * The notes of the sound if it is a NotePlayer, otherwise null.
     */
    private int[][] patterns;

    /**
     * The flag given at construction.
     */
    private boolean looping = false;

    /**
     * True once the volume has been set.
     */
    private boolean modified = false;


    /**
     * Create a new channel state.
     * @param iId is the channelId.
     */
    ChannelState(int iId, AudioPlayer iSound, boolean iShow)
    {
        // iShow is ignored and the flag is always false with this constructor.
        this(iId, iSound, true, false);
    }

    /**
     * Create a new channel state.
     * @param iId is the channelId.
     */
    ChannelState(int iId, AudioPlayer iSound, boolean iShow, boolean iLooping)
    {
        this.id = iId;
        // sound for this channel
        this.sound = iSound;
        // The notes are captured once at construction; later changes to the sound do not update
        // them.
        if (this.sound instanceof NotePlayer)
        {
            this.patterns = ((NotePlayer)this.sound).getNotes();
        }
        this.looping = iLooping;
        this.volume = 100;
    }

    /**
     * Reset this channel's volume to 100.
     */
    public final void resetVolume()
    {
        // Unlike setVolume, this does not set the modified flag.
        this.volume = 100;
    }

    /**
     * Get the channel ID.
     */
    public final int getId()
    {
        return this.id;
    }
    /**
     * Get the sound to play for this channel.
     */
    public final AudioPlayer getSound()
    {
        return this.sound;
    }

    /**
     * Get the volume of this channel.
     */
    public final byte getVolume()
    {
        return this.volume;
    }

    public final void setVolume(byte iValue)
    {
        this.volume = iValue;
        this.modified = true;
    }

    public final byte[] getData()
    {
        // The first byte is a leading value of 1 and the second is the volume; restoreVolume reads
        // only index 1.
        return new byte[] { 1, this.volume };
    }

    public final void restoreVolume(byte[] data)
    {
        // data must hold at least two bytes, and the modified flag is left unchanged.
        this.volume = data[1];
    }

    /**
     * The notes of the sound if it is a NotePlayer, otherwise null.
     */
    public final int[][] getPatterns()
    {
        return this.patterns;
    }

    /**
     * The flag given at construction.
     */
    public final boolean isLooping()
    {
        return this.looping;
    }

    /**
     * True once the volume has been set.
     */
    public final boolean isModified()
    {
        return this.modified;
    }

}
