package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TargetBonusTest {
	static int score(Player p, int px) {
		for (int i = 0; i < 20; i++) p.resetTargeting();
		// px pixels to the right, shifted left by 6 to the game's fixed point.
		p.considerTarget(new Enemy((byte) 0, p, p.posX + (px << 6), p.posY));
		return ((Number) Phone.get(Player.class, p, "nearestScore")).intValue();
	}

	/** Of two targets of one priority in the aim, the nearer scores the higher distance bonus. */
	@Test
	public void nearTargetScoresHigher() {
		Phone.toMainMenu();
		Phone.toPlay();
		Player p = GameObject.player;
		Phone.toGameMenu();
		// The cone 340..20 holds bearing 0, straight to the right.
		p.angle = 340;
		// At 40 px the distance bonus is 5; at 100 px it is 2.
		assertEquals(5, score(p, 40));
		assertEquals(2, score(p, 100));
	}
}
