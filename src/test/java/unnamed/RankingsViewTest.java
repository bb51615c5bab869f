package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingsViewTest {
	/** The mode list's third entry and the in-game menu's last one open the score table; back leaves each. */
	@Test
	public void rankingsFromModeListAndGame() {
		Phone.toMainMenu();
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 9);
		// Two DOWNs go to the third entry.
		Phone.pick(Phone.DOWN);
		Phone.pick(Phone.DOWN);
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() instanceof GameFlow && Phone.state() == 27);
		// After three frames the table is still open: it does not close by itself.
		Phone.frames(3);
		assertEquals(27, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 9);

		Phone.pick(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.screen() instanceof MainScreen && Phone.state() == 0);
		Phone.toPlay();
		Phone.toGameMenu();
		Phone.pick(Phone.UP); // wraps to the last entry
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 30);
		Phone.frames(3);
		assertEquals(30, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 3);
		// Back from the table leaves the cursor on its entry, 4.
		assertEquals(4, Phone.get(GameScreen.class, Phone.screen(), "selectedIndex"));
	}
}
