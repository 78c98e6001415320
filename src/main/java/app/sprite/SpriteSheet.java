/*
 * Loads a binary sprite resource and draws its frames, or uses the frames as font glyphs to draw
 * text, onto a shared Graphics. load reads the resource into a byte array and passes it to parse.
 * parse fills the palettes, expanded to 32-bit ARGB, along with four bytes of metrics per frame
 * (width, height, x offset, y offset), each frame's pixel bytes and the animation step and link
 * tables. setFrame and drawFrame choose a frame and transform through static fields shared by
 * every instance. paintFrame then decodes the frame through the current palette into the static
 * pixelBuffer, draws it and may keep it as an Image in Engine.imageCache. The static graphics
 * field must be set before any paint call.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    /**
     * For each frame, the Engine.imageCache index holding its decoded Image; it only counts where
     * the matching cached entry is true.
     */
    private int[] cacheSlots;
    private boolean[] cached;
    /**
     * Set by parse when the sheet has fewer than 36 frames or Engine.cacheAll is on; only then do
     * cached and cacheSlots exist.
     */
    public boolean cacheEnabled;
    private boolean lazyCache;
    /**
     * Number of frames the cache arrays cover; it stays 0 when caching is off, so clearCache then
     * loops zero times.
     */
    private int numFrames;
    /**
     * Decode target shared by all sheets; width times height of any decoded frame must fit in its
     * 8192 entries, e.g. 64x128, rounded up to whole source bytes for the packed formats.
     */
    static int[] pixelBuffer;
    /**
     * Little-endian word at the start of the data; selects the pixel decoder in paintFrame.
     */
    short pixelFormat;
    int[][] palettes;
    int paletteCount;
    protected int paletteIndex;
    /**
     * Four bytes per frame: width, height, x offset, y offset; width and height are read unsigned.
     */
    protected byte[] frameInfo;
    protected byte[][] framePixels;
    /**
     * Four bytes per animation step: byte 0 is the frame index and byte 2 the transform code that
     * drawFrame reads.
     */
    byte[] frameOffsets;
    byte[] animData;
    /**
     * Read by setFrame at index anim + 1 as the first step of that animation.
     */
    public short[] frameLinks;
    /**
     * Passed to drawRGB as processAlpha; parse sets it when any palette color's alpha nibble is
     * below 0xF.
     */
    boolean hasAlpha;
    boolean masked;
    boolean keepCache;
    /**
     * When true, drawFrame and the size getters ignore the animation tables and treat the state
     * argument as a frame index.
     */
    boolean singleFrame;
    boolean flipped;
    Image image;
    int sheetWidth;
    int sheetHeight;
    int[] frameStarts;
    public static Graphics graphics;
    static int pendingFrame;
    static int lastFrame;
    static int frameX;
    static int frameY;
    static int prevFrame;
    /**
     * curFrame and curOffset are static, so a setFrame on one sheet changes what another sheet's
     * drawFrame and size getters use.
     */
    static int curFrame;
    static int curOffset;
    static int transform;
    /**
     * Outputs of measure, read by drawText for alignment.
     */
    static int textWidth;
    static int lineHeight;

    /**
     * Leaves the sheet without frames; paintFrame returns at once until load or parse has filled
     * frameInfo.
     */
    protected SpriteSheet() {
        this.cacheEnabled = false;
        this.lazyCache = false;
        reset();
    }

    SpriteSheet(String name, int palFlags, int pixFlags, boolean hasAlpha, boolean keepCache, boolean masked) {
        this.cacheEnabled = false;
        this.lazyCache = false;
        reset();
        initSheet(name, palFlags, pixFlags, hasAlpha, keepCache, masked);
    }

    /**
     * Besides the instance fields, resets the static frame state that every sheet shares.
     */
    private final void reset() {
        this.image = null;
        this.animData = null;
        curFrame = 0;
        prevFrame = 0;
        curOffset = 0;
        pendingFrame = 0;
        lastFrame = 0;
        this.flipped = false;
    }

    final void load(String name, boolean keepCache) {
        this.keepCache = keepCache;
        try {
            byte[] buffer = null;
            int i = 0;
            int j = -1;
            byte[] data = null;
            int fixedSize = 0;
            int k = 0;
            System.out.println("in_files =");
            // The resource path is "/BBD" + name + ".bsprite"; a missing resource gives a null
            // stream, and the read below then throws into the catch.
            InputStream inputstream = getClass().getResourceAsStream(new StringBuffer().append("/BBD").
                    append(name).append(".bsprite").toString());
            System.out.println("after in_files =");
            if (j < 0) {
                k = 23800;
                // Reads until the buffer is full or the stream ends, since one read may return
                // fewer bytes than asked.
                buffer = new byte[k];
                // At most 23800 bytes are parsed.
                for (int n; i < k && (n = inputstream.read(buffer, i, k - i)) > 0;)
                    i += n;
                k = i;
                // Copies only the bytes actually read, so parse sees the real data length.
                data = new byte[k];
                System.arraycopy(buffer, 0, data, 0, k);
                inputstream.close();
                buffer = null;
                parse(data, 0);
            } else {
                data = new byte[fixedSize];
                new DataInputStream(inputstream).readFully(data, 0, fixedSize);
                inputstream.close();
                buffer = null;
                parse(data, 0);
            }
        } catch (Exception exception) {
            // Load failures are only logged, and the sheet keeps whatever parse had set, possibly
            // nothing.
            System.out.println(new StringBuffer().append(exception).
                    append(": can't load image ").
                    append("HERE WE ARE111").toString());
            System.out.println(new StringBuffer().append(exception).
                    append(": can't load image ").append(name).toString());
        }
        System.gc();
    }

    /**
     * Same as load, but forces single-frame mode and records the given sheet size.
     */
    final void loadSized(String name, int sheetWidth, int sheetHeight, boolean flag1, boolean keepCache, boolean flag2) {
        load(name, keepCache);
        this.singleFrame = true;
        this.sheetWidth = sheetWidth;
        this.sheetHeight = sheetHeight;
        System.gc();
    }

    /**
     * The flags are applied after load, so the hasAlpha that parse derived from the palette is
     * replaced by the argument.
     */
    final void loadFlagged(String name, boolean hasAlpha, boolean keepCache, boolean masked) {
        byte[] header = new byte[2];
        int i = 0;
        int j = 0;
        load(name, keepCache);
        this.masked = masked;
        this.hasAlpha = hasAlpha;
    }

    /**
     * As in loadFlagged, the arguments replace parse's hasAlpha; single-frame mode is then forced.
     */
    private final void initSheet(String name, int palFlags, int pixFlags, boolean hasAlpha, boolean keepCache, boolean masked) {
        load(name, keepCache);
        this.masked = masked;
        this.hasAlpha = hasAlpha;
        this.singleFrame = true;
        System.gc();
    }

    final int getFrameWidth() {
        // Single-frame sheets report frame 0; others report curFrame, which is set by the last
        // setFrame or drawFrame on any sheet.
        return (this.singleFrame ? this.frameInfo[0] : this.frameInfo[curFrame * 4])
                & 0xff;
    }

    final int getFrameHeight() {
        return (this.singleFrame ? this.frameInfo[1] : this.frameInfo[curFrame * 4 + 1])
                & 0xff;
    }

    /**
     * Example: anim 2, frame 3, frameLinks[3] = 10 gives curOffset = (10 + 3) * 4 = 52, and
     * curFrame = frameOffsets[52].
     */
    public final void setFrame(int anim, int frame) {
        if (!this.singleFrame) {
            curOffset = (this.frameLinks[anim + 1] + frame) * 4;
            curFrame = this.frameOffsets[curOffset];
        } else {
            curOffset = 0;
            curFrame = 0;
        }
    }

    public final void drawFrame(int state, int x, int y, int flags) {
        if (this.singleFrame) {
            // A negative state keeps the current frame.
            if (state >= 0) {
                curFrame = state;
            }
            transform = flags;
            paintFrame(curFrame, x, y, flags);
        } else {
            if (state >= 0) {
                setFrame(prevFrame, state);
            }
            // Caches the current frame's width and height in the static frameX and frameY.
            frameX = this.frameInfo[curFrame * 4] & 0xff;
            frameY = this.frameInfo[curFrame * 4 + 1] & 0xff;
            // A positive flags value overrides the step's own transform; zero or less takes it
            // from byte 2 of the current step.
            if (flags > 0) {
                transform = flags;
            } else {
                setTransform(this.frameOffsets[curOffset + 2]);
            }
            paintFrame(curFrame, x, y, transform);
        }
    }

    private static final int setTransform(int flags) {
        // Only the exact byte values 64, 128 and 192 map to 3, 2 and 1; any other value, including
        // one with extra low bits such as 65, gives 0.
        switch (flags & 0xff) {
            case 64:
                transform = 3;
                break;
            case 128:
                transform = 2;
                break;
            case 192:
                transform = 1;
                break;
            default:
                transform = 0;
        }

        return transform;
    }

    protected final void parse(byte[] data, int offset) {
        // Truncated or malformed data throws inside this try and is swallowed, leaving the fields
        // filled up to that point.
        try {
            System.gc();
            int i = offset;
            this.pixelFormat = (short) ((data[i++] & 0xff)
                    + ((data[i++] & 0xff) << 8));
            // The second word is read only to advance past it.
            short header = (short) ((data[i++] & 0xff)
                    + ((data[i++] & 0xff) << 8));
            this.paletteCount = data[i++] & 0xff;
            int colorCount = data[i++] & 0xff;
            // Room for at most 8 palettes; a larger paletteCount throws and ends parsing.
            this.palettes = new int[8][];
            for (int p = 0; p < this.paletteCount; p++) {
                this.palettes[p] = new int[colorCount];
                for (int c = 0; c < colorCount; c++) {
                    short packed = (short) ((data[i++] & 0xff)
                            + ((data[i++] & 0xff) << 8));
                    // expand ARGB4444 to ARGB8888
                    int alpha = (packed & 0xf000) >> 12;
                    int red = (packed & 0xf00) >> 8;
                    int green = (packed & 0xf0) >> 4;
                    int blue = packed & 0xf;
                    // Each nibble is repeated, so 0xF84A becomes 0xFF8844AA: 0xF widens to 0xFF
                    // and 0x0 stays 0.
                    this.palettes[p][c] = (alpha << 28 | alpha << 24 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue);
                    // 61440 is 0xF000, a fully opaque alpha nibble.
                    if ((packed & 0xf000) != 61440)
                        this.hasAlpha = true;
                }
            }

            int frameStart = 0;
            short count = (short) ((data[i++] & 0xff)
                    + ((data[i++] & 0xff) << 8));
            this.frameStarts = new int[count];
            this.frameInfo = new byte[count * 4];
            System.arraycopy(data, i, this.frameInfo, 0,
                    this.frameInfo.length);
            i += this.frameInfo.length;
            this.framePixels = new byte[count][];

            // Caching is set up only for small sheets or when Engine.cacheAll is on; lazyCache
            // follows Engine.cacheAll.
            if ((count < 36) || (Engine.cacheAll)) {
                this.numFrames = count;
                this.lazyCache = false;
                if (Engine.cacheAll)
                    this.lazyCache = true;
                this.cached = new boolean[count];
                this.cacheSlots = new int[count];
                this.cacheEnabled = true;
            }
            for (int f = 0; f < count; f++) {
                if (this.cacheEnabled) {
                    this.cached[f] = false;
                    this.cacheSlots[f] = 0;
                }

                // Each frame's pixel bytes are prefixed by their little-endian length.
                short length = (short) ((data[i++] & 0xff)
                        + ((data[i++] & 0xff) << 8));
                this.framePixels[f] = new byte[length];
                System.arraycopy(data, i, this.framePixels[f], 0, length);
                i += length;
                // Running sum of frame widths: widths 10 and 12 give starts 0, 10 and 22.
                this.frameStarts[f] = frameStart;
                frameStart += this.frameInfo[f * 4] & 0xff;
            }

            count = (short) ((data[i++] & 0xff)
                    + ((data[i++] & 0xff) << 8));
            // A zero count leaves frameOffsets unchanged, null on a fresh sheet.
            if (count > 0) {
                this.frameOffsets = new byte[count * 4];
                System.arraycopy(data, i, this.frameOffsets, 0,
                        this.frameOffsets.length);
                i += this.frameOffsets.length;
            }

            count = (short) ((data[i++] & 0xff)
                    + ((data[i++] & 0xff) << 8));
            if (count > 0) {
                // Two little-endian shorts per entry.
                this.frameLinks = new short[count * 2];
                for (int n = 0; n < count; n++) {
                    this.frameLinks[(n * 2 + 0)] = (short) ((data[i++] & 0xff)
                            + ((data[i++] & 0xff) << 8));

                    this.frameLinks[(n * 2 + 1)] = (short) ((data[i++] & 0xff)
                            + ((data[i++] & 0xff) << 8));
                }

            }

            System.gc();
        } catch (Exception exception) {
        }
    }

    /**
     * Changes the current palette in place; drawText restores entry 1 when it finishes.
     */
    private final void setColor(int colorIndex, int color) {
        this.palettes[this.paletteIndex][colorIndex] = color;
    }

    /**
     * Frees each cached frame's shared Engine.imageCache slot, so paintFrame decodes the frame
     * again and may cache it anew.
     */
    protected final void clearCache() {
        // When caching was never enabled, numFrames is 0 and the null cache arrays are not
        // touched.
        for (int i = 0; i < this.numFrames; i++) {
            if (this.cached[i])
                Engine.imageCache[this.cacheSlots[i]] = null;
            this.cached[i] = false;
            // -1 marks the frame as having no slot.
            this.cacheSlots[i] = -1;
        }
    }

    protected final void paintFrame(int frame, int x, int y, int flags) {
        try {
            if (this.frameInfo == null) {
                return;
            }
            // An out-of-range frame index draws nothing.
            if ((frame < 0) || (frame >= this.frameInfo.length / 4)) {
                return;
            }
            int i = frame * 4;
            int width = this.frameInfo[i + 0] & 0xFF;
            int height = this.frameInfo[i + 1] & 0xFF;
            if ((width <= 0) || (height <= 0)) {
                return;
            }
            // Bit 0 of flags mirrors the x offset: width 20 with offset 6 shifts x by 6 normally
            // and by 14 when mirrored.
            x -= (flags & 0x1) != 0 ? width - this.frameInfo[(i + 2)] : this.frameInfo[(i + 2)];

            y -= this.frameInfo[(i + 3)];

            // Frames lying wholly outside the clip rectangle are neither decoded nor drawn.
            if ((x + width < graphics.getClipX()) || (y + height < graphics.getClipY()) || (x >= graphics.getClipX() + graphics.getClipWidth()) || (y >= graphics.getClipY() + graphics.getClipHeight())) {
                return;
            }
            // Decodes when caching is off, the frame is not cached or its slot was emptied; with
            // lazyCache set, it also decodes when Engine.cacheAll is off or the slot is 0 or less.
            // Otherwise the cached Image is drawn below.
            if ((this.lazyCache)
                    && ((!this.lazyCache) || (!Engine.cacheAll) || (this.cacheSlots[frame] <= 0))
                    || (!this.cacheEnabled) || (!this.cached[frame])
                    || (Engine.imageCache[this.cacheSlots[frame]] == null)) {
                int[] colorTable = this.palettes[this.paletteIndex];
                int[] pixels = pixelBuffer;
                int count;
                byte[] sprite;
                int src;
                int dst;
                int run;
                // formats: 1, 2, 4 or 8 bits per pixel, or run-length encoded
                if (this.pixelFormat == 512) {
                    sprite = this.framePixels[frame];
                    dst = 0;
                    src = 0;
                    // Eight pixels per byte, high bit first; whole bytes are written, so the count
                    // rounds up to a multiple of 8.
                    for (count = width * height; dst < count; src++) {
                        pixels[(dst++)] = colorTable[(sprite[src] >> 7 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 6 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 5 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 4 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 3 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 2 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 1 & 0x1)];
                        pixels[(dst++)] = colorTable[(sprite[src] & 0x1)];

                    }

                } else if (this.pixelFormat == 1024) {
                    sprite = this.framePixels[frame];
                    dst = 0;
                    src = 0;
                    // Four 2-bit pixels per byte, high bits first.
                    for (count = width * height; dst < count; src++) {
                        pixels[(dst++)] = colorTable[(sprite[src] >> 6 & 0x3)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 4 & 0x3)];
                        pixels[(dst++)] = colorTable[(sprite[src] >> 2 & 0x3)];
                        pixels[(dst++)] = colorTable[(sprite[src] & 0x3)];
                    }

                } else if (this.pixelFormat == 5632) {
                    sprite = this.framePixels[frame];
                    dst = 0;
                    src = 0;
                    // Two 4-bit pixels per byte, high nibble first.
                    for (count = width * height; dst < count; src++) {
                        pixels[(dst++)] = colorTable[(sprite[src] >> 4 & 0xF)];
                        pixels[(dst++)] = colorTable[(sprite[src] & 0xF)];
                    }

                } else if (this.pixelFormat == 22018) {
                    sprite = this.framePixels[frame];
                    dst = 0;
                    count = width * height;
                    // One unsigned palette index per pixel.
                    for (; dst < count;) pixels[dst] = colorTable[sprite[(dst++)] & 0xff];
                } else if (this.pixelFormat == 9985) {
                    sprite = this.framePixels[frame];
                    src = 0;
                    dst = 0;
                    // a byte above 127 starts a run: (byte - 128) copies of the next color index
                    for (count = width * height; dst < count;) {
                        // Example: bytes 0x83 0x05 0x02 give three pixels of color 5, then one
                        // pixel of color 2.
                        run = sprite[(src++)] & 0xff;
                        if (run > 127) {
                            int color = colorTable[(sprite[(src++)] & 0xff)];
                            run -= 128;
                            while (run-- > 0) pixels[(dst++)] = color;
                        }
                        else {
                            pixels[(dst++)] = colorTable[run];
                        }
                    }
                }

                // The scan length equals the width, so the rows sit packed in pixelBuffer.
                graphics.drawRGB(pixels, 0, width, x, y, width, height, this.hasAlpha);
                // Decoded frames are kept only when Engine.gameState is 5 or Engine.cacheAll is
                // on.
                if ((Engine.gameState != 5) && (!Engine.cacheAll)) {
                    return;
                }
                if ((this.cacheEnabled) && (frame < this.numFrames)) {
                    try {
                        int firstSlot = 0;
                        // Uses slots 0 to 139, or 140 to 149 with Engine.useExtraSlots; the first
                        // empty slot is taken. If none is free, the frame stays uncached and is
                        // decoded again next time.
                        int endSlot = 140;

                        if (Engine.useExtraSlots) {
                            firstSlot = 140;
                            endSlot = 150;
                        }
                        for (int slot = firstSlot; slot < endSlot; slot++) {
                            if (Engine.imageCache[slot] == null) {
                                this.cached[frame] = true;
                                this.cacheSlots[frame] = slot;
                                Engine.imageCache[slot] = Image.createRGBImage(pixels, width, height, true);
                                return;
                            }
                        }
                    } catch (Exception exception) {
                        System.out.println(new StringBuffer().append("Error on caching...").append(exception).toString());
                    }
                }
            } else {
                // flags serves as the drawRegion transform, and the anchor is 0.
                graphics.drawRegion(Engine.imageCache[this.cacheSlots[frame]], 0, 0, width, height, flags, x, y, 0);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Sets textWidth to the widest line and lineHeight to frame 0's height times the number of
     * lines. A space advances by frame 0's width plus the spacing in frameInfo[2]. A glyph
     * advances by its width minus its x offset plus that spacing, and the trailing spacing is
     * removed at the end.
     */
    private final void measure(String s) {
        SpriteSheet.textWidth = 0;
        SpriteSheet.lineHeight = this.frameInfo[1];
        int lineWidth = 0;

        for (int j = 0; j < s.length(); j++) {
            int ch = s.charAt(j);
            if (ch == 32) {
                lineWidth += this.frameInfo[0] + this.frameInfo[2];
            } else if (ch == 10) {
                if (lineWidth > SpriteSheet.textWidth) {
                    SpriteSheet.textWidth = lineWidth;
                }
                lineWidth = 0;
                SpriteSheet.lineHeight += this.frameInfo[1];
            } else if (ch >= 32) {
                // Lowercase ASCII is folded to uppercase, so 'a' becomes 65 and then glyph 33.
                if ((ch >= 97) && (ch <= 122))
                    ch = ch - 97 + 65;
                // umlauts and sharp s map straight to glyph indices, other letters are shifted by 32
                switch (ch) {
                    // Example: 'Ä' goes straight to glyph 60, while 'Ñ' maps to 96 and then, after
                    // the shift below, to glyph 64.
                    case 196:
                    case 228:
                        ch = 60;
                        break;
                    case 223:
                        ch = 59;
                        break;
                    case 214:
                    case 246:
                        ch = 61;
                        break;
                    case 220:
                    case 252:
                        ch = 62;
                        break;
                    default:
                        switch (ch) {
                            case 218:
                            case 250:
                                ch = 95;
                                break;
                            case 211:
                            case 243:
                                ch = 92;
                                break;
                            case 193:
                            case 225:
                                ch = 91;
                                break;
                            case 201:
                            case 233:
                                ch = 94;
                                break;
                            case 205:
                            case 237:
                                ch = 93;
                                break;
                            case 209:
                            case 241:
                                ch = 96;
                                break;
                            case 191:
                                ch = 98;
                                break;
                            case 161:
                                ch = 97;
                        }
                        ch -= 32;
                }
                // Characters past the font's last glyph are skipped.
                if (ch * 4 >= this.frameInfo.length)
                    continue;

                int base = ch * 4;
                lineWidth += (this.frameInfo[base] & 0xFF) - this.frameInfo[(base + 2)] + this.frameInfo[2];
            }
        }

        if (lineWidth > SpriteSheet.textWidth) {
            SpriteSheet.textWidth = lineWidth;
        }
        if (SpriteSheet.textWidth > 0)
            SpriteSheet.textWidth -= this.frameInfo[2];
    }

    /**
     * Flag bits: 0x8 right-aligns and 0x1 centers horizontally, 0x20 bottom-aligns and 0x2 centers
     * vertically. 0x2B covers all four, so measure runs only when an alignment is asked for.
     */
    protected final void drawText(Graphics graphics, String text, int x, int y, int flags) {
        // paintFrame draws through the shared graphics.
        SpriteSheet.graphics = graphics;
        // Frame 0's y offset is taken as the baseline offset for all glyphs.
        int top = y - this.frameInfo[3];
        if ((flags & 0x2B) != 0) {
            measure(text);
            if ((flags & 0x8) != 0) {
                x -= SpriteSheet.textWidth;
            } else if ((flags & 0x1) != 0) {
                x -= SpriteSheet.textWidth / 2;
            }
            if ((flags & 0x20) != 0) {
                top -= SpriteSheet.lineHeight;
            } else if ((flags & 0x2) != 0) {
                top -= SpriteSheet.lineHeight / 2;
            }
        }
        // Condensed mode shifts the start right by 1 per character and narrows each glyph advance
        // by 3.
        if (Engine.condensedFont)
            x += 1 * text.length();
        int penX = x;
        int penY = top;
        // Control codes overwrite palette entry 1, so it is saved here and restored after the
        // loop, limiting any color change to this call.
        int savedColor = this.palettes[this.paletteIndex][1];
        for (int index = 0; index < text.length(); index++) {
            int ch = text.charAt(index);
            if (ch == 32) {
                penX += this.frameInfo[0] + this.frameInfo[2];
            } else if (ch == 10) {
                // A new line restarts at the aligned x, so every line is aligned by the widest
                // line's width.
                penX = x;
                penY += this.frameInfo[1];
            } else if (ch < 32) {
                // control characters 1..7 switch the text color
                if (ch == 1) {
                    // Codes 1 to 7 set entry 1 to fixed ARGB colors; any other control character
                    // below 32 draws nothing.
                    setColor(1, -1);
                } else if (ch == 2) {
                    setColor(1, -35072);
                } else if (ch == 3) {
                    setColor(1, -8913152);
                } else if (ch == 4) {
                    setColor(1, -8925953);
                } else if (ch == 5) {
                    setColor(1, -16733696);
                } else if (ch == 6) {
                    setColor(1, -16777216);
                } else if (ch == 7) {
                    setColor(1, -8947849);
                }
            } else {
                if ((ch >= 97) && (ch <= 122))
                    ch = ch - 97 + 65;
                switch (ch) {
                    case 196:
                    case 228:
                        ch = 60;
                        break;
                    case 223:
                        ch = 59;
                        break;
                    case 214:
                    case 246:
                        ch = 61;
                        break;
                    case 220:
                    case 252:
                        ch = 62;
                        break;
                    default:
                        switch (ch) {
                            case 218:
                            case 250:
                                ch = 95;
                                break;
                            case 211:
                            case 243:
                                ch = 92;
                                break;
                            case 193:
                            case 225:
                                ch = 91;
                                break;
                            case 201:
                            case 233:
                                ch = 94;
                                break;
                            case 205:
                            case 237:
                                ch = 93;
                                break;
                            case 209:
                            case 241:
                                ch = 96;
                                break;
                            case 191:
                                ch = 98;
                                break;
                            case 161:
                                ch = 97;
                        }
                        ch -= 32;
                }
                if (ch * 4 >= this.frameInfo.length)
                    continue;

                // Glyphs are drawn without a transform.
                paintFrame(ch, penX, penY, 0);
                int base = ch * 4;
                int advance = (this.frameInfo[base] & 0xFF) - this.frameInfo[(base + 2)] + this.frameInfo[2];

                if (Engine.condensedFont)
                    advance -= 3;
                penX += advance;
            }
        }

        this.palettes[this.paletteIndex][1] = savedColor;
    }

    static {
        // Allocated once and shared by every sheet's paintFrame.
        pixelBuffer = new int[8192];
    }
}
