/*
 * Supplies seeded random integers in [0, bound), and returns 0 instead of failing when bound is
 * zero or negative.
 */
package unnamed;

import java.util.Random;

public final class BoundedRandom extends Random {
    public BoundedRandom(long seed) {
        super(seed);
    }

    public final int nextInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        final int value = nextInt();
        return Math.abs(value % bound);
    }
}
