package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerHoldTest {
	/**
	 * A player who idles at the start while the nearby foes come and die, then walks on, is held by
	 * the trigger until two of its foes die, and still reaches the exit.
	 */
	@Test
	public void idleAtStartThenHoldEnds() {
		Phone.toMainMenu();
		Phone.toPlay();
		GameCanvas.frameMillis = 15;
		Player p = GameObject.player;
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Phone.frames(1))
			Cheats.invincible = true;
		assertEquals(0, p.speed);
		assertEquals(11, StoryHelp.playToExit());
		assertTrue(p.victory);
	}
}
