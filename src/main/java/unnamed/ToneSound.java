package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A representation of a simple sound made of a single tone.
 */
public final class ToneSound extends AudioPlayer
{
    /**
     * The MIDI note number of the tone (0 to 127), as passed to
     * Manager.playTone.
     */
    private int note;

    /**
     * The duration of the tone in milliseconds.
     */
    private int duration;

    /**
     * The time at which the tone was last started.  The state of the tone
     * is computed by comparing the current time to this start time.
     */
    private long startTime;

    /**
     * If this is null, we haven't tried to play a tone yet.  If this is false,
     * we already tried and the device does not support tones.  If this is true,
     * we already tried playing a tone and it worked, so assume we can
     * play others successfully.
     */
    private static Boolean toneSupported = null;


    /**
     * Construct a tone sound.
     * @param name is the name of the tone sound.
     * @param iNote is the note to play.
     * @param iDuration is the duration in milliseconds.
     */
    public ToneSound(String name, int iNote, int iDuration)
    {
        // make base object
        super(name);
        this.note = iNote;
        this.duration = iDuration;

        // if possible, try to play something so we know whether this device
        // can play tones or not
        if (toneSupported == null)
        {
            try
            {
                // A 1 ms tone at volume 0 probes support without being heard; any exception, not
                // only MediaException, counts as unsupported.
                Manager.playTone(this.note, 1, 0); // quick 1ms test
                // The result is cached in a static field, so only the first ToneSound ever probes
                // and all later ones share its answer.
                toneSupported = new Boolean(true);
            }
            catch (Exception e)
            {
                toneSupported = new Boolean(false);
            }
        }
        // The Boolean is auto-unboxed; it is never null here because both branches above assign
        // it.
        super.setEnabled(toneSupported);
    }

    /**
     * Play this sound for the specified number of milliseconds.
     * Uses the minimum of the specified maximum and the duration of the sound.
     * @param startOffset is not used by tones.
     * @param maxMS is the number of milliseconds to play the sound for.
     */
    public final void playFor(final int startOffset, final int maxMS)
    {
        int originalDuration = this.duration;
        // The duration is shortened only for this one start call and restored afterwards, so later
        // plain starts use the full length.
        this.duration = Math.min(this.duration, maxMS);
        try
        {
            this.start();
        }
        finally
        {
            this.duration = originalDuration;
        }
    }

    /**
     * Start playing this sound (continuing for its entire defined duration).
     */
    public final void start()
    {
        // getState measures from this time, so it must be set before the tone starts.
        this.startTime = System.currentTimeMillis();
        try
        {
            Manager.playTone(this.note, this.duration, this.volume);
        }
        catch (MediaException e)
        {
            LicensedApp.throwUnchecked(e);
        }
    }

    /**
     * Convert this to string.
     * @return a string containing this object.
     */
    public final String toString()
    {
        return super.toString() + " " + duration + "ms";
    }


    /**
     * Returns the state of the tone, calculated by comparing the current
     * time to the tone start time.
     * @return Player.STARTED while the tone plays, else Player.UNREALIZED.
     */
    public final int getState()
    {
        int state = Player.UNREALIZED;
        long t = System.currentTimeMillis();
        // Both bounds are strict: at exactly startTime or startTime + duration the tone reports
        // UNREALIZED; e.g. start 1000, duration 500 gives STARTED only for 1001 to 1499.
        if (this.startTime < t && t < this.startTime + this.duration)
        {
            state = Player.STARTED;
        }
        return state;
    }

}
