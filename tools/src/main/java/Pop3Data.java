/*
 * Builds the first demo's resource files: texts, a run-length font, a splash image, a constants
 * table, MIDI sounds, sprite images with their models, tile maps, tile sets, level objects, story
 * records and placeholder PNGs. main calls one builder per file, and each builder returns a byte
 * array. Most builders write through bytes(), so multi-byte values are big-endian. index() puts a
 * table of end offsets before a list of entries, and lz() compresses a result with LZMA into a
 * ".lz" file. Images go through Img and pack(), which stores PNG-style filtered rows plus four
 * palette variants made by shade(). No state is shared between builders except the static tables.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import org.tukaani.xz.*;

/** Writes the first demo's data files (readers: POP3.GameCanvas, SpriteModel, SpriteAnimation). */
public class Pop3Data {
    /**
     * R is the resources root and P the POP3 folder under it; every output goes under P except
     * "st" and g1..g3.png, which go straight under R.
     */
    static final String R = "src/main/resources/", P = R + "POP3/";
    /**
     * font() reads charAt(f) for every frame below 125, so this string must hold at least 125
     * characters. Frames from 125 up wrap around it with a modulo.
     */
    static final String GLYPHS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00a8\u00a4\u00a8\u00a2\u00e2\u00e3\u00e4\u00a8\u00a8\u00a8\u00a6\u00a8\u00ba\u00a8\u00ac\u00a8\u00aa\u00ee\u00a8\u00b0\u00a8\u00ae\u00f4\u00f5\u00f6\u00a8\u00b4\u00a8\u00b2\u00fb\u00a8\u00b9\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$";
    /**
     * ANIMS is the number of animations every model writes. LEVELS drives consts(), map(), level()
     * and the loop in main, so SOLIDS and DEFS need at least that many rows.
     */
    static final int ANIMS = 133, LEVELS = 3;
    // types: 0 player, 1-4 enemies, 5 gem, 6 level end, 7 checkpoint, 8 player (second mode), 10 HUD,
    // 12 cutscene trigger, 14/22/32 effects, 20 loading, 25-27 platforms of anim 0-2; spriteFlags low 3 bits are Sprite.update's kind
    static final int[] TYPE_SPRITE = {0, 4, 4, 4, 4, 5, 5, 5, 0, 3, 1, 3, 5, 3, 3, 3, 3, 3, 3, 3, 2};
    /**
     * level() also writes the literal 45 in its header.
     */
    static final int TYPES = 45;

    public static void main(String[] a) throws Exception {
        // createDirectories also creates R, which is P's parent, so the writes under R that follow
        // succeed.
        Files.createDirectories(Paths.get(P));
        write(P + "t", texts());
        write(P + "font.gli", font());
        // The int 1 and the byte length come before the packed splash image. splash() is rebuilt
        // for each use but always gives the same bytes.
        write(P + "splash.bin", cat(i32(1), i32(splash().length), splash()));
        write(P + "c", consts());
        write(P + "sou", index(sounds()));
        // ia holds images and aa holds models at matching positions. The first short of each model
        // is its image number, counted across ia (0..3) and then ib (4..6).
        lz("ia", index(List.of(spr(player(0x2850c0)), spr(hud()), spr(loading()), spr(misc()))));
        lz("aa", index(List.of(playerModel(0), hudModel(), loadingModel(), miscModel())));
        // This is the same player image with a red body, used as image 4 by playerModel(4) for the
        // enemies.
        lz("ib", index(List.of(spr(player(0xc03020)), spr(items()), spr(platforms()))));
        lz("ab", index(List.of(playerModel(4), itemsModel(), platformsModel())));
        List<byte[]> maps = new ArrayList<>(), levels = new ArrayList<>();
        // Entry l of m and entry l of s both describe level l.
        for (int l = 0; l < LEVELS; l++) { maps.add(map(l)); levels.add(level(l)); }
        lz("m", index(maps));
        // Background and foreground sets alternate: map() gives levels 0 and 2 sets 0 and 1, and
        // level 1 sets 2 and 3.
        lz("l", index(List.of(tiles(false, 0x303850), tiles(true, 0x8a6038), tiles(false, 0x403028), tiles(true, 0x607080))));
        lz("s", index(levels));
        // Each story record is a text entry number followed by byte pairs. See story().
        write(R + "st", index(List.of(story(1, 1, 1, 2, 2, 1, 3), story(2, 1, 1, 2, 2))));
        png(P + "logo.png", 120, 60, 0xd0a020, 0x202020);
        png(P + "ubi.png", 120, 60, 0x2080d0, 0xffffff);
        // The fill colour steps by 0x201010 per file; for example, g1 gets 0xb07050.
        for (int i = 1; i <= 3; i++) png(R + "g" + i + ".png", 64, 64, 0x906040 + i * 0x201010, 0xe0c090);
    }

    // ---- byte helpers
    static byte[] i32(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
    /**
     * Parts are joined in argument order; with no arguments the result is an empty array.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
    /**
     * Builders use this lambda target to write into the DataOutputStream that bytes() creates over
     * memory.
     */
    interface Body { void put(DataOutputStream o) throws IOException; }
    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.put(new DataOutputStream(bo));
        return bo.toByteArray();
    }
    /** short count, the int end offset of each entry, then the entries. */
    static byte[] index(List<byte[]> entries) throws IOException {
        return bytes(o -> {
            o.writeShort(entries.size());
            int end = 0;
            // Each offset is a running total. For entries of 3 and 5 bytes, the output is count 2,
            // ends 3 and 8, then the 8 data bytes, so entry k spans end[k-1] to end[k] after the
            // table.
            for (byte[] e : entries) o.writeInt(end += e.length);
            for (byte[] e : entries) o.write(e);
        });
    }
    static void write(String name, byte[] data) throws IOException { Files.write(Paths.get(name), data); }
    static void lz(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The uncompressed length is passed to the encoder as the expected size, and closing the
        // stream ends it before the bytes are saved.
        try (LZMAOutputStream z = new LZMAOutputStream(bo, new LZMA2Options(), data.length)) { z.write(data); }
        write(P + name + ".lz", bo.toByteArray());
    }
    static void png(String name, int w, int h, int fill, int mark) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, Math.abs(x - w / 2) < w / 4 && Math.abs(y - h / 2) < h / 4 ? mark : fill);
        ImageIO.write(im, "png", new File(name));
    }

    // ---- packed images: header, palette, filtered rows, Adler-32, IDAT CRC, 8 spare bytes, palettes 1..3
    static class Img {
        /**
         * depth is bits per pixel. Every value in px must be below 1 << depth, because pack() ORs
         * it in without masking.
         */
        int w, h, depth;
        boolean alpha;
        int[] rgb;
        int[] px;
        /**
         * rgb is palette 0, and its length minus one goes into the low byte of the packed header.
         */
        Img(int w, int h, int depth, boolean alpha, int... rgb) {
            this.w = w; this.h = h; this.depth = depth; this.alpha = alpha; this.rgb = rgb; px = new int[w * h];
        }
        Img fill(int x, int y, int fw, int fh, int c) {
            // Nothing is clipped, so the rectangle must lie inside the image; an x overflow would
            // spill into the next row.
            for (int j = y; j < y + fh; j++) for (int i = x; i < x + fw; i++) px[j * w + i] = c;
            return this;
        }
    }
    /**
     * Each channel is scaled by mul[frame]/256 and clamped to 255, and frame 1 adds 40. Frame 0
     * returns the colour unchanged. For 0x202020, frame 1 gives 0x5a5a5a and frame 3 gives
     * 0x111111.
     */
    static int shade(int rgb, int frame) {
        int[] mul = {256, 400, 200, 140};
        int v = 0;
        for (int s = 0; s < 24; s += 8) v |= Math.min(255, ((rgb >> s & 255) * mul[frame] >> 8) + (frame == 1 ? 40 : 0)) << s;
        // In frame 2 the blue byte is then multiplied by 3/2, masked to 8 bits and has bit 7 set.
        // For 0x202020, the scaled 0x191919 becomes 0x1919a5.
        return frame == 2 ? v & 0xffff00 | (v & 255) * 3 / 2 & 255 | 0x80 : v;
    }
    static byte[] pack(Img m) throws IOException {
        // Row width in bytes is rounded up; a 2-bit row 32 pixels wide takes 8 bytes. Each row
        // also starts with one filter byte, left 0.
        int rowBytes = (m.w * m.depth + 7) / 8;
        byte[] rows = new byte[(rowBytes + 1) * m.h];
        for (int y = 0; y < m.h; y++)
            for (int x = 0; x < m.w; x++) {
                int bit = x * m.depth, at = y * (rowBytes + 1) + 1 + bit / 8;
                // Pixels are packed from the high bits down. With depth 2, x 3 lands in byte 0 at
                // shift 8-2-6 = 0.
                rows[at] |= m.px[y * m.w + x] << (8 - m.depth - bit % 8);
            }
        Adler32 ad = new Adler32();
        ad.update(rows);
        int n = rows.length;
        // This forms an IDAT chunk body: a zlib header, then one final stored deflate block with
        // LEN and its complement NLEN (little-endian), the raw rows, and the Adler-32. A stored
        // block's LEN is 16 bits, so rows must stay under 65536 bytes.
        byte[] idat = cat("IDAT".getBytes(), new byte[] {0x78, (byte) 0x9c, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8)}, rows, i32((int) ad.getValue()));
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data, as a PNG chunk CRC does.
        crc.update(idat);
        return bytes(o -> {
            // Bit 30 is alpha, depth starts at bit 26, width at bit 17 and height at bit 8 (both
            // 9-bit fields), and the low byte holds palette size minus one.
            o.writeInt((m.alpha ? 1 << 30 : 0) | m.depth << 26 | m.w << 17 | m.h << 8 | m.rgb.length - 1);
            // The layout is palette 0, then the image data, then palettes 1..3, each a shade()
            // variant of rgb written as 3-byte RGB.
            for (int f = 0; f < 4; f++) {
                for (int c : m.rgb) { int v = shade(c, f); o.write(v >> 16); o.write(v >> 8); o.write(v); }
                // Only the filtered rows go out here, not the zlib and block headers that went
                // into the CRC. They are followed by the Adler-32, the CRC and 8 zero bytes.
                if (f == 0) { o.write(rows); o.writeInt((int) ad.getValue()); o.writeInt((int) crc.getValue()); o.write(new byte[8]); }
            }
        });
    }
    /** an image entry of ia/ib: a non-zero flag byte, 8 skipped bytes, the packed image */
    static byte[] spr(Img m) throws IOException { return cat(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, pack(m)); }

    static byte[] splash() throws IOException {
        // Later fills overwrite earlier ones, so the result is three nested rectangles in indices
        // 1, 2 and 3 on index 0.
        return pack(new Img(176, 50, 2, true, 0, 0xc09020, 0x603010, 0xf0e0a0).fill(8, 4, 160, 42, 1).fill(12, 8, 152, 34, 2)
                .fill(20, 18, 136, 14, 3));
    }
    static Img player(int body) {
        // The three filled areas match playerModel's rects 2, 0 and 1.
        return new Img(32, 32, 2, true, 0, body, 0xe0b090, 0xd0d0e0).fill(3, 8, 10, 24, 1).fill(4, 0, 8, 8, 2).fill(16, 0, 14, 3, 3);
    }
    static Img hud() {
        // These areas are the same rectangles that hudModel lists as rects 0..7.
        Img m = new Img(176, 45, 2, true, 0, 0x10304e, 0xc09020, 0xffffff).fill(0, 0, 176, 13, 2).fill(0, 13, 18, 18, 2)
                .fill(18, 13, 10, 18, 2).fill(28, 13, 8, 10, 3).fill(29, 14, 6, 8, 1).fill(106, 13, 4, 4, 3)
                .fill(110, 13, 22, 22, 2).fill(132, 13, 10, 10, 3);
        // This draws ten 7-pixel cells, each with a bar of 1+d rows ending at y 22: d 0 fills row
        // 22 only, and d 9 fills rows 13..22. They are hudModel rects 8..17.
        for (int d = 0; d < 10; d++) m.fill(36 + d * 7, 13, 7, 10, 1).fill(37 + d * 7, 22 - d, 5, 1 + d, 3);
        return m;
    }
    /**
     * The three squares, one per palette index, are the three loadingModel rects.
     */
    static Img loading() { return new Img(24, 8, 2, true, 0, 0x404040, 0x909090, 0xffffff).fill(0, 0, 8, 8, 1).fill(8, 0, 8, 8, 2).fill(16, 0, 8, 8, 3); }
    /**
     * The four areas match miscModel's four rects.
     */
    static Img misc() {
        return new Img(48, 16, 2, true, 0, 0xa0a0a0, 0xf0e040, 0xffffff).fill(0, 0, 24, 16, 1).fill(4, 4, 16, 8, 3)
                .fill(24, 0, 6, 6, 1).fill(30, 0, 4, 4, 2).fill(34, 0, 8, 8, 3);
    }
    /**
     * The areas are platformsModel's rects: bar, pole and handle.
     */
    static Img platforms() { return new Img(64, 120, 2, true, 0, 0xd0d0d0, 0x8060c0, 0x40c0c0).fill(0, 0, 64, 6, 1).fill(0, 6, 6, 114, 2).fill(8, 6, 16, 6, 3); }
    /**
     * The gem, door and flag areas match itemsModel's rects 0, 1 and 2.
     */
    static Img items() { return new Img(32, 40, 2, true, 0, 0x20d060, 0x704020, 0xf0d040).fill(0, 0, 8, 8, 1).fill(8, 0, 24, 40, 2).fill(12, 4, 16, 36, 3).fill(0, 8, 2, 32, 2).fill(2, 8, 6, 5, 1); }

    // ---- models: image, part rects, part groups, tables, 133 animations of 8 frames.
    // Frame entry: part group << 6 | box; box k: body groupOffsets[4k..], strike strikeBoxes[4k..].
    // groupFlags[anim] = motion m: motions[4m..] = velX, velY, accelX, accelY in 1/16 px.
    static final int[] MOTION = {0, 0, 0, 0, 80, 0, 0, 0, 32, 0, 0, 0, 0, -96, 0, 8, 0, 0, 0, 8, 32, 0, 0, 0, 32, -80, 0, 8, 0, -32, 0, 0, 0, 32, 0, 0, 48, -64, 0, 8};
    /**
     * Returns one frame's entry, part group << 6 | box index; for example, group 1 with box 1
     * gives 65.
     */
    interface Frame { int entry(int anim, int frame); }
    /**
     * Rect, part, strike and motion values are written as single bytes, so negative offsets are
     * stored in two's complement (-32 becomes 0xE0) and rect values must fit 0..255. Body boxes,
     * written last, are shorts.
     */
    static byte[] model(int image, int[] rects, int[][] groups, int[] body, int[] strike, Frame fr) throws IOException {
        return bytes(o -> {
            o.writeShort(image);
            o.writeShort(rects.length / 4);
            for (int r : rects) o.write(r);
            o.writeShort(groups.length);
            // Two zero bytes are reserved per group.
            o.write(new byte[groups.length * 2]);
            int parts = 0;
            // Total part count; for playerModel, groups of 4, 8, 4 and 4 ints give 5 parts.
            for (int[] g : groups) parts += g.length / 4;
            o.writeShort(parts);
            for (int[] g : groups) for (int v : g) o.write(v);
            // One part-count byte per group follows the flat part list, in the same order, so the
            // list can be split back into groups.
            for (int[] g : groups) o.write(g.length / 4);
            o.writeShort(strike.length / 4);
            for (int v : strike) o.write(v);
            o.writeShort(MOTION.length / 4);
            for (int v : MOTION) o.write(v);
            o.writeShort(ANIMS);
            for (int an = 0; an < ANIMS; an++) {
                o.write(8);
                for (int f = 0; f < 8; f++) o.writeShort(fr.entry(an, f));
                // Animations not listed get motion 0, which is all zeros. For example, anim 6 gets
                // motion 3, MOTION[12..15] = 0, -96, 0, 8, and anim 7 gets motion 6, which is 32,
                // -80, 0, 8.
                int m = an == 4 || an == 5 ? 1 : an == 2 || an == 56 || an == 68 ? 2 : an == 6 || an == 27 || an == 58 ? 3 : an >= 8 && an <= 10 || an == 15 || an == 37 || an == 41 ? 4 : an == 18 ? 5 : an == 7 ? 6 : an == 23 ? 7 : an == 26 ? 8 : an == 11 ? 9 : 0;
                o.write(m);
            }
            // Unlike the strike count, the body box count is a single byte.
            o.write(body.length / 4);
            for (int v : body) o.writeShort(v);
        });
    }
    /**
     * NONE is one all-zero box; it still counts as one box where a model needs no body or strike
     * area.
     */
    static final int[] NONE = {0, 0, 0, 0};
    /** player and enemy: parts 0 stand, 1 with sword (strike box 1), 2 hanging below the origin, 3 crouched */
    static byte[] playerModel(int image) throws IOException {
        // Parts are {rect, 0, dx, dy}. Anims 17, 19, 56, 67 and 68 show group 2, and anims 13 and
        // 14 show group 3. Anim 5 and anims 94..109 show group 1 with strike box 1 on frames with
        // bit 1 set (2, 3, 6 and 7); all other frames show group 0 with box 0.
        return model(image, new int[] {0, 0, 16, 32, 16, 0, 14, 3, 0, 12, 16, 20},
                new int[][] {{0, 0, -8, -32}, {0, 0, -8, -32, 1, 0, 5, -20}, {0, 0, -8, -4}, {2, 0, -8, -20}},
                new int[] {-6, -32, 6, 0, -6, -32, 6, 0}, new int[] {0, 0, 0, 0, 4, -28, 28, -8},
                (an, f) -> an == 17 || an == 19 || an == 56 || an == 67 || an == 68 ? 2 << 6 : an == 13 || an == 14 ? 3 << 6 : (an == 5 || an >= 94 && an <= 109) && (f & 2) != 0 ? 1 << 6 | 1 : 0);
    }
    static byte[] hudModel() throws IOException {
        int[][] g = new int[22][];
        // Groups left unassigned all share this one empty array, so they have no parts.
        Arrays.fill(g, new int[0]);
        g[1] = new int[] {1, 0, -87, 0};
        g[2] = new int[] {5, 0, -81, 3};
        g[3] = new int[] {0, 0, -88, 0};
        g[4] = g[3];
        g[6] = new int[] {6, 0, 0, 0};
        g[7] = g[6];
        g[9] = new int[] {3, 0, 41, 4};
        g[10] = new int[] {1, 0, -87, 0, 2, 0, 79, 0};
        // Groups 11..20 each show digit cell rect 8+d at offset 55, 4.
        for (int d = 0; d < 10; d++) g[11 + d] = new int[] {8 + d, 0, 55, 4};
        g[21] = new int[] {7, 0, -60, 0};
        // There are 18 rects of 4 ints. The fixed list fills rects 0..7, with rect 4 all zero, and
        // the loop places the ten cells at ints 32+d*4.
        int[] r = new int[18 * 4];
        int[] fixed = {0, 0, 176, 13, 0, 13, 18, 18, 18, 13, 10, 18, 28, 13, 8, 10, 0, 0, 0, 0, 106, 13, 4, 4, 110, 13, 22, 22, 132, 13, 10, 10};
        System.arraycopy(fixed, 0, r, 0, fixed.length);
        for (int d = 0; d < 10; d++) System.arraycopy(new int[] {36 + d * 7, 13, 7, 10}, 0, r, 32 + d * 4, 4);
        // Image 1 has one empty body box and one empty strike box, and every frame entry is 0.
        return model(1, r, g, NONE, NONE, (an, f) -> 0);
    }
    static byte[] loadingModel() throws IOException {
        // A single group places the three squares side by side at x offsets -14, -4 and 6.
        return model(2, new int[] {0, 0, 8, 8, 8, 0, 8, 8, 16, 0, 8, 8}, new int[][] {{0, 0, -14, -4, 1, 0, -4, -4, 2, 0, 6, -4}}, NONE, NONE, (an, f) -> 0);
    }
    /** effects: 0 cutscene icon, 1 puff, 2 spark, 3 cursor (anim 6) */
    static byte[] miscModel() throws IOException {
        // Anim 6 shows group 3 on every frame. Other anims show group 1 on frames 0-3 and group 2
        // on frames 4-7; frame 5 gives 2 << 6 = 128.
        return model(3, new int[] {0, 0, 24, 16, 24, 0, 6, 6, 30, 0, 4, 4, 34, 0, 8, 8}, new int[][] {{0, 0, -12, -8}, {1, 0, -3, -6}, {2, 0, -2, -4}, {3, 0, -4, -8}},
                new int[] {-4, -8, 4, 0}, NONE, (an, f) -> (an == 6 ? 3 : 1 + (f >> 2)) << 6);
    }
    /** items: anim n shows part n: 0 gem, 1 level-end door, 2 checkpoint flag, 3 nothing (cutscene trigger) */
    static byte[] itemsModel() throws IOException {
        // Anims repeat every four, so anim 5 shows group 1, the door, and anim 3 shows the empty
        // group.
        return model(5, new int[] {0, 0, 8, 8, 8, 0, 24, 40, 0, 8, 8, 32}, new int[][] {{0, 0, -4, -12}, {1, 0, -12, -40}, {2, 0, -4, -32}, {}},
                new int[] {-8, -16, 8, 0}, NONE, (an, f) -> (an & 3) << 6);
    }

    /** platforms: anim n shows part n and has body box n: 0 bar, 1 pole, 2 ride handle */
    static byte[] platformsModel() throws IOException {
        // Each anim shows group an & 3 with body box an & 3; for example, anim 1 is the pole with
        // body box -3, -120, 3, 0.
        return model(6, new int[] {0, 0, 64, 6, 0, 6, 6, 114, 8, 6, 16, 6}, new int[][] {{0, 0, -32, -6}, {1, 0, -3, -120}, {2, 0, -8, -6}},
                new int[] {-32, -6, 32, 0, -3, -120, 3, 0, -8, -6, 8, 0}, NONE, (an, f) -> (an & 3) << 6 | an & 3);
    }

    // ---- font: RLE frames (index shift 4), one size pair and one length byte per frame. Set 0 draws glyph g at
    // frame g, set 1 at 125 + g (and measures it at 137 + g), so every frame has one width; GameCanvas.drawTextLine
    // draws these characters at fixed frames: set 0 ('#', '~', '$' and accents) in ink 1, then set 1 in ink 2.
    static final int[] FIX_AT = {122, 123, 124, 241, 81, 82, 84, 85, 86, 88, 90, 92, 94, 95, 98, 100, 103, 105, 106, 107, 113, 114, 115,
        246, 206, 207, 209, 212, 213, 215, 217, 218, 219, 220, 222, 223, 225, 226, 228, 230, 231, 232, 238, 239, 240, 237};
    /**
     * Character i replaces chars[FIX_AT[i]], so FIX must have at least as many characters as
     * FIX_AT has entries.
     */
    static final String FIX = "\u2261><3\u00e0\u00e1\u00e3\u00e4\u00e9\u00ea\u00ed\u00f2\u00f4\u00f5\u00fa\u00fc\u00dc\u00a1\u00bf\u00e7\u00c3\u00f1\u00c7"
        + "3\u00e0\u00e1\u00e3\u00e9\u00ea\u00ed\u00f2\u00f3\u00f4\u00f5\u00f9\u00fa\u00dc\u00e4\u00fc\u00a1\u00bf\u00e7\u00c3\u00f1\u00c7\u00d3";
    static byte[] font() throws IOException {
        // Two frames are made per glyph: set 0 first, then set 1.
        int n = 2 * GLYPHS.length();
        char[] chars = new char[n];
        // Below 125, frame f draws GLYPHS[f]. From 125 up the string restarts, so frame 125+g
        // draws glyph g.
        for (int f = 0; f < n; f++) chars[f] = GLYPHS.charAt(f < 125 ? f : (f - 125) % GLYPHS.length());
        // These replacements run after the wrap and override it at the listed frames.
        for (int i = 0; i < FIX_AT.length; i++) chars[FIX_AT[i]] = FIX.charAt(i);
        java.awt.Font awt = new java.awt.Font("DejaVu Sans Mono", java.awt.Font.BOLD, 10);
        java.awt.FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);
        // Every frame is as wide as 'm' and 13 pixels high, and text is drawn on a baseline 3
        // pixels above the bottom.
        int w = fm.charWidth('m'), h = 13;
        ByteArrayOutputStream pix = new ByteArrayOutputStream();
        byte[] sizes = new byte[n * 2], lens = new byte[n];
        for (int f = 0; f < n; f++) {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = im.createGraphics();
            g.setFont(awt);
            g.drawString(String.valueOf(chars[f]), 0, h - 3);
            // Ink 1 is used for set 0 and for frame 241, ink 2 for every other frame. start marks
            // where this frame's runs begin.
            int col = f < 125 || f == 241 ? 1 : 2, start = pix.size();
            int[] px = im.getRGB(0, 0, w, h, null, 0, w);
            // Pixels with alpha above 127 become the ink index; all others become 0.
            for (int i = 0; i < px.length; i++) px[i] = px[i] >>> 24 > 127 ? col : 0;
            for (int i = 0, run; i < px.length; i += run) {
                for (run = 1; run < 16 && i + run < px.length && px[i + run] == px[i]; run++) {}
                // Each byte holds run length minus one in the high nibble and the index in the low
                // nibble, so five ink-2 pixels give 0x42. Runs continue across rows because the
                // frame is one flat array.
                pix.write((run - 1) << 4 | px[i]);
            }
            sizes[2 * f] = (byte) w;
            sizes[2 * f + 1] = (byte) h;
            // The length is stored in one byte, so a frame's runs must total fewer than 256 bytes.
            lens[f] = (byte) (pix.size() - start);
        }
        byte[] data = pix.toByteArray();
        return bytes(o -> {
            o.writeInt(0x80000);
            o.write(4);
            o.writeInt(data.length);
            o.write(1);
            o.write(3);
            o.writeShort(0);
            o.writeShort(0xffff);
            o.writeShort(0xffe4);
            o.write(data);
            // Frame k's runs start at the sum of lens[0..k-1] within the data.
            o.writeShort(n);
            o.write(sizes);
            o.write(lens);
        });
    }

    // ---- constants: counts, level masks, per-type tables, atan/sin/cos in 4.12
    static byte[] consts() throws IOException {
        return bytes(o -> {
            o.write(7);
            o.write(4);
            // The level count comes first, then one id byte per level, then one int per level:
            // 0x70 for level 1 and 0x30 for the others.
            o.write(LEVELS);
            for (int l = 0; l < LEVELS; l++) o.write(l);
            for (int l = 0; l < LEVELS; l++) o.writeInt(l == 1 ? 0x70 : 0x30);
            o.write(TYPES);
            byte[] ids = new byte[TYPES], info = new byte[TYPES], flags = new byte[TYPES];
            for (int t = 0; t < TYPES; t++) {
                ids[t] = (byte) (t < TYPE_SPRITE.length ? TYPE_SPRITE[t] : 3);
                // Types 1-4 get info 20; all others get 0.
                info[t] = (byte) (t >= 1 && t <= 4 ? 20 : 0);
                // For example, the player types 0 and 8 get 0x10, the enemies 0x11, types 5..7 get
                // 2..4, type 12 gets 5, and the platform types get 7.
                flags[t] = (byte) (t == 0 || t == 8 ? 0x10 : t <= 4 ? 0x11 : t <= 7 ? t - 3 : t == 12 ? 5 : t == 14 || t == 22 || t == 32 ? 6 : t >= 25 && t <= 27 ? 7 : 0);
            }
            ids[36] = 3;
            // Platform types 25-27 point at model 6, the platforms model, which lies past the
            // TYPE_SPRITE values.
            ids[25] = ids[26] = ids[27] = 6;
            o.write(ids);
            o.write(info);
            o.write(flags);
            // Steps are pi/128, so tan runs 33 entries from 0 to 45 degrees, and sin and cos run
            // 65 entries from 0 to 90 degrees, all scaled by 4096. tan at i 32 and sin at i 64 are
            // both 4096.
            for (int i = 0; i <= 32; i++) o.writeShort((int) Math.round(Math.tan(i * Math.PI / 128) * 4096));
            for (int i = 0; i <= 64; i++) o.writeShort((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
            for (int i = 0; i <= 64; i++) o.writeShort((int) Math.round(Math.cos(i * Math.PI / 128) * 4096));
        });
    }

    // ---- maps: 4 layers of 48 x 20 tiles; layer 2 is collision (3 solid, -1 empty), layer 3 unused (-1)
    static final int MW = 48, MH = 20;
    /**
     * The rectangles are inclusive tile boxes x0, y0, x1, y1. Each level starts with floor rows
     * 18-19 and wall columns 0 and 47, then its own blocks.
     */
    static final int[][] SOLIDS = {
        {0, 18, 47, 19, 0, 0, 0, 19, 47, 0, 47, 19, 22, 16, 25, 17, 26, 13, 29, 17, 30, 10, 32, 17},
        {0, 18, 47, 19, 0, 0, 0, 19, 47, 0, 47, 19, 12, 16, 15, 17, 24, 14, 27, 17, 36, 16, 39, 17},
        {0, 18, 47, 19, 0, 0, 0, 19, 47, 0, 47, 19, 20, 15, 24, 17}};
    static boolean solid(int l, int x, int y) {
        int[] s = SOLIDS[l];
        // The boxes are searched in order, and the first one containing the tile makes it solid.
        for (int i = 0; i < s.length; i += 4) if (x >= s[i] && x <= s[i + 2] && y >= s[i + 1] && y <= s[i + 3]) return true;
        return false;
    }
    static byte[] map(int l) throws IOException {
        return bytes(o -> {
            o.write(0);
            // The 4 is the number of layers the loop below writes.
            o.write(4);
            for (int layer = 0; layer < 4; layer++) {
                // Layers 1 and 2 take tile sets as in main; layers 0, 2 and 3 get 2*(l & 1).
                o.write(layer == 1 ? 2 * (l & 1) + 1 : 2 * (l & 1));
                o.writeShort(MW);
                o.writeShort(MH);
                o.write(new byte[12]);
                for (int y = 0; y < MH; y++)
                    for (int x = 0; x < MW; x++) {
                        boolean s = solid(l, x, y);
                        // Layer 0 is a checkerboard of tiles 0 and 1. In layer 1, a solid tile is
                        // 1 when the tile above is open and 0 otherwise, and open tiles are 127.
                        // Layer 2 is 3 where solid, and -1 (0xFF) elsewhere and in all of layer 3.
                        // For example, at level 0, tile 22,16 gets 1 and tile 22,17 gets 0.
                        o.write(layer == 0 ? (x + y) & 1 : layer == 1 ? s ? y > 0 && !solid(l, x, y - 1) ? 1 : 0 : 127 : layer == 2 && s ? 3 : -1);
                    }
            }
        });
    }
    static byte[] tiles(boolean fore, int c) throws IOException {
        // The foreground set is 48x16 with alpha. The background set is 32x16 without alpha and
        // uses c itself as index 0.
        Img m = fore ? new Img(48, 16, 2, true, 0, c, shade(c, 3), 0x40a040).fill(0, 0, 32, 16, 1).fill(0, 15, 32, 1, 2).fill(15, 0, 1, 16, 2).fill(31, 0, 1, 16, 2)
                .fill(16, 0, 16, 4, 3).fill(32, 0, 16, 16, 2)
                : new Img(32, 16, 2, false, c, shade(c, 3), shade(c, 1), 0).fill(0, 15, 32, 1, 1).fill(0, 0, 1, 15, 2).fill(16, 7, 16, 1, 1);
        // Each tile set is the packed image after 8 zero bytes.
        return cat(new byte[8], pack(m));
    }

    // ---- level objects: def = extra count byte (4) + 14 shorts:
    // 0 type, 1 flags (1 facing left, 4 always spawned, 8 drawn), 2 x, 3 y (feet, px), 4 anim, 5 health,
    // 6..9 area left, top, right, bottom (px), 10 cutscene focus mode, 11..13 0. Triples: type, x, y.
    static final int[][] DEFS = {
        {0, 56, 288, 5, 136, 288, 7, 180, 288, 1, 232, 288, 5, 456, 208, 12, 580, 288, 1, 616, 288, 6, 712, 288},
        {0, 56, 288, 27, 80, 230, 26, 116, 250, 25, 160, 230, 5, 200, 256, 7, 250, 288, 1, 300, 288, 5, 420, 224, 12, 560, 288, 6, 700, 288},
        {0, 56, 288, 1, 240, 288, 7, 300, 288, 5, 352, 240, 1, 520, 288, 12, 600, 288, 6, 712, 288}};
    static byte[] level(int l) throws IOException {
        int[] d = DEFS[l];
        int n = d.length / 3;
        return bytes(o -> {
            o.writeInt(0);
            o.writeShort(20);
            o.writeShort(45);
            o.writeShort(n);
            // n * 28 is the size of the shorts alone (14 shorts of 2 bytes); the count byte before
            // each definition is not included. Level 0 has 8 objects, giving 224.
            o.writeShort(n * 28);
            int trigger = 0;
            for (int i = 0; i < n; i++) {
                // hw is half the area's width: 64 for type 1, 32 for the bar platform and 16
                // otherwise. The area spans x ± hw and from 48 pixels above the feet down to them.
                int t = d[3 * i], x = d[3 * i + 1], y = d[3 * i + 2], hw = t == 1 ? 64 : t == 25 ? 32 : 16;
                // This keeps the index of the last type-12 object, or 0 if the level has none.
                trigger = t == 12 ? i : trigger;
                o.write(4);
                // Flags are 12 (spawned and drawn) for the player, 9 for type 1 and type 27, 0 for
                // type 12 and 8 otherwise. The anim for types 5, 6, 7 and 12 comes out as 0, 1, 2
                // and 3 (12-5-4), which matches the items parts. For example, level 0's type 1 at
                // 232, 288 gets health 20 and area 168, 240, 296, 288.
                for (int v : new int[] {t, t == 0 ? 12 : t == 1 || t == 27 ? 9 : t == 12 ? 0 : 8, x, y, t < 5 ? 0 : t >= 25 ? t - 25 : t - 5 - t / 12 * 4, t == 0 ? 60 : t == 1 ? 20 : 0,
                        x - hw, y - 48, x + hw, y, 0, 0, 0, 0}) o.writeShort(v);
            }
            o.writeShort(0);
            o.write(1);
            o.writeShort(40);
            o.write(1);
            // This is the cutscene trigger index found above.
            o.writeShort(trigger);
            o.write(2);
            o.write(new byte[] {0, 1, 0, -1, 0, 0, 0, 0, 0, 36, 0, -1, 0, 0, 0, -2});
            o.write(l + 1);
            // Level l is written for levels 0 and 1, and -1 (0xFF) for the last level.
            o.write(l < 2 ? l : -1);
        });
    }
    static byte[] story(int textEntry, int... pairs) throws IOException {
        return bytes(o -> {
            o.write(textEntry);
            // For story(1, 1, 1, 2, 2, 1, 3), this writes text entry 1, count 3, then the pairs
            // 1,1 2,2 1,3.
            o.writeShort(pairs.length / 2);
            for (int p : pairs) o.write(p);
        });
    }

    // ---- sounds: format-0 MIDI files; 0..6 music, 7..11 effects
    static List<byte[]> sounds() throws IOException {
        List<byte[]> out = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            // Sounds 0..6 get 8 notes of 48 ticks on program 0, and 7..11 get 2 notes of 12 ticks
            // on program 80. The base pitch is 48 + 3k.
            int s = k, notes = s <= 6 ? 8 : 2, base = 48 + s * 3, len = s <= 6 ? 48 : 12;
            byte[] trk = bytes(o -> {
                o.write(new byte[] {0, (byte) 0xc0, (byte) (s <= 6 ? 0 : 80)});
                for (int i = 0; i < notes; i++) {
                    // (i*5) % 12 steps the pitch through 0, 5, 10, 3, 8, 1, 6, 11 above base. The
                    // lengths 48 and 12 each fit a one-byte MIDI delta, and the next note-on has
                    // delta 0, so the notes follow each other directly.
                    o.write(new byte[] {0, (byte) 0x90, (byte) (base + i * 5 % 12), 100, (byte) len, (byte) 0x80, (byte) (base + i * 5 % 12), 0});
                }
                // The end-of-track meta event closes the track.
                o.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
            });
            out.add(bytes(o -> {
                o.writeBytes("MThd");
                o.writeInt(6);
                o.writeShort(0);
                o.writeShort(1);
                // Header fields: format 0, one track, 96 ticks per quarter note.
                o.writeShort(96);
                o.writeBytes("MTrk");
                o.writeInt(trk.length);
                o.write(trk);
            }));
        }
        return out;
    }

    // ---- texts: entry 0 the game's texts by id, entries 1..3 each level's (and story's) texts
    static byte[] texts() throws IOException {
        String[] game = {"Jugar demo", "Elegir nivel", "Desaf\u00edo", "Extras", "Cr\u00e9ditos", "Ayuda", "Salir", "Efectos",
            "M\u00fasica", "Continuar", "Men\u00fa principal", "Reiniciar nivel", "\u00bfReiniciar el nivel?", "Nivel completado",
            "Nivel bloqueado", "Modo normal", "Modo dif\u00edcil", "Sonido", "", "Elegir", "Aceptar", "Atr\u00e1s", "S\u00ed", "Cancelar",
            "No", "M\u00e1s", "Cambiar", "Saltar", "UNA DEMO DE PLATAFORMAS|PARA TEL\u00c9FONO M\u00d3VIL",
            "Corre, salta y trepa|hasta la salida", "\u00bfActivar el sonido?",
            "CR\u00c9DITOS||Demo de plataformas||VERSI\u00d3N 0|||Programa y datos|de ejemplo||Gracias por jugar",
            "Cargando...", "\u00bfSalir del juego?", "\u00bfVolver al men\u00fa?", "Has ca\u00eddo en combate",
            "\u00bfJugar el desaf\u00edo final?", "Pulsa S\u00ed para empezar",
            "\u00bfQuieres volver a intentarlo desde el \u00faltimo punto de control?", "Intentos",
            "No quedan intentos. El nivel empieza de nuevo.", "Pulsa una tecla", "Preparado...", "Puntos", "Nivel",
            "R\u00e9cord", "Resultados", "Reintentos", "Da\u00f1o", "Acciones", "Enemigos", "Gemas", "Tiempo", "Total",
            "Desaf\u00edo", "Enemigos", "Objetos", "Gemas", "Tiempo",
            "CONTROLES||4 y 6: correr|2: saltar|8: agacharse|5: golpear|Tecla izquierda:|pausa", "Controles", "Objetivo",
            "Combate", "OBJETIVO||Recoge las gemas|y llega a la salida|del nivel.||Cuidado con las|ca\u00eddas largas.", "P\u00e1gina",
            "COMBATE||Golpea a los|enemigos con 5|cuando est\u00e9n cerca.|Ellos tambi\u00e9n|te golpear\u00e1n.",
            "\u00a1Bien!", "\u00a1Gema!", "\u00a1Salida!", "\u00a1Agarre!", "\u00a1Derribo!", "\u00a1Empuje!", "\u00a1Golpe doble!"};
        // Entry 0 is the game texts by id; entries 1..3 hold the texts for each level in turn.
        String[][] entries = {game,
            {"Un guardia vigila la salida.", "El primer nivel ha terminado.", "M\u00e1s all\u00e1 esperan nuevos peligros.", "Sigue adelante."},
            {"La salida est\u00e1 cerca.", "Has llegado lejos.", "La \u00faltima prueba te espera."}, {"\u00a1\u00daltimo esfuerzo!"}};
        List<byte[]> list = new ArrayList<>();
        // Each entry is a short count followed by writeUTF strings with 2-byte lengths, so the
        // empty string at id 18 takes just its zero length.
        for (String[] e : entries) list.add(bytes(o -> { o.writeShort(e.length); for (String s : e) o.writeUTF(s); }));
        return index(list);
    }
}
