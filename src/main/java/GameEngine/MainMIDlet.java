package GameEngine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMidlet;
import unnamed.GameScreen;
import unnamed.MainCanvas;

/**
 * The program's MIDlet: creates the canvas, shows it at once and closes when the game loop ends.
 */
public class MainMIDlet extends MIDlet implements GameMidlet {
	private MainCanvas canvas;
	private boolean destroyed;

	protected void startApp() {
		// Only the first start creates the canvas, so a restart after pauseApp shows the same
		// canvas and its game state.
		if (canvas == null) {
			canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		GameScreen.pauseCurrent();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	/**
	 * Called by the canvas once its loop has ended.
	 */
	public void exit() {
		// Exit may be reached more than once; the flag runs destroyApp and notifyDestroyed only
		// the first time.
		if (!destroyed) {
			destroyed = true;
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/**
	 * Ends the loop; it then calls exit. Runs on the loop thread, so it must not wait.
	 */
	public void quit() {
		canvas.stop();
	}
}
