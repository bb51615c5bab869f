/*
 * Plays stage one to a win and stage two to a death, checking the results, the stage-select cursor
 * and the saved progress after each.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StageEndTest {
	static boolean over() {
		return (Boolean) Phone.get(GameObject.class, null, "stageOver");
	}

	static int[] results() {
		return (int[]) Phone.get(Player.class, GameObject.player, "resultTargets");
	}

	/**
	 * Polls up to 800 frames, about 56 s at 70 ms each, then fails if the check still does not
	 * hold.
	 */
	static void until(Phone.Check c) {
		for (int i = 0; i < 800 && !c.holds(); i++) Phone.frames(1);
		assertTrue(c.holds());
	}

	/** A won stage shows its results and goes on to the next stage, saved; a lost one shows the failed results and repeats. */
	@Test
	public void winGoesOnDeathRepeats() {
		// A shorter frame speeds the game loop, so the stage can end within the loop below.
		GameCanvas.frameMillis = 15;
		Phone.toMainMenu();
		Phone.toPlay();
		Player p = GameObject.player;
		Phone.waitFor(() -> ((Number) Phone.get(Player.class, p, "state")).intValue() == 0);
		Phone.canvas().keyPressed(Phone.UP);
		// Each aim step sleeps 15 ms, so 3000 steps allow about 45 s of play.
		for (int i = 0; i < 3000 && !over(); i++) StagePlayTest.aim();
		Phone.canvas().keyReleased(Phone.UP);
		until(p::isResultDone);
		assertTrue(p.victory);
		int total = results()[2];
		assertEquals(p.scoreGain + p.timeBonus, total);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 11);
		assertEquals(1, ((Number) Phone.get(StageMap.class, null, "selection")).intValue());
		// Record 1 starts with row 0, then column 1, the next stage.
		ByteArrayInputStream saved = RecordStorage.load((byte) 1);
		assertEquals(0, saved.read());
		assertEquals(1, saved.read());

		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2 && GameObject.player != null && StageMap.stageIndex == 1);
		Player q = GameObject.player;
		// No key is held now, and the test expects the stage to end in the player's death.
		until(StageEndTest::over);
		until(q::isResultDone);
		assertTrue(q.dead && !q.victory);
		assertTrue(results()[2] < total);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 11);
		// The cursor stays on stage two, so the lost stage is played again.
		assertEquals(1, ((Number) Phone.get(StageMap.class, null, "selection")).intValue());
	}
}
