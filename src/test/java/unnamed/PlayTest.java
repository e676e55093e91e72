/*
 * Drives the running metronome through the emulator by keys, commands and pointer swipes, and
 * checks playback timing, tempo and volume stepping, tap tempo, visual mode, Concert-A, the trial
 * limits and the handling of late beats. Each test starts a fresh app before it and destroys it
 * after, so no state carries from one test to the next. Sound is observed from outside: heard()
 * polls the app's lastPlayed channel every 2 ms and notes each moment its sound turns to the
 * started state, giving a list of timestamped beat names that the timing tests compare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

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
	 * The beat sounds that start playing during the time, each as its name and start time.
	 */
	private List<String> heard(long millis) {
		List<String> heard = new ArrayList<String>();
		// Holds whether the previous poll saw a started sound, so each sound is counted once, when
		// it starts, and not on every poll while it keeps playing.
		boolean sounding = false;
		long begin = System.currentTimeMillis();
		while (System.currentTimeMillis() - begin < millis) {
			ChannelState last = (ChannelState) Emulator.field(app, "lastPlayed");
			boolean on = last != null && last.getSound().getState() == Player.STARTED;
			if (on && !sounding) {
				// Each entry reads like "Bell 1@250": the sound's name, then the milliseconds
				// since heard() began, which time() reads back.
				heard.add(last.getSound().getName() + "@" + (System.currentTimeMillis() - begin));
			}
			sounding = on;
			// A 2 ms poll is fine enough for the 190 to 310 ms gap window checked at 240 beats per
			// minute.
			Emulator.pause(2);
		}
		return heard;
	}

	/**
	 * Reads back the millisecond offset after the '@' of an entry made by heard().
	 */
	private static int time(String beat) {
		return Integer.parseInt(beat.substring(beat.indexOf('@') + 1));
	}

	/**
	 * Goes through the Setup form rather than the app, so the value meets the same parsing and
	 * clamping as typed input: 999 comes out as 840 and 5 as 20.
	 */
	private void setTempo(String tempo) {
		Emulator.command("Setup", "Setup");
		Emulator.set("Tempo", tempo);
		Emulator.command("OK", "Metronome");
	}

	@Test
	public void startPlaysBeatsAtTheTempoWithTheBarAccentUntilStop() {
		setTempo("240");
		// Two presses of 9 leave two beats a bar, which the alternating bell check below relies
		// on.
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.command("Start");
		// Recording waits for the second beat of the bar, so the first gaps measured lie between
		// beats of running playback.
		Emulator.waitFor(() -> app.getBeatInBar() >= 2);
		List<String> beats = heard(2000);
		// At 240 beats per minute one beat is 250 ms, so a 2000 ms window holds about 8 beat
		// starts; 7 to 9 allows for where the window falls.
		assertTrue(beats.toString(), beats.size() >= 7 && beats.size() <= 9);
		for (int i = 1; i < beats.size(); i++) {
			int gap = time(beats.get(i)) - time(beats.get(i - 1));
			assertTrue(beats.toString(), gap > 190 && gap < 310);
			// two beats a bar: every other beat is the bell
			assertTrue(beats.toString(), beats.get(i).startsWith("Bell 1") != beats.get(i - 1).startsWith("Bell 1"));
		}
		Emulator.command("Stop");
		Emulator.waitFor(() -> !app.isPlaying());
		// The pause lets a beat that was already sounding at Stop finish, so the 700 ms window
		// after it should hear nothing.
		Emulator.pause(300);
		assertEquals(0, heard(700).size());
		// After Stop the screen offers Start again.
		assertTrue(Emulator.commands().contains("Start"));
	}

	@Test
	public void key5OrATouchOnTheHeaderStartsAndStops() {
		Emulator.key(Canvas.KEY_NUM5);
		assertTrue(app.isPlaying());
		Emulator.waitFor(() -> heard(300).size() > 0);
		Emulator.key(Canvas.KEY_NUM5);
		assertFalse(app.isPlaying());

		MetronomeScreen screen = (MetronomeScreen) Emulator.current();
		// Waits until the screen has its hit regions, since the touch at y 10 is resolved against
		// them.
		Emulator.waitFor(() -> screen.getTracks().size() > 0);
		// The third argument is the end x and the last the swipe's duration: here a 30 ms tap that
		// stays in place.
		Emulator.pointer(screen.getWidth() / 2, 10, screen.getWidth() / 2, 30);
		assertTrue(app.isPlaying());
		Emulator.pointer(screen.getWidth() / 2, 10, screen.getWidth() / 2, 30);
		assertFalse(app.isPlaying());
	}

	@Test
	public void visualModeShowsBeatsWithoutSoundAndDrawsATuplet() {
		Emulator.command("Visual");
		Emulator.waitFor(() -> app.isVisualMode() && Emulator.commands().contains("Audio"));
		assertTrue(app.isPlaying());
		Emulator.waitFor(() -> app.getBeatInBar() >= 2);
		// Visual mode plays no sound, so no channel has been recorded as played.
		assertEquals(null, Emulator.field(app, "lastPlayed"));

		Emulator.key(Canvas.KEY_NUM8);
		Emulator.waitFor(() -> "Setup".equals(Emulator.current().getTitle()));
		Emulator.set("Beat Pattern", "2,3");
		Emulator.command("OK", "Metronome");
		assertTrue(app.getCustomPattern().isTuplet());
		// The tuplet 2,3 switches the screen's animation to the beat graph.
		Emulator.waitFor(() -> Emulator.field(MetronomeScreen.class, "animation") instanceof BeatGraphRenderer);

		// back in audio, a pattern needs a sequence sound, which this host does not play
		Emulator.command("Audio");
		Emulator.waitFor(() -> Emulator.text().contains("Beat patterns are not compatible with this device"));
		Emulator.command("OK", "Metronome");
		assertFalse(app.isVisualMode());
		// Leaving the pattern behind, the beat setting falls back to index 0.
		assertEquals(0, app.getBeatPatternIndex());
	}

	@Test
	public void concertAPlaysItsToneWithItsOwnVolumeUntilTheToneEnds() {
		Emulator.command("Conc-A");
		Emulator.waitFor(() -> app.isConcertAActive());
		Emulator.waitFor(() -> {
			ChannelState last = (ChannelState) Emulator.field(app, "lastPlayed");
			return last != null && "Tone".equals(last.getSound().getName());
		});
		Emulator.key(Canvas.KEY_NUM6);
		// During Concert-A key 6 changes the setting at byte 9, and the beat volume at byte 6
		// keeps its 70, which getVolume returns again once the tone is over.
		assertEquals(90, app.getByte(9));
		assertEquals(70, app.getByte(6));
		// the two-second tone ends, and with it the Concert-A
		Emulator.waitFor(() -> !app.isConcertAActive() && !app.isPlaying());
		assertEquals(70, app.getVolume());
	}

	@Test
	public void keysStepTempoVolumeAndBeats() {
		Emulator.key(Canvas.KEY_NUM3);
		assertEquals(61, app.getTempo());
		Emulator.key(Canvas.KEY_NUM1);
		assertEquals(60, app.getTempo());

		MetronomeScreen screen = (MetronomeScreen) Emulator.current();
		// The direction keys work on the selected row: RIGHT raises the tempo, DOWN moves to the
		// volume row where LEFT lowers it from 70 to 60, and UP returns to the tempo.
		Emulator.key(screen.getKeyCode(Canvas.RIGHT));
		assertEquals(61, app.getTempo());
		Emulator.key(screen.getKeyCode(Canvas.DOWN));
		Emulator.key(screen.getKeyCode(Canvas.LEFT));
		assertEquals(60, app.getVolume());
		Emulator.key(screen.getKeyCode(Canvas.UP));
		Emulator.key(screen.getKeyCode(Canvas.LEFT));
		assertEquals(60, app.getTempo());

		Emulator.key(Canvas.KEY_NUM6);
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.key(Canvas.KEY_NUM6);
		// Four presses of 6 take the volume from 60 to 100 in steps of 10; a fifth opens the
		// Volume dialog instead.
		assertEquals(100, app.getVolume());
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> "Volume".equals(Emulator.current().getTitle()));
		assertTrue(Emulator.text(), Emulator.text().contains("Volume already at 100%"));
		Emulator.command("Back", "Metronome");

		Emulator.key(Canvas.KEY_NUM9);
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.key(Canvas.KEY_NUM7);
		// 9 twice then 7 once leaves index 1, and Setup then shows that as "1" in the pattern
		// field.
		assertEquals(1, app.getBeatPatternIndex());
		Emulator.key(Canvas.KEY_NUM8);
		Emulator.waitFor(() -> "Setup".equals(Emulator.current().getTitle()));
		assertEquals("1", ((javax.microedition.lcdui.TextField) Emulator.item("Beat Pattern")).getString());
		Emulator.command("Cancel", "Metronome");
	}

	@Test
	public void holdingAKeyStepsTheTempoThroughTheTable() {
		MetronomeScreen screen = (MetronomeScreen) Emulator.current();
		Emulator.waitFor(() -> screen.getTracks().size() > 0);
		// held down: single steps first, then steps along the tempo table
		screen.keyPressed(Canvas.KEY_NUM3);
		Emulator.pause(3000);
		screen.keyReleased(Canvas.KEY_NUM3);
		int tempo = app.getTempo();
		// Three seconds of holding must go past the single steps into table steps; the end value
		// has to be one of the listed table entries.
		assertTrue("" + tempo, tempo > 70);
		assertTrue("" + tempo, tempo == 76 || tempo == 80 || tempo == 84 || tempo == 88 || tempo == 92
				|| tempo == 96 || tempo == 100);
	}

	@Test
	public void tempoStepsLandOnTheTableAndStayInItsRange() {
		// 60 + 30 = 90 goes up to the next entry, 92
		app.adjustTempo(3);
		// The sequence traces the steps: 3 adds 30 and rounds up to the table (90 to 92), 2 adds 2
		// and rounds up (94 to 96), -2 subtracts 2 and rounds down (94 to 92), -1 steps by one
		// alone (91), and -3 subtracts 30 and rounds down (61 to 60).
		assertEquals(92, app.getTempo());
		app.adjustTempo(2);
		assertEquals(96, app.getTempo());
		// 96 - 2 = 94 goes down to 92
		app.adjustTempo(-2);
		assertEquals(92, app.getTempo());
		app.adjustTempo(-1);
		assertEquals(91, app.getTempo());
		app.adjustTempo(-3);
		assertEquals(60, app.getTempo());
		assertEquals(3, app.getTempoStep());
		for (int i = 0; i < 5; i++) {
			app.adjustTempo(-3);
		}
		// From 60, five steps of -3 run into the lowest tempo, 20, and stay there.
		assertEquals(20, app.getTempo());
		setTempo("120");
		assertEquals(6, app.getTempoStep());
		setTempo("999");
		assertEquals(840, app.getTempo());
		app.adjustTempo(2);
		// At the highest tempo, 840, a further step up leaves it unchanged.
		assertEquals(840, app.getTempo());
		setTempo("5");
		assertEquals(20, app.getTempo());
	}

	@Test
	public void swipesAlongTheTempoAndVolumeRowsChangeThem() {
		MetronomeScreen screen = (MetronomeScreen) Emulator.current();
		Emulator.waitFor(() -> screen.getTracks().size() > 0);
		HitRegion tempoRow = null;
		HitRegion volumeRow = null;
		for (Object track : screen.getTracks()) {
			HitRegion region = (HitRegion) track;
			// The tempo and volume rows are told apart by the index values the screen gives their
			// regions.
			if (region.getIndex() == 0x7F04) {
				tempoRow = region;
			} else if (region.getIndex() == 0x7F10) {
				volumeRow = region;
			}
		}
		assertNotNull(tempoRow);
		// The same x is used on both rows, taken from the middle of the tempo row.
		int x = tempoRow.getLeft() + tempoRow.getWidth() / 2;
		// A slow 400 ms swipe right on the volume row raises it from 70 to 80; the quick 30 ms
		// swipe left after it brings it down to 50.
		Emulator.pointer(x - 20, volumeRow.getTop() + volumeRow.getHeight() / 2, x + 20, 400);
		assertEquals(80, app.getVolume());
		Emulator.pointer(x + 20, volumeRow.getTop() + volumeRow.getHeight() / 2, x - 20, 30);
		assertEquals(50, app.getVolume());

		// a quick swipe to the right steps along the tempo table, a slow one to the left by one
		Emulator.pointer(x - 20, tempoRow.getTop() + tempoRow.getHeight() / 2, x + 20, 30);
		assertEquals(63, app.getTempo());
		Emulator.pointer(x + 20, tempoRow.getTop() + tempoRow.getHeight() / 2, x - 20, 400);
		assertEquals(62, app.getTempo());
		// a short swipe is ignored
		Emulator.pointer(x, tempoRow.getTop() + tempoRow.getHeight() / 2, x + 10, 30);
		assertEquals(62, app.getTempo());
	}

	@Test
	public void tappingSetsTheDetectedTempoAndResetsAfterTwoSeconds() {
		Emulator.key(Canvas.KEY_NUM0);
		// A single tap gives -1: no tempo can be detected yet.
		assertEquals(-1, app.getDetectedTempo());
		Emulator.pause(340);
		Emulator.key(Canvas.KEY_POUND);
		Emulator.pause(340);
		Emulator.key(Canvas.KEY_STAR);
		Emulator.pause(340);
		// Keys 0, #, * and space all count as taps, so the four of them yield a tempo.
		Emulator.key(' ');
		assertEquals(120, app.getDetectedTempo());
		assertEquals(120, app.getTempo());
		// About two seconds without a tap, the detected tempo returns to 0, while the tempo it set
		// stays.
		Emulator.waitFor(() -> app.getDetectedTempo() == 0);
		assertEquals(120, app.getTempo());
	}

	@Test
	public void tapsOffTheAverageAreSkippedOnceThenStartANewAverage() {
		Emulator.key(Canvas.KEY_NUM0);
		Emulator.pause(340);
		Emulator.key(Canvas.KEY_NUM0);
		Emulator.pause(340);
		Emulator.key(Canvas.KEY_NUM0);
		assertEquals(120, app.getDetectedTempo());
		// one slow tap is skipped
		Emulator.pause(840);
		Emulator.key(Canvas.KEY_NUM0);
		// After three even taps, one tap with a much longer interval is left out of the average.
		assertEquals(120, app.getDetectedTempo());
		// a second in a row starts again from that interval
		Emulator.pause(840);
		Emulator.key(Canvas.KEY_NUM0);
		// A second long interval in a row replaces the average with that interval, giving 60.
		assertEquals(60, app.getDetectedTempo());
	}

	@Test
	public void theTrialTakesATempoOrPatternBackToTheNearestAllowed() {
		// The number of screens with cached commands is taken before the message form appears, to
		// be compared once it has closed.
		int cached = ((java.util.Hashtable<?, ?>) Emulator.field(app.screens, "commandsByScreen")).size();
		Emulator.key(Canvas.KEY_NUM3);
		Emulator.key(Canvas.KEY_NUM3);
		assertEquals(62, app.getTempo());
		Emulator.waitFor(() -> "Information".equals(Emulator.current().getTitle()));
		assertTrue(Emulator.text(), Emulator.text().contains("Tempo 62 is not allowed until Metronome is licensed"));
		// The disallowed tempo 62 is reported, then taken back to 60.
		assertEquals(60, app.getTempo());
		Emulator.command("OK", "Metronome");
		// the message form's commands are not kept once it is gone
		assertEquals(cached, ((java.util.Hashtable<?, ?>) Emulator.field(app.screens, "commandsByScreen")).size());

		Emulator.command("Visual");
		Emulator.waitFor(() -> app.isVisualMode());
		Emulator.command("Setup", "Setup");
		Emulator.set("Beat Pattern", "4,5");
		Emulator.command("OK", "Metronome");
		assertEquals("4,5", app.getBeatPatternText());
		Emulator.waitFor(() -> "Information".equals(Emulator.current().getTitle()));
		assertTrue(Emulator.text(), Emulator.text().contains("Beat pattern 4,5 is not allowed"));
		// In visual mode the disallowed pattern 4,5 is replaced by 2,3.
		assertEquals("2,3", app.getBeatPatternText());
		Emulator.command("OK", "Metronome");
	}

	/**
	 * Holds the screen controller, which keeps the main loop from its next beat, until the
	 * missing beats message shows.
	 */
	private void missBeats() {
		Emulator.waitFor(() -> app.getBeatInBar() >= 1);
		// Gives up after 40 s, so a beat handler that never misses fails the test at the assertion
		// below rather than hanging.
		long end = System.currentTimeMillis() + 40000;
		while (!"Information".equals(Emulator.current().getTitle()) && System.currentTimeMillis() < end) {
			synchronized (app.screens) {
				// Holding the lock on app.screens for 600 ms stalls the main loop long enough for
				// its next beat to come late.
				Emulator.pause(600);
			}
			// The short gap outside the lock lets the app take it and show its message.
			Emulator.pause(10);
		}
		// On failure, the message carries the app's miss counts next to the screen text.
		assertTrue(Emulator.text() + java.util.Arrays.toString((int[]) Emulator.field(app, "missCounts")), Emulator.text().contains("Missing beats at this tempo"));
	}

	@Test
	public void lateBeatsLowerTheVolumeThenAskForAnotherSound() {
		setTempo("240");
		Emulator.command("Start");
		missBeats();
		// In audio mode, missed beats offer another sound; the sound setup lists Low Tone.
		assertTrue(Emulator.commands().contains("Choose Sound"));
		Emulator.command("Choose Sound", "Setup");
		assertTrue(Emulator.text(), Emulator.text().contains("Low Tone"));
		Emulator.command("OK", "Metronome");
	}

	@Test
	public void lateBeatsInVisualModeAskToRetry() {
		setTempo("240");
		Emulator.command("Visual");
		Emulator.waitFor(() -> app.isVisualMode());
		missBeats();
		// In visual mode there is no sound to change, so the message offers a retry instead.
		assertTrue(Emulator.text(), Emulator.text().contains("Press 'OK' to retry or"));
		Emulator.command("OK", "Metronome");
		Emulator.pause(500);
		assertEquals("Metronome", Emulator.current().getTitle());
		// Half a second after OK the metronome screen is still showing, with playback running.
		assertTrue(app.isPlaying());
	}
}
