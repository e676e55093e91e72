package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that hands its life cycle to a licensed application. The host context and the
 * application are created once, on the first start.
 */
public abstract class LockedMidlet extends MIDlet
{
	private LicensedApp delegate;

	protected abstract AppHost createContext();

	protected abstract LicensedApp createDelegate(AppHost host);

	protected void startApp() throws MIDletStateChangeException {
		// The platform calls startApp again after a pause; a delegate already made marks a resume.
		final boolean resumed = delegate != null;
		if (!resumed) {
			final AppHost host = createContext();
			// The host is in AppHolder before any delegate code runs.
			AppHolder.instance = host;
			delegate = createDelegate(host);
		}
		delegate.startApp(resumed);
		if (!resumed) {
			// The main loop starts once the settings are loaded.
			new Thread(delegate).start();
		}
	}

	protected void pauseApp() {
		if (delegate != null) {
			// Only a flag; the main loop goes on running while paused.
			delegate.inBackground = true;
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Before the first start there is nothing to shut down.
		if (delegate != null && !delegate.shutdown(unconditional)) {
			throw new MIDletStateChangeException();
		}
	}
}
