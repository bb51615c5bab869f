package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every world object, and the world itself: the object list, the per-tick loop, the draw
 * passes and the stage loaders. Positions are fixed point, so >> 6 gives pixels.
 */
public abstract class GameObject implements Conversation {
    public static Player player;
    public static GameObject boss, turret;
    public static Conversation activeDialog;
    /** The live Combatants. */
    public static Vector enemies = new Vector();
    static Vector objects = new Vector();
    /** The objects of the .obj2 being loaded, by record index, for the .pzl links. */
    private static GameObject[] records;
    public static byte difficulty;
    /** Score rate per difficulty; 10 is x1. */
    public static int[] scoreRates = {10, 15, 20};
    public static boolean fastMode, enabled;
    private static boolean stageOver, cleared;
    public static SpriteSheet shadowSheet, baseSheet, enemySheet, bossSheet, muzzleSheet, hitSheet, explosionSheet, sprites;
    public static Animation shadowAnim;

    public int posX, posY, hp, layer;
    public boolean dead, removable, visible = true, idle, persistent, activated, spawned;
    public Animation animation;
    public GameObject[] children;
    public Object spawnData;
    public byte flagA, flagB;
    /** Kills of objects whose group is a hold's callback count toward that hold. */
    public Conversation group;
    /** Half the hit box, fixed point; 16 x 16 px until setSize. */
    private int halfW = 512, halfH = 512;

    public GameObject(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setSize(int w, int h) {
        halfW = w << 5;
        halfH = h << 5;
    }

    public boolean isTouching(GameObject o) {
        // The test is strict, so boxes whose edges only meet do not touch.
        return o != null && Math.abs(posX - o.posX) < halfW + o.halfW && Math.abs(posY - o.posY) < halfH + o.halfH;
    }

    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Squared distance in pixels. */
    public int distanceSquared(GameObject o) {
        // null gives MAX_VALUE, so it fails every range test.
        if (o == null) return Integer.MAX_VALUE;
        // Shifting to pixels first keeps the squares in int; in fixed point they would overflow
        // past about 724 px.
        int dx = (o.posX - posX) >> 6, dy = (o.posY - posY) >> 6;
        return dx * dx + dy * dy;
    }

    /** One tick: the AI, the timers, then the touch test. */
    public void update() {
        think();
        tick();
        checkContact();
    }

    public void think() {
    }

    public void tick() {
    }

    public void checkContact() {
    }

    public void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
    }

    /** Reads the record's payload. */
    public void load(DataInputStream ds) throws IOException {
    }

    public void receiveHit(int damage, GameObject source) {
        onActivate(source);
    }

    public void receiveBlast(int damage, GameObject source) {
        receiveHit(damage, source);
    }

    public void onActivate(GameObject source) {
    }

    public void applyEffect(GameObject source) {
        onActivate(source);
    }

    public boolean canInteract(GameObject o) {
        return true;
    }

    /** A hold this object started is over: its linked objects are activated. */
    public void proceed() {
        if (children != null)
            for (int i = 0; i < children.length; i++) children[i].onActivate(this);
    }

    /** Called when the object leaves the world. */
    public void dispose() {
    }

    public boolean isDefeated() {
        return removable;
    }

    public boolean canRemove() {
        return removable;
    }

    /** The y that shots aim at. */
    public int getDepth() {
        return posY;
    }

    public boolean isBlocked() {
        return !visible || dead;
    }

    public boolean passesWalls() {
        return false;
    }

    public boolean isSolid() {
        return false;
    }

    public boolean isMeleeTarget() {
        return true;
    }

    public int priority() {
        return 0;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /** Objects added now take part from the next tick; Combatants also join enemies. */
    public static void addObject(GameObject o) {
        objects.addElement(o);
        // enemies is a subset of objects, and the removal pass in updateAll drops an object from
        // both.
        if (o instanceof Combatant) enemies.addElement(o);
    }

    private static GameObject[] snapshot() {
        // Loops walk this copy, so adds and removals during a pass do not disturb it.
        GameObject[] a = new GameObject[objects.size()];
        objects.copyInto(a);
        return a;
    }

    /** One world tick. Nothing moves once the stage is over; the results run in drawResults. */
    public static void updateAll() {
        if (stageOver) return;
        if (player != null) {
            // The player runs first and is skipped in the loop. Its targeting is reset before
            // every other object is considered, and fire then uses the pick.
            player.update();
            player.resetTargeting();
        }
        GameObject[] a = snapshot();
        for (int i = 0; i < a.length; i++) {
            GameObject o = a[i];
            if (o == player) continue;
            // A dead object stops updating but stays listed until the removal pass.
            if (!o.dead) o.update();
            // An object is a target only if it is alive, visible and has hp, and only while the
            // player lives.
            if (player != null && !player.dead && !o.dead && o.visible && o.hp > 0) player.considerTarget(o);
        }
        if (player != null) {
            player.fire();
            player.tickStreak();
        }
        // The pass goes backwards, so removeElementAt shifts no entry still to be visited.
        for (int i = objects.size() - 1; i >= 0; i--) {
            GameObject o = (GameObject) objects.elementAt(i);
            if (o.removable || (o.dead && o.isDefeated())) {
                objects.removeElementAt(i);
                enemies.removeElement(o);
                // dispose runs only after the object has left both lists.
                o.dispose();
            }
        }
        // Checked after removals, in 24 px cells. stageOver makes every later updateAll return at
        // once.
        if (player != null && !player.dead && StageMap.isExit((player.posX >> 6) / 24, (player.posY >> 6) / 24)) {
            stageOver = cleared = true;
            player.victory = true;
            player.beginResults();
        }
    }

    /** The player's death animation has ended: the failed results follow. */
    public static void gameOver() {
        stageOver = true;
        cleared = false;
        // player must be non-null here.
        player.beginResults();
    }

    /** Blasts every live object within 48 px of (x, y), fixed point, except the source. */
    public static void explode(int x, int y, int damage, GameObject source) {
        GameObject[] a = snapshot();
        for (int i = 0; i < a.length; i++) {
            GameObject o = a[i];
            int dx = (o.posX - x) >> 6, dy = (o.posY - y) >> 6;
            // The test uses squared pixels, with the 48 px edge included. The source never blasts
            // itself.
            if (o != source && !o.dead && o.visible && o.hp > 0 && dx * dx + dy * dy <= 48 * 48) o.receiveBlast(damage, source);
        }
    }

    /** The 8-way facing (0 S, 2 W, 4 N, 6 E) of a counter-clockwise angle in degrees. */
    public static byte directionOf(int angle) {
        // +22 centres 45° sectors on the facings, and the double modulo keeps a negative value in
        // range. For example, 270 gives 0 (S), 0 gives 6 (E) and 300 gives 7.
        return (byte) ((((270 - angle + 22) % 360) + 360) % 360 / 45);
    }

    /** Paints a at a fixed-point world position with a transform. */
    public static void drawAnimation(Graphics g, Animation a, int x, int y, int transform) {
        a.setTransform(transform);
        a.paint(g, (x >> 6) - StageMap.camera.x, (y >> 6) - StageMap.camera.y);
    }

    /** Paints the layer-0 objects, the nearer (lower) ones last. */
    public static void drawGroundLayer(Graphics g) {
        GameObject[] a = snapshot();
        // This is an insertion sort on posY, on the copy only. It is stable, so objects of equal y
        // keep their list order.
        for (int i = 1; i < a.length; i++) {
            GameObject o = a[i];
            int j = i;
            for (; j > 0 && a[j - 1].posY > o.posY; j--) a[j] = a[j - 1];
            a[j] = o;
        }
        for (int i = 0; i < a.length; i++)
            if (a[i].layer == 0) a[i].paint(g);
    }

    public static void drawUpperLayer(Graphics g) {
        GameObject[] a = snapshot();
        // Upper layers are drawn in list order, after the ground layer.
        for (int i = 0; i < a.length; i++)
            if (a[i].layer != 0) a[i].paint(g);
    }

    public static void drawHud(Graphics g) {
        if (player != null) player.paintHud(g);
    }

    /** The results screen, one step per paint. */
    public static void drawResults(Graphics g) {
        if (stageOver) player.paintResults(g);
    }

    /** True when the stage has no player (story stages) and nothing is being said. */
    public static boolean isIdle() {
        return player == null && activeDialog == null;
    }

    public static boolean canNavigate() {
        // stageOver is set only while player exists.
        return stageOver && player.isResultDone();
    }

    /** The stage ended in failure. */
    public static boolean isStageFailed() {
        return stageOver && !cleared;
    }

    /** True when the in-game menu may not open. */
    public static boolean isBusy() {
        // A stage with no player always counts as busy.
        return player == null || player.dead || stageOver || player.isEquipping() || activeDialog != null;
    }

    /** The in-game menu opens: the world and its animations pause. */
    public static void pauseWorld() {
        Physics.paused = true;
        Animation.setAllPaused(true);
    }

    /** Play resumes. */
    public static void resumeWorld() {
        Physics.paused = false;
        Animation.setAllPaused(false);
    }

    public static void setDifficulty(int level) {
        difficulty = (byte) level;
    }

    private static DataInputStream open(String path) {
        InputStream in = GameObject.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Loads the sheets, then the stage's objects: u16 count, then per record u8 code, u8 sub, s16
     * x, s16 y (pixels) and the payload the object's load reads. The player must come first.
     */
    public static boolean loadObjects(String path) {
        // The sheets load before the file opens, so a missing stage file still leaves them loaded.
        shadowSheet = new SpriteSheet("/a/shadow");
        baseSheet = new SpriteSheet("/a/turret");
        enemySheet = new SpriteSheet("/a/chaser");
        muzzleSheet = new SpriteSheet("/a/muzzle");
        hitSheet = new SpriteSheet("/a/hit");
        explosionSheet = new SpriteSheet("/a/explode");
        sprites = new SpriteSheet("/a/item");
        records = new GameObject[0];
        DataInputStream ds = open(path);
        // A missing file counts as success with no objects.
        if (ds == null) return true;
        try {
            records = new GameObject[ds.readUnsignedShort()];
            for (int i = 0; i < records.length; i++) {
                int code = ds.readUnsignedByte();
                byte sub = ds.readByte();
                // Pixels become fixed point here; for example, 100 becomes 6400.
                int x = ds.readShort() << 6, y = ds.readShort() << 6;
                GameObject o = null;
                switch (code) {
                    case 0: o = player = new Player(x, y); break;
                    // Enemies, turrets and chasers keep player as it is at their record, so the
                    // player record must come before them.
                    case 1: o = new Enemy(Enemy.TYPE_SAM, player, x, y); break;
                    case 33: o = new Enemy(Enemy.TYPE_SAMSON, player, x, y); break;
                    case 15: o = boss = new Enemy((byte) 2, player, x, y); break;
                    case 41: o = new Enemy(Enemy.TYPE_SAM, null, x, y); break;
                    case 2: o = new Turret(player, x, y); break;
                    case 13: o = new Chase((byte) 0, player, x, y); break;
                    case 3: o = new Coin(x, y); break;
                    case 4: o = new Portal(x, y); break;
                    case 5: o = new Trigger(sub, x, y); break;
                    case 6: o = new Overlay(sub, x, y); break;
                    case 7: o = new Pickup(sub, x, y); break;
                }
                // load must read exactly its own payload, because the next record follows
                // directly.
                o.load(ds);
                addObject(o);
                // The index is the record order, which loadPuzzle refers to.
                records[i] = o;
            }
            ds.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Links: u16 count, then per link u16 owner, u8 k and k u16 children, all .obj2 record indices.
     * The children join the owner's group.
     */
    public static void loadPuzzle(String path) {
        DataInputStream ds = open(path);
        if (ds == null) return;
        try {
            for (int n = ds.readUnsignedShort(); n > 0; n--) {
                // Indices refer to the last loadObjects, so this must run before beginStage drops
                // records.
                GameObject owner = records[ds.readUnsignedShort()];
                owner.children = new GameObject[ds.readUnsignedByte()];
                for (int k = 0; k < owner.children.length; k++)
                    (owner.children[k] = records[ds.readUnsignedShort()]).group = owner;
            }
            ds.close();
        } catch (IOException e) {
        }
    }

    /** The stage starts. */
    public static void beginStage() {
        records = null;
        stageOver = cleared = false;
    }

    /** Drops every object. */
    public static void clearAll() {
        // Each object is disposed before the lists are emptied. resumeWorld then ensures the next
        // stage does not start paused.
        for (int i = objects.size() - 1; i >= 0; i--) ((GameObject) objects.elementAt(i)).dispose();
        objects.removeAllElements();
        enemies.removeAllElements();
        boss = player = null;
        bossSheet = null;
        shadowAnim = null;
        Enemy.clearCache();
        resumeWorld();
    }

    public static void unloadAll() {
        clearAll();
        // The shared sheets go too; loadObjects creates them again.
        shadowSheet = baseSheet = enemySheet = muzzleSheet = hitSheet = explosionSheet = sprites = null;
    }
}
