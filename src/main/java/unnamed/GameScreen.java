/*
 * Base class for game screens, plus static state that runs whichever screen is current. setState
 * exits the old screen and builds the one for a state id. tick and renderCurrent then send each
 * frame's update and drawing to that screen, or to its transition methods while transitioning is
 * set. Subclasses share list menus: initList or initEmptyList resets one set of static row
 * positions, pollSelection slides the rows in before reading keys, and drawList draws them. Help
 * paging, the options menu and three-byte settings in record 0 use the same statics, and
 * loadAssets loads their text and images.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen implements Constants {
    /**
     * The single live screen. setState replaces it, and tick, renderCurrent, pauseCurrent and
     * resumeCurrent act on it only when it is non-null.
     */
    private static GameScreen currentScreen = null;
    public static GameHost listener;
    public static SoundManager snd = null;
    /**
     * While set, tick only polls isTransitionDone, and renderCurrent draws renderTransition
     * instead of render.
     */
    public static boolean transitioning = false;

    /**
     * Starts at -1 so the first setState, which is state 0 from setListener, always differs and
     * builds a screen.
     */
    private static int stateId = -1;
    /**
     * Cleared by setListener. When set, the options menu gains a sound-mode row at index 1.
     */
    private static boolean bonusUnlocked;

    /**
     * Label text indexed by the absolute label id, read from /allWords by loadAssets.
     */
    private static String[] wordList;
    /**
     * A value of -1 hides that soft key in renderSoftKeys.
     */
    private static byte leftKeyCode = -1;
    private static byte rightKeyCode = -1;
    private static Image[] keyImages = null;

    private static int keyOffsetX = 0;
    private static int keyOffsetY = 0;
    public byte[][] keyPattern = new byte[][]{
            new byte[]{42}, new byte[]{-42}
    };

    /**
     * Indexed 0 to 3 as up, down, left and right, matching the keys handleMenuInput passes to
     * setArrowState.
     */
    private static Animation[] arrowSprites = new Animation[4];
    private static Animation selectArrow;
    private static Image cursorImage;
    public static Image titleBackground = null;
    public static Image altImage = null;
    public static Animation spareSprite = null;

    private static final String[] menuLabels = new String[]{"QQ游戏中心", "积分榜单", "QQ联网专区"};
    private static final byte DEFAULT_EASE_SHIFT = 2;
    /**
     * For each arrow, the looping idle action. arrowFrameOff holds the one-shot pressed action for
     * the same index.
     */
    private static final byte[] arrowFrameOn = new byte[]{0, 2, 7, 9};
    private static final byte[] arrowFrameOff = new byte[]{1, 3, 8, 10};

    /**
     * Row 0 holds item label ids and row 1 the same ids negated; initList uses row 1 as the dimmed
     * labels of unselected rows.
     */
    private static final byte[][] groupLabels = new byte[][]{
            new byte[]{10, 11, 9},
            new byte[]{-10, -11, -9}
    };
    public static final byte[][] baseTableRef = groupLabels;

    /**
     * Two-row table in the same normal and negated form as groupLabels, passed to initList.
     */
    public static final byte[][] altTable = new byte[][]{
            new byte[]{18, 19},
            new byte[]{-18, -19}
    };

    /**
     * Current x centre of each list row, 117 when at rest. List setup writes one entry per row, so
     * a list can hold at most 20 rows.
     */
    private static int[] itemOffsets = new int[20];
    /**
     * False while rows are still sliding. pollSelection sets it once every row reaches 117, and
     * selection input and the cursor wait for it.
     */
    public static boolean ready = false;

    /**
     * Ids drawn for the selected row. itemAltLabels, when non-null, gives the ids for the other
     * rows and must be at least as long as itemLabels.
     */
    private byte[] itemLabels;
    private byte[] itemAltLabels;
    /**
     * Label id drawn above the list. Any value above 0 also reserves three extra lines in
     * layoutItems.
     */
    private int headerCount;
    private int selectedIndex;
    private static int itemCount;
    /**
     * Y of the header row, kept at least half a line from the top. baseY is the y of item 0.
     */
    private static int startY;
    private static int baseY;
    /**
     * Index of the help page shown, kept in [0, helpPages.length) by handleMenuInput.
     */
    public int langIndex = 0;
    public static String[] helpPages;

    public static String[] wrappedLines = null;
    public static String currentHeading;

    /**
     * Number of option rows built by initOptionsMenu, used to wrap selectedIndex in
     * handleOptionsInput.
     */
    private int menuCount;

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void exit();

    public abstract void enter();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isTransitionDone();

    public abstract void renderTransition(Graphics g);

    /**
     * Does nothing when state is already current. Otherwise the old screen is exited, dropped and
     * a collection requested, so it is unreferenced while the next one is built. Ids 0, 3, 6 and 8
     * build a MainScreen given the id, 1 a MainScreen without it, 2 a GameFlow without it, and 4,
     * 5 and 7 a GameFlow given the id. The new screen then receives enter.
     */
    public static void setState(int state) {
        if (stateId != state) {
            if (currentScreen != null) {
                currentScreen.exit();
                currentScreen = null;
                System.gc();
            }
            stateId = state;
            switch (stateId) {
                case 0:
                case 3:
                case 6:
                case 8:
                    currentScreen = new MainScreen(stateId);
                    break;
                case 2:
                    currentScreen = new GameFlow();
                    break;
                case 4:
                case 5:
                case 7:
                    currentScreen = new GameFlow(stateId);
                    break;
                case 1:
                    currentScreen = new MainScreen();
                    break;
                default:
                    break;
            }
            currentScreen.enter();
        }
    }

    /**
     * Stores the host, then starts from state 0 with the bonus options row hidden.
     */
    public static void setListener(GameHost listener) {
        GameScreen.listener = listener;
        bonusUnlocked = false;
        setState(0);
    }

    /**
     * While transitioning, the screen is only polled for the end of its transition, and snd
     * must be non-null here because stop is called unguarded.
     */
    public static void tick() {
        if (snd != null) {
            snd.update();
        }
        if (currentScreen != null) {
            if (transitioning) {
                snd.stop(true);
                // The frame that finds the transition done still returns here, so update first
                // runs on the next tick.
                transitioning = !currentScreen.isTransitionDone();
                return;
            }
            currentScreen.update();
        }
    }

    public static void renderCurrent(Graphics g) {
        if (currentScreen != null) {
            if (transitioning) {
                currentScreen.renderTransition(g);
                return;
            }
            currentScreen.render(g);
        }
    }

    /**
     * Ignored mid-transition; otherwise the screen pauses and any sound is stopped.
     */
    public static void pauseCurrent() {
        if (currentScreen != null && !transitioning) {
            currentScreen.pause();
            if (snd != null) {
                snd.stop(true);
            }
        }
    }

    /**
     * Acts only while transitioning is set. The flag is cleared before resume runs, so the next
     * tick calls update again.
     */
    public static void resumeCurrent() {
        if (currentScreen != null && transitioning) {
            transitioning = false;
            currentScreen.resume();
        }
    }

    /**
     * Exits the current screen before asking the host to quit. listener must be a GameMidlet for
     * the cast to succeed.
     */
    public static void shutdown() {
        if (currentScreen != null) {
            currentScreen.exit();
            currentScreen = null;
        }
        ((GameMidlet) listener).quit();
    }

    /**
     * Codes are stored as bytes; pass -1 to hide a key.
     */
    public static void setSoftKeys(int left, int right) {
        leftKeyCode = (byte) left;
        rightKeyCode = (byte) right;
    }

    /**
     * Eases both offsets toward 0 each call, so keys slide in from where initList puts them (235,
     * screenHeight).
     */
    public static void renderSoftKeys(Graphics g) {
        keyOffsetX = Gfx.approach(keyOffsetX, 0, DEFAULT_EASE_SHIFT, 3);
        keyOffsetY = Gfx.approach(keyOffsetY, 0, DEFAULT_EASE_SHIFT, 3);
        if (leftKeyCode != -1) {
            // The left key is drawn keyOffsetX left of x 0 and the right key the same distance
            // past x 235, and both sit keyOffsetY below the bottom edge.
            Gfx.drawImage(g, keyImages[0], -keyOffsetX, screenHeight + keyOffsetY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightKeyCode != -1) {
            Gfx.drawImage(g, keyImages[1], 235 + keyOffsetX, screenHeight + keyOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Soft-key images are tried only once: the array is created before loading, so an image that
     * fails stays null on later calls. The word list, arrows and help pages are read again on
     * every call.
     */
    public static void loadAssets() {
        loadCursor();
        if (keyImages == null) {
            keyImages = new Image[2];
            try {
                keyImages[0] = Image.createImage("/ui/left_key.png");
                keyImages[1] = Image.createImage("/ui/right_key.png");
            } catch (final IOException ex2) {
                ex2.printStackTrace();
            }
        }
        wordList = Gfx.readTextLines("/allWords");
        loadArrows();
        helpPages = Gfx.readTextLines("/help");
    }

    public static boolean isLoading() {
        return false;
    }

    /**
     * Loads the cursor only once. A failure prints the trace and leaves the image null.
     */
    private static void loadCursor() {
        if (cursorImage == null) {
            try {
                cursorImage = Image.createImage("/ui/cursor.png");
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void drawCursor(final Graphics g, final int x, final int baseline) {
        // The cursor's right edge ends 3 pixels left of x and is vertically centred on baseline.
        Gfx.drawImage(g, cursorImage, x - 3, baseline, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * A failed load is ignored, which leaves titleBackground null for drawTitle.
     */
    public static void loadTitleBackground() {
        try {
            if (titleBackground == null) {
                titleBackground = Image.createImage("/ui/title_bg1.png");
            }
        } catch (final Exception ex) {
        }
    }

    public static void drawTitle(final Graphics g) {
        // The image is drawn twice, bottom-aligned to the screen, once ending and once starting at
        // x 117, the centre of the 235-pixel-wide area used throughout. The two calls differ only
        // in the value, 0 or 2, passed before the x.
        Gfx.drawRegion(g, titleBackground, 0, 0, Gfx.scale(titleBackground.getWidth()), Gfx.scale(titleBackground.getHeight()), 0, 117, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        Gfx.drawRegion(g, titleBackground, 0, 0, Gfx.scale(titleBackground.getWidth()), Gfx.scale(titleBackground.getHeight()), 2, 117, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawLabel(final Graphics g, final int id, final int anchor, final int y) {
        drawMenuItem(g, id, anchor, y);
    }

    /**
     * Resolves the absolute id in this order: ids 1 to wordList.length - 1 give a word, 200 to 209
     * the digits 0 to 9, 300 to 325 the letters A to Z, and 400 gives '-'. Anything else is empty
     * text. For example, -305 gives 'F' in the dimmed colour. The first test wins, so a word list
     * longer than 200 entries takes over the digit range.
     */
    public static void drawMenuItem(final Graphics g, final int id, final int anchor, final int y) {
        String text = "";
        if (id != 0 && Math.abs(id) < wordList.length) {
            text = wordList[Math.abs(id)];
        } else if (Math.abs(id) >= 200 && Math.abs(id) < 210) {
            text = new StringBuffer().append("").append(Math.abs(id) - 200).toString();
        } else if (Math.abs(id) >= 300 && Math.abs(id) < 326) {
            text = new StringBuffer().append("").append((char) (Math.abs(id) - 300 + 65)).toString();
        } else if (Math.abs(id) == 400) {
            text = "-";
        }
        // negative ids are drawn in the dimmed colour
        int color = id > 0 ? 0xfffe8b : 0x877c7c;
        // Id 2 uses its own colour pair, again dimmed when negative.
        if (Math.abs(id) == 2) {
            color = id > 0 ? 0x7ccbba : 0x6d887d;
        }
        final int group = getGroupIndex();
        if (group >= 0) {
            text = getGroupName(group);
            if (Math.abs(id) == 53) {
                color = id > 0 ? 0x7ccbba : 0x6d887d;
            } else {
                color = id > 0 ? 0xfffe8b : 0x877c7c;
            }
        }
        // The text is centred on anchor with its top MENU_BASELINE_OFFSET above y.
        Gfx.drawBorderedString(g, text, anchor, y - MENU_BASELINE_OFFSET, Graphics.TOP | Graphics.HCENTER, color, 0);
    }

    private static int getGroupIndex() {
        return -1;
    }

    public static String getGroupName(final int id) {
        return menuLabels[id / 2 % menuLabels.length];
    }

    /**
     * Right-aligns the value 10 pixels further right for each step of digitIndex; digitIndex 2
     * puts the right edge at x + 20.
     */
    public static void drawNumber(final Graphics g, final int value, final int x, final int y, final int digitIndex) {
        Gfx.drawBorderedString(g, new StringBuffer().append("").append(value).toString(), x + digitIndex * 10, y - MENU_BASELINE_OFFSET, Graphics.TOP | Graphics.RIGHT, 0xfffe8b, 0);
    }

    /**
     * Centres the value at x + 5 * (digitIndex - 2), because the shift applies to the whole
     * product: digitIndex 4 gives x + 10 and digitIndex 0 gives x - 10.
     */
    public static void drawScore(final Graphics g, final int value, final int x, final int y, final int digitIndex) {
        Gfx.drawBorderedString(g, new StringBuffer().append("").append(value).toString(), x + (10 * (digitIndex - 2) >> 1), y - MENU_BASELINE_OFFSET, Graphics.TOP | Graphics.HCENTER, 0xfffe8b, 0);
    }

    /**
     * Builds all five arrow animations from one sheet. The four directional arrows start on their
     * idle actions and the select arrow on action 4.
     */
    public static void loadArrows() {
        final SpriteSheet sheet = new SpriteSheet("/ui/menu_arrow");
        for (int i = 0; i < 4; ++i) {
            arrowSprites[i] = sheet.createAnimation(arrowFrameOn[i], true, 0);
        }
        selectArrow = sheet.createAnimation(4, true, 0);
    }

    public static void drawArrow(final Graphics g, final byte id, final int x, final int y) {
        // Ids 4 and above are ignored.
        if (id >= 4) {
            return;
        }
        arrowSprites[id].paint(g, x, y);
        // once the pressed animation ends, return to the looping idle animation
        if (arrowSprites[id].finished) {
            arrowSprites[id].setAction(arrowFrameOn[id]);
            arrowSprites[id].looping = true;
        }
    }

    /**
     * Plays the one-shot pressed action; drawArrow switches back to the idle loop once it
     * finishes.
     */
    public static void setArrowState(final byte id) {
        arrowSprites[id].setAction(arrowFrameOff[id]);
        arrowSprites[id].looping = false;
    }

    /**
     * Same pattern as drawArrow: actions 5 and 6 play once, then action 4 loops again.
     */
    public static void drawSelectArrow(final Graphics g, final int x, final int y) {
        selectArrow.paint(g, x, y);
        if (selectArrow.finished) {
            selectArrow.setAction(4);
            selectArrow.looping = true;
        }
    }

    public static void pressSelectArrow() {
        selectArrow.setAction(5);
        selectArrow.looping = false;
    }

    public static void releaseSelectArrow() {
        selectArrow.setAction(6);
        selectArrow.looping = false;
    }

    /**
     * ids[0] gives the row labels and ids[1] the labels for unselected rows. Even rows start at x
     * -118 and odd rows at 352, off the left and right of the 235-pixel area, and pollSelection
     * eases them to 117. The soft keys restart from off-screen with both shown.
     */
    public final void initList(final int header, final byte[][] ids) {
        headerCount = header;
        itemLabels = ids[0];
        itemAltLabels = ids[1];
        selectedIndex = 0;
        setSoftKeys(0, 1);
        // items slide in alternately from the left and the right
        for (int i = 0; i < itemLabels.length; ++i) {
            itemOffsets[i] = (i % 2 == 0) ? -118 : 352;
        }
        keyOffsetX = 235;
        keyOffsetY = screenHeight;
        ready = false;
        itemCount = itemLabels.length;
        layoutItems();
    }

    /**
     * Wraps index into [0, itemCount); for example, index -1 with 3 items selects 2. Values below
     * -itemCount stay negative, because Java's remainder keeps the sign.
     */
    public final void initListAt(final int header, final byte[][] ids, final int index) {
        initList(header, ids);
        selectedIndex = index;
        selectedIndex += itemCount;
        selectedIndex %= itemCount;
    }

    /**
     * Sets up rows with no labels, as initOptionsMenu does. pollSelection still slides them in but
     * returns -1, so the caller reads input and draws them. Soft-key codes and itemAltLabels keep
     * their previous values.
     */
    public final void initEmptyList(final int header, final int count) {
        headerCount = header;
        itemLabels = null;
        itemCount = count;
        selectedIndex = 0;
        for (int i = 0; i < itemCount; ++i) {
            itemOffsets[i] = (i % 2 == 0) ? -118 : 352;
        }
        ready = false;
        keyOffsetX = 235;
        keyOffsetY = screenHeight;
        layoutItems();
    }

    /**
     * Centres the total lines, counting three for a header, then clamps the top. Four items under
     * a header give a total of 7, which is odd, so top = (screenHeight - 8 - 6 * LINE_HEIGHT) >>
     * 1. The header sits at startY and item 0 two lines below it.
     */
    private void layoutItems() {
        int total = itemCount;
        if (headerCount > 0) {
            total += 3;
        }
        // centre the list vertically
        int top = screenHeight;
        if (total % 2 == 1) {
            top -= 8;
        } else {
            top -= 32;
        }
        top -= (total - 1) * LINE_HEIGHT;
        top >>= 1;
        baseY = top;
        startY = top;
        if (startY < (LINE_HEIGHT >> 1)) {
            startY = LINE_HEIGHT >> 1;
        }
        baseY = startY;
        if (headerCount > 0) {
            baseY += LINE_HEIGHT << 1;
        }
    }

    /**
     * Y of list row index, valid after layoutItems has run.
     */
    public static int getItemY(final int index) {
        return baseY + index * LINE_HEIGHT;
    }

    /**
     * Out-of-range indexes give 117, the resting x.
     */
    public static int getItemOffset(final int index) {
        if (index >= 0 && index < itemOffsets.length) {
            return itemOffsets[index];
        }
        return 117;
    }

    /**
     * Returns -1 while rows slide, including the frame in which they all arrive, and for unlabeled
     * lists. Otherwise up and down move the selection with wrap-around (3 items, 0 then up: -1 + 3
     * = 2). A fire press or bit 0x20000 returns the index chosen after that move, and bit 262144
     * returns 1000.
     */
    public final int pollSelection() {
        if (!ready) {
            // Assumes the slide is done, then any row not yet at 117 clears ready again.
            ready = true;
            for (int i = 0; i < itemCount; ++i) {
                itemOffsets[i] = Gfx.approach(itemOffsets[i], 117, DEFAULT_EASE_SHIFT, 3);
                if (itemOffsets[i] != 117) {
                    ready = false;
                }
            }
            return -1;
        }
        if (itemLabels == null) {
            return -1;
        }
        if (Keys.isPressed(Keys.UP)) {
            --selectedIndex;
        } else if (Keys.isPressed(Keys.DOWN)) {
            ++selectedIndex;
        }
        selectedIndex += itemLabels.length;
        selectedIndex %= itemLabels.length;
        if (Keys.isPressed(Keys.FIRE | 0x20000)) {
            return selectedIndex;
        }
        if (Keys.isPressed(262144)) {
            return 1000;
        }
        return -1;
    }

    public final void drawList(final Graphics g, final int offset) {
        if (headerCount > 0) {
            drawLabel(g, headerCount, 117, startY + offset);
        }
        if (itemLabels != null) {
            for (int i = 0; i < itemLabels.length; ++i) {
                // The selected row shows its primary label and, in lists of more than one item, a
                // cursor. Other rows, and the selected row before ready, use the alternate labels
                // when given.
                if (selectedIndex == i && ready) {
                    drawLabel(g, itemLabels[i], itemOffsets[i], baseY + i * LINE_HEIGHT + offset);
                    if (itemCount > 1) {
                        // (235 - width) >> 1 is the left edge of text centred at 117, and
                        // drawCursor places the cursor just left of it.
                        drawCursor(g, (235 - getTextWidth(itemLabels[i])) >> 1, baseY + i * LINE_HEIGHT + offset);
                    }
                } else if (itemAltLabels != null) {
                    drawLabel(g, itemAltLabels[i], itemOffsets[i], baseY + i * LINE_HEIGHT + offset);
                } else {
                    drawLabel(g, itemLabels[i], itemOffsets[i], baseY + i * LINE_HEIGHT + offset);
                }
            }
        }
    }

    public final void drawDefaultList(final Graphics g) {
        drawList(g, 0);
    }

    /**
     * Record 0 holds volume, god mode (1 is on) and sound mode, one byte each. Any exception, such
     * as from a shorter record, is swallowed, and fields applied before it keep their new values.
     */
    public static void loadSettings() {
        final byte[] data = RecordStorage.loadRecord((byte) 0);
        if (data != null) {
            try {
                int i = 0;
                snd.setVolume(data[i++]);
                Player.godMode = (data[i++] == 1);
                snd.setSoundMode(data[i++]);
            } catch (final Exception ex) {
            }
        }
    }

    public static void saveSettings() {
        // Writes the three-byte layout that loadSettings reads; volume and mode are narrowed to
        // bytes.
        RecordStorage.saveRecord((byte) 0, new byte[]{(byte) snd.volume, (byte) (Player.godMode ? 1 : 0), (byte) snd.mode});
    }

    /**
     * Left and right step through help pages with wrap-around (page 0 then left with 3 pages gives
     * 2) and play the matching arrow's pressed animation. Up and down only animate their arrows.
     * The text is rewrapped only when the page changed.
     */
    public final void handleMenuInput() {
        final int oldIndex = langIndex;
        if (Keys.isPressed(Keys.LEFT)) {
            --langIndex;
            setArrowState((byte) 2);
        } else if (Keys.isPressed(Keys.RIGHT)) {
            ++langIndex;
            setArrowState((byte) 3);
        }
        if (Keys.isPressed(Keys.DOWN)) {
            setArrowState((byte) 1);
        } else if (Keys.isPressed(Keys.UP)) {
            setArrowState((byte) 0);
        }
        langIndex += helpPages.length;
        langIndex %= helpPages.length;
        if (langIndex != oldIndex) {
            Gfx.reset();
            wrappedLines = Gfx.wrapText(helpPages[langIndex], 195);
            currentHeading = Gfx.headingOf(wrappedLines[0]);
        }
    }

    /**
     * Always shows page 0 and fills wrappedLines and currentHeading, which drawHelpScreen reads.
     */
    public final void resetLanguage() {
        langIndex = 0;
        Gfx.reset();
        wrappedLines = Gfx.wrapText(helpPages[langIndex], 195);
        currentHeading = Gfx.headingOf(wrappedLines[0]);
    }

    /**
     * Draws label 6 as the title, a panel, then the heading with the left and right arrows beside
     * it, then the wrapped lines. Scroll arrows appear only while Gfx reports more text in that
     * direction, and the soft keys are set so only the right one shows.
     */
    public final void drawHelpScreen(final Graphics g) {
        drawTitle(g);
        drawLabel(g, 6, 117, LINE_HEIGHT >> 1);
        Gfx.fillPanel(g, 10, 48, 215, 200, 0, 0xffffff);
        Gfx.drawBorderedString(g, currentHeading, 117, 58, Graphics.TOP | Graphics.HCENTER, 0xffc600, 0x4b201a);
        drawArrow(g, (byte) 2, 30, 58 + (FONT_HEIGHT >> 1));
        drawArrow(g, (byte) 3, 205, 58 + (FONT_HEIGHT >> 1));
        g.setColor(0xffffff);
        Gfx.drawLines(g, wrappedLines, 20, 58 + FONT_HEIGHT, 195, 220 - FONT_HEIGHT - 40, 1);
        if (Gfx.canScrollUp) {
            drawArrow(g, (byte) 0, 107, 271);
        }
        if (Gfx.canScrollDown) {
            drawArrow(g, (byte) 1, 127, 260);
        }
        setSoftKeys(-1, 1);
    }

    /**
     * Like drawHelpScreen but under label 7 and without a heading, so the text starts at y 58 and
     * shows whatever wrappedLines holds.
     */
    public final void drawAboutScreen(final Graphics g) {
        drawTitle(g);
        drawLabel(g, 7, 117, LINE_HEIGHT >> 1);
        Gfx.fillPanel(g, 10, 48, 215, 200, 0, 0xffffff);
        g.setColor(0xffffff);
        Gfx.drawLines(g, wrappedLines, 20, 58, 195, 180);
        if (Gfx.canScrollUp) {
            drawArrow(g, (byte) 0, 107, 271);
        }
        if (Gfx.canScrollDown) {
            drawArrow(g, (byte) 1, 127, 260);
        }
        setSoftKeys(-1, 1);
    }

    /**
     * Row 0 is volume. bonusUnlocked and Player.unlockAllOptions each add a row, so menuCount is 3
     * when both are set. The header is label 5.
     */
    public final void initOptionsMenu() {
        menuCount = 1;
        if (bonusUnlocked) {
            ++menuCount;
        }
        if (Player.unlockAllOptions) {
            ++menuCount;
        }
        initEmptyList(5, menuCount);
    }

    public final void handleOptionsInput() {
        // Only drives the slide-in here. With no labels, pollSelection returns before reading
        // keys, so up and down are applied once, below.
        pollSelection();
        if (Keys.isPressed(Keys.UP)) {
            --selectedIndex;
        } else if (Keys.isPressed(Keys.DOWN)) {
            ++selectedIndex;
        }
        selectedIndex += menuCount;
        selectedIndex %= menuCount;
        switch (selectedIndex) {
            case 0:
                snd.adjustVolume();
                break;
            case 1:
                if (bonusUnlocked) {
                    snd.adjustMode();
                    break;
                }
                // without the bonus row, row 1 is the god-mode row
            case 2:
                if (!Player.unlockAllOptions) {
                    break;
                }
                // Pressing left or right flips god mode.
                if (Keys.isPressed(Keys.LEFT | Keys.RIGHT)) {
                    Player.godMode = !Player.godMode;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each row draws its name 44 pixels left of the row's x and its value 44 pixels right of it.
     * Volume shows label 36 + volume, so volume 2 gives 38. Sound mode shows 36 for mode 0 and 50
     * otherwise. God mode shows 48 when on and 47 when off.
     */
    public final void drawOptionsMenu(final Graphics g) {
        for (int i = 0; i < menuCount; ++i) {
            switch (i) {
                case 0:
                    int face = snd.volume;
                    drawLabel(g, 35, getItemOffset(i) - 44, getItemY(i));
                    drawLabel(g, 36 + face, getItemOffset(i) + 44, getItemY(i));
                    break;
                case 1:
                    if (bonusUnlocked) {
                        int bonus = snd.mode;
                        drawLabel(g, 49, getItemOffset(i) - 44, getItemY(i));
                        drawLabel(g, (bonus == 0) ? 36 : 50, getItemOffset(i) + 44, getItemY(i));
                        break;
                    }
                    // without the bonus row, row 1 is the god-mode row
                case 2:
                    if (!Player.unlockAllOptions) {
                        break;
                    }
                    int god = 0;
                    drawLabel(g, 46, getItemOffset(i) - 44, getItemY(i));
                    god = Player.godMode ? 48 : 47;
                    drawLabel(g, god, getItemOffset(i) + 44, getItemY(i));
                    break;
                default:
                    break;
            }
            if (selectedIndex == i && ready && menuCount > 1) {
                // The cursor sits left of the name, placed using the width of label 35.
                drawCursor(g, getItemOffset(i) - 44 - (getTextWidth(35) >> 1), getItemY(i));
            }
            if (ready) {
                // Once ready, the left and right arrows appear 35 pixels either side of the
                // selected row's value.
                drawArrow(g, (byte) 2, getItemOffset(selectedIndex) + 44 - 35, getItemY(selectedIndex));
                drawArrow(g, (byte) 3, getItemOffset(selectedIndex) + 44 + 35, getItemY(selectedIndex));
            }
            setSoftKeys(-1, 1);
        }
    }

    public static void confirmPlayer() {
        // Stops the sound only while it is playing.
        if (snd != null && snd.isPlaying()) {
            snd.stop(true);
        }
    }

    /**
     * Width, converted by Gfx.unscale, of the text drawn for a word-list id. It is 0 for id 0, ids
     * outside the list, or before the list loads, so digit, letter and '-' labels measure 0.
     */
    private static int getTextWidth(final int id) {
        if (wordList == null || id == 0 || Math.abs(id) >= wordList.length) {
            return 0;
        }
        final int group = getGroupIndex();
        if (group >= 0) {
            return Gfx.unscale(font.stringWidth(getGroupName(group)));
        }
        return Gfx.unscale(font.stringWidth(wordList[Math.abs(id)]));
    }
}
