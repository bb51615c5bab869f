package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The play state of one animation of a SpriteSheet; each paint shows the current step and
 * advances one tick.
 */
public final class Animation {
	// Freezes the advance of every animation, not its drawing
	private static boolean allPaused;
	private final SpriteSheet sheet;
	public int action;
	private int step, tick;
	int transform;
	public boolean looping, playing = true, finished;

	public Animation(SpriteSheet s) {
		sheet = s;
	}

	public static void setAllPaused(boolean p) {
		allPaused = p;
	}

	public void setAction(int a) {
		action = a;
		step = tick = 0;
		finished = false;
	}

	public void restart() {
		// Keeps the action but rewinds step, tick and finished, and plays again even if playing
		// was cleared.
		setAction(action);
		playing = true;
	}

	public void setTransform(int t) {
		transform = t;
	}

	/**
	 * Draws the current step at x, y. A looping animation wraps at its end; any other one holds its
	 * last step and sets finished.
	 */
	public void paint(Graphics g, int x, int y) {
		int n = sheet.stepCount(action);
		if (n > 0) sheet.drawFrameAt(g, sheet.stepFrame(action, step), x, y, transform);
		// tick counts paints, and the step advances once tick reaches that step's ticks. An action
		// with no steps compares against 0, so its first paint sets finished, unless it loops.
		if (playing && !allPaused && ++tick >= (n > 0 ? sheet.stepTicks(action, step) : 0)) {
			tick = 0;
			if (step + 1 < n) step++;
			else if (looping) step = 0;
			else finished = true;
		}
	}

	public void paintAction(Graphics g, int a, int x, int y, boolean loop, int t) {
		// Only a change of action rewinds; repeating the same action keeps its progress.
		if (a != action) setAction(a);
		looping = loop;
		transform = t;
		paint(g, x, y);
	}
}
