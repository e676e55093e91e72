package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts app.Metronome in MicroEmulator as the headless start does, with record stores kept in
 * files, and works its screens as a user does: commands and keys.
 */
final class Emulator {

	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	/**
	 * Starts the MIDlet; a fresh start first deletes the record stores of earlier runs.
	 */
	static Metronome start(boolean fresh) {
		if (fresh) {
			delete(STORES);
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "app.Metronome",
				"--propertiesjad", "src/test/resources/Metronome.jad" });
		waitFor(() -> current() instanceof MetronomeScreen && commands().contains("Exit"));
		return app();
	}

	static Metronome app() {
		try {
			Field delegate = LockedMidlet.class.getDeclaredField("delegate");
			delegate.setAccessible(true);
			return (Metronome) delegate.get(MIDletBridge.getCurrentMIDlet());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Displayable current() {
		return AppHolder.instance.getCurrent();
	}

	static Vector<String> commands() {
		Vector<String> labels = new Vector<String>();
		for (Object command : commandsOf(current())) {
			labels.add(((Command) command).getLabel());
		}
		return labels;
	}

	private static Vector<?> commandsOf(Displayable d) {
		try {
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			return (Vector<?>) getCommands.invoke(d);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Chooses the command of the current screen with this label.
	 */
	static void command(String label) {
		Displayable d = current();
		for (Object o : commandsOf(d)) {
			Command command = (Command) o;
			if (command.getLabel().equals(label)) {
				display().commandAction(command, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + commands());
	}

	/**
	 * Chooses the command, then waits for the screen with this title.
	 */
	static void command(String label, String nextTitle) {
		command(label);
		waitFor(() -> nextTitle.equals(current().getTitle()));
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static void pointer(int x, int y, int toX) {
		display().pointerPressed(x, y);
		pause(50);
		display().pointerReleased(toX, y);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Chooses Exit and waits until the application has saved and ended.
	 */
	static void exit(Metronome app) {
		command("Exit");
		waitFor(() -> app.isClosed() && app.getStore(app.recordName) == null);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current().getTitle() + ": " + commands());
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
