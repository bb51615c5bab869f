/*
 * Walks the main menu's first entry from no saved progress: the mode list, the difficulty list,
 * then continue or new game, where new game asks first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryNewGameTest {
	static byte[] labels() {
		return (byte[]) Phone.get(GameScreen.class, Phone.screen(), "itemLabels");
	}

	/** No progress: the difficulty list; once a difficulty is picked, continue / new game, and new game asks first. */
	@Test
	public void difficultyThenContinueOrNewGame() {
		Phone.toMainMenu();
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 9);
		assertArrayEquals(new byte[]{10, 11, 9}, labels());
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() instanceof GameFlow && Phone.state() == 7);
		assertArrayEquals(new byte[]{15, 16, 17}, labels());
		// The cursor starts on the difficulty that the plain FIRE of toStageSelect gives, 1, so
		// one UP picks 0.
		Phone.pick(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 11);
		assertEquals(0, GameObject.difficulty);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 9);
		Phone.pick(Phone.FIRE);
		// Now that a difficulty is set, the same entry opens continue / new game instead.
		Phone.waitFor(() -> Phone.state() == 10);
		assertArrayEquals(new byte[]{12, 13}, labels());
		Phone.pick(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 23);
		assertEquals(29, ((Number) Phone.get(GameScreen.class, Phone.screen(), "headerCount")).intValue());
	}
}
