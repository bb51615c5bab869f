package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndRulesTest {
	@BeforeClass
	public static void still() {
		Phone.toMainMenu();
		StoryHelp.freeze();
		Player.loadEquipAssets(); // as GameFlow.enter does
	}

	private static int[] scores() {
		return (int[]) Phone.get(Player.class, null, "highScores");
	}

	private static byte[][] initials() {
		return (byte[][]) Phone.get(Player.class, null, "highScoreInitials");
	}

	/** Runs updateMenu with no key until it waits for one (phase 3 initials, phase 5 a key to go on). */
	private static void settle() {
		// Phase 3 waits for initials and phase 5 for a key; below 3 nothing waits.
		while (((Number) Phone.get(Player.class, null, "menuPhase")).intValue() < 3) {
			Player.updateMenu();
		}
	}

	/**
	 * A score above the fifth enters below higher ones with the initials typed (UP/DOWN letter,
	 * LEFT/RIGHT cursor, wrapping) and the difficulty, and is saved to record 3; a tie with the
	 * fifth is no new high score: no initials, the table stays.
	 */
	@Test
	public void highScoreInsertion() {
		// 700 ties the second entry and must go below it, at index 2.
		System.arraycopy(new int[]{900, 700, 500, 300, 100}, 0, scores(), 0, 5);
		GameObject.difficulty = 2;
		Player.totalScore = 700;
		assertTrue(Player.isNewHighScore());
		Player.startMenu(true);
		settle();
		StoryHelp.key(Phone.DOWN, Player::updateMenu); // B
		StoryHelp.key(Phone.LEFT, Player::updateMenu); // cursor wraps to the third letter
		StoryHelp.key(Phone.UP, Player::updateMenu); // A wraps to blank (26)
		StoryHelp.key(Phone.FIRE, Player::updateMenu);
		// One more update with no key leaves the table and returns true.
		assertTrue(Player.updateMenu());
		assertArrayEquals(new int[]{900, 700, 700, 500, 300}, scores());
		// Typed B, untouched A, blank: 1, 0, 26.
		assertArrayEquals(new byte[]{1, 0, 26}, initials()[2]);
		assertEquals(2, ((byte[]) Phone.get(Player.class, null, "highScoreDifficulty"))[2]);
		// Zeroing the table first shows loadScores restores it from record 3.
		System.arraycopy(new int[5], 0, scores(), 0, 5);
		Player.loadScores();
		assertArrayEquals(new int[]{900, 700, 700, 500, 300}, scores());
		assertArrayEquals(new byte[]{1, 0, 26}, initials()[2]);

		Player.totalScore = 300;
		// 300 only ties the fifth entry, so it is not a new high score.
		assertFalse(Player.isNewHighScore());
		Player.startMenu(false);
		settle();
		// With no initials to type, settle stops at phase 5.
		assertEquals(5, ((Number) Phone.get(Player.class, null, "menuPhase")).intValue());
		StoryHelp.key(Phone.FIRE, Player::updateMenu);
		assertTrue(Player.updateMenu());
		assertArrayEquals(new int[]{900, 700, 700, 500, 300}, scores());
	}

	/**
	 * After the last stage: weapon 15 is granted only above the first difficulty with no failed
	 * stage counted; leaving the table clears the story selection and unlocks every stage for challenge mode.
	 */
	@Test
	public void unlockAfterLastStage() {
		GameObject.difficulty = 0;
		Player.failCount = 0;
		// Difficulty 0 never grants weapon 15, even with no failed stage.
		assertFalse(Player.tryUnlock());
		GameObject.difficulty = 1;
		Player.failCount = 1;
		assertFalse(Player.tryUnlock());
		assertFalse(Player.isOwned(15));
		Player.failCount = 0;
		assertTrue(Player.tryUnlock());
		assertTrue(Player.isOwned(15));
		assertFalse("owned once, no second preview", Player.tryUnlock());

		StageMap.saveStageClear();
		assertTrue(StageMap.isSelectionEmpty());
		// Clearing the last stage unlocks up to stage 15 for challenge mode.
		assertEquals(15, ((Number) Phone.get(StageMap.class, null, "maxUnlocked")).intValue());
		StageMap.loadProgress();
		assertEquals(15, ((Number) Phone.get(StageMap.class, null, "maxUnlocked")).intValue());
		assertTrue(StageMap.isSelectionEmpty());
	}
}
