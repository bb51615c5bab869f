package unnamed;

/**
 * A host that can be asked to close the program (GameScreen.shutdown).
 */
public interface GameMidlet extends GameHost {
	/**
	 * GameScreen.shutdown calls this. The MIDlet's version only stops the loop, and the program
	 * closes after the loop has ended.
	 */
	void quit();
}
