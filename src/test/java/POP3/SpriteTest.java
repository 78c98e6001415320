/*
 * Installs a tiny SpriteModel, two object defs and a collision layer directly in GameCanvas's
 * static fields, then drives Sprite's methods by hand instead of through the game loop. setUp
 * builds the model and map once. freshLevel rebuilds the defs, resets the object pool and respawns
 * the player before each test, because tests move, flag and remove objects. tearDown sets state 1
 * so a later class reloads the real data.
 */
package POP3;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite's rules on a small made-up model and map: the model's anims have 2 frames with the
 * body box (-8, -32, 8, 0); anim 5 walks 2 px a frame. The map (20 x 10 tiles) has a floor from
 * y 128 with a gap at tiles 10 and 11, a wall at tile 5 from y 96, and a hazard at tile 15, 7.
 */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class SpriteTest {
    /**
     * Def indices into objectDefOffsets and objectSlots.
     */
    static final int PLAYER = 0, ENEMY = 1;

    @BeforeClass
    public static void setUp() throws Exception {
        support.EmulatorTest.startSuite();
        GameCanvas.paintLock = true;
        SpriteModel m = new SpriteModel();
        m.groupParts = new short[132][];
        m.groupCounts = new byte[132];
        m.groupFlags = new byte[132];
        for (int a = 0; a < 132; a++) {
            m.groupParts[a] = new short[] {1, 1 | 1 << 6};
            m.groupCounts[a] = 2;
        }
        m.groupFlags[5] = 1;
        m.groupFlags[15] = 2;
        m.groupOffsets = new short[] {0, 0, 0, 0, -8, -32, 8, 0, -8, -32, 8, 0};
        m.strikeBoxes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, -24, 30, -8};
        m.motions = new byte[] {0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 32};
        m.partIds = new byte[] {0, 0, 12, 0};
        GameCanvas.sprites = new SpriteModel[] {m};
        // Every per-type table gets 45 entries, so type 14 used by the dust spawn is in range.
        GameCanvas.spriteIds = new byte[45];
        GameCanvas.spriteInfo = new byte[45];
        GameCanvas.spriteFlags = new byte[45];
        byte[] kinds = {0x10, 0x11};
        System.arraycopy(kinds, 0, GameCanvas.spriteFlags, 0, kinds.length);
        // Type 14 needs its own flags for the dust spawned in poolLinksSpawnsAndReleases.
        GameCanvas.spriteFlags[14] = 6;
        byte[] tiles = new byte[200];
        for (int x = 0; x < 20; x++) {
            // The tiles are row-major and 20 wide. Row 8 (indices 160 to 179) is the floor, and
            // with 16 px tiles its top is y 8 * 16 = 128.
            tiles[160 + x] = (byte) (x == 10 || x == 11 ? 0 : 10);
        }
        // Indices 125 and 145 are column 5 in rows 6 and 7, so the wall spans y 96 to 127. Index
        // 155 is column 15, row 7.
        tiles[125] = tiles[145] = 10;
        tiles[155] = 1;
        GameCanvas.layerWidths = new int[] {20, 20, 20};
        GameCanvas.layerHeights = new int[] {10, 10, 10};
        // Only layer 2 holds tiles, so all collision is read from it.
        GameCanvas.layerTiles = new byte[][] {null, null, tiles};
        GameCanvas.level = 0;
        // A fixed seed makes any random choice repeat from run to run.
        GameCanvas.random = new java.util.Random(1);
    }

    @AfterClass
    public static void tearDown() {
        GameCanvas.state = 1;
        GameCanvas.paintLock = false;
    }

    @Before
    public void freshLevel() throws Exception {
        // type, flags, x, y, anim, health, area, extra
        int[][] defs = {{0, 12, 40, 127, 0, 60}, {1, 9, 60, 127, 0, 20}};
        GameCanvas.objectDefCount = defs.length;
        // Each def record is 11 shorts; the loop fills only the first 6, and the rest stay 0.
        GameCanvas.objectDefs = new short[defs.length * 11];
        GameCanvas.objectDefOffsets = new short[defs.length];
        GameCanvas.objectSlots = new short[defs.length];
        for (int d = 0; d < defs.length; d++) {
            GameCanvas.objectDefOffsets[d] = (short) (d * 11);
            // -1 marks a def with no live object in the pool.
            GameCanvas.objectSlots[d] = -1;
            for (int i = 0; i < 6; i++) {
                GameCanvas.objectDefs[d * 11 + i] = (short) defs[d][i];
            }
        }
        GameCanvas.playerDef = PLAYER;
        // With no cutscene running, removeObject releases any object (see
        // poolLinksSpawnsAndReleases).
        GameCanvas.cutscene = -1;
        GameScreen.cooldown = 0;
        Method reset = GameCanvas.class.getDeclaredMethod("resetObjects");
        reset.setAccessible(true);
        // The pool must be reset before spawning so that the player gets slot 0.
        reset.invoke(null);
        GameCanvas.spawnObject(PLAYER, true);
        GameCanvas.player.activate();
        // hudEntity comes from Sprite.create with no def, which
        // defRecordTakesFieldWritesAndTheKeptFlags relies on.
        GameCanvas.hudEntity = Sprite.create(10, 1, 22272, 0, false);
    }

    static Sprite spawn(int def) {
        Sprite s = GameCanvas.spawnObject(def, false);
        // spawnObject can return null, and only a real sprite is activated.
        if (s != null) {
            s.activate();
        }
        return s;
    }

    static void tick(Sprite s) {
        // preUpdate comes before update, as in a game frame.
        s.preUpdate();
        s.update();
    }

    @Test
    public void defRecordTakesFieldWritesAndTheKeptFlags() {
        Sprite enemy = spawn(ENEMY);
        enemy.setAttr((short) 16394, 3);
        // The write goes to field 10 of the enemy's def record at offset 1 * 11.
        assertEquals(3, GameCanvas.objectDefs[ENEMY * 11 + 10]);
        // Leaving the view keeps only the low byte in the def record.
        enemy.setFlag(1073743872);
        enemy.turnAround();
        GameCanvas.removeObject(enemy.slot).deactivate();
        // The enemy's def flags go from 9 to 8 after the flag, turn and removal.
        assertEquals(8, GameCanvas.objectDefs[ENEMY * 11 + 1]);
        // Sprites with no def read 0 and ignore def writes, as saveCheckpoint needs.
        GameCanvas.hudEntity.setAttr((short) 16385, 5);
        assertEquals(0, GameCanvas.hudEntity.getAttr((short) 16385));
    }

    @Test
    public void animationsLoopOrHoldAndDriveMotion() {
        Sprite s = spawn(ENEMY);
        s.setAnimation(0);
        s.advanceFrame();
        assertFalse(s.hasFlag(1207959552));
        s.advanceFrame();
        // Anim 0 has two frames, so the second advance reports the end and wraps back to frame 0.
        assertTrue(s.hasFlag(1207959552) && s.frame == 0);
        s.advanceFrame();
        assertFalse(s.hasFlag(1207959552));
        s.setFlag(1140850688);
        s.setAnimation(0);
        s.advanceFrame();
        s.advanceFrame();
        s.advanceFrame();
        // With that flag set, the anim holds on its last frame: three advances leave frame 1.
        assertTrue(s.hasFlag(1207959552) && s.frame == 1);
        // Frame 1 shows part 1, whose x shift is 12; configure moves by it, mirrored.
        s.configure(5, (short) 8214, (short) -1);
        // The enemy starts at x 60 and moves by the part's 12, mirrored, giving 60 - 12 = 48.
        assertEquals(48, s.x >> 8);
        // -512 is 2 px a frame in 8.8 fixed point (2 << 8), pointing left.
        assertEquals(-512, s.velX);
        s.clearFlag(1107296256);
        s.setAnimation(15);
        // With the flag cleared, switching to anim 15 leaves the velocity unchanged.
        assertEquals(-512, s.velX);
        s.setFlag(1107296256);
        s.setAnimation(15);
        assertEquals(512, s.accelY);
    }

    @Test
    public void tileContactsAndMoves() {
        Sprite p = GameCanvas.player;
        GameCanvas.setCollider(p);
        p.setAnimation(1);
        p.faceDirection(1);
        int[][] spots = {{40, 127}, {72, 127}, {164, 127}, {72, 118}, {240, 127}};
        String[] expected = {"G", "GW", "GLE", "WH", "GZ"};
        for (int i = 0; i < spots.length; i++) {
            p.x = spots[i][0] << 8;
            p.y = spots[i][1] << 8;
            Sprite.setArea(p.getBounds(1, Sprite.boundsRect), 2, 0);
            String got = (Sprite.onGround ? "G" : "") + (Sprite.touchingWall ? "W" : "") + (Sprite.canVault ? "V" : "")
                    + (Sprite.ledgeFound ? "L" : "") + (Sprite.onEdge ? "E" : "") + (Sprite.hangFound ? "H" : "")
                    + (Sprite.inHazard ? "Z" : "") + (Sprite.blockedAbove ? "A" : "");
            // The spots trace as follows: 40 rests on the floor; 72 touches the wall at x 80; 164
            // is next to the gap at x 160; 72 at y 118 meets the wall's face and its top; 240 lies
            // over the hazard tile at x 240 to 255.
            assertEquals(expected[i], got);
        }
        // The hang point is one pixel above the wall's top, 96 - 1 = 95.
        assertEquals(95 << 8, Sprite.hangY);
        p.x = 164 << 8;
        p.y = 127 << 8;
        p.turnAround();
        Sprite.setArea(p.getBounds(1, Sprite.boundsRect), 2, 0);
        // Facing left at x 164, the ledge is found at the gap's edge, x 160, with facing -1.
        assertTrue(Sprite.ledgeFound && !Sprite.onEdge && Sprite.ledgeFacing == -1 && Sprite.ledgeX == 160 << 8);
        // Sunk feet are pushed up above the tile; a 100 px fall stops on the floor.
        p.x = 40 << 8;
        p.y = 133 << 8;
        assertEquals(0, GameCanvas.resolveCollision(0));
        // Feet 6 px inside the floor (y 133) are pushed up to y 127, just above the top at 128.
        assertEquals(127 << 8, p.y);
        p.y = 64 << 8;
        p.moveBy(0, 100 << 8);
        // A fall from 64 to 164 stops at 127.
        assertEquals(127 << 8, p.y);
        p.moveBy(20 << 8, 0);
        assertEquals(60 << 8, p.x);
        p.x = 56 << 8;
        p.moveBy(30 << 8, 0);
        // A 30 px move from 56 stops at 72, the wall's x 80 minus the body's half-width of 8.
        assertEquals(72 << 8, p.x);
    }

    @Test
    public void poolLinksSpawnsAndReleases() {
        assertEquals(0, GameCanvas.player.slot);
        // After resetObjects the player takes slot 0 and the cursor takes slot 1.
        assertEquals(1, GameScreen.cursorSprite.slot);
        int active = GameCanvas.activeCount;
        Sprite dust = GameCanvas.player.spawn(14, 0, true, 24 << 8, 0);
        // The dust appears 24 px from the player, at 40 - 24 = 16.
        assertEquals(16, dust.x >> 8);
        assertTrue(dust.hasFlag(-2147483640) && !GameCanvas.hudEntity.hasFlag(-2147483640));
        assertEquals(active + 1, GameCanvas.activeCount);
        tick(dust);
        tick(dust);
        // After two ticks the dust's two frames are done, and it has left the active list.
        assertEquals(active, GameCanvas.activeCount);
        Sprite actor = spawn(ENEMY);
        actor.cutsceneIndex = 0;
        GameCanvas.cutscene = 0;
        // An object that belongs to the running cutscene is not released.
        assertNull(GameCanvas.removeObject(actor.slot));
        GameCanvas.cutscene = -1;
        assertSame(actor, GameCanvas.removeObject(actor.slot));
    }
}
