package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Test helper for the end-of-game, challenge and equipment tests: saved progress, a played stage, a still loop. */
final class StoryHelp {
	/** Writes record 1 as StageMap.saveProgress does (row 0, column col, Player's block, maxUnlocked) and loads it. */
	static void progress(int col, int maxUnlocked) throws IOException {
		// Layout: row byte, column byte, the Player block, maxUnlocked byte.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		d.writeByte(col);
		Player.saveMenu(d);
		d.writeByte(maxUnlocked);
		RecordStorage.save((byte) 1, b);
		// Loads the record into the game as a saved game would be.
		StageMap.loadProgress();
	}

	/**
	 * Plays the loaded stage to its end with the game's own invincibility switch (the player aims only while a
	 * hold keeps it, as the boss's hold needs): UP walks on, FIRE leaves the results. Returns the state that follows.
	 */
	static int playToExit() {
		GameCanvas.frameMillis = 15;
		long end = System.currentTimeMillis() + 60000;
		while (Phone.state() == 2 && System.currentTimeMillis() < end) {
			Player p = GameObject.player;
			// Set on every pass, so it stays on.
			Cheats.invincible = true;
			// Sends UP whenever the player stands still and the game is not busy.
			if (p != null && p.speed == 0 && !GameObject.isBusy()) {
				Phone.press(Phone.UP);
			}
			// FIRE moves on from the results.
			if (p != null && GameObject.canNavigate()) {
				Phone.press(Phone.FIRE);
			}
			// While held, the player aims so that the hold's foes die.
			if (p != null && p.dying) {
				StagePlayTest.aim();
			} else {
				Phone.canvas().keyReleased(Phone.LEFT);
				Phone.canvas().keyReleased(Phone.RIGHT);
			}
			Phone.frames(1);
		}
		return Phone.state();
	}

	/** Stops the game loop after its current frame, so a rule test can drive the game's methods alone. */
	static void freeze() {
		// The loop then sleeps without end once its current frame is over; four frames let that
		// frame finish.
		GameCanvas.frameMillis = Integer.MAX_VALUE;
		Phone.frames(4);
		RecordStorage.ensureRecords();
	}

	/** One frame of a key for a frozen game: down, polled, the update, up. */
	static boolean key(int code, Phone.Check update) {
		// Order: down, poll, update, up, poll; without the second poll the key would still read
		// down on the next call.
		Keys.keyDown(code);
		Keys.poll();
		boolean r = update.holds();
		Keys.keyUp(code);
		Keys.poll();
		return r;
	}
}
