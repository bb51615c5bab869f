/*
 * Overlay spawner carrying a separate public type, randomly 0 or 1.
 */
package unnamed;

public final class RandomSpawner extends Overlay
{

	public byte type = (byte) RandomSource.random.nextInt(2);

	public RandomSpawner(int type, int x, int y)
	{
		super(type, x, y);
	}

}
