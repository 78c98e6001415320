package POP3;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field except cheatKeys is static, so game state lives on the class and all methods share
 * it directly; the instance supplies the Canvas callbacks and the Runnable frame loop.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Holds the single splash image that loadStartup loads and that every menu-style screen draws
     * in its top band.
     */
    static Image[] splash;
    static boolean inMenu;
    static boolean scrollBack;
    static boolean menuCameraSet;
    /**
     * Frames since the scrolling menu background last reversed; each screen that scrolls it flips
     * scrollBack after 740 frames, about a minute at 80 ms a frame.
     */
    static int scrollTimer = 0;
    /**
     * Milliseconds accumulated while in state 10. Nothing shown resets it, and once it passes
     * 60000 paint calls AppLauncher.instance.exit(true).
     */
    static long playMillis = 0L;
    /**
     * Timestamp of the previous state 10 frame, or 0 when there was none; paint clears it in every
     * other state, so time in menus or paused adds nothing to playMillis.
     */
    static long lastPlayTick = 0L;
    /**
     * Starting in state 1 makes the first paint load texts, font, splash and sounds before the
     * intro sequence of state 0.
     */
    static int state = 1;
    static int level;
    static boolean letterbox;
    /**
     * Paint count since the last setState, used as the clock of timed screens; at 80 ms a frame,
     * 20 frames are about 1.6 seconds.
     */
    static int frame;
    /**
     * The run loop ends once this is set; requestExit sets it on its first call and exits the
     * application on its second.
     */
    static boolean exitRequested;
    static boolean paused;
    /**
     * Persisted in the first record byte. In state 24 the value 1 caps retries at four, and in
     * state 10 the value 2 keeps full-screen dialogs from blanking the top band.
     */
    static int gameMode;
    static int retries;
    /**
     * Base time of the level clock. Hidden periods and pauses add their length to it, so elapsed
     * seconds exclude them.
     */
    static long playStart;
    static long pauseStart;
    /**
     * Result rows: 0 retries, 1 health lost, 2 and 3 kept in the checkpoint and zeroed on a full
     * restart, 4 gems, 5 seconds played, 6 the weighted total.
     */
    static int[] scores = new int[7];
    /**
     * One weight per row 0 to 5; setState leaves row 5 out of the weighted sum and adds zoneScore
     * of the seconds instead.
     */
    static final int[] SCORE_WEIGHTS = {-100, -5, 50, 100, 10, -1};
    /**
     * Best total per level, sized to levelCount by syncRecords and stored in the record after its
     * fixed 15 bytes.
     */
    static int[] levelBest;
    static int totalScore;
    /**
     * Challenge rows: 0 kills, 1 items, 2 gems, 3 seconds, 4 the weighted total.
     */
    static int[] challengeScores = new int[5];
    /**
     * Weights for challenge rows 0 to 3; unlike normal play, the seconds row is weighted directly.
     */
    static final int[] CHALLENGE_WEIGHTS = {10, 20, 10, 1};
    /**
     * The final level keeps its own challenge best; challengeBest covers every other level.
     */
    static int finalChallengeBest;
    static int challengeBest;
    /**
     * Set when a challenge runs out of time; state 10 reacts to it by exiting.
     */
    static boolean pendingExit;
    /**
     * The bar area in the top 18 pixels is repainted only while this is set, in power mode or in a
     * challenge; otherwise it keeps what earlier frames drew.
     */
    static boolean hudDirty = false;
    /**
     * Shared counter: drawHud uses its parity for the health blink and counts hudEntity blink
     * frames with it, and drawDialogBox uses it to reveal dialog lines, so each user resets it
     * before starting.
     */
    static int blinkCounter = 0;
    /**
     * Frame count of the HUD idle animation; drawHud restarts it after it passes 42.
     */
    static int hudBlinkTimer = 0;
    static int flashStep = 0;
    static int bonusTimer = 0;
    static Sprite hudEntity;
    /**
     * Each entry is both a texts index for drawMenu and an action code for handleMenuAction, so an
     * entry's label and its effect share one number.
     */
    static final int[] PAUSE_MENU = {9, 10, 11, 7, 8, 5, 6};
    static final int[] MAIN_MENU_FULL = {0, 1, 2, 3, 5, 4, 6};
    static final int[] MAIN_MENU = {0, 2, 3, 5, 4, 6};
    static final int[] EXTRA_MENU = {15, 16};
    static final int[] SOUND_MENU = {7, 8};
    /**
     * Position of '0' (char 48) in the glyph order string; the digits follow it in order, so a
     * digit's glyph is its offset from '0' plus this value. The next two fields do the same for
     * 'A' and 'a'.
     */
    static final int DIGIT_GLYPH = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$"
            .indexOf(48);
    static final int UPPER_GLYPH = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$"
            .indexOf(65);
    static final int LOWER_GLYPH = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$"
            .indexOf(97);
    /**
     * Glyphs per font set; drawTextLine finds a glyph's font frame as glyph plus set times this
     * count.
     */
    static final int GLYPH_COUNT = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$"
            .length();
    /**
     * Character index where the current dialog page starts; state 16 moves it to nextTextOffset to
     * show the rest of a long page.
     */
    static int dialogOffset;
    /**
     * Set by drawText to the start of the first line it did not draw, or to -1 when the text
     * ended.
     */
    static int nextTextOffset;
    static int glyphSet;
    /**
     * Width in pixels of the line last measured by drawTextLine.
     */
    static int lastTextWidth;
    /**
     * Per-line glyph buffer of 50 entries, so a line must stay within 50 characters; callers pass
     * line lengths of 19 to 36.
     */
    static short[] glyphList = new short[50];
    static int selectedItem;
    static int menuBlink;
    /**
     * Time the main-menu lock began; drawMenu shows its fixed label for 1010 ms after this and
     * then clears menuLocked.
     */
    public static long lockedSince;
    public static boolean menuLocked = false;
    static String dialogText;
    static int dialogSpeaker;
    static Image dialogPortrait;
    /**
     * Sequence checked in state 7: mapKey gives bit 256 to KEY_NUM7 and bit 512 to KEY_NUM9, so
     * the keys are 7, 9, 7, 9 in a row.
     */
    final int[] cheatKeys = {256, 512, 256, 512};
    static int cheatStep;
    static Graphics gfx;
    /**
     * Set for the duration of paint, so a second call that arrives while one is running returns at
     * once.
     */
    static boolean paintLock;
    static int dialogIndex;
    static boolean fullScreenDialog;
    static boolean dialogBackdrop;
    /**
     * State to go back to from help, the exit question and similar screens; the main and pause
     * menus set it every frame they run.
     */
    static int returnState;
    static int helpPage;
    static boolean confirming;
    /**
     * barStep measures how far the letterbox bars have closed; barDirection is -1 while closing, 1
     * while opening and 0 when idle.
     */
    static int barStep;
    static int barDirection;
    static boolean showCutsceneIcon;
    /**
     * Colours of one half of a gradient line. The widths below sum to 88, and drawGradientLine
     * draws them forwards and then backwards to span 176 pixels.
     */
    static final int[] GRADIENT_COLORS = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
    static final int[] GRADIENT_WIDTHS = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
    static Random random;
    /**
     * The one stream that every read helper uses; setInput replaces it and closes the previous
     * one.
     */
    static DataInputStream input;
    /**
     * Percent complete of the current loader, which also selects its next step: each loader
     * compares it against stage thresholds and then stores the next threshold.
     */
    static int loadProgress;
    /**
     * Entry counter for the per-entry loader stages; readIndex sets it to 0.
     */
    static int loadIndex;
    /**
     * Offset, relative to the end of the index, that the stream has reached; the level loaders
     * skip entryOffsets[n] minus this to get to entry n.
     */
    static int readOffset;
    static int entryCount;
    /**
     * entryCount plus one offsets from readIndex; the first is 0 and each later one ends an entry,
     * so entry n spans offsets n to n+1.
     */
    static int[] entryOffsets;
    static String[] texts;
    static SpriteModel[] sprites;
    static Image[][] spriteImages;
    static SpriteAnimation[] spriteSheets;
    /**
     * Entry of /m.lz holding each level's map, indexed by level number.
     */
    static byte[] levelMapIds;
    /**
     * Maps a fixed sprite role number to a sprite index; spriteInfo and spriteFlags are read
     * alongside, and bit 0x10 of spriteFlags makes an object the collider during updateGame.
     */
    static byte[] spriteIds;
    static byte[] spriteInfo;
    static byte[] spriteFlags;
    static int levelCount;
    static int spriteCount;
    static int commonSpriteCount;
    /**
     * One bit per sprite index, tested as 1 << spriteIndex for the level-specific ones, so those
     * indices must stay below 32.
     */
    static int[] levelSpriteMasks;
    static SpriteAnimation font;
    /**
     * Tables read in loadStep: 33 tangent steps for one octant and 65 sine and cosine steps for a
     * quarter circle, scaled by 4096.
     */
    static short[] atanTable = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    /**
     * keysHeld is the current bit set, keysPressed and keysReleased the bits that changed this
     * frame, keysDoubled a repeat press within four frames, and keysRaw the live state kept by the
     * key callbacks.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    static int keysDoubled;
    static int lastPressed;
    static int pressTicks;
    static int keysRaw;
    /**
     * Ring buffer of key states from the callbacks; one slot always stays empty to tell full from
     * empty, so it holds five states.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    /**
     * When false, drawBackground paints black instead of the map; state 15 uses this for its first
     * frames.
     */
    static boolean backgroundVisible;
    /**
     * Requests a full redraw of the tile back buffer on the next updateGame, after setPowerMode
     * has changed the tileset images.
     */
    static boolean forceRefill;
    /**
     * Tile columns and rows now held in the back buffer, so refillCols can draw only what the
     * camera newly exposes.
     */
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    /**
     * Back buffer size in pixels, 12 by 14 tiles of 16, a bit larger than the 176 by 202 view so
     * partly visible tiles fit.
     */
    static int bufferWidth;
    static int bufferHeight;
    static Image backBuffer;
    static Graphics backGraphics;
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    /**
     * One byte per tile per layer: the low 7 bits pick a tileset tile, 127 means none, and bit
     * 0x80 mirrors the tile.
     */
    static byte[][] layerTiles;
    static int[] tilesPerRow;
    static int[] layerTilesets;
    static byte[][] tilesetData;
    static Image[] tilesetImages;
    /**
     * Three palette variants per tileset, picked by setPowerMode. Only two rows are allocated, one
     * each for layers 0 and 1.
     */
    static Image[][] tilesetVariants;
    static SpriteAnimation[] tilesetSheets;
    static Image[][] tilesetFrames;
    static boolean useSheets;
    /**
     * Top-left of the view in map pixels; cameraRect holds the same view as left, top, right,
     * bottom for intersection tests.
     */
    static int cameraX;
    static int cameraY;
    static short[] cameraRect = new short[4];
    /**
     * Object pool. nextObject and prevObject chain the slots into an active list starting at
     * firstActive and a free list starting at firstFree, and each slot is on exactly one of them.
     */
    static Sprite[] objects = new Sprite[50];
    static int[] nextObject = new int[50];
    static int[] prevObject = new int[50];
    static int firstActive;
    static int firstFree;
    /**
     * Per-frame draw order built by drawWorld, linked by slot and sorted by layer.
     */
    static int[] drawNext = new int[50];
    /**
     * Next slot of a running list walk. updateGame saves it before calling an object's update, so
     * an object that removes itself does not break the walk.
     */
    static int iterNext;
    /**
     * Header word and par times read from /s.lz; the par times are the zoneScore thresholds in
     * seconds.
     */
    static int levelHeader;
    static int parTimeFast;
    static int parTimeSlow;
    static int objectDefCount;
    /**
     * All object definitions as one run of shorts. Definition def starts at objectDefOffsets[def];
     * its word 1 holds its flags and words 6 to 9 its rectangle.
     */
    static short[] objectDefs;
    static short[] objectDefOffsets;
    /**
     * Pool slot of each definition's live object, or -1 when it is not spawned.
     */
    static short[] objectSlots;
    /**
     * Cell mask of each definition rectangle from cellMask, used for a quick overlap test against
     * the view.
     */
    static long[] objectCells;
    static String[] levelTexts;
    static int storyIndex;
    /**
     * Pairs of bytes, speaker then levelTexts index; a negative speaker ends the script.
     */
    static byte[] storyScript;
    static int playerDef;
    static GameScreen player;
    static boolean cheatsOn;
    static int tick;
    static int hudHeight;
    static boolean challengeMode;
    static int challengeTime;
    static int challengeTicks;
    static int challengeKills;
    static int challengeBonus;
    static int challengeItems;
    static int challengeCounter;
    static int challengeExtra;
    /**
     * Checkpoint and level-start copies of objectDefs. At 4000 shorts each, a level's definitions
     * must fit in 4000 words.
     */
    static short[] savedDefs;
    static short[] initialDefs;
    /**
     * Only entries 20 to 23 are used, for two score rows, powerTime and gems at the checkpoint.
     */
    static short[] savedState;
    static short[] scratchRect;
    static long eventTime;
    static int messageId;
    static int messageTimer;
    /**
     * While shaking, drawWorld shifts the view by shakeOffset and flips its sign each frame;
     * shakeCount counts the frames left.
     */
    static boolean shaking;
    static int shakeCount;
    static int shakeOffset;
    /**
     * Map point the camera centres on; updateCamera subtracts 88 and 101, half the view, to get
     * the top-left corner.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Index of the running cutscene, or -1; cutsceneStep stays -1 until the next updateGame calls
     * startCutscene.
     */
    static int cutscene;
    static int cutsceneStep;
    static int cutsceneTicks;
    static int cutsceneCount;
    /**
     * Per cutscene: its length in steps, the definition ids of its actors, and per actor a script
     * of 8 bytes per step.
     */
    static short[] cutsceneLengths;
    static byte[] cutsceneActorCounts;
    static short[][] cutsceneActors;
    static byte[][][] cutsceneScripts;
    static int cutsceneTrigger;
    /**
     * Object the cutscene camera follows; its attribute 16394 selects the camera and letterbox
     * behaviour.
     */
    static Sprite cutsceneFocus;
    static boolean frozen;
    static boolean followCamera = true;
    static boolean cameraLocked;
    /**
     * Power mode lasts 60 ticks, counted by powerTicks.
     */
    static boolean powerMode;
    static int powerTicks;
    static int activeCount;
    static Sprite collider;
    static int colliderMask;
    static int colliderType;
    /**
     * 30 sparks for state 15, each with a remaining life and a direction scaled from a radius of
     * 768.
     */
    static int[] sparkLife;
    static int[] sparkDx;
    static int[] sparkDy;
    static int sparksReady;
    static int levelsUnlocked;
    static int lastLevel;
    static boolean sfxOn;
    static boolean musicOn;
    static Player[] sounds;
    static int lastSound;
    static int currentSound;
    /**
     * Fields of the image being rebuilt, filled by readPngHeader and computeRowBytes and read by
     * the writers.
     */
    static int pngWidth;
    static int pngHeight;
    static int pngBitDepth;
    static int paletteSize;
    static int hasAlpha;
    static int idatSize;
    static int trnsSize;
    static int pngSize;
    static int idatOffset;
    static int pngPos;
    /**
     * CRC table, built once on first use by initCrcTable.
     */
    static int[] crcTable;
    static byte[] pngBuffer;
    static byte[] lzmaInput;
    static int lzmaInputSize;
    /**
     * Range decoder state; range and code are longs so they can hold unsigned 32-bit values.
     */
    static long range;
    static long code;
    /**
     * Set to 1 when the decoder reads past its input.
     */
    static int inputOverrun;
    static byte[] lzmaOutput;
    static int lzmaInputPos;
    /**
     * Adaptive probabilities, allocated by decode for one file and released when it finishes.
     */
    private static short[] probs;

    static {
        // Slot 0 holds the GameScreen and every other slot a plain Sprite. The pool size of 50 is
        // built into the lists and loops below.
        objects[0] = player = new GameScreen();
        for (int slot = 1; slot < 50; slot++) {
            objects[slot] = new Sprite();
            objects[slot].slot = slot;
        }
        backgroundVisible = true;
        // The back buffer exists from class load, so the intro can draw its images into
        // backGraphics before any level is loaded.
        createBackBuffer();
        savedDefs = new short[4000];
        initialDefs = new short[4000];
        savedState = new short[32];
        scratchRect = new short[10];
        eventTime = 0L;
        shaking = false;
        shakeCount = 0;
        shakeOffset = 4;
        // With these centre values updateCamera yields the top-left 0, 0, since 88 minus 88 and
        // 101 minus 101 are both 0.
        cameraTargetX = 88;
        cameraTargetY = 101;
        sparkLife = new int[30];
        sparkDx = new int[30];
        sparkDy = new int[30];
        sparksReady = 0;
        pngWidth = 0;
        pngHeight = 0;
        pngBitDepth = 0;
        paletteSize = 0;
        hasAlpha = 0;
        idatSize = 0;
        trnsSize = 0;
        pngSize = 0;
        idatOffset = 0;
        pngPos = 0;
        pngBuffer = null;
    }

    public GameCanvas() {
        Log.log("load other classes");
    }

    /**
     * Switches to normal screen mode and starts the frame thread; loadProgress starts at 0 for the
     * loaders that paint drives.
     */
    final void startGame() {
        setFullScreenMode(false);
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * Two-stage exit: the exit key only sets the flag, the run loop sees it and stops, and run's
     * own call then finds the flag set and exits the application.
     */
    private final void requestExit() {
        if (!exitRequested) {
            exitRequested = true;
        } else {
            AppLauncher.instance.exit(true);
        }
    }

    /**
     * Stops the current sound and stamps pauseStart for showNotify. On the pause menu pauseStart
     * already holds the pause's start, which leaving state 11 counts.
     */
    protected final void hideNotify() {
        paused = true;
        stopSound(currentSound);
        if (state != 11) {
            pauseStart = System.currentTimeMillis();
        }
        System.gc();
    }

    /**
     * Undoes hideNotify: time spent hidden is added to playStart unless the pause menu is already
     * counting it, play resumes into the pause menu, and keys are cleared so none stays held from
     * before.
     */
    protected final void showNotify() {
        paused = false;
        hudDirty = true;
        if (state != 11) {
            playStart += System.currentTimeMillis() - pauseStart;
        }
        if (state == 10) {
            setState(11);
        }
        resetKeys();
        System.gc();
    }

    /**
     * Frame loop on its own thread: it repaints, waits for paint to finish with serviceRepaints,
     * and then yields until 80 ms have passed since the frame started.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();
        while (!exitRequested) {
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            if (state == 9) {
                // During level loading the frame start is set 75 ms in the past, so the wait below
                // lasts about 5 ms and loading steps run almost back to back.
                frameStart = System.currentTimeMillis() + 5L - 80L;
            }
            // wait out the rest of the 80 ms frame
            while (System.currentTimeMillis() - frameStart < 80L
                    && System.currentTimeMillis() >= frameStart) {
                Thread.yield();
            }
            // Taking frameStart after the wait means painting counts inside the next 80 ms; the
            // second wait test above also ends a wait if the clock moves back before frameStart.
            frameStart = System.currentTimeMillis();
        }
        requestExit();
    }

    /**
     * Moves to newState and does the bookkeeping tied to leaving or entering states; frame goes
     * back to 0, so timed screens start fresh. The pause correction runs before the results
     * branch, which reads playStart.
     */
    static final void setState(int newState) {
        // Leaving the main menu stops sound 6, which state 26 starts just before entering it.
        if (state == 7) {
            stopSound(6);
        }
        frame = 0;
        // selectedItem survives moves into and out of the exit question, so the menu reopens on
        // the same entry.
        if (newState != 3 && state != 3) {
            selectedItem = 0;
        }
        // A pause request from the retry screen is dropped before any field changes.
        if (state == 24 && newState == 11) {
            return;
        }
        // Leaving the pause menu moves playStart forward by the pause length; entering it stamps
        // the start of the pause.
        if (state == 11) {
            playStart += System.currentTimeMillis() - pauseStart;
        }
        if (newState == 11) {
            pauseStart = System.currentTimeMillis();
        }
        // In a challenge, running out of time goes to the results screen instead of the retry
        // screen.
        if (challengeMode && newState == 24) {
            newState = 19;
            pendingExit = true;
        }
        if (newState == 19) {
            // Challenge total: kills times 10, items times 20, gems times 10 and seconds times 1;
            // 3 kills, 2 items, 5 gems and 40 s give 30 + 40 + 50 + 40 = 160. A new best is saved
            // at once.
            if (challengeMode) {
                challengeScores[0] = challengeKills;
                challengeScores[1] = challengeItems;
                challengeScores[2] = GameScreen.gems;
                challengeScores[3] = (int) ((System.currentTimeMillis() - playStart) / 1000L);
                challengeScores[4] = 0;
                for (int i = 0; i < CHALLENGE_WEIGHTS.length; i++) {
                    challengeScores[4] += challengeScores[i] * CHALLENGE_WEIGHTS[i];
                }
                if (level == levelCount - 1) {
                    if (finalChallengeBest < challengeScores[4]) {
                        finalChallengeBest = challengeScores[4];
                        saveRecords();
                    }
                } else if (challengeBest < challengeScores[4]) {
                    challengeBest = challengeScores[4];
                    saveRecords();
                }
            } else {
                // Normal total: retries times -100, health lost times -5, rows 2 and 3 times 50
                // and 100, gems times 10, plus zoneScore of the seconds. One retry, 20 health
                // lost, rows 2 and 3 at 2 and 1, 15 gems and 100 s under parTimeFast give -100 -
                // 100 + 100 + 100 + 150 + 5000 = 5150.
                scores[0] = retries;
                scores[1] = GameScreen.maxHealth - player.health;
                scores[4] = GameScreen.gems;
                scores[5] = (int) ((System.currentTimeMillis() - playStart) / 1000L);
                scores[6] = 0;
                for (int i = 0; i < SCORE_WEIGHTS.length; i++) {
                    if (i != 5) {
                        scores[6] += scores[i] * SCORE_WEIGHTS[i];
                    }
                }
                scores[6] += zoneScore(scores[5]);
                // Only an improvement is stored, and totalScore grows by the gain, so it stays the
                // sum of levelBest.
                if (levelBest[level] < scores[6]) {
                    totalScore += scores[6] - levelBest[level];
                    levelBest[level] = scores[6];
                    saveRecords();
                }
            }
        }
        state = newState;
        System.out.println(new StringBuffer().append("State").append(state).toString());
        // Starting a normal level load remembers that level as the one to resume from and saves.
        if (state == 9 && !challengeMode) {
            lastLevel = level;
            saveRecords();
        }
    }

    /**
     * Time bonus: 5000 under parTimeFast seconds, 2000 over parTimeSlow, and 3000 otherwise,
     * including a time equal to either par.
     */
    private static final int zoneScore(int time) {
        if (time < parTimeFast) {
            return 5000;
        }
        if (time > parTimeSlow) {
            return 2000;
        }
        return 3000;
    }

    /**
     * Rectangles are left, top, right, bottom. A zero-width rectangle never intersects, and the
     * strict tests mean rectangles that only share an edge do not count.
     */
    static final boolean intersects(short[] rect1, short[] rect2) {
        return rect1[0] != rect1[2] && rect2[0] != rect2[2] && rect1[0] < rect2[2] && rect1[2] > rect2[0]
                && rect1[1] < rect2[3] && rect1[3] > rect2[1];
    }

    /**
     * Grows rect1 in place to the bounding box of both rectangles.
     */
    static final void union(short[] rect1, short[] rect2) {
        rect1[0] = rect1[0] < rect2[0] ? rect1[0] : rect2[0];
        rect1[1] = rect1[1] < rect2[1] ? rect1[1] : rect2[1];
        rect1[2] = rect1[2] > rect2[2] ? rect1[2] : rect2[2];
        rect1[3] = rect1[3] > rect2[3] ? rect1[3] : rect2[3];
    }

    static final void moveRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Edges count as inside here, unlike in intersects.
     */
    static final boolean containsPoint(short[] rect, int px, int py) {
        return rect[0] <= px && rect[2] >= px && rect[1] <= py && rect[3] >= py;
    }

    // approximate length of the vector (dx, dy)
    static final int approxDistance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int min = absX > absY ? absY : absX;
        // The sum equals max plus 3/8 of min; for (30, 40) it is 70 - 15 - 7 + 3 = 51, against a
        // true length of 50.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Samples the segment in 8-bit fixed point, twice per 16-pixel tile along its longer side, and
     * fails at the first sample whose Sprite.tileAt value is 10, the value loadLevelStep writes in
     * layer 2 in place of 3. The start point is not sampled, the end point is. For dx 64 and dy 16
     * it takes 8 steps of 8 and 2 pixels.
     */
    static final boolean lineClear(int startX, int startY, int endX, int endY) {
        int dx = endX - startX;
        int dy = endY - startY;
        int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        // Segments shorter than 16 pixels on both axes still get one sample, at the end point.
        int stepCount = steps < 1 ? 1 : steps;
        int xInc = (dx << 8) / stepCount;
        int yInc = (dy << 8) / stepCount;
        int x = startX << 8;
        int y = startY << 8;
        for (int step = 0; step < stepCount; step++) {
            x += xInc;
            y += yInc;
            if (10 == Sprite.tileAt((x >> 8) / 16, (y >> 8) / 16)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the HUD strip. The bar area in the top 18 pixels is repainted only when dirty, in
     * power mode or in a challenge, while the icon parts of sprite role 10 are drawn every frame.
     */
    private final void drawHud(Graphics graphics) {
        if (challengeMode) {
            hudDirty = true;
        }
        SpriteModel hud = sprites[spriteIds[10]];
        hud.drawParts(10, 87, 0, false);
        // bonusTimer counts down only while powerTime is positive, and clears powerTime when it
        // reaches 0.
        if (GameScreen.powerTime > 0 && --bonusTimer == 0) {
            GameScreen.powerTime = 0;
            hudDirty = true;
        }
        if (hudDirty || powerMode) {
            graphics.setClip(0, 0, 176, 18);
            graphics.setColor(1143422);
            graphics.fillRect(19, 6, 118, 12);
            if (!powerMode) {
                if (challengeMode) {
                    int[] colors = {16711680, 16776960, 702413};
                    // The colour index 3 * time / 301 stays within 0..2 even at the full 300: 100
                    // gives 0, 101 gives 1 and 201 gives 2. The bar is 90 * time / 300 pixels
                    // wide.
                    int colorIndex = colors.length * challengeTime / 301;
                    graphics.setColor(0);
                    graphics.fillRect(47, 8, 90, 8);
                    graphics.setColor(colors[colorIndex]);
                    graphics.fillRect(47, 8, 90 * challengeTime / 300, 8);
                } else {
                    if (GameScreen.powerTime > 0) {
                        graphics.setColor(702413);
                    } else {
                        graphics.setColor(1143422);
                    }
                    graphics.fillRect(19, 6, 118, 12);
                }
            } else {
                int color;
                // In power mode the left block cycles four colours each frame, and the fifth frame
                // resets the cycle with the base colour.
                switch (++flashStep) {
                    case 1:
                        color = 702413;
                        break;
                    case 2:
                        color = 3992063;
                        break;
                    case 3:
                        color = 7274495;
                        break;
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        flashStep = 0;
                        color = 1143422;
                        break;
                }
                graphics.setColor(color);
                graphics.fillRect(19, 6, 27, 12);
                // The power bar shrinks from 89 pixels at tick 0 to -1 at tick 60; at 30 ticks it
                // is 44 pixels.
                int barWidth = (60 - powerTicks) * 90 / 60 - 1;
                graphics.setColor(3992063);
                graphics.fillRect(47, 8, barWidth, 8);
            }
            graphics.setColor(5384232);
            graphics.fillRect(42, 3, 76, 3);
            // 76 pixels stand for health 60, so health 30 draws 38; the lines are drawn only while
            // health is above 0.
            int healthWidth = (player.health < 0 ? 1 : player.health) * 76 / 60;
            if (player.health > 0) {
                if (blinkCounter % 2 == 0) {
                    graphics.setColor(16672872);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawLine(42, 4, 42 + healthWidth, 4);
                if (blinkCounter % 2 == 0) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawLine(42, 3, 42 + healthWidth, 3);
                graphics.drawLine(42, 5, 42 + healthWidth, 5);
            }
            hud.drawParts(9, 87, 0, false);
            int gems = GameScreen.gems;
            // Gems are shown as two digits, tens at x 87 and units at x 95, each as part 11 plus
            // the digit.
            hud.drawParts(11 + gems / 10, 87, 0, false);
            hud.drawParts(11 + gems % 10, 95, 0, false);
            // While hudEntity has this flag the HUD stays dirty and blinks; after five more frames
            // the flag is cleared.
            if (hudEntity.hasFlag(1073758208)) {
                if (blinkCounter == 4) {
                    hudEntity.clearFlag(1073758208);
                    blinkCounter = 0;
                } else {
                    blinkCounter++;
                }
            } else if (!powerMode) {
                // Nothing needs repainting next frame unless power mode keeps the bar animating.
                hudDirty = false;
            }
        }
        // hudBlinkTimer rises each frame and part 2 is drawn while it is 40 to 43; the next frame
        // draws part 1 and restarts the count, a cycle of 44 frames.
        if (hudBlinkTimer > 42) {
            hudBlinkTimer = 0;
            hud.drawParts(1, 87, 0, false);
        } else if (++hudBlinkTimer >= 40) {
            hud.drawParts(2, 87, 0, false);
        }
        if (challengeMode) {
            hud.drawParts(21, 87, 0, false);
        }
    }

    /**
     * Creates the HUD's blink sprite and forces a full HUD repaint; every path into play calls it
     * after startLevel.
     */
    private final void createHudEntity() {
        hudEntity = Sprite.create(10, 1, 22272, 0, false);
        blinkCounter = 0;
        hudDirty = true;
    }

    private static final boolean drawText(String text, int start, int x, int y, int align, int maxLines,
            int lineChars, boolean splitOnBar, int set, int palette) {
        glyphSet = set;
        gfx.setClip(0, 0, 176, 220);
        font.selectPalette(palette);
        int end = start;
        int length = text.length();
        for (; maxLines > 0; maxLines--) {
            try {
                if (splitOnBar) {
                    for (; end < length && text.charAt(end) != '|'; end++) {}
                } else {
                    end += lineChars;
                    if (end < length) {
                        // Steps back from the limit to a space; the space stays at the end of the
                        // line, so the next line starts after it. With no space in range the line
                        // ends at start.
                        for (; end > start && text.charAt(end) != ' '; end--) {}
                        if (end > start) {
                            end++;
                        }
                    } else {
                        end = length;
                    }
                }
                // Past the bottom edge drawing stops without updating nextTextOffset.
                if (y > 220) {
                    return false;
                }
                // Lines above the top are consumed but not drawn, which lets a scrolling text
                // start at a negative y.
                if (y > 0) {
                    drawTextLine(text, start, end, x, y, align);
                }
                if (end == length) {
                    nextTextOffset = -1;
                    return y < 0;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("EXCEPTIE!!!!!:").append(e).toString());
            }
            y += 13;
            // Steps over the '|' separator itself.
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
        nextTextOffset = start;
        return y < 0;
    }

    /**
     * Counts the lines drawText would produce from start with the same break rules but no line
     * limit, so callers can centre a block; 3 lines take 39 pixels.
     */
    private static final int countLines(String text, int start, int lineChars, boolean splitOnBar) {
        int end = start;
        int length = text.length();
        int lines = 0;
        while (true) {
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else {
                end += lineChars;
                if (end < length) {
                    for (; end > start && text.charAt(end) != ' '; end--) {}
                    if (end > start) {
                        end++;
                    }
                } else {
                    end = length;
                }
            }
            lines++;
            if (end == length) {
                return lines;
            }
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
    }

    /**
     * Draws one line in two passes: the first maps each character to a font frame in glyphList and
     * sums the width, the second places the frames from the aligned start. Alignment 4 draws from
     * x, 8 ends at x, and 1 centres on x.
     */
    private static final void drawTextLine(String text, int start, int end, int x, int y, int align) {
        int drawX = x;
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            char ch = text.charAt(pos);
            int glyph;
            // Letters and digits map by offset from the glyph positions of 'a', 'A' and '0', three
            // symbols get fixed glyphs, other characters are looked up in the order string, and
            // unknown ones become glyph 0.
            if (ch >= 'a' && ch <= 'z') {
                glyph = ch - 97 + LOWER_GLYPH;
            } else if (ch >= 'A' && ch <= 'Z') {
                glyph = ch - 65 + UPPER_GLYPH;
            } else if (ch >= '0' && ch <= '9') {
                glyph = ch - 48 + DIGIT_GLYPH;
            } else if (ch == '~') {
                glyph = 123;
            } else if (ch == '$') {
                glyph = 124;
            } else if (ch == '#') {
                glyph = 122;
            } else {
                glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$"
                        .indexOf(ch);
            }
            if (glyph < 0) {
                glyph = 0;
            }
            // Set 1 starts 125 frames into the font, and some characters use fixed frames instead.
            if (glyphSet == 1) {
                glyphList[pos - start] = (short) (glyph + 125);
                if (ch == '3') {
                    glyphList[pos - start] = 246;
                }
                if (ch == '\u00e0') {
                    glyphList[pos - start] = 206;
                }
                if (ch == '\u00e1') {
                    glyphList[pos - start] = 207;
                }
                if (ch == '\u00e3') {
                    glyphList[pos - start] = 209;
                }
                if (ch == '\u00e9') {
                    glyphList[pos - start] = 212;
                }
                if (ch == '\u00ea') {
                    glyphList[pos - start] = 213;
                }
                if (ch == '\u00ed') {
                    glyphList[pos - start] = 215;
                }
                if (ch == '\u00f2') {
                    glyphList[pos - start] = 217;
                }
                if (ch == '\u00f3') {
                    glyphList[pos - start] = 218;
                }
                if (ch == '\u00f4') {
                    glyphList[pos - start] = 219;
                }
                if (ch == '\u00f5') {
                    glyphList[pos - start] = 220;
                }
                if (ch == '\u00f9') {
                    glyphList[pos - start] = 222;
                }
                if (ch == '\u00fa') {
                    glyphList[pos - start] = 223;
                }
                if (ch == '\u00dc') {
                    glyphList[pos - start] = 225;
                }
                if (ch == '\u00e4') {
                    glyphList[pos - start] = 226;
                }
                if (ch == '\u00fc') {
                    glyphList[pos - start] = 228;
                }
                if (ch == '\u00a1') {
                    glyphList[pos - start] = 230;
                }
                if (ch == '\u00bf') {
                    glyphList[pos - start] = 231;
                    System.out.println("SEMNUL INTREBARII INTORS");
                }
                if (ch == '\u00e7') {
                    glyphList[pos - start] = 232;
                }
                if (ch == '\u00c3') {
                    glyphList[pos - start] = 238;
                }
                if (ch == '\u00f1') {
                    glyphList[pos - start] = 239;
                }
                if (ch == '\u00c7') {
                    glyphList[pos - start] = 240;
                }
                if (ch == '\u00d3') {
                    glyphList[pos - start] = 237;
                }
                if (ch == '<') {
                    glyphList[pos - start] = 124;
                }
                if (ch == '>') {
                    glyphList[pos - start] = 123;
                }
            } else {
                // Other sets start glyphSet times GLYPH_COUNT frames in, with their own fixed
                // frames for some characters.
                glyphList[pos - start] = (short) (glyph + glyphSet * GLYPH_COUNT);
                if (ch == '3') {
                    glyphList[pos - start] = 241;
                }
                if (ch == '\u00e1') {
                    glyphList[pos - start] = 82;
                }
                if (ch == '\u00fa') {
                    glyphList[pos - start] = 98;
                }
                if (ch == '\u00e9') {
                    glyphList[pos - start] = 86;
                }
                if (ch == '\u00e4') {
                    glyphList[pos - start] = 85;
                }
                if (ch == '\u00f4') {
                    glyphList[pos - start] = 94;
                }
                if (ch == '\u00ea') {
                    glyphList[pos - start] = 88;
                }
                if (ch == '\u00e0') {
                    glyphList[pos - start] = 81;
                }
                if (ch == '\u00dc') {
                    glyphList[pos - start] = 103;
                }
                if (ch == '\u00fc') {
                    glyphList[pos - start] = 100;
                }
                if (ch == '\u00f2') {
                    glyphList[pos - start] = 92;
                }
                if (ch == '\u00e7') {
                    glyphList[pos - start] = 107;
                }
                if (ch == '\u00f5') {
                    glyphList[pos - start] = 95;
                }
                if (ch == '\u00e3') {
                    glyphList[pos - start] = 84;
                }
                if (ch == '\u00ed') {
                    glyphList[pos - start] = 90;
                }
                if (ch == '\u00bf') {
                    glyphList[pos - start] = 106;
                }
                if (ch == '\u00a1') {
                    glyphList[pos - start] = 105;
                }
                if (ch == '\u00c3') {
                    glyphList[pos - start] = 113;
                }
                if (ch == '\u00c7') {
                    glyphList[pos - start] = 115;
                }
                if (ch == '\u00f1') {
                    glyphList[pos - start] = 114;
                }
            }
            try {
                // Width is only needed for centred or right alignment. font.frameSizes stores two
                // values per glyph, and the first is the advance.
                if (glyph >= 0 && align != 4) {
                    // The width uses the glyph from before the per-character substitutions above,
                    // while the drawing pass uses glyphList; sets above 0 add one pixel of spacing
                    // per character.
                    width += font.frameSizes[(glyph + glyphSet * GLYPH_COUNT) * 2];
                    if (glyphSet > 0) {
                        width++;
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("EXCEPTIE2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                        .append(e).append("CHAR: ").append((int) ch).toString());
            }
        }
        lastTextWidth = width;
        // Right alignment ends at x, and centring subtracts half the width, so a 40-pixel line
        // centred on 88 starts at 68.
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }
        for (int pos = start; pos < end; pos++) {
            short glyph = glyphList[pos - start];
            // Frame 0 of each set is not drawn, and in set 1 spaces are not drawn either, but both
            // still advance the pen.
            if (glyph % GLYPH_COUNT != 0) {
                if (text.charAt(pos) == ' ' && glyphSet == 1) {
                    glyph = 0;
                }
                if (glyph != 0) {
                    font.drawFrame(gfx, glyph, drawX, y, 0, 36);
                }
            }
            if (glyph >= 0) {
                drawX += font.frameSizes[glyph << 1];
                if (glyphSet > 0) {
                    drawX++;
                }
            }
        }
    }

    /**
     * Draws the two soft-key labels on the bottom line in set 1: the second argument left-aligned
     * at 0 and the first right-aligned at 176.
     */
    private final void paintButtons(String rightButton, String leftButton) {
        drawText(leftButton, 0, 0, 220, 4, 1, 36, false, 1, 0);
        drawText(rightButton, 0, 176, 220, 8, 1, 36, false, 1, 0);
    }

    /**
     * Shows only the selected entry, between the "$ " and " ~" markers, at the bottom centre;
     * entries 7 and 8 add the current on or off text. Outside inMenu the letterbox is drawn first.
     */
    private final void drawMenu(int[] menu) {
        if (!inMenu) {
            drawLetterbox();
        }
        // menuBlink alternates between 0 and 2 each frame.
        menuBlink = 2 - menuBlink;
        String label = texts[menu[selectedItem]];
        if (menu[selectedItem] == 7) {
            label = new StringBuffer().append(label).append(" : ").append(texts[sfxOn ? 22 : 24]).toString();
        }
        if (menu[selectedItem] == 8) {
            label = new StringBuffer().append(label).append(" : ").append(texts[musicOn ? 22 : 24]).toString();
        }
        // Compares references, so only the exact texts[0] string gets the fixed label.
        if (label == texts[0]) {
            label = "Jugar demo";
        }
        // The lock is tied to positions 1 and 2, which hold actions 1 and 2 in MAIN_MENU_FULL but
        // actions 2 and 3 in MAIN_MENU.
        if (menuLocked && (selectedItem == 1 || selectedItem == 2)) {
            if (System.currentTimeMillis() - lockedSince < 1010L) {
                label = "Bloqueado";
            } else {
                menuLocked = false;
            }
        }
        drawText(new StringBuffer().append("$ ").append(label).append(" ~").toString(), 0, 88, 214, 1, 1, 23, false, 0, 0);
    }

    /**
     * Mask 5 covers bits 1 and 4 and steps back, mask 10 covers bits 2 and 8 and steps forward.
     * The selection wraps at both ends, so stepping back from 0 in a six-entry menu lands on 5.
     * Returns whether it moved.
     */
    private final boolean navigate(int itemCount) {
        if (isKeyPressed(5)) {
            selectedItem--;
            if (selectedItem < 0) {
                selectedItem = itemCount - 1;
            }
            return true;
        }
        if (isKeyPressed(10)) {
            selectedItem++;
            if (selectedItem >= itemCount) {
                selectedItem = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the selected entry's action on a confirm press, mask 24576, which covers bits 8192 and
     * 16384.
     */
    private final void handleMenuAction(int action) {
        if (isKeyPressed(24576)) {
            playSound(5);
            // frame is set to -1 so it reads 0 on the next paint when the action keeps the state;
            // setState resets it anyway when the state changes.
            frame = -1;
            switch (action) {
                // New game from level 0, going through state 21.
                case 0:
                    level = 0;
                    selectedItem = gameMode;
                    setState(21);
                    returnState = 7;
                    break;
                // selectedItem is set after setState, which would otherwise clear it, so level
                // select opens on lastLevel.
                case 1:
                    setState(8);
                    selectedItem = lastLevel;
                    break;
                // Actions 2 and 3 only lock the menu, which drawMenu shows for about a second.
                case 2:
                    menuLocked = true;
                    lockedSince = System.currentTimeMillis();
                    break;
                case 3:
                    menuLocked = true;
                    lockedSince = System.currentTimeMillis();
                    break;
                case 4:
                    setState(6);
                    break;
                case 5:
                    setState(22);
                    break;
                case 6:
                    System.gc();
                    setState(3);
                    break;
                case 7:
                    sfxOn = !sfxOn;
                    break;
                case 8:
                    musicOn = !musicOn;
                    break;
                // Actions 9 to 11 come from the pause menu: resume, the quit question and the
                // restart question.
                case 9:
                    hudDirty = true;
                    setState(10);
                    break;
                case 10:
                    System.out.println("IN HERE!!!!!!!!!!!!!!");
                    setState(27);
                    break;
                case 11:
                    confirming = true;
                    setState(12);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a story page for mode 1: the soft-key labels, then the text placed by speaker,
     * revealing one more line every four frames through blinkCounter. Speakers 1 and 2 reach four
     * lines; speaker 0 reaches three, under its portrait.
     */
    private final void drawDialogBox(int mode) {
        if (mode == 1) {
            paintButtons(texts[18], texts[25]);
            if (dialogText != null) {
                blinkCounter++;
                if (dialogSpeaker == 1) {
                    System.out.println("prince speaking");
                    // Capping the counter at 15 caps the reveal at 15 / 4 + 1 = 4 lines.
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }
                    drawText(dialogText, dialogOffset, 38, 36, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
                    drawGradientLine(17, 15);
                    drawGradientLine(81, 15);
                    drawGradientLine(111, -15);
                    drawGradientLine(175, -15);
                } else if (dialogSpeaker == 2) {
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }
                    drawText(dialogText, dialogOffset, 12, 130, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
                    drawGradientLine(17, 15);
                    drawGradientLine(81, 15);
                    drawGradientLine(111, -15);
                    drawGradientLine(175, -15);
                } else if (dialogSpeaker == 0) {
                    gfx.setClip(0, 0, 176, 220);
                    drawGradientLine(10, 0);
                    // The two lines frame the portrait just above and below it.
                    drawGradientLine(11 + dialogPortrait.getHeight(), 0);
                    gfx.drawImage(dialogPortrait, 88, 11, Graphics.TOP | Graphics.HCENTER);
                    if (blinkCounter >= 12) {
                        blinkCounter = 11;
                    }
                    drawText(dialogText, dialogOffset, 88, 176, 1, blinkCounter / 4 + 1, 23, false, 0, 0);
                }
            }
        }
    }

    /**
     * Per-frame entry. It takes the lock, advances frame, samples the keys once so every
     * isKeyPressed this frame agrees, and runs the current state. Any exception ends the frame
     * quietly, so a failing step is retried on the next frame.
     */
    protected final void paint(Graphics graphics) {
        if (paintLock) {
            return;
        }
        paintLock = true;
        gfx = graphics;
        frame++;
        updateKeys();
        if (state != 10) {
            lastPlayTick = 0L;
        }
        try {
            switch (state) {
                // Intro: one loadStep per frame runs under timed screens. Frames 1 to 19 show the
                // first image, 20 to 39 text 28, 40 to 74 the second image and 75 to 94 text 29;
                // after that level loading starts.
                case 0:
                    fillScreen(graphics, 0, 0, 220);
                    if (loadProgress < 100) {
                        loadProgress = loadStep();
                    }
                    if (frame < 20) {
                        if (frame == 1) {
                            // The image is drawn once into the back buffer, which the following
                            // frames copy to the screen.
                            Image image = Image.createImage("/POP3/logo.png");
                            fillScreen(backGraphics, 0, 0, 220);
                            backGraphics.drawImage(image, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (frame < 40) {
                        int lines = countLines(texts[28], 0, 36, true);
                        // Centres the block: 3 lines give (220 - 39) / 2 + 13 = 103 for the first
                        // line.
                        drawText(texts[28], 0, 88, (220 - lines * 13) / 2 + 13, 1, 20, 36, true, 1, 0);
                        break;
                    }
                    if (frame < 75) {
                        if (frame == 40) {
                            Image image = Image.createImage("/POP3/ubi.png");
                            fillScreen(backGraphics, 0, 0, 220);
                            backGraphics.drawImage(image, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (frame < 95) {
                        int lines = countLines(texts[29], 0, 23, true);
                        drawText(texts[29], 0, 88, (220 - lines * 13) / 2, 1, 20, 23, true, 1, 0);
                        break;
                    }
                    // Level loading reads loadProgress from 0.
                    loadProgress = 0;
                    setState(30);
                    break;
                case 1:
                    // Runs once, within a single frame, before the intro.
                    loadStartup();
                    loadSounds();
                    setState(0);
                    frame = 0;
                    break;
                // Exit question. With returnState 7 it draws the menu background, otherwise the
                // game view under the letterbox.
                case 3:
                    if (returnState == 7) {
                        // Menu background scroll: cameraTargetX walks between 98 and the map width
                        // less 98. At a bound both tests fire in the same frame, cancelling the
                        // step and reversing direction, and the timer reverses it every 740 frames
                        // as well.
                        scrollTimer++;
                        if (scrollTimer > 740) {
                            scrollBack = !scrollBack;
                            scrollTimer = 0;
                        }
                        if (cameraTargetX >= layerPixelWidths[1] - 88 - 10 || scrollBack) {
                            cameraTargetX--;
                            scrollBack = true;
                        }
                        if (cameraTargetX <= 98 || !scrollBack) {
                            cameraTargetX++;
                            scrollBack = false;
                        }
                        updateCamera(false);
                        refillCols(cameraX, cameraY, true);
                        drawBackground(graphics, cameraX, cameraY);
                        // Clears the band from 186 to 230, then the top 70 pixels show the splash
                        // over black, with a frame drawn around the map view from 69 to 186.
                        fillScreen(gfx, 0, 186, 44);
                        graphics.setClip(0, 0, 176, 70);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 70);
                        graphics.drawImage(splash[0], 0, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(7145223);
                        graphics.drawRect(0, 69, 175, 117);
                        drawText("\u00bfSalir del juego?", 0, 88, 210, 1, 1, 23, false, 1, 0);
                    } else {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        drawLetterbox();
                        drawText(texts[33], 0, 88, 214, 1, 1, 23, false, 1, 0);
                    }
                    paintButtons(texts[24], texts[22]);
                    // Mask 8192 confirms the exit, mask 4096 goes back.
                    if (isKeyPressed(8192)) {
                        requestExit();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        selectedItem = 0;
                        setState(returnState);
                    }
                    break;
                // Scrolls texts[31] up two pixels a frame from the bottom edge and restarts once
                // it has passed; 20 lines restart at frame (260 + 220) / 2 = 240.
                case 6:
                    {
                        fillScreen(graphics, 0, 0, 220);
                        int lines = countLines(texts[31], 0, 23, true);
                        drawText(texts[31], 0, 88, 220 - frame * 2, 1, lines, 23, true, 1, 0);
                        if (frame * 2 - 220 >= lines * 13) {
                            frame = 0;
                        }
                        // Masks the top and bottom 13 pixels over the scrolling text.
                        fillScreen(graphics, 0, 0, 13);
                        fillScreen(graphics, 0, 207, 13);
                        paintButtons(texts[21], texts[18]);
                        // Mask 20480 covers bits 16384 and 4096.
                        if (isKeyPressed(20480)) {
                            setState(7);
                        }
                        break;
                    }
                case 7:
                    {
                        // Main menu over the scrolling map of the loaded level.
                        inMenu = true;
                        // Picks a start point per level once; loadLevelStep clears the flag on
                        // each load.
                        if (!menuCameraSet) {
                            menuCameraSet = true;
                            if (level == 0) {
                                cameraTargetX = 927;
                                cameraTargetY = 345;
                            } else if (level == 1) {
                                cameraTargetX = 1985;
                                cameraTargetY = 83;
                            } else if (level == 2) {
                                cameraTargetX = 1093;
                                cameraTargetY = 473;
                            } else if (level == 3) {
                                cameraTargetX = 100;
                                cameraTargetY = 676;
                            } else if (level == 4) {
                                cameraTargetX = 750;
                                cameraTargetY = 514;
                            } else if (level == 5) {
                                cameraTargetX = 1510;
                                cameraTargetY = 436;
                            } else if (level == 6) {
                                cameraTargetX = 88;
                                cameraTargetY = 1220;
                            }
                        }
                        letterbox = false;
                        // Each matching press advances cheatStep and the fourth toggles cheatsOn;
                        // any other press restarts the sequence.
                        if (isKeyPressed(cheatKeys[cheatStep])) {
                            if (cheatStep++ >= 3) {
                                cheatsOn = !cheatsOn;
                                cheatStep = 0;
                            }
                        } else if (anyKeyPressed()) {
                            cheatStep = 0;
                        }
                        scrollTimer++;
                        if (scrollTimer > 740) {
                            scrollBack = !scrollBack;
                            scrollTimer = 0;
                        }
                        try {
                            if (cameraTargetX >= layerPixelWidths[1] - 88 - 10 || scrollBack) {
                                cameraTargetX--;
                                scrollBack = true;
                            }
                            if (cameraTargetX <= 98 || !scrollBack) {
                                cameraTargetX++;
                                scrollBack = false;
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("Exception:  ").append(e).toString());
                        }
                        updateCamera(false);
                        refillCols(cameraX, cameraY, true);
                        drawBackground(graphics, cameraX, cameraY);
                        fillScreen(gfx, 0, 186, 44);
                        graphics.setClip(0, 0, 176, 70);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 70);
                        graphics.drawImage(splash[0], 0, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(7145223);
                        graphics.drawRect(0, 69, 175, 117);
                        // The full menu, with its extra entry, appears once a second level is
                        // unlocked or cheats are on.
                        int[] menu = levelsUnlocked > 1 ? MAIN_MENU_FULL : MAIN_MENU;
                        if (cheatsOn) {
                            menu = MAIN_MENU_FULL;
                        }
                        drawMenu(menu);
                        navigate(menu.length);
                        handleMenuAction(menu[selectedItem]);
                        paintButtons(texts[18], texts[19]);
                        // Set after the actions, so screens opened from here return to state 7.
                        returnState = 7;
                        break;
                    }
                // Level select: offers levelsUnlocked choices, or every level but the last with
                // cheats, and shows only the selected one.
                case 8:
                    {
                        scrollTimer++;
                        if (scrollTimer > 740) {
                            scrollBack = !scrollBack;
                            scrollTimer = 0;
                        }
                        if (cameraTargetX >= layerPixelWidths[1] - 88 - 10 || scrollBack) {
                            cameraTargetX--;
                            scrollBack = true;
                        }
                        if (cameraTargetX <= 98 || !scrollBack) {
                            cameraTargetX++;
                            scrollBack = false;
                        }
                        updateCamera(false);
                        refillCols(cameraX, cameraY, true);
                        drawBackground(graphics, cameraX, cameraY);
                        fillScreen(gfx, 0, 186, 44);
                        graphics.setClip(0, 0, 176, 70);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 70);
                        graphics.drawImage(splash[0], 0, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(7145223);
                        graphics.drawRect(0, 69, 175, 117);
                        int levelChoices = levelsUnlocked;
                        if (cheatsOn) {
                            levelChoices = levelCount - 1;
                        }
                        for (int choice = 0; choice < levelChoices; choice++) {
                            if (selectedItem == choice) {
                                drawText(new StringBuffer().append("$ ").append(texts[44]).append(" ").append(choice + 1)
                                        .append(" ~").toString(), 0, 88, 215, 1, 1, 23, true, 0, 0);
                            }
                        }
                        paintButtons(texts[21], texts[19]);
                        navigate(levelChoices);
                        // Starting goes through state 21, which forces normal mode and saves
                        // before loading.
                        if (isKeyPressed(24576)) {
                            level = selectedItem;
                            selectedItem = gameMode;
                            setState(21);
                            returnState = 8;
                            challengeMode = false;
                            playSound(5);
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            selectedItem = 0;
                            setState(7);
                        }
                        break;
                    }
                // Level load: one loadLevelStep per frame under a loading screen; at 100 the level
                // is reset fully, started and played.
                case 9:
                    {
                        if (loadLevelStep(level) >= 100) {
                            loadProgress = 0;
                            restoreLevel(1);
                            startLevel();
                            createHudEntity();
                            resetKeys();
                            playSound(2);
                            setState(10);
                            break;
                        }
                        SpriteModel loading = sprites[spriteIds[20]];
                        fillScreen(graphics, 0, 0, 220);
                        loading.image = spriteImages[spriteIds[20]][frame % 4];
                        Sprite.drawIcon(graphics, Sprite.loadingIcons[frame % 4], 88, 110);
                        loading.drawParts(0, 88, 155, false);
                        drawText(texts[32], 0, 88, 116, 1, 1, 23, false, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(5592405);
                        graphics.drawLine(0, 198, 176, 198);
                        graphics.setColor(16777215);
                        // The progress bar is 176 * loadProgress / 100 pixels, so 50 percent draws
                        // 88.
                        graphics.drawLine(0, 198, 176 * loadProgress / 100, 198);
                        break;
                    }
                // Play state: one updateGame per frame, then world, HUD, message strip, dialog and
                // prompts.
                case 10:
                    {
                        long now = System.currentTimeMillis();
                        // A zero stamp marks the first play frame after another state, so that
                        // frame adds no time.
                        if (lastPlayTick == 0L) {
                            lastPlayTick = now;
                        }
                        playMillis += now - lastPlayTick;
                        if (playMillis > 60000L) {
                            AppLauncher.instance.exit(true);
                        }
                        lastPlayTick = now;
                        inMenu = false;
                        // Captured before updateGame, so the key handling below follows whether a
                        // cutscene was running at the start of the frame.
                        boolean inCutscene = cutscene >= 0;
                        updateGame();
                        // The world is drawn below the HUD strip, shifted by hudHeight.
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        if (challengeMode) {
                            int total = challengeKills + challengeBonus + challengeItems;
                            drawText(new StringBuffer().append(texts[43]).append(" : ").append(total).toString(), 0, 173, 15,
                                    8, 1, 23, false, 0, 0);
                        }
                        graphics.translate(0, -hudHeight);
                        // Once the dialog text clears, the HUD band it blanked needs repainting.
                        if (dialogBackdrop && dialogText == null) {
                            dialogBackdrop = false;
                            hudDirty = true;
                        }
                        drawHud(graphics);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        // Messages slide in over three frames: timer 20 covers 58 pixels, 19
                        // covers 117, and from 18 down the full strip shows the text.
                        if (messageTimer > 0) {
                            if (messageTimer >= 20) {
                                graphics.fillRect(0, hudHeight, 58, 13);
                            } else if (messageTimer >= 19) {
                                graphics.fillRect(0, hudHeight, 117, 13);
                            } else {
                                graphics.fillRect(0, hudHeight, 176, 13);
                                drawText(texts[messageId], 0, 88, 13 + hudHeight, 1, 1, 23, false, 0, 0);
                            }
                            messageTimer--;
                        }
                        // "#" maps to glyph 122 in drawTextLine.
                        drawText("#", 0, 3, 217, 4, 1, 23, false, 0, 0);
                        if (letterbox) {
                            drawLetterbox();
                        }
                        if (dialogText != null) {
                            if (fullScreenDialog && gameMode != 2) {
                                fillScreen(gfx, 0, 0, 44);
                                dialogBackdrop = true;
                            }
                            if (!fullScreenDialog || gameMode != 2) {
                                int lines = countLines(dialogText, dialogOffset, 35, false);
                                // Centres up to five lines in the top band: 3 lines start at 13 *
                                // 2 / 2 = 13.
                                drawText(dialogText, dialogOffset, 93, 13 * (5 - lines) / 2, 1, lines, 35, false, 1, 0);
                                // Runs updates until the current dialog text is cleared, which
                                // endCutscene does.
                                if (inCutscene && isKeyPressed(4096)) {
                                    while (dialogText != null) {
                                        updateGame();
                                    }
                                }
                            }
                        }
                        // Cutscenes whose focus has attribute 16394 at 0 offer a skip, which runs
                        // the rest at once.
                        if (cutsceneFocus != null && cutsceneFocus.getAttr((short) 16394) == 0 && inCutscene) {
                            paintButtons(texts[dialogText == null ? 18 : 25], texts[27]);
                            if (isKeyPressed(24576)) {
                                skipCutscene();
                            }
                        }
                        // Pausing is offered only outside a cutscene.
                        if (isKeyPressed(8192) && !inCutscene) {
                            setState(11);
                            break;
                        }
                        if (pendingExit) {
                            pendingExit = false;
                            AppLauncher.instance.exit(true);
                            setState(19);
                        }
                        break;
                    }
                // Pause menu over the still world; setState adjusts playStart on the way out.
                case 11:
                    {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        if (letterbox) {
                            drawLetterbox();
                        }
                        drawMenu(PAUSE_MENU);
                        paintButtons(texts[18], texts[19]);
                        navigate(PAUSE_MENU.length);
                        handleMenuAction(PAUSE_MENU[selectedItem]);
                        returnState = 11;
                        break;
                    }
                // Restart question; after confirming, the next frame finds confirming false and
                // restarts the level from scratch below.
                case 12:
                    if (confirming) {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawHud(graphics);
                        drawLetterbox();
                        drawText(texts[12], 0, 88, 214, 1, 1, 36, false, 1, 0);
                        paintButtons(texts[24], texts[22]);
                        if (isKeyPressed(8192)) {
                            confirming = false;
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            confirming = false;
                            setState(11);
                        }
                        break;
                    }
                    restoreLevel(1);
                    startLevel();
                    createHudEntity();
                    resetKeys();
                    setState(10);
                    break;
                // Flash screen: black for frames 1 to 5, then sparks around the player until a key
                // starts a run or 20 frames pass.
                case 15:
                    if (frame < 6) {
                        backgroundVisible = false;
                    } else {
                        GameScreen.cursorSprite.setFlag(1073742080);
                        if (anyKeyPressed()) {
                            backgroundVisible = true;
                            setPowerMode(false);
                            setState(10);
                            player.startRun();
                        } else if (frame > 20) {
                            backgroundVisible = true;
                            setState(10);
                            break;
                        }
                    }
                    graphics.translate(0, hudHeight);
                    drawWorld(gfx);
                    drawSparks(graphics, (player.x >> 8) - cameraX,
                            (player.y >> 8) - cameraY + (player.getAttr((short) 8221) + player.getAttr((short) 8223)) / 2);
                    graphics.translate(0, -hudHeight);
                    drawHud(graphics);
                    break;
                // Story page screen, driven by the storyScript pairs.
                case 16:
                    fillScreen(graphics, 0, 0, 220);
                    if (dialogSpeaker != 0) {
                        drawBackdropPanel(2);
                    }
                    drawDialogBox(1);
                    if (isKeyPressed(24576)) {
                        // Shows the rest of a long page before moving to the next pair.
                        if (nextTextOffset > 0) {
                            blinkCounter = 0;
                            dialogOffset = nextTextOffset;
                            break;
                        }
                        dialogIndex++;
                        dialogOffset = 0;
                        int entry = dialogIndex * 2;
                        // Moves to the next pair if one exists and its speaker is not negative;
                        // otherwise the story ends and the next level begins.
                        if (dialogIndex < storyScript.length / 2 && storyScript[entry] >= 0) {
                            blinkCounter = 0;
                            dialogSpeaker = storyScript[entry];
                            byte textId = storyScript[entry + 1];
                            if (levelTexts != null && textId < levelTexts.length) {
                                dialogText = levelTexts[textId];
                            }
                            break;
                        }
                        if (dialogIndex >= storyScript.length / 2 || storyScript[entry] < 0) {
                            blinkCounter = 0;
                            nextLevel();
                        }
                    }
                    break;
                // Loads the story for storyIndex; a negative index, or a script whose first byte
                // is 0, goes straight to the next level.
                case 17:
                    {
                        if (storyIndex < 0) {
                            nextLevel();
                            break;
                        }
                        int progress = loadStoryStep(storyIndex);
                        if (storyScript[0] == 0) {
                            loadProgress = 0;
                            nextLevel();
                            break;
                        }
                        if (progress >= 100) {
                            loadProgress = 0;
                            loadLevelHeader();
                            setState(16);
                            break;
                        }
                        fillScreen(graphics, 0, 0, 220);
                        graphics.setColor(5592405);
                        graphics.drawLine(0, 198, 176, 198);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 198, 176 * loadProgress / 100, 198);
                        break;
                    }
                // Sound menu: confirm toggles sound effects for entry 0 and music for entry 1.
                case 18:
                    {
                        graphics.setClip(0, 0, 176, 220);
                        scrollTimer++;
                        if (scrollTimer > 740) {
                            scrollBack = !scrollBack;
                            scrollTimer = 0;
                        }
                        if (cameraTargetX >= layerPixelWidths[1] - 88 - 10 || scrollBack) {
                            cameraTargetX--;
                            scrollBack = true;
                        }
                        if (cameraTargetX <= 98 || !scrollBack) {
                            cameraTargetX++;
                            scrollBack = false;
                        }
                        updateCamera(false);
                        refillCols(cameraX, cameraY, true);
                        drawBackground(graphics, cameraX, cameraY);
                        fillScreen(gfx, 0, 186, 44);
                        graphics.setClip(0, 0, 176, 70);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 70);
                        graphics.drawImage(splash[0], 0, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(7145223);
                        graphics.drawRect(0, 69, 175, 117);
                        drawMenu(SOUND_MENU);
                        paintButtons(texts[21], texts[26]);
                        navigate(SOUND_MENU.length);
                        if (isKeyPressed(24576)) {
                            if (selectedItem == 0) {
                                sfxOn = !sfxOn;
                            } else {
                                musicOn = !musicOn;
                            }
                            playSound(5);
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            setState(7);
                        }
                        break;
                    }
                // Results screen, or in a challenge the question that follows it.
                case 19:
                    {
                        if (confirming && challengeMode) {
                            fillScreen(graphics, 0, 0, 220);
                            drawText(texts[36], 0, 88, 66, 1, 3, 36, false, 1, 0);
                            drawText(texts[37], 0, 88, 110, 1, 1, 36, false, 1, 0);
                            paintButtons(texts[24], texts[22]);
                            if (isKeyPressed(4096)) {
                                setState(7);
                                confirming = false;
                                break;
                            }
                            // Mask 8192 starts a challenge on the last level.
                            if (isKeyPressed(8192)) {
                                level = levelCount - 1;
                                challengeMode = true;
                                setState(9);
                                confirming = false;
                            }
                            break;
                        }
                        if (frame == 1) {}
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        graphics.drawImage(splash[0], 0, 20, Graphics.TOP | Graphics.LEFT);
                        int titleText;
                        int revealFrames;
                        int rowCount;
                        int timeRow;
                        int[] values;
                        int[] weights;
                        // A challenge shows 4 rows, all of them after 20 frames; normal play shows
                        // 6 after 28. Until then one row appears every 4 frames.
                        if (challengeMode) {
                            titleText = 54;
                            revealFrames = 20;
                            rowCount = 4;
                            timeRow = 3;
                            values = challengeScores;
                            weights = CHALLENGE_WEIGHTS;
                        } else {
                            titleText = 46;
                            revealFrames = 28;
                            rowCount = 6;
                            timeRow = 5;
                            values = scores;
                            weights = SCORE_WEIGHTS;
                        }
                        drawText(texts[titleText], 0, 88, 73, 1, 1, 36, false, 1, 0);
                        for (int row = 0; row < (frame >= revealFrames ? rowCount : frame / 4); row++) {
                            drawText(texts[titleText + 1 + row], 0, 8, 100 + row * 12, 4, 1, 36, false, 1, 0);
                            String valueText;
                            // Seconds become h:mm:ss, so 3725 shows as 1:02:05.
                            if (row == timeRow) {
                                int seconds = values[row];
                                int hours = seconds / 3600;
                                int rest = seconds - hours * 3600;
                                String hoursText = new StringBuffer().append(hours).append(":").toString();
                                int minutes = rest / 60;
                                int secs = rest - minutes * 60;
                                if (minutes < 10) {
                                    hoursText = new StringBuffer().append(hoursText).append("0").toString();
                                }
                                String minutesText = new StringBuffer().append(hoursText).append(minutes).append(":").toString();
                                if (secs < 10) {
                                    minutesText = new StringBuffer().append(minutesText).append("0").toString();
                                }
                                valueText = new StringBuffer().append(minutesText).append(secs).toString();
                            } else {
                                valueText = new StringBuffer().append(values[row]).append("").toString();
                            }
                            drawText(valueText, 0, 132, 100 + row * 12, 8, 1, 23, false, 1, 0);
                            String pointsText;
                            // The normal time row shows its zoneScore bonus instead of a product.
                            if (row == timeRow && !challengeMode) {
                                pointsText = new StringBuffer().append(zoneScore(values[row])).append("").toString();
                            } else {
                                pointsText = new StringBuffer().append(values[row] * weights[row]).append("")
                                        .toString();
                            }
                            drawText(pointsText, 0, 167, 100 + row * 12, 8, 1, 36, false, 1, 0);
                        }
                        if (frame > revealFrames) {
                            drawText(texts[53], 0, 8, 198, 4, 1, 36, false, 1, 0);
                            // values[rowCount] is the total in both arrays.
                            drawText(new StringBuffer().append(values[rowCount]).append("").toString(), 0, 167,
                                    198, 8, 1, 36, false, 1, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, 206, 176, 14);
                            if (frame % 8 >= 4) {
                                drawText(texts[41], 0, 88, 217, 1, 3, 28, false, 1, 0);
                            }
                            if (anyKeyPressed()) {
                                // In a challenge the first key only raises the question; in normal
                                // play the story screen follows.
                                if (challengeMode) {
                                    confirming = true;
                                    break;
                                }
                                setState(17);
                            }
                        }
                        break;
                    }
                // Fresh normal game: resets the mode, starts loading and saves.
                case 21:
                    gameMode = 0;
                    selectedItem = 0;
                    setState(9);
                    challengeMode = false;
                    saveRecords();
                    break;
                case 22:
                    {
                        fillScreen(graphics, 0, 0, 220);
                        drawBackdropPanel(1);
                        switch (helpPage) {
                            case 0:
                                {
                                    drawText(texts[59], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                    break;
                                }
                            case 1:
                                {
                                    drawText(texts[63], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                    break;
                                }
                            case 2:
                                {
                                    drawText(texts[65], 0, 88, 38, 1, 14, 23, true, 1, 0);
                                    break;
                                }
                            default:
                                break;
                        }
                        drawText(new StringBuffer().append("< ").append(helpPage + 1).append(" / 3").append("   >")
                                .toString(), 0, 88, 219, 1, 1, 23, false, 1, 0);
                        paintButtons(texts[21], texts[18]);
                        if (isKeyPressed(4096)) {
                            setState(returnState);
                            break;
                        }
                        if (isKeyPressed(4)) {
                            // Adding 2 modulo 3 steps back one page, so page 0 goes to page 2.
                            helpPage = (helpPage + 2) % 3;
                            break;
                        }
                        if (isKeyPressed(8)) {
                            helpPage = (helpPage + 1) % 3;
                        }
                        break;
                    }
                // Retry screen. In gameMode 1 the fourth retry restarts the level from scratch;
                // otherwise play resumes from the checkpoint.
                case 24:
                    {
                        fillScreen(graphics, 0, 0, 220);
                        drawText(texts[35], 0, 88, 26, 1, 4, 24, false, 0, 0);
                        drawText(texts[gameMode == 1 && retries + 1 >= 4 ? 40 : 38], 0, 88, 110, 1, 20, 20, false, 0, 0);
                        // Shows the retries left, 4 - retries - 1: with 1 used it shows 2.
                        if (gameMode != 0 && 4 - retries - 1 > 0) {
                            drawText(new StringBuffer().append(texts[39]).append(" - ").append(4 - retries - 1)
                                    .toString(), 0, 88, 162, 1, 20, 20, false, 0, 0);
                        }
                        paintButtons(texts[24], texts[22]);
                        if (isKeyPressed(8192)) {
                            retries++;
                            if (gameMode == 1 && retries >= 4) {
                                retries = 0;
                                restoreLevel(1);
                            } else {
                                restoreLevel(0);
                            }
                            startLevel();
                            createHudEntity();
                            resetKeys();
                            setState(10);
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            // Going back to the menu reloads sprite frames with a cache size of
                            // 200.
                            refreshSprites(200);
                            setState(7);
                        }
                        break;
                    }
                // First arrival at the menu after startup.
                case 26:
                    loadProgress = 0;
                    playSound(6);
                    setState(7);
                    break;
                case 27:
                    {
                        graphics.translate(0, hudHeight);
                        drawWorld(graphics);
                        graphics.translate(0, -hudHeight);
                        drawLetterbox();
                        drawText(texts[34], 0, 88, 214, 1, 1, 36, false, 1, 0);
                        paintButtons(texts[24], texts[22]);
                        System.out.println("IN HERE 2!!!!!!!!!");
                        if (isKeyPressed(8192)) {
                            refreshSprites(200);
                            setState(7);
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            setState(11);
                        }
                        break;
                    }
                // First load, of level 0's map, which the menu uses as its background.
                case 30:
                    {
                        if (loadLevelStep(0) >= 100) {
                            // Sound settings take cMIDlet.soundOn once the first load
                            // finishes.
                            sfxOn = cMIDlet.soundOn;
                            musicOn = cMIDlet.soundOn;
                            setState(26);
                            refreshSprites(200);
                            break;
                        }
                        SpriteModel loading = sprites[spriteIds[20]];
                        fillScreen(graphics, 0, 0, 220);
                        loading.image = spriteImages[spriteIds[20]][frame % 4];
                        Sprite.drawIcon(graphics, Sprite.loadingIcons[frame % 4], 88, 110);
                        loading.drawParts(0, 88, 155, false);
                        drawText(texts[32], 0, 88, 116, 1, 1, 23, false, 0, 0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(5592405);
                        graphics.drawLine(0, 198, 176, 198);
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 198, 176 * loadProgress / 100, 198);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        paintLock = false;
    }

    /**
     * Opens the story at its first pair; for speaker 0 it loads a portrait on levels 0, 2 and 4,
     * and other levels load none here.
     */
    private static final void loadLevelHeader() {
        dialogSpeaker = storyScript[0];
        if (levelTexts != null) {
            dialogText = levelTexts[storyScript[1]];
        }
        blinkCounter = 0;
        dialogIndex = 0;
        dialogOffset = 0;
        if (dialogSpeaker == 0) {
            try {
                if (level == 0) {
                    dialogPortrait = Image.createImage("/g1.png");
                } else if (level == 2) {
                    dialogPortrait = Image.createImage("/g2.png");
                } else if (level == 4) {
                    dialogPortrait = Image.createImage("/g3.png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // black bars that slide in over the top and bottom of the screen
    private static final void drawLetterbox() {
        // Each call moves the bars: closing adds 2 to barStep, opening subtracts 1. At step 0 the
        // bars are 44 and 22 pixels tall; at 8 they are 111 each and meet, covering all 220 rows.
        boolean showIcon = false;
        boolean showText = false;
        if (barDirection == 1) {
            barStep--;
            if (barStep < 0) {
                barStep = 0;
                barDirection = 0;
            }
            showCutsceneIcon = false;
        } else if (barDirection == -1) {
            barStep += 2;
            // The icon shows once barStep passes 8, and on level levelCount - 2 text 42 follows
            // once it passes 32, about twelve frames later.
            if (barStep > 8) {
                showIcon = true;
            }
            if (barStep > 32 && level == levelCount - 2) {
                showText = true;
            }
        } else {
            barStep = 0;
            showCutsceneIcon = false;
        }
        int step = barStep > 8 ? 8 : barStep;
        int topHeight = 44 + step * 67 / 8;
        int bottomHeight = 22 + step * 89 / 8;
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, topHeight);
        gfx.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
        // The shaded edge lines are drawn until the bars meet.
        if (step != 8) {
            gfx.setColor(4276545);
            gfx.drawLine(0, topHeight, 176, topHeight);
            gfx.drawLine(0, 220 - bottomHeight - 1, 176, 220 - bottomHeight - 1);
            gfx.setColor(6974058);
            gfx.drawLine(0, topHeight + 1, 176, topHeight + 1);
            gfx.drawLine(0, 220 - bottomHeight - 2, 176, 220 - bottomHeight - 2);
        }
        if (showCutsceneIcon && showIcon) {
            sprites[spriteIds[36]].drawParts(0, 88, 110, false);
            if (showText) {
                drawText(texts[42], 0, 88, 146, 1, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Leaves the clip set to this band, so later drawing is limited to it until the clip is set
     * again.
     */
    public static final void fillScreen(Graphics graphics, int color, int top, int height) {
        graphics.setClip(0, top, 176, height);
        graphics.setColor(color);
        graphics.fillRect(0, top, 176, height);
    }

    private static final void drawBackdropPanel(int mode) {
        SpriteModel hud = sprites[spriteIds[10]];
        if (mode == 1) {
            hud.drawParts(3, 88, 0, false);
            hud.drawParts(4, 88, 207, false);
        } else {
            hud.drawParts(6, 2, 26, false);
            hud.drawParts(7, 152, 122, false);
        }
    }

    /**
     * A 176-pixel horizontal line that fades out and back, starting at x; a shift of 15 moves it
     * right so its right end is clipped.
     */
    private static final void drawGradientLine(int y, int x) {
        int drawX = x;
        gfx.setClip(0, 0, 176, 220);
        for (int i = 0; i < GRADIENT_COLORS.length; i++) {
            gfx.setColor(GRADIENT_COLORS[i]);
            gfx.drawLine(drawX, y, drawX + GRADIENT_WIDTHS[i] - 1, y);
            drawX += GRADIENT_WIDTHS[i];
        }
        for (int i = GRADIENT_COLORS.length - 1; i >= 0; i--) {
            gfx.setColor(GRADIENT_COLORS[i]);
            gfx.drawLine(drawX, y, drawX + GRADIENT_WIDTHS[i] - 1, y);
            drawX += GRADIENT_WIDTHS[i];
        }
    }

    /**
     * Inclusive range: (3, 5) yields 3, 4 or 5.
     */
    static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // angle of (dx, dy) on a 256-step circle
    static final int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int angle;
        // Divides the smaller side by the larger, scaled by 4096, so the lookup stays in the first
        // octant; steep vectors use 64 minus the result.
        if (absX >= absY) {
            angle = atanLookup((absY << 12) / absX);
        } else {
            angle = 64 - atanLookup((absX << 12) / absY);
        }
        // Quadrants: x and y both non-negative keep the angle, negative y gives 256 minus it,
        // negative x gives 128 minus it, and both negative give 128 plus it.
        return dx >= 0 ? dy >= 0 ? angle : 256 - angle
                : dy >= 0 ? 128 - angle : 128 + angle;
    }

    /**
     * Binary search over the 33-entry table for the index whose value is nearest ratio; the index
     * itself is the angle in 256ths of a turn.
     */
    private static final int atanLookup(int ratio) {
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (atanTable[mid] > ratio) {
                high = mid;
                mid -= step;
                continue;
            }
            low = mid;
            mid += step;
        }
        return atanTable[high] - ratio < ratio - atanTable[low] ? high : low;
    }

    /**
     * Folds the angle into 0..64 using table symmetry, scales by radius over 4096, and negates for
     * angles strictly between 64 and 192. Angle 100 folds to 28 and is negated; 200 folds to 56
     * and stays positive.
     */
    static final int cos(int radius, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = radius * cosTable[index] >> 12;
        return angle > 64 && angle < 192 ? -value : value;
    }

    /**
     * The same fold as cos; the result is negated above 128, so angle 200 reads index 56 and
     * negates it.
     */
    static final int sin(int radius, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = radius * sinTable[index] >> 12;
        return angle <= 128 ? value : -value;
    }

    /**
     * Passing null just closes the current stream. Closing also drops entryOffsets, so callers
     * that still need the offsets must keep their own reference first.
     */
    private static final void setInput(DataInputStream stream) {
        try {
            if (input != null) {
                entryOffsets = null;
                input.close();
            }
            input = stream;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a short count and that many int end offsets, relative to the end of the index, and
     * resets readOffset and loadIndex for the loaders.
     */
    private static final void readIndex() {
        readOffset = 0;
        loadIndex = 0;
        entryCount = readShort();
        entryOffsets = new int[entryCount + 1];
        entryOffsets[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    private static final void skipBytes(long count) throws IOException {
        input.skip(count);
    }

    static final byte readByte() {
        try {
            return input.readByte();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static final void readBytes(byte[] buffer) {
        try {
            input.readFully(buffer);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static final short readShort() {
        try {
            return input.readShort();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Big-endian: bytes 0x01 and 0xFF give 511; the mask keeps the low byte from sign-extending.
     */
    static final short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    static final int readInt() {
        try {
            return input.readInt();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Big-endian inverse of intToBytes, used for the saved record.
     */
    private static final int bytesToInt(byte[] data, int offset) {
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
    }

    private static final void intToBytes(byte[] data, int offset, int value) {
        data[offset++] = (byte) (0xff & value >> 24);
        data[offset++] = (byte) (0xff & value >> 16);
        data[offset++] = (byte) (0xff & value >> 8);
        data[offset++] = (byte) (0xff & value);
    }

    /**
     * Opens /POP3/t, jumps to the entry and reads a count followed by that many modified-UTF
     * strings; the stream is closed before returning.
     */
    private static final String[] loadTexts(int entry) {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/t")));
            readIndex();
            skipBytes(entryOffsets[entry]);
            short count = readShort();
            String[] result = new String[count];
            for (int i = 0; i < count; i++) {
                result[i] = input.readUTF();
            }
            setInput(null);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads at once what the intro needs: texts entry 0, the font into cache bank 2, and the
     * splash.
     */
    private static final void loadStartup() {
        System.gc();
        random = new Random();
        System.gc();
        texts = loadTexts(0);
        System.gc();
        String version = AppLauncher.midlet.getAppProperty("MIDlet-Version");
        String credits = texts[31];
        // Splices the MIDlet-Version property into texts[31]: the text up to 9 characters from
        // "|VERS" is kept, the version follows, and the text resumes at the next '|'.
        int versionStart = credits.indexOf("|VERS");
        int versionEnd = credits.indexOf(124, versionStart + 1);
        texts[31] = new StringBuffer().append(credits.substring(0, versionStart + 9)).append(version)
                .append(credits.substring(versionEnd)).toString();
        setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/font.gli")));
        font = new SpriteAnimation();
        font.load();
        font.cacheBank = 2;
        font.loadFrames(0, -1);
        SpriteAnimation.resetCache(2, -1);
        setInput(null);
        System.gc();
        splash = new Image[1];
        splash[0] = loadPngImage("/splash.bin", 0);
    }

    /**
     * Startup loader, run once per intro frame; each call does the one step chosen by loadProgress
     * and returns the new value. Exceptions are swallowed, so a failed step repeats on the next
     * frame.
     */
    private static final int loadStep() {
        try {
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/c")));
                // Header of /POP3/c: counts, map ids, per-level sprite masks, the sprite role
                // tables, then the three trig tables as big-endian shorts.
                spriteCount = readByte();
                commonSpriteCount = readByte();
                levelCount = readByte();
                levelMapIds = new byte[levelCount];
                levelSpriteMasks = new int[levelCount];
                readBytes(levelMapIds);
                for (int i = 0; i < levelCount; i++) {
                    levelSpriteMasks[i] = readInt();
                }
                byte idCount = readByte();
                spriteIds = new byte[idCount];
                spriteInfo = new byte[idCount];
                spriteFlags = new byte[idCount];
                readBytes(spriteIds);
                readBytes(spriteInfo);
                readBytes(spriteFlags);
                for (int i = 0; i < 33; i++) {
                    atanTable[i] = toShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = toShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = toShort(readByte(), readByte());
                }
                setInput(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecords();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                spriteImages = new Image[spriteCount][];
                spriteSheets = new SpriteAnimation[spriteCount];
                // Decoded into memory, so the stream can be read entry by entry in the stages
                // below.
                setInput(uncompress("/ia.lz", 21000));
                loadProgress = 9;
            } else if (loadProgress < 10) {
                readIndex();
                // Log.check compares the entry count with commonSpriteCount, one image entry per
                // common sprite.
                Log.check(entryCount == commonSpriteCount, "error in file '/ia' ");
                loadProgress = 10;
            } else if (loadProgress < 60) {
                loadSpriteImages(loadIndex, loadIndex);
                // Spreads the remaining percent over the remaining entries so the stage ends at
                // exactly 60: from 10 with 3 entries it adds 16, 17 and 17.
                loadProgress += (60 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 61) {
                setInput(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                sprites = new SpriteModel[spriteCount];
                setInput(uncompress("/aa.lz", 30000));
                loadProgress = 62;
            } else if (loadProgress < 63) {
                readIndex();
                Log.check(entryCount == commonSpriteCount, "error in file '/aa' ");
                loadProgress = 63;
            } else if (loadProgress < 90) {
                sprites[loadIndex] = new SpriteModel();
                sprites[loadIndex].load();
                loadProgress += (90 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 91) {
                setInput(null);
                loadProgress = 91;
                loadIndex = 0;
            } else if (loadProgress < 100) {
                // With loading set, updateSprite touches no frames; this stage advances the bar
                // through the entries.
                updateSprite(loadIndex, true, false);
                loadProgress += (100 - loadProgress) / (entryCount - loadIndex++);
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Level loader for states 9 and 30, with the same stepping scheme as loadStep. mapLevel picks
     * the map and script entries, while the level field picks the sprite mask.
     */
    private static final int loadLevelStep(int mapLevel) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                menuCameraSet = false;
                scrollTimer = 0;
                loadProgress = 1;
                // With no level-specific sprites the sprite stages are skipped.
                if (commonSpriteCount == spriteCount) {
                    loadProgress = 33;
                }
            } else if (loadProgress < 2) {
                setInput(uncompress("/ib.lz", 14000));
                loadProgress = 2;
            } else if (loadProgress < 3) {
                readIndex();
                loadProgress = 3;
            } else if (loadProgress < 20) {
                int spriteIndex = loadIndex + commonSpriteCount;
                // Entries outside the level's mask are passed over, and the next loaded entry
                // skips their bytes using readOffset.
                if ((levelSpriteMasks[level] & 1 << spriteIndex) != 0) {
                    skipBytes(entryOffsets[loadIndex] - readOffset);
                    loadSpriteImages(spriteIndex, loadIndex);
                    readOffset = entryOffsets[loadIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 21) {
                setInput(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                setInput(uncompress("/ab.lz", 12000));
                readIndex();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int spriteIndex = loadIndex + commonSpriteCount;
                if ((levelSpriteMasks[level] & 1 << spriteIndex) != 0) {
                    skipBytes(entryOffsets[loadIndex] - readOffset);
                    sprites[spriteIndex] = new SpriteModel();
                    sprites[spriteIndex].load();
                    readOffset = entryOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 33) {
                setInput(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                setInput(uncompress("/m.lz", 27000));
                readIndex();
                skipBytes(entryOffsets[levelMapIds[mapLevel]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                readByte();
                layerCount = readByte();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                layerTiles = new byte[layerCount][];
                tilesPerRow = new int[layerCount];
                layerTilesets = new int[layerCount];
                loadProgress = 35;
                loadIndex = 0;
            } else if (loadProgress < 40) {
                int layer = loadIndex;
                layerTilesets[layer] = readByte();
                layerWidths[layer] = readShort();
                layerHeights[layer] = readShort();
                readByte();
                readByte();
                skipBytes(10L);
                // Tiles are 16 pixels square.
                layerPixelWidths[layer] = layerWidths[layer] * 16;
                layerPixelHeights[layer] = layerHeights[layer] * 16;
                int tileCount = layerWidths[layer] * layerHeights[layer];
                layerTiles[layer] = new byte[tileCount];
                readBytes(layerTiles[layer]);
                loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 41) {
                setInput(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                // Layer 2 is not drawn; its -1 values become 0 and 3 becomes 10, the value
                // lineClear treats as blocking.
                for (int i = 0; i < layerTiles[2].length; i++) {
                    if (layerTiles[2][i] == -1) {
                        layerTiles[2][i] = 0;
                    } else if (layerTiles[2][i] == 3) {
                        layerTiles[2][i] = 10;
                    }
                }
                // Clearing useSheets makes the packed-image path the one taken below.
                useSheets &= false;
                if (useSheets) {
                    tilesetSheets = new SpriteAnimation[layerCount];
                    tilesetFrames = new Image[layerCount][];
                } else {
                    tilesetData = new byte[layerCount][];
                    tilesetImages = new Image[layerCount];
                    tilesetVariants = new Image[2][3];
                }
                loadProgress = 42;
            } else if (loadProgress < 43) {
                setInput(uncompress("/l.lz", 24000));
                readIndex();
                loadProgress = 43;
            } else if (loadProgress < 61) {
                int layer = loadIndex;
                if (layer != 2) {
                    if (useSheets) {
                        // Layers with the same tileset share one read; findSharedTileset returns
                        // the first layer using it.
                        int shared = findSharedTileset(layer);
                        if (shared == layer) {
                            int tileset = layerTilesets[layer];
                            skipBytes(entryOffsets[tileset] - readOffset);
                            tilesetSheets[layer] = new SpriteAnimation();
                            tilesetSheets[layer].cacheBank = 1;
                            tilesetSheets[layer].load();
                            readOffset = entryOffsets[tileset + 1];
                        } else {
                            tilesetSheets[layer] = tilesetSheets[shared];
                        }
                    } else if (findSharedTileset(layer) == layer) {
                        int tileset = layerTilesets[layer];
                        skipBytes(entryOffsets[tileset] - readOffset);
                        tilesetData[layer] = new byte[entryOffsets[tileset + 1] - entryOffsets[tileset]];
                        readBytes(tilesetData[layer]);
                        readOffset = entryOffsets[tileset + 1];
                        System.gc();
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 62) {
                setInput(null);
                loadProgress = 62;
                loadIndex = 0;
            } else if (loadProgress < 65) {
                int layer = loadIndex;
                if (layer != 2) {
                    if (useSheets) {
                        if (tilesetSheets[layer] != null) {
                            tilesetSheets[layer].loadFrames(0, -1);
                        }
                    } else if (tilesetData[layer] != null) {
                        // Drops the 8-byte prefix and builds three palette variants, keeping
                        // variant 0 as the current image.
                        byte[] imageData = new byte[tilesetData[layer].length - 8];
                        System.arraycopy(tilesetData[layer], 8, imageData, 0, tilesetData[layer].length - 8);
                        tilesetVariants[layer][0] = makeFrameImage(imageData, 0, 0);
                        tilesetVariants[layer][1] = makeFrameImage(imageData, 0, 1);
                        tilesetVariants[layer][2] = makeFrameImage(imageData, 0, 2);
                        tilesetImages[layer] = tilesetVariants[layer][0];
                        tilesPerRow[layer] = tilesetImages[layer].getWidth() / 16;
                        tilesetData[layer] = null;
                    } else {
                        int shared = findSharedTileset(layer);
                        tilesetImages[layer] = tilesetImages[shared];
                        tilesPerRow[layer] = tilesPerRow[shared];
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 66) {
                setInput(uncompress("/s.lz", 20000));
                readIndex();
                skipBytes(entryOffsets[mapLevel]);
                loadProgress = 66;
            } else if (loadProgress < 70) {
                levelHeader = readInt();
                parTimeFast = readShort();
                parTimeSlow = readShort();
                objectDefCount = readShort();
                objectDefOffsets = new short[objectDefCount];
                objectSlots = new short[objectDefCount];
                objectCells = new long[objectDefCount];
                // The size word counts bytes, so half of it gives the number of shorts.
                objectDefs = new short[readShort() / 2];
                loadProgress = 70;
            } else if (loadProgress < 77) {
                short byteOffset = 0;
                for (int def = 0; def < objectDefCount; def++) {
                    int start = byteOffset / 2;
                    objectDefOffsets[def] = (short) start;
                    // Each definition has its length byte plus 10 words.
                    int length = readByte() + 10;
                    for (int i = 0; i < length; i++) {
                        objectDefs[start + i] = readShort();
                    }
                    byteOffset += length * 2;
                }
                playerDef = readShort();
                loadProgress = 77;
            } else if (loadProgress < 80) {
                cutsceneCount = readByte();
                cutsceneLengths = new short[cutsceneCount];
                cutsceneActorCounts = new byte[cutsceneCount];
                cutsceneActors = new short[cutsceneCount][];
                cutsceneScripts = new byte[cutsceneCount][][];
                for (int scene = 0; scene < cutsceneCount; scene++) {
                    cutsceneLengths[scene] = readShort();
                    byte actorCount = readByte();
                    cutsceneActorCounts[scene] = actorCount;
                    cutsceneActors[scene] = new short[actorCount];
                    cutsceneScripts[scene] = new byte[actorCount][];
                    for (int actor = 0; actor < actorCount; actor++) {
                        cutsceneActors[scene][actor] = readShort();
                        byte steps = readByte();
                        // 8 bytes per script step.
                        cutsceneScripts[scene][actor] = new byte[steps * 8];
                        readBytes(cutsceneScripts[scene][actor]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                loadProgress = 81;
            } else if (loadProgress < 82) {
                // The text entry index goes into loadIndex; a negative value means the level has
                // no texts.
                loadIndex = readByte();
                storyIndex = readByte();
                setInput(null);
                loadProgress = 82;
            } else if (loadProgress < 86) {
                if (loadIndex >= 0) {
                    levelTexts = loadTexts(loadIndex);
                }
                loadProgress = 86;
            } else if (loadProgress < 88) {
                // Baseline copy used by full restarts through restoreLevel(1).
                System.arraycopy(objectDefs, 0, initialDefs, 0, objectDefs.length);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                refreshSprites(160);
                SpriteAnimation.resetCache(1, 120);
                SpriteAnimation.resetCache(2, -1);
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Clears the frame cache, reloads the frames of every sprite that has an animation, then calls
     * resetCache again with the given count.
     */
    private static final void refreshSprites(int cacheFrames) {
        SpriteAnimation.resetCache(0, 0);
        for (int i = 0; i < spriteCount; i++) {
            updateSprite(i, false, false);
        }
        SpriteAnimation.resetCache(0, cacheFrames);
    }

    /**
     * Drops level data and caches, frees the level-specific sprites from the highest index down,
     * then reloads frames for the rest.
     */
    private static final void unloadLevel() {
        clearLayers();
        objectDefs = null;
        objectDefOffsets = null;
        objectSlots = null;
        objectCells = null;
        cutsceneLengths = null;
        cutsceneActorCounts = null;
        cutsceneActors = null;
        cutsceneScripts = null;
        cutscene = -1;
        cutsceneStep = -1;
        cutsceneTrigger = -1;
        letterbox = false;
        levelTexts = null;
        dialogText = null;
        storyScript = null;
        dialogPortrait = null;
        SpriteAnimation.argbBuffer = null;
        SpriteAnimation.atlas = null;
        SpriteAnimation.resetCache(0, 0);
        SpriteAnimation.resetCache(1, 0);
        SpriteAnimation.resetCache(2, -1);
        for (int i = spriteCount - 1; i >= 0; i--) {
            updateSprite(i, false, true);
        }
        System.gc();
        refreshSprites(200);
    }

    /**
     * With unload set, nulls the entries of a level-specific sprite and leaves common ones alone;
     * otherwise, unless loading, it loads the frames of a sprite that has an animation.
     */
    private static final void updateSprite(int index, boolean loading, boolean unload) {
        SpriteModel model = sprites[index];
        if (model == null) {
            return;
        }
        if (unload) {
            if (index >= commonSpriteCount) {
                sprites[index] = null;
                spriteSheets[index] = null;
                spriteImages[index] = null;
            }
        } else if (model.animation != null && !loading) {
            spriteSheets[index].loadFrames(0, -1);
        }
    }

    /**
     * Loads one /st entry over three frames: the text entry index and the script, sized in pairs
     * by a short count, then the texts.
     */
    private static final int loadStoryStep(int entry) {
        try {
            if (loadProgress < 1) {
                loadProgress = 1;
            } else if (loadProgress < 50) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readIndex();
                skipBytes(entryOffsets[entry]);
                loadIndex = readByte();
                storyScript = new byte[readShort() << 1];
                readBytes(storyScript);
                setInput(null);
                loadProgress = 50;
            } else if (loadProgress < 88) {
                levelTexts = loadTexts(loadIndex);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Reads one entry: a flag byte, then either packed image data after an 8-byte prefix, where a
     * few sprite roles get 2 or 4 palette variants, or, for flag 0, ordinary image file bytes
     * decoded as they are into slot 0.
     */
    private static final void loadSpriteImages(int spriteIndex, int entry) {
        if (readByte() != 0) {
            // The entry length minus its flag byte.
            byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1];
            readBytes(data);
            byte[] imageData = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1 - 8];
            System.arraycopy(data, 8, imageData, 0, data.length - 8);
            if (spriteIndex == spriteIds[32]) {
                spriteImages[spriteIndex] = new Image[2];
                spriteImages[spriteIndex][0] = makeFrameImage(imageData, 0, 0);
                spriteImages[spriteIndex][1] = makeFrameImage(imageData, 0, 1);
            } else if (spriteIndex == spriteIds[0]) {
                spriteImages[spriteIndex] = new Image[2];
                spriteImages[spriteIndex][0] = makeFrameImage(imageData, 0, 0);
                spriteImages[spriteIndex][1] = makeFrameImage(imageData, 0, 1);
            } else if (spriteIndex == spriteIds[20]) {
                spriteImages[spriteIndex] = new Image[4];
                spriteImages[spriteIndex][0] = makeFrameImage(imageData, 0, 0);
                spriteImages[spriteIndex][1] = makeFrameImage(imageData, 0, 1);
                spriteImages[spriteIndex][2] = makeFrameImage(imageData, 0, 2);
                spriteImages[spriteIndex][3] = makeFrameImage(imageData, 0, 3);
            } else if (spriteIndex == spriteIds[11]) {
                spriteImages[spriteIndex] = new Image[2];
                spriteImages[spriteIndex][0] = makeFrameImage(imageData, 0, 0);
                spriteImages[spriteIndex][1] = makeFrameImage(imageData, 0, 1);
            } else {
                spriteImages[spriteIndex] = new Image[1];
                spriteImages[spriteIndex][0] = makeFrameImage(imageData, 0, 0);
            }
        } else {
            byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1];
            readBytes(data);
            spriteImages[spriteIndex][0] = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Clears all key state and the queue, so no key counts as held or newly pressed.
     */
    static final void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysDoubled = 0;
        lastPressed = 0;
        pressTicks = 0;
        keysRaw = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Drops the event when the buffer is full and returns whether it was stored.
     */
    private static final boolean queueKeys(int keys) {
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    /**
     * With nothing queued the live state repeats, so a held key stays held.
     */
    private static final int dequeueKeys() {
        if (queueTail == queueHead) {
            return keysRaw;
        }
        int keys = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return keys;
    }

    /**
     * Takes one queued state per frame, so a press and a release between two frames still show on
     * separate frames. A second press of the same keys within four frames of the first sets
     * keysDoubled for that frame.
     */
    private static final void updateKeys() {
        int keys = dequeueKeys();
        keysPressed = ~keysHeld & keys;
        keysReleased = keysHeld & ~keys;
        keysHeld = keys;
        pressTicks++;
        if (keysPressed != 0) {
            // A press on frame t resets pressTicks; a release and a second press by frame t + 2
            // find pressTicks at 2, which counts as a double.
            if (lastPressed != 0 && pressTicks < 4 && lastPressed == keysPressed) {
                keysDoubled = keysPressed;
                lastPressed = 0;
            } else {
                pressTicks = 0;
                keysDoubled = 0;
                lastPressed = keysPressed;
            }
        } else if (keysDoubled != 0) {
            keysDoubled = 0;
        }
    }

    static final boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    static final boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    static final boolean isKeyDoubled(int mask) {
        return (keysDoubled & mask) != 0;
    }

    static final boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * Called on the UI thread; queues the whole bit set after each change, not just the single
     * key.
     */
    protected final void keyPressed(int keyCode) {
        keysRaw |= mapKey(keyCode);
        queueKeys(keysRaw);
    }

    protected final void keyReleased(int keyCode) {
        keysRaw &= ~mapKey(keyCode);
        queueKeys(keysRaw);
    }

    /**
     * Maps device codes and number keys to bits: the groups with keys 2, 8, 4 and 6 give 1, 2, 4
     * and 8, the group with 5 gives 16384, codes -6 and 21 give 8192, codes -7 and 22 give 4096,
     * other number keys and * and # get their own bits, and anything else gives 0.
     */
    private static final int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case 22:
                return 4096;
            case -6:
            case 21:
                return 8192;
            case -5:
            case 20:
            case KEY_NUM5:
                return 16384;
            case -4:
            case 5:
            case KEY_NUM6:
                return 8;
            case -3:
            case 2:
            case KEY_NUM4:
                return 4;
            case -2:
            case 6:
            case KEY_NUM8:
                return 2;
            case -1:
            case 1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Puts all 50 slots on the free list in order 0 to 49 and empties the active list, so the next
     * spawn takes slot 0.
     */
    private static void resetObjects() {
        activeCount = 0;
        for (int i = 0; i < 50; i++) {
            nextObject[i] = i + 1;
            prevObject[i] = i - 1;
            objects[i].slot = -1;
        }
        prevObject[0] = -1;
        nextObject[49] = -1;
        firstActive = -1;
        firstFree = 0;
    }

    /**
     * Prepares a loaded level for play: resets sprites and counters, computes each definition's
     * cell mask, spawns the player, places the camera and redraws the buffer, then runs one update
     * so objects in view exist before the first paint.
     */
    private static final void startLevel() {
        Sprite.resetAll();
        hudHeight = 18;
        if (challengeMode) {
            challengeTicks = 0;
            challengeTime = 300;
            challengeKills = 0;
            challengeBonus = 0;
            challengeItems = 0;
            challengeCounter = 10000;
            challengeExtra = 0;
            Sprite.hitCount = 0;
            Sprite.missCount = 0;
        }
        messageTimer = 0;
        pendingExit = false;
        dialogText = null;
        // Setting powerMode first makes setPowerMode(false) run instead of returning early, so the
        // normal tileset variant gets installed.
        powerMode = true;
        setPowerMode(false);
        cutscene = -1;
        cutsceneStep = -1;
        cutsceneTrigger = -1;
        cutsceneFocus = null;
        letterbox = false;
        barDirection = 0;
        for (int def = 0; def < objectDefCount; def++) {
            objectSlots[def] = -1;
            // Every definition starts unspawned.
            getObjectBounds(def, Sprite.tmpRect);
            objectCells[def] = cellMask(Sprite.tmpRect);
        }
        backgroundVisible = true;
        // The player must be the first object spawned after resetObjects, so that it takes slot 0,
        // where the GameScreen instance lives.
        spawnObject(playerDef, true);
        player.activate();
        updateCamera(false);
        refillCols(cameraX, cameraY, true);
        tick = 0;
        setPowerMode(false);
        hudDirty = true;
        updateGame();
        System.gc();
    }

    /**
     * Records a checkpoint: two score rows, powerTime and gems, then for each active object the
     * flag bits -2147483646 are cleared and its flags masked to 0x300000ff are stored as attribute
     * 16385, which in setObjectProperty addresses definition word 1; finally all definitions are
     * copied.
     */
    static final void saveCheckpoint() {
        savedState[20] = (short) scores[3];
        savedState[21] = (short) scores[2];
        savedState[22] = (short) GameScreen.powerTime;
        savedState[23] = (short) GameScreen.gems;
        for (int i = firstActive; i >= 0; i = nextObject[i]) {
            objects[i].clearFlag(-2147483646);
            objects[i].setAttr((short) 16385, objects[i].flags & 0x300000ff);
        }
        System.arraycopy(objectDefs, 0, savedDefs, 0, objectDefs.length);
    }

    /**
     * Empties the pool; mode 0 then returns to the checkpoint, and any other mode to the level's
     * initial state with a fresh clock, no retries and a new checkpoint.
     */
    private static final void restoreLevel(int mode) {
        resetObjects();
        if (mode == 0) {
            System.arraycopy(savedDefs, 0, objectDefs, 0, objectDefs.length);
            scores[3] = savedState[20];
            scores[2] = savedState[21];
            GameScreen.powerTime = savedState[22];
            GameScreen.gems = savedState[23];
        } else {
            System.arraycopy(initialDefs, 0, objectDefs, 0, objectDefs.length);
            retries = 0;
            playStart = System.currentTimeMillis();
            scores[3] = 0;
            scores[2] = 0;
            GameScreen.powerTime = 0;
            GameScreen.gems = 0;
            saveCheckpoint();
        }
    }

    /**
     * One game tick: the challenge and power-mode timers, spawning and removal by view, object
     * updates, cutscene progress and camera, then the tile buffer refill.
     */
    private static final void updateGame() {
        tick++;
        if (challengeMode && cutscene < 0) {
            challengeTicks++;
            challengeCounter++;
            challengeTime--;
            // A challenge ends after 300 ticks of play outside cutscenes.
            if (challengeTime <= 0) {
                setState(24);
                return;
            }
        }
        if (powerMode) {
            powerTicks++;
            if (powerTicks >= 60) {
                setPowerMode(false);
            }
        }
        // A definition counts as visible when its flag 4 is set, or when its cells overlap the
        // view's and its rectangle meets the view; the cell test rejects distant ones without the
        // rectangle test.
        long viewCells = cellMask(cameraRect);
        for (int def = objectDefCount - 1; def >= 0; def--) {
            short defFlags = objectDefs[1 + objectDefOffsets[def]];
            boolean visible = !((defFlags & 4) != 4
                    && ((objectCells[def] & viewCells) == 0L || !intersects(cameraRect, getObjectBounds(def, Sprite.tmpRect))));
            boolean hidden = !visible;
            short slot = objectSlots[def];
            Sprite spawned;
            if (visible && slot < 0 && (spawned = spawnObject(def, false)) != null) {
                spawned.activate();
            }
            if (hidden) {
                Sprite removed;
                if (slot >= 0 && (removed = removeObject(slot)) != null) {
                    removed.deactivate();
                }
                // A hidden definition with flags 0x10 and 2 both set loses flag 2.
                if ((defFlags & 0x12) == 18) {
                    setObjectProperty(def, (short) 16385, defFlags & ~2);
                }
            }
        }
        boolean inCutscene = cutsceneStep >= 0 && cutscene >= 0;
        for (int i = firstActive; i >= 0; i = iterNext) {
            // Saving the next slot first lets an update remove its own object.
            iterNext = nextObject[i];
            Sprite obj = objects[i];
            obj.preUpdate();
            if (inCutscene && obj.cutsceneIndex >= 0) {
                obj.updateCutscene();
            } else {
                // Objects whose type flags include 0x10 become the collider for resolveCollision
                // before they update.
                if ((spriteFlags[obj.type] & 0x10) != 0) {
                    setCollider(obj);
                }
                obj.update();
            }
        }
        if (cutscene >= 0) {
            if (cutsceneStep < 0) {
                startCutscene();
            } else {
                // Power mode slows cutscenes to one step every third tick.
                if (powerMode) {
                    cutsceneTicks++;
                    if (cutsceneTicks % 3 == 0) {
                        cutsceneStep++;
                    }
                } else {
                    cutsceneTicks += 3;
                    cutsceneStep++;
                }
                if (cutsceneStep >= cutsceneLengths[cutscene]) {
                    endCutscene();
                } else {
                    // Focus attribute 2 keeps the camera moving smoothly to its current target;
                    // otherwise it aims at the focus and jumps there while the focus script is at
                    // step 0.
                    if (cutsceneFocus.getAttr((short) 16394) == 2) {
                        updateCamera(true);
                    } else {
                        cameraTargetX = cutsceneFocus.x >> 8;
                        cameraTargetY = cutsceneFocus.y >> 8;
                        if (cutsceneFocus.scriptPos == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }
                    // With focus mode 3 a key press stops its heading, and ends the cutscene
                    // unless the key was mask 2.
                    if (cutsceneFocus.mode == 3 && anyKeyPressed()) {
                        cutsceneFocus.setHeading(-1);
                        if (!isKeyPressed(2)) {
                            endCutscene();
                        }
                    }
                }
            }
        } else if (followCamera) {
            updateCamera(true);
        }
        refillCols(cameraX, cameraY, forceRefill);
        forceRefill = false;
        // Collects garbage every 128 ticks.
        if ((tick & 0x7f) == 127) {
            System.gc();
        }
    }

    /**
     * Advances after a story. Reaching the last level index unlocks all levels and shows the state
     * 6 scroller instead of loading it; otherwise it unlocks and loads the next level. It does
     * nothing in a challenge.
     */
    private static final void nextLevel() {
        if (challengeMode) {
            return;
        }
        level++;
        if (level == levelCount - 1) {
            if (levelsUnlocked < levelCount - 1) {
                levelsUnlocked = levelCount - 1;
            }
            lastLevel = 0;
            setState(6);
        } else {
            lastLevel = level;
            if (levelsUnlocked < level + 1) {
                levelsUnlocked = level + 1;
            }
            setState(9);
        }
        saveRecords();
    }

    /**
     * Shows texts[textId] in the strip under the HUD for 20 frames, the first two spent sliding
     * in.
     */
    static final void showMessage(int textId) {
        messageId = textId;
        messageTimer = 20;
    }

    static final void clearMessage() {
        messageTimer = 0;
    }

    /**
     * true closes the letterbox and shows the cutscene icon; false opens it.
     */
    static final void setHint(boolean on) {
        barDirection = on ? -1 : 1;
        showCutsceneIcon = on;
    }

    /**
     * Draws the map and the visible objects. A shake shifts by shakeOffset, flips its sign and
     * shifts by the flipped value afterwards, so 4 then -4 returns to the origin within a frame,
     * while the direction alternates between frames.
     */
    private static final void drawWorld(Graphics graphics) {
        if (shaking) {
            graphics.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
        }
        drawBackground(graphics, cameraX, cameraY);
        // build a list of visible objects sorted by layer
        int head = -1;
        for (int i = firstActive; i >= 0; i = nextObject[i]) {
            int layer = objects[i].layer;
            // Only objects with a layer of 0 or more, and for which hasFlag reports the bits
            // -2147483640, are drawn.
            if (layer >= 0 && objects[i].hasFlag(-2147483640)) {
                int next = head;
                int previous = -1;
                // Walks past lower layers only, so a new object goes before others of its layer;
                // since the active list is newest first, newer objects end up drawn after older
                // ones on the same layer.
                for (; next >= 0 && objects[next].layer < layer; next = drawNext[next]) {
                    previous = next;
                }
                if (previous < 0) {
                    head = i;
                } else {
                    drawNext[previous] = i;
                }
                drawNext[i] = next;
            }
        }
        iterNext = head;
        while (iterNext >= 0) {
            objects[iterNext].paint(graphics);
            iterNext = drawNext[iterNext];
        }
        if (shaking) {
            graphics.translate(0, shakeOffset);
            // Shaking stops after shakeCount + 1 frames, and the HUD is repainted since the
            // shifted world drew over it.
            if (shakeCount-- == 0) {
                shaking = false;
            }
            hudDirty = true;
        }
    }

    static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * Clamps the target so the 176 by 202 view stays inside layer 1. Snapping moves there and
     * rewrites the target as the clamped centre; smooth mode caps the longer axis at 30 pixels,
     * scales the other to keep the direction, and moves half of that. For a gap of 100 and 20:
     * slope 51, capped to 30 and 5, a step of 15 and 2.
     */
    private static final void updateCamera(boolean smooth) {
        int targetX = cameraTargetX - 88;
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX >= layerPixelWidths[1] - 176) {
            targetX = layerPixelWidths[1] - 176 - 1;
        }
        int targetY = cameraTargetY - 101;
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY >= layerPixelHeights[1] - 202) {
            targetY = layerPixelHeights[1] - 202 - 1;
        }
        if (smooth) {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            // When both gaps are equal no cap applies.
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            cameraX += dx / 2;
            cameraY += dy / 2;
        } else {
            cameraX = targetX;
            cameraY = targetY;
            cameraTargetX = targetX + 88;
            cameraTargetY = targetY + 101;
        }
        cameraRect[0] = (short) cameraX;
        cameraRect[1] = (short) cameraY;
        cameraRect[2] = (short) (cameraX + 176);
        cameraRect[3] = (short) (cameraY + 202);
    }

    /**
     * Returns the first cutscene that lists the definition as an actor, or -1.
     */
    static final int findCutscene(int actor) {
        for (int scene = 0; scene < cutsceneCount; scene++) {
            for (int i = 0; i < cutsceneActorCounts[scene]; i++) {
                if (cutsceneActors[scene][i] == actor) {
                    return scene;
                }
            }
        }
        return -1;
    }

    /**
     * Starts the cutscene: power mode goes off, all active objects leave any script, each actor is
     * spawned if needed and set to step 0, and the letterbox closes when the focus attribute 16394
     * is 0 or 3. cutsceneFocus must already be set.
     */
    private static final void startCutscene() {
        setPowerMode(false);
        for (int i = firstActive; i >= 0; i = nextObject[i]) {
            objects[i].cutsceneIndex = -1;
        }
        cutsceneStep = 0;
        cutsceneTicks = 0;
        for (int i = 0; i < cutsceneActorCounts[cutscene]; i++) {
            Sprite actor = getObject(cutsceneActors[cutscene][i]);
            actor.cutsceneIndex = i;
            actor.scriptPos = 0;
            actor.updateCutscene();
        }
        if (player.cutsceneIndex >= 0) {
            GameScreen.targetSprite = null;
        }
        dialogText = null;
        if (cutsceneFocus.getAttr((short) 16394) == 0 || cutsceneFocus.getAttr((short) 16394) == 3) {
            letterbox = true;
        }
    }

    /**
     * Ends the cutscene: the trigger object's script ends, focus and dialog are cleared, and a
     * player that took part gets an animation matching its mode and a physics reset.
     */
    static final void endCutscene() {
        cutscene = -1;
        cutsceneStep = -1;
        short slot = objectSlots[cutsceneTrigger];
        if (slot >= 0) {
            objects[slot].endScript(false);
        }
        cutsceneTrigger = -1;
        cutsceneFocus = null;
        letterbox = false;
        dialogText = null;
        if (player.cutsceneIndex >= 0) {
            int mode = player.mode;
            if (mode == 1 || mode == 2 || mode == 3) {
                player.setAnimation(mode == 2 ? 1 : 0);
                player.setHeading(player.heading);
                player.resetPhysics();
            }
            if (mode == 4 || mode == 5) {
                player.setAnimation(2);
                player.resetPhysics();
            }
            if (mode == 121) {
                player.setAnimation(36);
                player.resetPhysics();
            }
            // Keeps only the flag bits 0x300000ff before setting the new ones.
            player.flags &= 0x300000ff;
            player.setFlag(1107296256);
        }
        hudDirty = true;
    }

    /**
     * Runs ticks without drawing until the cutscene ends, relying on endCutscene to set
     * cutsceneStep back to -1.
     */
    private static final void skipCutscene() {
        while (cutscene >= 0 && cutsceneStep >= 0) {
            updateGame();
        }
    }

    static final void setFreeze(boolean value) {
        frozen = value;
    }

    /**
     * Does nothing when the mode is unchanged; switching on adds five particles and marks the HUD
     * dirty.
     */
    static final void setPowerMode(boolean enabled) {
        if (powerMode == enabled) {
            return;
        }
        powerMode = enabled;
        powerTicks = 0;
        if (enabled) {
            for (int i = 0; i < 5; i++) {
                Sprite.addParticle();
            }
            hudDirty = true;
        }
        // Variant 1 is used while power mode is on; otherwise variant 0, or variant 2 on levels 5
        // and 6, taken from the layer that owns the tileset. forceRefill makes the next refillCols
        // redraw the buffer with the new images.
        for (int layer = 0; layer < 2; layer++) {
            int variant = enabled ? 1 : level != 5 && level != 6 ? 0 : 2;
            tilesetImages[layer] = tilesetVariants[findSharedTileset(layer)][variant];
        }
        forceRefill = true;
    }

    /**
     * Takes the head of the free list and lets that object init itself; on success the slot moves
     * to the head of the active list and is recorded for the definition. Returns null when the
     * pool is full or init declines; a negative def spawns an object no definition tracks.
     */
    static final Sprite spawnObject(int def, boolean force) {
        short slot = (short) firstFree;
        if (slot < 0) {
            return null;
        }
        if (objects[slot].init(slot, def, force)) {
            if (def >= 0) {
                objectSlots[def] = slot;
            }
            firstFree = nextObject[slot];
            if (firstFree >= 0) {
                prevObject[firstFree] = -1;
            }
            nextObject[slot] = firstActive;
            if (firstActive >= 0) {
                prevObject[firstActive] = slot;
            }
            firstActive = slot;
            activeCount++;
            return objects[slot];
        }
        return null;
    }

    /**
     * Reverse of spawnObject: if the object agrees to release, it is unlinked from wherever it is
     * in the active list and pushed onto the free list.
     */
    static final Sprite removeObject(int slot) {
        int def = objects[slot].id;
        if (objects[slot].release()) {
            if (def >= 0) {
                objectSlots[def] = -1;
            }
            if (prevObject[slot] >= 0) {
                nextObject[prevObject[slot]] = nextObject[slot];
            } else {
                firstActive = nextObject[slot];
            }
            if (nextObject[slot] >= 0) {
                prevObject[nextObject[slot]] = prevObject[slot];
            }
            prevObject[slot] = -1;
            nextObject[slot] = firstFree;
            if (firstFree >= 0) {
                prevObject[firstFree] = slot;
            }
            firstFree = slot;
            activeCount--;
            return objects[slot];
        }
        return null;
    }

    /**
     * Returns the live object for a definition, spawning and activating it first if needed.
     */
    static final Sprite getObject(int def) {
        if (objectSlots[def] < 0) {
            spawnObject(def, true).activate();
        }
        return objects[objectSlots[def]];
    }

    /**
     * Copies words 6 to 9 of the definition into rect.
     */
    static final short[] getObjectBounds(int def, short[] rect) {
        System.arraycopy(objectDefs, objectDefOffsets[def] + 6, rect, 0, 4);
        return rect;
    }

    /**
     * Bit 0x4000 selects a definition word with the low byte as its index; otherwise the low byte
     * indexes the live object's props, which requires the definition to be spawned.
     */
    private static final void setObjectProperty(int def, short property, int value) {
        if ((property & 0x4000) == 16384) {
            objectDefs[(property & 0xff) + objectDefOffsets[def]] = (short) value;
        } else {
            objects[objectSlots[def]].props[property & 0xff] = (short) value;
        }
    }

    // bit mask of the 256-pixel map cells covered by the rectangle
    static final long cellMask(short[] rect) {
        // Cells are 256-pixel squares of layer 1 and bit row * cellsPerRow + col marks one, so a
        // map must have at most 64 cells. For a 1024 by 512 map and the rect 300, 100, 600, 300,
        // columns 1 to 2 and rows 0 to 1 set bits 1, 2, 5 and 6.
        long mask = 0L;
        int maxCellX = layerPixelWidths[1] - 1 >> 8;
        int maxCellY = layerPixelHeights[1] - 1 >> 8;
        int right = rect[2] >> 8;
        if (right > maxCellX) {
            right = maxCellX;
        }
        int bottom = rect[3] >> 8;
        if (bottom > maxCellY) {
            bottom = maxCellY;
        }
        int top = rect[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = rect[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        int rowStride = maxCellX + 1;
        long rowBit = 1L << top * rowStride;
        for (; top <= bottom; top++) {
            for (int cellX = left; cellX <= right; cellX++) {
                mask |= rowBit << cellX;
            }
            rowBit <<= rowStride;
        }
        return mask;
    }

    /**
     * 192 by 224 is 12 by 14 tiles, enough for the 176 by 202 view plus partly visible tiles.
     */
    private static final void createBackBuffer() {
        bufferWidth = 192;
        bufferHeight = 224;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backGraphics = backBuffer.getGraphics();
    }

    private static final void clearLayers() {
        layerWidths = null;
        layerHeights = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
        layerTiles = null;
        tilesPerRow = null;
        layerTilesets = null;
        tilesetData = null;
        tilesetImages = null;
        tilesetVariants = null;
        tilesetSheets = null;
        tilesetFrames = null;
    }

    /**
     * Keeps the back buffer holding tile columns left..left+11 and rows top..top+13 around the
     * camera. full redraws all of them; otherwise only newly exposed columns or rows are drawn.
     * Moving from x 160 to 176 shifts left from 10 to 11 and draws column 22.
     */
    private static final void refillCols(int camX, int camY, boolean full) {
        int left = camX / 16;
        int right = left + 11;
        int top = camY / 16;
        int bottom = top + 12 + 1;
        if (full) {
            drawTiles(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
        }
        if (tileLeft != left || tileRight != right) {
            int from;
            int to;
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top || tileBottom != bottom) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            drawTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    /**
     * Copies the view out of the wrapping buffer in up to four pieces. At camX 100, buffer columns
     * 100 to 191 land at x 0 and columns 0 to 83 at x 92.
     */
    private static final void drawBackground(Graphics graphics, int camX, int camY) {
        if (!backgroundVisible) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 202);
            graphics.fillRect(0, 0, 176, 202);
            return;
        }
        // the back buffer wraps around, so the view may need up to four pieces
        int startX = camX % bufferWidth;
        int startY = camY % bufferHeight;
        int endX = (camX + 176) % bufferWidth;
        int endY = (camY + 202) % bufferHeight;
        if (endX > startX) {
            if (endY > startY) {
                blitBuffer(graphics, startX, startY, 176, 202, 0, 0);
            } else {
                blitBuffer(graphics, startX, startY, 176, 202 - endY, 0, 0);
                blitBuffer(graphics, startX, 0, 176, endY, 0, 202 - endY);
            }
        } else if (endY > startY) {
            blitBuffer(graphics, startX, startY, 176 - endX, 202, 0, 0);
            blitBuffer(graphics, 0, startY, endX, 202, 176 - endX, 0);
        } else {
            blitBuffer(graphics, startX, startY, 176 - endX, 202 - endY, 0, 0);
            blitBuffer(graphics, startX, 0, 176 - endX, endY, 0, 202 - endY);
            blitBuffer(graphics, 0, startY, endX, 202 - endY, 176 - endX, 0);
            blitBuffer(graphics, 0, 0, endX, endY, 176 - endX, 202 - endY);
        }
    }

    /**
     * Redraws a clamped tile range into the back buffer at wrapped positions, one clipped 16-pixel
     * cell at a time, drawing the layers other than 2 and 3 in order.
     */
    private static final void drawTiles(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerWidths[0]) {
            right = layerWidths[0] - 1;
        }
        if (bottom >= layerHeights[0]) {
            bottom = layerHeights[0] - 1;
        }
        int bufferY = top * 16 % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int bufferX = left * 16 % bufferWidth;
            for (int col = left; col <= right; col++) {
                backGraphics.setClip(bufferX, bufferY, 16, 16);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerWidths[layer] * row + col;
                        int tile = layerTiles[layer][cell] & 0xff;
                        int transform = 0;
                        // Transform 2 is the MIDP mirror transform for drawRegion.
                        if ((tile & 0x80) != 0) {
                            transform |= 2;
                        }
                        int tileIndex = tile & 0x7f;
                        if (tileIndex != 127) {
                            if (useSheets) {}
                            int srcY = tileIndex / tilesPerRow[layer] * 16;
                            int srcX = tileIndex % tilesPerRow[layer] * 16;
                            if (transform == 0) {
                                // Unmirrored tiles are drawn by placing the whole tileset under
                                // the cell clip.
                                backGraphics.drawImage(tilesetImages[layer], bufferX - srcX, bufferY - srcY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                backGraphics.drawRegion(tilesetImages[layer], srcX, srcY, 16, 16, transform, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                bufferX += 16;
                if (bufferX >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            bufferY += 16;
            if (bufferY >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    /**
     * Copies a buffer region to destX, destY by clipping to the target and offsetting the whole
     * image.
     */
    private static final void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static final void setCollider(Sprite obj) {
        collider = obj;
        colliderMask = collider.collisionMask;
        colliderType = collider.collisionType;
    }

    /**
     * Pushes the collider out by what Sprite.collide reports, drops the low 8 bits of its
     * fixed-point position after each push, and registers its area again. The argument is not read
     * and 0 is returned.
     */
    static final int resolveCollision(int unused) {
        collider.getBounds(1, Sprite.boundsRect);
        Sprite.collide(null, Sprite.boundsRect, true);
        if (Sprite.pushX != 0) {
            collider.x += Sprite.pushX;
            collider.x &= ~0xff;
        }
        if (Sprite.pushY != 0) {
            collider.y += Sprite.pushY;
            collider.y &= ~0xff;
        }
        collider.getBounds(1, Sprite.boundsRect);
        Sprite.setArea(Sprite.boundsRect, collider.getCollisionLayer(), 0);
        return 0;
    }

    /**
     * Index of the first layer that uses the same tileset, or the layer itself.
     */
    private static final int findSharedTileset(int layer) {
        int other;
        for (other = 0; other < layer && layerTilesets[other] != layerTilesets[layer]; other++) {}
        return other;
    }

    /**
     * On first use gives the 30 sparks random directions and lives of 0 to 14; each frame a spark
     * whose life runs out gets a new direction and life 15. A spark sits life * direction / 256
     * from the centre, so at life 15 and radius 768 it is 45 pixels out, and it moves inward as
     * its life falls.
     */
    private static void drawSparks(Graphics graphics, int centerX, int centerY) {
        if (sparksReady == 0) {
            sparksReady = 1;
            for (int i = 0; i < 30; i++) {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = sin(768, angle);
                sparkDy[i] = cos(768, angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            sparkLife[i]--;
            if (sparkLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                sparkDx[i] = sin(768, angle);
                sparkDy[i] = cos(768, angle);
                sparkLife[i] = 15;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // Four groups of 7 or 8 sparks (slots 0-6, 7-14, 15-21, 22-29), each one a darker grey
        // than the last.
        for (int group = 0; group < 4; group++) {
            graphics.setColor(16777215 - 1118481 * group);
            for (int i = group * 30 / 4; i < (group + 1) * 30 / 4; i++) {
                int life = sparkLife[i];
                int offsetX = life * sparkDx[i] >> 8;
                int offsetY = life * sparkDy[i] >> 8;
                graphics.drawLine(centerX + offsetX, centerY + offsetY, centerX + offsetX + (offsetX >> 1), centerY + offsetY + (offsetY >> 1));
            }
        }
    }

    /**
     * Loads or saves progress in record store "r". Loading sets defaults first, so a missing
     * record or a read error leaves a fresh profile. The layout is three bytes (gameMode,
     * levelsUnlocked, lastLevel), three ints and one int per level, 15 + 4 * levelCount bytes, and
     * only the first record is used.
     */
    private static final void syncRecords(boolean save) {
        RecordStore store = null;
        int recordSize = 15 + levelCount * 4;
        if (!save) {
            gameMode = 0;
            levelsUnlocked = 1;
            lastLevel = 0;
            levelBest = new int[levelCount];
            finalChallengeBest = 0;
            challengeBest = 0;
            for (int i = 0; i < levelCount; i++) {
                levelBest[i] = 0;
            }
            totalScore = 0;
        }
        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[recordSize];
                int pos = 0;
                record[pos++] = (byte) gameMode;
                record[pos++] = (byte) levelsUnlocked;
                record[pos++] = (byte) lastLevel;
                intToBytes(record, pos, finalChallengeBest);
                pos += 4;
                intToBytes(record, pos, challengeBest);
                pos += 4;
                intToBytes(record, pos, totalScore);
                pos += 4;
                for (int i = 0; i < levelCount; i++) {
                    intToBytes(record, pos, levelBest[i]);
                    pos += 4;
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, recordSize);
                } else {
                    store.addRecord(record, 0, recordSize);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                gameMode = record[pos++];
                levelsUnlocked = record[pos++];
                lastLevel = record[pos++];
                finalChallengeBest = bytesToInt(record, pos);
                pos += 4;
                challengeBest = bytesToInt(record, pos);
                pos += 4;
                // The stored total is skipped and rebuilt from the level bests.
                totalScore = 0;
                pos += 4;
                for (int i = 0; i < levelCount; i++) {
                    levelBest[i] = bytesToInt(record, pos);
                    pos += 4;
                    totalScore += levelBest[i];
                }
            }
            enumeration.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    private static final void saveRecords() {
        syncRecords(true);
    }

    private static final void loadRecords() {
        syncRecords(false);
    }

    /**
     * Reads the whole sound file at once and realizes one MIDI player for each non-empty entry.
     */
    private final void loadSounds() {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/POP3/sou")));
            readIndex();
            sounds = new Player[entryCount];
            byte[] data = new byte[entryOffsets[entryCount]];
            // Keeps the offsets, since setInput(null) below clears entryOffsets.
            int[] offsets = entryOffsets;
            readBytes(data);
            setInput(null);
            System.gc();
            for (int i = 0; i < entryCount; i++) {
                int length = offsets[i + 1] - offsets[i];
                if (length > 0) {
                    InputStream stream = new ByteArrayInputStream(data, offsets[i], length);
                    sounds[i] = Manager.createPlayer(stream, "audio/midi");
                    sounds[i].realize();
                    stream.close();
                }
            }
            System.gc();
            lastSound = -1;
            currentSound = -1;
            return;
        } catch (Exception e) {}
    }

    /**
     * Sounds 0 to 6 follow the music setting and the rest the effects setting; starting one stops
     * the current sound first.
     */
    static final void playSound(int sound) {
        if (sound <= 6) {
            if (!musicOn) {
                return;
            }
        } else if (!sfxOn) {
            return;
        }
        // A sound that is already playing is not restarted.
        if (sounds[sound] != null && sounds[sound].getState() != Player.STARTED) {
            if (currentSound >= 0) {
                stopSound(currentSound);
            }
            currentSound = sound;
            try {
                sounds[sound].start();
            } catch (Exception e) {}
            return;
        }
    }

    /**
     * Stops a started player. After stop it sits in PREFETCHED, and deallocating it releases
     * its resources. Exceptions are swallowed.
     */
    private static final void stopSound(int sound) {
        try {
            if (sounds[sound] == null) {
                return;
            }
            if (sounds[sound].getState() == Player.STARTED) {
                sounds[sound].stop();
            }
            if (sounds[sound].getState() == Player.PREFETCHED) {
                sounds[sound].deallocate();
            }
        } catch (Exception e) {}
    }

    /**
     * Rebuilds a PNG file in pngBuffer and decodes it, returning null on any failure.
     */
    public static final Image makeImage(byte[] data, int offset) {
        try {
            pngBuffer = null;
            buildPng(data, offset);
            Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a resource under /POP3: an int that must be positive, an int length, then packed image
     * bytes; a frameIndex above 0 picks a palette variant.
     */
    public static final Image loadPngImage(String name, int frameIndex) {
        Image image;
        DataInputStream stream = null;
        try {
            InputStream resource = name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/POP3").append(name).toString());
            stream = new DataInputStream(resource);
            if (stream.readInt() <= 0) {
                stream.close();
                return null;
            }
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            if (frameIndex <= 0) {
                image = makeImage(data, 0);
            } else {
                image = makeFrameImage(data, 0, frameIndex);
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception closeFailed) {}
            return null;
        }
        return image;
    }

    // builds the image with the palette of the given frame swapped in
    public static final Image makeFrameImage(byte[] data, int offset, int frameIndex) {
        if (frameIndex <= 0) {
            return makeImage(data, offset);
        }
        readPngHeader(data, offset);
        // Packed layout: a 4-byte header, the palette, the pixel rows with one extra byte each, 16
        // more bytes, then one palette per extra frame. The chosen palette is copied over the
        // first for the build and the original is restored afterwards, so data changes while the
        // call runs. Width 20 at depth 4 with 16 rows gives (10 + 1) * 16 = 176 pixel bytes.
        int pixelBytes = ((pngWidth * pngBitDepth + 7) / 8 + 1) * pngHeight;
        byte[] savedPalette = new byte[paletteSize];
        System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
        System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * frameIndex, data, offset + 4, paletteSize);
        Image image = makeImage(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
        return image;
    }

    // assembles a complete PNG file from the packed image data
    private static void buildPng(byte[] data, int offset) {
        // Reads the header and sizes, writes the chunks before the pixels, copies the pixel bytes,
        // filter bytes included, straight into a stored deflate block, and appends the trailer.
        int pos = offset;
        readPngHeader(data, pos);
        int width = pngWidth;
        int height = pngHeight;
        computeRowBytes(width, height, pngBitDepth, paletteSize, hasAlpha);
        pos += 4;
        writeChunks(data, width, height, pngBitDepth, paletteSize, pos, hasAlpha, idatSize);
        int pixelStart = pos + paletteSize;
        System.arraycopy(data, pixelStart, pngBuffer, pngPos, idatSize);
        writeIdat(idatOffset, idatSize, data, pixelStart + idatSize);
    }

    private static void writeChunks(byte[] data, int width, int height, int bitDepth, int palSize, int palOffset,
            int alpha, int pixelSize) {
        // Writes everything before the pixels: eight leading bytes, a 13-byte header chunk whose
        // CRC covers the 17 bytes from offset 12, the palette chunk with its CRC from offset 37,
        // an optional transparency chunk, and the start of the pixel chunk. That chunk's length is
        // 11 + pixelSize: 3 bytes here, 4 for the stored length and its complement, and the 4-byte
        // checksum from writeIdat.
        pngBuffer = new byte[pngSize];
        pngPos = 0;
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        writeBytes(50331648, 4);
        writeBytes(crcUpdate(-1, pngBuffer, 12, 17), 4);
        writeBytes(palSize, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(data, palOffset, pngBuffer, pngPos, palSize);
        pngPos += palSize;
        writeBytes(crcUpdate(-1, pngBuffer, 37, palSize + 4), 4);
        if (alpha != 0) {
            writeTransparency(1);
        }
        writeBytes(11 + pixelSize, 4);
        writeBytes(1229209940, 4);
        writeBytes(7904257, 3);
        // Stored-block length in little-endian order, so 0x1234 becomes 0x3412; a stored block
        // holds at most 65535 bytes, which bounds pixelSize.
        int lengthLE = (pixelSize << 8 | pixelSize >> 8 & 0xff) & 0xffff;
        writeBytes(lengthLE, 2);
        writeBytes(~lengthLE, 2);
    }

    /**
     * buildPng already copied the pixel bytes, so pngPos only steps over them before writing
     * the trailer.
     */
    private static void writeIdat(int chunkOffset, int pixelSize, byte[] data, int pos) {
        // The four bytes after the pixels in the packed data are the checksum that closes the
        // compressed stream, and the next four are copied as the chunk CRC, so the packed format
        // carries both ready-made; a zero-length closing chunk follows.
        int adler = readNum(data, pos, 4, true);
        pngPos += pixelSize;
        writeBytes(adler, 4);
        writeBytes(readNum(data, pos + 4, 4, true), 4);
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    /**
     * Header bit fields: bit 30 transparency, bits 26 to 29 bit depth, 17 to 25 width, 8 to 16
     * height, and the low 8 bits the palette entry count minus one. A low byte of 15 means 16
     * entries, 48 bytes.
     */
    private static void readPngHeader(byte[] data, int offset) {
        int header = readNum(data, offset, 4, true);
        hasAlpha = header >> 30 & 1;
        pngBitDepth = header >> 26 & 0xf;
        paletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    /**
     * Rows take (width * depth + 7) / 8 bytes plus a filter byte. The total is 33 leading bytes, a
     * palette chunk of palSize + 12, transparency of 13 if present, the pixel chunk of idatSize +
     * 23 and a 12-byte closing chunk; idatOffset is where the pixel chunk's type word starts.
     */
    private static int computeRowBytes(int width, int height, int bitDepth, int palSize, int alpha) {
        int rowBytes = (width * bitDepth + 7) / 8;
        trnsSize = alpha == 0 ? 0 : 13;
        idatSize = (rowBytes + 1) * height;
        pngSize = 33 + (palSize + 12) + trnsSize + (idatSize + 11 + 12) + 12;
        idatOffset = 33 + palSize + 12 + trnsSize + 4;
        return rowBytes;
    }

    /**
     * Writes the low byteCount bytes of value, most significant first.
     */
    private static void writeBytes(int value, int byteCount) {
        for (; byteCount > 0; byteCount--) {
            pngBuffer[pngPos++] = (byte) (value >> (byteCount - 1) * 8);
        }
    }

    /**
     * CRC-32 over the range using the table, with the logical right shift built from the
     * arithmetic one: a negative value drops its sign bit, shifts, and gets it back as bit 23.
     * Callers start from -1, and the result is complemented.
     */
    private static int crcUpdate(int crc, byte[] data, int offset, int length) {
        int value = crc;
        initCrcTable();
        for (int i = 0; i < length; i++) {
            int shifted;
            if (value >= 0) {
                shifted = value >> 8;
            } else {
                shifted = (value ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (value ^ data[offset + i]) & 0xff;
            value = crcTable[index] ^ shifted;
        }
        return ~value;
    }

    /**
     * With length 1 it writes a single alpha byte of 0, making palette entry 0 fully transparent;
     * longer lengths would mark the earlier entries opaque.
     */
    private static void writeTransparency(int length) {
        writeBytes(length, 4);
        int chunkStart = pngPos;
        writeBytes(1951551059, 4);
        for (int i = 0; i < length - 1; i++) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crcUpdate(-1, pngBuffer, chunkStart, length + 4), 4);
    }

    /**
     * Always combines bytes most significant first; the bigEndian flag is not read.
     */
    private static final int readNum(byte[] data, int offset, int byteCount, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < byteCount; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Table for the reflected polynomial 0xedb88320, with the same logical-shift emulation as
     * crcUpdate.
     */
    private static void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                } else {
                    c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Reads the resource into a buffer of bufferSize, so the compressed file must fit in that
     * buffer. Returns null on any failure, which makes the readers that follow throw.
     */
    private static final DataInputStream uncompress(String name, int bufferSize) {
        try {
            InputStream resource = name.getClass()
                    .getResourceAsStream(new StringBuffer().append("/POP3").append(name).toString());
            byte[] buffer = new byte[bufferSize];
            int length = 0;
            // Reads until the buffer is full or the stream ends; anything past bufferSize is not
            // read.
            for (int n; length < bufferSize && (n = resource.read(buffer, length, bufferSize - length)) > 0;) {
                length += n;
            }
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, data.length);
            resource.close();
            System.gc();
            decode(data);
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(lzmaOutput));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("file: ").append(name).toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Past the end of input it returns 255 and flags the overrun instead of throwing.
     */
    private static final int readInputByte() {
        if (lzmaInputPos == lzmaInputSize) {
            inputOverrun = 1;
            return 255;
        }
        return lzmaInput[lzmaInputPos++] & 0xff;
    }

    /**
     * range starts at 2^32 - 1, and code takes the first five input bytes.
     */
    private static final void initDecoder(byte[] data, int size) {
        lzmaInput = data;
        lzmaInputSize = size;
        lzmaInputPos = 0;
        inputOverrun = 0;
        code = 0L;
        range = 4294967295L;
        for (int i = 0; i < 5; i++) {
            code = code << 8 | readInputByte();
        }
    }

    // LZMA range decoder: decodes one bit with the given probability
    private static final int bitDecode(int probIndex) {
        // Probabilities are 11-bit, out of 2048, and bound is the part of the range for a 0. A 0
        // moves the probability up by 1/32 of its distance to 2048, a 1 moves it down by 1/32, and
        // when range falls below 2^24 a byte is shifted in. At the initial 1024, bound is half the
        // range.
        long bound = (range >> 11) * probs[probIndex];
        if (code < bound) {
            range = bound;
            int delta = 2048 - probs[probIndex];
            probs[probIndex] += delta >> 5;
            if (range < 16777216L) {
                code = code << 8 | readInputByte();
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probs[probIndex] -= probs[probIndex] >> 5;
        if (range < 16777216L) {
            code = code << 8 | readInputByte();
            range <<= 8;
        }
        return 1;
    }

    /**
     * Literal after a match: while the decoded bits agree with the match byte, the probabilities
     * come from the set for that match bit (offset 256 or 512); after the first disagreement the
     * plain set finishes the byte. Returns 256 plus the byte.
     */
    private static final int decodeMatched(int base, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = bitDecode(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | bitDecode(base + symbol)) {}
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Decodes 8 bits, most significant first, and returns 256 plus the byte; callers mask it to
     * 0xff.
     */
    private static final int decodeLiteral(int base) {
        int symbol = 1;
        do {
            symbol = symbol << 1 | bitDecode(base + symbol);
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Bits arrive most significant first: 1, 0, 1 with 3 bits build symbol 13, and 13 - 8 = 5.
     */
    private static final int bitTreeDecode(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + bitDecode(base + symbol);
        }
        return symbol - (1 << bits);
    }

    /**
     * Two choice bits select lengths 0-7 or 8-15 from per-posState 3-bit trees, or 16-271 from a
     * shared 8-bit tree; decodeStream adds 2.
     */
    private static final int decodeLength(int base, int posState) {
        if (bitDecode(base + 0) == 0) {
            return bitTreeDecode(base + 2 + (posState << 3), 3);
        }
        if (bitDecode(base + 1) == 0) {
            return 8 + bitTreeDecode(base + 130 + (posState << 3), 3);
        }
        return 16 + bitTreeDecode(base + 258, 8);
    }

    /**
     * Bits arrive least significant first: 1, 1, 0 give 3.
     */
    private static final int reverseBitTreeDecode(int base, int bits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bits; i++) {
            int bit = bitDecode(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Each bit halves the range with no probability model.
     */
    private static final int decodeDirectBits(int bits) {
        long currentRange = range;
        long currentCode = code;
        int result = 0;
        for (int i = bits; i > 0; i--) {
            currentRange >>= 1;
            result <<= 1;
            if (currentCode >= currentRange) {
                currentCode -= currentRange;
                result |= 1;
            }
            if (currentRange < 16777216L) {
                currentRange <<= 8;
                currentCode = currentCode << 8 | readInputByte();
            }
        }
        range = currentRange;
        code = currentCode;
        return result;
    }

    /**
     * LZMA decode loop into lzmaOutput. Probability offsets: 0 match flags per state and posState,
     * 192 to 228 repeat flags, 240 long-repeat flags, 432 distance slots, 688 and 802 distance
     * bits, 818 and 1332 the length coders, 1846 the literals. It stops after outSize bytes and
     * checks no end marker.
     */
    private static final void decodeStream(int probsSize, int lc, int lp, int pb, byte[] data, int outSize) {
        int dataLength = data.length;
        int numProbs = 1846 + (768 << lc + lp);
        short[] probTable = probs;
        int lzState = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        if (probsSize < numProbs * 2) {
            return;
        }
        for (int i = 0; i < numProbs; i++) {
            probTable[i] = 1024;
        }
        initDecoder(data, dataLength);
        while (pos < outSize) {
            int posState = pos & posMask;
            if (bitDecode(0 + (lzState << 4) + posState) == 0) {
                // Literal context: the lp low bits of the position and the lc high bits of the
                // previous byte pick one 768-entry table.
                int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // State after a literal: 0 to 3 become 0, 4 to 9 drop by 3, and higher states drop
                // by 6.
                if (lzState < 4) {
                    lzState = 0;
                } else if (lzState < 10) {
                    lzState -= 3;
                } else {
                    lzState -= 6;
                }
                if (afterMatch != 0) {
                    prevByte = decodeMatched(literalBase, lzmaOutput[pos - rep0]) & 0xff;
                    afterMatch = 0;
                } else {
                    prevByte = decodeLiteral(literalBase) & 0xff;
                }
                lzmaOutput[pos++] = (byte) prevByte;
                continue;
            }
            // After any match the next literal is decoded against the byte at rep0.
            afterMatch = 1;
            int length;
            if (bitDecode(192 + lzState) == 1) {
                if (bitDecode(204 + lzState) == 0) {
                    // A short repeat copies one byte from rep0.
                    if (bitDecode(240 + (lzState << 4) + posState) == 0) {
                        lzState = lzState < 7 ? 9 : 11;
                        prevByte = lzmaOutput[pos - rep0] & 0xff;
                        lzmaOutput[pos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    if (bitDecode(216 + lzState) == 0) {
                        distance = rep1;
                    } else {
                        if (bitDecode(228 + lzState) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = decodeLength(1332, posState);
                lzState = lzState < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                lzState = lzState < 7 ? 7 : 10;
                length = decodeLength(818, posState);
                // The distance slot tree depends on the length, capped at state 3.
                int posSlot = bitTreeDecode(432 + ((length < 4 ? length : 3) << 6), 6);
                if (posSlot >= 4) {
                    int directBits = (posSlot >> 1) - 1;
                    int distanceBase = (2 | posSlot & 1) << directBits;
                    if (posSlot < 14) {
                        rep0 = distanceBase + reverseBitTreeDecode(688 + distanceBase - posSlot - 1, directBits);
                    } else {
                        rep0 = distanceBase + (decodeDirectBits(directBits - 4) << 4) + reverseBitTreeDecode(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }
                // Distances are coded zero-based.
                rep0++;
            }
            // Matches are at least 2 bytes, and the copy stops at outSize.
            length += 2;
            do {
                prevByte = lzmaOutput[pos - rep0] & 0xff;
                lzmaOutput[pos++] = (byte) prevByte;
            } while (--length > 0 && pos < outSize);
        }
    }

    /**
     * Header: a properties byte, 4 dictionary bytes that are not used since the whole output
     * serves as the window, and the low 4 bytes of the little-endian size; the other 4 size bytes
     * are ignored. Properties 93 give pb 2, lp 0 and lc 3, and 1846 + 768 * 8 = 7990
     * probabilities.
     */
    public static final void decode(byte[] data) {
        byte[] header = new byte[13];
        byte[] body = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, body, 0, body.length);
        int[] properties = new int[5];
        for (int i = 0; i < 5; i++) {
            properties[i] = header[i] & 0xff;
        }
        int outSize = 0;
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int props = properties[0];
        int pb = 0;
        for (; props >= 45; props -= 45) {
            pb++;
        }
        int lp = 0;
        for (; props >= 9; props -= 9) {
            lp++;
        }
        int lc = props;
        int numProbs = 1846 + (768 << lc + lp);
        lzmaOutput = new byte[outSize];
        probs = new short[numProbs];
        decodeStream(numProbs * 2, lc, lp, pb, body, outSize);
        probs = null;
        lzmaInput = null;
        System.gc();
    }

    /**
     * Rethrows any throwable as unchecked: the cast to T is erased, so checked exceptions pass
     * through undeclared. It never returns normally; the throw at each call site lets the compiler
     * see that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
