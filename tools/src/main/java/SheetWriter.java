import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the sprite sheet format app.sprite.SpriteSheet.parse reads (little-endian 16-bit words).
 * Usage:
 *   byte[] px = SheetWriter.rect(w, h, 1);                        // w*h colour indices
 *   byte[] s = SheetWriter.sheet(SheetWriter.RLE, new int[][] {{0x00000000, 0xFFFF0000}},
 *       new int[][] {{w, h, xOff, yOff}}, new byte[][] {px}, entries, links);
 *   // entries: 4 ints per animation entry {frame, 0, flags(0x40/0x80/0xC0), 0}, or null
 *   // links: flat shorts, SpriteSheet.setFrame(a, f) starts at entry links[a + 1], or null
 *   byte[] f = SheetWriter.font(new Font("DejaVu Sans", Font.BOLD, 11), 0xFFFFFFFF, 1);
 *   SheetWriter.save("src/main/resources/X", s);   byte[] m = SheetWriter.midi(80, notes, 240);
 * Palettes are ARGB8888 and stored as ARGB4444; 8-bit and 1/2/4-bit frames pack indices row-major.
 */
public final class SheetWriter {
    public static final int BPP1 = 512, BPP2 = 1024, BPP4 = 5632, BPP8 = 22018, RLE = 9985;

    /** Writes the third demo's sheet and sound. */
    public static void main(String[] a) throws Exception {
        int[] colours = {0x00000000, 0xFFFF4040, 0xFF40C040, 0xFF4060FF, 0xFFFFD020};
        int[][] info = new int[4][];
        byte[][] px = new byte[4][];
        for (int f = 0; f < 4; f++) {
            info[f] = new int[] {32, 32, 0, 0};
            px[f] = f % 2 == 0 ? rect(32, 32, f + 1) : oval(32, 32, f + 1);
        }
        save("src/main/resources/BBD0.bsprite", sheet(RLE, new int[][] {colours}, info, px, null, null));
        save("src/main/resources/BBD0.mid", midi(80, new int[] {72, 76, 79, 84}, 240));
    }

    public static byte[] sheet(int format, int[][] palettes, int[][] info, byte[][] pixels, int[] entries, int[] links) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        word(o, format);
        word(o, 0);
        o.write(palettes.length);
        o.write(palettes[0].length);
        for (int[] p : palettes) {
            for (int c : p) {
                word(o, (c >>> 16 & 0xF000) | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF));
            }
        }
        word(o, info.length);
        for (int[] i : info) {
            for (int b : i) {
                o.write(b);
            }
        }
        for (byte[] p : pixels) {
            byte[] d = pack(format, p);
            word(o, d.length);
            o.write(d, 0, d.length);
        }
        word(o, entries == null ? 0 : entries.length / 4);
        for (int i = 0; entries != null && i < entries.length; i++) {
            o.write(entries[i]);
        }
        int n = links == null ? 0 : (links.length + 1) / 2;
        word(o, n);
        for (int i = 0; i < n * 2; i++) {
            word(o, i < links.length ? links[i] : 0);
        }
        return o.toByteArray();
    }

    /** Encodes colour indices in one of the pixel formats. */
    public static byte[] pack(int format, byte[] idx) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (format == RLE) {
            for (int i = 0; i < idx.length;) {
                int run = 1;
                while (i + run < idx.length && idx[i + run] == idx[i] && run < 127) {
                    run++;
                }
                if (run == 1 && (idx[i] & 0xff) < 128) {
                    o.write(idx[i]);
                } else {
                    o.write(128 + run);
                    o.write(idx[i]);
                }
                i += run;
            }
            return o.toByteArray();
        }
        int bits = format == BPP1 ? 1 : format == BPP2 ? 2 : format == BPP4 ? 4 : 8;
        int per = 8 / bits;
        for (int i = 0; i < idx.length; i += per) {
            int b = 0;
            for (int k = 0; k < per; k++) {
                b |= (i + k < idx.length ? idx[i + k] & ((1 << bits) - 1) : 0) << (8 - bits * (k + 1));
            }
            o.write(b);
        }
        return o.toByteArray();
    }

    public static byte[] rect(int w, int h, int colour) {
        byte[] p = new byte[w * h];
        java.util.Arrays.fill(p, (byte) colour);
        return p;
    }

    public static byte[] oval(int w, int h, int colour) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = (x + 0.5) / w - 0.5, dy = (y + 0.5) / h - 0.5;
                p[y * w + x] = (byte) (dx * dx + dy * dy <= 0.25 ? colour : 0);
            }
        }
        return p;
    }

    /** The glyph of each text frame: frame n is character n + 32, then the Spanish letters. */
    public static final String GLYPHS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00d3\u00cd\u00c9\u00da\u00d1\u00a1\u00bf";

    /**
     * A 1-bit text sheet SpriteSheet.drawText reads: glyphs in colour index 1 (ink), frame 0's
     * width is the space, its x offset the letter spacing, its height the line height.
     */
    public static byte[] font(Font font, int ink, int spacing) {
        return font(font, new int[] {ink}, spacing, GLYPHS);
    }

    /** The same with one palette {0, ink} per ink and only the given glyphs, in their order. */
    public static byte[] font(Font font, int[] inks, int spacing, String glyphs) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics m = probe.createGraphics().getFontMetrics(font);
        int h = m.getAscent() + m.getDescent();
        int n = glyphs.length();
        int[][] info = new int[n][];
        byte[][] px = new byte[n][];
        for (int f = 0; f < n; f++) {
            int w = Math.max(1, m.charWidth(glyphs.charAt(f)));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.drawString(String.valueOf(glyphs.charAt(f)), 0, m.getAscent());
            px[f] = new byte[w * h];
            for (int i = 0; i < w * h; i++) {
                px[f][i] = (byte) ((img.getRGB(i % w, i / w) >>> 24) > 127 ? 1 : 0);
            }
            info[f] = new int[] {w, h, f == 0 ? spacing : 0, 0};
        }
        int[][] pal = new int[inks.length][];
        for (int i = 0; i < inks.length; i++) {
            pal[i] = new int[] {0, inks[i]};
        }
        return sheet(BPP1, pal, info, px, null, null);
    }

    /** A one-track MIDI file playing the notes one after another on one instrument. */
    public static byte[] midi(int program, int[] notes, int ticks) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0xC0);
        t.write(program);
        for (int n : notes) {
            t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100});
            varLen(t, ticks);
            t.writeBytes(new byte[] {(byte) 0x80, (byte) n, 0});
        }
        t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) 240, 'M', 'T', 'r', 'k'});
        int len = t.size();
        o.writeBytes(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
        o.writeBytes(t.toByteArray());
        return o.toByteArray();
    }

    static void varLen(ByteArrayOutputStream o, int v) {
        if (v > 127) {
            o.write(0x80 | v >> 7);
        }
        o.write(v & 0x7F);
    }

    static void word(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    public static void save(String path, byte[] b) throws Exception {
        Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
        Files.write(Paths.get(path), b);
    }
}
