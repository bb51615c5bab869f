/*
 * A persistent 24 by 24 pickup that draws nothing and marks itself dead and removable when it
 * touches the player or when onTouched is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Coin extends GameObject {
	
	public Coin(int currentX, int currentY) {
		super(currentX, currentY);
		setSize(24, 24);
		persistent = true;
	}
	
	public final void render(Graphics g) {
	}
	
	public final void checkContact() {
		if(isTouching(GameObject.player)) {
			dead = true;
			removable = true;
		}
	}

	public final void onTouched(GameObject o) {
		dead = true;
		removable = true;
	}
}
