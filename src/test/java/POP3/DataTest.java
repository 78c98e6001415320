/*
 * Runs GameCanvas's static loaders, decoders, image builders and record store under the emulator
 * suite, reaching private members through reflection. loadCommon starts the suite and runs the
 * startup load to completion once. After that, every test shares GameCanvas's static state: level,
 * loadProgress, caches and the "r" record store. Each test therefore sets the fields it depends on
 * before calling into it. leave puts that state back to the startup stage so a later class loads
 * again from the start.
 */
package POP3;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import support.EmulatorTest;

/** The first demo's data files through GameCanvas's own readers, as the suite runs them. */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class DataTest {
    /**
     * Matches only by name and argument count, never by parameter types, so the first declared
     * overload with that count wins. The target is null, so this only works for static methods;
     * anything they throw arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Drives a stepwise loader by feeding each returned progress back into loadProgress until it
     * reaches 100. The 300-call cap makes a stuck loader return a value below 100 instead of
     * hanging.
     */
    static int run(String step, Object... args) throws Exception {
        // The step methods pick their next stage from loadProgress, so each run must start at 0.
        GameCanvas.loadProgress = 0;
        for (int i = 0; i < 300 && GameCanvas.loadProgress < 100; i++) {
            GameCanvas.loadProgress = (Integer) call(step, args);
        }
        return GameCanvas.loadProgress;
    }

    static byte[] resource(String name) throws Exception {
        // The buffer is sized from available(), so this relies on the resource stream reporting
        // its whole length at once; readFully throws EOFException if fewer bytes arrive.
        DataInputStream in = new DataInputStream(DataTest.class.getResourceAsStream(name));
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    @BeforeClass
    public static void loadCommon() throws Exception {
        // The version check in loadersReadStartupLevelAndStory reads getAppProperty through this
        // stored MIDlet.
        AppLauncher.midlet = (cMIDlet) EmulatorTest.startSuite();
        call("loadStartup");
        // loadStartup must come first, because loadStep continues from the data it reads.
        assertEquals(100, run("loadStep"));
    }

    @AfterClass
    public static void leave() throws Exception {
        GameCanvas.state = 1;
        GameCanvas.level = 0;
        GameCanvas.loadProgress = 0;
        GameScreen.gems = 0;
        // the demo loads its font again into the same cache bank
        SpriteAnimation.resetCache(2, 0);
        try {
            // The store may not exist yet, so a failed delete is ignored.
            RecordStore.deleteRecordStore("r");
        } catch (Exception e) {}
    }

    @Test
    public void loadersReadStartupLevelAndStory() throws Exception {
        assertEquals(73, GameCanvas.texts.length);
        assertEquals("Jugar demo", GameCanvas.texts[0]);
        // The version must appear after index 0, wrapped in "|VERSIÓN " and "|".
        assertTrue(GameCanvas.texts[31].indexOf("|VERSI\u00d3N " + AppLauncher.midlet.getAppProperty("MIDlet-Version") + "|") > 0);
        assertEquals(274, GameCanvas.font.frameCount);
        assertEquals(176, GameCanvas.splash[0].getWidth());
        assertEquals(4, GameCanvas.commonSpriteCount);
        assertEquals(4, GameCanvas.spriteImages[GameCanvas.spriteIds[20]].length);
        assertEquals(133, GameCanvas.sprites[GameCanvas.spriteIds[0]].groupCounts.length);
        // The angles use 256 units per turn: atan2(5, 5) is 45 degrees, giving 32. cos at 128 is a
        // half turn, giving -100 for radius 100. sin at 64 is a quarter turn, giving 100.
        assertEquals(32, GameCanvas.atan2(5, 5));
        assertEquals(-100, GameCanvas.cos(100, 128));
        assertEquals(100, GameCanvas.sin(100, 64));
        // loadLevelStep reads GameCanvas.level as well as its argument, so both are set to 1.
        GameCanvas.level = 1;
        assertEquals(100, run("loadLevelStep", 1));
        assertEquals(4, GameCanvas.layerCount);
        assertEquals(768, GameCanvas.layerPixelWidths[1]);
        boolean wall = false;
        for (byte t : GameCanvas.layerTiles[2]) {
            // Layer 2 holds only empty (0) and solid (10) tiles, and the loop requires at least
            // one solid tile.
            assertTrue(t == 0 || t == 10);
            wall |= t == 10;
        }
        // A horizontal line at y 100 passes, while a vertical line from the same point is blocked.
        assertTrue(wall && GameCanvas.lineClear(100, 100, 300, 100) && !GameCanvas.lineClear(100, 100, 100, 300));
        assertEquals(0, GameCanvas.objectDefs[GameCanvas.objectDefOffsets[GameCanvas.playerDef]]);
        assertNotNull(GameCanvas.sprites[4]);
        assertNotNull(GameCanvas.tilesetVariants[1][2]);
        assertEquals(1, GameCanvas.storyIndex);
        assertEquals(100, run("loadStoryStep", 1));
        assertEquals(4, GameCanvas.storyScript.length);
        assertEquals(3, GameCanvas.levelTexts.length);
    }

    @Test
    public void aLayerSharingLayer0sTilesetSwitchesVariantsWithIt() throws Exception {
        GameCanvas.level = 0;
        GameCanvas.loadProgress = 0;
        for (int i = 0; i < 300 && GameCanvas.loadProgress < 100; i++) {
            // At progress 41 layer 1 is pointed at layer 0's tileset, so every later step loads
            // the level as if the two layers shared it.
            if (GameCanvas.loadProgress == 41) {
                GameCanvas.layerTilesets[1] = GameCanvas.layerTilesets[0];
            }
            GameCanvas.loadProgress = (Integer) call("loadLevelStep", 0);
        }
        // as startLevel does
        GameCanvas.powerMode = true;
        // powerMode is set true first so that setPowerMode(false) is a real switch.
        GameCanvas.setPowerMode(false);
        assertSame(GameCanvas.tilesetVariants[0][0], GameCanvas.tilesetImages[1]);
    }

    @Test
    public void cacheRingSkipsEmptyFramesAndRestartsWhenResized() throws Exception {
        SpriteAnimation font = GameCanvas.font;
        javax.microedition.lcdui.Graphics g = Image.createImage(20, 20).getGraphics();
        byte[] sizes = font.frameSizes;
        // Frame 0 is emptied only on a clone, and the original sizes are put back right after the
        // draw.
        font.frameSizes = (byte[]) sizes.clone();
        font.frameSizes[0] = 0;
        font.drawFrame(g, 0, 0, 0, 0, 20);
        font.frameSizes = sizes;
        int slots = SpriteAnimation.cacheSize[2];
        for (int f = 1; f < 6; f++) {
            font.drawFrame(g, f, 0, 0, 0, 20);
        }
        // Resizing bank 2 to 3 slots restarts the ring, and the next draw must then land at frame
        // + frameBase + cacheStart.
        SpriteAnimation.resetCache(2, 3);
        font.drawFrame(g, 6, 0, 0, 0, 20);
        assertNotNull(SpriteAnimation.imageCache[2][6 + font.frameBase + font.cacheStart]);
        SpriteAnimation.resetCache(2, slots);
    }

    @Test
    public void lzmaDecodeRebuildsStreams() throws Exception {
        // A small LZMA stream whose expected output is asserted on the next line.
        byte[] small = {93, 0, 0, -128, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 48, -104, -120, -88, -50, -118, -7, 96, 119, 98, -12, -61, -112, 0};
        GameCanvas.decode(small);
        assertEquals("abcabcabcabcab-lzma", new String(GameCanvas.lzmaOutput));
        // 0 means the decoder never read past the end of its input.
        assertEquals(0, GameCanvas.inputOverrun);
        GameCanvas.decode(resource("/POP3/m.lz"));
        byte[] out = GameCanvas.lzmaOutput;
        int entries = out[1];
        // The output starts with a count in byte 1, followed by 4-byte entries from offset 2. The
        // last entry equals the data length after that header, so with 3 entries the total is 2 +
        // 12 + last.
        assertEquals(out.length, 2 + entries * 4 + (Integer) call("bytesToInt", out, 2 + (entries - 1) * 4));
        byte[] cut = new byte[small.length - 6];
        System.arraycopy(small, 0, cut, 0, cut.length);
        GameCanvas.decode(cut);
        // With 6 bytes cut off, the decoder runs past the input and reports it through
        // inputOverrun 1.
        assertEquals(1, GameCanvas.inputOverrun);
    }

    @Test
    public void packedImagesBecomePngs() throws Exception {
        assertEquals(50, GameCanvas.loadPngImage("/splash.bin", 0).getHeight());
        // A missing resource gives null rather than an exception.
        assertNull(GameCanvas.loadPngImage("/missing.bin", 0));
        byte[] data = resource("/POP3/splash.bin");
        byte[] packed = new byte[data.length - 8];
        // makeImage and makeFrameImage take the file's bytes after the first 8.
        System.arraycopy(data, 8, packed, 0, packed.length);
        byte[] copy = (byte[]) packed.clone();
        int[] plain = new int[1];
        int[] power = new int[1];
        GameCanvas.makeImage(packed, 0).getRGB(plain, 0, 1, 88, 25, 1, 1);
        GameCanvas.makeFrameImage(packed, 0, 1).getRGB(power, 0, 1, 88, 25, 1, 1);
        // Variant 1 must colour pixel (88, 25) differently from the plain image.
        assertTrue(plain[0] != power[0]);
        assertArrayEquals(copy, packed);
        packed[0] |= 4;
        // With bit 2 of the first byte set, makeImage refuses the data and returns null.
        assertNull(GameCanvas.makeImage(packed, 0));
    }

    @Test
    public void recordsKeepBestScoresAcrossLoads() throws Exception {
        // Starts from whatever the store holds, so saveRecords writes a full record.
        call("loadRecords");
        GameCanvas.gameMode = 1;
        GameCanvas.levelsUnlocked = 2;
        GameCanvas.levelBest = new int[] {100, 200, 0};
        GameCanvas.totalScore = 999;
        call("saveRecords");
        call("loadRecords");
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.levelsUnlocked);
        assertEquals(200, GameCanvas.levelBest[1]);
        // The stored 999 is not kept: after a reload the total is the sum of levelBest, 100 + 200
        // + 0 = 300.
        assertEquals(300, GameCanvas.totalScore);
        RecordStore.deleteRecordStore("r");
        // With the store deleted, loadRecords falls back to defaults, which unlock a single level.
        call("loadRecords");
        assertEquals(1, GameCanvas.levelsUnlocked);
    }

    @Test
    public void timeZoneBoundsAndALowerScoreKeepsTheBest() throws Exception {
        GameCanvas.parTimeFast = 20;
        GameCanvas.parTimeSlow = 45;
        // The bounds are exclusive at both ends. With fast 20 and slow 45, 19 earns 5000, 20
        // through 45 earn 3000, and 46 earns 2000.
        assertEquals(5000, call("zoneScore", 19));
        assertEquals(3000, call("zoneScore", 20));
        assertEquals(3000, call("zoneScore", 45));
        assertEquals(2000, call("zoneScore", 46));
        call("loadRecords");
        GameCanvas.level = 0;
        GameCanvas.challengeMode = false;
        GameCanvas.retries = 1;
        GameCanvas.player.health = GameScreen.maxHealth - 20;
        GameCanvas.scores[2] = 2;
        GameCanvas.scores[3] = 3;
        GameScreen.gems = 15;
        GameCanvas.playStart = System.currentTimeMillis() - 10000L;
        GameCanvas.state = 10;
        // Moving from play (10) to results (19) computes this run's scores into scores[6] and
        // saves the best.
        GameCanvas.setState(19);
        int best = GameCanvas.scores[6];
        GameScreen.gems = 0;
        GameCanvas.state = 10;
        // The same run without the 15 gems scores lower.
        GameCanvas.setState(19);
        assertTrue(GameCanvas.scores[6] < best);
        call("loadRecords");
        // After a reload, the stored best is still the first, higher score.
        assertEquals(best, GameCanvas.levelBest[0]);
        assertEquals(best, GameCanvas.totalScore);
    }
}
