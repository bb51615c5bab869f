package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageSelectTest {
	/** The stage select paints the current stage and scores; RIGHT opens the equipment, back leaves it, FIRE starts. */
	@Test
	public void equipmentBackAndStart() {
		Phone.toMainMenu();
		Phone.toStageSelect();
		// Paints into an off-screen image only to see that painting runs.
		StageMap.paintMenu(Image.createImage(240, 320).getGraphics());
		assertEquals(0, ((Number) Phone.get(StageMap.class, null, "selection")).intValue());
		// RIGHT opens the equipment screen, state 14.
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.state() == 14);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.state() == 11);
		// The left soft key starts the stage, as FIRE does.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> Phone.state() == 2 && GameObject.player != null);
		assertEquals(0, StageMap.stageIndex);
		// The first entry of the difficulty list is difficulty 1.
		assertEquals(1, GameObject.difficulty);
	}
}
