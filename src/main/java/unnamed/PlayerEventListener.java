package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens for events from a media player and passes errors on to the sound
 * that owns the player.
 */
public final class PlayerEventListener implements PlayerListener
{
    /**
     * The sound which created this listener.  It is told about errors and
     * notified of every event.
     */
    private AudioPlayer player;

    /**
     * Construct a PlayerListener.
     * @param player is the sound which receives the events from the player.
     */
    public PlayerEventListener(AudioPlayer player)
    {
        this.player = player;
    }


    /**
     * Called by the player for each event.  An "error" event marks the sound
     * as failed.  Any thread waiting on the sound is notified.
     * @param thePlayer is the player which sent the event.
     * @param event is the event name.
     * @param eventData is the data of the event.
     */
    public final void playerUpdate(Player thePlayer, String event, Object eventData)
    {
        // The ERROR constant is compared by reference, so only the player's own constant string
        // marks the sound as failed; an equal string built elsewhere does not.
        if (event == PlayerListener.ERROR)
            this.player.markFailed();
        // notify requires holding the sound's monitor, so the lock must be on the same object any
        // waiter waits on; this runs for every event, not only errors.
        synchronized (this.player)
        {
            // wake any thread waiting on the sound
            this.player.notify();
        } 
    }
}
