package unnamed;

/**
 * The world's pause: set while the in-game menu is open (GameObject.beginTransition), cleared
 * when play resumes (GameObject.quitGame).
 */
public final class Physics {
    static boolean paused;

    public static boolean isPaused() {
        return paused;
    }
}
