/*
 * Stores a line as coefA·x + coefB·y = constC in integers, built through two points or set
 * directly, and tests points against it by solving for x or y with integer division. The
 * comparison methods return false when the coefficient they divide by is 0.
 */
package unnamed;

public final class LinearEquation implements Constants {
    public int coefA;
    public int coefB;
    public int constC;
    private static final int[] smallPrimes = new int[]{2, 3, 5, 7, 11, 13, 17, 19, 23};

    public LinearEquation(final int x1, final int y1, final int x2, final int y2) {
        setFromPoints(x1, y1, x2, y2);
    }

    public LinearEquation() {
    }

    /**
     * Both points satisfy the result: (0,0) and (4,2) give 2x - 4y = 0, which reduce turns into x
     * - 2y = 0.
     */
    private void setFromPoints(final int x1, final int y1, final int x2, final int y2) {
        coefA = y2 - y1;
        coefB = x1 - x2;
        constC = coefA * x1 + coefB * y1;
        reduce();
    }

    public final void set(final int a, final int b, final int c) {
        coefA = a;
        coefB = b;
        constC = c;
    }

    public final int xAt(final int y) {
        if (isAZero()) {
            return 0;
        }
        return (constC - coefB * y) / coefA;
    }

    public final int yAt(final int x) {
        if (isBZero()) {
            return 0;
        }
        return (constC - coefA * x) / coefB;
    }

    public final boolean isAZero() {
        return coefA == 0;
    }

    public final boolean isBZero() {
        return coefB == 0;
    }

    public final boolean isValid() {
        return !isAZero() || !isBZero();
    }

    /**
     * Divides out shared factors among the primes up to 23. The early return is needed because,
     * with all three values 0, every divisibility test passes and the loop would never end.
     */
    private void reduce() {
        if (coefA == 0 && coefB == 0) {
            return;
        }
        for (int i = 0; i < smallPrimes.length; ++i) {
            final int p = smallPrimes[i];
            while (coefA % p == 0 && coefB % p == 0 && constC % p == 0) {
                coefA /= p;
                coefB /= p;
                constC /= p;
            }
        }
    }

    public final boolean isBelow(final int x, final int y) {
        if (isBZero()) {
            return false;
        }
        return yAt(x) <= y;
    }

    public final boolean isAbove(final int x, final int y) {
        if (isBZero()) {
            return false;
        }
        return yAt(x) >= y;
    }

    public final boolean isXAtLeast(final int x, final int y) {
        if (isAZero()) {
            return false;
        }
        return xAt(y) >= x;
    }

    public final boolean isXAtMost(final int x, final int y) {
        if (isAZero()) {
            return false;
        }
        return xAt(y) <= x;
    }
}
