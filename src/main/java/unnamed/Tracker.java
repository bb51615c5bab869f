package unnamed;

import java.util.Vector;

/**
 * Keeps the player's latest position (fixed point) and the live enemy list, given every tick.
 */
public final class Tracker {
    public static int x, y;
    /**
     * Holds the caller's own Vector, so later changes to it show here.
     */
    public static Vector enemies;

    public static void update(int px, int py, Vector list) {
        x = px;
        y = py;
        enemies = list;
    }
}
