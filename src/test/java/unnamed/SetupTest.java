/*
 * Exercises the Setup form and what its fields feed: OK applies every field and Cancel none, an
 * invalid pattern keeps the form open, the pattern editor keeps its type and beat fields in step
 * with the text, and typed patterns land in a slot by their kind. Other tests cover reset with its
 * two questions, the sound chooser reached from Setup and from the volume dialog, the demo, whose
 * progress is driven by writing the app's demoElapsed directly, and the parsing of beat patterns.
 * Each test runs on a freshly started app that is destroyed afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SetupTest {

	private Metronome app;

	@Before
	public void start() {
		app = Emulator.start(true);
	}

	@After
	public void destroy() {
		Emulator.destroy();
	}

	/**
	 * Opens Setup, changes one field and confirms it with OK.
	 */
	private void setup(String field, String value) {
		Emulator.command("Setup", "Setup");
		Emulator.set(field, value);
		Emulator.command("OK", "Metronome");
	}

	/**
	 * Returns the label of the selected entry of the choice group with that label.
	 */
	private static String choice(String label) {
		ChoiceGroup choice = (ChoiceGroup) Emulator.item(label);
		return choice.getString(choice.getSelectedIndex());
	}

	@Test
	public void okAppliesEveryFieldAndCancelLeavesThemAsTheyWere() {
		Emulator.command("Setup", "Setup");
		Emulator.set("Display Type", "Visual");
		Emulator.set("Tempo", "180");
		Emulator.set("Beat Pattern", "3");
		Emulator.set("Audio Boost", "Max");
		Emulator.set("Sequence Length (Mins)", "5");
		Emulator.command("OK", "Metronome");
		assertTrue(app.isVisualMode());
		assertEquals(180, app.getTempo());
		assertEquals("3", app.getBeatPatternText());
		// Audio Boost Max and a sequence length of 5 are checked in the app's stored bytes 14 and
		// 63.
		assertEquals(14, app.getByte(14));
		assertEquals(5, app.getByte(63));
		// a changed display restarts playback
		assertTrue(app.isPlaying());

		Emulator.command("Setup", "Setup");
		assertEquals("Max", choice("Audio Boost"));
		assertEquals("Visual", choice("Display Type"));
		Emulator.set("Tempo", "240");
		Emulator.set("Display Type", "Audio");
		Emulator.command("Cancel", "Metronome");
		assertEquals(180, app.getTempo());
		// Cancel leaves the tempo at 180 and the display at Visual, although both fields were
		// changed.
		assertTrue(app.isVisualMode());
	}

	@Test
	public void aScaledGaugeCountsFromItsMinimumBothWays() {
		// A gauge built with 120 reports 120 back, and a value set later on is returned unchanged.
		ScaledGauge gauge = new ScaledGauge("Volume", 11, 120, 20, 100);
		assertEquals(120, gauge.getValue());
		gauge.setValue(70);
		assertEquals(70, gauge.getValue());
	}

	@Test
	public void audioBoostShowsTheFirstBoostAtOrAboveTheStoredOne() {
		app.setByte(14, 3);
		Emulator.command("Setup", "Setup");
		// Stored boost 3 is not one of the choices, so the form selects 4, the first one at or
		// above it.
		assertEquals("4", choice("Audio Boost"));
		Emulator.set("Audio Boost", "2");
		Emulator.command("OK", "Metronome");
		assertEquals(2, app.getByte(14));
	}

	@Test
	public void anInvalidPatternIsReportedAndSetupStaysOpen() {
		Emulator.command("Setup", "Setup");
		Emulator.set("Beat Pattern", "3+x");
		Emulator.set("Tempo", "180");
		// The typed tempo of 180 is discarded along with the bad pattern, as the final 60 shows.
		Emulator.command("OK");
		Emulator.waitFor(() -> Emulator.text().contains("Invalid beats per minute or beat pattern: 3+x"));
		Emulator.command("OK");
		// The Demo command marks the Setup form, so it appearing again means Setup came back after
		// the error message.
		Emulator.waitFor(() -> Emulator.commands().contains("Demo"));
		assertEquals("3+x", ((TextField) Emulator.item("Beat Pattern")).getString());
		Emulator.command("Cancel", "Metronome");
		assertEquals(60, app.getTempo());
	}

	@Test
	public void thePatternEditorFieldsFollowThePatternAndTheOtherWay() {
		Emulator.command("Setup", "Setup");
		TextField pattern = (TextField) Emulator.item("Beat Pattern");
		pattern.setString("3+2+2");
		// itemStateChanged is called by hand, since setting the text does not raise the event
		// itself.
		app.itemStateChanged(pattern);
		assertEquals("Additive", choice("Beat Pattern Type"));
		Form form = (Form) Emulator.current();
		StringBuilder beats = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			if ("Beats".equals(form.get(i).getLabel())) {
				beats.append('[').append(((TextField) form.get(i)).getString()).append(']');
			}
		}
		// Each beat of 3+2+2 fills a Beats field, and one more empty field stays for the next
		// beat.
		assertEquals("[3][2][2][]", beats.toString());
		ChoiceGroup type = (ChoiceGroup) Emulator.item("Beat Pattern Type");
		type.setSelectedIndex(2, true);
		app.itemStateChanged(type);
		// Choosing the type at index 2 rewrites the same beats joined by commas.
		assertEquals("3,2,2", pattern.getString());
		Emulator.command("Cancel", "Metronome");
	}

	@Test
	public void typedPatternsGoToTheirSlot() {
		// Patterns are set in visual mode, since in audio mode this host rejects them.
		Emulator.command("Visual");
		Emulator.waitFor(() -> app.isVisualMode());
		// a predefined pattern selects its own slot
		setup("Beat Pattern", "3,4");
		assertEquals(-2, app.getBeatPatternIndex());
		// typed over a pattern, the text replaces that slot
		setup("Beat Pattern", "3+2+2");
		assertEquals(-2, app.getBeatPatternIndex());
		assertEquals("3+2+2", app.getBeatPatternText());
		// a plain number is beats per bar
		setup("Beat Pattern", "7");
		assertEquals(7, app.getBeatPatternIndex());
		// a new pattern typed over a plain number goes to the custom slot
		setup("Beat Pattern", "5 , 4");
		assertEquals(-10, app.getBeatPatternIndex());
		assertEquals("5,4", app.getBeatPatternText());
	}

	@Test
	public void key8EditsTheCustomPatternWhichIsKeptAfterExit() {
		Emulator.command("Visual");
		Emulator.waitFor(() -> app.isVisualMode());
		Emulator.key(Canvas.KEY_NUM8);
		Emulator.waitFor(() -> "Setup".equals(Emulator.current().getTitle()));
		// Key 8 opens Setup without the Demo command.
		assertFalse(Emulator.commands().contains("Demo"));
		Emulator.set("Beat Pattern", "5+4");
		Emulator.command("OK", "Metronome");
		assertEquals(-10, app.getBeatPatternIndex());
		assertEquals("5+4", app.getBeatPatternText());
		// the trial allows only 2,3, 3+2+2 and 3,4: the custom slot becomes 2,3
		Emulator.waitFor(() -> "Information".equals(Emulator.current().getTitle()));
		Emulator.command("OK", "Metronome");
		// The trial allows the edit, then replaces the custom slot's text with 2,3.
		assertEquals("2,3", app.getBeatPatternText());
		Emulator.exit(app);

		// Starting with false reopens the app with what it saved at exit: both the slot and its
		// text are kept.
		app = Emulator.start(false);
		assertEquals(-10, app.getBeatPatternIndex());
		assertEquals("2,3", app.getBeatPatternText());
	}

	@Test
	public void resetAsksTwiceThenRestoresTheDefaults() {
		// A favourite is created first, so that the reset has one to delete.
		Emulator.command("Favourites", "Favourite Settings");
		Emulator.command("New", "New");
		Emulator.command("OK");
		Emulator.waitFor(() -> Emulator.commands().contains("Delete"));
		Emulator.command("Back", "Metronome");
		setup("Tempo", "180");

		Emulator.command("Setup", "Setup");
		Emulator.command("Reset", "Reset to defaults");
		assertTrue(Emulator.text().contains("Do you want to delete all Favourites?"));
		Emulator.command("No");
		Emulator.waitFor(() -> Emulator.text().contains("Do you want to reset settings?"));
		// Answering No to both questions leaves the favourites and the tempo of 180.
		Emulator.command("No", "Metronome");
		assertEquals(180, app.getTempo());

		Emulator.command("Setup", "Setup");
		Emulator.command("Reset", "Reset to defaults");
		Emulator.command("Yes");
		Emulator.waitFor(() -> Emulator.text().contains("Do you want to reset settings?"));
		Emulator.command("Yes", "Metronome");
		assertEquals(60, app.getTempo());
		assertEquals(70, app.getVolume());
		Emulator.command("Favourites", "Favourite Settings");
		Emulator.waitFor(() -> !Emulator.commands().contains("Delete"));
		// After two Yes answers the defaults are back and the favourites list is empty.
		assertEquals("", Emulator.text());
		Emulator.command("Back", "Metronome");
	}

	@Test
	public void chooseSoundFromSetupReturnsToSetup() {
		Emulator.command("Setup", "Setup");
		Emulator.command("Choose Sound");
		Emulator.waitFor(() -> !Emulator.commands().contains("Demo"));
		assertEquals("Low Tone", choice("Beat Sound"));
		assertEquals("Tone", choice("Concert-A Sound"));
		assertEquals("Bell 1", choice("Bell Sound"));
		Emulator.command("OK");
		// OK on the sound form returns to Setup, recognised by its Demo command.
		Emulator.waitFor(() -> Emulator.commands().contains("Demo"));
		Emulator.command("Cancel", "Metronome");
	}

	@Test
	public void chooseSoundFromTheVolumeDialog() {
		for (int i = 0; i < 4; i++) {
			Emulator.key(Canvas.KEY_NUM6);
		}
		// The fifth press of 6 finds the volume at 100 and opens the Volume dialog, which offers
		// Choose Sound.
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> "Volume".equals(Emulator.current().getTitle()));
		Emulator.command("Choose Sound", "Setup");
		assertEquals("Low Tone", choice("Beat Sound"));
		Emulator.command("OK", "Metronome");
	}

	private String demoName() {
		// Read by reflection from the current screen; it is null once the demo has ended.
		return (String) Emulator.field(Emulator.current(), "demoName");
	}

	@Test
	public void theDemoPlaysThePresetsInTurnThenRestoresTheSettings() {
		setup("Tempo", "120");
		Emulator.command("Setup", "Setup");
		Emulator.command("Demo", "Metronome");
		Emulator.waitFor(() -> "Audio 3 Beats".equals(demoName()));
		assertTrue(app.isDemoRunning());
		assertEquals(60, app.getTempo());
		assertEquals("3", app.getBeatPatternText());
		assertTrue(app.isPlaying());
		// only the volume keys act
		Emulator.key(Canvas.KEY_NUM3);
		assertEquals(60, app.getTempo());
		Emulator.key(Canvas.KEY_NUM4);
		assertEquals(60, app.getVolume());

		// each preset plays for ten seconds
		app.demoElapsed = 75000;
		Emulator.waitFor(() -> "Visual Triplets".equals(demoName()));
		assertTrue(app.isVisualMode());
		assertEquals("2,3", app.getBeatPatternText());

		app.demoElapsed = 80000;
		// Ending the demo restores the tempo of 120 and audio mode that were set before it.
		Emulator.waitFor(() -> !app.isDemoRunning());
		assertEquals(120, app.getTempo());
		assertFalse(app.isVisualMode());
		assertEquals(null, demoName());
	}

	@Test
	public void stopAndTheVolumeDialogSetTheDemoClock() {
		Emulator.command("Setup", "Setup");
		Emulator.command("Demo", "Metronome");
		Emulator.waitFor(() -> "Audio 3 Beats".equals(demoName()));
		app.demoElapsed = 25000;
		Emulator.waitFor(() -> "Audio Fast".equals(demoName()));
		// Stop starts the demo clock again
		Emulator.command("Stop");
		Emulator.waitFor(() -> "Audio 3 Beats".equals(demoName()) && app.isPlaying());

		for (int i = 0; i < 4; i++) {
			Emulator.key(Canvas.KEY_NUM6);
		}
		int before = app.demoElapsed;
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> "Volume".equals(Emulator.current().getTitle()));
		Emulator.pause(1500);
		// back from the dialog, its time counts in the demo
		Emulator.command("Back", "Metronome");
		// The time spent in the Volume dialog is added to the demo clock after Back.
		assertTrue(before + " " + app.demoElapsed, app.demoElapsed >= before + 1500);

		Emulator.key(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> "Volume".equals(Emulator.current().getTitle()));
		Emulator.command("Choose Sound", "Demo Setup");
		Emulator.command("OK", "Metronome");
		// a new sound starts the demo over
		assertTrue("" + app.demoElapsed, app.demoElapsed < 1000);
		assertTrue(app.isDemoRunning());
	}

	@Test
	public void beatPatternsParseIntoBeatsDivisorsAndProduct() throws Exception {
		BeatPattern additive = new BeatPattern(" 3 + 2+2");
		assertFalse(additive.isTuplet());
		assertArrayEquals(new int[] { 3, 2, 2 }, additive.getAdditiveBeats());
		assertEquals(7, additive.getTotal());
		assertEquals("3+2+2", additive.toString());

		BeatPattern tuplet = new BeatPattern("2,3");
		assertTrue(tuplet.isTuplet());
		assertEquals(5, tuplet.getTotal());
		// For 2,3 the product is 6, and each divisor is the product over the other count: 6/2 = 3
		// and 6/3 = 2.
		assertEquals(6, tuplet.getProduct());
		assertArrayEquals(new int[] { 3, 2 }, tuplet.getDivisors());
		// common factors are taken out
		BeatPattern even = new BeatPattern("2,4");
		assertEquals(4, even.getProduct());
		// For 2,4 the common factor makes the product 4 and not 8, so the divisors are 4/2 = 2 and
		// 4/4 = 1.
		assertArrayEquals(new int[] { 2, 1 }, even.getDivisors());

		// A lone number, a zero or negative beat, a letter and an empty string are all rejected
		// with the pattern named in the message.
		for (String invalid : new String[] { "3+x", "4", "0+2", "", "2,-3" }) {
			try {
				new BeatPattern(invalid);
				fail(invalid);
			} catch (Exception expected) {
				assertEquals("Invalid beat pattern: " + invalid, expected.getMessage());
			}
		}
	}
}
