package POP3;

import static org.junit.Assert.*;
import static support.EmulatorTest.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;


/** The first demo's joined parts: the calls GameScreen makes into GameCanvas, and the demo's start and end. */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class JoinTest {
    @BeforeClass
    public static void start() {
        startSuite();
    }

    static Object call(Class<?> type, Object target, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void keyEventsBecomeTheFrameKeyStateGameScreenReads() throws Exception {
        GameCanvas canvas = new GameCanvas();
        GameCanvas.resetKeys();
        canvas.keyPressed(53);
        call(GameCanvas.class, null, "updateKeys");
        assertTrue(GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDown(16384) && GameCanvas.anyKeyPressed());
        assertEquals(16384, GameCanvas.lastPressed);
        call(GameCanvas.class, null, "updateKeys");
        assertTrue(!GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDown(16384));
        // a press and release between two frames: pressed on one frame, up on the next
        canvas.keyReleased(53);
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        call(GameCanvas.class, null, "updateKeys");
        assertFalse(GameCanvas.isKeyDown(16384));
        call(GameCanvas.class, null, "updateKeys");
        assertTrue(GameCanvas.isKeyPressed(16384) && GameCanvas.isKeyDoubled(16384));
        call(GameCanvas.class, null, "updateKeys");
        assertFalse(GameCanvas.isKeyDown(16384) || GameCanvas.isKeyDoubled(16384));
    }

    @Test
    public void playerSetsTheCameraTargetFromItsOffsetOrBetweenNeighbours() throws Exception {
        GameScreen player = new GameScreen();
        player.x = 100 << 8;
        player.y = 200 << 8;
        GameScreen.renderFlags = 1549;
        GameScreen.layerFlags = 0;
        GameScreen.southSprite = new Sprite();
        GameScreen.southSprite.x = 140 << 8;
        call(GameScreen.class, player, "updateCamera");
        assertEquals(120, GameCanvas.cameraTargetX);
        assertEquals(140, GameCanvas.cameraTargetY);
        GameCanvas.cameraLocked = true;
        call(GameScreen.class, player, "updateCamera");
        GameCanvas.cameraLocked = false;
        GameScreen.southSprite = null;
        assertEquals(122, GameCanvas.cameraTargetX);
    }

    @Test
    public void messageBarIsCancelledAndHintClosesAndOpensTheLetterbox() throws Exception {
        GameCanvas.showMessage(69);
        assertEquals(20, get(GameCanvas.class, null, "messageTimer"));
        GameCanvas.cancelCue();
        assertEquals(0, get(GameCanvas.class, null, "messageTimer"));

        Image image = Image.createImage(176, 220);
        GameCanvas.gfx = image.getGraphics();
        SpriteModel icon = new SpriteModel();
        icon.partStarts = new short[1];
        icon.partCounts = new byte[1];
        GameCanvas.sprites = new SpriteModel[] {icon};
        GameCanvas.spriteIds = new byte[45];
        int[] pixel = new int[1];
        GameCanvas.setHint(true);
        for (int i = 0; i < 5; i++) {
            call(GameCanvas.class, null, "drawLetterbox");
        }
        image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
        assertTrue(GameCanvas.showCutsceneIcon);
        GameCanvas.setHint(false);
        for (int i = 0; i < 11; i++) {
            GameCanvas.gfx.setColor(0xffffff);
            GameCanvas.gfx.fillRect(0, 0, 176, 220);
            call(GameCanvas.class, null, "drawLetterbox");
        }
        image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        assertFalse(GameCanvas.showCutsceneIcon);
        assertEquals(0, GameCanvas.barDirection);
    }

    /** The launcher starts the demo (its state 8); quitting from the demo's menu brings the launcher back at state 3. */
    @Test
    public void demoStartsAtItsLogoAndQuittingReturnsToTheLauncher() throws Exception {
        Field launcherState = current().getClass().getDeclaredField("state");
        launcherState.setAccessible(true);
        launcherState.setInt(current(), 8);
        assertTrue(waitFor(() -> current() == AppLauncher.canvas && GameCanvas.state == 0
                && (screen().getRGB(88, 110) & 0xffffff) != 0, 60000));
        assertTrue(waitFor(() -> GameCanvas.state == 7, 40000));
        press(-1);
        press(-5);
        assertTrue(waitFor(() -> GameCanvas.state == 3, 2000));
        press(-6);
        assertTrue(waitFor(() -> current() instanceof SellaNia.DemoCanvas, 3000));
        assertEquals(3, launcherState.getInt(current()));
    }
}
