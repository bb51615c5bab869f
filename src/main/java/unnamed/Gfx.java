package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text and maths helpers. Layout and device pixels are the same (1:1). Text may carry
 * "|" line breaks and a leading "<H>" that marks a heading line. The scrolled text box keeps its
 * position here.
 */
public final class Gfx implements Constants {
    public static boolean canScrollUp, canScrollDown;
    private static int scroll;

    public static int scale(int v) {
        return v;
    }

    public static int unscale(int v) {
        return v;
    }

    /**
     * Moves cur towards target by a 1/2^shift of the distance, at least minStep, and lands on it.
     */
    public static int approach(int cur, int target, int shift, int minStep) {
        int d = Math.abs(target - cur);
        // Within minStep it snaps to target, so it never overshoots. For example, from 0 to 100
        // with shift 2 and minStep 3, the steps are 25, then 43.
        if (d <= minStep) {
            return target;
        }
        d = Math.max(d >> shift, minStep);
        return target > cur ? cur + d : cur - d;
    }

    /** 100 times the sine of deg degrees, rounded. */
    public static int sin(int deg) {
        // The result rounds half up; for example, sin(30) is 50.
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 100 + 0.5);
    }

    /** 100 times the cosine; exactly 0 at 90 and 270. */
    public static int cos(int deg) {
        return sin(deg % 360 + 90);
    }

    /** Angle of (dx, dy) in degrees 0 to 359, clockwise on screen from the x axis. */
    public static int atan2(int dy, int dx) {
        // Math.atan2 gives -180..180, and the +360 % 360 folds it to 0..359. For example, dy 1 and
        // dx 0 gives 90 (down).
        return ((int) Math.floor(Math.toDegrees(Math.atan2(dy, dx)) + 0.5) + 360) % 360;
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Does nothing for a missing image. */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /** Copies between off-screen buffers, with no coordinate conversion. */
    public static void drawImageDirect(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Graphics.drawRegion with the source clipped to the image; a missing image or an empty
     * region draws nothing.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // Only the far edges are trimmed, so sx and sy must already lie inside the image.
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
        }
    }

    /** Draws in the current colour with the game font. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    public static void drawColoredString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        drawString(g, s, x, y, anchor);
    }

    /** Text in color over a one-pixel outline in border. */
    public static void drawBorderedString(Graphics g, String s, int x, int y, int anchor, int color, int border) {
        g.setColor(border);
        drawString(g, s, x - 1, y, anchor);
        drawString(g, s, x + 1, y, anchor);
        drawString(g, s, x, y - 1, anchor);
        drawString(g, s, x, y + 1, anchor);
        drawColoredString(g, s, x, y, anchor, color);
    }

    /** Fills the rectangle with fill and outlines it with border. */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w, h);
    }

    /**
     * Splits s at c; a final empty part is dropped.
     */
    private static Vector split(String s, char c) {
        Vector v = new Vector();
        int start = 0;
        // Empty parts between delimiters are kept. For example, "a||b|" gives "a", "", "b", and an
        // empty string gives no parts.
        while (start < s.length()) {
            int end = s.indexOf(c, start);
            if (end < 0) {
                end = s.length();
            }
            v.addElement(s.substring(start, end));
            start = end + 1;
        }
        return v;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Reads a UTF-8 text resource into its lines. Empty lines are kept, so line n stays line n.
     */
    public static String[] readTextLines(String res) {
        String s = "";
        try {
            InputStream in = Gfx.class.getResourceAsStream(res);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered first, so UTF-8 is decoded once and no multi-byte character is
            // split.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            in.close();
            // If the read fails, s stays empty and no lines come back.
            s = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (s.startsWith("\uFEFF")) {
            s = s.substring(1);
        }
        Vector v = split(s, '\n');
        for (int i = 0; i < v.size(); i++) {
            String line = (String) v.elementAt(i);
            // This handles CRLF files.
            if (line.endsWith("\r")) {
                v.setElementAt(line.substring(0, line.length() - 1), i);
            }
        }
        return toArray(v);
    }

    /**
     * Breaks text at each "|" and wraps every part, character by character, to width pixels. A
     * leading "<H>" stays on its line and is not measured.
     */
    public static String[] wrapText(String text, int width) {
        Vector parts = split(text, '|');
        Vector lines = new Vector();
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            // The heading marker stays at the front of the part's first line; start keeps it out
            // of the width test.
            String line = part.startsWith("<H>") ? "<H>" : "";
            int start = line.length();
            for (int j = start; j < part.length(); j++) {
                String next = line + part.charAt(j);
                // Every line takes at least one character, so a character wider than width still
                // gets its own line.
                if (line.length() > start && font.stringWidth(next.substring(start)) > width) {
                    lines.addElement(line);
                    line = "";
                    // Continuation lines carry no marker, so only the first wrapped line is a
                    // heading.
                    start = 0;
                    next = "" + part.charAt(j);
                }
                line = next;
            }
            // An empty part still adds a line, so "||" yields a blank line.
            lines.addElement(line);
        }
        return toArray(lines);
    }

    /** The line without its heading marker. */
    public static String headingOf(String line) {
        return line.startsWith("<H>") ? line.substring(3) : line;
    }

    /** Scrolls the text box back to its top. */
    public static void reset() {
        scroll = 0;
        canScrollUp = canScrollDown = false;
    }

    /** Scrolls the text box one step while down or up is held, as far as there is text. */
    public static void scrollText(boolean down, boolean up) {
        if (down && canScrollDown) {
            // It moves 4 px per call. The limits come from the last drawLines.
            scroll += 4;
        } else if (up && canScrollUp) {
            scroll -= 4;
        }
    }

    public static void drawLines(Graphics g, String[] lines, int x, int y, int w, int h) {
        drawLines(g, lines, x, y, w, h, 0);
    }

    /**
     * Draws lines from first on, lineHeight apart and centred in the box x, y, w, h, clipped to it
     * and moved up by the scroll position; heading lines are drawn as headings. Text lines use the
     * current colour.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int first) {
        // The clip and colour are saved and restored afterwards. clipRect intersects with the
        // current clip.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int color = g.getColor();
        g.clipRect(x, y, w, h);
        for (int i = first; i < lines.length; i++) {
            int ly = y + (i - first) * lineHeight - scroll;
            if (lines[i].startsWith("<H>")) {
                drawBorderedString(g, headingOf(lines[i]), x + (w >> 1), ly, Graphics.TOP | Graphics.HCENTER, 0xffc600, 0x4b201a);
                // The heading changed the colour, so the caller's colour is set back.
                g.setColor(color);
            } else {
                drawString(g, lines[i], x + (w >> 1), ly, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(cx, cy, cw, ch);
        canScrollUp = scroll > 0;
        // For example, 10 lines of 20 px in a 150 px box: down stays possible until scroll reaches
        // 52.
        canScrollDown = (lines.length - first) * lineHeight - scroll > h;
    }
}
