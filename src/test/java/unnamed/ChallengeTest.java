package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
	private static int[] best() {
		return (int[]) Phone.get(Player.class, null, "stageBestScores");
	}

	/**
	 * Mode list, second entry: the stage menu stops at the last unlocked stage; FIRE, a difficulty,
	 * play to the exit; the new best shows and is saved to record 3; back returns to the mode list.
	 */
	@Test
	public void challengeStage() throws Exception {
		Phone.toMainMenu();
		StoryHelp.progress(1, 1); // story on stage 1: stage 0 is unlocked
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 9);
		Phone.pick(Phone.DOWN);
		Phone.pick(Phone.FIRE);
		// State 24 is the stage menu; challenge play sets fastMode.
		Phone.waitFor(() -> Phone.screen() instanceof GameFlow && Phone.state() == 24);
		assertTrue(GameObject.fastMode);
		Phone.press(Phone.DOWN);
		assertEquals("stage 1 is locked", 0, StageMap.selection);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 7);
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2 && GameObject.player != null);
		assertEquals(0, StageMap.stageIndex);
		assertEquals(25, StoryHelp.playToExit());
		int score = best()[0];
		assertTrue(score > 0 && score == Player.bestScore);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 24);
		// Clearing the value first shows loadScores reads it back from record 3.
		best()[0] = 0;
		Player.loadScores();
		assertEquals(score, best()[0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 9);
	}
}
