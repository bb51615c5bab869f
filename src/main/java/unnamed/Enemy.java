/*
 * Runs the enemy actors: regular types 0 and 1, each with its own sprite sheet, and type 2, which
 * uses the boss sheet. A state byte is advanced by think each tick. Render draws that state and
 * also ends the states timed by animation, so both must run every frame. Hit points and speed come
 * from the tier tables through load or attachEffect, or from fixed values. takeDamage and onHit
 * lower the hit points, award score and set the death state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Combatant {
	
	/**
	 * Each regular type shares one sheet across all its instances; the first constructor call of
	 * that type loads it, and clearCache drops both.
	 */
	private static SpriteSheet samCache;
	private static SpriteSheet samsonCache = null;
	/**
	 * Contact damage is indexed by type, so only types 0 and 1 read it; type 2 deals a fixed 64
	 * instead.
	 */
	private static final int[] contactDamage = { 64, 128 };
	
	private byte type;
	
	/**
	 * Each table has three tiers, 0 to 2. load and attachEffect pick the health and speed tiers,
	 * and think indexes speedTable and rangeTable by Difficulty.level, so any index above 2
	 * throws.
	 */
	public static int[] healthTable = { 64, 128, 192 }, speedTable = { 35, 70, 135 }, rangeTable = { 70, 176, 256 };
	private static int bossSpeed = 256;
	
	private static int walkSpeed = 120;
	private static int runSpeed = 200;
	/**
	 * Ticks left in a counterattack or a wanderer's pause; think lowers it by one at the start of
	 * every call.
	 */
	private byte cooldown;
	/**
	 * Centre of wandering, fixed when onTargetLost runs for a type 0 enemy.
	 */
	private int homeX, homeY;
	private byte state;
	
	public static final byte
		TYPE_SAM = 0,
		TYPE_SAMSON = 1,
		
		STATE_ALIVE = 0,
		STATE_ATTACK = 1,
		STATE_DEAD = 2,
		STATE_RUN = 3,
		STATE_BLOCKADE = 4,
		STATE_COUNTERATTACK = 5,
		STATE_SUMMONED = 6,
		STATE_DEAD_BEFORE_BATTLE = 7,
		STATE_IDLE_BEFORE_BATTLE = 8;
	
	/**
	 * Every enemy builds its own animation from a shared sheet. Type 1 starts in STATE_RUN. Type 2
	 * gets a 10 by 10 box, 64 hp and looping action 0 of the boss sheet. A type value outside 0 to
	 * 2 leaves the animation unset.
	 */
	public Enemy(byte type, GameObject parent, int currentX, int currentY) {
		super(parent, currentX, currentY, (byte)-1);
		this.type = type;
		alive = true;
		switch(type) {
			case TYPE_SAMSON:
				state = STATE_RUN;
				if(samsonCache == null) samsonCache = new SpriteSheet("/a/zako_samson");
				animation = samsonCache.newAnimation();
				break;
			case TYPE_SAM:
				if(samCache == null) samCache = new SpriteSheet("/a/zako_sam");
				animation = samCache.newAnimation();
				// A TYPE_SAM with no parent goes straight through onTargetLost, which turns it into a
				// wanderer around its spawn point.
				if(parent == null) {
					onTargetLost();
				} else {
					state = STATE_ALIVE;
				}
				break;
			case 2:
				// Initialization for boss
				setSize(10, 10);
				state = STATE_ALIVE;
				hp = 64;
				if(bossSheet == null) bossSheet = new SpriteSheet("/a/boss_03_other");
				animation = bossSheet.createAnimation(0, true, 0);
				break;
		}
	}

	public final boolean isRegular() {
		return type != 2; 
	}

	/**
	 * Reads seven bytes in a fixed order: spawn tile x and y, the health tier, the speed tier, and
	 * three bytes read only to keep the stream aligned. Tier 2 gives 192 hp or speed 135.
	 */
	public final void load(DataInputStream ds) throws IOException {
		spawnTileX = ds.readByte();
		spawnTileY = ds.readByte();
		int healthTier = ds.readByte();
		int speedTier = ds.readByte();
		hp = healthTable[healthTier];
		speed = speedTable[speedTier];
		ds.readByte();
		ds.readByte();
		ds.readByte();
	}
	
	/**
	 * A type 0 enemy with a known attacker dies from any hit, whatever the damage, and is moved
	 * onto the attacker's position; a null attacker leaves it unchanged. Other types use the
	 * inherited handling.
	 */
	public final void onHit(GameObject attacker, int damage) {
		if(type == TYPE_SAM) {
			if(attacker == null) return;
			moveTo(attacker.posX, attacker.posY);
			hp = 0;
			state = STATE_DEAD;
			alive = false;
			player.addScore(15);
		} else {
			super.onHit(attacker, damage);
		}
	}
	
	private static final short
		STYLE_COOLDOWN = 15,
		STYLE_ATTACK_FINISH_FRAME = 15,
		STYLE_HIT_FINISH_FRAME = 20;
	
	/**
	 * Regular types draw a shadow first unless dead. When the attack animation finishes, a 15-tick
	 * counterattack starts; when the death animation finishes, the enemy becomes removable. These
	 * transitions happen only here.
	 */
	public final void render(Graphics g) {
		if(type == TYPE_SAM || type == TYPE_SAMSON) {
			if(!dead) drawFrame(g, shadowAnim);
		}
		switch(state) {
			
			case STATE_ALIVE:
			case STATE_IDLE_BEFORE_BATTLE:
				switch(type) {
					case TYPE_SAM:
						drawFrame(g, animation, speed > 100 ? 15 : 10, true);
						return;
					case TYPE_SAMSON:
						drawFrame(g, animation, 5, true);
						return;
					case 2:
						drawFrame(g, animation);
						return;
				}
				break;
			case STATE_ATTACK:
				switch(type) {
					case TYPE_SAMSON: drawFrame(g, animation, 10, false); break;
					case TYPE_SAM: drawFrame(g, animation, 5, false);
				}
				if(animation.finished) {
					cooldown = STYLE_COOLDOWN;
					state = STATE_COUNTERATTACK;
					return;
				}
				break;
			case STATE_DEAD:
				switch(type) {
					case TYPE_SAM: drawFrame(g, animation, STYLE_HIT_FINISH_FRAME, false); break;
					case TYPE_SAMSON: drawFrame(g, animation, STYLE_ATTACK_FINISH_FRAME, false); break;
					case 2: break;
				}
				if(animation.finished) {
					removable = true;
					return;
				}
				break;
			case STATE_SUMMONED: 
				drawFrame(g, animation, speed > 100 ? 15 : 10, true);
				return;
			case STATE_RUN:
			case STATE_BLOCKADE:
				drawFrame(g, animation, 0, true);
				return;
			case STATE_COUNTERATTACK:
			case STATE_DEAD_BEFORE_BATTLE:
				drawFrame(g, animation);
				return;
		}
	}

	/**
	 * In both STATE_RUN and STATE_ALIVE the enemy steers with chasePlayer when it has a spawn tile
	 * (spawnTileX >= 0) and with headForTarget otherwise, then refreshes facing and frames.
	 */
	public final void think() {

		// Update the cooldown timer
		if(cooldown > 0) cooldown --;
		switch(state) {
			default: break;
			case STATE_DEAD_BEFORE_BATTLE:
			case STATE_IDLE_BEFORE_BATTLE: break;
			
			case STATE_ATTACK:
			case STATE_DEAD:
			// These states are driven by animation end in render, so think does nothing for
			// them.
			case STATE_BLOCKADE: return;
			case STATE_COUNTERATTACK:
				if(cooldown == 0) state = STATE_ALIVE;
				break;
			
			case STATE_RUN:
				speed = walkSpeed;
				if(spawnTileX >= 0) chasePlayer();
				else headForTarget();
				updateFacing();
				updateAnimation();
				updateSpriteFrame();
				// 3600 * 4 is 14400, the square of 120, so a runner switches to the normal chase
				// once it is within 120 units of its target.
				if(distanceSquared(target) <= 3600 * 4) {
					state = STATE_ALIVE;
				}
				break;
				
			case STATE_ALIVE:
				switch(type) {
					case TYPE_SAMSON:
						speed = runSpeed;
						break;
					case TYPE_SAM:
						// Near the player, type 0 takes its speed from rangeTable, otherwise from
						// speedTable; on level 1 that is 176 against 70.
						if(isNearPlayer()) {
							speed = rangeTable[Difficulty.level];
						} else {
							speed = speedTable[Difficulty.level];
						}
						break;
				} 
				if(spawnTileX >= 0) chasePlayer();
				else headForTarget();
				updateFacing();
				updateAnimation();
				updateSpriteFrame();
				// Type 2 hits once and then dies; regular enemies enter STATE_ATTACK and wait for
				// render to bring them back.
				if(isTouching(target)) {
					if(type == 2) {
						target.receiveHit(64, this);
						hp = 0;
						dead = true;
						GameObject.player.onKilledTarget(this, false);
						animation.setAction(1);
						animation.looping = false;
					} else {
						target.receiveHit(contactDamage[type], this);
						state = STATE_ATTACK;
					}
				}
				break;
				
			// Wander around the home position
			case STATE_SUMMONED:
				if(cooldown > 0) break;
				// 320 * 3 / 10 is 96, which is below the threshold of 100 in render, so a wanderer
				// is drawn with 10 rather than 15.
				speed = 320 * 3 / 10;
				updateFacing();
				updateAnimation();
				updateSpriteFrame();
				// A new point is picked when movement is blocked on either axis or the destination
				// is reached. The offset from home is evaluated left to right as sin * 60 * 16 /
				// 100, and the enemy then pauses 15 ticks.
				if(blockedX || blockedY || (posX == destX && posY == destY)) {
					int angle = RandomSource.random.nextInt(360);
					destX = homeX + Gfx.sin(angle) * 60 * 16 / 100;
					destY = homeY + Gfx.cos(angle) * 60 * 16 / 100;
					cooldown = 15;
				}
		}
	}
	
	/**
	 * While running, the first 64 points of damage are absorbed: 100 becomes 36 and 50 becomes 0.
	 * Regular types spawn a hit effect at the position shifted right by 6; a fully absorbed hit
	 * uses effect 6 with y 20 less. At zero hp types 0 and 1 die for 15 and 30 points, and type 2
	 * plays action 1 once for 20.
	 */
	public final void takeDamage(int damage) {
		if(state == Enemy.STATE_RUN) {
			if(damage > 64) damage -= 64;
			else damage = 0;
		}
		hp -= damage;
		if(type != 2)
			Effects.spawn(hitSheet, 
				damage > 0
					? (3 + RandomSource.random.nextInt(1))
					: 6,
				posX >> 6, 
				(posY >> 6) + (damage == 0 ? -20 : 0), 0);
		if(hp <= 0) {
			switch(type) {
				case TYPE_SAM:
					dead = true;
					alive = false;
					state = STATE_DEAD;
					player.addScore(15);
					break;

				case TYPE_SAMSON:
					dead = true;
					alive = false;
					state = STATE_DEAD;
					player.addScore(30);
					break;
				case 2:
					dead = true;
					animation.setAction(1);
					animation.looping = false;
					player.addScore(20);
					break;
			}
		}
	}

	/**
	 * Resets stats from an overlay. Type 0 takes both tiers from it, type 1 gets a fixed 320 hp
	 * (64 * 5), and type 2 gets bossSpeed 256 and 64 hp.
	 */
	public final void attachEffect(Overlay effect) {
		switch(type) {
			case TYPE_SAM:
				speed = speedTable[effect.speedTier];
				hp = healthTable[effect.healthTier];
				break;
			case TYPE_SAMSON:
				hp = 64 * 5;
				break;
			case 2:
				speed = bossSpeed;
				hp = 64;
				break;
		}
	}

	/**
	 * Type 0 makes its current spot its home, picks a first point around it and starts wandering.
	 * Type 1 switches to STATE_BLOCKADE, where think returns at once and render loops frame 0.
	 * Type 2 is unaffected.
	 */
	public final void onTargetLost() {
		switch(type) {
			case TYPE_SAM:
				homeX = posX;
				homeY = posY;
				int angle = RandomSource.random.nextInt(360);
				destX = homeX + Gfx.sin(angle) * 60 * 16 / 100;
				destY = homeY + Gfx.cos(angle) * 60 * 16 / 100;
				state = STATE_SUMMONED;
				break;
			case TYPE_SAMSON:
				state = STATE_BLOCKADE;
				break;
		}
	}
	
	public static void clearCache() {
		samCache = samsonCache = null;
	}
	
	/**
	 * Type 2 counts as defeated only after its non-looping death action has finished. A regular
	 * enemy counts as defeated once the inherited check passes or isOutOfRange is true.
	 */
	public final boolean isDefeated() {
		if(type == 2) {
			if(animation.finished && dead) {
				return true;
			}
			return false;
		}
		if(!super.isDefeated() && !isOutOfRange()) return false;
		return true;
	}
	
	/**
	 * Regular enemies sort by posY minus 1280 (40 * 32); type 2 keeps the inherited depth.
	 */
	public final int getDepth() {
		if(type == 2) {
			return super.getDepth();
		}
		return posY - ((80 / 2) * 32);
	}
}
