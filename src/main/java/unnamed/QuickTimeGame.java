/*
 * Runs a timed four-key prompt, one at a time, through static state. start chooses four random
 * directions and stores the callback. Each update advances a phase: a short white flash, the panel
 * sliding in to x 84, then input against a timer of about 30 frames. It ends with onQteSuccess
 * once all four keys are entered in order, or onQteFail on timeout. render draws the panel, the
 * key icons and a shrinking time bar from the same state, and stop ends the prompt without a
 * callback.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuickTimeGame implements RandomSource {
    private static boolean active = false;
    private static final int[] keyCodes = new int[]{
            Keys.UP, Keys.DOWN, Keys.LEFT, Keys.RIGHT
    };
    private static int step;
    private static int[] sequence;
    private static int timer;
    private static QteTarget listener;
    private static Animation arrowSprite = null;

    private static byte phase;
    private static int blinkCounter;
    private static int slideX;

    public static boolean isActive() {
        return active;
    }

    /**
     * Ignored for a null callback or the one already stored in listener. Otherwise picks four
     * directions from 0 to 3, which index keyCodes, resets progress and places the panel at x -151
     * for the slide-in.
     */
    public static void start(final QteTarget callback) {
        if (callback == null) {
            return;
        }
        if (listener == callback) {
            return;
        }
        if (sequence == null) {
            sequence = new int[4];
        }
        for (int i = 0; i < 4; ++i) {
            sequence[i] = random.nextInt(4);
        }
        step = 0;
        active = true;
        timer = 0;
        listener = callback;
        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet("/a/qte").newAnimation();
        }
        phase = 0;
        slideX = -151;
        blinkCounter = 0;
    }

    public static void update() {
        if (!active) {
            return;
        }
        switch (phase) {
            case 0:
                ++blinkCounter;
                if (blinkCounter > 5) {
                    phase = 1;
                }
                break;
            case 1:
                slideX = Gfx.approach(slideX, 84, 2, 3);
                if (slideX == 84) {
                    phase = 2;
                }
                break;
            case 2:
                ++timer;
                if (timer > 30) {
                    phase = 4;
                }
                if (Keys.isPressed(-1)) {
                    // only the expected key, and no other, advances the sequence
                    if (Keys.isPressed(keyCodes[sequence[step]]) && !Keys.isPressed(~keyCodes[sequence[step]])) {
                        ++step;
                        if (step >= 4) {
                            phase = 3;
                        }
                        break;
                    }
                    // A wrong press costs one extra frame of the time limit.
                    ++timer;
                    break;
                }
                break;
            case 3:
                active = false;
                // The callback fires one update after the last correct key or the timeout.
                listener.onQteSuccess();
                break;
            case 4:
                active = false;
                listener.onQteFail();
                break;
            default:
                break;
        }
        if (!active) {
            // Ending either way unpauses all animations.
            Animation.setAllPaused(false);
        }
    }

    public static void render(final Graphics g) {
        if (!active) {
            return;
        }
        arrowSprite.paintAction(g, 0, slideX, 96, false, 0);
        for (int i = 0; i < 4; ++i) {
            // Keys already entered use actions 5 to 8 and pending keys actions 1 to 4, offset by
            // direction.
            arrowSprite.paintAction(g, ((i < step) ? 5 : 1) + sequence[i], slideX + 5 + 16 * i, 101, false, 0);
        }
        // clip the time bar to the remaining time
        Gfx.setClip(g, slideX + 4 + 64 - 64 * (30 - timer) / 30, 119, 64 * (30 - timer) / 30, 6);
        arrowSprite.paintAction(g, 9, slideX + 4, 119, false, 0);
        Gfx.setClip(g, 0, 0, 235, screenHeight);
        // During the opening phase, odd blink counts flash the screen white.
        if (phase == 0 && blinkCounter % 2 == 1) {
            g.setColor(0xffffff);
            Gfx.fillRect(g, 0, 0, 235, screenHeight);
        }
    }

    public static void stop() {
        active = false;
    }
}
