package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ goes on from the stage select that a_ ends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TriggerHoldTest {
	/**
	 * A player who idles at the start while the nearby foes come and die, then walks on, is held by
	 * the trigger until two of its foes die, and still reaches the exit.
	 */
	@Test
	public void a_idleAtStartThenHoldEnds() {
		Phone.toMainMenu();
		Phone.toPlay();
		GameCanvas.frameMillis = 15;
		Player p = GameObject.player;
		// Idles for 4 s, invincible, while the nearby foes come and die.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Phone.frames(1))
			Cheats.invincible = true;
		assertEquals(0, p.speed);
		// 11 is the stage select reached after the results.
		assertEquals(11, StoryHelp.playToExit());
		assertTrue(p.victory);
	}

	/** On the next stage, a kind-1 hold stays while the stage's boss has more hp than its value, and ends once the hp falls to it or the boss dies on the player. */
	@Test
	public void b_bossHold() {
		// FIRE at the stage select starts the next stage.
		Phone.pick(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 2 && GameObject.player != null);
		StoryHelp.freeze();
		Player p = GameObject.player;
		// A kind-1 hold with value 1 (1 << 6 hp).
		p.beginEvent((byte) 1, 1, null);
		// 2 << 6 = 128 hp is above the value, so the hold stays; dying is true while held.
		GameObject.boss.hp = 2 << 6;
		for (int i = 0; i < 20; i++) p.update();
		assertTrue(p.dying);
		// hp equal to the value ends the hold.
		GameObject.boss.hp = 1 << 6;
		for (int i = 0; i < 20; i++) p.update();
		assertFalse(p.dying);

		// A boss that reaches the player dies of it, so a hold on it ends too.
		p.beginEvent((byte) 1, 0, null);
		// The boss is set on the player, and one boss update makes it die of the contact.
		GameObject.boss.moveTo(p.posX, p.posY);
		GameObject.boss.update();
		for (int i = 0; i < 20; i++) p.update();
		assertFalse(p.dying);
	}
}
