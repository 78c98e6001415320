/*
 * Checks the demos cMIDlet starts from the launcher and Engine's sound queue. The third demo is
 * started directly and checked by the Engine on screen, its first sound and two pixel colours; a
 * key then returns to the launcher in state 3 with image cache slot 0 freed. The second demo is
 * reached through LauncherTest.menu and returns to state 3 at once. The queue test swaps Engine's
 * player 0 for a proxy that reports whether it is playing and counts starts.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.DemoCanvas;
import SellaNia.LauncherTest;
import SellaNia.cMIDlet;
import support.EmulatorTest;

/** The demos cMIDlet starts for screens 1 and 2, and the sound queue of the third. */
@org.junit.runner.RunWith(support.MidletRunner.class)
public class EngineTest {
    @BeforeClass
    public static void start() {
        EmulatorTest.startSuite();
    }

    static Object current() {
        return EmulatorTest.current();
    }

    /**
     * Polls every 20 ms, up to 150 times (about 3 seconds), then returns one last check, so a
     * condition met during the last sleep still passes.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        return condition.call();
    }

    /**
     * Reads state by reflection from whatever is current. A displayable without that field throws
     * NoSuchFieldException, so call this only once the launcher is back.
     */
    static int launcherState() throws Exception {
        Object canvas = current();
        Field state = canvas.getClass().getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(canvas);
    }

    @Test
    public void thirdDemoShowsItsFramesPlaysItsSoundAndAKeyEndsIt() throws Exception {
        // -1 lets the wait below tell that sound 0 was taken during this test.
        Engine.currentSound = -1;
        cMIDlet.instance.startThirdDemo();
        assertTrue(waitFor(() -> current() instanceof Engine));
        assertTrue("sound 0 taken", waitFor(() -> Engine.currentSound == 0));
        assertTrue("frames shown", waitFor(() -> {
            BufferedImage screen = EmulatorTest.screen();
            // Colours at (24,24) and (64,24) show that the demo's frames are painted.
            return (screen.getRGB(24, 24) & 0xFFFFFF) == 0xFF4444 && (screen.getRGB(64, 24) & 0xFFFFFF) == 0x44CC44;
        }));
        EmulatorTest.press(Canvas.KEY_NUM5);
        // Key 5 ends the demo; the launcher must come back in state 3 with Engine's first cache
        // slot freed.
        assertTrue(waitFor(() -> !(current() instanceof Engine)));
        assertEquals(3, launcherState());
        assertNull("cache freed", Engine.imageCache[0]);
    }

    @Test
    public void secondDemoEndsAtOnce() throws Exception {
        // Sound off via Left, then on screen 1 '5' twice: once into the info screen (state 7),
        // then into the second demo.
        LauncherTest.menu(1, LauncherTest.LEFT);
        EmulatorTest.press(Canvas.KEY_NUM5);
        LauncherTest.state(7);
        EmulatorTest.press(Canvas.KEY_NUM5);
        LauncherTest.state(3);
        assertEquals("SellaNia.DemoCanvas", current().getClass().getName());
        // back to screen 0: FirstDemoTest starts the first demo by setting state 8, which starts the screen's demo
        Field screen = DemoCanvas.class.getDeclaredField("screen");
        screen.setAccessible(true);
        screen.setInt(null, 0);
    }

    @Test
    public void queueHoldsOneSoundAndRetriesUntilThePlayerIsFree() throws Exception {
        Engine.currentSound = -1;
        // A new Engine starts its own queue, which takes sound 0. Stopping that queue leaves the
        // test's queue as the only user of players[0].
        Engine engine = new Engine();
        assertTrue(waitFor(() -> Engine.currentSound == 0));
        engine.queue.stop();
        final int[] state = {Player.STARTED, 0};
        // The proxy counts start calls, answers getState with state[0] and returns null for every
        // other method.
        Engine.players[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) state[1]++;
                    return method.getName().equals("getState") ? Integer.valueOf(state[0]) : null;
                });
        TaskQueue queue = new TaskQueue(engine);
        queue.start();
        // Two requests for sound 0 come while the player reports STARTED, and nothing starts for
        // 300 ms. Once it reports PREFETCHED, exactly one start follows and the second request is
        // gone.
        queue.enqueue(0);
        queue.enqueue(0);
        Thread.sleep(300);
        assertEquals("refused while sound 0 plays", 0, state[1]);
        state[0] = Player.PREFETCHED;
        assertTrue(waitFor(() -> state[1] == 1));
        Thread.sleep(300);
        assertEquals("second request dropped", 1, state[1]);
        queue.stop();
        // Shared statics are reset so later tests find no proxy player.
        Engine.players[0] = null;
        Engine.gameState = 0;
    }
}
