package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.ScreenRequest;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Application base: runs the main loop on its own thread, shows the main screen with its
 * commands, keeps the application's record stores, and checks the licence and the demo.
 */
public abstract class LicensedApp implements Runnable, AppListener
{
	/**
	 * Type of the choice groups in forms.
	 */
	public static int choiceType = ChoiceGroup.EXCLUSIVE;
	/**
	 * Appended to the application name to name its settings record store.
	 */
	protected static String recordSuffix = "Settings";
	protected static int stopCommandType = Command.SCREEN;

	/**
	 * Shared by every instance; handleCommand and confirm compare commands by identity, so only
	 * these objects match.
	 */
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 30);
	private static final Command yesCommand = new Command("Yes", Command.OK, 1);
	private static final Command noCommand = new Command("No", Command.BACK, 2);

	protected Command okCommand = new Command("OK", Command.OK, 1);
	protected Command backCommand = new Command("Back", Command.BACK, 2);
	protected Command resetCommand = new Command("Reset", Command.SCREEN, 10);
	protected Command setupCommand = new Command("Setup", Command.SCREEN, 10);

	protected AppHost host;
	protected ScreenController screens;
	/**
	 * 1 is the main screen and 2 goes back to it; other states are shown by processState and end
	 * back in 1.
	 */
	protected int state = 1;
	/**
	 * Index into the licence type names; see getLicenceType.
	 */
	protected int licenceType;
	/**
	 * Milliseconds of demo played so far.
	 */
	protected int demoElapsed;
	/**
	 * Messages waiting to be shown by the main loop, each a title and a text.
	 */
	protected Vector pendingMessages = new Vector();
	/**
	 * Set while the MIDlet is paused.
	 */
	boolean inBackground;

	private Displayable mainForm;
	/**
	 * Open record stores by name, all closed by shutdown; also the lock that makes saving happen
	 * only once.
	 */
	private Hashtable stores = new Hashtable();
	private boolean started;
	private boolean closed;
	/**
	 * Set before onSave runs, so a second shutdown, from destroyApp or from the loop, skips
	 * saving.
	 */
	private boolean saved;
	private boolean finished;
	private boolean demoRunning;
	private long demoStart;

	public LicensedApp(AppHost host)
	{
		this.host = host;
		screens = ScreenController.forHost(this);
		screens.setNavigator(this);
	}

	// ------------------------------------------------------------
	// Hooks
	// ------------------------------------------------------------

	protected abstract Displayable createMainForm();

	protected abstract void showSetup();

	/**
	 * Called by the main loop while a demo runs; the demo ends when it returns false.
	 */
	protected abstract boolean onDemoTick(int elapsedSeconds);

	protected abstract LicenseInfo createDeviceInfo();

	protected abstract String getLogoPath(boolean colour);

	protected void onInit() throws RecordStoreException
	{
	}

	protected void resetSettings()
	{
	}

	protected void onSave()
	{
	}

	// ------------------------------------------------------------
	// Life cycle
	// ------------------------------------------------------------

	public void startApp(boolean resumed)
	{
		// Cleared on every start, since pauseApp sets it.
		inBackground = false;
		// A resumed MIDlet only wakes the loop and the light; messages and the main form are made
		// only on the first start.
		if (started)
		{
			wakeScreen();
			return;
		}
		started = true;
		MessageLoader.loadMessages(MessageCatalog.instance);
		// The main form must exist before run shows it; LockedMidlet starts the thread only after
		// startApp returns.
		mainForm = createMainForm();
	}

	/**
	 * Saves the settings and closes the record stores, once.
	 */
	public boolean shutdown(boolean quick)
	{
		// close comes first, so the loop ends even when the settings were saved before.
		close();
		// Both the main loop and destroyApp call shutdown; the lock keeps them from saving at the
		// same time.
		synchronized (stores)
		{
			if (!saved)
			{
				saved = true;
				onSave();
				for (Enumeration e = stores.keys(); e.hasMoreElements(); )
				{
					closeStore((String) e.nextElement());
				}
			}
		}
		// Always true, so destroyApp never refuses to end.
		return true;
	}

	/**
	 * Asks the main loop to end.
	 */
	protected void close()
	{
		closed = true;
		// Cuts the loop's wait short so it sees closed on its next pass.
		screens.wakeUp();
	}

	public final boolean isClosed()
	{
		return closed;
	}

	public final boolean isActive()
	{
		return started && !closed;
	}

	public final boolean isInBackground()
	{
		return inBackground;
	}

	public final AppHost getHost()
	{
		return host;
	}

	public final String getAppName()
	{
		return host.getAppName();
	}

	// ------------------------------------------------------------
	// Main loop and screen
	// ------------------------------------------------------------

	public void run()
	{
		showScreen();
		// finished is set only by processState once it sees closed.
		while (!finished)
		{
			try
			{
				// Waits at most a second at a time, so demo ticks and a close are noticed about
				// once a second while idle.
				processState(1000);
			}
			catch (AbortError e)
			{
				// the wait was cut short; the next pass waits again
			}
			catch (Throwable e)
			{
				// Any other failure is shown, then the loop returns to state 1 and the main screen
				// and goes on.
				screens.showException(getAppName(), e);
				setState(1);
				showScreen();
			}
		}
	}

	/**
	 * One pass of the main loop. In state 1 it shows the queued messages, then waits up to idle
	 * milliseconds for a command on the main screen and handles it; state 2 shows the main screen
	 * again.
	 */
	protected void processState(long idle) throws Exception
	{
		if (closed)
		{
			finished = true;
			// When saved is already set, shutdown has run from destroyApp and the MIDlet is
			// already ending; otherwise it saves and ends itself.
			if (!saved)
			{
				shutdown(true);
				host.notifyDestroyed();
			}
			return;
		}
		if (demoRunning)
		{
			// Time goes into demoElapsed before onDemoTick sees it in whole seconds: 2500 ms gives
			// 2.
			accumulateDemo();
			if (!onDemoTick(demoElapsed / 1000))
			{
				demoRunning = false;
			}
		}
		if (state != 1)
		{
			// 2 shows the main screen again; other states belong to the subclass, which may have set
			// one since it looked
			if (state == 2)
			{
				setState(1);
				showScreen();
			}
			return;
		}
		// Each message is taken off before it is shown, so a failure never shows it twice; the
		// main screen is restored after each one.
		while (pendingMessages.size() > 0)
		{
			String[] message = (String[]) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			showMessage(message[0], message[1]);
			showScreen();
		}
		// A wait of 0 would have no time limit.
		Command command = screens.waitForCommand(mainForm, (int) Math.max(1, idle));
		// A timeout or an item event is no command to handle; the next pass waits again.
		if (command != ScreenController.timeoutCommand && !(command instanceof ItemResult))
		{
			ScreenRequest request = new ScreenRequest(getAppName());
			request.command = command;
			request.commandLabel = command.getLabel();
			handleCommand(request);
		}
	}

	public final void setState(int state)
	{
		this.state = state;
		// Wakes the loop so a state set from another thread takes effect without waiting out the
		// idle time.
		screens.wakeUp();
	}

	/**
	 * Shows the main screen, alone on the screen stack, with the commands of addMenuCommands.
	 */
	public void showScreen()
	{
		Vector commands = new Vector();
		addMenuCommands(commands);
		screens.setScreenCommands(mainForm, commands, null, getAppName(), null);
		screens.pushScreen(0x12, mainForm);
	}

	/**
	 * Wakes the main loop and switches the backlight on.
	 */
	public void wakeScreen()
	{
		screens.wakeUp();
		host.setLights(1);
	}

	protected void addMenuCommands(Vector commands)
	{
		commands.addElement(exitCommand);
	}

	public void prepareScreen(ScreenRequest request)
	{
	}

	public String handleCommand(ScreenRequest request)
	{
		if (request.command == setupCommand)
		{
			showSetup();
			// The main screen and its commands are set again after setup.
			showScreen();
		}
		else if (request.command == exitCommand)
		{
			close();
		}
		return null;
	}

	public void onKeyPressed(int keyCode)
	{
		wakeScreen();
	}

	// ------------------------------------------------------------
	// Dialogs
	// ------------------------------------------------------------

	public void showMessage(String title, String text)
	{
		screens.askChoice(title, text, null);
	}

	public boolean confirm(String title, String question)
	{
		// Any other answer, including none, counts as No.
		return screens.askChoice(title, question, new Command[] { yesCommand, noCommand }) == yesCommand;
	}

	/**
	 * Keeps a message for the main loop to show.
	 */
	public void queueMessage(String title, StringBuffer text)
	{
		// The text is turned into a String now, so later changes to the buffer are not shown.
		pendingMessages.addElement(new String[] { title, text.toString() });
	}

	// ------------------------------------------------------------
	// Record stores
	// ------------------------------------------------------------

	public RecordStore openRecordStore(String name, boolean canCreate)
	{
		RecordStore store = host.openRecordStore(name, canCreate);
		// Opening a name again replaces its entry; shutdown then closes only the newest store.
		stores.put(name, store);
		return store;
	}

	public RecordStore getStore(String name)
	{
		return (RecordStore) stores.get(name);
	}

	public void closeStore(String name)
	{
		RecordStore store = (RecordStore) stores.remove(name);
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Returns the record, or null for a record that was never written.
	 */
	public byte[] readRecord(String name, int id) throws RecordStoreException
	{
		try
		{
			return getStore(name).getRecord(id);
		}
		catch (InvalidRecordIDException e)
		{
			// Only an unknown id gives null; other store errors go to the caller.
			return null;
		}
	}

	/**
	 * Writes the record; a store holding fewer records is first filled up with empty ones.
	 */
	public void writeRecord(String name, int id, byte[] data)
	{
		RecordStore store = getStore(name);
		try
		{
			// Adds empty records until id exists. Example: next id 3 and id 5 adds records 3, 4
			// and 5, then overwrites 5. An id deleted before is not made again, and setRecord then
			// fails.
			while (store.getNextRecordID() <= id)
			{
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		}
		catch (RecordStoreException e)
		{
			// Leaves unchecked, since writeRecord declares no exception.
			throwUnchecked(e);
		}
	}

	// ------------------------------------------------------------
	// Licence and demo
	// ------------------------------------------------------------

	/**
	 * True only with a licence key held for this device.
	 */
	public final boolean isLicenced()
	{
		// A new device info is made on every call.
		return createDeviceInfo().getKey() != null;
	}

	/**
	 * The licence type while licensed, otherwise 3, the trial.
	 */
	public final int getLicenceType()
	{
		return isLicenced() ? licenceType : 3;
	}

	public boolean isDemoRunning()
	{
		return demoRunning;
	}

	protected boolean canDemo()
	{
		return !demoRunning;
	}

	public final void requestDemo()
	{
		// Does nothing while a demo runs; a subclass may narrow canDemo further.
		if (canDemo())
		{
			demoRunning = true;
			// Sets the start mark, so time before the request is not counted.
			restartDemo();
		}
	}

	/**
	 * Starts the demo over from its beginning.
	 */
	protected final void restartDemo()
	{
		demoElapsed = 0;
		markDemoStart();
	}

	/**
	 * Starts counting demo time from now.
	 */
	protected final void markDemoStart()
	{
		demoStart = System.currentTimeMillis();
	}

	/**
	 * Adds the time since the last mark to the demo time.
	 */
	protected final void accumulateDemo()
	{
		long now = System.currentTimeMillis();
		demoElapsed += (int) (now - demoStart);
		// The mark moves to now, so each span is counted once.
		demoStart = now;
	}

	// ------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------

	/**
	 * Returns the image, or null when it cannot be loaded.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The class name without its package.
	 */
	public static String simpleName(Class type)
	{
		String name = type.getName();
		// lastIndexOf gives -1 for a class with no package, so the whole name is kept.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Throws any throwable without declaring it.
	 */
	public static void throwUnchecked(Throwable thrown)
	{
		// The type argument makes the throws clause unchecked; raise always throws, so this never
		// returns normally.
		LicensedApp.<RuntimeException>raise(thrown);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Returns a new vector with the elements in the order of their strings.
	 */
	public static Vector sortVector(Vector items)
	{
		// The input vector is left unchanged.
		Vector sorted = new Vector(items.size());
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.elementAt(i);
			int at = sorted.size();
			// Insertion sort by toString; the scan stops at an equal string, so equal items keep
			// their input order.
			while (at > 0 && sorted.elementAt(at - 1).toString().compareTo(item.toString()) > 0)
			{
				at--;
			}
			sorted.insertElementAt(item, at);
		}
		return sorted;
	}

	/**
	 * Formats as "yyyy-mm-dd", followed by " hh:mm" when withTime is set.
	 */
	public static String formatDate(Date date, boolean withTime)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		StringBuffer b = new StringBuffer();
		b.append(c.get(Calendar.YEAR)).append('-');
		// Calendar months count from 0.
		appendTwoDigits(b, c.get(Calendar.MONTH) + 1).append('-');
		appendTwoDigits(b, c.get(Calendar.DAY_OF_MONTH));
		if (withTime)
		{
			appendTwoDigits(b.append(' '), c.get(Calendar.HOUR_OF_DAY)).append(':');
			appendTwoDigits(b, c.get(Calendar.MINUTE));
		}
		return b.toString();
	}

	private static StringBuffer appendTwoDigits(StringBuffer b, int value)
	{
		// Example: 7 gives "07" and 12 gives "12".
		return b.append(value < 10 ? "0" : "").append(value);
	}

	/**
	 * Reads a date written by formatDate, with or without its time.
	 */
	public static Date parseDate(String text)
	{
		Calendar c = Calendar.getInstance();
		// Starting from the epoch leaves seconds and milliseconds at zero.
		c.setTime(new Date(0));
		text = text.trim();
		// Fixed positions as formatDate writes them with a four-digit year: year at 0, month at 5,
		// day at 8, hour at 11, minute at 14.
		c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
		c.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
		c.set(Calendar.HOUR_OF_DAY, 0);
		// 16 is the length of "yyyy-mm-dd hh:mm"; shorter text keeps the date alone.
		if (text.length() >= 16)
		{
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
			c.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
		}
		return c.getTime();
	}

	/**
	 * Reverses the order of the bytes.
	 */
	public static void swapEnds(byte[] bytes)
	{
		// An empty or one-byte array stays as it is.
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--)
		{
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/**
	 * Reads length bytes from offset, least significant first.
	 */
	public static long readLongLE(byte[] bytes, int offset, int length)
	{
		long value = 0;
		// Starts from the last byte so the first ends lowest. Example: {0x34, 0x12} with length 2
		// gives 0x1234.
		for (int i = length - 1; i >= 0; i--)
		{
			// The mask keeps a negative byte from filling the high bits with ones.
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes the low length bytes of value from offset, least significant first.
	 */
	public static void writeLongLE(long value, byte[] bytes, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			// Only the low 8 bits go into each byte. Example: 0x1234 with length 2 writes 0x34,
			// then 0x12.
			bytes[offset + i] = (byte) (value >>> (8 * i));
		}
	}
}
