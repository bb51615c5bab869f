/*
 * Checks the options screen: volume limits, the god-mode row once unlocked, and record 0 saving
 * and reloading both settings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
	private static void openOptions() {
		Phone.openEntry(3, 3);
		Phone.waitFor(() -> GameScreen.ready);
	}

	/**
	 * Main menu, fourth entry: LEFT/RIGHT step the volume within 0..3; the god-mode row is there only
	 * once unlocked; back saves record 0, which loadSettings brings back.
	 */
	@Test
	public void volumeAndGodModeAreSavedAndLoaded() {
		Phone.toMainMenu();
		openOptions();
		// Before unlocking, the options list holds a single row.
		assertEquals(1, ((Number) Phone.get(GameScreen.class, Phone.screen(), "menuCount")).intValue());
		// Three LEFTs reach 0 from any start in 0..3.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0, SoundManager.volume);
		// Four RIGHTs from 0 end on 3, so the last step is clamped.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(3, SoundManager.volume);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
		// Record 0 holds the volume, god mode, then the sound mode.
		assertArrayEquals(new byte[]{3, 0, (byte) GameScreen.snd.mode}, RecordStorage.loadRecord((byte) 0));

		Player.unlockAllOptions = true;
		openOptions();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertTrue(Player.godMode);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, RecordStorage.loadRecord((byte) 0)[1]);

		// Both values are overwritten in memory, so the asserts below pass only if loadSettings
		// reads them back from record 0.
		SoundManager.volume = 1;
		Player.godMode = false;
		GameScreen.loadSettings();
		assertEquals(3, SoundManager.volume);
		assertTrue(Player.godMode);
	}
}
