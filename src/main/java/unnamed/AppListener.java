package unnamed;

import app.ScreenRequest;

/**
 * Implemented by classes that prepare screens and handle their commands.
 */
public interface AppListener {
    public void prepareScreen(final ScreenRequest r);
    /**
     * Returns null on success, or the label of the command that failed.
     */
    public String handleCommand(final ScreenRequest r);
}
