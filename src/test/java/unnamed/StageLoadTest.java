package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageLoadTest {
	/** With sound on, starting a stage shows the loader with a tip, reads the stage's data, then plays its music. */
	@Test
	public void loadsThenPlaysWithMusic() {
		Phone.start();
		Phone.waitFor(() -> Phone.state() == 11);
		// The left soft key answers yes, so sound is on.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state() == 8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 0);
		Phone.toStageSelect();
		Phone.pick(Phone.FIRE);
		// State 1 is the loader, which shows a tip while it reads the stage.
		Phone.waitFor(() -> Phone.state() == 1 && StageMap.isLoading());
		assertTrue(((String[]) Phone.get(StageMap.class, null, "tipLines")).length > 0);
		Phone.waitFor(() -> Phone.state() == 2);
		// Stage 1-1 has 30 columns, path 0 has three waypoints, and there are 13 objects with the
		// player.
		assertEquals(30, StageMap.mapCols);
		assertEquals(3, Difficulty.pathLength(0));
		assertNotNull(GameObject.player);
		assertEquals(13, GameObject.objects.size());
		// Track 2 is the stage music.
		Phone.waitFor(() -> Integer.valueOf(2).equals(Phone.get(SoundManager.class, GameScreen.snd, "track")));
	}
}
