package unnamed;

import app.ScreenRequest;

/**
 * Base class for objects which create displays. Call navigate() to show the screen.
 */
public class BaseScreen implements AppListener {

    // Screen details
    private String title;
    protected ScreenController controller;
    protected AppHost host;

    /**
     * Use this when creating a screen via a command. Connects it to the shared command class.
     *
     * @param app               - application controller
     * @param title             - title to display
     */
    public BaseScreen(LicensedApp app, String title) {

        // Store new display
        this.title = title;
        // The controller is fetched again in navigate, so this binding can change later.
        this.controller = ScreenController.forHost(app);
        this.host = app.getHost();
    }

    /**
     * Call this to display the screen.
     *
     * @param app
     * @param screenName
     */
    public final void navigate(final LicensedApp app, final String screenName) {
        // Rebinding here makes the screen follow the app it is navigated from.
        this.controller = ScreenController.forHost(app);
        controller.navigateTo(this, screenName);
    }

    /**
     * Return the screen header. Immutable
     *
     * @return Title string
     */
    public final String getTitle() {

        return this.title;
    }

    /**
     * Called before a screen is displayed to perform late initialisation.
     *
     * @param data - contains parameters & callbacks for the app window
     */
    public void prepareScreen(ScreenRequest data) {
    }

    /**
     * Handle an application screen control event (command).
     *
     * @param data contains parameters & callbacks from the app window
     * @return - null if command worked ok, or label of command that is has generated an error
     */
    public String handleCommand(ScreenRequest data) {
        // null reports success to the controller.
        return null;
    }
}
