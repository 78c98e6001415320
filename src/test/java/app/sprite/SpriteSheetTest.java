/*
 * Tests SpriteSheet on sheets built byte by byte. sheet writes a header, frame info and pixel data
 * and runs the private parse; canvas points the static SpriteSheet.graphics at a new white image;
 * pixel reads colours back. The tests cover pixel formats, the transform of a frame entry, text
 * width, height and anchoring, and the image cache in Engine's static array. The cache, gameState
 * and the font flags are statics shared by all sheets, so reset clears them and all 150 cache
 * slots after each test.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of SpriteSheet: pixel formats, text layout, and the shared image cache. */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class SpriteSheetTest {
    /**
     * Palette indices 0 to 3 in the test data stand for these opaque colours. A fresh mutable
     * image is white (0xFFFFFFFF), which marks untouched pixels.
     */
    static final int[] COLOURS = {0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @BeforeClass
    public static void device() throws Exception {
        support.EmulatorTest.startSuite();
    }

    @After
    public void reset() {
        Engine.gameState = 0;
        Engine.useExtraSlots = false;
        Engine.condensedFont = false;
        for (int i = 0; i < 150; i++) {
            Engine.imageCache[i] = null;
        }
    }

    /** A sheet with the palette COLOURS; info holds 4 bytes per frame, pixels one array each. */
    static SpriteSheet sheet(int format, int[] info, int[]... pixels) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The format code goes in the first two bytes, low byte first. Bytes 6 to 13 are the four
        // 16-bit palette entries that parse turns into COLOURS, and byte 14 is the frame count.
        int[] head = {format, format >> 8, 0, 0, 1, 4, 0, 0xF0, 0, 0xFF, 0xF0, 0xF0, 0x0F, 0xF0, pixels.length, 0};
        for (int b : head) o.write(b);
        for (int b : info) o.write(b);
        for (int[] p : pixels) {
            // Each frame's data is preceded by its length in two bytes, low first. Only the low
            // byte is written, so a frame here holds at most 255 bytes.
            o.write(p.length);
            o.write(0);
            for (int b : p) o.write(b);
        }
        o.write(new byte[4]);
        SpriteSheet s = new SpriteSheet();
        Method parse = SpriteSheet.class.getDeclaredMethod("parse", byte[].class, int.class);
        parse.setAccessible(true);
        parse.invoke(s, o.toByteArray(), 0);
        return s;
    }

    static Image canvas(int w, int h) {
        Image image = Image.createImage(w, h);
        // paintFrame draws through this static, so canvas must be called before painting.
        SpriteSheet.graphics = image.getGraphics();
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void decodesEachPixelFormat() throws Exception {
        // Each pair is one 4x2 frame in one format, followed by the palette index expected at each
        // pixel. 512 packs 1 bit per pixel, high bit first (0x5A is 01011010). 1024 packs 2 bits
        // (0x1B gives 0,1,2,3), 5632 packs 4 bits, and 22018 uses one byte per pixel. In 9985 a
        // byte with the high bit set repeats the next byte: 0x83 2 gives three 2s, 1 is one pixel,
        // and 0x84 3 gives four 3s.
        int[][] cases = {
            {512, 0x5A}, {0, 1, 0, 1, 1, 0, 1, 0},
            {1024, 0x1B, 0xE4}, {0, 1, 2, 3, 3, 2, 1, 0},
            {5632, 0x01, 0x23, 0x32, 0x10}, {0, 1, 2, 3, 3, 2, 1, 0},
            {22018, 0, 1, 2, 3, 3, 2, 1, 0}, {0, 1, 2, 3, 3, 2, 1, 0},
            {9985, 0x83, 2, 1, 0x84, 3}, {2, 2, 2, 1, 3, 3, 3, 3},
        };
        for (int c = 0; c < cases.length; c += 2) {
            int[] data = new int[cases[c].length - 1];
            System.arraycopy(cases[c], 1, data, 0, data.length);
            SpriteSheet s = sheet(cases[c][0], new int[] {4, 2, 0, 0}, data);
            Image image = canvas(6, 4);
            // The frame is drawn at (1,1), so pixel i sits at column 1 + i % 4, row 1 + i / 4, and
            // (0,0) must stay white.
            s.paintFrame(0, 1, 1, 0);
            for (int i = 0; i < 8; i++) {
                assertEquals("format " + cases[c][0] + " pixel " + i,
                        COLOURS[cases[c + 1][i]], pixel(image, 1 + i % 4, 1 + i / 4));
            }
            assertEquals(0xFFFFFFFF, pixel(image, 0, 0));
        }
        SpriteSheet s = sheet(22018, new int[] {1, 1, 0, 0}, new int[] {200});
        // The palette is read at paint time, so a 256-entry palette swapped in after parsing
        // serves index 200.
        s.palettes[0] = new int[256];
        s.palettes[0][200] = COLOURS[2];
        Image image = canvas(2, 2);
        s.paintFrame(0, 0, 0, 0);
        assertEquals("8-bit index 200", COLOURS[2], pixel(image, 0, 0));
    }

    @Test
    public void drawFrameUsesTheEntrysTransform() throws Exception {
        SpriteSheet s = sheet(22018, new int[] {4, 1, 0, 0}, new int[] {1, 1, 1, 1});
        s.frameLinks = new short[] {0, 0};
        // The third offset byte, 0x40, makes x the right edge: the 4-pixel frame drawn at x 5
        // covers columns 1 to 4.
        s.frameOffsets = new byte[] {0, 0, 0x40, 0};
        Image image = canvas(10, 2);
        s.drawFrame(0, 5, 0, 0);
        assertEquals("measured from the right edge", COLOURS[1], pixel(image, 1, 0));
        assertEquals(0xFFFFFFFF, pixel(image, 5, 0));
    }

    /** A font: frame 0 gives space width 3, height 5 and spacing 1; 'A' is 4 wide, 'Á' 2. */
    static SpriteSheet font() throws Exception {
        // Frames follow the font's character order, in which 'A' is frame 33 and 'Á' frame 59;
        // every other glyph is empty.
        int[] info = new int[67 * 4];
        int[][] pixels = new int[67][];
        for (int f = 0; f < 67; f++) pixels[f] = new int[0];
        info[0] = 3; info[1] = 5; info[2] = 1;
        info[33 * 4] = 4; info[33 * 4 + 1] = 5;
        info[59 * 4] = 2; info[59 * 4 + 1] = 5;
        pixels[33] = new int[20];
        pixels[59] = new int[10];
        java.util.Arrays.fill(pixels[33], 1);
        java.util.Arrays.fill(pixels[59], 1);
        return sheet(22018, info, pixels);
    }

    static void assertInk(Image image, int[] ink, int[] blank) {
        for (int i = 0; i < ink.length; i += 2) assertEquals("ink at " + ink[i] + "," + ink[i + 1], COLOURS[1], pixel(image, ink[i], ink[i + 1]));
        for (int i = 0; i < blank.length; i += 2) assertEquals("blank at " + blank[i] + "," + blank[i + 1], 0xFFFFFFFF, pixel(image, blank[i], blank[i + 1]));
    }

    @Test
    public void measuresAndAnchorsText() throws Exception {
        SpriteSheet font = font();
        Image image = canvas(40, 20);
        font.drawText(image.getGraphics(), "A \u00e1\nA", 0, 0, Graphics.RIGHT);
        assertEquals(11, SpriteSheet.textWidth);
        assertEquals(10, SpriteSheet.lineHeight);
        font.drawText(image.getGraphics(), "A~", 0, 0, Graphics.RIGHT);
        // A character without a glyph adds neither width nor spacing.
        assertEquals("no glyph for ~", 4, SpriteSheet.textWidth);

        image = canvas(40, 20);
        // "AA" is 4 + 1 + 4 = 9 wide and 5 high. Anchored right and bottom at (20,10), it covers
        // columns 11 to 19 and rows 5 to 9, with column 15 as the gap.
        font.drawText(image.getGraphics(), "AA", 20, 10, Graphics.RIGHT | Graphics.BOTTOM);
        assertInk(image, new int[] {11, 5, 19, 9}, new int[] {10, 5, 15, 5, 20, 9, 19, 10, 11, 4});

        image = canvas(40, 20);
        // Centred at (20,10): 20 - 9 / 2 = 16 and 10 - 5 / 2 = 8 in integer division, so the text
        // covers columns 16 to 24 and rows 8 to 12.
        font.drawText(image.getGraphics(), "AA", 20, 10, Graphics.HCENTER | Graphics.VCENTER);
        assertInk(image, new int[] {16, 8, 24, 12}, new int[] {15, 8, 25, 8, 16, 7});

        image = canvas(40, 20);
        Engine.condensedFont = true;
        // With condensedFont, anchor 0 at (20,10) puts the first ink at column 22 and the last at
        // 27, a run narrower than the 9 columns above.
        font.drawText(image.getGraphics(), "AA", 20, 10, 0);
        assertInk(image, new int[] {22, 10, 27, 14}, new int[] {21, 10, 28, 10});
    }

    @Test
    public void sharesTheImageCache() throws Exception {
        int[] info = {2, 2, 0, 0};
        SpriteSheet a = sheet(22018, info, new int[] {1, 1, 1, 1});
        SpriteSheet b = sheet(22018, info, new int[] {1, 1, 1, 1});
        canvas(4, 4);
        a.paintFrame(0, 0, 0, 0);
        // Outside gameState 5, frames are decoded on each paint and no slot is taken.
        assertNull("kept only in state 5", Engine.imageCache[0]);

        Engine.gameState = 5;
        a.paintFrame(0, 0, 0, 0);
        b.paintFrame(0, 0, 0, 0);
        // In state 5, a takes slot 0 and b takes slot 1; with useExtraSlots, the next sheet's
        // image lands in slot 140.
        Image cachedA = Engine.imageCache[0];
        assertNotNull(cachedA);
        assertNotNull(Engine.imageCache[1]);
        Engine.useExtraSlots = true;
        sheet(22018, info, new int[] {1, 1, 1, 1}).paintFrame(0, 0, 0, 0);
        assertNotNull(Engine.imageCache[140]);

        // Changing a's palette has no effect while its image sits in the cache, so the pixel keeps
        // the old colour.
        a.palettes[0][1] = COLOURS[3];
        Image image = canvas(4, 4);
        a.paintFrame(0, 0, 0, 0);
        assertEquals("drawn from the cache", COLOURS[1], pixel(image, 1, 1));
        assertSame(cachedA, Engine.imageCache[0]);

        // clearCache frees only the slot of the sheet it is called on; a second call on a leaves
        // b's slot 1 alone.
        sheet(22018, info, new int[] {1, 1, 1, 1}).clearCache();
        assertSame("an uncached sheet frees nothing", cachedA, Engine.imageCache[0]);
        a.clearCache();
        assertNull(Engine.imageCache[0]);
        a.clearCache();
        assertNotNull(Engine.imageCache[1]);
        Engine.gameState = 0;
        // With the slot freed and gameState 0, the frame is decoded afresh with the new palette
        // colour.
        a.paintFrame(0, 0, 0, 0);
        assertEquals("decoded again", COLOURS[3], pixel(image, 1, 1));
    }
}
