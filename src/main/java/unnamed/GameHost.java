package unnamed;

/**
 * What the screens are started by: the MIDlet, handed to GameScreen.setListener.
 */
public interface GameHost {
}
