package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One-shot animations at world positions (hits, explosions); a new one replaces the oldest.
 */
public final class Effects {
	private static final Animation[] anims = new Animation[16];
	private static final int[] xs = new int[16], ys = new int[16];
	private static int next;

	/**
	 * Plays animation action of sheet once at world pixel x, y.
	 */
	public static void spawn(SpriteSheet sheet, int action, int x, int y, int t) {
		if (sheet == null) return;
		// Here x and y are world pixels, not fixed point.
		anims[next] = sheet.createAnimation(action, false, t);
		xs[next] = x;
		ys[next] = y;
		// This is a ring of 16: the 17th spawn overwrites the first slot, even while it is still
		// playing.
		next = (next + 1) % 16;
	}

	public static void paintAll(Graphics g) {
		Camera cam = StageMap.getCamera();
		for (int i = 0; i < 16; i++) {
			if (anims[i] == null) continue;
			anims[i].paint(g, xs[i] - cam.x, ys[i] - cam.y);
			// finished is set by a paint after the last step's ticks, so the slot is freed right
			// after that paint.
			if (anims[i].finished) anims[i] = null;
		}
	}
}
