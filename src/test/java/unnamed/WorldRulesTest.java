package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on, called on the loaded stage 1-1 while the in-game menu holds the world still. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest {
	/**
	 * Shared by the tests in name order; later tests see the hp, ammo and path that earlier ones
	 * changed.
	 */
	static Player p;

	@BeforeClass
	public static void freezePlay() {
		Phone.toMainMenu();
		Phone.toPlay();
		p = GameObject.player;
		Phone.toGameMenu();
	}

	static Pickup pickup(int kind) {
		for (Object o : GameObject.objects)
			if (o instanceof Pickup && ((Number) Phone.get(Pickup.class, o, "kind")).intValue() == kind) return (Pickup) o;
		throw new AssertionError("no pickup " + kind);
	}

	/** Shot by the player, pickups heal (capped at 768), refill an ammo type and unlock a weapon; other shooters collect nothing. */
	@Test
	public void a_pickups() {
		int[] ammo = (int[]) Phone.get(Player.class, null, "ammoCounts");
		Pickup heal = pickup(0);
		// Only the player collects: the foe's shot changes nothing.
		p.hp = 128;
		heal.receiveHit(0, (GameObject) GameObject.enemies.elementAt(0));
		assertEquals(128, p.hp);
		heal.receiveHit(0, p);
		// The heal adds 3 << 6 = 192: 128 to 320.
		assertEquals(128 + (3 << 6), p.hp);
		assertTrue(heal.dead);
		// hp never goes above 768.
		p.heal(100);
		assertEquals(768, p.hp);
		// A refill sets ammo type 1 to 200, whatever was left.
		ammo[1] = 5;
		pickup(1).receiveHit(0, p);
		assertEquals(200, ammo[1]);
		pickup(2).receiveHit(0, p);
		// Weapon 3 becomes owned and waits to be chosen.
		assertTrue(Player.isOwned(3));
		assertEquals(3, Phone.get(Player.class, null, "pendingWeapon"));
	}

	/** Waypoints are the .wpp cells' centres; at a path's end a pending fork switches the path, and # picks the other branch. */
	@Test
	public void b_pathsAndFork() {
		// Cells are 24 px: 5 × 24 + 12 = 132, 14 × 24 + 12 = 348.
		assertEquals(132, Difficulty.waypoint(0, 0).x);
		assertEquals(348, Difficulty.waypoint(0, 1).y);
		// Path 0 has three waypoints, so step 3 gives null.
		assertEquals(null, Difficulty.waypoint(0, 3));
		int path = p.path, step = p.pathStep;
		// On the last step, the pending fork takes effect at the next input check.
		p.pathStep = Difficulty.pathLength(0) - 1;
		p.path = 0;
		Difficulty.addBranch(0, 0, 0, 1, 2);
		Difficulty.toggle();
		p.checkPendingInput();
		// After the toggle, path 2 is taken and the step restarts at -1.
		assertEquals(2, p.path);
		assertEquals(-1, p.pathStep);
		// The fork is used up.
		assertEquals(-1, Difficulty.nextPath());
		// Restores the path for c_exitAndResults.
		p.path = path;
		p.pathStep = step;
	}

	/** The exit cell ends the stage won; unhit, the results give the 5000 bonus and add both rows to the total. */
	@Test
	public void c_exitAndResults() {
		assertTrue(StageMap.isExit(19, 21));
		assertFalse(StageMap.isExit(18, 21));
		int total = Player.totalScore;
		// Centre of cell (19, 21): 19 × 24 + 12 = 468 px, shifted left by 6.
		p.moveTo((19 * 24 + 12) << 6, (21 * 24 + 12) << 6);
		GameObject.updateAll();
		assertTrue((Boolean) Phone.get(GameObject.class, null, "stageOver") && p.victory);
		// Closes the in-game menu so the results can run.
		Phone.pick(Phone.SOFT_RIGHT);
		Phone.waitFor(p::isResultDone);
		// The 5000 bonus goes only to a player never hit.
		assertEquals(5000, p.timeBonus);
		assertEquals(total + p.scoreGain + 5000, Player.totalScore);
	}
}
