/*
 * Checks the app from a cold start: the first screen's commands and defaults, the trial licence
 * state, the backlight once playing, the help text, and that settings survive exit and a restart.
 * Each test starts the app itself with start(true), starts it again with false after Emulator.exit
 * to reopen it with what it saved, and is followed by destroying the emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class StartTest {

	private Metronome app;

	@After
	public void destroy() {
		Emulator.destroy();
	}

	@Test
	public void startsOnTheMetronomeScreenWithItsCommands() {
		app = Emulator.start(true);
		assertEquals(Arrays.asList("Start", "Conc-A", "Favourites", "Visual", "Setup", "Exit", "Help"),
				Emulator.commands());
		assertEquals(60, app.getTempo());
		assertEquals(70, app.getVolume());
		assertFalse(app.isPlaying());
		// the licence check stays in force: this build runs as its trial
		assertFalse(app.isLicenced());
		assertEquals(3, app.getLicenceType());
		assertEquals("(Trial U2)", app.getLabel2());
		// the coded messages have their text
		assertEquals("Temporary licence key issued", MessageCatalog.describeCode(3251));
		Emulator.command("Start");
		Emulator.waitFor(() -> Emulator.commands().contains("Stop"));
		assertTrue(app.isPlaying());
		// Playing sets the backlight to 100, which the DeviceControl class records for this check.
		assertEquals(100, DeviceControl.getLightsLevel());
	}

	@Test
	public void settingsChangedBeforeExitAreThereAfterARestart() {
		app = Emulator.start(true);
		Emulator.command("Setup", "Setup");
		Emulator.set("Tempo", "180");
		Emulator.command("OK", "Metronome");
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.key(Canvas.KEY_NUM9);
		// Three presses of 9 give three beats a bar, and 4 lowers the volume from 70 to 60.
		Emulator.key(Canvas.KEY_NUM4);
		Emulator.command("Visual");
		Emulator.waitFor(() -> Emulator.commands().contains("Audio"));
		Emulator.exit(app);

		app = Emulator.start(false);
		assertEquals(180, app.getTempo());
		assertEquals("3", app.getBeatPatternText());
		assertEquals(60, app.getVolume());
		assertTrue(app.isVisualMode());
		assertTrue(Emulator.commands().contains("Audio"));
	}

	@Test
	public void helpShowsTheTextsOfTheScreen() {
		app = Emulator.start(true);
		Emulator.command("Help", "Help");
		String help = Emulator.text();
		assertTrue(help, help.contains("Audio or Visual Metronome."));
		assertTrue(help, help.contains("Start Metronome."));
		assertTrue(help, help.contains("Disable sounds, display beats"));
		Emulator.command("Back", "Metronome");
	}

	@Test
	public void exitSavesAndEndsTheMidlet() {
		app = Emulator.start(true);
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.exit(app);
		assertFalse(app.isActive());
		assertTrue(app.isClosed());
		app = Emulator.start(false);
		// The volume raised to 80 by key 6 was saved at exit.
		assertEquals(80, app.getVolume());
	}
}
