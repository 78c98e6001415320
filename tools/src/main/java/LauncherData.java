/*
 * Generates the launcher's resource files under src/main/resources: the packs d1 and d2 and two
 * solid PNG backgrounds. main collects the texts by id, picks the glyphs they need, builds a font
 * and sprite sheets with SheetWriter, and joins them with pack. DemoCanvas reads chunks by their
 * index, so chunk order matters: chunks 3 and 4 of d1 are the texts and their index, and chunk 2
 * of d2 is the tune. Carousel screens are composed on a 176x220 canvas and cut into a picture
 * frame and a band frame.
 */
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;

/** Writes the launcher's packs /d1 and /d2 (DemoCanvas.openResource layout) and its PNGs. */
public final class LauncherData {
    static final String OUT = "src/main/resources/";
    /**
     * Entry 0 is 0, fully transparent. The pixel values written below are indices into this list,
     * with 1 as opaque white.
     */
    static final int[] PAL = {0, 0xFFFFFFFF, 0xFFE08020, 0xFF3060C0, 0xFF30A040, 0xFFC03030, 0xFFF0D040, 0xFF102040};

    /**
     * Each entry is an id and its text. Ids left out stay empty, and every id must be below 53,
     * the size of the table.
     */
    static final String[][] TEXTS = {
        {"1", "¿Activar el sonido?"}, {"2", "Pulsa 5"}, {"3", "Pulsa 5 para comprar"},
        {"4", "Pulsa 5 para visitar"}, {"5", "Menú principal"}, {"6", "para jugar"},
        {"13", "Cargando..."}, {"18", "¿Te ha gustado?\nConsigue el juego\ncompleto"},
        {"19", "¡Enhorabuena!\nHas superado\nla demo"}, {"20", "Fin de la demo"},
        {"23", "Demo 1: plataformas"}, {"25", "Demo 3"}, {"27", "Demo 2"},
        {"28", "Más juegos\n\nDescubre otros\njuegos para\ntu móvil"},
        {"31", "Tienes"}, {"33", "Esta demo\ndura"},
        {"34", "segundos.\nCorre y salta\nhasta la salida."},
        {"36", "segundos.\nPrueba el\nsegundo juego."},
        {"38", "segundos\npara probar\nel tercer juego."},
        {"39", "Bienvenido\nElige una demo\ncon 4 y 6\ny pulsa 5"},
        {"42", "Salir"}, {"43", "Sí"}, {"44", "No"}, {"46", "Volver"}, {"49", "Volver"},
        {"50", "Créditos"}, {"51", "Créditos\n\nVersión "}, {"52", "\n\nGracias por jugar"},
    };

    public static void main(String[] a) throws Exception {
        String[] text = new String[53];
        java.util.Arrays.fill(text, "");
        // Glyphs are gathered from this seed plus the upper-case texts. Only characters that
        // SheetWriter.GLYPHS contains are kept, each once, in the order first met.
        StringBuilder used = new StringBuilder(" 0123456789.MÁS JUEGOS");
        for (String[] t : TEXTS) {
            text[Integer.parseInt(t[0])] = t[1];
            used.append(t[1].toUpperCase());
        }
        String glyphs = "";
        for (char c : used.toString().toCharArray()) {
            if (SheetWriter.GLYPHS.indexOf(c) >= 0 && glyphs.indexOf(c) < 0) {
                glyphs += c;
            }
        }
        byte[] map = new byte[SheetWriter.GLYPHS.length()];
        for (int k = 0; k < map.length; k++) {
            // map gives each GLYPHS character its frame in the font. A character the font lacks
            // gets indexOf -1, clamped to 0, the first glyph.
            map[k] = (byte) Math.max(0, glyphs.indexOf(SheetWriter.GLYPHS.charAt(k)));
        }
        ByteArrayOutputStream chars = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
        // The index starts with the count 53, then gives for each text the offset just past its
        // NUL in chars. Text 0 is empty, so its offset is 1; "¿Activar el sonido?" takes 20 UTF-8
        // bytes plus the NUL, so the next offset is 22.
        SheetWriter.word(index, text.length);
        for (String t : text) {
            chars.writeBytes(t.getBytes("UTF-8"));
            chars.write(0);
            SheetWriter.word(index, chars.size());
        }
        byte[] font = SheetWriter.font(new Font("DejaVu Sans Condensed", Font.BOLD, 10),
                new int[] {0xFFFFFFFF, 0xFFF0D040}, 1, glyphs);
        byte[] logo = sheet(new int[][] {{120, 60, 60, 30}}, new byte[][] {shape(120, 60, 2, 6)});
        byte[][] button = new byte[6][];
        int[][] buttonInfo = new int[6][];
        for (int s = 0; s < 6; s++) {
            // Button frames 0 to 2 are 80x16 bars in colours 4 to 6, frames 3 and 4 are empty, and
            // frame 5 is a 176x24 bar in colour 7.
            buttonInfo[s] = s < 3 ? new int[] {80, 16, 40, 8} : s == 5 ? new int[] {176, 24, 0, 0} : new int[] {0, 0, 0, 0};
            button[s] = s < 3 ? SheetWriter.rect(80, 16, 4 + s) : s == 5 ? SheetWriter.rect(176, 24, 7) : new byte[0];
        }
        // d1 chunk order: logo, map, font, texts, index, buttons, and an 8x8 square in colour 6.
        save("d1", pack(logo, map, font, chars.toByteArray(), index.toByteArray(), sheet(buttonInfo, button),
                sheet(new int[][] {{8, 8, 0, 0}}, new byte[][] {SheetWriter.rect(8, 8, 6)})));

        byte[] loading = sheet(new int[][] {{176, 46, 0, 0}, {176, 46, 0, 0}},
                new byte[][] {SheetWriter.rect(176, 46, 3), SheetWriter.rect(176, 46, 7)});
        int[][] info = new int[10][];
        byte[][] px = new byte[10][];
        for (int s = 0; s < 3; s++) {
            // the full picture of screen s, and the band under the arrows redrawn every frame
            byte[] screen = new byte[176 * 220];
            // A white (1) border from (10,29) to (165,188) frames the screen; the inside stays 0.
            for (int y = 29; y <= 188; y++) {
                for (int x = 10; x <= 165; x++) {
                    screen[y * 176 + x] = (byte) (x == 10 || x == 165 || y == 29 || y == 188 ? 1 : 0);
                }
            }
            // The back and front colours shift with s so each screen's picture differs: s = 0
            // gives back 2 and front 6, s = 1 gives back 3 and front 5.
            px[s * 2] = shape(140, 58, 2 + s, 6 - s);
            info[s * 2] = new int[] {140, 58, 70, 29};
            blit(screen, px[s * 2], 18, 81, 140);
            blit(screen, button[s], 48, 102, 80);
            // The band is rows 107 to 133 and columns 10 to 165 of the composed screen, 156x27, so
            // it holds whatever part of the picture and button lies there.
            info[s * 2 + 1] = new int[] {156, 27, 78, 3};
            px[s * 2 + 1] = new byte[156 * 27];
            for (int y = 0; y < 27; y++) {
                System.arraycopy(screen, (107 + y) * 176 + 10, px[s * 2 + 1], y * 156, 156);
            }
        }
        for (int f = 6; f < 10; f++) {
            info[f] = new int[] {16, 24, 0, 12};
            px[f] = new byte[16 * 24];
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 16; x++) {
                    // For frames 6 and 7, d = 16 - x shrinks to the right. At x = 0 the rows with
                    // abs(y - 12) * 4 / 3 < 16 are 1 to 23; at x = 15 only row 12 passes, so the
                    // tip points right. Frames 8 and 9 mirror this. Even frames are white, odd
                    // ones colour 6.
                    int d = f < 8 ? 16 - x : x + 1;
                    px[f][y * 16 + x] = (byte) (Math.abs(y - 12) * 4 / 3 < d ? (f % 2 == 0 ? 1 : 6) : 0);
                }
            }
        }
        byte[] title = SheetWriter.sheet(SheetWriter.RLE, new int[][] {PAL}, info, px,
                new int[] {6, 0, 0, 0, 6, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0},
                new int[] {0, 0, 4, 8});
        // d2 chunk order: the two loading frames, the title sheet, then the tune.
        save("d2", pack(loading, title, SheetWriter.midi(80, new int[] {72, 76, 79, 84, 79, 76, 72, 67}, 120)));
        png("BG.png", 176, 220, 0x203060);
        png("menu.png", 176, 6, 0x102040);
    }

    static byte[] sheet(int[][] info, byte[][] px) {
        return SheetWriter.sheet(SheetWriter.RLE, new int[][] {PAL}, info, px, null, null);
    }

    static byte[] shape(int w, int h, int back, int front) {
        // Every 0 left around the oval becomes back; with back at 2 or more, no pixel stays at the
        // transparent index 0.
        byte[] p = SheetWriter.oval(w, h, front);
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i] == 0 ? (byte) back : p[i];
        }
        return p;
    }

    static void blit(byte[] screen, byte[] px, int x, int y, int w) {
        // w must be px's row width. Nothing is clipped, and the screen is taken as 176 wide.
        for (int i = 0; i < px.length; i++) {
            screen[(y + i / w) * 176 + x + i % w] = px[i];
        }
    }

    /** 16-bit count of offsets, the offsets (32-bit, from the data start, one past the last), data. */
    static byte[] pack(byte[]... chunks) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        SheetWriter.word(o, chunks.length + 1);
        int at = 0;
        for (int i = 0; i <= chunks.length; i++) {
            SheetWriter.word(o, at);
            SheetWriter.word(o, at >> 16);
            at += i < chunks.length ? chunks[i].length : 0;
        }
        for (byte[] c : chunks) {
            o.writeBytes(c);
        }
        return o.toByteArray();
    }

    static void save(String name, byte[] b) throws Exception {
        SheetWriter.save(OUT + name, b);
    }

    static void png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            // Fills every pixel with the one colour.
            img.setRGB(i % w, i / w, rgb);
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }
}
