package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state, one bit per key. Key events arrive on the event thread; poll runs once per frame on
 * the game thread and turns them into this frame's presses, so a short tap still counts for one
 * frame.
 */
public final class Keys {
    /**
     * Direction and fire bits lie above bits 0..11, which the other digits, star and pound use, so
     * no two keys share a bit.
     */
    public static final int UP = 0x1000, DOWN = 0x2000, LEFT = 0x4000, RIGHT = 0x8000, FIRE = 0x10000;

    /**
     * down follows key events; latched keeps every key that went down since the last poll, even
     * one already released.
     */
    private static int down, latched, pressed, heldNow;
    public static int pointerX, pointerY;
    public static boolean pointerHeld;

    /**
     * Digits 2, 4, 5, 6 and 8 give only their direction or fire bit. Left soft key is 0x20000,
     * right soft key 0x40000. Unknown codes give 0.
     */
    private static int bitOf(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR: return 1024;
            case Canvas.KEY_POUND: return 2048;
            case -1: case Canvas.KEY_NUM2: return UP;
            case -2: case Canvas.KEY_NUM8: return DOWN;
            case -3: case Canvas.KEY_NUM4: return LEFT;
            case -4: case Canvas.KEY_NUM6: return RIGHT;
            case -5: case Canvas.KEY_NUM5: return FIRE;
            case -6: case -21: return 0x20000;
            case -7: case -22: return 0x40000;
        }
        // Other digits give their own bit: KEY_NUM3 is 51 - 48 = 3, so 1 << 3 = 8.
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? 1 << (keyCode - Canvas.KEY_NUM0) : 0;
    }

    public static synchronized void keyDown(int keyCode) {
        int b = bitOf(keyCode);
        down |= b;
        // Only poll clears latched, so a key released before the next poll still counts as
        // pressed.
        latched |= b;
    }

    public static synchronized void keyUp(int keyCode) {
        down &= ~bitOf(keyCode);
    }

    public static synchronized void poll() {
        pressed = latched;
        latched = 0;
        // A tap released between polls is in pressed but not in down; or-ing it in makes held true
        // for that frame too.
        heldNow = down | pressed;
    }

    public static synchronized void reset() {
        down = latched = pressed = heldNow = 0;
    }

    /** True if a key in mask went down this frame; -1 means any key. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True if a key in mask is down now. */
    public static boolean held(int mask) {
        return (heldNow & mask) != 0;
    }

    public static boolean isAnyPressed() {
        return pressed != 0;
    }

    public static void pointerDown(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerHeld = true;
    }

    public static void pointerUp() {
        pointerHeld = false;
    }
}
