/*
 * A persistent 24 by 24 area that starts the player's event for its kind and loaded index once, on
 * touch or activation, then marks itself removable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Trigger extends GameObject
{

	private int index;
	private byte kind;
	private boolean triggered;

	public Trigger(byte kind, int x, int y)
	{
		super(x, y);
		setSize(24, 24);
		this.triggered = false;
		this.kind = kind;
		this.index = 0;
		persistent = true;
	}

	public final void onActivate(GameObject hitter)
	{
		player.beginEvent(kind, index, this);
		triggered = true;
		activated = true;
		removable = true;
	}

	public final void render(Graphics g)
	{
	}

	public final void tick()
	{
		// triggered keeps a touch from firing the event again before removal.
		if (!triggered && isTouching(player))
		{
			player.beginEvent(kind, index, this);
			triggered = true;
			activated = true;
			removable = true;
		}
	}

	public final void load(DataInputStream ds) throws IOException
	{
		index = ds.readByte();
	}

	public final boolean canInteract(GameObject o)
	{
		if (o instanceof Player) return false;
		return true;
	}

	/**
	 * canInteract is false only for Player, so the effect is applied to Player children only.
	 */
	public final void think()
	{
		if (this.children != null)
			for (int i = 0; i < children.length; i++)
				if (!this.canInteract(children[i])) children[i].applyEffect(this);
	}

}
