package unnamed;

/**
 * A camera position.
 */
public final class Camera
{

	/**
	 * The x and y position of the camera.
	 */
	public int x, y;

	/**
	 * Creates a new camera at position 0, 0.
	 */
	public Camera()
	{
		// The default camera sits at 0, 0.
		setPosition(0, 0);
	}

	/**
	 * Creates a new camera at the given position.
	 * 
	 * @param x
	 *            The new x coordinate.
	 * @param y
	 *            The new y coordinate.
	 */
	public Camera(int x, int y)
	{
		setPosition(x, y);
	}

	/**
	 * Moves the camera to the given point.
	 * 
	 * @param x
	 *            The new x coordinate.
	 * @param y
	 *            The new y coordinate.
	 */
	private void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Tests this camera against another one to see if the positions are the same.
	 * 
	 * @return true if objectA is a camera and this camera and objectA have the same x and y values, and false otherwise.
	 * @param objectA
	 *            The object to test against.
	 */
	public final boolean equals(Object objectA)
	{
		// Only the positions are compared. Null or any non-Camera gives false.
		if (objectA instanceof Camera && x == ((Camera) objectA).x && y == ((Camera) objectA).y) return true;
		return false;
	}
}
