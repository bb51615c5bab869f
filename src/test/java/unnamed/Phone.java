package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator without a window (one per JVM: the game keeps
 * its state in statics), presses keys on its canvas and reads the screens' private state.
 */
final class Phone {
	/**
	 * The canvas gets the arrow, fire and soft keys as these negative codes; '#' and '*' are
	 * passed as their char codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() {
		// One MIDlet runs on a resizable 240×320 device.
		Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
				"GameEngine.MainMIDlet"});
		// Returns once the first screen and the canvas exist.
		waitFor(() -> screen() != null && canvas() != null);
	}

	/** Starts the game and goes through the sound question (no), the loader and the title to the main menu. */
	static void toMainMenu() {
		start();
		waitFor(() -> state() == 11);
		// The right soft key answers no.
		press(SOFT_RIGHT);
		waitFor(() -> state() == 8);
		// FIRE leaves the title.
		press(FIRE);
		waitFor(() -> state() == 0);
	}

	/** From the main menu: start game, story mode, the first difficulty, to stage select (GameFlow state 11). */
	static void toStageSelect() {
		pick(FIRE);
		waitFor(() -> state() == 9);
		pick(FIRE);
		// The first entry of the mode list opens the difficulty list on GameFlow, state 7.
		waitFor(() -> screen() instanceof GameFlow && state() == 7);
		pick(FIRE);
		waitFor(() -> state() == 11);
	}

	/** From the main menu to play of the first stage (GameFlow state 2). */
	static void toPlay() {
		toStageSelect();
		pick(FIRE);
		waitFor(() -> state() == 2 && GameObject.player != null);
	}

	/** Once the player has control, the right soft key opens the in-game menu (state 3), which holds the world still. */
	static void toGameMenu() {
		// Before the player has control, or while the game is busy, the soft key could be missed;
		// so wait for player state 0.
		waitFor(() -> state() == 2 && !GameObject.isBusy()
				&& ((Number) get(Player.class, GameObject.player, "state")).intValue() == 0);
		press(SOFT_RIGHT);
		waitFor(() -> state() == 3);
	}

	/** Main menu: moves the cursor down to entry index, picks it and waits for the state it opens. */
	static void openEntry(int index, int opens) {
		// index must be below the entry count, or this loop never ends; every pick waits for the
		// list to be ready, so the wait does not time out.
		while (((Number) get(GameScreen.class, screen(), "selectedIndex")).intValue() != index) {
			pick(DOWN);
		}
		pick(FIRE);
		waitFor(() -> state() == opens);
	}

	static GameCanvas canvas() {
		// This fails with a ClassCastException if the current displayable is not the game canvas.
		return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Holds a key for two frames, then lets it go and waits two frames more. */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		// Two frames let the game loop poll the key while it is down.
		frames(2);
		canvas().keyReleased(keyCode);
		frames(2);
	}

	/** Waits for the current list to finish sliding in (it takes no key before), then presses. */
	static void pick(int keyCode) {
		waitFor(() -> GameScreen.ready);
		press(keyCode);
	}

	static void frames(int n) {
		try {
			// One frame counts as 70 ms.
			Thread.sleep(n * 70L);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static GameScreen screen() {
		// Static field, so no object is needed.
		return (GameScreen) get(GameScreen.class, null, "currentScreen");
	}

	static int state() {
		Object s = screen();
		// -1 means that no screen is current.
		return s == null ? -1 : ((Number) get(s.getClass(), s, "state")).intValue();
	}

	static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			// The fields read here are private.
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	interface Check {
		boolean holds();
	}

	/** Waits up to 10 s for the check; fails the test if it never holds. */
	static void waitFor(Check c) {
		// 10 000 ms is the same limit for every wait.
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				// The message names the screen and state the game was left in.
				throw new AssertionError("timed out; screen " + screen() + " state " + state());
			}
			// The check runs once per frame.
			frames(1);
		}
	}
}
