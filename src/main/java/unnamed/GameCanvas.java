/*
 * Runs the game loop on its own thread, started from the constructor: init once, then each frame
 * wait out the frame time, poll input, update and repaint, until stop sets stopRequested and the
 * MIDlet exits. The subclass supplies init, update and render. The loop thread and paint share the
 * static painting flag: flushFrame sets it and waits, and paint clears it, so each update is
 * followed by one finished paint.
 */
package unnamed;

import GameEngine.MainMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements Runnable, Constants {
	public boolean stopRequested;
	public boolean fastRepaint;
	public static volatile boolean painting = false;
	public MainMIDlet midlet;
	public static int frameMillis = 66;
	private long frameStart;
	private long lastFrame;

	public String appVersion;

	public GameCanvas(MainMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void init();

	public void run() {

		init();

		appVersion = midlet.getAppProperty("MIDlet-Version");

		try {

			frameStart = System.currentTimeMillis();
			lastFrame = System.currentTimeMillis();

			Keys.reset();

			// stopRequested is read once per pass, so stop takes effect only after the current
			// frame completes.
			while (!stopRequested) {

				waitForFrame();

				processInput();

				update();

				flushFrame();

			}

			midlet.exit();

		} catch (Exception ex) {

			ex.printStackTrace();

			Alert a = new Alert("Debug");
			a.setTimeout(10000);
			a.setString(ex.getMessage());
			// The error is shown for its timeout, then the program closes as after the loop.
			Display.getDisplay(midlet).setCurrent(a);
			try {
				Thread.sleep(a.getTimeout());
			} catch (InterruptedException e) {
			}
			midlet.exit();

		}
	}

	public void paint(Graphics g) {
		if (!stopRequested) {
			render(g);
		}
		// show version number
		if (appVersion != null && !appVersion.startsWith("1.0")) {
			g.setColor(0xff0000);
			g.drawString(("Version " + appVersion), 20, 0, 20);
		}
		painting = false;
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	private void flushFrame() {
		if (!painting) {
			painting = true;
			if (fastRepaint) {
				repaint(0, 0, 1, 1);
				fastRepaint = false;
			} else {
				repaint();
				serviceRepaints();
			}
			// Spins until paint clears painting, so update never runs while a frame is still being
			// drawn.
			while (painting)
				Thread.yield();
		}
	}

	public final void stop() {
		stopRequested = true;
	}

	public final void waitForFrame() {

		frameStart = System.currentTimeMillis();

		// With frameMillis 66, a pass that took 20 ms sleeps in 1 ms steps for about 46 ms more,
		// giving roughly 15 frames a second; a late pass still sleeps 1 ms.
		if (frameStart - lastFrame < frameMillis) {
			while (frameStart - lastFrame < frameMillis) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				frameStart = System.currentTimeMillis();
			}
		} else {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		lastFrame = System.currentTimeMillis();

	}

	public void keyPressed(int keyCode) {
		Keys.keyDown(keyCode);
	}

	public void pointerPressed(int x, int y) {
		Keys.pointerDown(x, y);
	}

	public void pointerReleased(int x, int y) {
		Keys.pointerUp();
	}

	public void pointerDragged(int x, int y) {
	}

	public void keyReleased(int keyCode) {
		Keys.keyUp(keyCode);
	}

	public void keyRepeated(int i) {
	}

	private static void processInput() {
		Keys.poll();
	}
}
