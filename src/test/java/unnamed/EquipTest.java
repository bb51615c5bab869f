package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquipTest {
	private static byte[] equipped() {
		return (byte[]) Phone.get(Player.class, null, "equippedWeapons");
	}

	/** Collects the stage's weapon crate as a hit from the player does, with the game loop held still. */
	private static void collectWeaponCrate() {
		// freeze changes frameMillis, so the old speed is put back afterwards.
		int speed = GameCanvas.frameMillis;
		StoryHelp.freeze();
		for (Object o : GameObject.objects.toArray()) {
			// Kind 2 is the weapon crate.
			if (o instanceof Pickup && ((Number) Phone.get(Pickup.class, o, "kind")).intValue() == 2) {
				((Pickup) o).receiveHit(0, GameObject.player);
			}
		}
		GameCanvas.frameMillis = speed;
	}

	/**
	 * A weapon crate collected in play is owned and saved (record 2) after its preview; at stage select
	 * RIGHT opens the equipment screen, where it moves to slot 3; the choice is saved, `*` in play
	 * picks it, and the saved record brings it back.
	 */
	@Test
	public void equipmentScreen() {
		Phone.toMainMenu();
		Phone.toPlay();
		Phone.waitFor(() -> !GameObject.isBusy());
		collectWeaponCrate();
		Phone.waitFor(() -> RecordStorage.loadRecord((byte) 2) != null);
		// Two owned weapons (0 and 3), then slots 0, 3 and -1.
		assertArrayEquals(new byte[]{2, 0, 3, 0, 3, -1}, RecordStorage.loadRecord((byte) 2));
		assertEquals(11, StoryHelp.playToExit());

		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.state() == 14);
		Phone.press(Phone.RIGHT); // slot 2
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // its list starts with "none"
		Phone.press(Phone.RIGHT); // slot 3
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT); // weapon 3
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 11);
		// Slot 2 is now empty (-1) and slot 3 holds weapon 3.
		assertArrayEquals(new byte[]{2, 0, 3, 0, -1, 3}, RecordStorage.loadRecord((byte) 2));

		Phone.press(Phone.FIRE);
		// the picker takes `*` once the player has control (its state 0)
		Phone.waitFor(() -> Phone.state() == 2 && !GameObject.isBusy()
				&& ((Number) Phone.get(Player.class, GameObject.player, "state")).intValue() == 0);
		Phone.press('*');
		Phone.waitFor(() -> ((Number) Phone.get(Player.class, GameObject.player, "equipPhase")).intValue() == 2);
		Phone.press('*');
		// The second `*` closes the picker on weapon 3.
		assertEquals(3, ((Number) Phone.get(Player.class, null, "weaponIndex")).intValue());

		// The slots are overwritten so loadEquipState has to restore them from record 2.
		System.arraycopy(new byte[]{0, -1, -1}, 0, equipped(), 0, 3);
		Player.loadEquipState();
		assertArrayEquals(new byte[]{0, -1, 3}, equipped());
		assertTrue(Player.isOwned(3));
	}
}
