package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's rail paths (the .wpp file: u8 paths, each u8 points of s16 x, s16 y in pixels) and
 * the pending fork at the end of one of them.
 */
public final class Difficulty {
    /** Enemy tier for this stage, copied from GameObject.difficulty when the paths load. */
    public static int level;

    private static short[][] paths = new short[0][];
    private static int forkFrom = -1;
    private static int[] forkTo = new int[2];
    private static int choice;

    public static void load(String name) {
        clear();
        level = GameObject.difficulty;
        try {
            DataInputStream in = new DataInputStream(Difficulty.class.getResourceAsStream(name));
            // Each path holds flat x, y pairs, so its array is twice its point count.
            short[][] read = new short[in.readUnsignedByte()][];
            for (int p = 0; p < read.length; p++) {
                read[p] = new short[in.readUnsignedByte() * 2];
                for (int i = 0; i < read[p].length; i++) {
                    read[p][i] = in.readShort();
                }
            }
            in.close();
            // Assigned only after a full read, so a short file leaves the empty set from clear(),
            // never a partial one.
            paths = read;
        } catch (Exception e) {
            // A missing or short file leaves the stage without paths.
        }
    }

    public static void clear() {
        paths = new short[0][];
        forkFrom = -1;
        choice = 0;
    }

    public static int pathLength(int path) {
        if (path < 0 || path >= paths.length) return 0;
        return paths[path].length >> 1;
    }

    /** The waypoint in pixels, or null when the path or step does not exist. */
    public static Camera waypoint(int path, int step) {
        if (step < 0 || step >= pathLength(path)) return null;
        // A point's x sits at 2 * step and its y at 2 * step + 1.
        return new Camera(paths[path][step * 2], paths[path][step * 2 + 1]);
    }

    /** Records a fork at the end of fromPath between pathA and pathB; pathA is chosen first. */
    public static void addBranch(int b3, int b4, int fromPath, int pathA, int pathB) {
        // A new fork replaces any pending one and resets the choice to pathA.
        forkFrom = fromPath;
        forkTo[0] = pathA;
        forkTo[1] = pathB;
        choice = 0;
    }

    public static void toggle() {
        choice ^= 1;
    }

    /** Takes the chosen path of the pending fork, or -1 if there is none. */
    public static byte nextPath() {
        if (forkFrom < 0) return -1;
        // The fork is taken once; until addBranch runs again, later calls return -1.
        forkFrom = -1;
        return (byte) forkTo[choice];
    }

    /** Draws both branches of a pending fork from its start: the chosen one yellow, the other grey. */
    public static void paint(Graphics g) {
        if (forkFrom < 0) return;
        Camera from = waypoint(forkFrom, pathLength(forkFrom) - 1);
        if (from == null) return;
        Camera cam = StageMap.getCamera();
        // k = 1 draws the other branch first, so the chosen yellow one lies on top.
        for (int k = 1; k >= 0; k--) {
            int c = choice ^ k;
            g.setColor(k == 0 ? 0xffff00 : 0x808080);
            // Each branch is drawn from the last point of fromPath.
            Camera a = from;
            for (int i = 0; i < pathLength(forkTo[c]); i++) {
                Camera b = waypoint(forkTo[c], i);
                g.drawLine(a.x - cam.x, a.y - cam.y, b.x - cam.x, b.y - cam.y);
                a = b;
            }
        }
    }
}
