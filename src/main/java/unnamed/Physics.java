package unnamed;

/**
 * The world's pause: set while the in-game menu is open (GameObject.pauseWorld), cleared
 * when play resumes (GameObject.resumeWorld).
 */
public final class Physics {
    /**
     * Package-private, so only code in this package sets it.
     */
    static boolean paused;

    public static boolean isPaused() {
        return paused;
    }
}
