/*
 * Stationary combatant that faces its target. Once engaged, with a clear path, it spawns a Chase
 * object linked to itself, one at a time and at most once every 18 frames. state drives drawing: 0
 * is the resting pose, 1 follows a spawn, and 2 is dying. render returns state 1 to 0 when its
 * animation finishes and removes the turret after the dying animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Combatant {
    /**
     * Frames left before another chase may spawn.
     */
    private int timer = 0;
    /**
     * The live Chase spawned by this turret. Another can spawn only after clearChaser resets this
     * to null.
     */
    private Combatant chaser = null;
    /**
     * Frame base for states 0 and 1, added to the facing's direction frame.
     */
    private static final int[] OFFSETS = {0, 5};
    /**
     * Looping flag per state: only state 0 loops, so states 1 and 2 finish and trigger the
     * transitions at the end of render.
     */
    private static final boolean[] LOOPING = {true, false, false};
    private int state = 0;

    public Turret(GameObject owner, int x, int y) {
        super(owner, x, y, (byte) 2);
        hp = 192;
        if (animation == null) animation = GameObject.baseSheet.newAnimation();
    }

    public final void clearChaser() {
        chaser = null;
    }

    /**
     * A blast kills outright whatever the damage: the turret moves to the attacker's position,
     * enters the dying state and adds 25 to the score.
     */
    public final void onHit(GameObject attacker, int damage) {
        if (attacker == null) return;
        moveTo(attacker.posX, attacker.posY);
        hp = 0;
        state = 2;
        GameObject.player.addScore(25);
        idle = false;
    }

    public final void takeDamage(int amount) {
        hp -= amount;
        Effects.spawn(GameObject.hitSheet, 3 + RandomSource.random.nextInt(1),
                posX >> 6, posY >> 6, 0);
        // Score is added on every call that leaves hp at or below zero. Combatant.receiveHit stops
        // calling once hp has been clamped to zero.
        if (hp <= 0) {
            state = 2;
            idle = false;
            GameObject.player.addScore(25);
        }
    }

    public final void think() {
        // A dying turret stops turning toward its target.
        if (state != 2) syncWithTarget();
        if (target == null) return;

        if (timer > 0) timer--;

        // A spawn needs engagement, no live chaser and an expired timer, plus a clear path
        // according to StageMap.canMove.
        if (tryEngage() && chaser == null && timer == 0) {
            if (StageMap.canMove(this, target)) {
                state = 1;
                chaser = new Chase(this);
                GameObject.addObject(chaser);
                timer = 18;
            }
        }
    }

    public final int getDepth() {
        // Sorting depth is posY minus 1280, e.g. posY 6400 gives 5120.
        return posY - 1280;
    }

    public final void render(Graphics g) {
        int frame = 0;
        int flags = 0;

        if (!dead) drawFrame(g, GameObject.shadowAnim);

        switch (state) {
            case 0:
            case 1:
                // For example, state 1 with facing f uses frame 5 + directionFrames[f]. Facings
                // above 4 set flag 2.
                frame = OFFSETS[state] + directionFrames[facing];
                flags = facing > 4 ? 2 : 0;
                break;
            case 2:
                // Dying uses frame 10 for facings 3 to 5 and frame 11 otherwise. Flag 2 is set for
                // facings 4 and above.
                if (facing != 3 && facing != 4 && facing != 5)
                    frame = 11;
                else
                    frame = 10;
                if (facing >= 4) flags = 2;
                break;
        }

        drawFrame(g, animation, frame, LOOPING[state], flags);

        if (animation.finished) {
            switch (state) {
                case 1:
                    state = 0;
                    break;
                case 2:
                    dead = true;
                    removable = true;
                    break;
            }
        }
    }

    public final boolean isBlocked() {
        return super.isBlocked() || isInRange();
    }
}
