/*
 * A persistent trigger that draws nothing, reads a destination from level data and, when the
 * player touches it, passes that destination to player.navigate and marks itself dead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Portal extends GameObject {
	
	private byte
		destX,
		destY,
		destStage,
		destDoor;
	
	public Portal(int currentX, int currentY) {
		super(currentX, currentY);
		persistent = true;
	}
	
	public final void render(Graphics g) {
	}
	
	public final void checkContact() {
		if(isTouching(GameObject.player)) {
			GameObject.player.navigate(destX, destY, destStage, destDoor);
			dead = true;
		}
	}

	/**
	 * Reads four single bytes in a fixed order: destination x, y, stage and door.
	 */
	public final void load(DataInputStream ds) throws IOException {
		destX = ds.readByte(); 
		destY = ds.readByte(); 
		destStage = ds.readByte(); 
		destDoor = ds.readByte();
	}
}
