package unnamed;

import java.util.Vector;

/**
 * Runs the timer for key repeat events, called from ScreenCanvas.
 */
public final class KeyRepeater implements Runnable {

    // Variables
    private ScreenCanvas screen;    // Form to send keypresses to
    private Thread thread;          // Worker thread
    private Vector events;          // Event queue
    private int delay;              // Delay to next event
    private int ticks;              // Number of times thread has ticked
    private int key;                // Key being tested

    // Parameters
    private int initialDelay;       // Initial key repeat delay
    private int minDelay;           // Minimum key repeat interval

    // Internal events
    private final static Object REPEAT_EVENT = new Object();
    /**
     * Events are compared by identity. Any queued event other than RELEASE_EVENT only wakes the
     * thread for an immediate repeat.
     */
    private final static Object RELEASE_EVENT = new Object();

    /**
     * Both delays are in milliseconds, because they are passed to wait().
     */
    KeyRepeater(final ScreenCanvas screen, final int initialDelay, final int minDelay) {

        // Initialise
        super();
        this.events = new Vector();
        this.screen = screen;
        this.key = 0;
        this.initialDelay = initialDelay;
        this.minDelay = minDelay;
    }

    /**
     * Call to start a key repetition. If the thread is already running it is woken with a doubled delay.
     */
    public final void start(final int key) {

        // Set if the thread is already running
        boolean running = false;

        // Start the thread
        synchronized (this) {

            // Store variables
            this.key = key;
            this.delay = this.initialDelay;
            this.ticks = 0;

            // Remove all superfluous events
            this.events.setSize(0);

            // If thread not running, start it
            if (this.thread == null) {
                this.thread = new Thread(this);
                thread.start();
            } else {

                // Thread already running - accelerate
                running = true;
                // Doubled because the queued REPEAT_EVENT makes run() handle the key at once and
                // halve the delay. With 700 ms, 1400 becomes 700 before the next repeat.
                this.delay = this.initialDelay << 1;
                this.events.addElement(KeyRepeater.REPEAT_EVENT);

                // Flag thread woken if running
                notifyAll();
            }
        }

        // If the thread was just started, process the initial key
        if (running == false && key != 0) {
            // A new thread waits initialDelay first, so the first press is handled here on the
            // caller's thread. start(0) only starts the thread.
            screen.handleKey(this.key);
            this.ticks++;
        }
    }

    /**
     * Shuts down the thread.
     */
    public final void destroy() {

        // Destroy thread
        this.thread = null;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Retrieves current value of tick counter
     *
     * @return Number of ticks since last reset
     */
    public final int getTicks() {
        // Counts handled keys, including the first press, since the last start().
        return this.ticks;
    }

    /**
     * Called to stop any autorepeat scheduled by the thread
     */
    public final void stop() {

        // Add release event and notify thread
        synchronized (this) {

            // Flag key as released
            this.events.addElement(KeyRepeater.RELEASE_EVENT);

            // Notify thread
            notifyAll();
        }
    }

    /**
     * Handles timer events
     */
    public final void run() {

        try {
            // Ends when destroy() clears the thread, start() replaces it, or more than 100 ticks
            // have passed.
            while (this.thread == Thread.currentThread() && this.ticks <= 100) {

                Object event = null;

                // Fetch next event
                synchronized (this) {

                    // Check for immediate event
                    if (this.events.size() > 0) {
                        event = this.events.elementAt(0);
                        this.events.removeElementAt(0);
                    }

                    // If no event, wait
                    if (event == null) {
                        // A delay of 0 means wait(0), which blocks until notified, so an idle
                        // thread sleeps until the next start or stop.
                        wait(this.delay);

                        // Check for event on waking
                        if (this.events.size() > 0) {
                            event = this.events.elementAt(0);
                            this.events.removeElementAt(0);
                        }
                    }
                }

                // Remove key on event
                if (event == KeyRepeater.RELEASE_EVENT) {
                    // After a release the key is 0, so delay becomes 0 and the thread idles.
                    screen.clearKey();
                    this.key = 0;
                }

                // If no key pressed, cancel repeat process
                if (this.key == 0)
                    this.delay = 0;
                else {

                    // Otherwise process this event
                    screen.handleKey(this.key);
                    this.ticks++;
                    // Repeats speed up by halving, with minDelay as the floor: 700 and 200 give
                    // waits of 700, 350, 200, 200.
                    this.delay /= 2;
                    if (this.delay < this.minDelay)
                        this.delay = this.minDelay;
                }
            }
        } catch (Exception e) {
        } catch (Throwable ee) {
            // Errors that are not Exceptions go to throwUnchecked; if it returns, the cleanup
            // below still runs.
            LicensedApp.throwUnchecked(ee);
        }

        // Reset key & cancel thread, unless start has already handed over to a new one
        if (this.thread == null || this.thread == Thread.currentThread()) {
            this.key = 0;
            this.screen.clearKey();
            this.thread = null;
        }
    }

}
