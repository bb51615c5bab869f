package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChallengeRulesTest {
	@BeforeClass
	public static void still() {
		Phone.toMainMenu();
		StoryHelp.freeze();
		Player.loadEquipAssets(); // as GameFlow.enter does
	}

	private static Object field(String name) {
		return Phone.get(Player.class, null, name);
	}

	private static boolean pick(int key) {
		// True when the stage menu took the key; FIRE on a locked stage gives false.
		return StoryHelp.key(key, StageMap::updateMenuInput);
	}

	/**
	 * A challenge stage opens once story play has moved past it; the cursor stops before a locked
	 * stage; a new story game does not lock stages again, and the unlock is saved in record 1.
	 */
	@Test
	public void unlockByProgress() {
		StageMap.resetSelection();
		StageMap.updateSelection(true); // story starts on stage 0
		StageMap.resetCursor();
		// Stage 0 is the story's current stage, so it is still locked.
		assertFalse(pick(Phone.FIRE));
		StageMap.updateSelection(true); // stage 0 cleared, story on stage 1
		assertTrue(pick(Phone.FIRE));
		pick(Phone.DOWN);
		// DOWN does not move onto stage 1, which story play has not passed.
		assertEquals(0, StageMap.selection);
		StageMap.updateSelection(true); // stage 1 cleared
		StageMap.resetSelection();
		StageMap.updateSelection(true); // new game
		// Reloading from record 1 shows the unlock outlived the new game.
		StageMap.loadProgress();
		pick(Phone.DOWN);
		assertEquals(1, StageMap.selection);
		assertTrue(pick(Phone.FIRE));
		pick(Phone.DOWN);
		assertEquals("stage 12 is still locked", 1, StageMap.selection);
	}

	/** A stage's best changes only when beaten, with the difficulty it was made on; other stages keep theirs. */
	@Test
	public void bestScoreKeptPerStage() {
		int[] best = (int[]) field("stageBestScores");
		byte[] level = (byte[]) field("stageBestDifficulty");
		GameObject.difficulty = 2;
		StageMap.stageIndex = 0;
		Player.bestScore = 500;
		// First best for stage 0: 500, made on difficulty 2.
		assertTrue(Player.recordStageBest());
		GameObject.difficulty = 0;
		assertFalse("a tie is no new best", Player.recordStageBest());
		Player.bestScore = 400;
		assertFalse(Player.recordStageBest());
		StageMap.stageIndex = 1;
		assertTrue(Player.recordStageBest());
		assertEquals(500, best[0]);
		assertEquals(2, level[0]);
		assertEquals(400, best[1]);
		assertEquals(0, level[1]);
		// Puts back -1 so no stage is current for later tests.
		StageMap.stageIndex = -1;
	}

	/**
	 * A new weapon is owned in id order, goes into the first empty slot (never twice, not at all when
	 * the slots are full) and refills its ammo type; slot 1 lists only weapons of infinite ammo, the
	 * others every owned weapon after a "none" entry when filled.
	 */
	@Test
	public void equippedSlotsAndAmmo() {
		Player.initWeapons();
		int[] ammo = (int[]) field("ammoCounts");
		// Ammo type 2 is set low so the refill shows as 30.
		ammo[2] = 1;
		Player.unlockWeapon(6);
		Player.unlockWeapon(3);
		// A second unlock of the same weapon adds no copy.
		Player.unlockWeapon(3);
		assertEquals(30, ammo[2]);
		Player.unlockWeapon(15);
		// The slots are full after 6 and 3, so 15 and 9 are owned but not equipped; ownership
		// stays in id order.
		Player.unlockWeapon(9);
		assertArrayEquals(new byte[]{0, 3, 6, 9, 15}, (byte[]) field("ownedWeapons"));
		assertArrayEquals(new byte[]{0, 6, 3}, (byte[]) field("equippedWeapons"));

		Player.resetEquip();
		// Slot 1 offers only 0 and 15, the weapons of infinite ammo.
		assertArrayEquals(new byte[]{0, 15}, (byte[]) field("shopList"));
		Player.updateEquip(); // the first frame shows the slot
		StoryHelp.key(Phone.FIRE, Player::updateEquip);
		StoryHelp.key(Phone.RIGHT, Player::updateEquip);
		StoryHelp.key(Phone.FIRE, Player::updateEquip); // slot 1 takes weapon 15
		StoryHelp.key(Phone.RIGHT, Player::updateEquip);
		// The other slots' lists start with -1, the "none" entry.
		assertArrayEquals(new byte[]{-1, 0, 3, 6, 9, 15}, (byte[]) field("shopList"));
		StoryHelp.key(Phone.FIRE, Player::updateEquip);
		StoryHelp.key(Phone.FIRE, Player::updateEquip); // slot 2 emptied
		assertArrayEquals(new byte[]{15, -1, 3}, (byte[]) field("equippedWeapons"));
		assertTrue(StoryHelp.key(Phone.SOFT_RIGHT, Player::updateEquip));
		// Record 2: owned count, owned ids, then the three equipped slots.
		assertArrayEquals(new byte[]{5, 0, 3, 6, 9, 15, 15, -1, 3}, RecordStorage.loadRecord((byte) 2));
	}
}
