/*
 * Checks two links between GameScreen and GameCanvas by calling their private methods through
 * reflection. The first turns canvas key events into per-frame key state through updateKeys. The
 * second is updateCamera, which writes the camera target that GameCanvas holds.
 */
package POP3;

import static org.junit.Assert.*;
import static support.EmulatorTest.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;


/** The first demo's joined parts: the calls GameScreen makes into GameCanvas. */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class JoinTest {
    @BeforeClass
    public static void start() {
        startSuite();
    }

    /**
     * Only works for a declared method with no parameters; target is null for a static one.
     */
    static Object call(Class<?> type, Object target, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    public void keyEventsBecomeTheFrameKeyStateGameScreenReads() throws Exception {
        GameCanvas canvas = new GameCanvas();
        GameCanvas.resetKeys();
        // keyPressed only records the event, and nothing is visible until the next updateKeys.
        canvas.keyPressed(53);
        call(GameCanvas.class, null, "updateKeys");
        assertTrue(GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDown(16384) && GameCanvas.anyKeyPressed());
        assertEquals(16384, GameCanvas.lastPressed);
        call(GameCanvas.class, null, "updateKeys");
        // The pressed state lasts one frame, while down stays set as long as the key is held.
        assertTrue(!GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDown(16384));
        // a press and release between two frames: pressed on one frame, up on the next
        canvas.keyReleased(53);
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        call(GameCanvas.class, null, "updateKeys");
        assertFalse(GameCanvas.isKeyDown(16384));
        call(GameCanvas.class, null, "updateKeys");
        // The quick re-press is reported one frame late, as both pressed and doubled.
        assertTrue(GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDoubled(16384));
        call(GameCanvas.class, null, "updateKeys");
        // Both flags clear on the frame after that.
        assertFalse(GameCanvas.isKeyDown(16384) || GameCanvas.isKeyDoubled(16384));
    }

    @Test
    public void playerSetsTheCameraTargetFromItsOffsetOrBetweenNeighbours() throws Exception {
        GameScreen player = new GameScreen();
        player.x = 100 << 8;
        player.y = 200 << 8;
        GameScreen.cameraPlacement = 1549;
        GameScreen.cameraOverride = 0;
        GameScreen.leftNeighbour = new Sprite();
        GameScreen.leftNeighbour.x = 140 << 8;
        call(GameScreen.class, player, "updateCamera");
        // With a left neighbour at x 140 and the player at x 100, the X target is their midpoint,
        // (100 + 140) / 2 = 120.
        assertEquals(120, GameCanvas.cameraTargetX);
        assertEquals(140, GameCanvas.cameraTargetY);
        GameScreen.leftNeighbour = null;
        call(GameScreen.class, player, "updateCamera");
        // Without a neighbour, X comes from the player and cameraPlacement, giving 122.
        assertEquals(122, GameCanvas.cameraTargetX);
    }
}
