/*
 * Gives every implementer one clock-seeded BoundedRandom, shared as a static constant.
 */
package unnamed;

public interface RandomSource extends Constants {
    static final BoundedRandom random = new BoundedRandom(System.currentTimeMillis());
}
