package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	private static void openExit() {
		// The exit entry is the last of the main menu.
		Phone.openEntry(6, 6);
	}

	/** Main menu, last entry: no (the first choice) and back return to the menu; yes shows the exit notice, whose answer closes the program. */
	@Test
	public void noAndBackReturnYesClosesAfterNotice() {
		Phone.toMainMenu();
		openExit();
		Phone.pick(Phone.FIRE);
		assertEquals(0, Phone.state());
		openExit();
		Phone.pick(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
		openExit();
		// UP moves from no to yes.
		Phone.pick(Phone.UP);
		Phone.press(Phone.FIRE);
		// State 13 is the exit notice.
		assertEquals(13, Phone.state());
		// the program closes under the key: press it on the canvas held here
		GameCanvas canvas = Phone.canvas();
		canvas.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> canvas.stopRequested && (Boolean) Phone.get(canvas.midlet.getClass(), canvas.midlet, "destroyed"));
	}
}
