package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modules (image regions), frames (sets of modules) and animations (timed frame steps) read from a
 * ".dat" file, drawn from one image. A missing file gives an empty sheet that draws nothing.
 */
public final class SpriteSheet {
	private Image image;
	// x, y, w, h for each module
	private short[] modules = new short[0];
	// module, ox, oy, flags for each part
	private short[][] frames = new short[0][];
	// frame, ticks for each step
	private short[][] anims = new short[0][];

	private SpriteSheet(Image img) {
		image = img;
	}

	public SpriteSheet(String path) {
		this(loadImage(path + ".png"), path);
	}

	/**
	 * Reads sheet 0 of path + ".dat" and draws from the given, already loaded image.
	 */
	public SpriteSheet(Image img, String path) {
		image = img;
		InputStream in = SpriteSheet.class.getResourceAsStream(path + ".dat");
		// A zero or negative sheet count leaves the empty arrays, so the sheet draws nothing.
		if (in != null && count(in) > 0) read(in);
		close(in);
	}

	/**
	 * Reads every sheet in file (a ".dat" name); all draw from the matching ".png".
	 * Never returns an empty array.
	 */
	public static SpriteSheet[] loadAll(String file) {
		// Drops the last four characters: "a/b.dat" gives "a/b.png".
		Image img = loadImage(file.substring(0, file.length() - 4) + ".png");
		InputStream in = SpriteSheet.class.getResourceAsStream(file);
		int n = in == null ? 0 : count(in);
		// At least one sheet even when the file is missing or empty; sheets past n keep empty
		// arrays.
		SpriteSheet[] all = new SpriteSheet[Math.max(n, 1)];
		for (int i = 0; i < all.length; i++) {
			all[i] = new SpriteSheet(img);
			// All sheets come from one stream in order, so each read must use up exactly its own
			// data.
			if (i < n) all[i].read(in);
		}
		close(in);
		return all;
	}

	public Animation createAnimation(int action, boolean loop, int t) {
		Animation a = new Animation(this);
		a.setAction(action);
		a.looping = loop;
		a.transform = t;
		return a;
	}

	public Animation newAnimation() {
		return new Animation(this);
	}

	/**
	 * Draws the first frame of animation action; a sheet keeps no play state, so loop is unused.
	 */
	public void paintFrame(Graphics g, int action, int x, int y, boolean loop, int t) {
		if (stepCount(action) > 0) drawFrameAt(g, stepFrame(action, 0), x, y, t);
	}

	void drawFrameAt(Graphics g, int frame, int x, int y, int t) {
		if (frame < 0 || frame >= frames.length) return;
		short[] p = frames[frame];
		// Transform bits 0x2000 and 0x4000 flip the frame in x and in y.
		int tf = ImageDrawer.transformFlags[t];
		for (int i = 0; i < p.length; i += 4) {
			// Four shorts per part; m is where the module's four shorts start.
			int m = p[i] * 4, f = p[i + 3];
			int w = modules[m + 2], h = modules[m + 3];
			// Flag 0x1000 swaps width and height, so the offsets below use the drawn size.
			if ((f & 0x1000) != 0) {
				w = h;
				h = modules[m + 2];
			}
			// A flip moves the part to the other side of the origin: offset 5, width 10 gives -15.
			int dx = (tf & 0x2000) != 0 ? -(p[i + 1] + w) : p[i + 1];
			int dy = (tf & 0x4000) != 0 ? -(p[i + 2] + h) : p[i + 2];
			// The source region is passed unswapped; the transform's flip bits are xor-ed in, so a
			// part already flipped in the sheet flips back.
			ImageDrawer.drawImageRegion(g, x + dx, y + dy, image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], f ^ (tf & 0x6000));
		}
	}

	int stepCount(int a) {
		// An out-of-range action has no steps; stepFrame and stepTicks do no check, so callers
		// test this first.
		return a < 0 || a >= anims.length ? 0 : anims[a].length / 2;
	}

	int stepFrame(int a, int s) {
		// Steps are pairs: step s has its frame at 2s and its ticks at 2s + 1.
		return anims[a][s * 2];
	}

	int stepTicks(int a, int s) {
		return anims[a][s * 2 + 1];
	}

	private void read(InputStream in) {
		modules = readArray(in, 4);
		// Layout: modules, then a frame count and each frame's parts, then an animation count and
		// each animation's steps.
		frames = new short[count(in)][];
		for (int i = 0; i < frames.length; i++) frames[i] = readArray(in, 4);
		anims = new short[count(in)][];
		for (int i = 0; i < anims.length; i++) anims[i] = readArray(in, 2);
	}

	// Reads a count, then count * per values
	private static short[] readArray(InputStream in, int per) {
		short[] a = new short[count(in) * per];
		for (int i = 0; i < a.length; i++) a[i] = ImageDrawer.readShort(in);
		return a;
	}

	// A negative count (also what the end of the stream gives) counts as 0
	private static int count(InputStream in) {
		return Math.max(ImageDrawer.readShort(in), 0);
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
}
