/*
 * Title-side screen run as a state machine over the byte state: update() reads keys and menu
 * selections to move between states, render() draws the matching view, and pause, isTransitionDone
 * and resume handle interruptions. The constructors choose the start state. Type 0 opens a prompt
 * dialog (11) whose answer sets choice; state 14 then loads records, sound, assets and saved data
 * one step per frame before reaching the title (8). From the title, fire opens the main list (0),
 * whose entries lead to sub-screens that return to it. State 9 hands control on through
 * GameScreen.setState.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends GameScreen implements RandomSource {
    /**
     * Starts at 7, the intro. MainScreen(int) leaves it there for types other than 0, 3 and 8.
     */
    private byte state = 7;
    /**
     * Answer to the first prompt: true after dialog choice 1, false after 2. Load step 7 reads it
     * to set the sound mode.
     */
    private boolean choice;
    /**
     * Index of the next step in state 14's loading sequence, which runs one step per update.
     */
    private int loadStep = 0;
    private static final byte[] MENU_STATES = {9, 2, 3, 4, 5, 6};
    /**
     * Maps a main-list selection index to the state it opens. For example, index 0 opens 9 and
     * index 1 opens 1, the exit prompt.
     */
    private static final byte[] MENU_NEXT = {9, 1, 2, 3, 4, 5, 6};
    private static final byte[][] ROUTES = {{1, 3, 5, 6, 7, 8}, {-1, -3, -5, -6, -7, -8}};
    /**
     * Table passed to initList whenever the main list (state 0) is built.
     */
    private static final byte[][] ROUTES_COPY = {{1, 2, 3, 5, 6, 7, 8}, {-1, -2, -3, -5, -6, -7, -8}};
    private String[] aboutLines;
    private static String[] aboutText = null;
    private Animation[] frames;
    private Image titleImage;
    /**
     * Index into INTRO_DELAYS; odd values also pick the overlay action in paintIntro.
     */
    private byte introFrame;
    /**
     * Frames left in the current intro step; the intro only advances while this is positive.
     */
    private int introTimer;
    /**
     * Per-step durations in frames, read in order as introFrame advances. After the last entry the
     * intro ends in state 8.
     */
    private static final int[] INTRO_DELAYS = {16, 24, 8, 24, 8, 24, 8, 16, 8, 24};
    private Image overlayImage = null;
    private Image segaLogo = null;
    /**
     * State restored when a pause screen (10 or 12) is left.
     */
    private byte previousState;
    /**
     * Counts frames during the pause transition. Setting it to -1 when the transition ends stops
     * the counting.
     */
    private int idleCounter;

    /**
     * Default entry goes straight to the title (8), with title images loaded and track 4 looping.
     */
    public MainScreen() {
        loadTitleImages();
        state = 8;
        snd.playTrack(4, true);
    }

    public MainScreen(int type) {
        switch (type) {
            case 0:
                state = 11;
                break;
            case 3:
                loadTitleImages();
                state = 8;
                break;
            case 8:
                state = 0;
                initList(-1, ROUTES_COPY);
                break;
        }
        // State 11 starts silent. Loading creates a new sound manager in step 1 and starts track 4
        // in step 9.
        if (state != 11)
            snd.playTrack(4, true);
    }

    /**
     * Every state but 11 loads the about lines and the title background. The wrapped web-page
     * prompt is static, so it is built only the first time it is still null.
     */
    public final void enter() {
        switch (state) {
            default:
                aboutLines = Gfx.readTextLines("/about");
                GameScreen.loadTitleBackground();
                if (aboutText == null)
                    aboutText = Gfx.wrapText("<H>即将关闭游戏" + "|" + "并开启网页" + "|" + "是否继续？", 195);
                break;
            case 11:
                break;
        }
    }

    /**
     * Drops the image and animation references before asking the VM to collect garbage. aboutLines
     * and the static aboutText are kept.
     */
    public final void exit() {
        titleImage = null;
        overlayImage = null;
        segaLogo = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++)
                frames[i] = null;
            frames = null;
        }
        System.gc();
    }

    public final void update() {
        switch (state) {
            case 0: {
                // A result of 1000 goes back to the title; any other non-negative result indexes
                // MENU_NEXT.
                int sel = pollSelection();
                if (sel == 1000) {
                    state = 8;
                    loadTitleImages();
                    return;
                } else if (sel >= 0) {
                    // For example, selection 0 maps to 9: it stops the music and shows the play
                    // list. Selection 3 maps to 3 and builds the options menu first.
                    switch (MENU_NEXT[sel]) {
                        case 9:
                            state = MENU_NEXT[sel];
                            snd.stop(true);
                            initList(-1, GameScreen.baseTableRef);
                            return;
                        case 3:
                            initOptionsMenu();
                            state = MENU_NEXT[sel];
                            break;
                        case 2:
                            Player.resetLayout();
                            state = MENU_NEXT[sel];
                            break;
                        case 1:
                            Gfx.reset();
                            initList(-1, altTable);
                            state = MENU_NEXT[sel];
                            break;
                        case 4:
                            resetLanguage();
                            state = MENU_NEXT[sel];
                            break;
                        case 5:
                            Gfx.reset();
                            wrappedLines = Gfx.wrapText(aboutLines[0], 195);
                            state = MENU_NEXT[sel];
                            break;
                        case 6:
                            initListAt(40, altTable, 1);
                            state = MENU_NEXT[sel];
                            break;
                    }
                    return;
                }
            }
            break;
            // Exit prompt: option 0 stops sound and shuts the game down, while option 1 or 1000
            // returns to the main list.
            case 1:
                switch (pollSelection()) {
                    case 0:
                        snd.stop(true);
                        Dialog.dismiss();
                        GameScreen.shutdown();
                        return;
                    case 1:
                    case 1000:
                        state = 0;
                        initList(-1, ROUTES_COPY);
                        return;
                }
                return;
            case 2:
                if (Keys.isPressed(262144)) {
                    state = 0;
                    initList(-1, ROUTES_COPY);
                    return;
                }
                break;
            case 3:
                handleOptionsInput();
                // Keeps playback in step with the option being edited. Sound mode 0 stops
                // playback; any other mode restarts track 4 once it has stopped.
                if ((!snd.isPlaying()) && (snd.mode != 0))
                    snd.playTrack(4, true);
                if (snd.mode == 0)
                    snd.stop(true);
                if (Keys.isPressed(262144)) {
                    state = 0;
                    initList(-1, ROUTES_COPY);
                    // Settings are saved only when leaving the options screen, not on each change.
                    saveSettings();
                    snd.stop(true);
                    return;
                }
                break;
            case 4:
                // There is no break, so the help screen (4) falls through to the scrolling and
                // exit code it shares with the about screen (5).
                handleMenuInput();
            case 5:
                if (Keys.isPressed(Keys.DOWN)) {
                    // The arrow indicator follows the last pressed direction, while scrolling uses
                    // held keys, so it keeps moving while a key stays down.
                    GameScreen.setArrowState((byte) 1);
                } else {
                    if (Keys.isPressed(Keys.UP)) {
                        GameScreen.setArrowState((byte) 0);
                    }
                }
                Gfx.scrollText(Keys.held(Keys.DOWN), Keys.held(Keys.UP));
                if (Keys.isPressed(262144)) {
                    state = 0;
                    initList(-1, ROUTES_COPY);
                    return;
                }
                break;
            // Web-page prompt: option 0 stops sound and moves to the exit notice (13).
            case 6:
                switch (pollSelection()) {
                    case 0:
                        state = 13;
                        snd.stop(true);
                        return;
                    case 1:
                    case 1000:
                        state = 0;
                        initList(-1, ROUTES_COPY);
                        return;
                }
                return;
            case 7:
                updateIntro();
                return;
            case 8:
                // Fire is ignored until GameScreen reports that loading has finished.
                if (!GameScreen.isLoading() && Keys.isPressed(Keys.FIRE)) {
                    state = 0;
                    initList(-1, ROUTES_COPY);
                    return;
                }
                break;
            // Play list: each option hands control to a GameScreen state. 1000 restarts the title
            // music, which was stopped when this list was opened.
            case 9: {
                switch (pollSelection()) {
                    case 0:
                        GameScreen.setState(4);
                        break;
                    case 1:
                        GameScreen.setState(5);
                        break;
                    case 2:
                        GameScreen.setState(7);
                        break;
                    case 1000:
                        state = 0;
                        snd.playTrack(4, true);
                        initList(-1, ROUTES_COPY);
                        break;
                }
            }
            return;
            case 10:
                // While the pause list is shown, isTransitionDone does the work, restoring
                // previousState once an option or key closes it.
                isTransitionDone();
                return;
            case 11:
                if (Keys.isPressed(131072) || Keys.isPressed(Keys.FIRE))
                    Dialog.confirm();
                if (Keys.isPressed(262144)) {
                    Dialog.cancel();
                }
                // Choices 1 and 2 only record the answer and stay in state 11; choice 3 starts the
                // loading sequence at step 0.
                switch (Dialog.getChoice()) {
                    case 1:
                        choice = true;
                        break;
                    case 2:
                        choice = false;
                        break;
                    case 3:
                        state = 14;
                        loadStep = 0;
                        break;
                }
                return;
            case 12:
                // Any key leaves the pause notice and returns to the dialog or loading state that
                // pause() interrupted.
                if (Keys.isAnyPressed()) {
                    state = previousState;
                    Dialog.resume();
                    return;
                }
                break;
            case 13:
                if (Keys.isPressed(131072) || Keys.isPressed(Keys.FIRE))
                    Dialog.confirm();
                if (Keys.isPressed(262144)) {
                    Dialog.cancel();
                }
                // Only result 0 acts, shutting the game down; any other result keeps the notice on
                // screen.
                switch (Dialog.handleInput(true)) {
                    case 0:
                        GameScreen.shutdown();
                        break;
                }
                return;
            case 14:
                // One step runs per update, so the loading screen is redrawn between steps. Steps
                // 4 and 5 do nothing and only let frames pass.
                switch (loadStep) {
                    case 0:
                        RecordStorage.ensureRecords();
                        break;
                    case 1:
                        // The sound manager is replaced before step 2 sets its flags and step 6
                        // loads the saved settings.
                        GameScreen.snd = SoundManager.create();
                        break;
                    case 2:
                        GameScreen.snd.musicOn = true;
                        GameScreen.snd.sfxOn = true;
                        break;
                    case 3:
                        loadAssets();
                        break;
                    case 6:
                        loadSettings();
                        StageMap.loadProgress();
                        Player.loadScores();
                        Player.loadEquipState();
                        Player.loadCoins();
                        break;
                    case 7:
                        // Runs after loadSettings. A yes answer keeps a loaded non-zero mode and
                        // sets mode 2 only when the mode is 0; a no answer forces mode 0.
                        if (choice) {
                            if (snd.mode == 0)
                                snd.setSoundMode(2);
                        } else
                            snd.setSoundMode(0);
                        break;
                    case 8:
                        aboutLines = Gfx.readTextLines("/about");
                        GameScreen.loadTitleBackground();
                        if (aboutText == null)
                            aboutText = Gfx.wrapText("<H>即将关闭游戏" + "|" + "并开启网页" + "|" + "是否继续？", 195);
                        break;
                    case 9:
                        // Last step: switches to the title. loadStep still increments once more,
                        // but the state is no longer 14.
                        loadTitleImages();
                        state = 8;
                        snd.playTrack(4, true);
                        aboutLines = Gfx.readTextLines("/about");
                        GameScreen.loadTitleBackground();
                        break;
                }
                loadStep++;
                System.out.println("loadStep:" + loadStep);
                break;
            case 15:
            case 16:
                return;
        }
    }

    private void updateIntro() {
        // A key press ends the intro, but the timer code below still runs in the same call.
        if (Keys.isAnyPressed()) {
            introTimer = 0;
            frames[0].restart();
            state = 8;
        }
        // When the timer reaches zero, the next step's delay is loaded. Past the last step, the
        // intro ends exactly as a key press would.
        if (introTimer > 0) {
            introTimer--;
            if (introTimer == 0) {
                introFrame++;
                if (introFrame < INTRO_DELAYS.length) {
                    introTimer = INTRO_DELAYS[introFrame];
                } else {
                    introTimer = 0;
                    frames[0].restart();
                    state = 8;
                }
            }
        }
    }

    public final void render(Graphics g) {
        switch (state) {
            default:
                drawTitle(g);
                drawDefaultList(g);
                break;
            case 1:
                drawTitle(g);
                // The panel height grows with the wrapped prompt, e.g. 3 lines give 3 * lineHeight
                // + 4. The option list is drawn below that many lines.
                Gfx.fillPanel(g, 10, 48, 215, aboutText.length * Constants.lineHeight + 4, 0, 16777215);
                g.setColor(16777215);
                Gfx.drawLines(g, aboutText, 10, 50, 215, aboutText.length * Constants.lineHeight);
                drawList(g, aboutText.length * Constants.LINE_HEIGHT);
                break;
            case 2:
                drawTitle(g);
                Player.drawScoreList(g);
                setSoftKeys(-1, 1);
                break;
            case 3:
                drawTitle(g);
                drawDefaultList(g);
                drawOptionsMenu(g);
                break;
            case 4:
                drawHelpScreen(g);
                break;
            case 5:
                drawAboutScreen(g);
                break;
            case 7:
                paintIntro(g);
                setSoftKeys(-1, -1);
                break;
            case 8:
                drawTitle(g);
                // Anchor 17 is HCENTER|TOP, and x 117 is about half the 235-wide screen, so these
                // images are centred horizontally.
                Gfx.drawImage(g, titleImage, 117, 28, 17);
                drawMenuItem(g, 45, 117, 184);
                Gfx.drawImage(g, segaLogo, 117, 246, 17);
                setSoftKeys(-1, -1);
                break;
            case 10:
                renderTransition(g);
                break;
            case 11:
                Dialog.drawPrompt(g, Gfx.scale(235), Gfx.scale(Constants.screenHeight));
                setSoftKeys(-1, -1);
                break;
            case 12:
                g.setColor(0);
                Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
                g.setColor(16777215);
                Gfx.drawString(g, "-按任意键继续-", 117, Constants.screenHeight >> 1, 17);
                setSoftKeys(-1, -1);
                break;
            case 13:
                Dialog.drawExitNotice(g, Gfx.scale(235), Gfx.scale(Constants.screenHeight));
                setSoftKeys(-1, -1);
                break;
            case 14: {
                g.setColor(0);
                Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
                g.setColor(16777215);
                Gfx.drawString(g, "读取中", 117, StageMap.loadingTextY, 17);
                // Advancing once per drawn frame, loadingDots cycles through 0, 1 and 2, so zero
                // to two dots follow the text.
                StageMap.loadingDots++;
                StageMap.loadingDots %= 3;
                String dots = "";
                for (int i = 0; i < StageMap.loadingDots; i++)
                    dots = dots + ".";
                // Because + binds tighter than >>, the whole sum is halved. This gives the right
                // edge of the centred text, e.g. width 60 puts the dots at 147, drawn with anchor
                // 20 (LEFT|TOP).
                Gfx.drawString(g, dots, 235 + Gfx.unscale(Constants.font.stringWidth("读取中")) >> 1, StageMap.loadingTextY, 20);
                setSoftKeys(-1, -1);
                break;
            }
            case 16:
                break;
        }
        GameScreen.renderSoftKeys(g);
    }

    private void paintIntro(Graphics g) {
        g.setColor(0);
        Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
        frames[0].paint(g, 0, 0);
        // Even steps show the base frame only. Odd steps overlay action introFrame / 2, so steps
        // 1, 3, 5, 7 and 9 use actions 0 to 4.
        switch (introFrame) {
            default:
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
                frames[0].paintAction(g, introFrame / 2, 0, 0, true, 0);
                break;
        }
    }

    /**
     * Each image loads only while null, so repeated calls reuse what is already loaded. A failed
     * logo load is ignored; a failed title load prints a stack trace. Either failure leaves its
     * field null.
     */
    private void loadTitleImages() {
        try {
            if (segaLogo == null)
                segaLogo = Image.createImage("/ui/sega_logo.png");
        } catch (Exception e) {
        }
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/title.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * States 10 and 12 are already pause screens, so a second pause changes nothing.
     */
    public final void pause() {
        if (state == 10 || state == 12) {
            return;
        }
        idleCounter = 0;
        switch (state) {
            case 11:
            case 13:
                // Dialog states suspend their dialog and show the press-any-key screen (12).
                // Loading (14) does the same without a dialog.
                Dialog.suspend();
                previousState = state;
                state = 12;
                break;
            case 14:
                previousState = state;
                state = 12;
                break;
            case 16:
                break;
            default:
                // Every other state swaps in the pause list and remembers itself, so
                // isTransitionDone can restore it.
                initList(41, keyPattern);
                previousState = state;
                state = 10;
                break;
        }
    }

    public final boolean isTransitionDone() {
        int sel = pollSelection();
        // Counts frames while the transition is open; the sound is stopped on every call until it
        // closes.
        if (idleCounter >= 0)
            idleCounter++;
        snd.stop(true);
        // Option 0, 1000, or any key in the fire, 0x20000 or 0x40000 mask closes the transition.
        // The remembered list is then rebuilt, and title music restarts unless the return is to
        // the play list (9).
        if ((sel == 0) || (sel == 1000) || Keys.isPressed(Keys.FIRE | 0x20000 | 0x40000)) {
            state = previousState;
            restoreStateList();
            if (state != 9)
                snd.playTrack(4, true);
            idleCounter = -1;
            return true;
        }
        return false;
    }

    public final void renderTransition(Graphics g) {
        drawTitle(g);
        drawDefaultList(g);
        setSoftKeys(0, 1);
    }

    /**
     * Rebuilds the list or layout that the restored state draws, because pause() replaced the list
     * with its own.
     */
    private void restoreStateList() {
        switch (state) {
            default:
                break;
            case 0:
                initList(-1, ROUTES_COPY);
                break;
            case 1:
                initList(-1, altTable);
                break;
            case 2:
                Player.resetLayout();
                break;
            case 3:
                initOptionsMenu();
                break;
            case 6:
                initList(40, altTable);
                break;
            case 7:
            case 8:
                snd.playTrack(4, true);
                break;
            case 9:
                initList(-1, baseTableRef);
                break;
        }
    }

    /**
     * Only the intro and title states restart track 4 here; other states recover through their
     * pause screens.
     */
    public final void resume() {
        switch (state) {
            case 7:
            case 8:
                snd.playTrack(4, true);
                break;
        }
    }
}
