/*
 * Runs the player-controlled shooter character along with the static equipment, scoring and
 * save-record logic around it. Each tick the game first calls resetTargeting, then considerTarget
 * for each candidate, then fire: resetTargeting ticks the cooldowns down, considerTarget keeps the
 * best target found inside the aim wedge, and fire spends ammo and deals damage. update advances a
 * state machine that covers control, scripted holds, returning, weapon switching, dying and the
 * intro walk, while paint and paintHud draw the character and the HUD. Most static fields carry
 * weapon ownership, ammo, scores and coins between Player instances and stages. The results, menu
 * and score-list screens share the animOffsets array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Creature implements Target {

    /**
     * Stamina on a 0..6144 scale. Sprinting drains 48 per tick, so a full bar lasts 128 ticks.
     * Every other update state refills 32 per tick, so an empty bar takes 192 ticks to refill. A
     * melee strike costs 768. paintHud draws the bar at width energy/6144 of the bar image.
     */
    private int energy = 6144;

    /**
     * Energy value at the last HUD paint; comparing it with the current value picks the drain or
     * the refill effect.
     */
    private int lastEnergy = energy;

    /**
     * Ticks left after a hit; while it is positive, updateMovement lowers turnStep from 15 to 10.
     */
    private int flashFrames = 0;

    /**
     * Aim angle in degrees, 0..359, at the start edge of the aim wedge. The wedge spans aimSpread
     * degrees from here, and the body faces angle + aimSpread/2.
     */
    public int angle = 0;

    /**
     * Degrees turned per tick while LEFT or RIGHT is held.
     */
    private int turnStep = 15;

    /**
     * Width of the aim wedge in degrees, copied from column 0 of weaponTable by selectWeapon. It
     * is static, like weaponIndex, so it stays consistent with the kept weapon when a new Player
     * is built.
     */
    private static int aimSpread = 0;

    /**
     * The two edge lines of the aim wedge. isAimClear reuses them on every call rather than
     * allocating new ones.
     */
    private LinearEquation lineA;

    private LinearEquation lineB;

    /**
     * Paint-frame countdown for the recoil body pose after a shot. fire loads it from
     * attackFrameCounts using the weapon's body row.
     */
    private byte attackFrames = 0;

    /**
     * Indexed by weaponTable column 4 (body row 0..5).
     */
    private static final byte[] attackFrameCounts = {3, 2, 9, 2, 3, 4};

    // range, fire delay, damage, ammo type, body row
    private static final int[][] weaponTable = {
        {40, 192, 64, 0, 0}, {40, 256, 128, 0, 0}, {50, 192, 96, 0, 0},
        {30, 112, 64, 1, 1}, {30, 112, 80, 1, 1}, {40, 112, 80, 0, 1},
        {60, 576, 128, 2, 2}, {60, 448, 128, 2, 2}, {80, 640, 192, 0, 2},
        {40, 128, 112, 3, 3}, {30, 128, 128, 3, 3}, {30, 112, 128, 0, 3},
        {20, 640, 256, 4, 4}, {30, 512, 256, 4, 4}, {30, 384, 256, 0, 4},
        {60, 112, 128, 0, 5}
    };

    /**
     * Row of weaponTable for the weapon in hand. It starts at -1 and is static, so the constructor
     * can keep the previous weapon when that weapon is still equipped. The fire delay in column 1
     * is paid off at 64 per resetTargeting, so a delay of 192 blocks firing for 3 ticks.
     */
    private static byte weaponIndex = -1;

    /**
     * Ammo per ammo type that carries between stages through saveAmmo, loadMenu and saveMenu.
     * Entry 0 is -1: drawAmmoCount shows it as the endless symbol, and fire's "> 0" check never
     * decrements it.
     */
    private static int[] savedAmmo = {-1, 200, 30, 100, 20};

    /**
     * Working ammo array for stage 15 or fast mode. initWeapons refills it from defaultAmmo, so
     * use there is not copied back into savedAmmo.
     */
    private static int[] ammoScratch = {-1, 200, 30, 100, 20};

    /**
     * Live ammo counts indexed by ammo type (weaponTable column 3). It points either at a fresh
     * copy of savedAmmo or at ammoScratch, depending on initWeapons.
     */
    private static int[] ammoCounts;

    /**
     * Flag read from record 4. When set, loadCoins and saveCoins double every defaultAmmo entry.
     */
    public static boolean unlockAllWeapons = false;

    /**
     * Flag read from record 4. Together with godMode, it stops sprinting and melee from spending
     * energy.
     */
    public static boolean unlockAllOptions = false;

    /**
     * Takes effect only together with unlockAllOptions. Both checks use !godMode ||
     * !unlockAllOptions.
     */
    public static boolean godMode = false;

    /**
     * Full load per ammo type. resetAmmo uses it for refills, and the equip screen shows it as the
     * maximum.
     */
    private static int[] defaultAmmo = {-1, 200, 30, 100, 20};

    /**
     * Sprite sheets and animations are static and built only when null, so later Players reuse
     * them until releaseImages clears them.
     */
    private static SpriteSheet sheetBack = null;
    private static SpriteSheet sheetFront = null;
    private static Animation animBack = null;
    private static Animation animFront = null;
    private static Animation animAimBody = null;
    private static Animation animFire = null;
    private static Animation animStun = null;
    /**
     * Pose selector. 1 is the recoil after a shot, 2 the hit flinch, 3 a melee strike, 5/6/7/9 the
     * out-of-energy pose chosen by body row, and 8 death. Values 2 and up are drawn from animFire,
     * and 0 and 1 from animBack.
     */
    private byte attackState = 0;
    /**
     * Eight-way direction of the aim centre. The inherited facing holds the leg direction, which
     * lags behind this value.
     */
    private byte facingIndex;
    /**
     * Starting frame in animFire for attackState-2. Index 6 is the death frame.
     */
    private static final byte[] attackFrameOffsets = {0, 5, 10, 15, 20, 25, 30, 31};
    /**
     * Body frame base for [body row][attackState 0 or 1]; drawPlayer adds facingIndex to it.
     */
    private static final byte[][] bodyFrameOffsets = {{0, 8}, {0, 16}, {24, 40}, {24, 32}, {48, 56}, {64, 72}};
    /**
     * Leg frame base for each speedLevel; drawPlayer adds facing to it.
     */
    private static final byte[] armFrameOffsets = {0, 8, 16};
    /**
     * Speed per speedLevel: standing, walk, sprint.
     */
    private static final int[] moveSpeeds = {0, 128, 200};
    /**
     * The thresholds are the squares of 30, 60, 90, 120 and 160.
     */
    private static final int[][] distanceBonuses = {{900, 8}, {3600, 5}, {8100, 3}, {14400, 2}, {25600, 1}};
    /**
     * Mode for update and drawPlayer. 0 is under control, 1 held by an event, 2 walking back, 4
     * the weapon or shop overlay, 5 and 6 stopped, 7 dying, and 9 the intro walk until
     * takeControl. canAct refuses while the state is 2, 3, 7 or 9.
     */
    private byte state;
    /**
     * State restored when the overlay in state 4 finishes.
     */
    private byte resumeState;
    /**
     * Countdown shared by the menu intro and the shop panel hold. Both are static, so one may not
     * run while the other is counting.
     */
    private static byte phaseTimer;
    /**
     * Countdown that ends attackState 4. It is zeroed when energy runs out.
     */
    private int spreadTimer;
    /**
     * Paint-frame countdown for the out-of-energy pose. It is set to 14 and decremented in
     * drawPlayer. At 0 the pose ends and speed falls to walk.
     */
    private int reloadTimerBody;
    /**
     * Best candidate found so far in this targeting pass. It is cleared by resetTargeting and by
     * fire.
     */
    private GameObject target = null;
    private int nearestDist = Integer.MAX_VALUE;
    private int nearestScore = 0;
    /**
     * Set when a body-row 2 weapon has already hit a candidate directly this pass. fire then
     * spends ammo and cooldown without a single target.
     */
    private boolean meleeHit = false;
    /**
     * Added to by fire and cut by 64 per resetTargeting. The melee path sets 320, which blocks
     * firing for 5 ticks.
     */
    private int fireCooldown = 0;
    /**
     * Drops by 1 per resetTargeting. A melee strike sets it to 5.
     */
    private int meleeCooldown = 0;
    /**
     * The tracer is drawn for a single paint frame, then cleared.
     */
    private boolean aimLineVisible = false;
    /**
     * Tracer endpoints in world pixels, set by computeAimLine.
     */
    private int aimStartX;
    private int aimStartY;
    private int aimEndX;
    private int aimEndY;
    /**
     * Cycles through 4, 3, 2, 1 across successive shots. When it reaches 0 it goes back to 4.
     */
    private int burstCounter;
    private static final byte[] spreadOffsets = {1, 2, 3, 4, 5, 6};
    /**
     * Extra half-width in degrees added to both sides of the wedge: 30 within squared distance
     * 900, 15 within 3600, and 5 otherwise.
     */
    private static final int[][] halfSpreadTable = {{900, 30}, {3600, 15}};
    /**
     * Event goals checked by updateDeath. [0] counts kills of the callback's group still needed,
     * [1] is the boss HP (in 64ths) to reach when deathPending is set, [2] counts pickups still
     * needed, and [3] counts hit-timer ticks left. beginEvent writes slot kind.
     */
    private int[] killTimers = new int[4];
    /**
     * True while an event set by beginEvent holds the player. updateDeath clears it.
     */
    public boolean dying = false;
    /**
     * Delay of 16 ticks between meeting the event goals and releasing control.
     */
    private int deathTimer = 0;
    /**
     * Conversation resumed once the goals are met. onKilledTarget also compares it with the
     * victim's group.
     */
    private Conversation deathCallback = null;
    /**
     * Set for event kind 1, so the boss HP goal also has to be met.
     */
    private boolean deathPending = false;
    /**
     * Weapon just unlocked and waiting for its preview panel. update or equipAndPreview consume it
     * and reset it to -1.
     */
    private static int pendingWeapon = -1;
    /**
     * Shared HUD images loaded once. The per-instance animations are rebuilt by loadImages for
     * every Player.
     */
    private static Image[] hudImages;
    private SpriteSheet[] hudAnims;
    private static SpriteSheet numberFont;
    private Animation[] ammoDigits;
    private Animation ammoDigit0;
    private Animation ammoDisplay;
    private Animation ammoAltDisplay;
    private Animation[] comboDigits;
    private Animation comboDisplay;
    private Animation comboIcon;

    /**
     * Order matters. paintHud uses 0 for the bar, 2 for the HP cell, 3 for energy, 4 for the slot
     * frame, 5 for weapon icons and 7 for the final overlay.
     */
    private static final String[] hudImagePaths = {
        "/ui/player_bar.png", "/ui/face_hit.png", "/ui/blood.png",
        "/ui/power.png", "/ui/wapon_bar.png", "/ui/gun.png", "/ui/stamp.png",
        "/ui/pause_patch.png"
    };

    /**
     * Sheets for hudAnims: 0 for ammo-type icons, 1 for the energy change effect, 2 for the streak
     * display.
     */
    private static final String[] hudAnimPaths = {"/ui/bullet", "/ui/power_bianhua", "/ui/combo"};

    /**
     * Shifts the HP and energy bars by how far slot 2 has moved from rest, so they slide aside
     * while the slots spread.
     */
    private int hudOffsetX = 0;
    /**
     * Positions of the three weapon slots. paintHud passes them as x coordinates. They animate
     * between slotRestY and slotTargetY.
     */
    private int[] hudSlotY = {slotRestY[0], slotRestY[1], slotRestY[2]};
    /**
     * After pickWeapon or refreshWeaponSlots this refers to equippedWeapons or
     * equippedWeaponsOnline directly, not a copy.
     */
    private byte[] weaponSlots = new byte[3];
    /**
     * x offset of the weapon name text. It slides between -235 (off screen) and 0 while the
     * overlay opens and closes.
     */
    private int slotSlide = -235;
    /**
     * Overlay timer: 16 ticks of choosing after each change, then 4 ticks of blinking.
     */
    private int slotTimer;
    /**
     * Frames left of the damage cell animation. paintHud uses (4-hpBarFlash)*9 as the source x, so
     * frames 3, 2, 1 show successive cells.
     */
    private int hpBarFlash = 0;
    private int ammoFlash = 0;
    /**
     * HP value the bar shows. It lags hp until hpBarFlash runs out.
     */
    private int displayedHp = 0;
    private int selectedSlot = 0;
    /**
     * Overlay phase in state 4: 1 slide open, 2 choose, 3 blink, 4 slide closed, 5 shop panel, 0
     * none.
     */
    private byte equipPhase = 0;
    /**
     * Streak level 1..5. It multiplies score in addScore and selects the window length.
     */
    private int streakLevel = 1;
    /**
     * Points toward the next level, 0..7.
     */
    private int streakPoints;
    /**
     * Ticks left before tickStreak takes away a point.
     */
    private int streakWindow;
    /**
     * Window length per streak level. Higher levels have shorter windows.
     */
    private static final int[] streakDurations = {24, 20, 16, 12, 8};
    private static final int[] slotTargetY = {0, 58, 116};
    private static final int[] slotRestY = {0, 5, 10};
    private static int ammoRowY = Gfx.scale(Constants.screenHeight) - 15;
    private static final int hudX1 = Gfx.scale(235) - 35 - 1;
    private static final int hudY1 = Gfx.scale(Constants.screenHeight) - 12;
    private static final int hudX2 = Gfx.scale(235) - 41 - 1;
    private static final int hudY2 = Gfx.scale(Constants.screenHeight) - 5;
    /**
     * Path step at which hidden is cleared. It is set back to -100 after unhiding.
     */
    private byte unhideStep = -100;
    /**
     * While true, paint draws nothing and updateMovement ignores the turn keys.
     */
    public boolean hidden;
    private boolean moving = false;
    /**
     * Destination used instead of chooseDest while moving is set. Reaching it stops the player in
     * state 5.
     */
    private int moveTargetX;
    private int moveTargetY;
    /**
     * While positive, update passes 90 to setTurnDelay. It shrinks by speed each tick.
     */
    private int recoilTimer = 0;
    /**
     * Position when the current event began. setRecoil walks back here.
     */
    private int startX;
    private int startY;
    /**
     * Set to 160 by startStun. While it is positive, the turn keys are reversed and the stun
     * overlay is drawn.
     */
    private int stunTimer = 0;
    /**
     * Score gained in this stage through addScore, and tallied by paintResults.
     */
    public int scoreGain = 0;
    public int stageBonus = 0;
    /**
     * Bonus set by hit count in paintResults: 5000 for no hits, then 2000, 1000 or 500 as hits
     * rise.
     */
    public int timeBonus = 0;
    /**
     * Only when both this and victory are true does stageBonus get 1000.
     */
    public boolean soundOn = true;
    public boolean victory = false;
    public int hitCount = 0;
    /**
     * Campaign total, clamped to 0..999999 by paintResults.
     */
    public static int totalScore = 0;
    /**
     * Deaths counted outside fast mode. tryUnlock requires zero.
     */
    public static int failCount = 0;
    /**
     * Coins, capped at 99999 by addCoins. displayCoin counts toward this value on screen.
     */
    public static int gameCoin = 0;
    public static int displayCoin = 0;
    /**
     * Fast-mode total, used in place of totalScore there.
     */
    public static int bestScore = 0;
    /**
     * Results screen step, 0..6. isResultDone reports step 6.
     */
    private byte resultPhase = 0;
    private byte resultTimer = 0;
    /**
     * Numbers shown on the three result rows. They count toward resultTargets during step 5.
     */
    private int[] resultValues = new int[4];
    private int[] resultTargets = new int[4];
    /**
     * Horizontal slide offsets shared by the results, menu and score-list screens. Each screen
     * resets them before use.
     */
    private static int[] animOffsets = new int[10];
    private static final int[] resultRowYs = {108, 108 + Constants.LINE_HEIGHT, 108 + Constants.LINE_HEIGHT * 2, 228};
    private static final int[] resultRowIds = {24, 26, 22};
    /**
     * Score plus time bonus from a won stage. Each full 1000 pays one coin.
     */
    private int earnedTotal;

    /**
     * Headlines: index 0 for drawMenu, 1 when dead, 2 otherwise.
     */
    private static final String[] resultLabels = {"通关成功", "失败", "过关"};

    /**
     * Equip screen mode: 0 to set up, 5 to pick a slot, 6 to pick from shopList.
     */
    private static byte equipMode;

    /**
     * Only the length is used, to size layoutRects.
     */
    private static final String[] equipImagePaths = {
        "/ui/gun_list.png", "/ui/gun_info.png", "/ui/equip_BG.png", "/ui/bullet_info.png",
        "/ui/left_key.png", "/ui/right_key.png"
    };

    /**
     * Only row 1 is used: the shop panel's unscaled position.
     */
    private static int[][] layoutRects;
    /**
     * Weapons offered for the slot under equipCursor, built by rebuildShopList.
     */
    private static byte[] shopList;
    private static Image bulletIcon;
    private static int equipCursor = 0;
    private static int shopCursor = 0;
    private static int previewWeapon = 0;
    private static int[] numberDigitsBuf;
    /**
     * Owned weapon ids kept in ascending order by unlockWeapon. It starts with weapon 0.
     */
    private static byte[] ownedWeapons = {0};
    /**
     * Three equipped weapon ids, with -1 for an empty slot. The online set is used in stage 15 and
     * reset by initWeapons.
     */
    private static byte[] equippedWeapons = {0, -1, -1};
    private static byte[] equippedWeaponsOnline = {0, -1, -1};
    /**
     * Copy taken by resetEquip. Leaving the screen saves only when a slot differs from it.
     */
    private static byte[] equippedBackup;

    /**
     * Indexed through weaponIconIndex, not by weapon id.
     */
    public static final String[] weaponNames = {
        "意-贝雷塔M92手枪", "奥-G18冲锋手枪", "美-R-870霰弹枪",
        "美-M4A1自动步枪", "美-M79榴弹枪", "AMS-特制射线枪",
        "黄金PP2000冲锋枪", "黄金SPAS12霰弹枪", "黄金QBZ95自动步枪",
        "黄金MK1榴弹枪", "M134火神炮"
    };

    /**
     * Icon grid with 4 cells of 24x20 per row, plus an empty-slot cell at (72, 40).
     */
    private static Image equipImage;

    /**
     * Equip screen rectangles: equipped slots, owned grid, ammo table, stat text. They are shifted
     * down by half of (scaled height - 204) to centre a 204-pixel layout, so a scaled height of
     * 244 moves them down 20.
     */
    private static final int[][] panelRects = {
        {6, 6 + (Gfx.scale(Constants.screenHeight) - 204 >> 1), 77, 29},
        {92, 6 + (Gfx.scale(Constants.screenHeight) - 204 >> 1), 77, 101},
        {18, 39 + (Gfx.scale(Constants.screenHeight) - 204 >> 1), 56, 68},
        {6, 112 + (Gfx.scale(Constants.screenHeight) - 204 >> 1), 163, Gfx.scale(4 * Constants.lineHeight) + 1}
    };

    /**
     * Maps weapon id 0..15 to an icon and name index. Ids 1, 4, 7, 10 and 13 map to -1 and have no
     * icon or name.
     */
    private static final byte[] weaponIconIndex = {0, -1, 5, 1, -1, 6, 2, -1, 7, 3, -1, 8, 4, -1, 9, 10};

    /**
     * Digit strip: digit d at x 5*d, the glyph for negative values at x 50, the coin glyph at x
     * 65.
     */
    private static Image numberImage;

    private static final int stageCount = StageMap.stageFileNames.length;

    private static int[] highScores = new int[5];
    private static byte[][] highScoreInitials = new byte[5][3];
    private static byte[] highScoreDifficulty = new byte[5];
    private static int[] stageBestScores = new int[stageCount];
    private static byte[][] stageInitials = new byte[stageCount][3];
    private static byte[] stageBestDifficulty = new byte[stageCount];
    /**
     * Letters being entered, 0..26. drawLetters draws 0..25, so 26 shows as a blank.
     */
    private static byte[] initialsBuf = new byte[3];
    private static byte menuPhase;
    /**
     * Row y positions for drawMenu. Row 2 appears only when fromGame is set.
     */
    private static int[] menuRowY = {116, 156 + Constants.LINE_HEIGHT - 40, 156 + Constants.LINE_HEIGHT + Constants.LINE_HEIGHT + Constants.LINE_HEIGHT - 40};
    private static int[] menuRowIcons = {51, 27, 28};
    private static byte menuCursor = 0;
    /**
     * Set when the menu follows a finished game. It enables initials entry and the third row.
     */
    private static boolean fromGame = false;
    private static final short[] panelX = {27, 87, 147, 207};
    private static final byte[] panelIcons = {33, 32, 23, 31};
    private static int panelY = 132;
    /**
     * Space left below the 5-row score list, which starts at panelY, down to 20 pixels above the
     * bottom edge.
     */
    private static int panelOffset = Constants.screenHeight - 20
            - (panelY + Constants.LINE_HEIGHT * 4 + (Constants.LINE_HEIGHT >> 1));
    private static boolean panelFlag = false;

    static {
        // A negative panelOffset means the list would overflow, so the list moves up by that much,
        // while a positive one is clamped to 0. For example, if LINE_HEIGHT were 30 and
        // screenHeight 320, then 320-20-(132+120+15) = 33 clamps to 0. panelFlag hides the title
        // when the moved header would come within reach of it.
        if (panelY == 132) {
            if (panelOffset > 0) {
                panelOffset = 0;
            }
            panelY += panelOffset;
            if (panelY - Constants.LINE_HEIGHT - Constants.LINE_HEIGHT < 60 + panelOffset / 2) {
                panelFlag = true;
            }
        }
    }

    /**
     * Starts at 3 (finished), so drawShop draws nothing until startShop runs.
     */
    private static byte shopPhase = 3;
    private static final byte[] panelOffsetsShort = {51, 22};
    private static final int[] rankRowY = {212, 252 + Constants.LINE_HEIGHT - 40};
    private static final byte[] rankIcons = {51, 27};
    private static final int[] panelRows = {180, 180 + Constants.LINE_HEIGHT};

    /**
     * Builds a player at a tile. It keeps the previous weapon only if that weapon is still
     * equipped, and otherwise takes slot 0; stage 15 always starts with weapon 0. It starts in
     * state 9, an intro walk driven by chooseDest/steer/move, until checkPendingInput calls
     * takeControl. If the chosen weapon has no ammo, it falls back to the first slot.
     */
    public Player(int tileX, int tileY) {
        super(tileX, tileY);
        lineA = new LinearEquation();
        lineB = new LinearEquation();
        path = 0;
        initWeapons();
        if (StageMap.isStage15()) {
            selectWeapon(0);
        } else {
            boolean notEquipped = true;
            if (weaponIndex >= 0) {
                for (int i = 0; i < equippedWeapons.length; i++) {
                    if (equippedWeapons[i] == weaponIndex) {
                        notEquipped = false;
                        break;
                    }
                }
            }
            if (notEquipped) {
                selectWeapon(equippedWeapons[0]);
            }
        }
        controllable = true;
        // A load failure is swallowed, leaving the affected static sheet or animation null.
        try {
            Image gfxImg = Image.createImage("/a/player.png");
            if (sheetBack == null) {
                sheetBack = new SpriteSheet(gfxImg, "/a/player_02");
                animBack = new Animation(sheetBack);
            }
            if (sheetFront == null) {
                sheetFront = new SpriteSheet(gfxImg, "/a/player_03");
                animFront = new Animation(sheetFront);
            }
            if (animFire == null) {
                SpriteSheet fireSheet = new SpriteSheet(gfxImg, "/a/player_01");
                animFire = new Animation(fireSheet);
            }
            if (animStun == null) {
                animStun = new SpriteSheet("/a/xuanyun").createAnimation(0, true, 0);
            }
        } catch (Exception e) {
        }
        // The muzzle animation is rebuilt for each instance from the shared muzzle sheet.
        animAimBody = GameObject.muzzleSheet.createAnimation(0, false, 0);
        loadImages();
        GameObject.hitSheet.newAnimation();
        speedLevel = 2;
        speed = moveSpeeds[speedLevel];
        // 768 HP is 12 cells of 64 in paintHud.
        hp = 768;
        displayedHp = 768;
        state = 9;
        Compass.setVisible(false);
        scoreGain = 0;
        bestScore = 0;
        Cheats.invincible = false;
        // Ammo type of the current weapon (column 3).
        int weaponSlot = weaponTable[weaponIndex][3];
        if (ammoCounts[weaponSlot] == 0) {
            if (!StageMap.isStage15()) {
                weaponSlots = equippedWeapons;
            } else {
                weaponSlots = equippedWeaponsOnline;
            }
            if (weaponSlots[0] >= 0) {
                selectWeapon(weaponSlots[0]);
            }
        }
    }

    /**
     * In normal stages this copies savedAmmo into a fresh array, so ammo spent during a stage is
     * kept only when saveAmmo copies it back. Stage 15 and fast mode instead refill ammoScratch
     * from defaultAmmo. Stage 15 also resets its online slots to weapon 0 only.
     */
    public static void initWeapons() {
        if (StageMap.isStage15()) {
            equippedWeaponsOnline[0] = 0;
            equippedWeaponsOnline[1] = -1;
            equippedWeaponsOnline[2] = -1;
        }
        if (!StageMap.isStage15() && !GameObject.fastMode) {
            ammoCounts = savedAmmo;
            ammoCounts = new int[savedAmmo.length];
            for (int i = 0; i < savedAmmo.length; i++) {
                ammoCounts[i] = savedAmmo[i];
            }
            return;
        }
        for (int i = 0; i < defaultAmmo.length; i++) {
            ammoScratch[i] = defaultAmmo[i];
        }
        ammoCounts = ammoScratch;
    }

    /**
     * Ends the intro walk: standing still, state 0, compass shown, camera snapped to follow this
     * player.
     */
    private void takeControl() {
        speedLevel = 0;
        speed = moveSpeeds[speedLevel];
        state = 0;
        Compass.setVisible(true);
        StageMap.setFollowTarget(this);
        StageMap.resetCamera();
    }

    /**
     * Copies live counts back into savedAmmo, except in stage 15 or fast mode where ammoCounts is
     * the scratch array.
     */
    public static void saveAmmo() {
        if (!StageMap.isStage15() && !GameObject.fastMode) {
            for (int i = 0; i < ammoCounts.length; i++) {
                savedAmmo[i] = ammoCounts[i];
            }
        }
    }

    public final void cleanup() {}

    /**
     * Draws nothing while a dialog is open or the player is hidden. Because drawPlayer also
     * advances the pose timers, those timers pause too.
     */
    public final void paint(Graphics g) {
        if (GameObject.activeDialog != null) {
            return;
        }
        if (hidden) {
            return;
        }
        drawPlayer(g);
    }

    /**
     * Draws the one-frame tracer, then the muzzle flash, then legs (animFront) under the body
     * (animBack), or an animFire pose for attackState 2 and up. It also counts down attackFrames,
     * reloadTimerBody and spreadTimer and ends poses, so it has to run exactly once per frame.
     */
    private void drawPlayer(Graphics g) {
        Camera cam = StageMap.getCamera();
        if (aimLineVisible) {
            g.setColor(0xFFFF00);
            Gfx.drawLine(g, aimStartX - cam.x, aimStartY - cam.y, aimEndX - cam.x, aimEndY - cam.y);
            aimLineVisible = false;
        }
        // positions are fixed point with 6 fractional bits
        animAimBody.paint(g, (posX >> 6) - cam.x, (posY >> 6) - cam.y);
        if (animAimBody.finished) {
            animAimBody.setAction(0);
        }
        boolean loop = true;
        int bodyIndex = weaponTable[weaponIndex][4];
        switch (state) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9: {
                if (attackState == 1) {
                    loop = false;
                }
                // diff is the circular gap between aim and leg directions, 0..4. For example,
                // facingIndex 7 and facing 1 give |6| > 4, so diff is 2.
                facingIndex = GameObject.directionOf(angle + (aimSpread >> 1));
                int diff;
                if ((diff = Math.abs(facingIndex - facing)) > 4) {
                    diff = 8 - diff;
                }
                // While walking along a path, legs flip 180° once the aim is more than 90° away
                // (diff > 2), so the player backpedals. For example, facing 0 with aim 3 flips the
                // legs to 4. Otherwise legs snap to the aim once diff exceeds 1.
                if (!dying && path >= 0 && speedLevel != 0 && state != 5) {
                    if (diff > 2) {
                        facing = (byte) ((facing + 4) % 8);
                    }
                } else if (diff > 1) {
                    facing = facingIndex;
                }
                // The out-of-energy pose and attackState 4 draw mirrored frames, and each counts
                // down its own timer here.
                if (attackState >= 2) {
                    boolean mirror = false;
                    byte aimFacing = facingIndex;
                    if (attackState == 4) {
                        mirror = true;
                        aimFacing = GameObject.directionOf(360 - heading);
                        spreadTimer--;
                    } else if (isFiring()) {
                        mirror = true;
                        reloadTimerBody--;
                    }
                    if (attackState == 8) {
                        animFire.paintAction(g, attackFrameOffsets[6], (posX >> 6) - cam.x, (posY >> 6) - cam.y, false, 0);
                    } else {
                        paintDirectional(g, animFire, attackFrameOffsets[attackState - 2], aimFacing, mirror);
                    }
                    // A pose ends when its animation finishes, except death (8), which stays.
                    // Melee also ends once meleeCooldown reaches 0.
                    if (animFire.finished && attackState != 8) {
                        attackState = 0;
                    }
                    if (attackState == 3 && meleeCooldown <= 0) {
                        attackState = 0;
                    }
                    // Leaving the out-of-energy pose drops the player to walk speed.
                    if (isFiring() && reloadTimerBody <= 0) {
                        attackState = 0;
                        speedLevel = 1;
                        speed = moveSpeeds[speedLevel];
                    }
                    if (attackState == 4 && spreadTimer == 0) {
                        attackState = 0;
                    }
                } else {
                    // Legs use the frames of the current speed only while walking a path.
                    // Otherwise they use standing frames.
                    if (!dying && path >= 0 && speedLevel != 0 && state != 5) {
                        animFront.paintAction(g, armFrameOffsets[speedLevel] + facing, (posX >> 6) - cam.x, (posY >> 6) - cam.y, true, 0);
                    } else {
                        animFront.paintAction(g, armFrameOffsets[0] + facing, (posX >> 6) - cam.x, (posY >> 6) - cam.y, true, 0);
                    }
                    animBack.paintAction(g, bodyFrameOffsets[bodyIndex][attackState] + facingIndex, (posX >> 6) - cam.x, (posY >> 6) - cam.y, loop, 0);
                    // The recoil pose lasts for attackFrames paint frames or until the body
                    // animation finishes, whichever comes first.
                    if (attackState == 1) {
                        attackFrames--;
                        if (animBack.finished || attackFrames <= 0) {
                            attackState = 0;
                        }
                    }
                }
                // The stun overlay is drawn above everything; the early return just skips the
                // break.
                if (stunTimer > 0) {
                    animStun.paint(g, (posX >> 6) - cam.x, (posY >> 6) - cam.y);
                    return;
                }
                break;
            }
            // Walking back in state 2 always uses the sprint leg frames and the same 180° leg
            // flip.
            case 2: {
                if (attackState == 1) {
                    loop = false;
                }
                facingIndex = GameObject.directionOf(angle + (aimSpread >> 1));
                int diff;
                if ((diff = Math.abs(facingIndex - facing)) > 4) {
                    diff = 8 - diff;
                }
                if (diff > 2) {
                    facing = (byte) ((facing + 4) % 8);
                }
                animFront.paintAction(g, armFrameOffsets[2] + facing, (posX >> 6) - cam.x, (posY >> 6) - cam.y, true, 0);
                animBack.paintAction(g, bodyFrameOffsets[bodyIndex][attackState] + facingIndex, (posX >> 6) - cam.x, (posY >> 6) - cam.y, loop, 0);
                if (attackState == 1 && animBack.finished) {
                    attackState = 0;
                    return;
                }
                break;
            }
            // In the overlay state the legs stand still.
            case 4:
                animFront.paintAction(g, armFrameOffsets[0] + facing, (posX >> 6) - cam.x, (posY >> 6) - cam.y, true, 0);
                if (attackState >= 2) {
                    animFire.paint(g, (posX >> 6) - cam.x, (posY >> 6) - cam.y);
                    return;
                }
                if (attackState == 1) {
                    loop = false;
                }
                animBack.paintAction(g, bodyFrameOffsets[bodyIndex][attackState] + facingIndex, (posX >> 6) - cam.x, (posY >> 6) - cam.y, loop, 0);
                // Here attackFrames counts down every frame, even at attackState 0, and reaching 0
                // resets the pose.
                attackFrames--;
                if (!animBack.finished && attackFrames > 0) {
                    break;
                }
                attackState = 0;
                return;
            // Death plays once; update removes the player when animFire finishes.
            case 7:
                animFire.paintAction(g, attackFrameOffsets[6], (posX >> 6) - cam.x, (posY >> 6) - cam.y, false, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick state machine. After the state step, a pending unlock opens the shop overlay,
     * remembering the current state. Outside the overlay, an empty magazine (unless infinite ammo
     * is on) opens the slot overlay and selects slot 0's weapon. Finally the tracker and compass
     * get the new position and aim.
     */
    public final void update() {
        switch (state) {
            // Under control, the turn and speed keys are read first. Steering runs only when no
            // melee, flinch or out-of-energy pose is active; otherwise velocity is zeroed for this
            // tick.
            case 0:
                updateMovement();
                handleInput();
                if (!dying && meleeCooldown == 0 && attackState != 2 && !isFiring()) {
                    if (moving) {
                        destX = moveTargetX;
                        destY = moveTargetY;
                    } else {
                        chooseDest();
                    }
                    setTurnDelay(recoilTimer > 0 ? 90 : 0);
                    if (recoilTimer > 0) {
                        recoilTimer -= speed;
                        if (recoilTimer < 0) {
                            recoilTimer = 0;
                        }
                    }
                } else {
                    velX = 0;
                    velY = 0;
                }
                move();
                // Arriving at a set move target ends the move in state 5, standing.
                if (moving && posX == moveTargetX && posY == moveTargetY) {
                    moving = false;
                    state = 5;
                    setSpeedLevel((byte) 0);
                }
                updateDeath();
                // Sprinting drains energy, and the break skips regeneration. When energy is spent,
                // the body row picks out-of-energy pose 5, 6, 7 or 9 and speed falls to walk.
                if (speedLevel == 2 && !isFiring()) {
                    if (!godMode || !unlockAllOptions) {
                        energy -= 48;
                    }
                    if (energy <= 0) {
                        spreadTimer = 0;
                        energy = 0;
                        switch (weaponTable[weaponIndex][4]) {
                            case 0:
                            case 1:
                                attackState = 5;
                                break;
                            case 2:
                            case 3:
                                attackState = 6;
                                break;
                            case 4:
                                attackState = 7;
                                break;
                            case 5:
                                attackState = 9;
                                break;
                            default:
                                break;
                        }
                        animFire.restart();
                        reloadTimerBody = 14;
                        speedLevel = 1;
                        speed = moveSpeeds[speedLevel];
                    }
                    break;
                }
                energy += 32;
                if (energy >= 6144) {
                    energy = 6144;
                }
                break;
            // Held by an event: turning is allowed but the player does not move, and energy
            // refills.
            case 1:
                updateMovement();
                updateDeath();
                velX = 0;
                velY = 0;
                energy += 32;
                if (energy >= 6144) {
                    energy = 6144;
                }
                break;
            // Walks back at the speed set by setRecoil. On arrival it resumes the hold in state 1
            // at the current level's speed.
            case 2:
                updateMovement();
                steer();
                move();
                if (posX == destX && posY == destY) {
                    state = 1;
                    speed = moveSpeeds[speedLevel];
                    attackState = 0;
                }
                break;
            case 4: {
                boolean done = true;
                switch (equipPhase) {
                    case 1:
                        // Each tick a slot covers two thirds of the remaining gap plus 1, so it
                        // never stalls. For example, slot 1 goes from 5 to 58 through 41, 53, 57,
                        // 58.
                        for (int i = 0; i < hudSlotY.length; i++) {
                            int delta = slotTargetY[i] - hudSlotY[i];
                            hudSlotY[i] += delta * 2 / 3 + 1;
                            if (hudSlotY[i] >= slotTargetY[i]) {
                                hudSlotY[i] = slotTargetY[i];
                            } else {
                                done = false;
                            }
                        }
                        slotSlide = Gfx.approach(slotSlide, 0, 2, 3);
                        if (slotSlide != 0) {
                            done = false;
                        }
                        hudOffsetX = hudSlotY[2] - slotRestY[2];
                        if (done) {
                            equipPhase = 2;
                            slotTimer = 16;
                        }
                        break;
                    case 2:
                        // Steps to the next slot that holds a weapon with ammo. The loop only ends
                        // if at least one such slot exists. Each change restarts the 16-tick
                        // choosing time.
                        if (Keys.isPressed(1024)) {
                            selectedSlot++;
                            selectedSlot %= weaponSlots.length;
                            while (weaponSlots[selectedSlot] < 0
                                    || ammoCounts[weaponTable[weaponSlots[selectedSlot]][3]] == 0) {
                                selectedSlot++;
                                selectedSlot %= weaponSlots.length;
                            }
                            if (weaponSlots[selectedSlot] >= 0) {
                                selectWeapon(weaponSlots[selectedSlot]);
                                slotTimer = 16;
                            }
                        }
                        if (slotTimer > 0) {
                            slotTimer--;
                        }
                        // With no change for 16 ticks, the overlay blinks the choice for 4 ticks
                        // and then closes.
                        if (slotTimer == 0) {
                            equipPhase = 3;
                            slotTimer = 4;
                        }
                        break;
                    case 3:
                        if (slotTimer > 0) {
                            slotTimer--;
                        }
                        if (slotTimer == 0) {
                            equipPhase = 4;
                        }
                        break;
                    // Pressing the key again while it closes reopens it. Once every slot is at
                    // rest and the name is off screen, animations resume and the saved state
                    // returns.
                    case 4:
                        if (Keys.isPressed(1024)) {
                            equipPhase = 1;
                        }
                        for (int i = 0; i < hudSlotY.length; i++) {
                            int delta = hudSlotY[i] - slotRestY[i];
                            hudSlotY[i] -= delta * 2 / 3 + 1;
                            if (hudSlotY[i] <= slotRestY[i]) {
                                hudSlotY[i] = slotRestY[i];
                            } else {
                                done = false;
                            }
                        }
                        slotSlide = Gfx.approach(slotSlide, -235, 2, 3);
                        if (slotSlide != -235) {
                            done = false;
                        }
                        hudOffsetX = hudSlotY[2] - slotRestY[2];
                        if (done) {
                            Animation.setAllPaused(false);
                            equipPhase = 0;
                            state = resumeState;
                        }
                        break;
                    // The shop preview panel runs until updateShop reports it is finished.
                    case 5:
                        if (updateShop()) {
                            state = resumeState;
                            equipPhase = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Stopped states only allow turning and refill energy.
            case 5:
            case 6:
                updateMovement();
                energy += 32;
                if (energy >= 6144) {
                    energy = 6144;
                }
                break;
            case 7:
                if (animFire.finished) {
                    removable = true;
                    GameObject.gameOver();
                }
                break;
            case 9:
                chooseDest();
                steer();
                move();
                break;
            default:
                break;
        }
        // A weapon unlocked since the last tick opens its preview panel, and the current state is
        // kept for when the panel closes.
        if (pendingWeapon >= 0) {
            startShop(pendingWeapon);
            resumeState = state;
            state = 4;
            equipPhase = 5;
            pendingWeapon = -1;
        }
        if (state != 4) {
            int slot = weaponTable[weaponIndex][3];
            if (ammoCounts[slot] == 0 && !Cheats.infiniteAmmo) {
                pickWeapon();
                selectedSlot = 0;
                if (weaponSlots[selectedSlot] >= 0) {
                    selectWeapon(weaponSlots[selectedSlot]);
                }
            }
        }
        Tracker.update(posX, posY, GameObject.enemies);
        Compass.setAim(angle, weaponTable[weaponIndex][0]);
    }

    /**
     * Starts a targeting pass before the considerTarget calls. Both cooldowns tick here, so how
     * often this runs sets fire and melee timing.
     */
    public final void resetTargeting() {
        if (fireCooldown > 0) {
            fireCooldown -= 64;
        }
        if (meleeCooldown > 0) {
            meleeCooldown--;
        }
        target = null;
        nearestDist = Integer.MAX_VALUE;
        nearestScore = 0;
        meleeHit = false;
    }

    /**
     * Skips candidates outside the aim wedge or out of reach. Close melee targets are struck at
     * once when energy, cooldown and a squared distance of at most 900 allow it, except with
     * body-row 2 weapons. Those weapons instead hit every candidate in the wedge directly. Other
     * weapons keep the candidate with the highest distance bonus plus priority.
     */
    public final void considerTarget(GameObject candidate) {
        if (candidate == null) {
            return;
        }
        if (canAct()) {
            int dist = distanceSquared(candidate);
            if (canStrike(candidate, dist) && StageMap.canReach(posX, posY, candidate)) {
                if (energy >= 768 && candidate.isMeleeTarget() && meleeCooldown == 0 && dist <= 900
                        && weaponTable[weaponIndex][4] != 2) {
                    attackState = 3;
                    candidate.receiveHit(128, this);
                    animFire.restart();
                    target = null;
                    meleeCooldown = 5;
                    fireCooldown = 320;
                    if (!godMode || !unlockAllOptions) {
                        energy -= 768;
                    }
                    return;
                }
                if (fireCooldown <= 0) {
                    if (weaponTable[weaponIndex][4] == 2) {
                        candidate.receiveHit(weaponTable[weaponIndex][2], this);
                        meleeHit = true;
                        return;
                    }
                    // Closer targets score higher: the first band the squared distance fits under
                    // gives the bonus (800 -> 8, 10000 -> 2); above 25600 gives 0.
                    int bonus = 0;
                    if (dist <= distanceBonuses[distanceBonuses.length - 1][0]) {
                        for (int i = 0; i < distanceBonuses.length; i++) {
                            if (dist <= distanceBonuses[i][0]) {
                                bonus = distanceBonuses[i][1];
                                break;
                            }
                        }
                    } else {
                        bonus = 0;
                    }
                    // On equal scores the closer candidate wins. For example, squared distance 800
                    // with priority 1 and 3000 with priority 4 both score 9, so the first is kept.
                    int score;
                    if ((score = bonus + candidate.priority()) > nearestScore) {
                        target = candidate;
                        nearestDist = dist;
                        nearestScore = score;
                        return;
                    }
                    if (score == nearestScore && dist < nearestDist) {
                        nearestDist = dist;
                        target = candidate;
                    }
                }
            }
        }
    }

    /**
     * Acts on the result of the targeting pass. If anything was hit, one round of the weapon's
     * ammo type is spent. Body row 4 then explodes at the target with area damage and a screen
     * shake, and the others hit directly and show the tracer. The weapon delay is then added to
     * fireCooldown, and the recoil pose and muzzle flash start.
     */
    public final void fire() {
        if (fireCooldown > 0) {
            return;
        }
        if (!canAct()) {
            return;
        }
        if (meleeHit || target != null) {
            int slot = weaponTable[weaponIndex][3];
            // A count of -1 (the endless type) fails the > 0 test and is never decremented.
            if (!Cheats.infiniteAmmo && ammoCounts[slot] > 0) {
                ammoCounts[slot]--;
            }
            ammoFlash = 1;
            ammoDisplay.restart();
        }
        if (target != null) {
            switch (weaponTable[weaponIndex][4]) {
                case 4:
                    Effects.spawn(GameObject.explosionSheet, 0, target.posX >> 6, target.posY >> 6, 0);
                    StageMap.triggerShake();
                    GameObject.explode(target.posX, target.posY, weaponTable[weaponIndex][2], this);
                    break;
                default:
                    target.receiveHit(weaponTable[weaponIndex][2], this);
                    aimLineVisible = true;
                    computeAimLine();
                    break;
            }
        }
        if (meleeHit || target != null) {
            fireCooldown += weaponTable[weaponIndex][1];
            attackState = 1;
            attackFrames = attackFrameCounts[weaponTable[weaponIndex][4]];
            animBack.restart();
            animAimBody.setAction(1 + Creature.directionFrames[facingIndex]);
            // Facings 5..7 draw the muzzle frame with transform 2, and the others with none.
            animAimBody.setTransform(facingIndex > 4 ? 2 : 0);
            animAimBody.restart();
            target = null;
            if (burstCounter > 0) {
                burstCounter--;
            }
            if (burstCounter == 0) {
                burstCounter = 4;
            }
        }
    }

    /**
     * && binds tighter than ||, so the first test needs both cooldowns active. The player also
     * cannot act during a flinch, attackState 4 or the out-of-energy pose, or in states 2, 3, 7 or
     * 9.
     */
    private boolean canAct() {
        if (fireCooldown > 0 && meleeCooldown != 0 || attackState == 4 || attackState == 2 || isFiring()
                || state == 2 || state == 7 || state == 3 || state == 9) {
            return false;
        }
        return true;
    }

    /**
     * The tracer starts 20 pixels above the feet and aims at the target's depth point. Along the
     * axis with the larger delta it is cut to run from 30 to 50 pixels out, or to the target if
     * closer. For example, dx 100 gives x from +30 to +50, with y taken from the line at those x
     * values. If neither delta exceeds 30, it spans the full gap.
     */
    private void computeAimLine() {
        aimStartX = posX >> 6;
        aimStartY = (posY >> 6) - 20;
        aimEndX = target.posX >> 6;
        aimEndY = target.getDepth() >> 6;
        int dx = aimEndX - aimStartX;
        int dy = aimEndY - aimStartY;
        LinearEquation line = new LinearEquation(0, 0, dx, dy);
        int sx = aimStartX;
        int sy = aimStartY;
        // clip the tracer to a short segment starting 30px away from the player
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > 30) {
            if (dx > 0) {
                aimStartX = sx + 30;
                aimStartY = sy + line.yAt(30);
                if (50 < dx) {
                    aimEndX = sx + 50;
                    aimEndY = sy + line.yAt(50);
                    return;
                }
                aimEndX = sx + dx;
                aimEndY = sy + line.yAt(dx);
                return;
            }
            aimStartX = sx - 30;
            aimStartY = sy + line.yAt(-30);
            if (-50 > dx) {
                aimEndX = sx - 50;
                aimEndY = sy + line.yAt(-50);
                return;
            }
            aimEndX = sx + dx;
            aimEndY = sy + line.yAt(dx);
            return;
        }
        if (Math.abs(dx) <= Math.abs(dy) && Math.abs(dy) > 30) {
            if (dy > 0) {
                aimStartY += 30;
                aimStartX += line.xAt(30);
                if (50 < dy) {
                    aimEndY = sy + 50;
                    aimEndX = sx + line.xAt(50);
                    return;
                }
                aimEndY = sy + dy;
                aimEndX = sx + line.xAt(dy);
                return;
            }
            aimStartY -= 30;
            aimStartX -= line.xAt(30);
            if (-50 > dy) {
                aimEndY = sy - 50;
                aimEndX = sx + line.xAt(-50);
                return;
            }
            aimEndY = sy + dy;
            aimEndX = sx + line.xAt(dy);
        }
    }

    /**
     * Tests the target's depth coordinate rather than its y position.
     */
    private boolean canStrike(GameObject other, int dist) {
        return isAimClear(other.posX, other.getDepth(), dist);
    }

    /**
     * Checks whether a point lies inside the aim wedge. dy points up and is measured from 1280,
     * which is 20 pixels in 6-bit fixed point, above the feet. The wedge runs from
     * angle-halfSpread for aimSpread+2*halfSpread degrees. For example, angle 30, spread 40 and
     * squared distance 2000 give halfSpread 15, so a1 = 15 and a2 = 85. Each edge is a line
     * through the origin with slope 16*tan. An edge at 90 or 270 has no slope, so the line x = 0
     * is used instead.
     */
    private boolean isAimClear(int tx, int ty, int dist) {
        int dx = tx - posX;
        int dy = posY - 1280 - ty;
        int halfSpread = 5;
        if (dist <= halfSpreadTable[halfSpreadTable.length - 1][0]) {
            for (int i = 0; i < halfSpreadTable.length; i++) {
                if (dist <= halfSpreadTable[i][0]) {
                    halfSpread = halfSpreadTable[i][1];
                    break;
                }
            }
        }
        int lo = angle - halfSpread;
        int hi = aimSpread + halfSpread * 2;
        lo += 360;
        int a1;
        int a2 = ((a1 = lo % 360) + hi) % 360;
        if (a1 != 90 && a1 != 270) {
            if (a2 != 90 && a2 != 270) {
                int slopeA = Gfx.sin(a1) * 16 / Gfx.cos(a1);
                int slopeB = Gfx.sin(a2) * 16 / Gfx.cos(a2);
                lineA.set(slopeA, -16, 0);
                lineB.set(slopeB, -16, 0);
                // The sides of the edge lines are swapped when an edge points backward (90..270),
                // so that the point must lie between the two edges and not in the reflected wedge.
                // isAbove/isBelow name screen sides (y down), while dy here points up.
                if ((isBackFacing(a1) && lineA.isAbove(dx, dy) || !isBackFacing(a1) && lineA.isBelow(dx, dy))
                        && (isBackFacing(a2) && lineB.isBelow(dx, dy) || !isBackFacing(a2) && lineB.isAbove(dx, dy))) {
                    return true;
                }
            } else {
                int slopeA = Gfx.sin(a1) * 16 / Gfx.cos(a1);
                lineA.set(slopeA, -16, 0);
                lineB.set(1, 0, 0);
                if ((a2 == 90 && lineB.isXAtMost(dx, dy) || a2 == 270 && lineB.isXAtLeast(dx, dy))
                        && (isBackFacing(a1) && lineA.isAbove(dx, dy) || !isBackFacing(a1) && lineA.isBelow(dx, dy))) {
                    return true;
                }
            }
        } else {
            int slopeB = Gfx.sin(a2) * 16 / Gfx.cos(a2);
            lineA.set(1, 0, 0);
            lineB.set(slopeB, -16, 0);
            if ((a1 == 90 && lineA.isXAtLeast(dx, dy) || a1 == 270 && lineA.isXAtMost(dx, dy))
                    && (isBackFacing(a2) && lineB.isBelow(dx, dy) || !isBackFacing(a2) && lineB.isAbove(dx, dy))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for 90..270 inclusive, where an edge points toward negative x.
     */
    private static boolean isBackFacing(int deg) {
        int normalized;
        if ((normalized = deg % 360) >= 90 && normalized <= 270) {
            return true;
        }
        return false;
    }

    /**
     * Shifts angle by half the width change so the wedge centre stays put. For example, going from
     * spread 40 to 60 lowers angle by 10. A switch also charges half the new weapon's fire delay.
     */
    private void selectWeapon(int w) {
        if (w < 0 && w >= 16) {
            return;
        }
        if (weaponIndex != w) {
            angle -= weaponTable[w][0] - aimSpread >> 1;
            angle = (angle + 360) % 360;
            aimSpread = weaponTable[w][0];
            weaponIndex = (byte) w;
            fireCooldown = weaponTable[weaponIndex][1] >> 1;
        }
    }

    /**
     * Starts a scripted hold. It stores goal value for slot kind, stops the player and holds it in
     * state 1, or makes 1 the resume state while in state 3. It records the start position for
     * setRecoil. Kinds 0 and 1 keep the callback, and kind 1 also waits on the boss HP goal.
     */
    public final void beginEvent(byte kind, int value, Conversation callback) {
        killTimers[kind] = value;
        setSpeedLevel((byte) 0);
        if (state == 3) {
            resumeState = 1;
        } else {
            state = 1;
        }
        dying = true;
        deathTimer = 0;
        startX = posX;
        startY = posY;
        if (kind == 0) {
            deathCallback = callback;
            return;
        }
        if (kind == 1) {
            deathPending = true;
            deathCallback = callback;
        }
    }

    private void setSpeedLevel(byte level) {
        speedLevel = level;
        speed = moveSpeeds[speedLevel];
    }

    public final void onKilled(GameObject victim) {
        onKilledTarget(victim, true);
    }

    /**
     * Counts a kill toward the kill goal only when the victim belongs to the callback's group.
     * Only countStreak decides whether the streak is fed.
     */
    public final void onKilledTarget(GameObject victim, boolean countStreak) {
        if (killTimers[0] > 0 && victim.group == deathCallback) {
            killTimers[0]--;
            System.out.println("kill one now killTimeParam is " + killTimers[0]);
        }
        if (countStreak) {
            addStreakKill();
        }
    }

    public final void onPickupCollected() {
        if (killTimers[2] > 0) {
            killTimers[2]--;
        }
    }

    public final void tickHitTimer() {
        if (killTimers[3] > 0) {
            killTimers[3]--;
        }
    }

    /**
     * Once every goal is met (enough kills, the boss gone or at or below the HP goal, enough
     * pickups, the hit timer at 0), the callback resumes once. 16 ticks later the hold ends at
     * walk speed in state 0.
     */
    private void updateDeath() {
        if (!dying) {
            return;
        }
        if (deathTimer == 0 && killTimers[0] <= 0
                && (!deathPending || GameObject.boss == null || GameObject.boss.hp >> 6 <= killTimers[1])
                && killTimers[2] <= 0 && killTimers[3] <= 0) {
            deathTimer = 16;
            deathPending = false;
            if (deathCallback != null) {
                deathCallback.proceed();
                deathCallback = null;
            }
        }
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer == 0) {
                setSpeedLevel((byte) 1);
                dying = false;
                state = 0;
            }
        }
    }

    /**
     * With a negative second argument, it switches straight to path b1 when b1 is valid and
     * different, restarting at step -1. Otherwise the branch is handed to Difficulty.
     */
    public final void navigate(byte b1, byte b2, byte b3, byte b4) {
        if (b2 < 0) {
            if (b1 >= 0 && path != b1) {
                path = b1;
                pathStep = -1;
                return;
            }
        } else {
            Difficulty.addBranch(b3, b4, path, b1, b2);
        }
    }

    /**
     * The first call ends the intro walk. At the last step of a path, control moves to
     * Difficulty.nextPath when it differs. Reaching unhideStep shows the player again.
     */
    public final void checkPendingInput() {
        if (state == 9) {
            takeControl();
        }
        byte nextPath;
        if (pathStep == Difficulty.pathLength(path) - 1 && (nextPath = Difficulty.nextPath()) >= 0 && path != nextPath) {
            path = nextPath;
            pathStep = -1;
        }
        if (hidden && pathStep == unhideStep) {
            hidden = false;
            Compass.setVisible(true);
            unhideStep = -100;
        }
    }

    /**
     * Difficulty 0 lowers and difficulty 2 raises positive damage by one 64-point cell, with a
     * floor of 64. For example, 100 on difficulty 0 becomes 36 and then 64. Zero or negative
     * damage is left as is. A fatal hit starts the death pose; any other hit, including one when
     * hp is already gone, flashes the compass, spawns a hit effect and flinches.
     */
    public final void receiveHit(int damage, GameObject attacker) {
        if (hp > 0) {
            if (damage > 0) {
                switch (GameObject.difficulty) {
                    case 0:
                        damage -= 64;
                        break;
                    case 2:
                        damage += 64;
                        break;
                    default:
                        break;
                }
                if (damage < 64) {
                    damage = 64;
                }
            }
            if (!Cheats.invincible) {
                hp -= damage;
            }
            hitCount++;
            if (displayedHp != hp) {
                hpBarFlash = 3;
            }
            if (hp <= 0) {
                state = 7;
                dead = true;
                Compass.setVisible(false);
                attackState = 8;
                return;
            }
        }
        // Any hit, fatal or not past this point, slows turning for 42 ticks (turnStep 10 instead
        // of 15) and flinches the body.
        flashFrames = 42;
        Compass.startFlash();
        Effects.spawn(GameObject.hitSheet, 0, posX >> 6, (posY >> 6) - 5, 0);
        // Does not flinch during melee cooldown, and does not restart a flinch already shown.
        if (meleeCooldown == 0 && attackState != 2) {
            attackState = 2;
        }
    }

    /**
     * amount is in whole cells. For example, heal(2) adds 128, capped at 768.
     */
    public final void heal(int amount) {
        hp += amount << 6;
        if (hp > 768) {
            hp = 768;
        }
        hpBarFlash = 3;
    }

    /**
     * Refills one ammo type to its default. Out-of-range indexes or a null array are ignored.
     */
    public static void resetAmmo(int index) {
        if (ammoCounts != null && index >= 0 && index < ammoCounts.length) {
            ammoCounts[index] = defaultAmmo[index];
        }
    }

    /**
     * Outside stage 15, a new weapon is inserted into the sorted owned list and queued for its
     * preview. For example, unlocking 5 into {0,3,9} gives {0,3,5,9}. It then fills the first
     * empty slot unless it meets the weapon first, and refills that ammo type. In stage 15 only
     * the online slots change, and the preview is always queued.
     */
    public static void unlockWeapon(int weaponId) {
        if (!StageMap.isStage15()) {
            boolean isNew = !isOwned(weaponId);
            if (isNew) {
                // insert keeping the owned list sorted
                byte[] grown = new byte[ownedWeapons.length + 1];
                boolean inserted = false;
                for (int i = 0; i < grown.length; i++) {
                    if (!inserted) {
                        if (i < ownedWeapons.length && weaponId >= ownedWeapons[i]) {
                            grown[i] = ownedWeapons[i];
                        } else {
                            grown[i] = (byte) weaponId;
                            inserted = true;
                        }
                    } else {
                        grown[i] = ownedWeapons[i - 1];
                    }
                }
                ownedWeapons = grown;
                pendingWeapon = weaponId;
            }
            for (int i = 0; i < equippedWeapons.length; i++) {
                if (equippedWeapons[i] == -1) {
                    equippedWeapons[i] = (byte) weaponId;
                    break;
                }
                if (equippedWeapons[i] == weaponId) {
                    break;
                }
            }
            resetAmmo(weaponTable[weaponId][3]);
            return;
        }
        pendingWeapon = weaponId;
        for (int i = 0; i < equippedWeaponsOnline.length; i++) {
            if (equippedWeaponsOnline[i] == -1) {
                equippedWeaponsOnline[i] = (byte) weaponId;
                return;
            }
            if (equippedWeaponsOnline[i] == weaponId) {
                return;
            }
        }
    }

    public static boolean isOwned(int weaponId) {
        boolean found = false;
        for (int i = 0; i < ownedWeapons.length; i++) {
            if (ownedWeapons[i] == weaponId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True for the out-of-energy poses 5, 6, 7 and 9.
     */
    private boolean isFiring() {
        if (attackState != 5 && attackState != 6 && attackState != 7 && attackState != 9) {
            return false;
        }
        return true;
    }

    /**
     * Static HUD images load once. The animations are per instance, and the digit and streak
     * animations start paused on fixed frames.
     */
    private void loadImages() {
        if (hudImages == null) {
            hudImages = new Image[hudImagePaths.length];
            for (int i = 0; i < hudImagePaths.length; i++) {
                try {
                    hudImages[i] = Image.createImage(hudImagePaths[i]);
                } catch (Exception e) {}
            }
        }
        hudAnims = new SpriteSheet[hudAnimPaths.length];
        for (int i = 0; i < hudAnimPaths.length; i++) {
            try {
                hudAnims[i] = new SpriteSheet(hudAnimPaths[i]);
            } catch (Exception e) {}
        }
        if (numberFont == null) {
            numberFont = new SpriteSheet("/ui/number");
        }
        ammoDigits = new Animation[3];
        for (int i = 0; i < 3; i++) {
            ammoDigits[i] = numberFont.newAnimation();
        }
        ammoDisplay = hudAnims[0].newAnimation();
        ammoAltDisplay = hudAnims[1].newAnimation();
        ammoDigit0 = numberFont.newAnimation();
        ammoDigit0.playing = false;
        comboDigits = new Animation[7];
        for (int i = 0; i < comboDigits.length; i++) {
            comboDigits[i] = hudAnims[2].newAnimation();
        }
        comboIcon = hudAnims[2].newAnimation();
        comboDisplay = hudAnims[2].newAnimation();
        comboDisplay.playing = false;
        comboDisplay.setAction(streakLevel + 7);
        hudAnims[2].createAnimation(3, false, 0);
    }

    /**
     * HP cells: min(displayedHp, hp) rounded up to whole cells. For example, hp 300 gives
     * (300+63)>>6 = 5. The gap between displayedHp and hp is drawn as flashing cells for
     * hpBarFlash frames, after which the bar catches up. The energy image is clipped to width
     * energy/6144 from the right. Slots are drawn from 2 down to 0, so slot 0 ends up on top.
     */
    public final void paintHud(Graphics g) {
        if (Mission.isHudHidden()) {
            return;
        }
        g.drawImage(hudImages[0], 56 + hudOffsetX, Gfx.scale(Constants.screenHeight), 36);
        int fullCells = (displayedHp > hp ? hp : displayedHp) + 64 - 1 >> 6;
        int deltaCells = Math.abs(displayedHp - hp) >> 6;
        for (int i = 0; i < fullCells; i++) {
            Gfx.drawRegion(g, hudImages[2], 0, 0, 9, 4, 0, hudX1 - 6 * i + hudOffsetX, hudY1, 24);
        }
        if (displayedHp != hp) {
            if (hpBarFlash > 0) {
                for (int i = 0; i < deltaCells; i++) {
                    Gfx.drawRegion(g, hudImages[2], (4 - hpBarFlash) * 9, 0, 9, 4, 0,
                            hudX1 - 6 * (fullCells + i) + hudOffsetX, hudY1, 24);
                }
                hpBarFlash--;
            } else {
                displayedHp = hp;
            }
        }
        g.setClip(hudX2 - hudImages[3].getWidth() * energy / 6144 + hudOffsetX, hudY2, 235, hudImages[3].getHeight());
        g.drawImage(hudImages[3], hudX2 + hudOffsetX, hudY2, 24);
        Gfx.setClip(g, 0, 0, 235, Constants.screenHeight);
        // Drain plays effect 0 at the bar's edge and refill plays effect 1; an unchanged value
        // plays nothing.
        if (lastEnergy > energy) {
            ammoAltDisplay.paintAction(g, 0, hudX2 - hudImages[3].getWidth() * energy / 6144 + hudOffsetX, hudY2, true, 0);
        } else if (lastEnergy < energy) {
            ammoAltDisplay.paintAction(g, 1, hudX2 - hudImages[3].getWidth() * energy / 6144 + hudOffsetX, hudY2, true, 0);
        }
        lastEnergy = energy;
        // While the overlay is closed, slots 1 and 2 use the second frame row. While it is open,
        // only the selected slot does, and it blinks on odd slotTimer values during phase 3.
        for (int i = 2; i >= 0; i--) {
            if (equipPhase == 0) {
                if (i != 0) {
                    Gfx.drawRegion(g, hudImages[4], 0, 18, 74, 18, 0, -16 + hudSlotY[i], Gfx.scale(Constants.screenHeight), 36);
                } else {
                    Gfx.drawRegion(g, hudImages[4], 0, 0, 74, 18, 0, -16 + hudSlotY[i], Gfx.scale(Constants.screenHeight), 36);
                }
            } else if (selectedSlot == i && (slotTimer % 2 != 0 || equipPhase != 3)) {
                Gfx.drawRegion(g, hudImages[4], 0, 18, 74, 18, 0, -16 + hudSlotY[i], Gfx.scale(Constants.screenHeight), 36);
            } else {
                Gfx.drawRegion(g, hudImages[4], 0, 0, 74, 18, 0, -16 + hudSlotY[i], Gfx.scale(Constants.screenHeight), 36);
            }
            if (equipPhase > 0 && weaponSlots[i] >= 0) {
                int bodyRow = weaponTable[weaponSlots[i]][4];
                int slotAmmo = weaponTable[weaponSlots[i]][3];
                Gfx.drawRegion(g, hudImages[5], weaponSlots[i] == weaponIndex ? 24 : 0, 12 * bodyRow, 24, 12, 0,
                        hudSlotY[i], ammoRowY, 20);
                ammoDisplay.paintAction(g, slotAmmo + (weaponSlots[i] == weaponIndex ? 6 : 0), hudSlotY[i] + 24,
                        ammoRowY, false, 0);
                drawAmmoCount(ammoCounts[slotAmmo], weaponSlots[i] == weaponIndex, 10);
                for (int j = 0; j < 3; j++) {
                    ammoDigits[j].paint(g, hudSlotY[i] + 31 + 5 * j, ammoRowY);
                    // After the endless symbol (action 30 or 31) the other digits are not drawn.
                    if (ammoDigits[j].action == 31 || ammoDigits[j].action == 30) {
                        break;
                    }
                }
            }
        }
        if (equipPhase > 0) {
            drawWeaponName(g, weaponIndex, slotSlide + 117, Constants.screenHeight - 30, 33);
        } else if (weaponIndex >= 0) {
            int bodyRow = weaponTable[weaponIndex][4];
            int slotAmmo = weaponTable[weaponIndex][3];
            Gfx.drawRegion(g, hudImages[5], 24, 12 * bodyRow, 24, 12, 0, 0, ammoRowY, 20);
            ammoDisplay.paintAction(g, slotAmmo + 6 + (ammoFlash > 0 ? 6 : 0), 24, ammoRowY, false, 0);
            if (ammoDisplay.finished) {
                ammoFlash = 0;
            }
            drawAmmoCount(ammoCounts[slotAmmo], true, 20);
            for (int i = 0; i < 3; i++) {
                ammoDigits[i].paint(g, 31 + 5 * i, ammoRowY);
                if (ammoDigits[i].action == 31 || ammoDigits[i].action == 30) {
                    break;
                }
            }
        }
        drawComboBar(g);
        if (equipPhase == 5) {
            drawShop(g);
        }
        Gfx.drawImage(g, hudImages[7], 235, Constants.screenHeight, 40);
    }

    /**
     * Points weaponSlots at the slot set for this stage and selects the slot holding the current
     * weapon, or slot 0. It then opens the overlay, keeping the current state to return to.
     */
    private void pickWeapon() {
        selectedSlot = -1;
        if (!StageMap.isStage15()) {
            weaponSlots = equippedWeapons;
        } else {
            weaponSlots = equippedWeaponsOnline;
        }
        for (int i = 0; i < weaponSlots.length; i++) {
            if (weaponIndex == weaponSlots[i]) {
                selectedSlot = i;
                break;
            }
        }
        if (selectedSlot < 0) {
            selectedSlot = 0;
            if (weaponSlots[selectedSlot] >= 0) {
                selectWeapon(weaponSlots[selectedSlot]);
            }
        }
        resumeState = state;
        state = 4;
        equipPhase = 1;
    }

    /**
     * Sets the three digit animations. For example, 123 gives 1, 2, 3 and 7 gives 0, 0, 7, since
     * leading zeros are kept. baseFrame shifts to the highlighted digit set. A negative count
     * shows only the endless symbol in digit 0.
     */
    private void drawAmmoCount(int count, boolean highlight, int baseFrame) {
        if (count < 0) {
            // infinite ammo symbol
            ammoDigits[0].setAction(highlight ? 31 : 30);
            ammoDigits[0].playing = false;
            return;
        }
        int hundreds = count / 100;
        int tens = count % 100 / 10;
        int ones = count % 10;
        ammoDigits[0].setAction(hundreds + (highlight ? baseFrame : 0));
        ammoDigits[1].setAction(tens + (highlight ? baseFrame : 0));
        ammoDigits[2].setAction(ones + (highlight ? baseFrame : 0));
        ammoDigits[0].playing = false;
        ammoDigits[1].playing = false;
        ammoDigits[2].playing = false;
    }

    public final boolean isEquipping() {
        if (equipPhase > 0) {
            return true;
        }
        return false;
    }

    /**
     * When the window runs out, one point is lost. At 0 points the level drops by one with a full
     * 7 points, unless already at level 1. The window then restarts at the current level's length,
     * for example 16 ticks at level 3.
     */
    public final void tickStreak() {
        streakWindow--;
        if (streakWindow <= 0) {
            streakPoints--;
            if (streakPoints <= 0) {
                streakPoints = 0;
                if (streakLevel > 1) {
                    streakLevel--;
                    streakPoints = 7;
                    comboDisplay.setAction(16 + streakLevel);
                    comboDisplay.restart();
                }
            }
            streakWindow = streakDurations[streakLevel - 1];
        }
    }

    /**
     * After a level-change animation, the display goes back to the steady frame 7+level.
     */
    private void drawComboBar(Graphics g) {
        comboIcon.paintAction(g, streakPoints, 235, 0, false, 0);
        comboDisplay.paint(g, 235, 0);
        if (comboDisplay.finished) {
            comboDisplay.setAction(7 + streakLevel);
        }
    }

    /**
     * The 8th point raises the level and resets points to 0; at level 5 points stay at 7. Every
     * kill restarts the window.
     */
    private void addStreakKill() {
        streakPoints++;
        if (streakPoints > 7) {
            if (streakLevel < 5) {
                streakLevel++;
                streakPoints = 0;
                comboDisplay.setAction(11 + streakLevel);
                comboDisplay.restart();
            } else {
                streakPoints = 7;
            }
        }
        streakWindow = streakDurations[streakLevel - 1];
    }

    /**
     * Extends the window by half its full length, capped at full. At level 1, for example, that is
     * +12, up to 24.
     */
    public final void addStreakBonus() {
        streakWindow += streakDurations[streakLevel - 1] >> 1;
        if (streakWindow > streakDurations[streakLevel - 1]) {
            streakWindow = streakDurations[streakLevel - 1];
        }
    }

    /**
     * Raises the level without spending points. At level 5 it tops points up to 7 instead.
     */
    public final void raiseStreak() {
        if (streakLevel < 5) {
            streakLevel++;
            if (streakPoints == 0) {
                streakPoints = 1;
            }
            streakWindow = streakDurations[streakLevel - 1];
            comboDisplay.setAction(11 + streakLevel);
            comboDisplay.restart();
            return;
        }
        streakPoints = 7;
        streakWindow = streakDurations[streakLevel - 1];
    }

    public final int getX() {
        return posX >> 6;
    }

    /**
     * The target point for followers is 20 pixels above the feet.
     */
    public final int getY() {
        return (posY >> 6) - 20;
    }

    public final void halt() {
        state = 6;
        setSpeedLevel((byte) 0);
    }

    /**
     * Under control it just sets the recoil turn delay. While held it starts walking back at
     * sprint speed: to the start point, or to the current waypoint if already standing there.
     */
    public final void setRecoil(int recoil) {
        switch (state) {
            case 0:
                recoilTimer = recoil;
                return;
            case 1:
                state = 2;
                if (posX == startX && posY == startY) {
                    Camera spot;
                    if ((spot = Difficulty.waypoint(path, pathStep)) != null) {
                        destX = spot.x << 6;
                        destY = spot.y << 6;
                    }
                } else {
                    destX = startX;
                    destY = startY;
                }
                speed = moveSpeeds[2];
                break;
            default:
                break;
        }
    }

    public final boolean isReturning() {
        if (state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same choice of point as setRecoil. With no waypoint it aims at (0,0).
     */
    public final int angleToReturnPoint() {
        int tx = 0;
        int ty = 0;
        if (posX == startX && posY == startY) {
            Camera spot;
            if ((spot = Difficulty.waypoint(path, pathStep)) != null) {
                tx = spot.x << 6;
                ty = spot.y << 6;
            }
        } else {
            tx = startX;
            ty = startY;
        }
        return angleTo(tx, ty, 0);
    }

    public final void startStun() {
        stunTimer = 160;
    }

    /**
     * After the base load, the player faces the first waypoint of its path. The aim is set so the
     * wedge centre matches the leg facing: ((6 - facing + 8) % 8) * 45 - aimSpread/2, so facing 2
     * gives 180 minus half the spread. The camera follows a fixed point 20 pixels above that
     * waypoint until takeControl. Without a path the camera goes to the origin.
     */
    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);
        if (path >= 0) {
            Camera spot;
            if ((spot = Difficulty.waypoint(path, 0)) != null) {
                heading = angleTo(spot.x << 6, spot.y << 6, 0);
                facing = GameObject.directionOf(360 - heading);
                angle = (6 - facing + 8) % 8 * 45 - (aimSpread >> 1);
                Compass.setAim(angle, weaponTable[weaponIndex][0]);
                final int spotX = spot.x;
                final int spotY = spot.y - 20;
                StageMap.setFollowTarget(new Target() {
                    private final int targetX;
                    private final int targetY;

                    {
                        targetX = spotX;
                        targetY = spotY;
                    }

                    public final int getX() {
                        return targetX;
                    }

                    public final int getY() {
                        return targetY;
                    }
                });
                StageMap.resetCamera();
            }
            return;
        }
        StageMap.camera.x = 0;
        StageMap.camera.y = 0;
    }

    public final void faceTarget(GameObject other) {
        if (other == null) {
            return;
        }
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        // Only the body direction turns; angle and the leg facing stay.
        facingIndex = GameObject.directionOf(360 - Gfx.atan2(dy, dx));
    }

    /**
     * Turn input: during a hit's flash frames the turn step is 10 instead of 15.
     */
    private void updateMovement() {
        if (flashFrames > 0) {
            flashFrames--;
            turnStep = 10;
        } else {
            turnStep = 15;
        }
        if (!hidden) {
            if (stunTimer > 0) {
                stunTimer--;
            }
            // while stunned the turn direction is reversed
            if (Keys.held(Keys.LEFT)) {
                // While stunned (stunTimer > 0) turning is reversed. FIRE turns the player around.
                angle += stunTimer > 0 ? -turnStep : turnStep;
            }
            if (Keys.held(Keys.RIGHT)) {
                angle -= stunTimer > 0 ? -turnStep : turnStep;
            }
            if (Keys.isPressed(Keys.FIRE)) {
                angle += 180;
            }
            // Wraps into 0..359; for example, -10 becomes 350.
            angle = (angle + 360) % 360;
        }
        // This key opens the weapon overlay even while hidden.
        if (Keys.isPressed(1024)) {
            pickWeapon();
        }
    }

    /**
     * UP raises speed up to sprint. DOWN lowers it only to walk, so keys never bring the player to
     * a stop.
     */
    private void handleInput() {
        if (Keys.isPressed(Keys.UP) && speedLevel < moveSpeeds.length - 1) {
            speedLevel++;
            setSpeedLevel(speedLevel);
        }
        if (Keys.isPressed(Keys.DOWN) && speedLevel > 1) {
            speedLevel--;
            setSpeedLevel(speedLevel);
        }
        if (Keys.isPressed(2048)) {
            Difficulty.toggle();
        }
    }

    /**
     * Same slot lookup as pickWeapon, without opening the overlay.
     */
    public final void refreshWeaponSlots() {
        selectedSlot = -1;
        if (!StageMap.isStage15()) {
            weaponSlots = equippedWeapons;
        } else {
            weaponSlots = equippedWeaponsOnline;
        }
        for (int i = 0; i < weaponSlots.length; i++) {
            if (weaponIndex == weaponSlots[i]) {
                selectedSlot = i;
                break;
            }
        }
        if (selectedSlot < 0) {
            selectedSlot = 0;
            if (weaponSlots[selectedSlot] >= 0) {
                selectWeapon(weaponSlots[selectedSlot]);
            }
        }
    }

    public final void addScore(int amount) {
        addScore(amount, true);
    }

    /**
     * Adds score. For example, 100 at streak level 3 with a rate of 10
     * gives 100*3*10/10 = 300. Division happens last so small amounts are not lost early.
     */
    public final void addScore(int amount, boolean multiply) {
        int gain;
        if (multiply) {
            gain = amount * streakLevel * GameObject.scoreRates[GameObject.difficulty] / 10;
        } else {
            gain = amount * GameObject.scoreRates[GameObject.difficulty] / 10;
        }
        scoreGain += gain;
    }

    /**
     * Restarts the results sequence and stops the sound.
     */
    public final void beginResults() {
        resultPhase = 0;
        GameScreen.snd.stop(true);
    }

    /**
     * Step 0 works out the bonuses once. With no hits the bonus is 5000, 1..5 hits give 2000,
     * 6..10 give 1000 and more give 500, and death gives 0. Dying negates score and bonus, so they
     * are subtracted from the total and a failure is counted. Fast mode adds to bestScore instead.
     * Steps 1..3 wait and slide the rows to x 77. Step 4 pays earnedTotal/1000 coins; for example,
     * 12000 + 2000 gives 14. Step 5 counts rows 0 and 1 toward 0 (their targets are never set) and
     * row 2 toward the new total.
     */
    public final void paintResults(Graphics g) {
        if (resultTimer > 0) {
            resultTimer--;
        }
        if (resultPhase != 0 && resultPhase != 1) {
            drawResultRow(g, dead ? (byte) 1 : (byte) 2, 117, 24, 17);
        }
        boolean done = true;
        switch (resultPhase) {
            case 0:
                resultTimer = 20;
                animOffsets[0] = -128;
                animOffsets[1] = 312;
                animOffsets[2] = -128;
                animOffsets[3] = 312;
                resultPhase = 1;
                if (soundOn && victory) {
                    stageBonus += 1000;
                }
                if (dead) {
                    timeBonus = 0;
                } else if (hitCount < 1) {
                    timeBonus += 5000;
                } else if (hitCount < 6) {
                    timeBonus += 2000;
                } else if (hitCount < 11) {
                    timeBonus += 1000;
                } else {
                    timeBonus += 500;
                }
                resultValues[0] = scoreGain;
                resultValues[1] = timeBonus;
                resultValues[2] = GameObject.fastMode ? bestScore : totalScore;
                if (dead) {
                    for (int i = 0; i < 2; i++) {
                        resultValues[i] *= -1;
                    }
                }
                if (GameObject.fastMode) {
                    for (int i = 0; i < 2; i++) {
                        bestScore += resultValues[i];
                    }
                    if (bestScore < 0) {
                        bestScore = 0;
                    }
                    resultTargets[2] = bestScore;
                } else {
                    for (int i = 0; i < 2; i++) {
                        totalScore += resultValues[i];
                    }
                    if (totalScore < 0) {
                        totalScore = 0;
                    }
                    if (totalScore > 999999) {
                        totalScore = 999999;
                    }
                    resultTargets[2] = totalScore;
                    if (dead) {
                        failCount++;
                    }
                }
                earnedTotal = 0;
                if (!dead) {
                    for (int i = 0; i < 2; i++) {
                        earnedTotal += resultValues[i];
                    }
                }
                break;
            case 1:
                if (resultTimer == 0) {
                    resultPhase = 2;
                    resultTimer = 15;
                }
                break;
            case 2:
                if (resultTimer == 0) {
                    resultPhase = 3;
                }
                break;
            case 3:
                for (int i = 0; i < resultRowIds.length; i++) {
                    drawResultRowItem(g, i, animOffsets[i], resultRowYs[i]);
                    animOffsets[i] = Gfx.approach(animOffsets[i], 77, 2, 3);
                    if (animOffsets[i] != 77) {
                        done = false;
                    }
                }
                if (done) {
                    resultPhase = 4;
                    resultTimer = 15;
                }
                break;
            case 4:
                if (resultTimer == 0) {
                    resultPhase = 5;
                    addCoins(earnedTotal / 1000);
                }
                for (int i = 0; i < resultRowIds.length; i++) {
                    drawResultRowItem(g, i, animOffsets[i], resultRowYs[i]);
                }
                break;
            case 5:
                for (int i = 0; i < resultRowIds.length; i++) {
                    drawResultRowItem(g, i, animOffsets[i], resultRowYs[i]);
                    resultValues[i] = Gfx.approach(resultValues[i], resultTargets[i], 1, 3);
                    if (resultValues[i] != resultTargets[i]) {
                        done = false;
                    }
                }
                if (done) {
                    resultPhase = 6;
                }
                break;
            case 6:
                for (int i = 0; i < resultRowIds.length; i++) {
                    drawResultRowItem(g, i, animOffsets[i], resultRowYs[i]);
                }
                break;
            default:
                break;
        }
        if (resultPhase >= 3) {
            drawCoins(g);
        }
    }

    public final boolean isResultDone() {
        if (resultPhase == 6) {
            return true;
        }
        return false;
    }

    private static void drawResultRow(Graphics g, byte labelIndex, int x, int y, int anchor) {
        Gfx.drawBorderedString(g, resultLabels[labelIndex], x, y, anchor, 0xFF0000, 0);
    }

    /**
     * Number drawn 65 to the right of the label, with 7 digits.
     */
    private void drawResultRowItem(Graphics g, int i, int x, int y) {
        GameScreen.drawLabel(g, resultRowIds[i], x, y);
        x += 65;
        GameScreen.drawNumber(g, resultValues[i], x, y, 7);
    }

    /**
     * Loads equip screen images once, and sizes layoutRects, which startShop and drawStatLine
     * need.
     */
    public static void loadEquipAssets() {
        equipMode = 0;
        layoutRects = new int[equipImagePaths.length][2];
        try {
            if (equipImage == null) {
                equipImage = Image.createImage("/equip_image.png");
            }
            if (bulletIcon == null) {
                bulletIcon = Image.createImage("/ui/bullet_icon.png");
            }
        } catch (Exception e) {}
        loadNumberAssets();
    }

    /**
     * Call before updateEquip. It takes the backup used for change detection and builds the list
     * for slot 0.
     */
    public static void resetEquip() {
        equipCursor = 0;
        equipMode = 0;
        shopList = ownedWeapons;
        equippedBackup = new byte[equippedWeapons.length];
        for (int i = 0; i < equippedWeapons.length; i++) {
            equippedBackup[i] = equippedWeapons[i];
        }
        rebuildShopList();
    }

    /**
     * Mode 0 sets up. Mode 5 moves between the three slots with wrapping, enters the list on
     * confirm, and leaves (saving only if a slot changed) on key 262144, returning true. Mode 6
     * moves over a 3-column grid, wrapping within the row or column and skipping cells past the
     * end of the list. Confirm assigns the chosen id to the slot.
     */
    public static boolean updateEquip() {
        switch (equipMode) {
            case 0:
                previewWeapon = equippedWeapons[equipCursor];
                equipMode = 5;
                break;
            case 5:
                if (Keys.isPressed(Keys.LEFT)) {
                    equipCursor--;
                    equipCursor += equippedWeapons.length;
                    equipCursor %= equippedWeapons.length;
                    GameScreen.setArrowState((byte) 2);
                    rebuildShopList();
                }
                if (Keys.isPressed(Keys.RIGHT)) {
                    equipCursor++;
                    equipCursor += equippedWeapons.length;
                    equipCursor %= equippedWeapons.length;
                    GameScreen.setArrowState((byte) 3);
                    rebuildShopList();
                }
                if (Keys.isPressed(Keys.FIRE | 0x20000)) {
                    equipMode = 6;
                    shopCursor = 0;
                }
                previewWeapon = equippedWeapons[equipCursor];
                if (Keys.isPressed(262144)) {
                    boolean changed = false;
                    for (int i = 0; i < equippedWeapons.length; i++) {
                        if (equippedBackup[i] != equippedWeapons[i]) {
                            changed = true;
                            break;
                        }
                    }
                    if (changed) {
                        saveEquipState();
                    }
                    return true;
                }
                break;
            case 6:
                if (Keys.isPressed(Keys.LEFT)) {
                    int col = shopCursor % 3;
                    int row = shopCursor / 3;
                    do {
                        col -= 1;
                        col += 3;
                        col %= 3;
                        shopCursor = col + row * 3;
                    } while (shopCursor < 0 || shopCursor >= shopList.length);
                    GameScreen.setArrowState((byte) 2);
                }
                if (Keys.isPressed(Keys.RIGHT)) {
                    int col = shopCursor % 3;
                    int row = shopCursor / 3;
                    do {
                        col += 1;
                        col += 3;
                        col %= 3;
                        shopCursor = col + row * 3;
                    } while (shopCursor < 0 || shopCursor >= shopList.length);
                    GameScreen.setArrowState((byte) 3);
                }
                if (Keys.isPressed(Keys.UP)) {
                    int col = shopCursor % 3;
                    int row = shopCursor / 3;
                    if ((shopList.length + 3 - 1) / 3 < 1) {
                        break;
                    }
                    do {
                        row -= 1;
                        // Rows = ceil(length/3). For example, with 7 entries (3 rows), DOWN from
                        // index 4 tries 7, which is past the end, and wraps to 1.
                        row = (row + (shopList.length + 3 - 1) / 3) % ((shopList.length + 3 - 1) / 3);
                        shopCursor = col + row * 3;
                    } while (shopCursor < 0 || shopCursor >= shopList.length);
                    GameScreen.setArrowState((byte) 0);
                }
                if (Keys.isPressed(Keys.DOWN)) {
                    int col = shopCursor % 3;
                    int row = shopCursor / 3;
                    if ((shopList.length + 3 - 1) / 3 < 1) {
                        break;
                    }
                    do {
                        row += 1;
                        row = (row + (shopList.length + 3 - 1) / 3) % ((shopList.length + 3 - 1) / 3);
                        shopCursor = col + row * 3;
                    } while (shopCursor < 0 || shopCursor >= shopList.length);
                    GameScreen.setArrowState((byte) 1);
                }
                if (Keys.isPressed(Keys.FIRE | 0x20000)) {
                    equipMode = 5;
                    // Choosing the leading -1 entry empties the slot.
                    equippedWeapons[equipCursor] = shopList[shopCursor];
                    rebuildShopList();
                }
                if (Keys.isPressed(262144)) {
                    equipMode = 5;
                }
                previewWeapon = shopList[shopCursor];
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws four panels: equipped slots with the cursor, a 3x4 grid of shopList, current against
     * default ammo for types 1..4, and stat text for previewWeapon. Stage 15 shows savedAmmo
     * rather than the live counts.
     */
    public static void drawEquip(Graphics g) {
        if (panelRects[0][1] > Constants.lineHeight) {
            GameScreen.drawLabel(g, 30, 117, 12);
        }
        g.setColor(0);
        for (int i = 0; i < panelRects.length; i++) {
            g.fillRect(panelRects[i][0], panelRects[i][1], panelRects[i][2], panelRects[i][3]);
        }
        g.setColor(330311);
        g.fillRect(panelRects[0][0] + 3, panelRects[0][1] + 5, panelRects[0][2] - 5, panelRects[0][3] - 10);
        for (int i = 0; i < 3; i++) {
            if (i == equipCursor) {
                g.setColor(14512);
                g.fillRect(panelRects[0][0] + 3 + 24 * i, panelRects[0][1] + 3, 23, 23);
            }
            drawEquipIcon(g, (int) equippedWeapons[i], panelRects[0][0] + 3 + 24 * i, panelRects[0][1] + 5, 20);
            g.setColor(4210752);
            g.drawRect(panelRects[0][0] + 3 + 24 * i, panelRects[0][1] + 3, 23, 23);
        }
        for (int i = 0; i < shopList.length; i++) {
            if (i == shopCursor && equipMode == 6) {
                g.setColor(14512);
                g.fillRect(panelRects[1][0] + 3 + 24 * (i % 3), panelRects[1][1] + 3 + 24 * (i / 3), 23, 23);
            }
            drawEquipIcon(g, (int) shopList[i], panelRects[1][0] + 3 + 24 * (i % 3),
                    panelRects[1][1] + 5 + 24 * (i / 3), 20);
        }
        g.setColor(4210752);
        for (int i = 0; i < 12; i++) {
            g.drawRect(panelRects[1][0] + 3 + 24 * (i % 3), panelRects[1][1] + 3 + 24 * (i / 3), 23, 23);
        }
        g.setColor(5384499);
        g.fillRect(panelRects[2][0], panelRects[2][1], panelRects[2][2], panelRects[2][3]);
        g.setColor(4210752);
        g.drawLine(panelRects[2][0], panelRects[2][1] + (panelRects[2][3] >> 1),
                panelRects[2][0] + panelRects[2][2], panelRects[2][1] + (panelRects[2][3] >> 1));
        for (int i = 0; i < 4; i++) {
            Gfx.drawRegion(g, bulletIcon, 15 * (i + 1), 0, 15, 15, 0,
                    2 + panelRects[2][0], 1 + panelRects[2][1] + 17 * i, 20);
            drawSmallNumber(g, StageMap.isStage15() ? savedAmmo[i + 1] : ammoCounts[i + 1],
                    Gfx.unscale(20 + panelRects[2][0]),
                    Gfx.unscale(3 + 17 * i + panelRects[2][1]), true);
            drawSmallNumber(g, defaultAmmo[i + 1],
                    Gfx.unscale(38 + panelRects[2][0]),
                    Gfx.unscale(8 + 17 * i + panelRects[2][1]), false);
        }
        if (previewWeapon >= 0 && weaponIconIndex[previewWeapon] >= 0) {
            g.setColor(16762368);
            String label = null;
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        label = weaponNames[weaponIconIndex[previewWeapon]];
                        break;
                    case 1:
                        label = "威力: " + weaponTable[previewWeapon][2] + "  范围: " + weaponTable[previewWeapon][0];
                        break;
                    case 2: {
                        int ammo = defaultAmmo[weaponTable[previewWeapon][3]];
                        label = "射速: " + weaponTable[previewWeapon][1] + "  弹量: "
                                + (ammo < 0 ? "无限" : String.valueOf(ammo));
                        break;
                    }
                    case 3:
                        label = "子弹: ";
                        break;
                    default:
                        break;
                }
                g.drawString(label, panelRects[3][0] + 2, panelRects[3][1] + 1 + Gfx.scale(Constants.lineHeight * i), 20);
                if (i == 3) {
                    Gfx.drawRegion(g, bulletIcon, weaponTable[previewWeapon][3] * 15, 0, 15, 15, 0,
                            panelRects[3][0] + 2 + Constants.font.stringWidth(label),
                            panelRects[3][1] + 1 + Gfx.scale(Constants.lineHeight * 3), 20);
                }
            }
        }
        g.setColor(16777215);
        for (int i = 0; i < panelRects.length; i++) {
            g.drawRect(panelRects[i][0], panelRects[i][1], panelRects[i][2], panelRects[i][3]);
        }
        if (equipMode == 5) {
            GameScreen.drawArrow(g, (byte) 2, Gfx.unscale(panelRects[0][0] + 2),
                    Gfx.unscale(panelRects[0][1] + (panelRects[0][3] >> 1) + 1));
            GameScreen.drawArrow(g, (byte) 3, Gfx.unscale(panelRects[0][0] + panelRects[0][2] - 2),
                    Gfx.unscale(panelRects[0][1] + (panelRects[0][3] >> 1) + 1));
        }
        GameScreen.setSoftKeys(0, 1);
        GameScreen.renderSoftKeys(g);
    }

    /**
     * Icon i sits at (i%4*24, i/4*20). A negative id draws the empty cell. Ids with no icon index
     * draw nothing.
     */
    public static void drawEquipIcon(Graphics g, int weaponId, int x, int y, int anchor) {
        if (equipImage == null) {
            return;
        }
        if (weaponId >= 0) {
            weaponId = weaponIconIndex[weaponId];
        } else {
            // empty slot icon
            Gfx.drawRegion(g, equipImage, 72, 40, 24, 20, 0, x, y, anchor);
        }
        if (weaponId < 0) {
            return;
        }
        Gfx.drawRegion(g, equipImage, weaponId % 4 * 24, weaponId / 4 * 20, 24, 20, 0, x, y, anchor);
    }

    private static void drawWeaponName(Graphics g, int weaponId, int x, int y, int anchor) {
        if (weaponId < 0) {
            return;
        }
        byte nameIndex;
        if ((nameIndex = weaponIconIndex[weaponId]) < 0) {
            return;
        }
        Gfx.drawColoredString(g, weaponNames[nameIndex], x, y, anchor, 16776843);
    }

    private static void loadNumberAssets() {
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/parameter_number.png");
            } catch (Exception e) {}
        }
        if (numberFont == null) {
            numberFont = new SpriteSheet("/ui/number");
        }
        numberDigitsBuf = new int[4];
    }

    /**
     * Draws digits most significant first, skipping leading zeros but always drawing the last
     * digit. For example, 42 with 6 digits draws 4 and 2, at columns 4 and 5 when fixedWidth is
     * set and at 0 and 1 otherwise. A negative value draws one glyph placed at the last digit.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, int digits, boolean fixedWidth) {
        x += 5;
        if (value < 0) {
            Gfx.drawRegion(g, numberImage, 50, 0, 10, 10, 0, Gfx.scale(x) + (digits - 1) * 5, Gfx.scale(y), 24);
            return;
        }
        int place = 1;
        for (int i = 0; i < digits - 1; i++) {
            place *= 10;
        }
        boolean started = false;
        int shown = 0;
        for (int i = 0; i < digits; i++) {
            int digit = value / place % 10;
            place /= 10;
            if (digit > 0 || started || i == digits - 1) {
                Gfx.drawRegion(g, numberImage, 5 * digit, 0, 5, 10, 0,
                        Gfx.scale(x) + 5 * (fixedWidth ? i : shown), Gfx.scale(y), 24);
                started = true;
                shown++;
            }
        }
    }

    /**
     * The shown coin count moves toward gameCoin a step per call.
     */
    public static void drawCoins(Graphics g) {
        Gfx.drawRegion(g, numberImage, 65, 0, 9, 10, 0, 1 + Gfx.scale(20), Gfx.scale(2), 20);
        displayCoin = Gfx.approach(displayCoin, gameCoin, 2, 3);
        drawNumber(g, displayCoin, Gfx.unscale(13) + 20, 4, 6, false);
    }

    /**
     * Three digits with leading zeros skipped. Highlighted digits use frames 10..19, and a
     * negative value draws the symbol frame.
     */
    private static void drawSmallNumber(Graphics g, int value, int x, int y, boolean highlight) {
        if (value < 0) {
            numberFont.paintFrame(g, (byte) (highlight ? 31 : 30), Gfx.scale(x), Gfx.scale(y), false, (short) 0);
            return;
        }
        int place = 100;
        boolean started = false;
        for (int i = 0; i < 3; i++) {
            int digit = value / place % 10;
            place /= 10;
            if (digit > 0 || started || i == 2) {
                numberFont.paintFrame(g, (byte) (highlight ? digit + 10 : digit), Gfx.scale(x) + 6 * i,
                        Gfx.scale(y), false, (short) 0);
                started = true;
            }
        }
    }

    /**
     * Same four stat lines as drawEquip, placed at the sliding shop panel position.
     */
    private static void drawStatLine(Graphics g) {
        if (previewWeapon >= 0 && weaponIconIndex[previewWeapon] >= 0) {
            g.setColor(16762368);
            String label = null;
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        label = weaponNames[weaponIconIndex[previewWeapon]];
                        break;
                    case 1:
                        label = "威力: " + weaponTable[previewWeapon][2] + "  范围: " + weaponTable[previewWeapon][0];
                        break;
                    case 2: {
                        int ammo = defaultAmmo[weaponTable[previewWeapon][3]];
                        label = "射速: " + weaponTable[previewWeapon][1] + "  弹量: "
                                + (ammo < 0 ? "无限" : String.valueOf(ammo));
                        break;
                    }
                    case 3:
                        label = "子弹: ";
                        break;
                    default:
                        break;
                }
                g.drawString(label, Gfx.scale(layoutRects[1][0]) + 2,
                        Gfx.scale(layoutRects[1][1]) + 1 + Gfx.scale(Constants.lineHeight * i), 20);
                if (i == 3) {
                    Gfx.drawRegion(g, bulletIcon, weaponTable[previewWeapon][3] * 15, 0, 15, 15, 0,
                            Gfx.scale(layoutRects[1][0]) + 2 + Gfx.unscale(Constants.font.stringWidth(label)),
                            Gfx.scale(layoutRects[1][1]) + 1 + Gfx.scale(Constants.lineHeight * 3), 20);
                }
            }
        }
    }

    /**
     * Slot 0 offers only owned weapons of ammo type 0. Other slots offer every owned weapon,
     * preceded by -1 when the slot is filled so it can be emptied. shopCursor is then wrapped into
     * the new length.
     */
    private static void rebuildShopList() {
        byte[] list;
        if (equipCursor == 0) {
            // the first slot only takes weapons with ammo type 0
            int count = 0;
            for (int i = 0; i < ownedWeapons.length; i++) {
                if (weaponTable[ownedWeapons[i]][3] == 0) {
                    count++;
                }
            }
            list = new byte[count];
            int k = 0;
            for (int i = 0; i < ownedWeapons.length; i++) {
                if (weaponTable[ownedWeapons[i]][3] == 0) {
                    list[k] = ownedWeapons[i];
                    k++;
                }
            }
        } else {
            int extra = 0;
            if (equippedWeapons[equipCursor] >= 0) {
                extra = 1;
            }
            list = new byte[ownedWeapons.length + extra];
            if (equippedWeapons[equipCursor] >= 0) {
                list[0] = -1;
            }
            int k = extra;
            for (int i = 0; i < ownedWeapons.length; i++) {
                list[k] = ownedWeapons[i];
                k++;
            }
        }
        shopList = list;
        shopCursor += shopList.length;
        shopCursor %= shopList.length;
    }

    /**
     * Record 2 holds a count byte, the owned ids and three equipped ids. A read error returns with
     * what was read so far. With no record, only weapon 0 is owned and equipped.
     */
    public static void loadEquipState() {
        ByteArrayInputStream stream;
        if ((stream = RecordStorage.load((byte) 2)) != null) {
            DataInputStream stream1 = new DataInputStream(stream);
            try {
                byte count;
                ownedWeapons = new byte[count = stream1.readByte()];
                for (int i = 0; i < count; i++) {
                    ownedWeapons[i] = stream1.readByte();
                }
                for (int i = 0; i < equippedWeapons.length; i++) {
                    equippedWeapons[i] = stream1.readByte();
                }
            } catch (Exception e) {
                return;
            }
        } else {
            ownedWeapons = new byte[1];
            ownedWeapons[0] = 0;
            equippedWeapons[0] = 0;
            equippedWeapons[1] = -1;
            equippedWeapons[2] = -1;
        }
    }

    /**
     * Writes the layout loadEquipState reads; write errors are ignored.
     */
    public static void saveEquipState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            stream1.writeByte(ownedWeapons.length);
            for (int i = 0; i < ownedWeapons.length; i++) {
                stream1.writeByte(ownedWeapons[i]);
            }
            for (int i = 0; i < equippedWeapons.length; i++) {
                stream1.writeByte(equippedWeapons[i]);
            }
            RecordStorage.save((byte) 2, stream);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Record 3 holds 5 high-score ints, 5×3 initials, a stage-count byte, per-stage best ints and
     * initials, 5 difficulty bytes, and per-stage difficulty bytes. Entries past stageCount are
     * read and discarded so older, longer records still load.
     */
    public static void loadScores() {
        ByteArrayInputStream stream;
        if ((stream = RecordStorage.load((byte) 3)) != null) {
            DataInputStream stream1 = new DataInputStream(stream);
            try {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = stream1.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 3; j++) {
                        highScoreInitials[i][j] = stream1.readByte();
                    }
                }
                byte count = stream1.readByte();
                for (int i = 0; i < count; i++) {
                    if (i < stageCount) {
                        stageBestScores[i] = stream1.readInt();
                    } else {
                        stream1.readInt();
                    }
                }
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (i < stageCount) {
                            stageInitials[i][j] = stream1.readByte();
                        } else {
                            stream1.readByte();
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    highScoreDifficulty[i] = stream1.readByte();
                }
                for (int i = 0; i < count; i++) {
                    if (i < stageCount) {
                        stageBestDifficulty[i] = stream1.readByte();
                    } else {
                        stream1.readByte();
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Writes the layout loadScores reads, with the current stageCount as the count byte.
     */
    public static void saveScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            for (int i = 0; i < 5; i++) {
                stream1.writeInt(highScores[i]);
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    stream1.writeByte(highScoreInitials[i][j]);
                }
            }
            stream1.writeByte(stageCount);
            for (int i = 0; i < stageCount; i++) {
                stream1.writeInt(stageBestScores[i]);
            }
            for (int i = 0; i < stageCount; i++) {
                for (int j = 0; j < 3; j++) {
                    stream1.writeByte(stageInitials[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                stream1.writeByte(highScoreDifficulty[i]);
            }
            for (int i = 0; i < stageCount; i++) {
                stream1.writeByte(stageBestDifficulty[i]);
            }
            RecordStorage.save((byte) 3, stream);
            System.out.println("save score success");
            stream.close();
        } catch (Exception e) {
            System.out.println("save score failed");
        }
    }

    /**
     * Reads the difficulty byte, total int, fail count short and one short per ammo type. On
     * failure the score, fail count and saved ammo are reset.
     */
    public static void loadMenu(DataInputStream stream) {
        try {
            GameObject.difficulty = stream.readByte();
            totalScore = stream.readInt();
            failCount = stream.readShort();
            for (int i = 0; i < savedAmmo.length; i++) {
                savedAmmo[i] = stream.readShort();
            }
        } catch (Exception e) {
            totalScore = 0;
            failCount = 0;
            savedAmmo = new int[] {-1, 200, 30, 100, 20};
        }
    }

    /**
     * Counts are written as 16-bit shorts, matching loadMenu.
     */
    public static void saveMenu(DataOutputStream stream) {
        try {
            stream.writeByte(GameObject.difficulty);
            stream.writeInt(totalScore);
            stream.writeShort(failCount);
            for (int i = 0; i < savedAmmo.length; i++) {
                stream.writeShort(savedAmmo[i]);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Record 4 holds two flag bytes and the coin int. The shown count jumps straight to the loaded
     * value.
     */
    public static void loadCoins() {
        ByteArrayInputStream stream;
        if ((stream = RecordStorage.load((byte) 4)) != null) {
            try {
                DataInputStream stream1;
                unlockAllWeapons = (stream1 = new DataInputStream(stream)).readByte() != 0;
                unlockAllOptions = stream1.readByte() != 0;
                gameCoin = stream1.readInt();
                System.out.println("Load gameCoin:" + gameCoin);
                displayCoin = gameCoin;
                if (unlockAllWeapons) {
                    defaultAmmo = new int[] {-1, 400, 60, 200, 40};
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void saveCoins() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeByte(unlockAllWeapons ? 1 : 0);
            stream1.writeByte(unlockAllOptions ? 1 : 0);
            stream1.writeInt(gameCoin);
            System.out.println("Save gameCoin:" + gameCoin);
            if (unlockAllWeapons) {
                defaultAmmo = new int[] {-1, 400, 60, 200, 40};
            }
            RecordStorage.save((byte) 4, stream);
        } catch (Exception e) {
            return;
        }
    }

    public static void resetScoreCounters() {
        totalScore = 0;
        failCount = 0;
    }

    /**
     * True when the total beats the fifth entry, which updateMenu relies on before inserting.
     */
    public static boolean isNewHighScore() {
        if (totalScore > highScores[4]) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the fast-mode score as this stage's best if it is higher, along with the difficulty
     * used.
     */
    public static boolean recordStageBest() {
        if (bestScore > stageBestScores[StageMap.stageIndex]) {
            stageBestScores[StageMap.stageIndex] = bestScore;
            stageBestDifficulty[StageMap.stageIndex] = GameObject.difficulty;
            return true;
        }
        return false;
    }

    /**
     * Rows start off screen on alternating sides, and a fresh initials buffer is made so earlier
     * stored entries are not changed.
     */
    public static void startMenu(boolean fromGameFlag) {
        menuPhase = 0;
        phaseTimer = 10;
        animOffsets[0] = 315;
        animOffsets[1] = -125;
        animOffsets[2] = 315;
        initialsBuf = new byte[3];
        menuCursor = 0;
        fromGame = fromGameFlag;
    }

    /**
     * Phase 0 waits 10 ticks, then rows slide to x 77. A finished game then goes to initials entry
     * (3), otherwise it waits for confirm (5). Phase 4 saves the stage clear and returns true on
     * each call.
     */
    public static boolean updateMenu() {
        if (phaseTimer > 0) {
            phaseTimer--;
        }
        switch (menuPhase) {
            case 0:
                if (phaseTimer == 0) {
                    menuPhase = 1;
                }
                break;
            case 1:
                menuPhase = 2;
                break;
            case 2: {
                boolean settled = true;
                for (int i = 0; i < menuRowY.length; i++) {
                    animOffsets[i] = Gfx.approach(animOffsets[i], 77, 2, 3);
                    if (animOffsets[i] != 77) {
                        settled = false;
                    }
                }
                if (settled) {
                    if (fromGame) {
                        menuPhase = 3;
                        break;
                    }
                    menuPhase = 5;
                }
                break;
            }
            case 3:
                if (Keys.isPressed(Keys.LEFT)) {
                    menuCursor--;
                } else if (Keys.isPressed(Keys.RIGHT)) {
                    menuCursor++;
                }
                menuCursor += 3;
                menuCursor %= 3;
                if (Keys.isPressed(Keys.UP)) {
                    initialsBuf[menuCursor]--;
                    GameScreen.pressSelectArrow();
                } else if (Keys.isPressed(Keys.DOWN)) {
                    initialsBuf[menuCursor]++;
                    GameScreen.releaseSelectArrow();
                }
                // Wraps a letter into 0..26; -1 + 27 gives 26.
                initialsBuf[menuCursor] += 27;
                initialsBuf[menuCursor] %= 27;
                if (Keys.isPressed(Keys.FIRE | 0x20000 | 0x40000)) {
                    int slot;
                    // Finds the first entry the total beats, so equal scores rank below. For
                    // example, 300 against {500,400,300,200,100} goes to slot 3. Lower entries
                    // shift down and the last is dropped. The total has to beat the last entry, or
                    // slot would reach 5.
                    for (slot = 0; slot < highScores.length && totalScore <= highScores[slot]; slot++) {}
                    for (int i = highScores.length - 1; i > slot; i--) {
                        highScores[i] = highScores[i - 1];
                        highScoreInitials[i] = highScoreInitials[i - 1];
                        highScoreDifficulty[i] = highScoreDifficulty[i - 1];
                    }
                    highScores[slot] = totalScore;
                    highScoreInitials[slot] = initialsBuf;
                    highScoreDifficulty[slot] = GameObject.difficulty;
                    menuPhase = 4;
                    saveScores();
                }
                break;
            case 4:
                StageMap.saveStageClear();
                return true;
            case 5:
                if (Keys.isPressed(Keys.FIRE | 0x20000 | 0x40000)) {
                    menuPhase = 4;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Headline, then difficulty, score and initials rows. Without fromGame, the score row uses
     * label 22 and the initials row is hidden.
     */
    public static void drawMenu(Graphics g) {
        if (menuPhase >= 1) {
            drawResultRow(g, (byte) 0, 117, 48, 17);
        }
        if (menuPhase >= 2) {
            for (int i = 0; i < menuRowY.length; i++) {
                if (i != 2 || fromGame) {
                    GameScreen.drawLabel(g, i == 1 && !fromGame ? 22 : menuRowIcons[i], animOffsets[i], menuRowY[i]);
                    switch (i) {
                        case 0:
                            GameScreen.drawLabel(g, 15 + GameObject.difficulty, animOffsets[i] + 80, menuRowY[i]);
                            break;
                        case 1:
                            GameScreen.drawScore(g, totalScore, animOffsets[i] + 65, menuRowY[i], 7);
                            break;
                        case 2:
                            drawLetters(g, initialsBuf, animOffsets[i] + 75, menuRowY[i], 20);
                            if (menuPhase == 3) {
                                GameScreen.drawCursor(g, animOffsets[i] + 75 + 20 * menuCursor, menuRowY[i]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Best difficulty and score for one stage index. Indexes past the tables show difficulty label
     * 15 and a score of 0.
     */
    public static void drawPanelRow(Graphics g, int rank) {
        for (int i = 0; i < panelOffsetsShort.length; i++) {
            GameScreen.drawLabel(g, (int) rankIcons[i], 77, panelRows[i]);
            switch (i) {
                case 0:
                    if (rank < stageBestDifficulty.length) {
                        GameScreen.drawLabel(g, 15 + stageBestDifficulty[rank], 157, panelRows[i]);
                        break;
                    }
                    GameScreen.drawLabel(g, 15, 157, panelRows[i]);
                    break;
                case 1:
                    if (rank < stageBestScores.length) {
                        GameScreen.drawScore(g, stageBestScores[rank], 142, panelRows[i], 7);
                        break;
                    }
                    GameScreen.drawScore(g, 0, 142, panelRows[i], 7);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the five score-list rows off screen on alternating sides.
     */
    public static void resetLayout() {
        animOffsets[0] = 235;
        animOffsets[1] = -235;
        animOffsets[2] = 235;
        animOffsets[3] = -235;
        animOffsets[4] = 235;
    }

    /**
     * Title and column headers, then the five rows sliding toward x 0. The title is skipped when
     * panelFlag is set.
     */
    public static void drawScoreList(Graphics g) {
        GameScreen.drawLabel(g, 3, 117, Constants.LINE_HEIGHT >> 1);
        if (!panelFlag) {
            GameScreen.drawLabel(g, 10, 117, 60 + panelOffset / 2);
        }
        for (int i = 0; i < panelX.length; i++) {
            GameScreen.drawLabel(g, (int) panelIcons[i], (int) panelX[i], panelY - Constants.LINE_HEIGHT);
        }
        for (int i = 0; i < 5; i++) {
            drawScoreRow(g, i, animOffsets[i]);
            animOffsets[i] = Gfx.approach(animOffsets[i], 0, 2, 3);
        }
    }

    /**
     * Rank label 201+row, then a fixed label, score, difficulty and initials, with spacing based
     * on the width of "W".
     */
    private static void drawScoreRow(Graphics g, int row, int x) {
        int y = panelY + Constants.LINE_HEIGHT * row;
        int labelWidth = Gfx.unscale(Constants.font.stringWidth("W"));
        GameScreen.drawLabel(g, row + 200 + 1, x + 20, y);
        GameScreen.drawLabel(g, 34, x + 25 + labelWidth, y);
        GameScreen.drawScore(g, highScores[row], x + panelX[1] - 25, y, 7);
        GameScreen.drawLabel(g, 15 + highScoreDifficulty[row], x + 150, y);
        drawLetters(g, highScoreInitials[row], x + panelX[3] - (2 * labelWidth >> 1), y, labelWidth);
    }

    /**
     * Letters outside 0..25 leave a blank gap.
     */
    private static void drawLetters(Graphics g, byte[] letters, int x, int y, int step) {
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] >= 0 && letters[i] < 26) {
                GameScreen.drawLabel(g, 300 + letters[i], x + step * i, y);
            }
        }
    }

    /**
     * Starts the preview panel off the right edge, centred vertically.
     */
    private static void startShop(int weaponId) {
        layoutRects[1][0] = 235;
        layoutRects[1][1] = Constants.screenHeight - Gfx.unscale(panelRects[3][3]) >> 1;
        for (int i = 0; i < numberDigitsBuf.length; i++) {
            numberDigitsBuf[i] = 0;
        }
        previewWeapon = weaponId;
        shopPhase = 0;
    }

    /**
     * Slides the panel in to the centre, holds it for 30 ticks, saves the equip state, then slides
     * it out to -235 and resumes animations. From then on it keeps reporting true.
     */
    public static boolean updateShop() {
        switch (shopPhase) {
            case 0: {
                int targetX = 235 - Gfx.unscale(panelRects[3][2]) >> 1;
                layoutRects[1][0] = Gfx.approach(layoutRects[1][0], targetX, 2, 3);
                if (layoutRects[1][0] == targetX) {
                    phaseTimer = 30;
                    shopPhase = 1;
                }
                break;
            }
            case 1:
                if (phaseTimer > 0) {
                    phaseTimer--;
                }
                if (phaseTimer == 0) {
                    shopPhase = 2;
                    saveEquipState();
                }
                break;
            case 2:
                layoutRects[1][0] = Gfx.approach(layoutRects[1][0], -235, 2, 3);
                if (layoutRects[1][0] == -235) {
                    Animation.setAllPaused(false);
                    shopPhase = 3;
                    return true;
                }
                break;
            case 3:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Frame only while sliding in; stats while holding and sliding out.
     */
    public static void drawShop(Graphics g) {
        if (shopPhase == 3) {
            return;
        }
        g.setColor(0);
        g.fillRect(Gfx.scale(layoutRects[1][0]), Gfx.scale(layoutRects[1][1]), panelRects[3][2], panelRects[3][3]);
        g.setColor(16777215);
        g.drawRect(Gfx.scale(layoutRects[1][0]), Gfx.scale(layoutRects[1][1]), panelRects[3][2], panelRects[3][3]);
        switch (shopPhase) {
            case 0:
                return;
            case 1:
                drawStatLine(g);
                return;
            case 2:
                drawStatLine(g);
                break;
            default:
                break;
        }
    }

    /**
     * Difficulty and campaign total on the rank rows.
     */
    public static void drawHighScores(Graphics g) {
        for (int i = 0; i < panelOffsetsShort.length; i++) {
            GameScreen.drawLabel(g, (int) panelOffsetsShort[i], 77, rankRowY[i]);
            switch (i) {
                case 0:
                    GameScreen.drawLabel(g, 15 + GameObject.difficulty, 157, rankRowY[i]);
                    break;
                case 1:
                    GameScreen.drawScore(g, totalScore, 142, rankRowY[i], 7);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same content as drawPanelRow, drawn on the rank rows.
     */
    public static void drawRankRow(Graphics g, int rank) {
        for (int i = 0; i < panelOffsetsShort.length; i++) {
            GameScreen.drawLabel(g, (int) panelOffsetsShort[i], 77, rankRowY[i]);
            switch (i) {
                case 0:
                    if (rank < stageBestDifficulty.length) {
                        GameScreen.drawLabel(g, 15 + stageBestDifficulty[rank], 157, rankRowY[i]);
                        break;
                    }
                    GameScreen.drawLabel(g, 15, 157, rankRowY[i]);
                    break;
                case 1:
                    if (rank < stageBestScores.length) {
                        GameScreen.drawScore(g, stageBestScores[rank], 142, rankRowY[i], 7);
                        break;
                    }
                    GameScreen.drawScore(g, 0, 142, rankRowY[i], 7);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlocks a weapon and starts its preview at once if it was newly queued.
     */
    private static boolean equipAndPreview(int weaponId) {
        unlockWeapon(weaponId);
        if (pendingWeapon >= 0) {
            startShop(pendingWeapon);
            pendingWeapon = -1;
            return true;
        }
        return false;
    }

    /**
     * Unlocks without any preview.
     */
    public static void equipWeapon(int weaponId) {
        unlockWeapon(weaponId);
        pendingWeapon = -1;
    }

    /**
     * Weapon 15 is granted only above difficulty 0 with no failures.
     */
    public static boolean tryUnlock() {
        if (GameObject.difficulty != 0 && failCount == 0) {
            return equipAndPreview(15);
        }
        return false;
    }

    /**
     * Clears the shared sprites and HUD images; the next Player reloads them.
     */
    public static void releaseImages() {
        sheetBack = null;
        sheetFront = null;
        animBack = null;
        animFront = null;
        animAimBody = null;
        animFire = null;
        animStun = null;
        if (hudImages != null) {
            for (int i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }
            hudImages = null;
        }
    }

    /**
     * Coins are capped at 99999 and saved immediately.
     */
    private static void addCoins(int amount) {
        gameCoin += amount;
        if (gameCoin > 99999) {
            gameCoin = 99999;
        }
        saveCoins();
    }
}
