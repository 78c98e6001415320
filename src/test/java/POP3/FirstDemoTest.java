package POP3;

import static org.junit.Assert.*;
import static support.EmulatorTest.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The first demo played through GameCanvas in order, from the logos to the trial's end:
 * each test leaves the demo where the next one starts (the menu, or play for 5 and 8).
 */
@org.junit.runner.RunWith(support.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstDemoTest {
    static final int LOGO = 0xd0a020, LOGO2 = 0x2080d0, WHITE = 0xffffff, GREY = 0x555555, RED = 0xff0000;

    @BeforeClass
    public static void start() throws Exception {
        startSuite();
        dropRecords();
    }

    @AfterClass
    public static void leave() throws Exception {
        // the launcher is back (step 9, or here if a step failed); the next start begins at the logos
        if (current() == AppLauncher.canvas) {
            AppLauncher.instance.exit(true);
        }
        until("launcher", () -> current() instanceof SellaNia.DemoCanvas, 5000);
        restart();
        GameCanvas.level = 0;
        dropRecords();
        DataTest.call("loadRecords");
    }

    /** State 1 loads the startup data again, and the font again into its cache bank. */
    static void restart() {
        GameCanvas.state = 1;
        GameCanvas.loadProgress = 0;
        SpriteAnimation.resetCache(2, 0);
    }

    static void dropRecords() {
        try {
            RecordStore.deleteRecordStore("r");
        } catch (Exception e) {}
    }

    static Field launcherState() throws Exception {
        Field f = SellaNia.DemoCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f;
    }

    static void until(String what, Condition c, long ms) {
        assertTrue(what, waitFor(c, ms));
    }

    static int rgb(int x, int y) {
        return screen().getRGB(x, y) & 0xffffff;
    }

    static int[] area(int x, int y, int w, int h) {
        return screen().getRGB(x, y, w, h, null, 0, w);
    }

    static int lit(int y, int h) {
        int n = 0;
        for (int p : area(0, y, 176, h)) {
            n += (p & 0xffffff) != 0 ? 1 : 0;
        }
        return n;
    }

    static void hold(int code, boolean down) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(startSuite()).getDisplayAccess();
        if (down) {
            d.keyPressed(code);
        } else {
            d.keyReleased(code);
        }
    }

    static void state(int s) {
        until("state " + s + ", not " + GameCanvas.state, () -> GameCanvas.state == s, 8000);
    }

    /** Presses the keys in turn, then waits for state s. */
    static void go(int s, int... keys) {
        for (int k : keys) {
            press(k);
        }
        state(s);
    }

    /** The launcher starts the demo at state s; an exit path that ended the demo's thread leaves it to a new one. */
    static void open(int s) throws Exception {
        until("launcher", () -> current() instanceof SellaNia.DemoCanvas, 20000);
        if (GameCanvas.exitRequested) {
            until("old thread through", () -> AppLauncher.midlet == null, 5000);
            GameCanvas.exitRequested = false;
            new Thread(AppLauncher.canvas).start();
        }
        if (s == 1) {
            restart();
        } else {
            GameCanvas.state = s;
        }
        launcherState().setInt(current(), 8);
        until("demo shown", () -> current() == AppLauncher.canvas, 20000);
    }

    /** Places the player from the pause menu, where no frame moves it, and plays on. */
    static void place(int x, int y) {
        press(-6);
        state(11);
        GameCanvas.player.x = x << 8;
        GameCanvas.player.y = y << 8;
        press(-5);
        until("plays on", () -> GameCanvas.state != 11, 2000);
    }

    static Sprite find(int type) {
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextObject[i]) {
            if (GameCanvas.objects[i].type == type) {
                return GameCanvas.objects[i];
            }
        }
        return null;
    }

    @Test
    public void step1_introShowsTwoLogosAndTwoTextsThenTheLoadBarWhichDropsKeys() throws Exception {
        open(1);
        until("first logo", () -> GameCanvas.state == 0 && GameCanvas.frame < 18 && rgb(50, 110) == LOGO && rgb(88, 110) == 0x202020, 20000);
        until("first text", () -> GameCanvas.frame > 21 && GameCanvas.frame < 38 && rgb(50, 110) == 0 && lit(90, 40) > 0, 5000);
        until("second logo", () -> GameCanvas.frame > 41 && GameCanvas.frame < 73 && rgb(50, 110) == LOGO2 && rgb(88, 110) == WHITE, 5000);
        until("second text", () -> GameCanvas.frame > 76 && GameCanvas.frame < 93 && rgb(50, 110) == 0 && lit(90, 40) > 0, 5000);
        until("load bar", () -> GameCanvas.state == 30 && rgb(2, 198) == WHITE && rgb(175, 198) == GREY, 5000);
        // a key pressed while loading is read by no screen: the menu comes up on its first item and waits
        go(7, -5);
        sleep(600);
        assertEquals(7, GameCanvas.state);
        assertEquals(0, GameCanvas.selectedItem);
    }

    @Test
    public void step2_menuOverTheMapHasLockedItemsHelpCreditsAndAnExitQuestion() throws Exception {
        state(7);
        assertEquals("Jugar demo", GameCanvas.texts[0]);
        int camera = GameCanvas.cameraX;
        until("the map scrolls", () -> GameCanvas.cameraX != camera && lit(200, 20) > 0, 3000);
        press(-2);
        int[] name = area(0, 200, 176, 20);
        press(-5);
        int[] locked = area(0, 200, 176, 20);
        assertTrue(GameCanvas.menuLocked && !Arrays.equals(name, locked));
        go(7, -2, -5);
        assertEquals(2, GameCanvas.selectedItem);
        assertArrayEquals("Bloqueado on both", locked, area(0, 200, 176, 20));
        sleep(1100);
        assertFalse(Arrays.equals(locked, area(0, 200, 176, 20)));
        // help: three pages, right and left, wrapping
        go(22, -2, -5);
        int[][] pages = new int[3][];
        for (int i = 0; i < 3; i++) {
            pages[GameCanvas.helpPage] = area(0, 30, 176, 150);
            press(-4);
        }
        assertEquals(0, GameCanvas.helpPage);
        assertFalse(Arrays.equals(pages[0], pages[1]) || Arrays.equals(pages[1], pages[2]));
        press(-3);
        assertEquals(2, GameCanvas.helpPage);
        go(7, -7);
        // credits scroll up with the suite's version
        go(6, -1, -1, -5);
        assertTrue(GameCanvas.texts[31].contains("VERSI\u00d3N " + AppLauncher.midlet.getAppProperty("MIDlet-Version")));
        int[] credits = area(0, 13, 176, 194);
        sleep(300);
        assertFalse(Arrays.equals(credits, area(0, 13, 176, 194)));
        go(7, -7);
        // exit asks first: no returns to the menu, yes ends the demo's thread and the launcher is back
        go(3, -1, -5);
        go(7, -7);
        go(3, -1, -5);
        press(-6);
        until("launcher", () -> current() instanceof SellaNia.DemoCanvas, 5000);
        assertEquals(3, launcherState().getInt(current()));
        open(26);
        state(7);
    }

    @Test
    public void step3_keys7979ToggleLevelSelectWhichStartsTheChosenLevel() throws Exception {
        go(7, 55, 57, 55, 57);
        assertTrue(GameCanvas.cheatsOn);
        go(8, -2, -5);
        press(-2);
        assertEquals(1, GameCanvas.selectedItem);
        go(10, -5);
        assertEquals(1, GameCanvas.level);
        go(27, -6, -2, -5);
        go(7, -6, 55, 57, 55, 57);
        assertFalse(GameCanvas.cheatsOn);
    }

    @Test
    public void step4_playerRunsTurnsJumpsStrikesAndPicksAGemWithTheHud() throws Exception {
        go(7);
        press(-5);
        until("level load bar", () -> GameCanvas.state == 9 && rgb(2, 198) == WHITE && rgb(175, 198) == GREY, 5000);
        state(10);
        assertEquals(0, GameCanvas.level);
        GameScreen p = GameCanvas.player;
        until("stands", () -> p.state == 0, 3000);
        press(-3);
        until("turns left", () -> p.facing() == -1 && p.state == 0, 2000);
        press(-4);
        until("turns right", () -> p.facing() == 1 && p.state == 0, 2000);
        int floor = p.y >> 8;
        int[] top = {floor};
        press(-1);
        until("jumps and falls back", () -> (top[0] = Math.min(top[0], p.y >> 8)) < floor - 16 && p.y >> 8 == floor, 3000);
        int[] digit = area(142, 4, 16, 10);
        hold(-4, true);
        until("runs to the gem", () -> GameScreen.gems == 1, 4000);
        until("gem count on the HUD", () -> !Arrays.equals(digit, area(142, 4, 16, 10)), 1000);
        // on to the enemy (the level's type 1 def at x 232), which comes once within 96 px
        Sprite[] e = new Sprite[1];
        until("enemy comes", () -> (e[0] = find(1)) != null && Math.abs(e[0].x - p.x) >> 8 < 40, 5000);
        hold(-4, false);
        for (int i = 0; i < 12 && e[0].health == 20; i++) {
            press(-5);
        }
        assertTrue("enemy hurt", e[0].health < 20);
        until("player hurt", () -> p.health < 57, 5000);
        until("health bar", () -> (rgb(43, 3) == RED || rgb(43, 3) == WHITE) && rgb(44 + p.health * 76 / 60, 3) == 0x522828, 2000);
    }

    @Test
    public void step5_deathOffersARetryFromTheCheckpointOrTheMenu() throws Exception {
        state(10);
        GameScreen p = GameCanvas.player;
        int def = GameCanvas.objectDefOffsets[GameCanvas.playerDef];
        // the checkpoint (type 7 at x 180) moves the player's def; a fall of over 144 px is fatal
        place(180, 287);
        until("checkpoint", () -> GameCanvas.objectDefs[def + 2] > 150, 2000);
        int x = GameCanvas.objectDefs[def + 2];
        place(x, 100);
        state(24);
        assertTrue(lit(13, 40) > 0);
        go(10, -6);
        assertEquals(1, GameCanvas.retries);
        assertEquals(x, p.x >> 8, 2);
        place(x, 100);
        state(24);
        go(7, -7);
    }

    @Test
    public void step6_pauseMenuContinuesSwitchesSoundRestartsHelpsAndQuits() throws Exception {
        go(10, -5);
        GameScreen p = GameCanvas.player;
        int start = p.x >> 8;
        hold(-4, true);
        until("runs", () -> p.x >> 8 > start + 20, 3000);
        hold(-4, false);
        go(11, -6);
        go(10, -5);
        // restart asks: no returns to the pause menu, yes starts the level again
        go(12, -6, -2, -2, -5);
        go(11, -7);
        go(12, -2, -2, -5);
        go(10, -6);
        assertEquals(start, p.x >> 8);
        go(11, -6, -2, -2, -2);
        boolean sfx = GameCanvas.sfxOn, music = GameCanvas.musicOn;
        int[] label = area(0, 200, 176, 20);
        press(-5);
        assertEquals(!sfx, GameCanvas.sfxOn);
        assertFalse(Arrays.equals(label, area(0, 200, 176, 20)));
        go(11, -2, -5);
        assertEquals(!music, GameCanvas.musicOn);
        go(22, -2, -5);
        go(11, -7);
        // exit asks over the game, and no returns to the pause menu
        go(3, -1, -5);
        go(11, -7);
        // quit asks: no keeps the pause menu, yes goes to the main menu
        go(27, -2, -5);
        go(11, -7);
        go(27, -2, -5);
        go(7, -6);
    }

    @Test
    public void step7_levelEndShowsResultsKeepsTheBestScoreTellsTheStoryAndLoadsTheNextLevel() throws Exception {
        go(10, -5);
        // the level end is the type 6 def at x 712
        place(712, 287);
        state(19);
        int[] s = GameCanvas.scores;
        until("rows and total", () -> GameCanvas.frame > 30 && lit(86, 76) > 0 && lit(186, 13) > 0, 4000);
        int zone = s[5] < GameCanvas.parTimeFast ? 5000 : s[5] > GameCanvas.parTimeSlow ? 2000 : 3000;
        assertEquals(-100 * s[0] - 5 * s[1] + 50 * s[2] + 100 * s[3] + 10 * s[4] + zone, s[6]);
        GameCanvas.levelBest[0] = 0;
        DataTest.call("loadRecords");
        assertEquals(s[6], GameCanvas.levelBest[0]);
        go(16, -5);
        Set<String> pages = new HashSet<>();
        for (int i = 0; i < 8 && GameCanvas.state == 16; i++) {
            pages.add(GameCanvas.dialogText);
            press(-5);
        }
        assertEquals(3, pages.size());
        state(10);
        assertEquals(1, GameCanvas.level);
        assertEquals(2, GameCanvas.levelsUnlocked);
    }

    @Test
    public void step8_playerJumpsOntoTheRideAndLetsGoAtTheWall() throws Exception {
        state(10);
        GameScreen p = GameCanvas.player;
        // level 2's ride (type 27, anim 2, facing left) hangs at x 80, 58 px over the floor
        place(80, 287);
        press(-1);
        until("rides", () -> p.state == 27 && p.y >> 8 == 230, 2000);
        until("lets go at the wall", () -> p.state == 0 && p.x >> 8 < 30, 5000);
    }

    /** The trial's limit: the test only plays on and waits. */
    @Test
    public void step9_sixtySecondsOfPlayEndTheDemoAtTheLauncher() throws Exception {
        state(10);
        until("launcher", () -> current() instanceof SellaNia.DemoCanvas, 65000);
        assertEquals(3, launcherState().getInt(current()));
        assertEquals(10, GameCanvas.state);
        assertTrue(GameCanvas.playMillis > 60000L);
    }
}
