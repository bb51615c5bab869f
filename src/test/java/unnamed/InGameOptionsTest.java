/*
 * Opens options from the paused in-game menu, steps the volume, and checks that back saves record
 * 0 and that play resumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameOptionsTest {
	/** Back from the options of the in-game menu saves the settings (record 0), and play goes on. */
	@Test
	public void backSavesAndPlayGoesOn() {
		Phone.toMainMenu();
		Phone.toPlay();
		Phone.toGameMenu();
		// Pick waits for the list to slide in; the keys after it need no wait.
		Phone.pick(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 20);
		int volume = SoundManager.volume;
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 3);
		// RIGHT raises the volume by one only if it started below its top step of 3.
		assertEquals(volume + 1, RecordStorage.loadRecord((byte) 0)[0]);
		Phone.pick(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 2);
		GameObject foe = (GameObject) GameObject.enemies.elementAt(0);
		int x = foe.posX, y = foe.posY;
		Phone.waitFor(() -> foe.posX != x || foe.posY != y);
	}
}
