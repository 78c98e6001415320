package POP3;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

import support.EmulatorTest;

/**
 * The first demo's data files through GameCanvas's own readers. POP3 is loaded with MicroEmulator's
 * instrumentation, as the emulator loads a suite, so its "".getClass().getResourceAsStream finds them.
 */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class DataTest {
    static Class<?> canvas;

    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A static of GameCanvas, or a member path from it: get("sprites", 0, "groupCounts"). */
    static Object get(Object... path) throws Exception {
        Object v = null;
        for (Object p : path) {
            v = p instanceof Integer ? Array.get(v, (Integer) p) : field(v == null ? canvas : v.getClass(), (String) p).get(v);
        }
        return v;
    }

    static void set(String name, Object value) throws Exception {
        field(canvas, name).set(null, value);
    }

    static int run(String step, Object... args) throws Exception {
        set("loadProgress", 0);
        for (int i = 0; i < 300 && (Integer) get("loadProgress") < 100; i++) {
            set("loadProgress", call(step, args));
        }
        return (Integer) get("loadProgress");
    }

    static byte[] resource(String name) throws Exception {
        DataInputStream in = new DataInputStream(DataTest.class.getResourceAsStream(name));
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    @BeforeClass
    public static void loadCommon() throws Exception {
        Object midlet = EmulatorTest.startSuite();
        ClassLoader loader = new ClassLoader(DataTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("POP3.") || name.endsWith("Test")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
                    byte[] code = ClassPreprocessor.instrument(in, new InstrumentationConfig());
                    c = defineClass(name, code, 0, code.length);
                }
                return c;
            }
        };
        MIDletResourceLoader.classLoader = DataTest.class.getClassLoader();
        canvas = loader.loadClass("POP3.GameCanvas");
        field(loader.loadClass("POP3.AppLauncher"), "midlet").set(null, midlet);
        call("loadStartup");
        assertEquals(100, run("loadStep"));
    }

    @AfterClass
    public static void leave() {
        try {
            RecordStore.deleteRecordStore("r");
        } catch (Exception e) {}
    }

    @Test
    public void loadersReadStartupLevelAndStory() throws Exception {
        String[] texts = (String[]) get("texts");
        assertEquals(73, texts.length);
        assertEquals("Jugar demo", texts[0]);
        assertEquals(274, get("font", "frameCount"));
        assertTrue(texts[31].indexOf("|VERSI\u00d3N 1") > 0);
        assertEquals(176, ((Image) get("splash", 0)).getWidth());
        assertEquals(4, get("commonSpriteCount"));
        byte[] ids = (byte[]) get("spriteIds");
        assertEquals(4, Array.getLength(get("spriteImages", (int) ids[20])));
        assertEquals(133, Array.getLength(get("sprites", (int) ids[0], "groupCounts")));
        assertEquals(32, call("atan2", 5, 5));
        assertEquals(-100, call("cos", 100, 128));
        assertEquals(100, call("sin", 100, 64));
        set("level", 1);
        assertEquals(100, run("loadLevelStep", 1));
        assertEquals(4, get("layerCount"));
        assertEquals(768, get("layerPixelWidths", 1));
        boolean wall = false;
        for (byte t : (byte[]) get("layerTiles", 2)) {
            assertTrue(t == 0 || t == 10);
            wall |= t == 10;
        }
        assertTrue(wall && (Boolean) call("lineClear", 100, 100, 300, 100) && !(Boolean) call("lineClear", 100, 100, 100, 300));
        assertEquals((short) 0, get("objectDefs", (int) (Short) get("objectDefOffsets", get("playerDef"))));
        assertNotNull(get("sprites", 4));
        assertNotNull(get("tilesetVariants", 1, 2));
        assertEquals(1, get("storyIndex"));
        assertEquals(100, run("loadStoryStep", 1));
        assertEquals(4, ((byte[]) get("storyScript")).length);
        assertEquals(3, ((String[]) get("levelTexts")).length);
    }

    @Test
    public void lzmaDecodeRebuildsStreams() throws Exception {
        byte[] small = {93, 0, 0, -128, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 48, -104, -120, -88, -50, -118, -7, 96, 119, 98, -12, -61, -112, 0};
        call("decode", (Object) small);
        assertEquals("abcabcabcabcab-lzma", new String((byte[]) get("lzmaOutput")));
        assertEquals(0, get("inputOverrun"));
        call("decode", (Object) resource("/POP3/m.lz"));
        byte[] out = (byte[]) get("lzmaOutput");
        int entries = out[1];
        assertEquals(out.length, 2 + entries * 4 + (Integer) call("bytesToInt", out, 2 + (entries - 1) * 4));
        byte[] cut = new byte[small.length - 6];
        System.arraycopy(small, 0, cut, 0, cut.length);
        call("decode", (Object) cut);
        assertEquals(1, get("inputOverrun"));
    }

    @Test
    public void packedImagesBecomePngs() throws Exception {
        assertEquals(50, ((Image) call("loadPngImage", "/splash.bin", 0)).getHeight());
        assertNull(call("loadPngImage", "/missing.bin", 0));
        byte[] data = resource("/POP3/splash.bin");
        byte[] packed = new byte[data.length - 8];
        System.arraycopy(data, 8, packed, 0, packed.length);
        byte[] copy = (byte[]) packed.clone();
        int[] plain = new int[1];
        int[] power = new int[1];
        ((Image) call("makeImage", packed, 0)).getRGB(plain, 0, 1, 88, 25, 1, 1);
        ((Image) call("makeFrameImage", packed, 0, 1)).getRGB(power, 0, 1, 88, 25, 1, 1);
        assertTrue(plain[0] != power[0]);
        assertArrayEquals(copy, packed);
        packed[0] |= 4;
        assertNull(call("makeImage", packed, 0));
    }

    @Test
    public void recordsKeepBestScoresAcrossLoads() throws Exception {
        call("loadRecords");
        set("gameMode", 1);
        set("levelsUnlocked", 2);
        set("levelBest", new int[] {100, 200, 0});
        set("totalScore", 999);
        call("saveRecords");
        call("loadRecords");
        assertEquals(1, get("gameMode"));
        assertEquals(2, get("levelsUnlocked"));
        assertEquals(200, get("levelBest", 1));
        assertEquals(300, get("totalScore"));
        RecordStore.deleteRecordStore("r");
        call("loadRecords");
        assertEquals(1, get("levelsUnlocked"));
    }

    @Test
    public void scoreWeighsRowsAndTimeZone() throws Exception {
        set("parTimeFast", 20);
        set("parTimeSlow", 45);
        assertEquals(5000, call("zoneScore", 19));
        assertEquals(3000, call("zoneScore", 20));
        assertEquals(3000, call("zoneScore", 45));
        assertEquals(2000, call("zoneScore", 46));
        call("loadRecords");
        Class<?> hero = get("player").getClass();
        set("level", 0);
        set("retries", 1);
        field(hero, "health").set(get("player"), 40);
        ((int[]) get("scores"))[2] = 2;
        ((int[]) get("scores"))[3] = 3;
        field(hero, "gems").set(null, 15);
        set("playStart", System.currentTimeMillis() - 10000L);
        set("state", 10);
        call("setState", 19);
        assertEquals(5350, get("scores", 6));
        field(hero, "gems").set(null, 0);
        set("state", 10);
        call("setState", 19);
        assertEquals(5200, get("scores", 6));
        call("loadRecords");
        assertEquals(5350, get("levelBest", 0));
        assertEquals(5350, get("totalScore"));
    }
}
