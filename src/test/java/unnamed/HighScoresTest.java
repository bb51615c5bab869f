package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
	/** Main menu, third entry: the five score rows slide in to 0; back returns to the menu. */
	@Test
	public void tableSlidesInAndBackReturns() {
		Phone.toMainMenu();
		Phone.openEntry(2, 2);
		// The array is read once and then polled, so the wait only sees the slide if Player keeps
		// updating this same array.
		int[] rows = (int[]) Phone.get(Player.class, null, "animOffsets");
		Phone.waitFor(() -> rows[0] == 0 && rows[1] == 0 && rows[2] == 0 && rows[3] == 0 && rows[4] == 0);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
	}
}
