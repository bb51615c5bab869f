package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A world object that walks: heading and facing, paths, steering with wall checks, and the
 * facing-aware draw helpers. heading is clockwise degrees, angle the same direction
 * counter-clockwise; speed and velX/velY are fixed point per tick.
 */
public abstract class Creature extends GameObject {
    /** Facing 0..7 to one of the 5 drawn directions; facings above 4 are drawn mirrored. */
    public static final byte[] directionFrames = {0, 1, 2, 3, 4, 3, 2, 1};

    public int speed, heading, angle, path, pathStep = -1, destX, destY, velX, velY;
    public int spawnTileX, spawnTileY, frameIndex, targetId;
    public byte speedLevel, facing;
    public boolean blockedX, blockedY, controllable, alive;
    /** Most degrees the heading may turn per tick; 0 turns at once. */
    private int turnDelay;

    public Creature(int x, int y) {
        super(x, y);
    }

    public void faceTarget(GameObject o) {
        if (o == null) return;
        heading = angleTo(o.posX, o.posY, 0);
        // angle mirrors heading: heading 90 (straight down on screen) gives angle 270, which
        // directionOf maps to 0 (S).
        angle = (360 - heading) % 360;
        facing = directionOf(angle);
    }

    /** Clockwise degrees from here to (x, y), plus off. */
    public final int angleTo(int x, int y, int off) {
        return (Gfx.atan2(y - posY, x - posX) + off + 360) % 360;
    }

    public final void setTurnDelay(int delay) {
        turnDelay = delay;
    }

    /** Heads for dest; the last step is the exact remainder, so pos reaches dest. */
    public final void steer() {
        int h = angleTo(destX, destY, 0);
        if (turnDelay > 0) {
            // This is the shortest signed turn, in -180..179. For example, heading 350 towards h
            // 10 gives (10 - 350 + 540) % 360 - 180 = 20.
            int d = (h - heading + 540) % 360 - 180;
            // The turn is clamped to plus or minus turnDelay, then wrapped back into 0..359.
            h = (heading + Math.max(-turnDelay, Math.min(turnDelay, d)) + 360) % 360;
        }
        heading = h;
        angle = (360 - heading) % 360;
        int dx = destX - posX, dy = destY - posY;
        // The squares are taken in long, because fixed-point distances would overflow int. Within
        // one step, the velocity is the exact remainder, so pos lands on dest.
        if ((long) dx * dx + (long) dy * dy <= (long) speed * speed) {
            velX = dx;
            velY = dy;
        } else {
            // sin and cos are scaled by 100. For example, speed 128 at heading 0 gives velX 128
            // and velY 0.
            velX = speed * Gfx.cos(heading) / 100;
            velY = speed * Gfx.sin(heading) / 100;
        }
    }

    /** Moves by the velocity; an axis whose new 24-px cell is a wall stays and is blocked. */
    public final void move() {
        int x = posX + velX, y = posY + velY;
        // >> 6 gives pixels and / 24 gives the cell. X is tested at the old y, and Y at the x just
        // taken, so a blocked diagonal still slides along the free axis.
        if (!(blockedX = !StageMap.isPassable((x >> 6) / 24, (posY >> 6) / 24))) posX = x;
        if (!(blockedY = !StageMap.isPassable((posX >> 6) / 24, (y >> 6) / 24))) posY = y;
    }

    /** Walks the path: on arrival checkPendingInput runs and the next waypoint becomes dest. */
    public final void chooseDest() {
        // pathStep -1 means not started, so the first call takes waypoint 0 without
        // checkPendingInput. At the last waypoint, dest stays put and the creature stops there.
        if (pathStep < 0 || (posX == destX && posY == destY)) {
            if (pathStep >= 0) checkPendingInput();
            if (pathStep < Difficulty.pathLength(path) - 1) {
                // Never null here, because pathStep + 1 is below pathLength. Waypoints are pixels,
                // and << 6 makes them fixed point.
                Camera c = Difficulty.waypoint(path, ++pathStep);
                destX = c.x << 6;
                destY = c.y << 6;
            }
        }
        steer();
    }

    public void checkPendingInput() {
    }

    public final void chasePlayer() {
        destX = player.posX;
        destY = player.posY;
    }

    public final void updateFacing() {
        steer();
        facing = directionOf(angle);
    }

    public final void updateAnimation() {
        move();
    }

    public final void updateSpriteFrame() {
        // Cycles 0..7.
        frameIndex = (frameIndex + 1) & 7;
    }

    public final void moveStep() {
        steer();
        move();
        updateSpriteFrame();
    }

    /** Steps away from every solid object it overlaps. */
    public final void resolveCollision() {
        for (int i = objects.size() - 1; i >= 0; i--) {
            GameObject o = (GameObject) objects.elementAt(i);
            if (o != this && o.isSolid() && isTouching(o)) {
                // Each overlap pushes 64, or 1 px, on both axes away from the other object; move
                // may still block either axis.
                velX = posX < o.posX ? -64 : 64;
                velY = posY < o.posY ? -64 : 64;
                move();
            }
        }
    }

    public final boolean tryEngage() {
        return StageMap.isOnScreen(posX >> 6, posY >> 6, 0);
    }

    /** Engaged on screen, released 120 px off it. */
    public final boolean isOutOfRange() {
        return !StageMap.isOnScreen(posX >> 6, posY >> 6, 120);
    }

    /** The player is within melee reach (30 px). */
    public final boolean isInRange() {
        // 900 is 30 squared, in pixels.
        return distanceSquared(player) < 900;
    }

    public final void drawFrame(Graphics g, Animation a) {
        a.paint(g, (posX >> 6) - StageMap.camera.x, (posY >> 6) - StageMap.camera.y);
    }

    /** Draws animation base plus the facing's direction, mirrored past 4. */
    public final void drawFrame(Graphics g, Animation a, int base, boolean loop) {
        paintDirectional(g, a, base, facing, loop);
    }

    public final void paintDirectional(Graphics g, Animation a, int base, byte f, boolean loop) {
        // Facings 5..7 reuse the frames of 3..1 with transform 2, the mirror.
        drawFrame(g, a, base + directionFrames[f], loop, f > 4 ? 2 : 0);
    }

    public final void drawFrame(Graphics g, Animation a, int action, boolean loop, int transform) {
        drawFrame(g, a, action, loop, transform, 0);
    }

    public final void drawFrame(Graphics g, Animation a, int action, boolean loop, int transform, int dy) {
        a.paintAction(g, action, (posX >> 6) - StageMap.camera.x, (posY >> 6) - StageMap.camera.y + dy, loop, transform);
    }

    /** Marks the spawn point at angle slot around (x, y), as Chase places itself. */
    public final void drawSprite(Graphics g, int x, int y, int slot) {
        // 10880 is a 170 px radius in fixed point, and 1536 puts the mark 24 px lower; x uses sin
        // and y uses cos.
        animation.paint(g, ((x + 10880 * Gfx.sin(slot) / 100) >> 6) - StageMap.camera.x,
                ((y + 10880 * Gfx.cos(slot) / 100 + 1536) >> 6) - StageMap.camera.y);
    }
}
