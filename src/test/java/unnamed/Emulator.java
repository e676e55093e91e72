package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts app.Metronome in MicroEmulator as the headless start does, with record stores kept in
 * files, and works its screens as a user does: commands and keys.
 */
final class Emulator {

	/**
	 * MicroEmulator's file record stores; a fresh start deletes this whole directory.
	 */
	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	/**
	 * Starts the MIDlet; a fresh start first deletes the record stores of earlier runs.
	 */
	static Metronome start(boolean fresh) {
		if (fresh) {
			delete(STORES);
		}
		// Kept so the wait below knows the new MIDlet has set its own host.
		AppHost before = AppHolder.instance;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "app.Metronome",
				"--propertiesjad", "src/test/resources/Metronome.jad" });
		// Ready only once the new host exists and its main screen is current, shown and offering
		// Exit.
		waitFor(() -> AppHolder.instance != before && current() instanceof MetronomeScreen
				&& commands().contains("Exit") && current().isShown());
		// the screen's own show event comes a moment later
		pause(300);
		return app();
	}

	static Metronome app() {
		// Reaches the delegate through the host's private midlet field, so the host must be a
		// DisplayAdapter.
		return (Metronome) field(field(AppHolder.instance, "midlet"), "delegate");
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
			// getCommands is not public, so it is called by reflection; any failure fails the
			// test.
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
		// a person takes a moment to see the screen before choosing, and the favourites take no
		// command while their list loads
		pause(100);
		Object favourites = field(app(), "mainMenu");
		if (favourites != null) {
			waitFor(() -> field(favourites, "loadThread") == null);
		}
		Displayable d = current();
		for (Object o : commandsOf(d)) {
			Command command = (Command) o;
			if (command.getLabel().equals(label)) {
				// Sent through the display as a key press would be, so the screen's own listener
				// handles it.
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

	/**
	 * Sets the field of the current form with this label: a text field to the text, a choice
	 * group to the choice with that text.
	 */
	static void set(String label, String value) {
		Item item = item(label);
		if (item instanceof TextField) {
			((TextField) item).setString(value);
			return;
		}
		// Anything that is not a text field must be a choice group, or the cast fails.
		ChoiceGroup choice = (ChoiceGroup) item;
		for (int i = 0; i < choice.size(); i++) {
			if (choice.getString(i).equals(value)) {
				// Only the first choice with this text is selected.
				choice.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError("no choice " + value + " in " + label);
	}

	static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			// label.equals takes an item with no label, which then never matches.
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("no field " + label + " on " + form.getTitle());
	}

	/**
	 * The text shown on the current form, or the rows of the current list, one a line.
	 */
	static String text() {
		StringBuilder text = new StringBuilder();
		Displayable d = current();
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				text.append(FormItemCodec.itemToString(form.get(i))).append('\n');
			}
		} else if (d instanceof List) {
			List list = (List) d;
			for (int i = 0; i < list.size(); i++) {
				text.append(list.getString(i)).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Reads a field of the object, or a static field of the class.
	 */
	static Object field(Object target, String name) {
		// A Class argument means a static field, read with a null target.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// getDeclaredField sees one class's own fields only, so the superclasses are searched in
		// turn.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * Presses and releases the key, as a person does: a key pressed at once after the screen
	 * changes can be lost to the key repeater, which the screen restarts when it is shown.
	 */
	static void key(int keyCode) {
		pause(100);
		display().keyPressed(keyCode);
		pause(60);
		display().keyReleased(keyCode);
	}

	/**
	 * Touches the screen and moves along it, taking the given time, before letting go.
	 */
	static void pointer(int x, int y, int toX, long millis) {
		display().pointerPressed(x, y);
		pause(millis);
		// Released at toX on the same row, so this is a sideways drag.
		display().pointerReleased(toX, y);
		pause(60);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Chooses Exit and waits until the application has saved and ended.
	 */
	static void exit(Metronome app) {
		command("Exit");
		// closed alone is not enough: the store leaves the map only once shutdown has closed it.
		waitFor(() -> app.isClosed() && app.getStore(app.recordName) == null);
	}

	/**
	 * Ends the MIDlet as the emulator does when its window closes.
	 */
	static void destroy() {
		try {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

		static void waitFor(BooleanSupplier condition) {
		// Eight seconds for any condition, checked every 20 ms; the failure shows the screen's
		// title, commands and text.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current().getTitle() + ": " + commands() + "\n" + text());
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
		// listFiles gives null for a plain file or a missing path, which also ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children go first, since a directory must be empty to be deleted; a failed delete is not
		// reported.
		file.delete();
	}
}
