package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen size, the default font and its metrics, and the pitch of text lines and menu rows. The
 * game lays out on a logical width of 235.
 */
public interface Constants {
    int screenWidth = 240;
    int screenHeight = 320;
    Font font = Font.getDefaultFont();
    int FONT_HEIGHT = font.getHeight();
    /** Labels are drawn from y minus this, so they sit centred on y. */
    int MENU_BASELINE_OFFSET = FONT_HEIGHT >> 1;
    /** Pitch of body text lines. */
    int lineHeight = FONT_HEIGHT + 4;
    /** Pitch of menu rows. */
    int LINE_HEIGHT = 30;
}
