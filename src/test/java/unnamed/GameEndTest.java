/*
 * Plays the final story stage from the main menu to the high-score table and back, and checks what
 * the ending leaves behind. It checks the score at the top of the table with the typed initials,
 * the same score saved in record 3, and weapon 15 owned. Each key press waits for a screen state
 * first, so it reaches the screen meant for it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class GameEndTest {
	/** Stage 14 played to the exit: unlock, score and name entry, the table, the title; the score is saved and listed. */
	@Test
	public void lastStageEndsTheGame() throws Exception {
		Phone.toMainMenu();
		// Difficulty 1 is above the first one, which is one condition for the ending to grant
		// weapon 15.
		GameObject.difficulty = 1;
		Player.totalScore = 5000;
		StoryHelp.progress(3, 14);
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 9);
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() instanceof GameFlow && Phone.state() == 10);
		Phone.pick(Phone.FIRE); // continue
		Phone.waitFor(() -> Phone.state() == 11 && StageMap.selection == 14);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2 && GameObject.player != null);
		assertEquals(19, StoryHelp.playToExit());
		Phone.waitFor(() -> Phone.state() == 16 && ((Number) Phone.get(Player.class, null, "menuPhase")).intValue() == 3);
		// Only the first letter moves, so the saved initials read {1, 0, 0}.
		Phone.press(Phone.DOWN); // first letter A -> B
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 29);
		// Taken at the table screen; both the listed table and record 3 must hold this value.
		int score = Player.totalScore;
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen() instanceof MainScreen && Phone.state() == 8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 0);
		Phone.openEntry(2, 2); // high scores
		assertEquals(score, ((int[]) Phone.get(Player.class, null, "highScores"))[0]);
		assertArrayEquals(new byte[]{1, 0, 0}, ((byte[][]) Phone.get(Player.class, null, "highScoreInitials"))[0]);
		// Record 3 begins with the top high score as an int.
		assertEquals(score, new DataInputStream(RecordStorage.load((byte) 3)).readInt());
		assertTrue(Player.isOwned(15));
	}
}
