package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
	/** Main menu, sixth entry: the about screen shows /about wrapped to the box; back returns to the menu. */
	@Test
	public void showsAboutTextAndBackReturns() {
		Phone.toMainMenu();
		Phone.openEntry(5, 5);
		// The screen wraps the first line of /about at width 195.
		assertArrayEquals(Gfx.wrapText(Gfx.readTextLines("/about")[0], 195), GameScreen.wrappedLines);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
	}
}
