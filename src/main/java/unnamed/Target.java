package unnamed;

/**
 * A point the camera can follow, in world pixels.
 */
public interface Target {
    /**
     * World pixels, not the fixed-point values Tracker holds.
     */
    int getX();

    int getY();
}
