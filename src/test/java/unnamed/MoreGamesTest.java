package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
	private static void openMoreGames() {
		// Entry 1 opens state 1.
		Phone.openEntry(1, 1);
	}

	/** Main menu, second entry: back and no return to the menu; yes closes the program. */
	@Test
	public void backAndNoReturnYesCloses() {
		Phone.toMainMenu();
		openMoreGames();
		Phone.pick(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
		openMoreGames();
		// DOWN moves to no; FIRE on it goes back to the menu.
		Phone.pick(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.state());
		openMoreGames();
		// the program closes under the key: press it on the canvas held here
		GameCanvas canvas = Phone.canvas();
		// The key goes straight to the canvas, so this waits for the list to accept keys, as pick
		// does.
		Phone.waitFor(() -> GameScreen.ready);
		canvas.keyPressed(Phone.FIRE);
		// Yes asks the canvas to stop and destroys the MIDlet.
		Phone.waitFor(() -> canvas.stopRequested && (Boolean) Phone.get(canvas.midlet.getClass(), canvas.midlet, "destroyed"));
		// Once closed, no screen is current.
		assertNull(Phone.screen());
	}
}
