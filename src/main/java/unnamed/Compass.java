/*
 * Static state for an aim indicator drawn as two green line segments from a shared centre: one at
 * the aim angle and one rotated by the spread. Each segment has a black outline drawn first.
 * setAim sets the angles and initCenter places the centre. startFlash together with tickFlash
 * makes the beams blink, because paintBeams hides them whenever the flash timer is odd.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Compass {
    private static int angle;
    private static int spread;
    private static boolean visible = true;
    private static int centerX;
    private static int centerY;
    private static String[] maskNames = {"/mask_day", "/mask_night"};
    private static int phase = 0;
    private static int flashTimer = 0;
    private static final byte[][] SHADOW_OFFSETS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Phase 0 sets the centre to the scaled middle of a cellW by cellH cell and returns true. The
     * level argument is not read.
     */
    public static boolean initCenter(int level, int cellW, int cellH) {
        switch (phase) {
            default:
                phase++;
                return false;
            case 0:
                centerX = Gfx.scale(cellW >> 1);
                centerY = Gfx.scale(cellH >> 1);
                phase = 0;
                return true;
        }
    }

    public static void tickFlash() {
        if (flashTimer > 0) flashTimer--;
    }

    public static void paint(Graphics g) {
        paintBeams(g);
    }

    public static void setAim(int a, int s) {
        // Only the aim is reduced mod 360 here; the spread is added at draw time and the sum is
        // reduced again.
        angle = a % 360;
        spread = s;
    }

    public static void setVisible(boolean vis) {
        visible = vis;
    }

    public static void startFlash() {
        // Counting down with tickFlash gives 5, 4, 3, 2, 1, 0. With odd values hidden, the beams
        // go hidden, shown, hidden, shown, hidden, then stay shown.
        flashTimer = 5;
    }

    private static void paintBeams(Graphics g) {
        if (!visible || flashTimer % 2 != 0) return;

        // Each beam spans radius 30 to 200 from the centre, scaling the Gfx.cos and Gfx.sin
        // results by the radius over 100. y is subtracted, so larger angles turn counterclockwise
        // on screen.
        drawBeam(g,
                centerX + 30 * Gfx.cos(angle) / 100,
                centerY - 30 * Gfx.sin(angle) / 100,
                centerX + 200 * Gfx.cos(angle) / 100,
                centerY - 200 * Gfx.sin(angle) / 100);

        drawBeam(g,
                centerX + 30 * Gfx.cos((angle + spread) % 360) / 100,
                centerY - 30 * Gfx.sin((angle + spread) % 360) / 100,
                centerX + 200 * Gfx.cos((angle + spread) % 360) / 100,
                centerY - 200 * Gfx.sin((angle + spread) % 360) / 100);
    }

    private static void drawBeam(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(0x000000);
        // The outline is the line shifted one pixel diagonally in all four directions, drawn first
        // so the green line lands on top.
        for (int i = 0; i < 4; i++)
            g.drawLine(x1 - SHADOW_OFFSETS[i][0], y1 - SHADOW_OFFSETS[i][1],
                    x2 - SHADOW_OFFSETS[i][0], y2 - SHADOW_OFFSETS[i][1]);
        g.setColor(0x00ff00);
        g.drawLine(x1, y1, x2, y2);
    }
}
