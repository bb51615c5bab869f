package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagePlayTest {
	static int pstate() {
		return ((Number) Phone.get(Player.class, GameObject.player, "state")).intValue();
	}

	/** Holds the key until the check holds. */
	static void turn(int key, Phone.Check c) {
		// The key is sent without the frame waits of press, so the turn stops soon after the check
		// holds.
		Phone.canvas().keyPressed(key);
		long end = System.currentTimeMillis() + 5000;
		while (!c.holds() && System.currentTimeMillis() < end) Thread.onSpinWait();
		// Gives up after 5 s; the assert then fails.
		Phone.canvas().keyReleased(key);
		assertTrue(c.holds());
	}

	/** As a player does: turns the aim cone (angle to angle + 40) toward the nearest live foe, for one frame. */
	static void aim() {
		Player p = GameObject.player;
		GameObject foe = null;
		for (Object o : GameObject.enemies.toArray())
			if (((GameObject) o).hp > 0 && p.distanceSquared((GameObject) o) < p.distanceSquared(foe)) foe = (GameObject) o;
		// The cone's centre is angle + 20. Adding 900 keeps the operand positive, and the result
		// lies in -180..179. With atan2 at 270 and angle 0: 360-270-0-20 = 70, so LEFT is pressed.
		int diff = foe == null ? 0 : (360 - Gfx.atan2(foe.posY - p.posY, foe.posX - p.posX) - p.angle - 20 + 900) % 360 - 180;
		// Within 15 degrees of the target no key is held.
		int key = diff > 15 ? Phone.LEFT : diff < -15 ? Phone.RIGHT : 0;
		// Release the key that is not wanted, so at most one turning key is held.
		for (int k : new int[]{Phone.LEFT, Phone.RIGHT}) {
			if (k == key) Phone.canvas().keyPressed(k);
			else Phone.canvas().keyReleased(k);
		}
		try {
			// One frame at frameMillis 15.
			Thread.sleep(15);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The player enters along path 0 and walks holding UP, aiming at the nearest foe: the trigger
	 * holds the player until its foes die; past the portal the aim turns, the fork flips twice and
	 * the weapon picker opens; the foes hit and die, path 1 is taken and the exit ends the stage won.
	 */
	@Test
	public void walkFightAndReachExit() {
		GameCanvas.frameMillis = 15;
		Phone.toMainMenu();
		Phone.toPlay();
		Player p = GameObject.player;
		assertEquals(0, p.path);
		Phone.waitFor(() -> pstate() == 0);
		Phone.canvas().keyPressed(Phone.UP);
		boolean held = false, tried = false;
		for (int i = 0; i < 3000 && !(Boolean) Phone.get(GameObject.class, null, "stageOver"); i++) {
			// Player state 1 means the trigger holds the player.
			held |= pstate() == 1;
			// This runs once, after the hold, when the player has control and a fork waits.
			if (held && !tried && pstate() == 0 && (Integer) Phone.get(Difficulty.class, null, "forkFrom") >= 0) {
				tried = true;
				int angle = p.angle;
				turn(Phone.LEFT, () -> p.angle != angle);
				// '#' flips the fork choice to 1, and the second '#' flips it back.
				Phone.press('#');
				assertEquals(1, Phone.get(Difficulty.class, null, "choice"));
				Phone.press('#');
				// '*' opens the weapon picker, state 4; the wait then sees it close.
				Phone.press('*');
				Phone.waitFor(() -> pstate() == 4);
				Phone.waitFor(() -> pstate() == 0);
			}
			aim();
		}
		assertTrue(tried);
		assertTrue(held);
		assertTrue(p.victory && !p.dead);
		assertEquals(1, p.path);
		assertTrue(p.scoreGain > 0);
	}
}
