package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The two full-screen questions that run before the menus: the first-run sound prompt and the
 * exit notice. They draw their own text and yes/no captions, because the word list and key images
 * may not be loaded yet. The first answer wins; a finished dialog clears itself for the next one.
 */
public final class Dialog {
    /** 0 while unanswered, 1 for yes, 2 for no. */
    private static int answer;
    private static boolean reported;
    private static boolean suspended;

    public static void confirm() {
        answer(1);
    }

    public static void cancel() {
        answer(2);
    }

    private static void answer(int a) {
        // The first answer wins until dismiss. Answers given while suspended are dropped, not
        // queued.
        if (answer == 0 && !suspended) {
            answer = a;
        }
    }

    /**
     * Returns 0 while unanswered, then once the answer (1 yes, 2 no), then 3 to say the dialog is
     * done, which also clears it.
     */
    public static int getChoice() {
        if (answer == 0) {
            return 0;
        }
        // The answer is returned exactly once, so a caller polling each frame sees 0, then the
        // answer, then 3.
        if (!reported) {
            reported = true;
            return answer;
        }
        dismiss();
        return 3;
    }

    /**
     * Returns -1 while unanswered and 0 once closed. With closeOnCancel, no also closes;
     * otherwise no returns 1.
     */
    public static int handleInput(boolean closeOnCancel) {
        if (answer == 0) {
            return -1;
        }
        // Yes always gives 0. No gives 1 only without closeOnCancel. Every answer clears the
        // dialog.
        int r = answer == 2 && !closeOnCancel ? 1 : 0;
        dismiss();
        return r;
    }

    /** Holds the dialog while the game is paused, keeping its answer; no answer is taken. */
    public static void suspend() {
        suspended = true;
    }

    /** Ends the pause; answers are taken again. */
    public static void resume() {
        suspended = false;
    }

    public static void dismiss() {
        answer = 0;
        // Dismissing also lifts a suspension.
        reported = suspended = false;
    }

    public static void drawPrompt(Graphics g, int w, int h) {
        draw(g, w, h, "开启声音？");
    }

    public static void drawExitNotice(Graphics g, int w, int h) {
        draw(g, w, h, "感谢游玩|游戏即将退出");
    }

    /**
     * Black screen, text lines centred in white, yes at the bottom left and no at the bottom
     * right.
     */
    private static void draw(Graphics g, int w, int h, String text) {
        g.setColor(0);
        // Clears the full screen width, whatever w is.
        Gfx.fillRect(g, 0, 0, Constants.screenWidth, h);
        g.setColor(0xffffff);
        String[] lines = Gfx.wrapText(text, w - 20);
        for (int i = 0; i < lines.length; i++) {
            // The block is centred on h / 2. For example, 2 lines at lineHeight 20 start at h/2 -
            // 20 and h/2.
            Gfx.drawString(g, lines[i], w >> 1, (h >> 1) + (i * 2 - lines.length) * Constants.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        Gfx.drawString(g, "是", 4, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        Gfx.drawString(g, "否", w - 4, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
