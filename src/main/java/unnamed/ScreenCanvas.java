package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public abstract class ScreenCanvas extends Canvas {

    protected int currentKey = 0;           // Current key being held down (or 0 for none)
    private int lastKey = 0;                // Last key pressed
    private int repeatCount = 0;            // Number of times the same key has been pressed
    private long lastKeyTime = 0;           // Time of last key event
    private KeyRepeater keyRepeater;        // Repeat tracking

    // Pointer tracking
    private TrackList tracks;
    private Vector pending = null;
    private int pressX = -1;
    private int pressY = -1;
    private long pressTime = 0L;
    private HitRegion pressedTrack = null;

    public ScreenCanvas() {

        // Initialise
        super();

        // Initialise track list
        resetTracks();

        // Initialise timer if not done already
        if (keyRepeater == null) {
            // 700 ms before the first repeat, then intervals halve down to 200 ms.
            keyRepeater = new KeyRepeater(this, 700, 200);
        }
    }

    /**
     * Cancels the current key so that it stops repeating, and repaints the screen.
     */
    public final void clearKey() {
        // Also called from the repeater thread, so repaints can be requested off the event thread.
        currentKey = 0;
        repaint();
    }

    /**
     * We need this to restore the display timer if the screen has been hidden
     */
    protected void showNotify() {

        // Start until the first event or timeout
        keyRepeater.start(0);
    }

    /**
     * When the screen is hidden, kill the timer
     */
    protected void hideNotify() {
        // A held key stops repeating while hidden. destroy() ends the thread, and the next
        // showNotify starts a new one.
        if (keyRepeater != null) {
            keyRepeater.stop();
            keyRepeater.destroy();
        }
    }

    protected final void addTrack(final int index, final int left,
            final int top, final int width, final int height) {
        final HitRegion track = new HitRegion(null, index, left, top, width, height);
        tracks.addTrack(track);
    }

    /**
     * The constructor calls this, so tracks is never null afterwards.
     */
    protected final void resetTracks() {
        if(tracks == null) {
            tracks = new TrackList();
        }
        else {
            tracks.setSize(0);
        }
    }

    /** Use to get list of pointables elements from the screen **/
    protected final TrackList getTracks() {
        return tracks;
    }

    /**
     * Called by Canvas; presses the key of the track under the pointer, if any
     *
     * @param x
     * @param y
     */
    protected void pointerPressed(final int x, final int y) {

        HitRegion hitTest = tracks.findTrack(x, y);

        // Track the pressed item, if any
        this.pressTime = System.currentTimeMillis();
        this.pressX = x;
        this.pressY = y;
        this.pressedTrack = hitTest;

        // Button hit - invoke the handler
        if (hitTest != null) {
            // The track index is used as the key code, so touch buttons share key handling and
            // auto-repeat.
            keyPressed(hitTest.getIndex());
        }
    }

    protected void pointerReleased(final int x, final int y) {

        // Get actions for released item
        if (pressedTrack != null) {

            // If we're still over the initial track, process the up event
            if (this.pressedTrack.contains(x, y)) {

                // Work out how long has lapsed - always after at least 1 ms
                long releaseTime = System.currentTimeMillis();
                long timeDiff = releaseTime - this.pressTime;
                if (timeDiff != 0L) {

                    // Work out length/direction of swipe
                    int diffX = x - this.pressX;
                    // Positive differences mean the pointer moved right or down since the press.
                    int diffY = y - this.pressY;

                    // Call handler
                    onTrackReleased(this.pressedTrack, (int) timeDiff, diffX,
                            diffY);
                }
            }

            // This press has been handled - discard info
            this.pressX = -1;
            // Cleared even when released outside the track, so a stale press is never reported.
            this.pressY = -1;
            this.pressTime = 0L;
            this.pressedTrack = null;
        }

        // Also process as for key-up
        if (currentKey != 0) {
            // Ends the auto-repeat started by a track press.
            keyReleased(currentKey);
        }
    }

    /**
     * Invoked when pointerReleased is detected on this track. Overridabale
     *
     * @param track
     * @param time
     * @param diffX
     * @param diffY
     */
    protected void onTrackReleased(final HitRegion track, final int time,
            final int diffX, final int diffY) {
    }

    /**
     * Called for a key press and for each auto-repeat tick.
     */
    protected abstract void handleKey(int code);

    /**
     * Called when the user presses a key
     */
    protected void keyPressed(int code) {
        // Check last key time - reset if last key pressed longer than 500 ms ago
        long time = System.currentTimeMillis();
        // Presses of the same key count as a run while each comes within 500 ms of the previous
        // one. Presses at 0, 300 and 700 ms give 3; a fourth at 1300 ms resets the count to 1.
        if (time > this.lastKeyTime + 500)
            this.lastKey = 0;
        this.lastKeyTime = time;

        // Increment or reset repeat count
        if (code == this.lastKey)
            this.repeatCount++;
        else {
            this.lastKey = code;
            this.repeatCount = 1;
        }

        // Process key
        currentKey = code;

        // Start auto-repeat
        keyRepeater.start(code);
    }

    /**
     * Called for all but first repeat. Can be overridden
     */
    protected void keyRepeated(final int code) {
    }

    /**
     * When the user releases the key, cancel autorepeat
     */
    protected void keyReleased(int code) {
        keyRepeater.stop();
    }

    /**
     * Used by derived classes to determine how many times autorepeat has fired
     */
    protected final int getTickCount() {
        return keyRepeater.getTicks();
    }

    /**
     * Generic method to check how many times the same key has been pressed
     *
     * @return Number of times key pressed
     */
    protected final int getRepeatCount() {
        // The count includes the press that started the run, so a single press gives 1.
        return repeatCount;
    }

}
