package unnamed;

import GameEngine.MainMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas: hands each frame and each show/hide of the phone to the current screen.
 * It keeps no state of its own, because init runs on the loop thread, maybe before this constructor ends.
 */
public final class MainCanvas extends GameCanvas {

	public MainCanvas(MainMIDlet midlet) {
		super(midlet);
	}

	public void init() {
		GameScreen.setListener(midlet);
	}

	public void update() {
		GameScreen.tick();
	}

	public void render(Graphics g) {
		GameScreen.renderCurrent(g);
	}

	/**
	 * Pause and resume go to whichever screen is current when the call arrives.
	 */
	public void hideNotify() {
		GameScreen.pauseCurrent();
	}

	public void showNotify() {
		GameScreen.resumeCurrent();
	}
}
