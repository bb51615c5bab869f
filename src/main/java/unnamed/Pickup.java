/*
 * Collectible item that heals the player, refills ammo or unlocks a weapon, depending on kind. The
 * variant, read from level data, picks both the animation and the amount. attachTo drops the item
 * at a holder's position with a short upward hop, which update() animates through drift. When the
 * player touches it, receiveHit applies the effect and marks it dead, then plays a collect
 * animation; paint() sets removable once that animation finishes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Pickup extends GameObject {
    private int velocity;
    private static int GRAVITY = 192;
    private byte kind;
    private byte variant;
    public int drift;

    private static final byte[] FRAMES = {22, 32, 27};
    private static final int[] HEAL_AMOUNTS = {3, 6, 12};
    private static final byte[] WEAPON_IDS = {3, 6, 9, 12, 1, 4, 7, 10, 13, 15};
    private static final int[] TIMINGS = {50, 200, 30, 100};

    public Pickup(byte type, int x, int y) {
        super(x, y);
        kind = type;
        hp = 64;
        setSize(14, 14);
        idle = true;
        drift = 0;
        // When enabled is set, kind 2 is dead from the start. load() also leaves it without an
        // animation, so it can neither draw nor be collected.
        if (type == 2 && enabled) {
            dead = true;
        }
    }

    public final void attachTo(GameObject holder) {
        posX = holder.posX;
        posY = holder.posY + 1;
        idle = false;
        // Launches upward at three times the gravity step; update() then brings drift back to
        // zero as the velocity steps -576, -384, -192, 0 and on.
        velocity = -GRAVITY * 3;
    }

    public final void update() {
        if (idle) return;
        // drift is a vertical offset added to posY when drawing, so negative values lift the item.
        // Trace: -576, -960, -1152, -1152, -960, -576, 0. The next value, 768, clamps to 0 and
        // stops, eight updates in all.
        drift += velocity;
        velocity += GRAVITY;
        if (drift > 0) {
            drift = 0;
            velocity = 0;
            idle = true;
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        variant = stream.readByte();
        switch (kind) {
            case 0 -> animation = sprites.createAnimation(19 + variant, true, 0);
            case 1 -> animation = sprites.createAnimation(28 + variant, true, 0);
            case 2 -> {
                if (enabled) {
                    animation = null;
                } else {
                    // Variants below 4 start from animation 0x17 and others from 0x28, both offset
                    // by variant. For example, variant 2 gives 0x19 and variant 5 gives 0x2d.
                    animation = sprites.createAnimation((variant < 4 ? 0x17 : 0x28) + variant, true, 0);
                }
            }
        }
    }

    public void paint(Graphics g) {
        if (animation == null) return;
        GameObject.drawAnimation(g, animation, posX, posY + drift, 0);
        if (animation.finished) {
            dead = true;
            removable = true;
        }
    }

    public void receiveHit(int tileId, GameObject trigger) {
        if (trigger != GameObject.player) return;
        // Without an animation, as for a disabled kind-2 item, the touch is ignored.
        if (animation == null) return;

        switch (kind) {
            // variant indexes the tables directly. Heal variants 0 to 2 give 3, 6 or 12; weapon
            // variant 4 unlocks WEAPON_IDS[4], which is 1.
            case 0 -> GameObject.player.heal(HEAL_AMOUNTS[variant]);
            case 1 -> Player.resetAmmo(variant + 1);
            case 2 -> Player.unlockWeapon(WEAPON_IDS[variant]);
        }

        // The item switches to its kind's collect action and plays it once; paint() marks it
        // removable when that finishes.
        animation.setAction(FRAMES[kind]);
        animation.looping = false;
        idle = false;
        GameObject.player.onPickupCollected();
        dead = true;
    }
}
