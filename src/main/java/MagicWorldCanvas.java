/*
 * Runs a side-scrolling platform game on a MIDP canvas, where a background thread keeps repainting
 * and paint both draws and advances the current screen: intro, menu, settings, help, about or the
 * game. Game objects live in 100 parallel array slots whose boxes are kept in eighth-pixel units
 * and may be offset by shared group offsets. Each game tick ages states and kinds, reads the key
 * flags set by keyPressed and keyReleased, finds overlapping pairs, runs their reaction scripts
 * through a small bytecode interpreter and then applies velocities. initTables must run before a
 * level is built by loadLevel, since spawning reads the frame tables and contacts need the
 * reaction table. Settings, progress and per-level collected flags persist in record stores, and
 * slow loads go through pendingScreen so an hourglass is drawn on the frame before them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static; the constructor stores itself as the instance returned by getInstance
 * and starts the thread that keeps calling paint.
 */
public final class MagicWorldCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Set by setCommands and compared by identity in commandAction, which turns them into the
     * pseudo key codes 21 and 22.
     */
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * Key code the device reports for the FIRE game action; keyPressed and keyReleased treat it as
     * key 5.
     */
    public static int fireKeyCode;
    /**
     * Set when the hero dies; keyPressed then ignores every key except the right command (code
     * 22), so only leaving the game is possible.
     */
    public static boolean inputLocked = false;
    /**
     * True while paint loads a level or images; key events are dropped meanwhile so presses made
     * during a load do not act on the new screen.
     */
    public static boolean loading = false;
    public static Sound newbornSound = new Sound("/newborn.mmf", 28000, 1);
    public static Sound padaetSound = new Sound("/padaet.mmf");
    public static Sound shotSound = new Sound("/strel1.mmf");
    public static Sound emptyShotSound = new Sound("/streln.mmf");
    public static Sound doorSound = new Sound("/door4.mmf");
    public static Sound staffSound = new Sound("/posoh1.mmf");
    public static Sound boomSound = new Sound("/boom.mmf");
    public static Sound pickupSound = new Sound("/pred01.mmf");
    public static Sound flySound = new Sound("/fly2.mmf");
    public static Sound deadSound = new Sound("/dead1.mmf");
    public static Sound closeSound = new Sound("/close1.mmf");
    public static Sound flyInSound = new Sound("/flyedin1.mmf");
    public static Sound greeBoomSound = new Sound("/greeboom.mmf");
    /**
     * Screen shown by paint: 0 menu, 1 settings, 2 help, 3 about, 4 game, 5 one-time setup after
     * the intro, 6 intro.
     */
    public static int screenState;
    /**
     * Game pause; set by hideNotify, showNotify or a gap of over 1.5 s between game frames, and
     * cleared by the next key press.
     */
    public static boolean paused;
    /**
     * Key flags set by keyPressed; handleInput clears jump-left, jump-right, fire and door flags
     * when it reads them, while move and kick flags stay set until keyReleased, so those act on
     * every tick the key is held.
     */
    public static boolean jumpLeftPressed = false;
    public static boolean jumpUpPressed = false;
    public static boolean jumpRightPressed = false;
    public static boolean moveLeftPressed = false;
    public static boolean firePressed = false;
    public static boolean moveRightPressed = false;
    public static boolean key7Pressed = false;
    public static boolean kickPressed = false;
    public static boolean key9Pressed = false;
    public static boolean doorPressed = false;
    public static boolean selectPressed = false;
    public static boolean menuPressed = false;
    public long startTime;
    public static boolean quickStart = false;
    private static MagicWorldCanvas instance = null;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Thread gameThread;
    /**
     * World size in pixels, replaced by the first two shorts of each level file.
     */
    public static int worldWidth = 256;
    public static int worldHeight = 210;
    public static int currentLevel = 1;
    /**
     * The same size in eighth-pixel units, the unit of every object box; 256 pixels give 2048
     * units.
     */
    public static int worldWidthUnits = worldWidth << 3;
    public static int worldHeightUnits = worldHeight << 3;
    /**
     * Pixel position of the top-left corner of the 128 by 140 view; kept inside the world by
     * updateCamera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Slot of the hero, assigned by loadLevel from spawnHero.
     */
    public static byte heroIndex;
    /**
     * Health ceiling chosen by difficulty in setScreen(4): 20, 10 or 5.
     */
    public static short maxHealth;
    /**
     * While true, handleInput ignores movement keys; setState clears it when the hero leaves state
     * 0.
     */
    public static boolean inputBlocked;
    /**
     * Item ids in pickup order, duplicates allowed; ids stay below 40 because drawInventory counts
     * them in countBuf indexed by id.
     */
    public static byte[] inventory = new byte[40];
    public static int inventoryCount = 0;
    /**
     * True for one game frame after key 0 is pressed; paint clears it at the end of every game
     * frame, and condition 7 passes only while it is set.
     */
    public static boolean doorRequested = false;
    /**
     * Set by script op 29; paint then switches the overlay to 3, which shows the hourglass and
     * loads targetLevel.
     */
    public static boolean levelDone = false;
    public static int targetLevel = 1;
    /**
     * Door id the hero should appear at in the next level; matched against the low byte of each
     * door's target by loadLevel.
     */
    public static int entryDoor = 0;
    public static int maxShots = 30;
    public static int shots;
    /**
     * Hero health carried across a level change or a saved game into spawnHero.
     */
    public static int savedHealth;
    /**
     * Number of extra hourglass frames shown before a level change starts loading.
     */
    public static int levelSwitchDelay = 1;
    public static boolean unlimitedShots;
    public static boolean flying;
    public static boolean invisible;
    public static boolean gameWon;
    /**
     * Level number whose name is shown under the current level name, set by condition 7 for a door
     * the hero touches and cleared by collectActive.
     */
    public static byte doorTarget;
    public static int lastQuestItem;
    /**
     * Counts of quest items (ids 3 to 5) and quest pieces (ids 19 to 22) spawned in the level and
     * not yet picked up; spawnItem raises them and pickUp lowers them.
     */
    public static int questItemCount;
    public static int lastQuestPiece;
    public static int questPieceCount;
    public static boolean showQuestItemHud;
    public static boolean showQuestPieceHud;
    public static boolean endingShown;
    public static boolean heroDead;
    /**
     * Objects already pushed up by op 8 during this tick; reset with actionCount before each tick,
     * holding at most 15 entries.
     */
    public static byte kickedCount;
    public static final byte[] kickedList = new byte[15];
    /**
     * Background style from the level file: 0 and 3 use a scrolling picture, 1 and 2 a tiled image
     * built at load time.
     */
    public static int worldTheme;
    public static int themeStartCol;
    public static int themeEndCol;
    /**
     * Chance out of 10000 per roll, read from the level file; a roll happens once every 8 ticks.
     */
    public static int wandererChance = 10;
    public static int riderChance = 10;
    public static int ridersLeft = 3;
    public static boolean wandererSpawned = false;
    public static boolean riderSpawned = false;
    /**
     * Shared offsets added to an object's box; world objects use groups 0 and 1, the hero and its
     * helper boxes groups 2 and 3, a rider and its companion groups 4 and 5.
     */
    public static short[] groupOffset = new short[6];
    /**
     * Box of each slot in eighth-pixel units, relative to groupOffset[groupX] and
     * groupOffset[groupY]; max values are exclusive edges.
     */
    public static short[] minX = new short[100];
    public static short[] maxX = new short[100];
    public static short[] minY = new short[100];
    public static short[] maxY = new short[100];
    /**
     * Indexes into groupOffset for each slot's X and Y.
     */
    public static byte[] groupX = new byte[100];
    public static byte[] groupY = new byte[100];
    /**
     * Number of pickup, walker and flyer records read from the level file, which is also the
     * number of flags saved for the level.
     */
    public static byte savedCount;
    /**
     * Index into collected for objects spawned from the level file, or -1 for anything else.
     */
    public static byte[] pickupIndex = new byte[100];
    /**
     * Per-record flags for the current level; true means the record is skipped when the level is
     * restored.
     */
    public static boolean[] collected = new boolean[100];
    /**
     * Slots updated each tick, rebuilt by collectActive every 8 ticks.
     */
    public static int activeCount;
    public static byte[] activeList = new byte[100];
    /**
     * First byte of each action's script in scriptCode, filled by initTables.
     */
    public static short[] opStart = new short[59];
    /**
     * Byte length of each of the 59 action scripts, opcodes and arguments together.
     */
    public static final byte[] opLengths = {2, 2, 2, 7, 3, 3, 3, 1, 1, 4, 3, 6, 2, 4, 4, 3, 6, 7, 7, 4, 4, 2, 2, 4, 4, 7, 7,
            18, 10, 10, 4, 5, 1, 1, 7, 7, 18, 2, 4, 7, 7, 18, 12, 12, 17, 6, 2, 17, 4, 2, 4, 4, 1, 1, 4, 3, 6, 3, 2};
    /**
     * Number of argument bytes after each non-negative opcode.
     */
    public static final byte[] paramCounts = {0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 13, 1, 0, 0, 0, 0, 1,
            1, 0, 0, 0};
    /**
     * Number of argument bytes after a negative (condition) opcode, indexed by condition number
     * minus one.
     */
    public static final byte[] condParamCounts = {0, 0, 1, 1, 0, 1, 0, 0};
    /**
     * Concatenated action scripts read by runAction; each action's bytes start at opStart and span
     * opLengths.
     */
    public static byte[] scriptCode = {0, 7, 1, 6, 2, 9, 3, 0, 1, 4, 4, 13, 7, 5, -8, -63, 5, 8, -63, 5, 0, -63, 6, 7, 3, 8,
            4, 2, -2, 13, 7, 3, 8, 4, 4, 13, 7, 3, 8, 11, 13, 8, 21, 12, 13, 8, 21, 14, 4, -6, 3, 0, 1, 8, 4, 10, 11, 13,
            23, 4, 11, 15, 18, 12, 13, 23, 4, 11, 15, 18, 16, 10, 13, 26, 3, 8, 4, 20, 11, 17, 12, 18, 13, 30, 15, -18,
            -4, 12, 4, 12, 11, 0, 1, 4, 13, 13, 32, 12, 0, 1, 4, 13, 13, 32, 16, 10, 13, 26, 19, 6, 14, 0, 0, 0, 4, 18,
            4, 0, 0, 0, 1, -1, 11, 20, 10, 4, 15, 13, 7, 21, 26, -1, 12, 20, -10, 4, 15, 13, 7, 21, 26, -1, 20, 0, 13,
            0, 22, 4, 9, 13, 22, 23, 24, 11, 0, 1, 4, 21, 13, 41, 12, 0, 1, 4, 21, 13, 41, 13, 37, 16, 8, 19, 6, 14, 0,
            0, 0, 4, 22, 4, 0, 20, 0, 1, -1, 13, 43, 4, 20, 13, 40, 11, 0, 1, 4, 24, 13, 48, 12, 0, 1, 4, 24, 13, 48,
            13, 44, 16, 4, 19, 6, 25, 0, 0, -20, -4, 45, 4, 0, 0, 0, 1, -1, 11, 20, 20, 25, -50, 4, 15, 13, 7, 21, 26,
            -1, 12, 20, -20, 25, -50, 4, 15, 13, 7, 21, 26, -1, 13, 55, 21, 19, 6, 26, 0, 0, 16, 5, 5, 5, 0, 20, 0, 1,
            50, 13, 54, 0, 1, 4, -9, 26, -1, 13, 17, 21, 19, 6, 28, 0, 0, 19, 8, 5, 5, 0, 0, 0, 1, -1, 4, 29, 13, 76,
            26, -1, 12, -5, 13, 15, 11, -5, 13, 15, 27, 28, -6, 10, 26, 1, 4, -1, 27, -7, -8, 4, 31, 13, 78, -7, 13, 18,
            -7, 29};
    /**
     * For each item id, the state whose first frame is its icon; spawnItem also sizes the pickup
     * from that frame.
     */
    public static final byte[] iconState = {0, 0, 0, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
            74, 75, 79, 80, 81};
    /**
     * Per-tick velocity in eighth-pixel units; updateObjects applies it according to physicsKinds.
     */
    public static short[] velX = new short[100];
    public static short[] velY = new short[100];
    /**
     * 1 faces right, 0 faces left; drawObject mirrors the sprite when facing is 0.
     */
    public static short[] facing = new short[100];
    /**
     * Current animation state, or -1 for none.
     */
    public static short[] stateId = new short[100];
    /**
     * Ticks spent in the current state, compared with stateDuration by updateTimers.
     */
    public static short[] stateTicks = new short[100];
    /**
     * Ticks spent in the current kind, compared with ageLimit by updateTimers.
     */
    public static short[] kindAge = new short[100];
    /**
     * Role value given at spawn; the hero gets 1, and for pickups and doors it is the item id that
     * pickUp adds or hasRequiredItem looks for.
     */
    public static short[] itemKind = new short[100];
    /**
     * Pixel position frozen by updateAnchor when an anchored state starts; the X is negated for
     * objects facing left.
     */
    public static short[] anchorX = new short[100];
    public static short[] anchorY = new short[100];
    /**
     * Hit points; doors store their target here as level << 8 | door id instead.
     */
    public static short[] health = new short[100];
    /**
     * True when moveBy should shift the object's groups rather than its own box.
     */
    public static boolean[] usesGroup = new boolean[100];
    /**
     * Kind of each slot, indexing the kind tables; -1 marks a free slot, and values below -1 rise
     * by one per tick in updateObjects.
     */
    public static byte[] slotKind = new byte[100];
    /**
     * Motion class per kind used by updateObjects: 0 none, 1 gravity plus velocity, 2 horizontal
     * only, 3 velocity without gravity.
     */
    public static final byte[] physicsKinds = {0, 1, 1, 0, 1, 1, 2, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 3, 0, 1, 1, 1, 1, 1, 0,
            3, 0, 0, 0, 0, 0};
    /**
     * Reaction action per contact, indexed by direction << 10 | own kind << 5 | other kind, so 8
     * directions by 32 by 32 entries; -1 means none.
     */
    public static byte[] contactTable;
    /**
     * Slots in the order drawObjects paints them; later entries draw over earlier ones.
     */
    public static byte[] drawOrder = new byte[100];
    /**
     * Ticks a kind may last before updateTimers replaces it with nextKind.
     */
    public static final short[] ageLimit = {10000, 10000, 2, 0, 1, 10000, 500, 10000, 10000, 10000, 1, 10, 100, 12, 1, 20,
            10000, 10000, 500, 10000, 2, 8, 10000, 10000, 9, 1, 200, 10000, 1, 6, 10000, 10000};
    /**
     * Kind an object turns into when its age limit passes.
     */
    public static final byte[] nextKind = {0, 1, 1, 3, 2, 5, -1, 7, 8, 9, 9, 12, 9, 12, -1, 2, 16, 17, -1, 19, 22, 20, 22,
            23, 23, -1, -1, 27, -1, -1, 30, 31};
    /**
     * Action queued when a kind's age limit passes, or -1; filled in initTables.
     */
    public static byte[] expireAction = new byte[32];
    /**
     * Per-state tables filled by defineState: duration in ticks, follow-on state, first frame,
     * frame count and whether the frames are drawn from the anchor.
     */
    public static byte[] stateDuration = new byte[108];
    public static byte[] stateNext = new byte[108];
    public static byte[] animStart = new byte[108];
    public static byte[] animLength = new byte[108];
    public static boolean[] anchored = new boolean[108];
    /**
     * Per-frame tables filled by defineFrame: draw offset, source rectangle and image index.
     */
    public static byte[] frameDrawX = new byte[122];
    public static byte[] frameDrawY = new byte[122];
    public static short[] frameSrcX = new short[122];
    public static short[] frameSrcY = new short[122];
    public static byte[] frameWidth = new byte[122];
    public static byte[] frameHeight = new byte[122];
    public static byte[] frameImageIdx = new byte[122];
    /**
     * Loaded sprite sheets by fixed index; index 2 holds the item icons and survives every image
     * reset.
     */
    public static Image[] images = new Image[32];
    /**
     * Reactions queued during a tick and run by runQueuedActions; actionCount is reset before
     * every tick.
     */
    public static int actionCount;
    public static byte[] actionQueue = new byte[100];
    public static byte[] actionTargets = new byte[100];
    /**
     * Scratch results of the last overlap test: which side each box lies on (0 for the self box
     * lying left or above) and both boxes' edges.
     */
    public static int overlapSideX;
    public static int overlapSideY;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    public static int otherLeft;
    public static int otherRight;
    public static int otherTop;
    public static int otherBottom;
    /**
     * Direction of the last contact, 0 to 7, used as the top bits of the contactTable index.
     */
    public static int contactDir;
    public static byte reactionA;
    public static byte reactionB;
    public static int tickCounter = 0;
    /**
     * State the hero enters once dead: 11 for a normal death, 101 after item 20 starts the win
     * sequence.
     */
    private static int deathState;
    /**
     * Arguments of the opcode being run; 13 is the largest parameter count, used by op 19.
     */
    public static int[] opArgs = new int[13];
    /**
     * Frames left to show the icon of a missing door key.
     */
    private static int messageTicks = 0;
    private static int messageItem;
    /**
     * Scratch counter shared by tryCompleteQuest, drawInventory and drawQuestItems; each clears it
     * before use.
     */
    public static final byte[] countBuf = new byte[40];
    /**
     * Per-kind lists built by buildContactLists, 100 slots for each of 32 kinds, stored as kind |
     * position << 5.
     */
    private static byte[] contactListSizes = new byte[32];
    private static byte[] contactLists = new byte[3200];
    /**
     * Set when the game screen opens so the first tick clears keys pressed on the previous screen.
     */
    private static boolean inputReset = false;
    /**
     * Selected menu entry; menuFirst is 1 when Continue must be hidden.
     */
    private static int menuIndex;
    private static int menuFirst = 0;
    public static int menuSize = 6;
    /**
     * First visible line of the help or about text.
     */
    public static int textScroll;
    public static int difficulty = 1;
    public static boolean soundOn = true;
    public static int settingsCursor;
    /**
     * skipFrame alternates each tick so the world is drawn on every second tick; tickPhase counts
     * 0 to 7 and list rebuilding happens when it is 0.
     */
    public static int skipFrame;
    public static int tickPhase;
    /**
     * Twice the small font height, the row spacing of settings and HUD text.
     */
    public static final int lineHeight = smallFont.getHeight() * 4 / 2;
    /**
     * Intro progress: -1 and 0 only show the splash, 1 loads assets, 3 or more waits to leave.
     */
    public static byte introStep = -1;
    /**
     * Overlay over the game: 0 none, 1 inventory, 2 quest request, 3 level change in progress.
     */
    public static int overlayState = 0;
    /**
     * Time the ending text first appeared; 0 until then.
     */
    private static long endingStart = 0L;
    private static int endingDelay = 3000;
    private static Image watchesImage = null;
    /**
     * Screen change to perform on the next paint, after an hourglass has been drawn: 1 continue, 2
     * new game, 3 save settings, 4 back to menu, 5 level change.
     */
    private static int pendingScreen = 0;
    /**
     * Deadline for the next game frame; if it passes, the game is treated as interrupted and
     * paused.
     */
    public static long nextTimerMs;
    public static String[] helpLines;
    public static String[] aboutLines;
    public static int helpLineCount = 0;
    public static int aboutLineCount = 0;
    /**
     * Row spacing of wrapped text: font height plus 3 pixels.
     */
    private static int lineStep = smallFont.getHeight() + 3;
    private static String[] texts = new String[50];
    private static final short[] helpIconX = {15, 15, 15, 15, 15, 15};
    /**
     * Icon positions expressed as help text rows (44, 47, ... times lineStep) so they scroll with
     * the text.
     */
    private static final int[] helpIconY = {44 * lineStep, 47 * lineStep, 50 * lineStep, 55 * lineStep, 58 * lineStep,
            61 * lineStep};
    private static final byte[] helpIcons = {6, 7, 8, 9, 10, 11};
    /**
     * Prevents tryCompleteQuest from running again until pickUp or the door key resets it.
     */
    private static boolean questChecked = false;
    private static int questIndex = 0;
    /**
     * Items the current quest asks for, one array per quest, with repeats meaning several copies;
     * rewardItems at the same index are given in exchange.
     */
    private static final int[][] requiredItems = {{22, 22, 22, 22, 22, 5}, {19, 19, 19, 19, 4},
            {21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 3}};
    private static final int[][] rewardItems = {{24}, {23}, {25}};
    /**
     * Spawn positions in pixels, replaced by each level file.
     */
    private static int wandererX = 50;
    private static int wandererY = 50;
    private static int riderX = 0;
    private static int riderY = 10;
    /**
     * For each kind, the higher kinds it can interact with; built once by buildNeighbors.
     */
    public static int[][] neighbors = new int[32][32];
    public static int[] neighborCounts = new int[32];
    private static boolean exitRequested = false;
    /**
     * Set when a key press only ends the pause, so the matching release is ignored.
     */
    public boolean keyLatched = false;
    public static int textCount;
    public static String[] textLines;
    private static Image arrowsImage;
    private static Image logoImage;
    private static Image panelImage;
    public static int lastLeftCmd = -1;
    public static int lastRightCmd = -1;
    public static Random random = new Random();

    /**
     * Resetting the age makes the new kind's ageLimit count from zero.
     */
    private static void setKind(int idx, int kind) {
        slotKind[idx] = (byte) kind;
        kindAge[idx] = 0;
    }

    // Finds overlapping pairs of active objects and queues the reactions from the contact table.
    private static final void detectContacts() {
        // Only kinds above 0 are checked because buildContactLists files objects under the higher
        // kind of each interacting pair, so kind 0 never has a list.
        for (int i = 0; i < activeCount; i++) {
            byte self = activeList[i];
            byte selfKind = slotKind[self];
            if (selfKind > 0) {
                for (int j = 0; j < contactListSizes[selfKind]; j++) {
                    byte other = contactLists[selfKind | j << 5];
                    byte otherKind = slotKind[other];
                    // Overlap exists when the larger left edge is below the smaller right edge.
                    // Example: self spanning 0 to 80 and other 40 to 120 gives 40 < 80, an
                    // overlap; boxes 0 to 40 and 40 to 80 touch but do not overlap.
                    if (otherKind >= 0 && ((boxLeft = groupOffset[groupX[self]] + minX[self])
                            >= (otherLeft = groupOffset[groupX[other]] + minX[other]) ? boxLeft : otherLeft)
                            < ((boxRight = groupOffset[groupX[self]] + maxX[self])
                                    <= (otherRight = groupOffset[groupX[other]] + maxX[other]) ? boxRight : otherRight)) {
                        // Compares doubled centres to decide which side self is on without
                        // dividing; in the example 0+80 < 40+120, so self is on the left (0).
                        overlapSideX = boxLeft + boxRight < otherLeft + otherRight ? 0 : 1;
                        if (((boxTop = groupOffset[groupY[self]] + minY[self])
                                >= (otherTop = groupOffset[groupY[other]] + minY[other]) ? boxTop : otherTop)
                                < ((boxBottom = groupOffset[groupY[self]] + maxY[self])
                                        <= (otherBottom = groupOffset[groupY[other]] + maxY[other]) ? boxBottom
                                                : otherBottom)) {
                            overlapSideY = boxTop + boxBottom < otherTop + otherBottom ? 0 : 1;
                            // Penetration depths on each axis; depthX is 80 - 40 = 40 in the
                            // example. When it exceeds depthY, bit 4 is added to the direction, so
                            // the table can tell a landing or head hit from a side push.
                            int depthX;
                            if (overlapSideX == 0) {
                                depthX = boxRight - otherLeft;
                            } else {
                                depthX = otherRight - boxLeft;
                            }
                            int depthY;
                            if (overlapSideY == 0) {
                                depthY = boxBottom - otherTop;
                            } else {
                                depthY = otherBottom - boxTop;
                            }
                            // Table index: direction << 10 | own kind << 5 | other kind.
                            if ((reactionA = contactTable[(contactDir = depthX > depthY
                                    ? 4 | overlapSideX << 1 | overlapSideY
                                    : overlapSideX << 1 | overlapSideY) << 10 | selfKind << 5 | otherKind]) != -1) {
                                // Self's reaction is queued, not run, so every pair is tested
                                // against positions from before any reaction moved something.
                                actionTargets[actionCount] = self;
                                actionQueue[actionCount++] = reactionA;
                            }
                            // XOR with 3 flips both side bits and keeps bit 4, giving the
                            // direction as seen from the other object; direction 4 (left and
                            // above, vertical) becomes 7 for the other one.
                            if ((reactionB = contactTable[(contactDir ^ 3) << 10 | otherKind << 5 | selfKind]) != -1) {
                                actionTargets[actionCount] = other;
                                actionQueue[actionCount++] = reactionB;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 is the table value for no reaction, so callers can pass table entries directly.
     */
    private static final void queueAction(int target, int action) {
        if (action == -1) {
            return;
        }
        actionTargets[actionCount] = (byte) target;
        actionQueue[actionCount++] = (byte) action;
    }

    // Plays the action's sound and interprets its script; negative opcodes are conditions that stop the script when false.
    private static final void runAction(int target, int action) {
        // Sounds are tied to action ids before the script runs; action 44 plays the empty-shot
        // sound when no shots are left and shots are limited.
        switch (action) {
            case 3:
                padaetSound.play();
                break;
            case 4:
            case 5:
            case 6:
                flySound.play();
                break;
            case 28:
            case 29:
                greeBoomSound.play();
                break;
            case 42:
            case 43:
                flyInSound.play();
                break;
            case 44:
                if (shots <= 0 && !unlimitedShots) {
                    emptyShotSound.play();
                    break;
                }
                shotSound.play();
                break;
            case 46:
                boomSound.play();
                break;
            case 47:
                staffSound.play();
                break;
            case 49:
                boomSound.play();
                break;
            case 54:
                pickupSound.play();
                break;
            default:
                break;
        }
        boolean failed = false;
        // Each opcode is followed by its argument bytes; the inner loops copy them into opArgs and
        // leave pc on the last argument, so the outer pc++ lands on the next opcode. An opcode
        // with one argument therefore takes two bytes. A false condition sets failed and skips the
        // rest of the script.
        for (int pc = opStart[action]; pc < opStart[action] + opLengths[action] && !failed; pc++) {
            int opPos = pc;
            if (scriptCode[opPos] < 0) {
                // Condition opcodes are negative: -n means condition n, and its argument count
                // sits at condParamCounts[n - 1].
                for (; pc < opPos + condParamCounts[-scriptCode[opPos] - 1]; pc++) {
                    opArgs[pc - opPos] = scriptCode[pc + 1];
                }
                if (!checkCondition(target, -scriptCode[opPos])) {
                    failed = true;
                }
            } else {
                for (; pc < opPos + paramCounts[scriptCode[opPos]]; pc++) {
                    opArgs[pc - opPos] = scriptCode[pc + 1];
                }
                executeOp(target, scriptCode[opPos]);
            }
        }
    }

    /**
     * A grouped object moves its whole group, so every object sharing those group offsets moves
     * with it; others move only their own box.
     */
    private static final void moveBy(int idx, int dx, int dy) {
        if (usesGroup[idx]) {
            groupOffset[groupX[idx]] += dx;
            groupOffset[groupY[idx]] += dy;
        } else {
            minX[idx] += dx;
            maxX[idx] += dx;
            minY[idx] += dy;
            maxY[idx] += dy;
        }
    }

    /**
     * These four only cancel motion in one direction, so contact reactions can stop motion into a
     * wall without touching motion away from it.
     */
    private static final void stopNegativeVelX(int idx) {
        if (velX[idx] < 0) {
            velX[idx] = 0;
        }
    }

    private static final void stopPositiveVelX(int idx) {
        if (velX[idx] > 0) {
            velX[idx] = 0;
        }
    }

    private static final void stopNegativeVelY(int idx) {
        if (velY[idx] < 0) {
            velY[idx] = 0;
        }
    }

    private static final void stopPositiveVelY(int idx) {
        if (velY[idx] > 0) {
            velY[idx] = 0;
        }
    }

    /**
     * Each step is 12 units, one and a half pixels.
     */
    private static final void stepUp(int idx) {
        moveBy(idx, 0, -12);
    }

    private static final void stepDown(int idx) {
        moveBy(idx, 0, 12);
    }

    private static final void stepLeft(int idx) {
        moveBy(idx, -12, 0);
    }

    private static final void stepRight(int idx) {
        moveBy(idx, 12, 0);
    }

    private static final void setVelocity(int idx, int vx, int vy) {
        velX[idx] = (short) vx;
        velY[idx] = (short) vy;
    }

    /**
     * Toggles between 0 and 1 because facing only holds those values.
     */
    private static final void flipFacing(int idx) {
        facing[idx] ^= 1;
    }

    /**
     * These keep the speed but force the sign, for bounces.
     */
    private static final void makeVelXPositive(int idx) {
        velX[idx] = (short) Math.abs(velX[idx]);
    }

    private static final void makeVelXNegative(int idx) {
        velX[idx] = (short) -Math.abs(velX[idx]);
    }

    private static final void makeVelYNegative(int idx) {
        velY[idx] = (short) -Math.abs(velY[idx]);
    }

    private static final void makeVelYPositive(int idx) {
        velY[idx] = (short) Math.abs(velY[idx]);
    }

    /**
     * An anchored state's X anchor depends on the facing, so it is recomputed right after turning.
     */
    private static final void faceLeft(int idx) {
        facing[idx] = 0;
        if (anchored[stateId[idx]]) {
            updateAnchor(idx);
        }
    }

    private static final void faceRight(int idx) {
        facing[idx] = 1;
        if (anchored[stateId[idx]]) {
            updateAnchor(idx);
        }
    }

    /**
     * Spawns a new object relative to the owner, mirrored when the owner faces left; offsets and
     * sizes are in eighth-pixel units.
     */
    private static final void spawnProjectile(int owner, int item, int kind, int groupXIdx, int groupYIdx, int offsetX,
            int width, int offsetY, int height, boolean grouped, int speedX, int speedY, int dir, int state) {
        // Only kind 26 uses up a shot; with unlimitedShots it is free, and with no shots nothing
        // spawns.
        if (kind == 26 && !unlimitedShots) {
            if (shots <= 0) {
                return;
            }
            shots--;
        }
        // Searches from slot 99 downward while spawn searches upward.
        for (int slot = 99; slot >= 0; slot--) {
            if (slotKind[slot] != -1) {
                continue;
            }
            int x;
            int spawnFacing;
            int speed;
            // Facing left measures the offset from the owner's right edge and mirrors facing and
            // speed. Example: owner spanning 100 to 180, offsetX 40, width 80 gives x = 180 - 40 -
            // 80 = 60.
            if (facing[owner] == 1) {
                x = minX[owner] + groupOffset[groupX[owner]] + offsetX;
                spawnFacing = dir;
                speed = speedX;
            } else {
                x = maxX[owner] + groupOffset[groupX[owner]] - offsetX - width;
                spawnFacing = 1 - dir;
                speed = -speedX;
            }
            // Y is the owner's absolute top converted into the coordinates of the new object's Y
            // group, plus offsetY; the new object gets 1 hit point.
            initObject(slot, item, (byte) kind, groupXIdx, groupYIdx, x, width,
                    minY[owner] + groupOffset[groupY[owner]] - groupOffset[groupYIdx] + offsetY, height, grouped, speed,
                    speedY, spawnFacing, state, 1);
            break;
        }
    }

    private static final void setVelX(int idx, int vx) {
        velX[idx] = (short) vx;
    }

    private static final void setVelY(int idx, int vy) {
        velY[idx] = (short) vy;
    }

    /**
     * Adds the current group offsets into the box and drops the group, so later group moves no
     * longer carry this object.
     */
    private static final void detachGroup(int idx) {
        minX[idx] += groupOffset[groupX[idx]];
        maxX[idx] += groupOffset[groupX[idx]];
        minY[idx] += groupOffset[groupY[idx]];
        maxY[idx] += groupOffset[groupY[idx]];
        usesGroup[idx] = false;
        groupX[idx] = 0;
        groupY[idx] = 0;
    }

    private static final void addHealth(int idx, int amount) {
        health[idx] += amount;
    }

    /**
     * With all false, move keys stay set so a held direction keeps working after the change.
     */
    private static final void clearKeys(boolean all) {
        jumpLeftPressed = false;
        jumpUpPressed = false;
        jumpRightPressed = false;
        if (all) {
            moveLeftPressed = false;
        }
        firePressed = false;
        if (all) {
            moveRightPressed = false;
        }
        key7Pressed = false;
        kickPressed = false;
        key9Pressed = false;
        doorPressed = false;
    }

    /**
     * Stores the pixel top, rounded up by the +7, and for a right-facing object the left edge; a
     * left-facing object stores the negated right edge so drawAnim can mirror by negating.
     * Example: right edge 800 units facing left gives anchorX -100.
     */
    private static final void updateAnchor(int idx) {
        anchorY[idx] = (short) (groupOffset[groupY[idx]] + minY[idx] + 7 >> 3);
        if (facing[idx] == 1) {
            anchorX[idx] = (short) (groupOffset[groupX[idx]] + minX[idx] >> 3);
        } else {
            anchorX[idx] = (short) -(groupOffset[groupX[idx]] + maxX[idx] >> 3);
        }
    }

    private static final void setState(int idx, int state) {
        // A blocked hero in state 0 regains input on any state change; only jump, fire and other
        // one-shot keys are dropped.
        if (itemKind[idx] == 1 && stateId[idx] == 0 && inputBlocked) {
            clearKeys(false);
            inputBlocked = false;
        }
        // The anchor is captured when an anchored state starts, so its frames stay put while the
        // box moves.
        if (state >= 0 && anchored[state]) {
            updateAnchor(idx);
        }
        stateId[idx] = (short) state;
        stateTicks[idx] = 0;
    }

    /**
     * Clears the first slot whose kind is 8, such as the helper box spawnHero places around the
     * hero.
     */
    private static final void becomeInvisible() {
        for (int i = 0; i < 100; i++) {
            if (slotKind[i] == 8) {
                slotKind[i] = -1;
                break;
            }
        }
        invisible = true;
    }

    private static final void pickUp(int idx) {
        // New inventory may complete a quest, so the next condition 5 should check again.
        questChecked = false;
        short item = itemKind[idx];
        switch (item) {
            case 3:
            case 4:
            case 5:
                addToInventory(item);
                newbornSound.play();
                // Keeps the HUD hint count of quest items left in the level.
                questItemCount--;
                break;
            // The rings return before the collected mark, so they stay uncollected in the saved
            // level flags.
            case 6:
                addToInventory(item);
                flying = true;
                pickupSound.play();
                return;
            case 7:
                addToInventory(item);
                becomeInvisible();
                pickupSound.play();
                return;
            case 8:
                addToInventory(item);
                unlimitedShots = true;
                pickupSound.play();
                return;
            case 9:
                // Adds only when below the limit, then caps. Example: maximum 10, health 8 becomes
                // 13 and is capped to 10.
                if (health[heroIndex] < maxHealth && (health[heroIndex] += 5) > maxHealth) {
                    health[heroIndex] = maxHealth;
                }
                pickupSound.play();
                break;
            case 10:
                if ((shots += 5) > maxShots) {
                    shots = maxShots;
                }
                pickupSound.play();
                break;
            case 11:
                if (health[heroIndex] < maxHealth && (health[heroIndex] += 3) > maxHealth) {
                    health[heroIndex] = maxHealth;
                }
                if ((shots += 3) > maxShots) {
                    shots = maxShots;
                }
                pickupSound.play();
                break;
            // Clears every enemy kind; the collected mark is guarded here because this item may
            // not come from the level file.
            case 17:
                removeEnemies();
                if (pickupIndex[idx] != -1) {
                    collected[pickupIndex[idx]] = true;
                }
                pickupSound.play();
                return;
            case 18:
                if (health[heroIndex] < maxHealth) {
                    health[heroIndex] = maxHealth;
                }
                shots = maxShots;
                pickupSound.play();
                break;
            // Item 20 falls through to the quest pieces. It also empties shots and sets health to
            // -1, so updateObjects starts the win sequence with deathState 101.
            case 20:
                deathState = 101;
                shots = 0;
                health[heroIndex] = -1;
            case 19:
            case 21:
            case 22:
                addToInventory(item);
                newbornSound.play();
                questPieceCount--;
                break;
            default:
                addToInventory(item);
                pickupSound.play();
                break;
        }
        // Marks the level record so it is not spawned again when the level is restored.
        collected[pickupIndex[idx]] = true;
    }

    /**
     * The amount is in pixels and raises only the top edge, making the box taller.
     */
    private static final void raiseTop(int idx, int amount) {
        minY[idx] -= amount << 3;
    }

    /**
     * Speed is given for facing right and negated for facing left.
     */
    private static final void setForwardVelX(int idx, int speed) {
        if (facing[idx] == 1) {
            velX[idx] = (short) speed;
        } else {
            velX[idx] = (short) -speed;
        }
    }

    /**
     * Runs one script opcode on the object; arguments come from opArgs filled by runAction.
     */
    private static final void executeOp(int idx, int op) {
        switch (op) {
            case 0:
                stopNegativeVelX(idx);
                break;
            case 1:
                stopPositiveVelX(idx);
                break;
            case 2:
                stopNegativeVelY(idx);
                break;
            case 3:
                stopPositiveVelY(idx);
                break;
            case 4:
                setKind(idx, opArgs[0]);
                break;
            case 5:
                setVelocity(idx, opArgs[0], opArgs[1]);
                break;
            case 6:
                stepLeft(idx);
                break;
            case 7:
                stepRight(idx);
                break;
            case 8:
                // Each object is pushed up at most once per tick.
                for (int i = 0; i < kickedCount; i++) {
                    if (kickedList[i] == idx) {
                        return;
                    }
                }
                kickedList[kickedCount++] = (byte) idx;
                stepUp(idx);
                break;
            case 9:
                stepDown(idx);
                break;
            case 10:
                flipFacing(idx);
                break;
            case 11:
                faceLeft(idx);
                break;
            case 12:
                faceRight(idx);
                break;
            case 13:
                setState(idx, opArgs[0]);
                break;
            case 14:
                pickUp(idx);
                break;
            case 15:
                raiseTop(idx, opArgs[0]);
                break;
            case 16:
                setForwardVelX(idx, opArgs[0]);
                break;
            case 17:
                makeVelXNegative(idx);
                break;
            case 18:
                makeVelXPositive(idx);
                break;
            case 19:
                // Script arguments give offsetX, offsetY, width and height in pixels, converted to
                // units here; argument 8 equal to 1 makes the new object grouped.
                spawnProjectile(idx, opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4] << 3, opArgs[6] << 3,
                        opArgs[5] << 3, opArgs[7] << 3, opArgs[8] == 1, opArgs[9], opArgs[10], opArgs[11], opArgs[12]);
                break;
            case 20:
                setVelX(idx, opArgs[0]);
                break;
            case 21:
                inputBlocked = true;
                break;
            case 22:
                detachGroup(idx);
                break;
            case 23:
                makeVelYNegative(idx);
                break;
            case 24:
                makeVelYPositive(idx);
                break;
            case 25:
                setVelY(idx, opArgs[0]);
                break;
            case 26:
                addHealth(idx, opArgs[0]);
                break;
            case 27:
                wandererSpawned = false;
                break;
            case 28:
                riderSpawned = false;
                break;
            case 29:
                // A door stores its target as level << 8 | door id.
                targetLevel = health[idx] >> 8;
                // Example: health 770 (3 << 8 | 2) gives level 3, door 2.
                entryDoor = health[idx] - (targetLevel << 8);
                levelDone = true;
                break;
            default:
                break;
        }
    }

    /**
     * Velocity zero or upward counts as not falling, since positive Y points down.
     */
    private static final boolean isNotFalling(int idx) {
        return velY[idx] <= 0;
    }

    private static final boolean hasState(int idx, int state) {
        return stateId[idx] == state;
    }

    private static final boolean hasKind(int idx, int kind) {
        return slotKind[idx] == kind;
    }

    private static final void addToInventory(int item) {
        inventory[inventoryCount++] = (byte) item;
    }

    /**
     * Shifts later items down so inventory order is kept; the caller must pass a valid position.
     */
    private static final void removeFromInventory(int pos) {
        inventoryCount--;
        for (int i = pos; i < inventoryCount; i++) {
            inventory[i] = inventory[i + 1];
        }
    }

    // Trades the items of the current quest for its reward when the inventory holds all of them.
    private static final boolean tryCompleteQuest() {
        // Once a check fails, it is not repeated until pickUp or the door key clears questChecked.
        if (questChecked) {
            return false;
        }
        if (questIndex >= requiredItems.length) {
            questChecked = true;
            return false;
        }
        // Here countBuf marks inventory positions already matched, so a quest needing four copies
        // of an item needs four separate entries.
        for (int i = 0; i < 40; i++) {
            countBuf[i] = 0;
        }
        for (int i = 0; i < requiredItems[questIndex].length; i++) {
            boolean found = false;
            for (int j = 0; j < inventoryCount; j++) {
                if (countBuf[j] == 0 && inventory[j] == requiredItems[questIndex][i]) {
                    found = true;
                    countBuf[j] = 1;
                    break;
                }
            }
            if (!found) {
                // Shows the quest request overlay, unless the inventory overlay is already open.
                if (overlayState != 1) {
                    questChecked = true;
                    overlayState = 2;
                }
                return false;
            }
        }
        // Removes one matching entry per required item, after the first pass proved they are all
        // present.
        for (int i = 0; i < requiredItems[questIndex].length; i++) {
            for (int j = 0; j < inventoryCount; j++) {
                if (inventory[j] == requiredItems[questIndex][i]) {
                    removeFromInventory(j);
                    break;
                }
            }
        }
        // The reward is added, the next quest becomes current and the inventory overlay opens to
        // show it.
        for (int i = 0; i < rewardItems[questIndex].length; i++) {
            addToInventory(rewardItems[questIndex][i]);
        }
        questIndex++;
        overlayState = 1;
        return true;
    }

    /**
     * The icon shows for 15 drawn frames, counted down by paint.
     */
    private static void showMissingItem(int item) {
        messageItem = item;
        messageTicks = 15;
    }

    /**
     * Checks whether the inventory holds the item id stored in the door's itemKind; the key is not
     * removed, and the door or closed sound plays either way.
     */
    private static final boolean hasRequiredItem(int idx) {
        for (int i = 0; i < inventoryCount; i++) {
            if (inventory[i] == itemKind[idx]) {
                doorSound.play();
                return true;
            }
        }
        showMissingItem(itemKind[idx]);
        closeSound.play();
        return false;
    }

    /**
     * Condition numbers match negated opcodes in scriptCode; unknown numbers fail.
     */
    private static final boolean checkCondition(int idx, int condition) {
        switch (condition) {
            case 1:
                return isNotFalling(idx);
            case 2:
                return !isNotFalling(idx);
            case 3:
                return hasState(idx, opArgs[0]);
            case 4:
                return hasKind(idx, opArgs[0]);
            case 5:
                return tryCompleteQuest();
            case 6:
                // Integer arithmetic: a maximum of 5 gives a limit of 7.
                return health[idx] < maxHealth * 3 / 2;
            case 7:
                // For objects other than the hero, health >> 8 names the level shown on the HUD,
                // and uncollected quest items and pieces are flagged. The condition passes only on
                // a tick with the door key pressed.
                if (idx != heroIndex) {
                    doorTarget = (byte) (health[idx] >> 8);
                    if (questItemCount > 0) {
                        showQuestItemHud = true;
                    }
                    if (questPieceCount > 0) {
                        showQuestPieceHud = true;
                    }
                }
                return doorRequested;
            case 8:
                return hasRequiredItem(idx);
            default:
                return false;
        }
    }

    /**
     * Runs reactions in queue order: self before other for each pair, expiry actions from
     * updateTimers before both.
     */
    private static final void runQueuedActions() {
        for (int i = 0; i < actionCount; i++) {
            runAction(actionTargets[i], actionQueue[i]);
        }
    }

    /**
     * Frees the slots of every kind listed here, at once.
     */
    private static final void removeEnemies() {
        for (int i = 0; i < 100; i++) {
            switch (slotKind[i]) {
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    slotKind[i] = -1;
                    break;
                default:
                    break;
            }
        }
    }

    private static final void updateObjects() {
        for (int i = 0; i < activeCount; i++) {
            byte idx = activeList[i];
            // Objects at zero health or less are handled before motion in the same tick.
            if (health[idx] <= 0) {
                if (idx == heroIndex) {
                    // A dead hero turns invisible and loses input; the rest waits until the hero
                    // is back in state 0.
                    if (!invisible) {
                        becomeInvisible();
                    }
                    inputBlocked = true;
                    if (stateId[heroIndex] == 0) {
                        // First phase of a win: the hero runs action 6, and on a later tick in
                        // state 0 the else branch sets state 101.
                        if (deathState == 101 && !gameWon) {
                            gameWon = true;
                            runAction(heroIndex, 6);
                        } else {
                            // Deleting the saved progress means Continue is hidden after death or
                            // a win.
                            setState(heroIndex, deathState);
                            deleteStore("heri");
                            if (gameWon) {
                                newbornSound.play();
                                // The win spawns a figure with state 107, shows the ending text
                                // and clears enemies.
                                tickPhase = spawnNpc(118, 119, 0, 107);
                                endingShown = true;
                                removeEnemies();
                            } else {
                                heroDead = true;
                                inputLocked = true;
                                deadSound.play();
                            }
                        }
                    }
                } else {
                    // Dead non-hero objects from the level file are marked so they do not return
                    // when the level is restored.
                    if (pickupIndex[idx] != -1) {
                        collected[pickupIndex[idx]] = true;
                    }
                    slotKind[idx] = -1;
                }
            }
            byte kind;
            if ((kind = slotKind[idx]) >= 0) {
                // Kind 1 adds 4 units per tick of gravity before moving; kinds 2 and 0 continue
                // before the shared move.
                switch (physicsKinds[kind]) {
                    case 1:
                        velY[idx] += 4;
                        break;
                    case 2:
                        moveBy(idx, velX[idx], 0);
                        continue;
                    case 3:
                        break;
                    default:
                        continue;
                }
                moveBy(idx, velX[idx], velY[idx]);
            } else if (kind < -1) {
                slotKind[idx]++;
            } else {
                // A free slot still on the active list loses its state so it stops animating.
                setState(idx, -1);
            }
        }
    }

    /**
     * Runs before input and contacts, so expiry actions queued here run in the same tick.
     */
    private static final void updateTimers() {
        for (int i = 0; i < activeCount; i++) {
            byte idx = activeList[i];
            byte kind;
            if ((kind = slotKind[idx]) >= 0) {
                short state;
                // A state with duration d lasts d + 1 ticks. Example: state 11 has duration 10, so
                // on the eleventh tick it moves to state 12. States whose next state is themselves
                // restart.
                if ((state = stateId[idx]) >= 0 && ++stateTicks[idx] > stateDuration[state]) {
                    setState(idx, stateNext[state]);
                }
                // Limits of 10000 act as no limit within normal play.
                if (++kindAge[idx] > ageLimit[kind]) {
                    if (itemKind[idx] == 1 && kind == 4 && nextKind[kind] == 2) {
                        setState(idx, 0);
                    }
                    if (expireAction[kind] >= 0) {
                        queueAction(idx, expireAction[kind]);
                    }
                    setKind(idx, nextKind[kind]);
                }
                // For the hero in kind 1 the state follows the vertical speed each tick: 6 while
                // falling, 5 otherwise.
                if (itemKind[idx] == 1 && kind == 1) {
                    if (velY[idx] > 0) {
                        setState(idx, 6);
                        continue;
                    }
                    setState(idx, 5);
                }
            }
        }
    }

    /**
     * Converts a box to pixels; the vertical edges round up. Example: minY 9 units gives (9 + 7)
     * >> 3 = 2 pixels.
     */
    private static final void computeScreenBox(int idx) {
        boxLeft = groupOffset[groupX[idx]] + minX[idx];
        boxRight = groupOffset[groupX[idx]] + maxX[idx];
        boxTop = groupOffset[groupY[idx]] + 7 + minY[idx];
        boxBottom = groupOffset[groupY[idx]] + 7 + maxY[idx];
        boxLeft >>= 3;
        boxRight >>= 3;
        boxTop >>= 3;
        boxBottom >>= 3;
    }

    /**
     * Draws every frame of an animation at x and y in pixels, or at the object's anchor for
     * anchored states. inWorld subtracts the camera and culls off-screen frames, alignBottom makes
     * y the bottom edge, and mirrored flips the frame inside the object's width.
     */
    private static final void drawAnim(Graphics graphics, int idx, int anim, int x, int y, boolean mirrored,
            int rightX, boolean inWorld, boolean alignBottom) {
        if (anim >= 0) {
            for (int frame = animStart[anim]; frame < animStart[anim] + animLength[anim]; frame++) {
                byte dx = frameDrawX[frame];
                byte dy = frameDrawY[frame];
                int left;
                int top;
                if (!anchored[anim]) {
                    left = dx + x;
                    top = dy + y;
                } else {
                    left = dx + anchorX[idx];
                    top = dy + anchorY[idx];
                }
                // With alignBottom the frame ends at y, so icons of different heights share a
                // baseline.
                if (alignBottom) {
                    top -= frameHeight[frame];
                }
                int imageY = top - frameSrcY[frame];
                int imageX;
                // A mirrored frame is placed as far from the right edge as it was from the left,
                // then read from the bottom half of the image at the horizontally reflected
                // column. Example: image 100 wide, srcX 10, width 20 reads from column 70.
                if (inWorld && mirrored) {
                    if (!anchored[anim]) {
                        left = -left - frameWidth[frame] + x + rightX;
                    } else {
                        left = -left - frameWidth[frame];
                    }
                    imageX = left + (frameSrcX[frame] + frameWidth[frame] - images[frameImageIdx[frame]].getWidth());
                    imageY -= images[frameImageIdx[frame]].getHeight() >> 1;
                } else {
                    imageX = left - frameSrcX[frame];
                }
                if (inWorld) {
                    // Frames wholly outside the 128 by 140 view are skipped.
                    if (left - cameraX >= 128 || top - cameraY >= 140 || left - cameraX + frameWidth[frame] < 0
                            || top - cameraY + frameHeight[frame] < 0) {
                        continue;
                    }
                    graphics.setClip(left - cameraX, top - cameraY, frameWidth[frame], frameHeight[frame]);
                    imageX -= cameraX;
                    imageY -= cameraY;
                } else if (mirrored) {
                    graphics.clipRect(left, top, frameWidth[frame], frameHeight[frame]);
                } else {
                    graphics.setClip(left, top, frameWidth[frame], frameHeight[frame]);
                }
                graphics.drawImage(images[frameImageIdx[frame]], imageX, imageY, 0);
            }
        }
    }

    /**
     * Passes the pixel left and top, mirroring when facing left, with the right edge as the mirror
     * reference.
     */
    private static final void drawObject(Graphics graphics, int idx) {
        drawAnim(graphics, idx, stateId[idx], groupOffset[groupX[idx]] + minX[idx] >> 3,
                groupOffset[groupY[idx]] + minY[idx] + 7 >> 3, facing[idx] == 0,
                groupOffset[groupX[idx]] + maxX[idx] >> 3, true, false);
    }

    /**
     * loadLevel orders drawOrder so fixed scenery comes first and the hero right after it.
     */
    private static final void drawObjects(Graphics graphics) {
        for (int i = 0; i < 100; i++) {
            byte idx = drawOrder[i];
            if (slotKind[idx] != -1) {
                drawObject(graphics, idx);
            }
        }
    }

    /**
     * Shows each distinct item once in a grid of 5 columns, with its count drawn over it when
     * above 1.
     */
    private static final void drawInventory(Graphics graphics) {
        int col = -1;
        int row = 0;
        for (int i = 0; i < 40; i++) {
            countBuf[i] = 0;
        }
        if (inventoryCount <= 0) {
            graphics.setColor(16776960);
            graphics.drawString(texts[21], 64, 70, 33);
            return;
        }
        for (int i = 0; i < inventoryCount; i++) {
            // The first pass draws only the first copy of each id and counts the rest; rows
            // advance by 2 so each grid row is 40 pixels tall.
            if (countBuf[inventory[i]]++ == 0) {
                if (++col >= 5) {
                    col = 0;
                    row += 2;
                }
                drawAnim(graphics, -1, iconState[inventory[i]], 15 + 20 * col, 34 + 20 * row, false, 0, false, true);
            }
        }
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(65280);
        int countCol = -1;
        int countRow = 0;
        // The second pass repeats the same first-copy layout and zeroes each count after using it,
        // so the numbers land on the icons drawn before.
        for (int i = 0; i < inventoryCount; i++) {
            if (countBuf[inventory[i]] > 0) {
                if (++countCol >= 5) {
                    countCol = 0;
                    countRow += 2;
                }
                if (countBuf[inventory[i]] > 1) {
                    graphics.drawString("" + countBuf[inventory[i]], 15 + 20 * countCol, 34 + 20 * countRow, 20);
                }
                countBuf[inventory[i]] = 0;
            }
        }
    }

    /**
     * Scrolls or tiles images[12] behind the world according to the level theme.
     */
    private static final void drawBackground(Graphics graphics) {
        switch (worldTheme) {
            case 0:
            case 3:
                graphics.setClip(0, 0, 128, 140);
                // The picture scrolls so its right edge reaches the view when the camera reaches
                // the world's right edge. Example: a 256-pixel picture, a 512-pixel world and
                // cameraX 192 give -192 * 128 / 384 = -64.
                graphics.drawImage(images[12], -cameraX * (images[12].getWidth() - 128) / (worldWidth - 128), 0, 0);
                break;
            case 1:
            case 2:
                {
                    // Lists the 64 by 128 tiles touching the view. Example: cameraX 100 gives
                    // columns 1 to 3, the first at x -36.
                    int firstCol = cameraX >> 6;
                    int endCol = (cameraX + 128 - 1 >> 6) + 1;
                    int firstRow = cameraY >> 7;
                    int endRow = (cameraY + 140 - 1 >> 7) + 1;
                    for (int col = firstCol; col < endCol; col++) {
                        for (int row = firstRow; row < endRow; row++) {
                            int tileX = (col << 6) - cameraX;
                            int tileY = (row << 7) - cameraY;
                            graphics.setClip(tileX, tileY, 64, 128);
                            // Columns between themeStartCol and themeEndCol show the other half of
                            // the built image by drawing it 64 pixels further left.
                            if (col >= themeStartCol && col < themeEndCol) {
                                graphics.drawImage(images[12], tileX - 64, tileY, 0);
                            } else {
                                graphics.drawImage(images[12], tileX, tileY, 0);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The camera stays still while the hero's screen X is between 50 and 68 and screen Y between
     * 50 and 55, and otherwise moves a fifth of the distance each tick. Example: screen X 80 moves
     * the camera by 12 / 5 = 2.
     */
    private static void updateCamera() {
        int heroX = (groupOffset[groupX[heroIndex]] + minX[heroIndex] >> 3) - cameraX;
        int heroY = (groupOffset[groupY[heroIndex]] + minY[heroIndex] + 7 >> 3) - cameraY;
        if (heroX < 50) {
            cameraX += (heroX - 50) / 5;
        } else if (heroX > 68) {
            cameraX += (heroX - 128 + 50 + 10) / 5;
        }
        if (heroY < 50) {
            cameraY += (heroY - 50) / 5;
        } else if (heroY > 55) {
            cameraY += (heroY - 140 + 50 + 35) / 5;
        }
        // Slots 0 and 1 are the world's side walls, so these are the X and Y offsets of the world
        // groups, and the camera is kept within the world.
        int minCameraX = groupOffset[groupX[0]] >> 3;
        int minCameraY = groupOffset[groupY[1]] >> 3;
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (cameraX > worldWidth - 128 + minCameraX) {
            cameraX = worldWidth - 128 + minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        } else if (cameraY > worldHeight - 140 + minCameraY) {
            cameraY = worldHeight - 140 + minCameraY;
        }
    }

    // Lists, for every kind, the active objects whose kinds can interact with it.
    private static void buildContactLists() {
        // Must run after collectActive, since it only files active objects.
        for (int i = 0; i < 32; i++) {
            contactListSizes[i] = 0;
        }
        for (int j = 0; j < activeCount; j++) {
            byte idx = activeList[j];
            byte kind;
            if ((kind = slotKind[idx]) < 0) {
                continue;
            }
            for (int k = 0; k < neighborCounts[kind]; k++) {
                int other = neighbors[kind][k];
                // Each object is filed under every higher kind it can touch, at kind | position <<
                // 5.
                contactLists[other | contactListSizes[other]++ << 5] = idx;
            }
        }
    }

    // Collects the objects close enough to the hero to be updated this tick.
    private static final void collectActive() {
        // HUD hints are cleared here and set again by condition 7 during the ticks that follow.
        doorTarget = 0;
        showQuestItemHud = false;
        showQuestPieceHud = false;
        activeCount = 0;
        computeScreenBox(heroIndex);
        int heroLeft = boxLeft;
        int heroRight = boxRight;
        // Objects are active when their horizontal gap to the hero is below the range in pixels.
        int range = 128;
        for (int i = 0; i < 100; i++) {
            switch (slotKind[i]) {
                case -1:
                    break;
                case 0:
                    {
                        int base;
                        // Kind 0 objects with item 2, the scenery spawned from level records,
                        // never join the active list.
                        if (itemKind[i] != 2 && heroLeft - ((base = groupOffset[groupX[i]]) + maxX[i] >> 3) < range
                                && (base + minX[i] >> 3) - heroRight < range) {
                            activeList[activeCount++] = (byte) i;
                        }
                        break;
                    }
                // These kinds update wherever they are.
                case 6:
                case 18:
                case 26:
                    activeList[activeCount++] = (byte) i;
                    break;
                case 19:
                    {
                        int base;
                        if (heroLeft - ((base = groupOffset[groupX[i]]) + maxX[i] >> 3) < range
                                && (base + minX[i] >> 3) - heroRight < range) {
                            activeList[activeCount++] = (byte) i;
                        }
                        break;
                    }
                default:
                    {
                        int base;
                        // Other kinds use a smaller range of 108 pixels.
                        if (heroLeft - ((base = groupOffset[groupX[i]]) + maxX[i] >> 3) < range - 20
                                && (base + minX[i] >> 3) - heroRight < range - 20) {
                            activeList[activeCount++] = (byte) i;
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Clears keys so a press on the old screen does not act on the new one, then does the setup
     * each screen needs.
     */
    private static final void setScreen(int screen) {
        clearKeys(true);
        switch (screen) {
            case 1:
                settingsCursor = difficulty;
                break;
            case 2:
                textLines = helpLines;
                textCount = helpLineCount;
                textScroll = 0;
                break;
            case 3:
                textLines = aboutLines;
                textCount = aboutLineCount;
                textScroll = 0;
                break;
            case 4:
                inputReset = true;
                // Difficulty sets health and shot limits: easy 20 and 30, normal 10 and 20, hard 5
                // and 10.
                switch (difficulty) {
                    case 0:
                        maxHealth = 20;
                        maxShots = 30;
                        break;
                    case 1:
                        maxHealth = 10;
                        maxShots = 20;
                        break;
                    case 2:
                        maxHealth = 5;
                        maxShots = 10;
                        break;
                    default:
                        break;
                }
                // Marks that a game has started this session, so Continue resumes it in memory
                // instead of reloading the save.
                quickStart = true;
                // Gives the first game frame 1.5 s before it counts as a pause.
                nextTimerMs = System.currentTimeMillis() + 1500L;
                break;
            default:
                break;
        }
        screenState = screen;
    }

    private static final void drawPause(Graphics graphics) {
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0);
        graphics.fillRect(32, 35, 64, 70);
        graphics.setColor(65280);
        graphics.drawString(texts[33], 64, 70 - lineHeight / 3, 17);
    }

    /**
     * Both lines share y 120, one anchored at its bottom and one at its top, so they stack around
     * it.
     */
    private static final void drawExitHint(Graphics graphics) {
        graphics.drawString(texts[36], 64, 120, 33);
        graphics.drawString(texts[37], 64, 120, 17);
    }

    // Shows the hourglass and runs the given screen change on the next frame.
    private static void showWatches(Graphics graphics, int screen) {
        // Only draws the hourglass and records the change; paint does the work on its next call.
        graphics.drawImage(watchesImage, 64, (140 - watchesImage.getHeight()) / 2, 17);
        pendingScreen = screen;
    }

    // Hook called at the end of every frame; does nothing.
    private static void endFrame(Graphics graphics) {}

    /**
     * Runs once per repaint from run: a pending change is done first, otherwise the current screen
     * handles its keys and draws itself.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 140);
        switch (pendingScreen) {
            case 0:
                switch (screenState) {
                    case 0:
                        // Keys 4 and 6 cycle the menu; menuFirst 1 skips Continue.
                        menuPressed = false;
                        if (moveLeftPressed) {
                            newbornSound.play();
                            if (--menuIndex < menuFirst) {
                                menuIndex = menuSize - 1;
                            }
                            moveLeftPressed = false;
                        }
                        if (moveRightPressed) {
                            newbornSound.play();
                            if (++menuIndex >= menuSize) {
                                menuIndex = menuFirst;
                            }
                            moveRightPressed = false;
                        }
                        if (firePressed || selectPressed) {
                            padaetSound.play();
                            firePressed = false;
                            selectPressed = false;
                            // Entries 0 and 1 load the game, so they go through the hourglass; the
                            // others switch at once.
                            switch (menuIndex) {
                                case 0:
                                    showWatches(graphics, 1);
                                    endFrame(graphics);
                                    return;
                                case 1:
                                    showWatches(graphics, 2);
                                    endFrame(graphics);
                                    return;
                                case 2:
                                    setScreen(1);
                                    endFrame(graphics);
                                    return;
                                case 3:
                                    setScreen(2);
                                    endFrame(graphics);
                                    return;
                                case 4:
                                    setScreen(3);
                                    endFrame(graphics);
                                    return;
                                case 5:
                                    // Destroys the application without waiting for the platform.
                                    try {
                                        Midlet.getInstance().destroyApp(false);
                                    } catch (MIDletStateChangeException e) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        graphics.drawImage(logoImage, 0, 0, 0);
                        graphics.drawImage(panelImage, 0, 140, 36);
                        graphics.setColor(16776960);
                        graphics.drawString(texts[menuIndex], 64, 136, 33);
                        // Text 16 labels the left command as select, and no right command is
                        // shown.
                        setCommands(graphics, 16, -1, -1);
                        break;
                    case 1:
                        {
                            if (menuPressed) {
                                padaetSound.play();
                                showWatches(graphics, 3);
                                endFrame(graphics);
                                return;
                            }
                            // Keys 2 and 8 move the cursor over the three difficulty rows and the
                            // sound row, clamped to 0 to 3.
                            if (jumpUpPressed) {
                                if (--settingsCursor < 0) {
                                    settingsCursor = 0;
                                }
                                jumpUpPressed = false;
                            } else if (kickPressed) {
                                if (++settingsCursor > 3) {
                                    settingsCursor = 3;
                                }
                                kickPressed = false;
                            } else if (firePressed || selectPressed) {
                                switch (settingsCursor) {
                                    case 0:
                                        difficulty = 0;
                                        break;
                                    case 1:
                                        difficulty = 1;
                                        break;
                                    case 2:
                                        difficulty = 2;
                                        break;
                                    case 3:
                                        soundOn = !soundOn;
                                        break;
                                    default:
                                        break;
                                }
                                firePressed = false;
                                selectPressed = false;
                            }
                            drawPanel(graphics);
                            // The sound row sits lower than the difficulty rows, at y 97.
                            int cursorY = 0;
                            switch (settingsCursor) {
                                case 0:
                                    cursorY = 32;
                                    break;
                                case 1:
                                    cursorY = 32 + lineHeight;
                                    break;
                                case 2:
                                    cursorY = 32 + 2 * lineHeight;
                                    break;
                                case 3:
                                    cursorY = 97;
                                    break;
                                default:
                                    break;
                            }
                            drawAnim(graphics, -1, iconState[8], 10, cursorY, false, 0, false, false);
                            graphics.setClip(0, 0, 128, 140);
                            for (int i = 0; i < 3; i++) {
                                if (difficulty == i) {
                                    graphics.setColor(16776960);
                                } else {
                                    graphics.setColor(0);
                                }
                                graphics.drawString(texts[10 + i], 28, 30 + i * lineHeight, 20);
                            }
                            graphics.setColor(0);
                            graphics.drawString(texts[15], 25, 95, 20);
                            if (soundOn) {
                                graphics.setColor(16776960);
                                graphics.drawString(texts[13], 85, 95, 20);
                            } else {
                                graphics.drawString(texts[14], 85, 95, 20);
                            }
                            // Sound is applied every frame so the setting takes effect while the
                            // screen is open.
                            setCommands(graphics, 16, 6, 2);
                            Sound.setEnabled(soundOn);
                            break;
                        }
                    case 2:
                        // Scrolling stops when the last 9 lines are visible.
                        if (jumpUpPressed) {
                            if (--textScroll < 0) {
                                textScroll = 0;
                            }
                            jumpUpPressed = false;
                        } else if (kickPressed) {
                            if (++textScroll > textCount - 9) {
                                textScroll--;
                            }
                            kickPressed = false;
                        } else if (selectPressed || menuPressed) {
                            setScreen(0);
                            padaetSound.play();
                            endFrame(graphics);
                            return;
                        }
                        drawPanel(graphics);
                        drawArrows(graphics);
                        drawText(graphics, textScroll, false);
                        // Icons move with the text because their Y subtracts textScroll rows; the
                        // clip hides those scrolled out.
                        for (int i = 0; i < helpIcons.length; i++) {
                            graphics.setClip(0, 24, 128, lineStep * 9);
                            drawAnim(graphics, -1, iconState[helpIcons[i]], helpIconX[i],
                                    helpIconY[i] + 22 + lineStep * -textScroll - 1, true, 0, false, true);
                        }
                        graphics.setClip(0, 0, 128, 140);
                        setCommands(graphics, -1, 6, 3);
                        break;
                    case 3:
                        if (jumpUpPressed) {
                            if (--textScroll < 0) {
                                textScroll = 0;
                            }
                            jumpUpPressed = false;
                        } else if (kickPressed) {
                            if (++textScroll > textCount - 9) {
                                textScroll--;
                            }
                            kickPressed = false;
                        } else if (selectPressed || menuPressed) {
                            setScreen(0);
                            padaetSound.play();
                            endFrame(graphics);
                            return;
                        }
                        drawPanel(graphics);
                        drawArrows(graphics);
                        drawText(graphics, textScroll, true);
                        setCommands(graphics, -1, 6, 4);
                        break;
                    case 4:
                        {
                            int step = 0;
                            long nowMs = System.currentTimeMillis();
                            // A long gap since the last frame means the game was interrupted.
                            if (nowMs > nextTimerMs) {
                                paused = true;
                            }
                            // Reset every frame, so only a stall longer than 1.5 s pauses.
                            nextTimerMs = nowMs + 1500L;
                            // Up to two game ticks per paint; a screen change or overlay stops the
                            // loop early.
                            while (step++ < 2 && screenState == 4 && pendingScreen == 0) {
                                if (inputReset) {
                                    inputReset = false;
                                    clearKeys(true);
                                }
                                if (!paused) {
                                    // While paused, skipFrame stays 0 so the frozen world keeps
                                    // being drawn.
                                    skipFrame = 1 - skipFrame;
                                    if (++tickPhase > 7) {
                                        tickPhase = 0;
                                    }
                                } else {
                                    skipFrame = 0;
                                }
                                // Overlays draw the world without advancing it and return, so the
                                // game stays frozen while they are open.
                                switch (overlayState) {
                                    case 1:
                                        drawObjects(graphics);
                                        drawBars(graphics);
                                        graphics.setColor(0);
                                        graphics.setClip(0, 0, 128, 140);
                                        graphics.fillRect(10, 10, 108, 120);
                                        drawInventory(graphics);
                                        setCommands(graphics, -1, 8, -1);
                                        if (menuPressed) {
                                            overlayState = 0;
                                            menuPressed = false;
                                            padaetSound.play();
                                        }
                                        endFrame(graphics);
                                        return;
                                    case 2:
                                        drawObjects(graphics);
                                        drawBars(graphics);
                                        graphics.setColor(0);
                                        graphics.setClip(0, 0, 128, 140);
                                        graphics.fillRect(10, 10, 108, 120);
                                        drawQuestItems(graphics, texts[19], 10, requiredItems);
                                        drawQuestItems(graphics, texts[20], 55, rewardItems);
                                        setCommands(graphics, -1, 8, -1);
                                        if (menuPressed) {
                                            overlayState = 0;
                                            menuPressed = false;
                                            padaetSound.play();
                                        }
                                        endFrame(graphics);
                                        return;
                                    case 3:
                                        drawObjects(graphics);
                                        drawBars(graphics);
                                        showWatches(graphics, 5);
                                        endFrame(graphics);
                                        return;
                                    default:
                                        updateCamera();
                                        if (skipFrame == 0) {
                                            drawBackground(graphics);
                                        }
                                        // Every 8 ticks, spawn rolls are made and the active and
                                        // contact lists rebuilt; objects spawned in between wait
                                        // for the next rebuild.
                                        if (!paused) {
                                            actionCount = 0;
                                            kickedCount = 0;
                                            if (tickPhase == 0) {
                                                trySpawnWanderer();
                                                trySpawnRider();
                                                collectActive();
                                                buildContactLists();
                                            }
                                        }
                                        // Order matters: timers queue expiry actions, input queues
                                        // movement, contacts queue reactions, all run together,
                                        // and only then does motion apply.
                                        if (!paused) {
                                            updateTimers();
                                            handleInput();
                                            detectContacts();
                                            runQueuedActions();
                                            updateObjects();
                                        }
                                        if (skipFrame == 0) {
                                            drawObjects(graphics);
                                            graphics.setClip(0, 0, 128, 140);
                                            switch (worldTheme) {
                                                case 0:
                                                    graphics.setColor(255);
                                                    break;
                                                default:
                                                    graphics.setColor(16776960);
                                                    break;
                                            }
                                            // Level names are texts 25 onward, so currentLevel 1
                                            // shows text 25.
                                            graphics.drawString(texts[24 + currentLevel], 128, 0, 24);
                                            if (doorTarget > 0) {
                                                graphics.setColor(65280);
                                                graphics.drawString(texts[24 + doorTarget], 128, lineHeight, 24);
                                            }
                                            drawBars(graphics);
                                            if (endingShown) {
                                                graphics.setColor(16776960);
                                                graphics.setClip(0, 0, 128, 140);
                                                graphics.drawString(texts[22], 64, 30, 33);
                                                graphics.drawString(texts[23], 64, 30, 17);
                                                // The first frame only records the time; then text
                                                // 24 shows for endingDelay ms before the exit hint.
                                                if (endingStart == 0L) {
                                                    endingStart = System.currentTimeMillis();
                                                } else if (System.currentTimeMillis() - endingStart < endingDelay) {
                                                    graphics.drawString(texts[24], 64, 120, 33);
                                                } else {
                                                    drawExitHint(graphics);
                                                }
                                            }
                                            if (messageTicks > 0) {
                                                messageTicks--;
                                                drawMissingItem(graphics);
                                            }
                                            if (showQuestItemHud || showQuestPieceHud) {
                                                graphics.setClip(0, 0, 128, 140);
                                                graphics.setColor(65280);
                                                graphics.drawString(texts[18], 2, 140, 36);
                                            }
                                            if (showQuestItemHud) {
                                                drawAnim(graphics, -1, iconState[lastQuestItem],
                                                        smallFont.stringWidth(texts[18]) + 25, 138, false, 0, false,
                                                        true);
                                            }
                                            if (showQuestPieceHud) {
                                                drawAnim(graphics, -1, iconState[lastQuestPiece],
                                                        smallFont.stringWidth(texts[18]) + 12, 138, false, 0, false,
                                                        true);
                                            }
                                            setCommands(graphics, 38, 39, -1);
                                        }
                                        // Cleared after the ticks so the door key counts for one
                                        // frame only.
                                        doorRequested = false;
                                        if (levelDone) {
                                            overlayState = 3;
                                        }
                                        if (exitRequested) {
                                            showWatches(graphics, 4);
                                            endFrame(graphics);
                                            return;
                                        }
                                        // State 11 lasts 10 ticks and leads to state 12, which
                                        // repeats, so the death text appears once the death
                                        // animation finishes.
                                        if (heroDead && stateId[heroIndex] == 12) {
                                            graphics.setClip(0, 0, 128, 140);
                                            if (worldTheme == 0) {
                                                graphics.setColor(16711680);
                                            } else {
                                                graphics.setColor(16776960);
                                            }
                                            graphics.drawString(texts[34], 64, 30, 33);
                                            graphics.drawString(texts[35], 64, 30, 17);
                                            if (worldTheme == 0) {
                                                graphics.setColor(65280);
                                            } else {
                                                graphics.setColor(16776960);
                                            }
                                            drawExitHint(graphics);
                                        }
                                        if (paused) {
                                            drawPause(graphics);
                                        }
                                        // Continues the while loop for the second tick.
                                        continue;
                                }
                            }
                            break;
                        }
                    // One-time setup after the intro: frees the logo in images[0], loads the icon
                    // sheet into images[2], which later image resets keep, and opens the menu.
                    case 5:
                        setCommandListener(this);
                        images[0] = null;
                        images[2] = loadImage("/bonuses.png");
                        menuIndex = menuFirst;
                        setScreen(0);
                        newbornSound.play();
                        break;
                    case 6:
                        paused = false;
                        graphics.setClip(0, 0, 128, 158);
                        graphics.drawImage(images[0], 0, 0, 0);
                        // Assets are loaded at step 1, so the splash has already been painted on
                        // the earlier frames.
                        if (introStep == 1) {
                            watchesImage = loadImage("/watches.png");
                            loadMenuImages();
                            initTables();
                            menuFirst = storeExists("heri") ? 0 : 1;
                            load("sett", -2);
                            Sound.setEnabled(soundOn);
                        }
                        if (introStep < 2) {
                            introStep++;
                            endFrame(graphics);
                            return;
                        }
                        if (System.currentTimeMillis() - startTime > 3000L) {
                            graphics.drawImage(logoImage, 0, 0, 0);
                        }
                        if (introStep < 3) {
                            introStep++;
                        }
                        // Help and about texts are wrapped here, before the menu can open them.
                        if (introStep >= 3) {
                            wrapText(texts[7]);
                            helpLines = textLines;
                            helpLineCount = textLines.length;
                            wrapText(texts[17]);
                            aboutLines = textLines;
                            aboutLineCount = textLines.length;
                            if (System.currentTimeMillis() - startTime > 4000L) {
                                setScreen(5);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                loading = true;
                releaseMenuImages();
                // Without a game in memory, the saved progress is read and its level loaded;
                // otherwise only the overlay is closed.
                if (!quickStart) {
                    load("heri", -1);
                    targetLevel = currentLevel;
                    try {
                        loadLevel(targetLevel, false);
                    } catch (IOException e) {}
                } else {
                    overlayState = 0;
                }
                loadImages();
                startTime = System.currentTimeMillis();
                setScreen(4);
                clearKeys(true);
                loading = false;
                break;
            // A new game deletes the saved progress and the collected flags of levels 1 to 20
            // before loading level 1 fresh.
            case 2:
                loading = true;
                releaseMenuImages();
                deleteStore("heri");
                heroDead = false;
                entryDoor = 0;
                questIndex = 0;
                inventoryCount = 0;
                // Starting shots: 8 on easy, 5 on normal, 2 on hard.
                shots = 8 - difficulty * 3;
                for (int i = 1; i <= 20; i++) {
                    deleteStore("lev" + i);
                }
                overlayState = 0;
                currentLevel = 1;
                targetLevel = currentLevel;
                try {
                    loadLevel(targetLevel, true);
                } catch (IOException e) {}
                loadImages();
                startTime = System.currentTimeMillis();
                setScreen(4);
                // Set after setScreen(4), which fixes maxHealth for the chosen difficulty.
                health[heroIndex] = maxHealth;
                clearKeys(true);
                loading = false;
                break;
            case 3:
                save("sett", -2);
                setScreen(0);
                break;
            case 4:
                // The exit is requested during a game frame that already drew the hourglass; this
                // returns once more before the images are freed.
                if (exitRequested) {
                    showWatches(graphics, 4);
                    exitRequested = false;
                    endFrame(graphics);
                    return;
                }
                // Frees all game images except the icon sheet before loading menu images.
                for (int i = 0; i < images.length; i++) {
                    if (i != 2) {
                        images[i] = null;
                    }
                }
                System.gc();
                loadMenuImages();
                // Continue is offered only while the hero is alive and has not won.
                if (!heroDead && !gameWon) {
                    menuFirst = 0;
                } else {
                    menuFirst = 1;
                }
                menuIndex = menuFirst;
                setScreen(0);
                break;
            case 5:
                // Returns once while the hourglass stays on screen, then resets the delay for the
                // next change.
                if (levelSwitchDelay-- > 0) {
                    endFrame(graphics);
                    return;
                }
                loading = true;
                levelSwitchDelay = 1;
                // Saves progress, with targetLevel as the level to resume in, and the current
                // level's collected flags before the level is replaced.
                save("heri", -1);
                save("lev" + currentLevel, 0);
                // Carries the hero's health into the new level's spawnHero.
                savedHealth = health[heroIndex];
                try {
                    loadLevel(targetLevel, false);
                } catch (IOException e) {}
                for (int i = 0; i < images.length; i++) {
                    if (i != 2) {
                        images[i] = null;
                    }
                }
                System.gc();
                loadImages();
                levelDone = false;
                overlayState = 0;
                clearKeys(true);
                loading = false;
                break;
            default:
                break;
        }
        // Cleared after any pending change, including one that did nothing.
        pendingScreen = 0;
        endFrame(graphics);
    }

    /**
     * Shows the current quest's items in one row with counts, using countBuf the same way as
     * drawInventory.
     */
    private static final void drawQuestItems(Graphics graphics, String title, int y, int[][] items) {
        for (int i = 0; i < 40; i++) {
            countBuf[i] = 0;
        }
        int col = 0;
        for (int i = 0; i < items[questIndex].length; i++) {
            if (countBuf[items[questIndex][i]]++ == 0) {
                drawAnim(graphics, -1, iconState[items[questIndex][i]], 15 + 20 * col++, y + 35, false, 0, false, true);
            }
        }
        graphics.setColor(16776960);
        graphics.setClip(0, 0, 128, 140);
        graphics.drawString(title, 15, y, 20);
        graphics.setColor(65280);
        int countCol = 0;
        for (int i = 0; i < items[questIndex].length; i++) {
            if (countBuf[items[questIndex][i]] > 0) {
                if (countBuf[items[questIndex][i]] > 1) {
                    graphics.drawString("" + countBuf[items[questIndex][i]], 15 + 20 * countCol++, y + 35, 20);
                }
                countBuf[items[questIndex][i]] = 0;
            }
        }
    }

    private static final void drawMissingItem(Graphics graphics) {
        drawAnim(graphics, -1, iconState[messageItem], 58, 5, false, 0, false, false);
    }

    /**
     * Health in red and shots in blue, 2 pixels per point.
     */
    private static final void drawBars(Graphics graphics) {
        graphics.setClip(0, 0, 128, 35);
        graphics.setColor(16711680);
        graphics.fillRect(5, 5, health[heroIndex] << 1, 5);
        graphics.setColor(255);
        graphics.fillRect(5, 15, shots << 1, 5);
    }

    /**
     * Errors are ignored, since the store may not exist.
     */
    private static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
    }

    private static final boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Settings record: one boolean for sound and one byte for difficulty.
     */
    private static final void readSettings(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
        difficulty = stream.read();
    }

    /**
     * Progress record: level, entry door, health, shots and quest index as single bytes, then one
     * byte per inventory item until the end.
     */
    private static final void readProgress(DataInputStream stream) throws IOException {
        inventoryCount = 0;
        currentLevel = stream.read();
        entryDoor = stream.read();
        savedHealth = stream.read();
        shots = stream.read();
        questIndex = stream.read();
        for (int read = stream.read(); read != -1; read = stream.read()) {
            inventory[inventoryCount++] = (byte) read;
        }
    }

    /**
     * One byte per level record, 1 meaning collected, in the order the level file lists them.
     */
    private static final void readCollected(DataInputStream stream) throws IOException {
        savedCount = 0;
        for (int read = stream.read(); read != -1; read = stream.read()) {
            collected[savedCount++] = read == 1;
        }
    }

    // kind: -2 settings, -1 game progress, otherwise the collected items of a level.
    private static final void load(String name, int kind) {
        // Reads record 1 of the named store; a store whose first record is empty is deleted. The
        // kind selects the layout.
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getRecord(1) == null) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                return;
            }
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream = new DataInputStream(bytes);
            switch (kind) {
                case -2:
                    readSettings(stream);
                    break;
                case -1:
                    readProgress(stream);
                    break;
                default:
                    readCollected(stream);
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
        stream.write(difficulty);
    }

    /**
     * Each value is written as one byte, the low 8 bits, matching readProgress.
     */
    private static final void writeProgress(DataOutputStream stream) throws IOException {
        stream.write(targetLevel);
        stream.write(entryDoor);
        stream.write(health[heroIndex]);
        stream.write(shots);
        stream.write(questIndex);
        // Rings 6, 7 and 8 only last within a room, so they are not saved.
        for (int i = 0; i < inventoryCount; i++) {
            // A while loop is needed because removing an entry shifts the next one into position
            // i.
            while (i < inventoryCount && (inventory[i] == 6 || inventory[i] == 7 || inventory[i] == 8)) {
                removeFromInventory(i);
            }
            if (i < inventoryCount) {
                stream.write(inventory[i]);
            }
        }
    }

    private static final void writeCollected(DataOutputStream stream) throws IOException {
        for (int i = 0; i < savedCount; i++) {
            stream.write(collected[i] ? 1 : 0);
        }
    }

    // kind: -2 settings, -1 game progress, otherwise the collected items of a level.
    private static final void save(String name, int kind) {
        // The store is deleted and recreated so the data is always record 1, which load reads.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(50);
            DataOutputStream stream = new DataOutputStream(bytes);
            switch (kind) {
                case -2:
                    writeSettings(stream);
                    break;
                case -1:
                    writeProgress(stream);
                    break;
                default:
                    writeCollected(stream);
                    break;
            }
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the canvas on first use; the constructor also records itself here.
     */
    public static final MagicWorldCanvas getInstance() {
        if (instance == null) {
            instance = new MagicWorldCanvas();
        }
        return instance;
    }

    /**
     * Fills the text table, starts the intro screen with the logo and starts the game thread.
     */
    public MagicWorldCanvas() {
        instance = this;
        texts[0] = "Continue";
        texts[1] = "New Game";
        texts[2] = "Settings";
        texts[3] = "Help";
        texts[4] = "About";
        texts[5] = "Exit";
        texts[7] = "You are young student of the sorceress initiated as a magician you have to come through the real test made by the sorceress. You are now turned into an old man. To be back the young one you have to find a crystal of life while traveling through the universes. Sorceress has the keys of these universes. But to get the key of the next world you have to find and bring to the sorceress all things she asks you for. You will meet devils, unicorns, trolls and other angers through your way. If you will be attentive and fill all of sorceress's asks, you will return your youth and became an initiate wizard. You can find rings:\n1    -\nflying\n2    -\ninvisibility\n3    -\nunlimited shoots\nBottles:\n4  -\nlife\n5    -\nshots\n6    -\nlife and shots. You can't bring rings out of room. Contorl keys: 1 - jump left, 2 - jump up, 3 - jump right, 5 - shoot, 0 - enter the door, 8 - staff kick, 4 - left, 6 - right, LSoftKey - inventory, RSoftKey - main menu. ";
        texts[6] = "back";
        texts[8] = "ok";
        texts[9] = "next";
        texts[10] = "easy";
        texts[11] = "normal";
        texts[12] = "hard";
        texts[13] = "on";
        texts[14] = "off";
        texts[15] = "sound";
        texts[16] = "select";
        texts[17] = "(c)Developer:\nSample Studio. studio.example\nPublisher: publisher-\nsite.example";
        texts[18] = "leave";
        texts[19] = "Bring me";
        texts[20] = "I give you";
        texts[21] = "empty";
        texts[22] = "welcome to";
        texts[23] = "magic world!";
        texts[24] = "to be continue...";
        texts[25] = "world1";
        texts[26] = "world2";
        texts[27] = "room1";
        texts[28] = "room2";
        texts[29] = "room3";
        texts[30] = "room4";
        texts[31] = "room5";
        texts[32] = "room6";
        texts[33] = "pause";
        texts[34] = "You are dead,";
        texts[35] = "game over";
        texts[36] = "press RsoftKey";
        texts[37] = "to exit";
        texts[38] = "inventory";
        texts[39] = "menu";
        setScreen(6);
        images[0] = loadImage("/logo.png");
        startTime = System.currentTimeMillis();
        fireKeyCode = getKeyCode(FIRE);
        startThread();
    }

    private final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Frame offsets and sizes are in pixels, stored as bytes, so they must stay within -128 to
     * 127.
     */
    private static final void defineFrame(int frame, int image, int srcX, int srcY, int width, int height, int drawX,
            int drawY) {
        frameDrawX[frame] = (byte) drawX;
        frameDrawY[frame] = (byte) drawY;
        frameSrcX[frame] = (short) srcX;
        frameSrcY[frame] = (short) srcY;
        frameWidth[frame] = (byte) width;
        frameHeight[frame] = (byte) height;
        frameImageIdx[frame] = (byte) image;
    }

    /**
     * Duration and next state are stored as bytes, so states above 127 cannot be named as next
     * states.
     */
    private static final void defineState(int state, int duration, int next, int firstFrame, int frameCount,
            boolean isAnchored) {
        stateDuration[state] = (byte) duration;
        stateNext[state] = (byte) next;
        animStart[state] = (byte) firstFrame;
        animLength[state] = (byte) frameCount;
        anchored[state] = isAnchored;
    }

    /**
     * Uses the lowest free slot and returns it, or -1 when all 100 are taken.
     */
    private static final int spawn(int item, int kind, int groupXIdx, int groupYIdx, int x, int width, int y, int height,
            boolean grouped, int vx, int vy, int dir, int state, int hp) {
        for (int slot = 0; slot < 100; slot++) {
            if (slotKind[slot] == -1) {
                initObject(slot, item, (byte) kind, groupXIdx, groupYIdx, x, width, y, height, grouped, vx, vy, dir,
                        state, hp);
                return slot;
            }
        }
        return -1;
    }

    private static final void initObject(int slot, int item, byte kind, int groupXIdx, int groupYIdx, int x, int width,
            int y, int height, boolean grouped, int vx, int vy, int dir, int state, int hp) {
        int groupYSlot;
        // World objects in X group 0 take Y group 1.
        if (groupXIdx == 0) {
            groupYSlot = 1;
        } else {
            groupYSlot = groupYIdx;
        }
        // Positions and sizes are floored to whole pixels (multiples of 8 units). Example: x 13
        // becomes 8 and x -5 becomes -8; a size of -1 becomes -8, giving a box that never
        // overlaps.
        int left = x >> 3 << 3;
        int top = y >> 3 << 3;
        int alignedWidth = width >> 3 << 3;
        int alignedHeight = height >> 3 << 3;
        slotKind[slot] = kind;
        groupX[slot] = (byte) groupXIdx;
        groupY[slot] = (byte) groupYSlot;
        minX[slot] = (short) left;
        maxX[slot] = (short) (left + alignedWidth);
        minY[slot] = (short) top;
        maxY[slot] = (short) (top + alignedHeight);
        usesGroup[slot] = grouped;
        velX[slot] = (short) vx;
        velY[slot] = (short) vy;
        facing[slot] = (short) dir;
        itemKind[slot] = (short) item;
        health[slot] = (short) hp;
        // setState runs last so an anchored state sees the final box and facing.
        setState(slot, state);
    }

    /**
     * Arguments are in pixels. Besides the wall, a kind 3 box 17 pixels tall sits directly on top
     * of it.
     */
    private static final void addWall(int x, int y, int width, int height, int state) {
        int px = x << 3;
        int pw = width << 3;
        int py = y << 3;
        spawn(0, 0, 0, 0, px, pw, py, height << 3, false, 0, 0, 1, state, 1);
        spawn(0, 3, 0, 0, px, pw, py - 136, 136, false, 0, 0, 1, -1, 1);
    }

    private static final void addLedge(int x, int y, int width, int height) {
        spawn(0, 19, 0, 0, x << 3, width << 3, y << 3, height << 3, false, 0, 0, 1, -1, 1);
    }

    private static final void spawnStatic(int kind, int groupXIdx, int groupYIdx, int x, int width, int y, int height,
            boolean grouped, int dir, int state) {
        spawn(5, kind, groupXIdx, groupYIdx, x, width, y, height, grouped, 0, 0, dir, state, 3);
    }

    /**
     * Both objects share groups 4 and 5, reset first so they start at the given positions and move
     * together; the companion lies 16 pixels right and 4 pixels lower.
     */
    private static final void spawnRider(int groupXIdx, int groupYIdx, int x, int width, int y, int height, int vx,
            int vy, int dir, int state) {
        groupOffset[groupXIdx] = 0;
        groupOffset[groupYIdx] = 0;
        spawn(4, 6, groupXIdx, groupYIdx, x, width, y, height, true, vx, vy, dir, state, 1);
        spawnStatic(16, groupXIdx, groupYIdx, x + 128, 80, y + 32, 104, true, 1, -1);
    }

    /**
     * Kind 27 figure, 31 by 39 pixels, at pixel coordinates.
     */
    private static final int spawnNpc(int x, int y, int dir, int state) {
        return spawn(2, 27, 0, 0, x << 3, 248, y << 3, 312, false, 0, 0, dir, state, 1);
    }

    /**
     * Doors are 8 by 45 pixels; kind 30 uses state 77 and other kinds state 78, and the target
     * goes into health.
     */
    private static final int spawnDoor(int item, int kind, int x, int y, int target) {
        int px = x << 3;
        int py = y << 3;
        int state;
        if (kind == 30) {
            state = 77;
        } else {
            state = 78;
        }
        return spawn(item, kind, 0, 0, px, 64, py, 360, false, 0, 0, 1, state, target);
    }

    // Spawns the hero together with its helper boxes, all moving with groups 2 and 3.
    private static final int spawnHero(int kind, int x, int y, int dir, int state, int hp) {
        int px = x << 3;
        int py = y << 3;
        int groupXIdx = 2;
        int groupYIdx = 3;
        int width = 80;
        int height = 280;
        // Helper boxes: kind 7 spans 20 pixels beyond each side over the hero's lower 20 pixels,
        // kind 8 is 5 pixels wider on each side over the hero's height, and kind 17 runs from far
        // above down to the hero's feet.
        spawn(6, 7, groupXIdx, groupYIdx, px - 160, width + 320, py + height - 160, 160, true, 0, 0, 1, -1, 1);
        spawn(7, 8, groupXIdx, groupYIdx, px - 40, width + 80, py, height, true, 0, 0, 1, -1, 1);
        spawn(8, 17, groupXIdx, groupYIdx, px - 40, width + 80, -10000, py + height + 10000, true, 0, 0, 1, -1, 1);
        // The hero is spawned last and its slot returned; its box is 10 by 35 pixels.
        return spawn(1, kind, groupXIdx, groupYIdx, px, width, py, height, true, 0, 0, dir, state, hp);
    }

    private static final void trySpawnWanderer() {
        // randomInt(10000) + 1 ranges over 1 to 10000, so a chance of 10 succeeds once in 1000
        // rolls on average.
        if (!wandererSpawned && randomInt(10000) + 1 <= wandererChance) {
            spawn(2, 18, 0, 0, wandererX << 3, 152, wandererY << 3, 120, false, 6, 2, 1, 35, 1);
            wandererSpawned = true;
        }
    }

    private static final void trySpawnRider() {
        // Also limited by ridersLeft from the level file; op 28 clears riderSpawned so another may
        // come.
        if (ridersLeft > 0 && !riderSpawned && randomInt(10000) + 1 <= riderChance) {
            spawnRider(4, 5, riderX << 3, 312, riderY << 3, 144, 12, 0, 1, 19);
            ridersLeft--;
            riderSpawned = true;
        }
    }

    /**
     * Counts quest items and pieces for the HUD hint, and sizes the item's box from the first
     * frame of its icon.
     */
    private static final int spawnItem(int item, int x, int y) {
        switch (item) {
            case 3:
            case 4:
            case 5:
                lastQuestItem = item;
                questItemCount++;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                lastQuestPiece = item;
                questPieceCount++;
                break;
            default:
                break;
        }
        int px = x << 3;
        int py = y << 3;
        // The pickup takes its icon state, so it is drawn as its icon.
        byte firstFrame = animStart[iconState[item]];
        return spawn(item, 5, 0, 0, px, frameWidth[firstFrame] << 3, py, frameHeight[firstFrame] << 3, false, 0, 0, 1,
                iconState[item], 1);
    }

    /**
     * Walkers are kind 20, 15 by 32 pixels, moving 8 units per tick toward their facing.
     */
    private static final int spawnWalker(int x, int y, int dir) {
        return spawn(2, 20, 0, 0, x << 3, 120, y << 3, 256, false, dir == 1 ? 8 : -8, 0, dir, 37, 3);
    }

    /**
     * Flyers are kind 23, 15 by 14 pixels, moving 4 units per tick toward their facing.
     */
    private static final int spawnFlyer(int x, int y, int dir) {
        return spawn(2, 23, 0, 0, x << 3, 120, y << 3, 112, false, dir == 1 ? 4 : -4, 0, dir, 44, 3);
    }

    /**
     * Little-endian 16-bit value: bytes 16 and 1 give 16 + 256 = 272.
     */
    private static final int readShort(InputStream stream) throws IOException {
        return stream.read() + (stream.read() << 8);
    }

    /**
     * Clears all slots and rebuilds the level from its resource file; fresh ignores saved
     * collected flags.
     */
    private static final void loadLevel(int level, boolean fresh) throws IOException {
        endingShown = false;
        lastQuestItem = 0;
        questItemCount = 0;
        lastQuestPiece = 0;
        questPieceCount = 0;
        gameWon = false;
        deathState = 11;
        currentLevel = level;
        // Saved flags are loaded before savedCount is reset, so they are read back by record order
        // below.
        boolean restored = !fresh && storeExists("lev" + level);
        if (restored) {
            load("lev" + level, 0);
        }
        savedCount = 0;
        unlimitedShots = false;
        flying = false;
        invisible = false;
        for (int i = 0; i < 100; i++) {
            pickupIndex[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            groupOffset[i] = 0;
        }
        skipFrame = 1;
        inputBlocked = false;
        for (int i = 0; i < 100; i++) {
            slotKind[i] = -1;
        }
        InputStream stream = Midlet.getInstance().getClass().getResourceAsStream("/level" + level + ".dat");
        worldWidth = readShort(stream);
        worldHeight = readShort(stream);
        // The camera starts at the centre; updateCamera then pulls it toward the hero and clamps
        // it.
        cameraX = worldWidth / 2;
        cameraY = worldHeight / 2;
        worldHeightUnits = worldHeight << 3;
        worldWidthUnits = worldWidth << 3;
        for (byte i = 0; i < 100; i++) {
            drawOrder[i] = i;
        }
        // Border solids: the walls left and right of the world, a floor under it through addWall
        // and a ceiling above it. As the first spawns in an empty level they take slots 0 to 4,
        // which updateCamera relies on.
        spawn(0, 0, 0, 0, -1000, 1000, -1240, worldHeightUnits + 2000 + 240, false, 0, 0, 1, -1, 1);
        spawn(0, 0, 0, 0, worldWidthUnits, 1000, -1240, worldHeightUnits + 2000 + 240, false, 0, 0, 1, -1, 1);
        addWall(-125, worldHeightUnits / 8, (worldWidthUnits + 2000) / 8, 125, -1);
        spawn(0, 0, 0, 0, -1000, worldWidthUnits + 2000, -1240, 1000, false, 0, 0, 0, -1, 1);
        int heroX = 30;
        int heroY = 30;
        // Header after the size: theme, themed column range, wanderer position and chance, rider
        // position, chance and count.
        worldTheme = stream.read();
        themeStartCol = stream.read();
        themeEndCol = stream.read();
        wandererX = readShort(stream);
        wandererY = readShort(stream);
        wandererChance = stream.read();
        // The rider starts 50 pixels left of the stored X.
        riderX = readShort(stream) - 50;
        riderY = readShort(stream);
        riderChance = stream.read();
        ridersLeft = stream.read();
        byte fixedCount = 0;
        int[] args = new int[5];
        int read;
        // Records follow until the end of the stream, each a tag byte then its fields in pixels.
        do {
            read = stream.read();
            if (read != -1) {
                switch (read) {
                    case 0:
                        args[0] = readShort(stream);
                        args[1] = readShort(stream);
                        args[2] = readShort(stream);
                        args[3] = readShort(stream);
                        args[4] = stream.read();
                        addWall(args[0], args[1], args[2], args[3], args[4]);
                        break;
                    // Items, walkers and flyers each take the next collected index, whether or not
                    // they are spawned, so indexes stay aligned with the saved flags.
                    case 1:
                        args[1] = readShort(stream);
                        args[2] = readShort(stream);
                        args[0] = stream.read();
                        if (restored) {
                            if (!collected[savedCount]) {
                                pickupIndex[spawnItem(args[0], args[1], args[2])] = savedCount;
                            }
                        } else {
                            // On a fresh load the object gets index savedCount and that flag is
                            // cleared in one expression.
                            collected[pickupIndex[spawnItem(args[0], args[1], args[2])] = savedCount] = false;
                        }
                        savedCount++;
                        break;
                    case 2:
                        args[0] = readShort(stream);
                        args[1] = readShort(stream);
                        args[2] = stream.read();
                        if (restored) {
                            if (!collected[savedCount]) {
                                pickupIndex[spawnWalker(args[0], args[1], args[2])] = savedCount;
                            }
                        } else {
                            collected[pickupIndex[spawnWalker(args[0], args[1], args[2])] = savedCount] = false;
                        }
                        savedCount++;
                        break;
                    case 3:
                        args[0] = readShort(stream);
                        args[1] = readShort(stream);
                        args[2] = stream.read();
                        if (restored) {
                            if (!collected[savedCount]) {
                                pickupIndex[spawnFlyer(args[0], args[1], args[2])] = savedCount;
                            }
                        } else {
                            collected[pickupIndex[spawnFlyer(args[0], args[1], args[2])] = savedCount] = false;
                        }
                        savedCount++;
                        break;
                    case 4:
                        args[0] = readShort(stream);
                        args[1] = readShort(stream);
                        args[2] = stream.read();
                        args[3] = stream.read();
                        // The NPC is drawn at fixed depth: a -1 in drawOrder marks it for the
                        // reordering below.
                        tickPhase = spawnNpc(args[0] - 5, args[1] + 1, args[2], args[3]);
                        drawOrder[tickPhase] = -1;
                        fixedCount++;
                        break;
                    case 5:
                        args[0] = stream.read();
                        args[1] = stream.read();
                        args[2] = readShort(stream);
                        args[3] = readShort(stream);
                        args[4] = readShort(stream);
                        // The hero starts at the door whose id matches the door it came through.
                        if (entryDoor == args[4] - (args[4] >> 8 << 8)) {
                            heroX = args[2];
                            heroY = args[3];
                        }
                        tickPhase = spawnDoor(args[0], args[1], args[2] + 12, args[3], args[4]);
                        drawOrder[tickPhase] = -1;
                        fixedCount++;
                        break;
                    case 6:
                        // Scenery coordinates are converted to units here, and its size of -1
                        // gives a box that never overlaps.
                        args[0] = readShort(stream) << 3;
                        args[1] = readShort(stream) << 3;
                        args[2] = stream.read();
                        tickPhase = spawn(2, 0, 0, 0, args[0], -1, args[1], -1, false, 0, 0, 1, args[2], 1);
                        drawOrder[tickPhase] = -1;
                        fixedCount++;
                        break;
                    case 7:
                        args[0] = readShort(stream);
                        args[1] = readShort(stream);
                        args[2] = readShort(stream);
                        args[3] = readShort(stream);
                        addLedge(args[0], args[1], args[2], args[3]);
                        break;
                    default:
                        break;
                }
            }
        } while (read != -1);
        stream.close();
        // The hero spawns last so it is placed at the door chosen while reading records; without a
        // match it starts at 30, 30 pixels.
        heroIndex = (byte) spawnHero(1, heroX, heroY, 0, 0, savedHealth);
        // Moves the fixed scenery (marked -1) to the front of the draw order.
        int front = 0;
        int back = 99;
        // Two pointers move marked slots to the front. Example: entries 0, -1, 2, -1, 4 become 3,
        // 1, 2, 0, 4, putting slots 3 and 1 first.
        while (back >= front) {
            if (drawOrder[front] == -1) {
                drawOrder[front] = (byte) front++;
                continue;
            }
            if (drawOrder[back] == -1) {
                drawOrder[back] = (byte) front;
                drawOrder[front++] = (byte) back;
                continue;
            }
            back--;
        }
        // Writes the hero's slot at position fixedCount, right after the fixed scenery.
        drawOrder[heroIndex] = fixedCount;
        drawOrder[fixedCount] = heroIndex;
    }

    /**
     * Builds a 128 by 140 image from a 4 by 4 grid of tiles, the first two columns from images[27]
     * and the rest from images[28].
     */
    private static final void buildTiledBackground() {
        images[12] = Image.createImage(128, 140);
        Graphics graphics = images[12].getGraphics();
        int width = images[27].getWidth();
        int height = images[27].getHeight();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (col < 2) {
                    graphics.drawImage(images[27], col * width, row * height, 0);
                } else {
                    graphics.drawImage(images[28], col * width, row * height, 0);
                }
            }
        }
    }

    /**
     * Themes 1 and 2 swap which tile file goes into 27 and 28, then free both once images[12] is
     * built.
     */
    private static final void loadThemeImages() {
        switch (worldTheme) {
            case 0:
                images[12] = loadImage("/bg1.png");
                images[22] = loadImage("/obg13.png");
                images[16] = loadImage("/platf3.png");
                images[24] = loadImage("/obg19.png");
                break;
            case 1:
                images[14] = loadImage("/platf1.png");
                images[18] = loadImage("/obg2.png");
                images[26] = loadImage("/obg22.png");
                images[27] = loadImage("/pliti.png");
                images[28] = loadImage("/pliti_sv.png");
                buildTiledBackground();
                images[27] = null;
                images[28] = null;
                break;
            case 2:
                images[14] = loadImage("/platf1.png");
                images[18] = loadImage("/obg2.png");
                images[26] = loadImage("/obg22.png");
                images[28] = loadImage("/pliti.png");
                images[27] = loadImage("/pliti_sv.png");
                buildTiledBackground();
                images[27] = null;
                images[28] = null;
                break;
            case 3:
                images[12] = loadImage("/bg2.png");
                images[15] = loadImage("/platf2.png");
                images[22] = loadImage("/obg13.png");
                images[24] = loadImage("/obg19.png");
                break;
            default:
                break;
        }
    }

    /**
     * Theme images load first because they use indexes 27 and 28 as scratch, which the loads below
     * then fill.
     */
    private static final void loadImages() {
        loadThemeImages();
        images[0] = loadImage("/mag.png");
        images[1] = loadImage("/platform.png");
        images[3] = loadImage("/edinorog.png");
        images[4] = loadImage("/elf.png");
        images[5] = loadImage("/fejaline.png");
        images[6] = loadImage("/herowin.png");
        images[7] = loadImage("/koldunja.png");
        images[8] = loadImage("/na_metle.png");
        images[9] = loadImage("/chert.png");
        images[10] = loadImage("/fx.png");
        images[11] = loadImage("/krov.png");
        images[13] = loadImage("/door.png");
        images[17] = loadImage("/obg1.png");
        images[19] = loadImage("/obg4.png");
        images[20] = loadImage("/obg8.png");
        images[21] = loadImage("/obg12.png");
        images[23] = loadImage("/obg14.png");
        images[25] = loadImage("/obg21.png");
        images[27] = loadImage("/obg20.png");
        images[28] = loadImage("/obg23.png");
        images[29] = loadImage("/obg24.png");
        images[30] = loadImage("/obg25.png");
        images[31] = loadImage("/obg7.png");
        newbornSound.play();
    }

    /**
     * Fills the frame and state tables, script offsets, expiry actions and contact table; must run
     * before any level is loaded.
     */
    private static final void initTables() {
        defineFrame(0, 0, 0, 0, 23, 35, -8, 0);
        defineFrame(1, 0, 23, 0, 23, 35, -6, 0);
        defineFrame(2, 0, 46, 0, 23, 35, -6, 0);
        defineFrame(3, 0, 69, 0, 28, 35, -8, 0);
        defineFrame(4, 0, 97, 0, 38, 35, -14, 0);
        defineFrame(5, 0, 135, 0, 21, 35, -3, 0);
        defineFrame(6, 0, 156, 6, 30, 29, -8, 6);
        defineFrame(7, 0, 186, 13, 32, 22, -8, 13);
        defineFrame(8, 0, 225, 6, 34, 29, -8, 6);
        defineFrame(9, 0, 186, 0, 39, 10, -8, 25);
        defineFrame(10, 1, 0, 0, 30, 17, -2, 0);
        defineFrame(11, 2, 0, 0, 13, 19, 0, 0);
        defineFrame(12, 2, 13, 0, 13, 19, 0, 0);
        defineFrame(13, 8, 0, 0, 36, 28, -10, -5);
        defineFrame(14, 8, 110, 6, 13, 8, 26, 2);
        defineFrame(15, 8, 110, 6, 13, 8, 26, 3);
        defineFrame(16, 8, 36, 0, 37, 28, -10, -4);
        defineFrame(17, 8, 73, 0, 50, 24, -11, -3);
        defineFrame(18, 4, 0, 37, 10, 13, 0, 0);
        defineFrame(19, 4, 13, 33, 13, 21, -2, 10);
        defineFrame(20, 4, 0, 20, 13, 17, -2, 14);
        defineFrame(21, 4, 13, 20, 11, 11, -1, 3);
        defineFrame(22, 4, 15, 0, 13, 20, -2, 11);
        defineFrame(23, 4, 13, 20, 11, 11, -1, 0);
        defineFrame(24, 4, 0, 0, 15, 20, -3, 11);
        defineFrame(25, 4, 13, 20, 11, 11, -1, 0);
        defineFrame(26, 4, 28, 0, 15, 20, -2, 11);
        defineFrame(27, 4, 13, 20, 11, 11, -1, 0);
        defineFrame(28, 4, 13, 33, 13, 21, -2, -8);
        defineFrame(29, 4, 0, 20, 13, 17, -2, -4);
        defineFrame(30, 4, 13, 20, 11, 11, -1, -15);
        defineFrame(31, 4, 43, 0, 15, 20, -2, 11);
        defineFrame(32, 4, 13, 20, 11, 11, -1, 0);
        defineFrame(33, 4, 46, 20, 13, 31, -2, 0);
        defineFrame(34, 4, 26, 20, 20, 31, -2, 0);
        defineFrame(35, 5, 0, 0, 19, 15, 0, 0);
        defineFrame(36, 5, 19, 0, 21, 15, -1, 0);
        defineFrame(37, 9, 0, 0, 31, 18, -13, 14);
        defineFrame(38, 9, 38, 46, 13, 14, 0, 0);
        defineFrame(39, 9, 0, 18, 37, 18, -13, 14);
        defineFrame(40, 9, 38, 46, 13, 14, 0, 0);
        defineFrame(41, 9, 0, 36, 31, 22, -13, 10);
        defineFrame(42, 9, 38, 46, 13, 14, 0, 0);
        defineFrame(43, 9, 37, 0, 31, 23, -12, 9);
        defineFrame(44, 9, 38, 46, 13, 14, 0, 0);
        defineFrame(45, 9, 37, 23, 26, 23, -7, 9);
        defineFrame(46, 9, 38, 46, 13, 14, 0, 0);
        defineFrame(47, 3, 0, 0, 24, 24, -2, -10);
        defineFrame(49, 3, 48, 0, 24, 24, -2, -10);
        defineFrame(51, 3, 24, 0, 24, 24, -2, -10);
        defineFrame(53, 3, 72, 0, 28, 24, -2, -10);
        defineFrame(55, 3, 100, 0, 27, 24, -2, -10);
        defineFrame(57, 10, 17, 10, 6, 7, -2, -1);
        defineFrame(58, 10, 17, 10, 6, 7, -7, -1);
        defineFrame(59, 10, 17, 0, 9, 5, -4, 0);
        defineFrame(60, 10, 17, 5, 9, 5, -4, 0);
        defineFrame(61, 10, 0, 0, 17, 17, -6, -6);
        defineFrame(62, 7, 0, 32, 21, 10, 5, 29);
        defineFrame(63, 7, 0, 0, 18, 21, 7, 8);
        defineFrame(64, 7, 0, 21, 12, 8, 10, 0);
        defineFrame(65, 7, 0, 32, 21, 10, 5, 29);
        defineFrame(66, 7, 21, 21, 24, 21, 3, 8);
        defineFrame(67, 7, 0, 21, 12, 8, 10, 0);
        defineFrame(68, 7, 0, 32, 21, 10, 5, 29);
        defineFrame(69, 7, 18, 0, 27, 21, -1, 8);
        defineFrame(70, 7, 0, 21, 12, 8, 9, 0);
        defineFrame(71, 2, 26, 0, 13, 19, 0, 0);
        defineFrame(72, 2, 39, 0, 11, 10, 0, 0);
        defineFrame(73, 2, 78, 19, 11, 11, 0, 0);
        defineFrame(74, 2, 78, 30, 11, 12, 0, 0);
        defineFrame(75, 2, 50, 0, 7, 11, 0, 0);
        defineFrame(76, 2, 57, 0, 7, 11, 0, 0);
        defineFrame(77, 2, 64, 0, 7, 11, 0, 0);
        defineFrame(78, 2, 0, 20, 11, 10, 0, 0);
        defineFrame(79, 2, 11, 20, 11, 10, 0, 0);
        defineFrame(80, 2, 22, 20, 11, 10, 0, 0);
        defineFrame(81, 2, 33, 20, 11, 10, 0, 0);
        defineFrame(82, 2, 39, 9, 11, 10, 0, 0);
        defineFrame(83, 2, 50, 11, 11, 12, 0, 0);
        defineFrame(84, 2, 61, 11, 11, 12, 0, 0);
        defineFrame(85, 2, 0, 30, 10, 13, 0, 0);
        defineFrame(86, 2, 10, 30, 10, 13, 0, 0);
        defineFrame(87, 2, 20, 30, 10, 13, 0, 0);
        defineFrame(88, 2, 30, 30, 10, 13, 0, 0);
        defineFrame(89, 0, 279, 0, 32, 35, -8, 0);
        defineFrame(90, 0, 259, 0, 20, 35, -4, 0);
        defineFrame(91, 11, 0, 0, 20, 10, -8, -3);
        defineFrame(92, 13, 0, 0, 32, 45, -12, 0);
        defineFrame(93, 13, 32, 0, 32, 45, -12, 0);
        defineFrame(94, 2, 44, 23, 17, 19, 0, 0);
        defineFrame(95, 2, 61, 23, 17, 19, 0, 0);
        defineFrame(96, 2, 72, 0, 17, 19, 0, 0);
        defineFrame(97, 14, 0, 0, 48, 15, 0, 0);
        defineFrame(98, 14, 0, 0, 48, 15, 48, 0);
        defineFrame(99, 14, 0, 0, 48, 15, 96, 0);
        defineFrame(100, 15, 0, 0, 48, 15, 0, 0);
        defineFrame(101, 15, 0, 0, 48, 15, 48, 0);
        defineFrame(102, 15, 0, 0, 48, 15, 96, 0);
        defineFrame(103, 16, 0, 0, 48, 15, 0, 0);
        defineFrame(104, 16, 0, 0, 48, 15, 48, 0);
        defineFrame(105, 16, 0, 0, 48, 15, 96, 0);
        defineFrame(106, 17, 0, 0, 18, 22, 0, 0);
        defineFrame(107, 18, 0, 0, 36, 27, 0, 0);
        defineFrame(108, 19, 0, 0, 7, 12, 0, 0);
        defineFrame(109, 20, 0, 0, 13, 13, 0, 0);
        defineFrame(110, 21, 0, 0, 25, 16, 0, 0);
        defineFrame(111, 22, 0, 0, 38, 34, 0, 0);
        defineFrame(112, 23, 0, 0, 20, 13, 0, 0);
        defineFrame(113, 24, 0, 0, 48, 52, 0, 0);
        defineFrame(114, 25, 0, 0, 23, 22, 0, 0);
        defineFrame(115, 26, 0, 0, 15, 21, 0, 0);
        defineFrame(116, 6, 0, 0, 19, 42, -4, -7);
        defineFrame(117, 27, 0, 0, 10, 9, 0, 0);
        defineFrame(118, 28, 0, 0, 58, 26, 0, 0);
        defineFrame(119, 29, 0, 0, 20, 14, 0, 0);
        defineFrame(120, 30, 0, 0, 20, 13, 0, 0);
        defineFrame(121, 31, 0, 0, 16, 48, 0, 0);
        defineState(0, 0, 0, 0, 1, false);
        defineState(1, 2, 2, 1, 1, true);
        defineState(2, 2, 3, 2, 1, true);
        defineState(3, 2, 4, 1, 1, true);
        defineState(4, 2, 1, 0, 1, true);
        defineState(5, 0, 5, 3, 1, false);
        defineState(6, 0, 6, 4, 1, false);
        defineState(7, 0, 7, 5, 1, false);
        defineState(8, 4, 9, 6, 1, false);
        defineState(9, 4, 10, 7, 1, false);
        defineState(10, 4, 0, 6, 1, false);
        defineState(11, 10, 12, 8, 1, false);
        defineState(12, 20, 12, 9, 1, false);
        defineState(13, 0, 13, 10, 1, false);
        defineState(17, 4, 0, 89, 1, false);
        defineState(18, 0, 18, 90, 1, false);
        defineState(19, 2, 20, 13, 2, false);
        defineState(20, 2, 21, 15, 2, false);
        defineState(21, 2, 19, 17, 1, false);
        defineState(22, 0, 22, 18, 1, false);
        defineState(23, 4, 24, 19, 1, false);
        defineState(24, 4, 25, 20, 2, false);
        defineState(25, 0, 25, 22, 2, false);
        defineState(26, 3, 27, 22, 2, true);
        defineState(27, 3, 28, 24, 2, true);
        defineState(28, 3, 29, 22, 2, true);
        defineState(29, 3, 26, 26, 2, true);
        defineState(30, 4, 31, 29, 2, false);
        defineState(31, 4, 22, 28, 1, false);
        defineState(32, 4, 33, 31, 2, false);
        defineState(33, 4, 34, 33, 1, false);
        defineState(34, 4, 32, 34, 1, false);
        defineState(35, 4, 36, 35, 1, false);
        defineState(36, 4, 35, 36, 1, false);
        defineState(37, 4, 38, 43, 2, true);
        defineState(38, 4, 39, 41, 2, true);
        defineState(39, 4, 40, 45, 2, true);
        defineState(40, 4, 37, 41, 2, true);
        defineState(41, 4, 42, 37, 2, false);
        defineState(42, 4, 41, 39, 2, false);
        defineState(43, 0, 43, 41, 2, false);
        defineState(44, 4, 45, 51, 1, true);
        defineState(45, 4, 46, 47, 1, true);
        defineState(46, 4, 47, 51, 1, true);
        defineState(47, 4, 44, 49, 1, true);
        defineState(48, 4, 49, 53, 1, false);
        defineState(49, 4, 44, 55, 1, false);
        defineState(50, 2, 51, 57, 1, true);
        defineState(51, 2, 52, 58, 1, true);
        defineState(52, 2, 53, 60, 1, true);
        defineState(53, 2, 52, 59, 1, true);
        defineState(54, 0, 54, 61, 1, true);
        defineState(55, 6, 0, 3, 1, false);
        defineState(14, 20, 14, 62, 3, false);
        defineState(15, 20, 16, 65, 3, false);
        defineState(16, 20, 14, 68, 3, false);
        defineState(56, 0, 56, 11, 1, false);
        defineState(57, 0, 57, 12, 1, false);
        defineState(58, 0, 58, 71, 1, false);
        defineState(59, 0, 59, 72, 1, false);
        defineState(60, 0, 60, 73, 1, false);
        defineState(61, 0, 61, 74, 1, false);
        defineState(62, 0, 62, 75, 1, false);
        defineState(63, 0, 63, 76, 1, false);
        defineState(64, 0, 64, 77, 1, false);
        defineState(65, 0, 65, 78, 1, false);
        defineState(66, 0, 66, 79, 1, false);
        defineState(67, 0, 67, 80, 1, false);
        defineState(68, 0, 68, 81, 1, false);
        defineState(69, 0, 69, 82, 1, false);
        defineState(70, 0, 70, 83, 1, false);
        defineState(71, 0, 71, 84, 1, false);
        defineState(72, 0, 72, 85, 1, false);
        defineState(73, 0, 73, 86, 1, false);
        defineState(74, 0, 74, 87, 1, false);
        defineState(75, 0, 75, 88, 1, false);
        defineState(76, 0, 76, 91, 1, false);
        defineState(77, 0, 77, 92, 1, false);
        defineState(78, 0, 78, 93, 1, false);
        defineState(79, 0, 79, 94, 1, false);
        defineState(80, 0, 80, 95, 1, false);
        defineState(81, 0, 81, 96, 1, false);
        defineState(82, 0, 82, 97, 1, false);
        defineState(83, 0, 83, 97, 2, false);
        defineState(84, 0, 84, 97, 3, false);
        defineState(85, 0, 85, 100, 1, false);
        defineState(86, 0, 86, 100, 2, false);
        defineState(87, 0, 87, 100, 3, false);
        defineState(88, 0, 88, 103, 1, false);
        defineState(89, 0, 89, 103, 2, false);
        defineState(90, 0, 90, 103, 3, false);
        defineState(91, 0, 91, 106, 1, false);
        defineState(92, 0, 92, 107, 1, false);
        defineState(93, 0, 93, 108, 1, false);
        defineState(94, 0, 94, 109, 1, false);
        defineState(95, 0, 95, 110, 1, false);
        defineState(96, 0, 96, 111, 1, false);
        defineState(97, 0, 97, 112, 1, false);
        defineState(98, 0, 98, 113, 1, false);
        defineState(99, 0, 99, 114, 1, false);
        defineState(100, 0, 100, 115, 1, false);
        defineState(101, 0, 101, 116, 1, false);
        defineState(102, 0, 102, 117, 1, false);
        defineState(103, 0, 103, 118, 1, false);
        defineState(104, 0, 104, 119, 1, false);
        defineState(105, 0, 105, 120, 1, false);
        defineState(106, 0, 106, 121, 1, false);
        defineState(107, 0, 107, 68, 3, false);
        // opStart is the running sum of opLengths. Example: lengths 2, 2, 7 give starts 0, 2, 4.
        int totalOps = 0;
        for (int i = 0; i < 59; i++) {
            opStart[i] = (short) totalOps;
            totalOps += opLengths[i];
        }
        // Kinds without an entry here have no expiry action.
        for (int i = 0; i < 32; i++) {
            expireAction[i] = -1;
        }
        expireAction[11] = 19;
        expireAction[12] = 23;
        expireAction[13] = 27;
        expireAction[15] = 30;
        expireAction[20] = 37;
        expireAction[21] = 36;
        expireAction[24] = 41;
        expireAction[18] = 52;
        expireAction[6] = 53;
        contactTable = new byte[8192];
        for (int i = 0; i < contactTable.length; i++) {
            contactTable[i] = -1;
        }
        try {
            InputStream stream = Midlet.getInstance().getClass().getResourceAsStream("/statecon.dat");
            int read;
            // Each record is a little-endian table index followed by the reaction byte; the stream
            // ends when read returns -1.
            do {
                read = stream.read();
                if (read != -1) {
                    read += stream.read() << 8;
                    contactTable[read] = (byte) stream.read();
                }
            } while (read != -1);
        } catch (IOException e) {}
        // Must follow the table load, since neighbors are derived from it.
        buildNeighbors();
    }

    /**
     * Checks only the direction-0 entries of the table, below index 1024, in both orders.
     */
    private static boolean canInteract(int first, int second) {
        if (contactTable[first << 5 | second] == -1 && contactTable[second << 5 | first] == -1) {
            return false;
        }
        return true;
    }

    private static void buildNeighbors() {
        for (int i = 0; i < 32; i++) {
            // Only pairs with i < j are recorded, and only under the smaller kind.
            // buildContactLists relies on this so that every pair of kinds ends up in exactly one
            // list.
            for (int j = i + 1; j < 32; j++) {
                if (canInteract(i, j)) {
                    addNeighbor(i, j);
                }
            }
        }
    }

    private static void addNeighbor(int kind, int other) {
        // No limit check is needed because each kind has at most 31 higher kinds.
        neighbors[kind][neighborCounts[kind]++] = other;
    }

    /**
     * Handles one movement key per tick in this priority order; menu and select open the exit and
     * inventory even while input is blocked.
     */
    private static final void handleInput() {
        if (menuPressed) {
            exitRequested = true;
            menuPressed = false;
        } else if (selectPressed) {
            overlayState = 1;
            selectPressed = false;
        }
        if (inputBlocked) {
            return;
        }
        // Jumps need flying or the hero in kind 2; left and right jumps clear their flags either
        // way.
        if (jumpLeftPressed) {
            if (flying || slotKind[heroIndex] == 2) {
                queueAction(heroIndex, 4);
                facing[heroIndex] = 0;
            }
            jumpLeftPressed = false;
        } else if (jumpRightPressed) {
            if (flying || slotKind[heroIndex] == 2) {
                queueAction(heroIndex, 5);
                facing[heroIndex] = 1;
            }
            jumpRightPressed = false;
        } else if (jumpUpPressed) {
            // Jump up is cleared only when performed, so an early press waits until the hero can
            // jump.
            if (flying || slotKind[heroIndex] == 2) {
                queueAction(heroIndex, 6);
                jumpUpPressed = false;
            }
        } else if (moveLeftPressed) {
            // Moving starts the walk state from standing and queues action 7 or 8 every tick the
            // key is held.
            queueAction(heroIndex, 7);
            facing[heroIndex] = 0;
            if (stateId[heroIndex] == 0) {
                setState(heroIndex, 1);
            }
        } else if (firePressed) {
            // Fire runs action 44 at once, so the shot is spawned before this tick's contacts.
            runAction(heroIndex, 44);
            firePressed = false;
        } else if (moveRightPressed) {
            queueAction(heroIndex, 8);
            facing[heroIndex] = 1;
            if (stateId[heroIndex] == 0) {
                setState(heroIndex, 1);
            }
        } else if (key7Pressed) {
            key7Pressed = false;
        } else if (kickPressed) {
            // Kick runs action 47 every tick the key is held.
            runAction(heroIndex, 47);
        } else if (key9Pressed) {}
        if (doorPressed) {
            doorRequested = true;
            questChecked = false;
            doorPressed = false;
        }
    }

    /**
     * Only sets flags; the game tick reads and clears them. Codes 21 and 22 stand for the two
     * commands.
     */
    public void keyPressed(int keyCode) {
        // Codes 21 and 22 come from commandAction for the two commands.
        if (loading) {
            return;
        }
        // The first key after a pause only resumes, and its release is ignored through keyLatched.
        if (paused) {
            keyLatched = true;
            paused = false;
            return;
        }
        if (inputLocked && keyCode != 22) {
            return;
        }
        inputLocked = false;
        // The device's fire key and code 20 act as key 5, and codes -1 to -4 map to keys 2, 8, 4
        // and 6.
        if (keyCode == fireKeyCode) {
            keyCode = KEY_NUM5;
        }
        switch (keyCode) {
            case -4:
                keyCode = KEY_NUM6;
                break;
            case -3:
                keyCode = KEY_NUM4;
                break;
            case -2:
                keyCode = KEY_NUM8;
                break;
            case -1:
                keyCode = KEY_NUM2;
                break;
            case 20:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }
        switch (keyCode) {
            case 21:
                selectPressed = true;
                break;
            case 22:
                menuPressed = true;
                break;
            case KEY_NUM0:
                doorPressed = true;
                break;
            case KEY_NUM1:
                jumpLeftPressed = true;
                break;
            case KEY_NUM2:
                jumpUpPressed = true;
                break;
            case KEY_NUM3:
                jumpRightPressed = true;
                break;
            case KEY_NUM4:
                moveLeftPressed = true;
                break;
            case KEY_NUM5:
                firePressed = true;
                break;
            case KEY_NUM6:
                moveRightPressed = true;
                break;
            case KEY_NUM7:
                key7Pressed = true;
                break;
            case KEY_NUM8:
                kickPressed = true;
                break;
            case KEY_NUM9:
                key9Pressed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors keyPressed: fire, command and move flags clear on release even while input is
     * blocked.
     */
    public void keyReleased(int keyCode) {
        if (loading) {
            return;
        }
        if (keyLatched) {
            keyLatched = false;
            return;
        }
        if (keyCode == fireKeyCode) {
            keyCode = KEY_NUM5;
        }
        switch (keyCode) {
            case -4:
                keyCode = KEY_NUM6;
                break;
            case -3:
                keyCode = KEY_NUM4;
                break;
            case -2:
                keyCode = KEY_NUM8;
                break;
            case -1:
                keyCode = KEY_NUM2;
                break;
            default:
                break;
        }
        switch (keyCode) {
            case 20:
                keyCode = KEY_NUM5;
                break;
            case 21:
                selectPressed = false;
                break;
            case 22:
                menuPressed = false;
                break;
            case KEY_NUM4:
                moveLeftPressed = false;
                break;
            case KEY_NUM5:
                firePressed = false;
                break;
            case KEY_NUM6:
                moveRightPressed = false;
                break;
            default:
                break;
        }
        // While blocked, other flags keep their value, so presses made then still act when input
        // returns.
        if (inputBlocked) {
            return;
        }
        switch (keyCode) {
            case KEY_NUM0:
                doorPressed = false;
                break;
            case KEY_NUM1:
                jumpLeftPressed = false;
                break;
            case KEY_NUM2:
                jumpUpPressed = false;
                break;
            case KEY_NUM3:
                jumpRightPressed = false;
                break;
            case KEY_NUM4:
            case KEY_NUM6:
                // Releasing a move key stops the hero in kind 2 by returning it to state 0.
                if (slotKind[heroIndex] == 2) {
                    setState(heroIndex, 0);
                }
                break;
            case KEY_NUM7:
                key7Pressed = false;
                break;
            case KEY_NUM8:
                kickPressed = false;
                break;
            case KEY_NUM9:
                key9Pressed = false;
                break;
            default:
                break;
        }
    }

    // Splits the text into lines narrower than 140 pixels, breaking at spaces and newlines.
    private static final void wrapText(String text) {
        String[] lines = new String[100];
        int start = 0;
        textCount = 0;
        textScroll = 0;
        int end;
        for (; start < text.length(); start = end + 1) {
            int pos = start - 1;
            int fits = 0;
            int lastBreak;
            int prevFits;
            // Adds one word at a time while the text from start fits and no newline or end is
            // reached. Example: if "one two" fits but "one two three" does not, the line ends at
            // the space before "three".
            do {
                lastBreak = pos++;
                prevFits = fits;
                for (; pos < text.length() && text.charAt(pos) != ' ' && text.charAt(pos) != '\n'; pos++) {}
                fits = smallFont.stringWidth(text.substring(start, pos)) < 140 ? 1 : 0;
            } while (fits != 0 && pos < text.length() && text.charAt(pos) != '\n');
            // If the previous step fitted, the line ends at the last break; a single word that
            // does not fit, or the only word before a newline or the end, becomes a line by
            // itself.
            if (prevFits != 0) {
                end = lastBreak;
            } else {
                end = pos;
            }
            lines[textCount++] = text.substring(start, end);
        }
        // Copies into an array sized to the line count; at most 100 lines are held.
        textLines = new String[textCount];
        for (int i = 0; i < textCount; i++) {
            textLines[i] = lines[i];
        }
    }

    private static final void loadMenuImages() {
        arrowsImage = loadImage("/arrows.png");
        logoImage = loadImage("/mlogo.png");
        panelImage = loadImage("/panel.png");
    }

    /**
     * Frees menu images before a level loads so the memory is available.
     */
    private static final void releaseMenuImages() {
        arrowsImage = null;
        logoImage = null;
        panelImage = null;
        System.gc();
    }

    private static final void drawPanel(Graphics graphics) {
        graphics.setColor(26880);
        graphics.fillRect(0, 0, 128, 140);
        graphics.setColor(16776960);
        graphics.setClip(0, 0, 128, 140);
        graphics.drawRect(0, 0, 127, 139);
    }

    /**
     * The up arrow (top half of the image) shows when scrolled down, the down arrow (bottom half)
     * when more than 9 lines remain below.
     */
    private static final void drawArrows(Graphics graphics) {
        graphics.setColor(16776960);
        if (textScroll > 0) {
            graphics.setClip(0, 15, 128, arrowsImage.getHeight() / 2);
            graphics.drawImage(arrowsImage, 64, 15, 17);
        }
        if (textScroll < textCount - 9) {
            graphics.setClip(0, 138 - arrowsImage.getHeight() / 2, 128, arrowsImage.getHeight() / 2);
            graphics.drawImage(arrowsImage, 64, 138, 33);
        }
    }

    private void removeCommands() {
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
        }
    }

    /**
     * Commands are replaced only when a label changes, not on every frame. -1 means no command,
     * and a title of -1 draws no heading.
     */
    private final void setCommands(Graphics graphics, int leftText, int rightText, int title) {
        if (title >= 0) {
            graphics.setColor(16776960);
            graphics.drawString(texts[title], 64, 0, 17);
        }
        // Existing commands are removed first so at most two are attached; the left uses OK and
        // the right BACK.
        if (leftText != lastLeftCmd || rightText != lastRightCmd) {
            removeCommands();
            if (leftText >= 0) {
                leftCommand = new Command(texts[leftText], Command.OK, 1);
                addCommand(leftCommand);
            } else {
                leftCommand = null;
            }
            lastLeftCmd = leftText;
            if (rightText >= 0) {
                rightCommand = new Command(texts[rightText], Command.BACK, 1);
                addCommand(rightCommand);
            } else {
                rightCommand = null;
            }
            lastRightCmd = rightText;
        }
    }

    /**
     * Shows up to 9 lines from firstLine, left aligned or centred.
     */
    private static final void drawText(Graphics graphics, int firstLine, boolean centered) {
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(16753152);
        for (int i = firstLine; i < textCount && i < firstLine + 9; i++) {
            if (!centered) {
                graphics.drawString(textLines[i], 3, 22 + lineStep * (i - firstLine), 20);
            } else {
                graphics.drawString(textLines[i], 64, 22 + lineStep * (i - firstLine), 17);
            }
        }
    }

    /**
     * Returns a value from 0 to bound - 1.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Pauses only a running game with no overlay, drops held keys and stops sound when the canvas
     * is hidden.
     */
    public void hideNotify() {
        if (screenState == 4 && overlayState == 0) {
            paused = true;
        }
        clearKeys(true);
        Sound.stopPlaying();
    }

    public void showNotify() {
        if (screenState == 4 && overlayState == 0) {
            paused = true;
        }
    }

    /**
     * Frame loop: repaint, wait for paint to finish, then sleep 10 ms; game speed depends on how
     * fast paint runs.
     */
    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Forwards the commands as pseudo key codes 21 and 22, so they follow the same rules as keys.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            keyPressed(21);
        } else if (command == rightCommand) {
            keyPressed(22);
        }
    }
}
