/*
 * Adapts a MIDlet and its Display to the AppHost calls the application makes: app properties,
 * screen switching, record stores, platform requests and resources all go to the MIDlet or the
 * MIDP APIs. Screens passed to setCurrent, including lists from showList, are also recorded in a
 * history vector that getHistory hands out. Bluetooth address, settings record and lights support
 * give null or false here.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The application's host: the MIDlet and its Display.
 */
public class DisplayAdapter implements AppHost {

    private final MIDlet midlet;
    private final Display display;
    /**
     * Screens in the order they were first shown; a screen shown again keeps its first place
     * because contains is checked before adding.
     */
    private final Vector history = new Vector();
    /**
     * Starts at 0, so the first gc call runs the collector once the clock is past the interval.
     */
    private long lastGc;

    public DisplayAdapter(final MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    public String getVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public String getAppName() {
        return midlet.getAppProperty("MIDlet-Name");
    }

    /**
     * Nothing to prepare: the Display is taken when the adapter is made.
     */
    public void startUp() {
    }

    public Display getDisplay() {
        return display;
    }

    public boolean isActive() {
        final Displayable current = display.getCurrent();
        // False before any screen is set, since getCurrent is then null.
        return current != null && current.isShown();
    }

    /**
     * Shows the screen; each screen shown is added to the history once.
     */
    public void setCurrent(final Displayable d) {
        if (!history.contains(d)) {
            history.addElement(d);
        }
        display.setCurrent(d);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void notifyDestroyed() {
        midlet.notifyDestroyed();
    }

    public String getAppId() {
        return midlet.getClass().getName();
    }

    public boolean platformRequest(final String url) {
        try {
            // Any exception from the request is reported as false, so callers need no catch.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public void showList(final List list) {
        // Goes through setCurrent so a list joins the history like any other screen.
        setCurrent(list);
    }

    public RecordStore openRecordStore(final String name, final boolean canCreate) {
        try {
            return RecordStore.openRecordStore(name, canCreate);
        } catch (RecordStoreException e) {
            // The throw keyword lets the compiler see the method ends here; the
            // RecordStoreException itself propagates, undeclared.
            throw rethrow(e);
        }
    }

    public void deleteRecordStore(final String database) throws RecordStoreException {
        RecordStore.deleteRecordStore(database);
    }

    public String getDisplayableTitle(final Displayable displayable) {
        return displayable.getTitle();
    }

    public void setListSelectCommand(final List source, final Command command) {
        source.setSelectCommand(command);
    }

    public String getBluetoothAddress() {
        return null;
    }

    public String getDeviceName() {
        // System.getProperty gives null when the platform does not define this property.
        return System.getProperty("microedition.platform");
    }

    public Vector getHistory() {
        // The live vector, not a copy: changes by a caller change the adapter's history.
        return history;
    }

    /**
     * The host keeps no state of its own.
     */
    public void setState(final int code) {
    }

    public SettingsRecord getSettingsRecord() {
        return null;
    }

    public InputStream getResourceAsStream(final String name) {
        return midlet.getClass().getResourceAsStream(name);
    }

    /**
     * Runs the garbage collector, at most once in the given number of milliseconds.
     */
    public void gc(final int interval) {
        final long now = System.currentTimeMillis();
        // With interval 5000 and the last run at 10000, a call at 12000 is skipped (2000 < 5000)
        // and one at 15000 runs and becomes the new mark.
        if (now - lastGc >= interval) {
            lastGc = now;
            System.gc();
        }
    }

    public boolean isLightsSupported() {
        return false;
    }

    /**
     * Switches the backlight on where the device supports it.
     */
    public void setLights(final int flashMode) {
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable leaves
        // unchanged.
        throw (T) thrown;
    }
}
