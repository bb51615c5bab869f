package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class BoundedRandomTest {
	/** A seed whose first nextInt() is Integer.MIN_VALUE (java.util.Random's LCG solved backwards) still gives a value in range. */
	@Test
	public void neverNegative() {
		long seed = 247775869193412L;
		assertEquals(Integer.MIN_VALUE, new Random(seed).nextInt());
		// Negating MIN_VALUE gives MIN_VALUE again, so a plain abs and remainder would come out
		// negative for this seed.
		int v = new BoundedRandom(seed).nextInt(10);
		assertTrue(v >= 0 && v < 10);
	}
}
