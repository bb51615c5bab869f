package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	/** Main menu, fifth entry: pages from /help turn both ways and wrap; a long page scrolls with its arrows. */
	@Test
	public void pagesTurnWrapAndScroll() {
		Phone.toMainMenu();
		Phone.openEntry(4, 4);
		// Each line of /help is one page; the heading is taken from the first line of the page
		// wrapped to width 195.
		String[] pages = Gfx.readTextLines("/help");
		GameScreen help = Phone.screen();
		assertEquals(Gfx.headingOf(Gfx.wrapText(pages[0], 195)[0]), GameScreen.currentHeading);
		// LEFT from page 0 wraps round to the last page.
		Phone.press(Phone.LEFT);
		assertEquals(pages.length - 1, help.langIndex);
		assertEquals(Gfx.headingOf(Gfx.wrapText(pages[pages.length - 1], 195)[0]), GameScreen.currentHeading);
		Phone.press(Phone.RIGHT);
		assertEquals(0, help.langIndex);

		// a page longer than the box scrolls down to its end and back up to its top
		for (int i = 0; i < pages.length && !Gfx.canScrollDown; i++) {
			Phone.press(Phone.RIGHT);
		}
		// The loop stops at the first page that can scroll, or after one full turn, so this fails
		// only if no page is longer than the box.
		assertTrue("a help page longer than the box", Gfx.canScrollDown && !Gfx.canScrollUp);
		GameCanvas c = Phone.canvas();
		// The key is held, not pressed: a press lasts two frames, which is too short to scroll a
		// long page to its end.
		c.keyPressed(Phone.DOWN);
		Phone.waitFor(() -> !Gfx.canScrollDown && Gfx.canScrollUp);
		c.keyReleased(Phone.DOWN);
		c.keyPressed(Phone.UP);
		Phone.waitFor(() -> Gfx.canScrollDown && !Gfx.canScrollUp);
		c.keyReleased(Phone.UP);

		// Back leaves help for the main menu, state 0.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.state());
	}
}
