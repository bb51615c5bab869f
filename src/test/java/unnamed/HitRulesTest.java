package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitRulesTest {
	/**
	 * A foe's hits cost the player at least 64 hp (128 more on hard than on easy) and flash the HUD; a
	 * kill scores once; a fatal hit plays the death and shows failed results that take the stage's score back.
	 */
	@Test
	public void hitKillAndDeath() {
		Phone.toMainMenu();
		Phone.toPlay();
		Player p = GameObject.player;
		Phone.toGameMenu();
		Combatant foe = (Combatant) GameObject.enemies.elementAt(0);
		// The player starts at 768 hp. On the default difficulty (1), a 64 hit costs 64, so hp
		// becomes 704.
		p.receiveHit(64, foe);
		assertEquals(704, p.hp);
		// A hit sets the HUD flash counter to 3.
		assertEquals(3, Phone.get(Player.class, p, "hpBarFlash"));
		GameObject.difficulty = 0;
		// On easy a 128 hit costs only 64: 704 to 640.
		p.receiveHit(128, foe);
		assertEquals(640, p.hp);
		GameObject.difficulty = 2;
		// On hard a 128 hit costs 192: 640 to 448.
		p.receiveHit(128, foe);
		assertEquals(448, p.hp);
		assertEquals(3, p.hitCount);

		int score = p.scoreGain;
		// Damage above the foe's hp leaves its hp at 0, not below.
		foe.receiveHit(1000, p);
		assertEquals(0, foe.hp);
		int killed = p.scoreGain;
		assertTrue(killed > score);
		// A hit on a foe that is already dead adds no score.
		foe.receiveHit(1000, p);
		assertEquals(killed, p.scoreGain);

		p.receiveHit(1000, foe);
		assertTrue(p.dead);
		// The in-game menu opened above is still up; back closes it so the death can play.
		Phone.pick(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 2);
		Phone.waitFor(() -> (Boolean) Phone.get(GameObject.class, null, "stageOver") && p.isResultDone());
		assertTrue(!p.victory && p.timeBonus == 0);
		// The failed stage gives back its score, so the total stays 0.
		assertEquals(0, Player.totalScore);
	}
}
