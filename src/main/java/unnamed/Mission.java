package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The missions view: the high-score table under its own heading, left with the back key.
 */
public final class Mission {

    /** The HUD stays hidden on the scripted ending and wake-up stages. */
    public static boolean isHudHidden() {
        return StageMap.isEndingStage() || StageMap.isStage19();
    }

    /** Arms the table rows to slide in. */
    public static void start() {
        Player.resetLayout();
    }

    /** True while the view stays open; false once back (the right soft key) is pressed. */
    public static boolean isOpen() {
        // A press lasts only the frame after Keys.poll, so the view closes on that frame.
        return !Keys.isPressed(0x40000);
    }

    /** Frames the table below the sub-heading drawn at y, down to just above the soft keys. */
    public static void render(Graphics g, int y) {
        // The frame starts half a line below y and ends one line above the screen bottom.
        int top = y + (Constants.LINE_HEIGHT >> 1);
        g.setColor(0xffffff);
        g.drawRect(10, top, 215, Constants.screenHeight - Constants.LINE_HEIGHT - top);
    }
}
