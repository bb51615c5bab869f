package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
	/**
	 * The right soft key in play opens the paused list (word 41): continue; options, whose back saves
	 * record 0 and stays in the game; help; main menu after a yes.
	 */
	@Test
	public void menuInPlay() {
		Phone.toMainMenu();
		Phone.toPlay();
		Phone.toGameMenu();
		// Header 41 is the paused list, and the world is paused under it.
		assertEquals(41, Phone.get(GameScreen.class, Phone.screen(), "headerCount"));
		assertTrue(Physics.paused);
		Phone.pick(Phone.FIRE); // continue
		Phone.waitFor(() -> Phone.state() == 2);
		assertFalse(Physics.paused);

		Phone.toGameMenu();
		// The entries are 0 continue, 1 main menu, 2 options, 3 help, 4 score table.
		Phone.pick(Phone.DOWN);
		Phone.pick(Phone.DOWN);
		Phone.pick(Phone.FIRE); // options
		Phone.waitFor(() -> Phone.state() == 20);
		int volume = SoundManager.volume;
		// Volume is kept in 0..3; stepping away from 0 with RIGHT, and from anything else with
		// LEFT, always changes it.
		Phone.press(volume == 0 ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 3);
		// Byte 0 of record 0 holds the volume.
		assertEquals(SoundManager.volume, RecordStorage.loadRecord((byte) 0)[0]);
		assertTrue(volume != SoundManager.volume);

		Phone.pick(Phone.DOWN); // the cursor came back to options; help is next
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 21);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 3);

		// Two steps up from help (3) land on main menu (1).
		Phone.pick(Phone.UP);
		Phone.pick(Phone.UP);
		Phone.pick(Phone.FIRE); // main menu
		Phone.waitFor(() -> Phone.state() == 28);
		// Header 43 is the yes/no question before leaving the game.
		assertEquals(43, Phone.get(GameScreen.class, Phone.screen(), "headerCount"));
		Phone.pick(Phone.UP); // yes
		Phone.pick(Phone.FIRE);
		// Leaving lands on the title (MainScreen state 8); FIRE then goes to the main menu.
		Phone.waitFor(() -> Phone.screen() instanceof MainScreen && Phone.state() == 8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 0);
	}
}
