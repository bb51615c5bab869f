package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseResumeTest {
	private static void hideAndShow() {
		Phone.canvas().hideNotify();
		// Three frames give the game loop time to see the hide.
		Phone.frames(3);
		Phone.canvas().showNotify();
		Phone.frames(3);
	}

	/**
	 * Hidden on the sound question or the loader, the game waits on the press-any-key screen and goes
	 * on where it was; hidden in the main menu, it waits on the pause list and returns to the menu.
	 */
	@Test
	public void pausesAndGoesOn() {
		Phone.start();
		// State 11 is the sound question.
		Phone.waitFor(() -> Phone.state() == 11);
		hideAndShow();
		// State 12 is the press-any-key screen.
		assertEquals(12, Phone.state());
		// The key that resumes is used up: the question is back, still unanswered.
		Phone.press(Phone.FIRE);
		assertEquals("the key that resumes does not answer", 11, Phone.state());

		// FIRE answers yes. It is held until the loader (14) shows, so the hide falls during
		// loading.
		Phone.canvas().keyPressed(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 14);
		Phone.canvas().keyReleased(Phone.FIRE);
		hideAndShow();
		assertEquals(12, Phone.state());
		int step = (Integer) Phone.get(MainScreen.class, Phone.screen(), "loadStep");
		// The loader takes no step while the game waits.
		Phone.frames(3);
		assertEquals(step, Phone.get(MainScreen.class, Phone.screen(), "loadStep"));
		// Any key resumes; loading then goes on to the title.
		Phone.press(Phone.DOWN);
		Phone.waitFor(() -> Phone.state() == 8);
		assertEquals("yes to the sound question turns sound on", 2, GameScreen.snd.mode);

		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.state() == 0);
		hideAndShow();
		// Hidden in the main menu, the game shows the pause list, state 10.
		assertEquals(10, Phone.state());
		Phone.pick(Phone.FIRE);
		assertEquals(0, Phone.state());
		// Picking from the pause list returns to the full main menu with its seven entries.
		assertEquals(7, ((byte[]) Phone.get(GameScreen.class, Phone.screen(), "itemLabels")).length);
	}
}
