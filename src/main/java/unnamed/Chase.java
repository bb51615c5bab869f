package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Chase extends Combatant
{

	// types
	private byte type;
	/**
	 * Per-type tables indexed by type, so type must be 0..2 or initStats throws. Type 0 gets speed
	 * 384; types 1 and 2 get 512.
	 */
	private static final int[] speeds = { 384, 512, 512 };
	private static final int[] healths = { 64, 64, 128 };
	/**
	 * The amount passed to receiveHit when a chaser touches its target.
	 */
	private static final int[] contactDamage = { 64, 64, 128 };

	// phases
	private byte phase;

	// misc
	private Turret owner;
	private int spawnSlot;
	private int delay;

	// -------------------------------------------------------------------------
	// static
	// -------------------------------------------------------------------------

	// spawn delay
	private static final byte[] spawnDelays = { 20, 10, 5 };

	// animation
	private static final byte[] frames = {
		12, 13, 14, 13, 12, 15, 16, 15
	};
	/**
	 * Indexed by type. Only type 0's death frame is drawn 20 pixels up, which matches its alive
	 * offset.
	 */
	private static final byte[] deathFrames = { 17, 18, 20 };

	/**
	 * Special constructor for turret spawns.
	 */
	public Chase(Turret turret)
	{
		// Turret spawns are always type 0 and skip the delayed spawn phase.
		super(turret.target, turret.posX, turret.posY, (byte) -1);
		this.owner = turret;
		this.type = 0;
		initStats();
		animation = enemySheet.newAnimation();
		phase = 1;
	}

	/**
	 * Constructor for spawns that appear around the owner after a delay.
	 * 
	 * @param owner
	 *            The object to spawn around.
	 * @param spawnSlot
	 *            The angle slot of the spawn position.
	 */
	public Chase(GameObject owner, int spawnSlot)
	{
		super(owner, owner.posX, owner.posY, (byte) -1);
		this.type = 2;
		initStats();
		phase = 0;
		this.spawnSlot = spawnSlot;
		// getDifficulty() must return 0..2. For example, index 0 gives 20 think calls before
		// appearing.
		this.delay = spawnDelays[getDifficulty()];
		// Stays hidden until think sees the delay reach zero.
		visible = false;
		if (bossSheet == null) bossSheet = new SpriteSheet("/a/boss_04");
		animation = bossSheet.newAnimation();
	}

	public Chase(byte type, GameObject owner, int x, int y)
	{
		super(owner, x, y, (byte) -1);
		this.type = type;
		initStats();
		switch (type)
		{
		case 0:
			animation = enemySheet.newAnimation();
			phase = 1;
			break;

		case 1:
			if (bossSheet == null)
				bossSheet = new SpriteSheet("/a/boss_04");
			animation = bossSheet.newAnimation();
			phase = 1;
			break;

		case 2:
			if (bossSheet == null)
				bossSheet = new SpriteSheet("/a/boss_04");
			animation = bossSheet.newAnimation();
			phase = 1;
			break;
		}
	}

	public final void takeDamage(int dmg)
	{
		hp -= dmg;
		if (hp <= 0)
		{
			// Once hp is at or below zero, further hits keep it in the death phase.
			phase = 2;
			visible = false;
		}
	}

	public final void render(Graphics g)
	{
		switch (phase)
		{
		case 0:
			if (target != null) drawSprite(g, target.posX, target.posY, spawnSlot);
			break;

		case 1:
			int frame;
			switch (type)
			{
			case 0:
				frame = frames[frameIndex];
				drawFrame(g, animation, frame, true, 0, -20);
				break;

			case 1:
				drawFrame(g, animation, 17, true, 0);
				break;

			case 2:
				drawFrame(g, animation, 19, true, 0);
				break;
			}
			break;

		case 2:
			drawFrame(g, animation, deathFrames[type], false, 0, -(type == 0 ? 20 : 0));
			// Removal waits for the non-looping death animation to finish.
			if (animation.finished) removable = true;
			break;
		}
	}

	public final void think()
	{
		if (target == null) return;
		// The delay counts down before the phase check, so a delay of 20 switches to phase 1 on
		// the 20th call.
		if (delay > 0) delay--;
		switch (phase)
		{
		// spawn
		case 0:

			if (delay == 0)
			{
				phase = 1;
				// Radius 85*128 = 10880, scaled by Gfx.sin/100. Multiplying before dividing keeps
				// the fraction. The +1536 on y matches the waiting position.
				posX = target.posX + ((85*128) * (Gfx.sin(spawnSlot)) / 100);
				posY = target.posY + ((85*128) * (Gfx.cos(spawnSlot)) / 100) + 1536;
				engaged = false;
				visible = true;
			}
			else
			{
				// While waiting, it follows the target so the spawn ring is centred on its current
				// spot.
				posX = target.posX;
				posY = target.posY + 1536;
			}
			break;

		// alive
		case 1:

			// head for the target
			headForTarget();

			// move
			moveStep();

			// collide
			resolveCollision();

			// attack
			if (isTouching(target))
			{
				// A touch deals one hit and then ends this chaser, so it attacks once.
				target.receiveHit(contactDamage[type], this);
				phase = 2;
				visible = false;
			}
			break;
		}
	}

	private void initStats()
	{
		speed = speeds[type];
		hp = healths[type];
		setSize(10, 10);
		visible = true;
	}

	public final int getDepth()
	{
		return posY - 1280;
	}

	public final void dispose()
	{
		if (owner != null)
		{
			// The null check makes a second dispose a no-op.
			owner.clearChaser();
			this.owner = null;
		}
	}

	public final boolean isSolid()
	{
		return true;
	}

	public final boolean isDefeated()
	{
		if (removable) return true;
		return false;
	}

}
