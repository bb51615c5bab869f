/*
 * Invisible, persistent spawner that adds a combatant at its own position every interval ticks, up
 * to maxSpawns times, once an initial cooldown has run out. load sets the spawn settings, tick
 * counts down and spawns, and onActivate rearms the count, cooldown and tick so spawning runs
 * again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Overlay extends GameObject {
	private byte type;
	private byte remaining;
	private byte maxSpawns;
	private byte spawnParamA;
	private byte spawnParamB;
	private int tick = 0;
	private GameObject spawnParent;

	public byte healthTier;
	public byte speedTier;
	public byte interval = 50;

	private int cooldownBase;
	private int cooldown;

	public Overlay(int type, int x, int y) {
		super(x, y);
		this.type = (byte) type;
		spawnParent = player;
		persistent = true;
	}

	public final void render(Graphics g) {
	}

	public final void tick() {

		cooldown--;

		if (cooldown > 0) {
			return;
		}

		if ((tick % interval) == 0 && remaining > 0) {
			spawnObject();
		}

		tick++;
		// Wrapping to 0 keeps tick from overflowing into negative values, where the modulo test
		// would give negative remainders.
		if (tick == Integer.MAX_VALUE) {
			tick = 0;
		}
	}

	/**
	 * Reads seven bytes in this fixed order; a spawn count below 1 becomes 1 and an interval of 0
	 * becomes 50.
	 */
	public final void load(DataInputStream ds) throws IOException {
		spawnParamA = ds.readByte();
		spawnParamB = ds.readByte();
		healthTier = ds.readByte();
		speedTier = ds.readByte();
		maxSpawns = ds.readByte();
		if (maxSpawns < 1)
			maxSpawns = 1;

		remaining = maxSpawns;
		visible = false;

		interval = ds.readByte();
		if (interval == 0) {
			interval = 50;
		}

		cooldownBase = ds.readByte();
		// Each cooldown byte unit is sixteen ticks: a byte of 2 gives 32, so the first spawn
		// happens on the 32nd call to tick.
		cooldownBase = cooldownBase << 4;
		cooldown = cooldownBase;
	}

	public final void dispose() {
	}

	public final void onActivate(GameObject activator) {
		remaining = maxSpawns;
		cooldown = cooldownBase;
		tick = 0;
	}

	private void spawnObject() {

		Combatant newObject = null;

		switch (type) {
		case 1:
			newObject = new Enemy((byte) 0, spawnParent, posX, posY);
			break;

		case 2:
			newObject = new Turret(spawnParent, posX, posY);
			break;

		case 13:
			newObject = new Chase((byte) 0, spawnParent, posX, posY);
			break;

		case 15:
			newObject = new Enemy((byte) 2, spawnParent, posX, posY);
			break;

		case 33:
			newObject = new Enemy((byte) 1, spawnParent, posX, posY);
			break;

		case 41:
			newObject = new Enemy((byte) 0, null, posX, posY);
			break;
		}

		if (newObject != null) {

			newObject.children = children;
			newObject.spawnData = spawnData;

			addObject(newObject);
			newObject.flagA = spawnParamA;
			newObject.flagB = spawnParamB;
			newObject.spawned = true;
			newObject.effect = this;
			newObject.attachEffect(this);
			newObject.layer = layer;
		}
		// Unlisted type codes create nothing but still use up one spawn.
		remaining--;
	}
}
