/*
 * Base class for creatures that chase and fight a target. update() runs each frame in a fixed
 * order: it handles death, repairs the target reference, calls the subclass's think(), and then
 * tries to engage or checks for defeat. The engage and defeat step is skipped for the turret and
 * while physics is paused. Damage enters through receiveHit or receiveBlast. Both route to the
 * subclass's takeDamage, receiveBlast by way of onHit, and report a kill to the player when hp
 * falls to zero or below. Drawing goes through the final paint() to the subclass's render().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Combatant extends Creature {
    public GameObject target;
    public Overlay effect;
    public boolean engaged;

    /**
     * The kind argument is not stored here. shadowAnim is shared across instances, so only a
     * constructor that runs while it is still null creates it from shadowSheet.
     */
    public Combatant(GameObject target, int posX, int posY, byte kind) {
        super(posX, posY);
        this.target = target;
        targetId = -1;
        idle = true;
        engaged = false;
        if (shadowAnim == null)
            shadowAnim = shadowSheet.createAnimation(0, false, 0);
    }

    public abstract void think();

    public abstract void takeDamage(int amount);

    public abstract void render(Graphics g);

    public final void update() {
        if (hp <= 0) {
            // A dead persistent combatant is marked dead only while canRemove() is false.
            if (persistent && (!canRemove())) {
                dead = true;
            }
            return;
        }

        // A dead non-player target falls back to the player. When the player is dead, the
        // target is cleared and onTargetLost runs.
        if (target != null && target != player && target.dead)
            target = player;
        else if (target != null && target == player && player.dead) {
            target = null;
            onTargetLost();
        }

        think();

        // The turret returns here every frame, so update() never calls tryEngage or isDefeated for
        // it. Pausing physics likewise halts these checks while still letting think() run.
        if ((this == turret) || Physics.isPaused())
            return;

        // Nothing in this class clears engaged, so once set, each later frame checks isDefeated
        // instead of tryEngage.
        if (!engaged)
        {
            if (tryEngage())
                engaged = true;
        }
        else if (isDefeated())
            dead = true;
    }

    public final void paint(Graphics g) {
        render(g);
    }

    public void attachEffect(Overlay effect) {
    }

    public void onTargetLost() {
    }

    public final void headForTarget() {
        if (target == null) return;
        destX = target.posX;
        destY = target.posY;
    }

    /**
     * True only when chasing the player, the player is moving, and the two angles differ by less
     * than 80 degrees. The difference is folded to at most 180: angles 350 and 10 give 340, which
     * folds to 20, so the result is true.
     */
    public final boolean isNearPlayer() {
        if (target != player) return false;
        if ((player.velX == 0) && (player.velY == 0)) return false;

        int diff = Math.abs(angle - player.angle);
        if (diff > 180) diff = 360 - diff;

        return (diff >= 0) && (diff < 80);
    }

    public final void syncWithTarget() {
        faceTarget(target);
    }

    public final void receiveHit(int amount, GameObject source) {
        // The dead are ignored, so onKilled fires only once per kill.
        if (hp <= 0) return;
        takeDamage(amount);
        // takeDamage may leave hp negative, so it is clamped to zero before the kill is reported.
        if (hp <= 0) {
            hp = 0;
            player.onKilled(this);
        }
    }

    public final void receiveBlast(int damage, GameObject blaster) {
        if (hp <= 0) return;
        // Unlike receiveHit, this goes through the overridable onHit. Turret's onHit sets hp to 0
        // directly, so the kill check below still fires for it.
        onHit(blaster, damage);
        if (hp <= 0) {
            hp = 0;
            player.onKilled(this);
        }
    }

    public void onHit(GameObject source, int amount) {
        takeDamage(amount);
    }
}
