package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	/** The sound question, the loader, the title, then the main menu with its seven entries. */
	@Test
	public void reachesMainMenu() {
		Phone.toMainMenu();
		// Seven labels, one per main-menu entry.
		assertEquals(7, ((byte[]) Phone.get(GameScreen.class, Phone.screen(), "itemLabels")).length);
	}
}
