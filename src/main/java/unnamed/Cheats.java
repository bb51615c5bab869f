package unnamed;

/**
 * Debug switches. Nothing in the game turns them on.
 */
public final class Cheats {
    /** The player loses no hp when hit. */
    public static boolean invincible;

    /** Firing spends no ammo. */
    public static boolean infiniteAmmo;
}
