package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheMetronomeScreenWithItsCommands() {
		Metronome app = Emulator.start(true);
		assertEquals(Arrays.asList("Start", "Conc-A", "Favourites", "Visual", "Setup", "Exit", "Help"),
				Emulator.commands());
		assertEquals(60, app.getTempo());
		assertEquals(70, app.getVolume());
		assertFalse(app.isPlaying());
		// the licence check stays in force: this build runs as its trial
		assertFalse(app.isLicenced());
		assertEquals(3, app.getLicenceType());
		assertTrue(app.isActive());
	}
}
