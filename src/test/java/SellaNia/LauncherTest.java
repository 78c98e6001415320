/*
 * Drives the launcher end to end with key presses on the headless device, checking the states
 * DemoCanvas reaches, pixels of its screen and the requests it makes of the host. Methods run in
 * name order, and step1 to step3 share one launcher. Step1 deletes the "Demo" record and starts
 * from the logo, step2 makes the first sound choice, and step3 goes on at the carousel. Later
 * steps each start over through menu. The helpers fresh, until, state and menu are also used by
 * DemoCanvasRulesTest and EngineTest.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

import POP3.AppLauncher;
import support.EmulatorTest;

/** The launcher's screens, each driven by keys through cMIDlet and DemoCanvas. */
@RunWith(support.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
	/**
	 * Key codes -6 and -7, which DemoCanvas maps to bits 15 and 16.
	 */
	public static final int LEFT = -6, RIGHT = -7;
	static DemoCanvas c;

	/** A new launcher of the running suite, from its first frame. */
	static void fresh() throws Exception {
		// startSuite starts the emulator only on its first call, so every test reuses one cMIDlet.
		cMIDlet m = (cMIDlet) EmulatorTest.startSuite();
		if ( m.canvas != null ) {
			m.canvas.finish();
			// hidden on its end screen (state 3), the old launcher would ask the new one to quit
			m.canvas.state = 99;
		}
		// The reference is cleared before startApp, and c then takes whatever canvas startApp
		// leaves in m.canvas.
		m.canvas = null;
		m.startApp();
		c = m.canvas;
	}

	static void until( String what, EmulatorTest.Condition condition ) {
		// Polls for at most 12 seconds and fails with the given text if the condition never held.
		assertTrue( what, EmulatorTest.waitFor( condition, 12000 ) );
	}

	public static void state( int s ) {
		// The failure message gives the last state seen, which separates a slow launcher from a
		// wrong screen.
		if ( !EmulatorTest.waitFor( () -> c.state == s, 12000 ) ) fail( "state " + s + ", not " + c.state );
	}

	static int rgb( int x, int y ) {
		// The alpha byte is masked off so colours compare as plain 0xRRGGBB.
		return EmulatorTest.screen().getRGB( x, y ) & 0xFFFFFF;
	}

	/** The white pixels of a box of the screen. */
	static int ink( int x0, int y0, int w, int h ) {
		// Scans the box row by row, with i % w as the column and i / w as the row; only pure white
		// pixels count.
		BufferedImage s = EmulatorTest.screen();
		int n = 0;
		for ( int i = 0; i < w * h; i++ )
			if ( ( s.getRGB( x0 + i % w, y0 + i / w ) & 0xFFFFFF ) == 0xFFFFFF ) n++;
		return n;
	}

	/** A launcher at the carousel (state 2) on screen s; the "Demo" record exists. */
	public static void menu( int s, int soundKey ) throws Exception {
		fresh();
		state( 0 );
		// soundKey answers the sound question. If that lands on state 9, as Left does on step2's
		// first run, '5' moves on to the carousel.
		EmulatorTest.press( soundKey );
		if ( c.state == 9 ) EmulatorTest.press( '5' );
		// Screens wrap and each '6' moves one screen on, so the loop below reaches any of screens
		// 0 to 3.
		state( 2 );
		while ( DemoCanvas.screen != s ) EmulatorTest.press( '6' );
	}

	/** Presses a key that ends the suite; returns the host requests it made (URL, then "end"). */
	static Vector ending( int key ) {
		// The host is swapped for a proxy so the suite's end is recorded instead of carried out.
		// platformRequest URLs, and "end" for notifyDestroyed, go into calls; other destroy calls
		// are swallowed, and every other call goes to the real host.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletContext context = MIDletBridge.getMIDletContext( cMIDlet.instance );
		final Vector calls = new Vector();
		MIDletBridge.setMicroEmulator( (MicroEmulator) Proxy.newProxyInstance( MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, ( p, method, args ) -> {
					// The proxy answers platformRequest with Boolean true, the result of add.
					if ( method.getName().equals( "platformRequest" ) ) return Boolean.valueOf( calls.add( args[0] ) );
					if ( method.getName().equals( "notifyDestroyed" ) ) calls.add( "end" );
					if ( method.getName().endsWith( "Destroyed" ) || method.getName().startsWith( "destroy" ) ) return null;
					return method.invoke( host, args );
				} ) );
		try {
			DisplayAccess keys = MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess();
			keys.keyPressed( key );
			EmulatorTest.sleep( 150 );
			keys.keyReleased( key );
			until( "suite ended", () -> calls.contains( "end" ) );
		} finally {
			// Restored even when the wait fails, so later tests talk to the real host; the
			// MIDlet's context is registered again as well.
			MIDletBridge.setMicroEmulator( host );
			MIDletBridge.registerMIDletContext( context );
		}
		// The launcher must also have marked itself finished.
		assertTrue( c.finished );
		return calls;
	}

	@Test
	public void step1StarWipeLogoThenStartScreen() throws Exception {
		try {
			// Deleting the record makes this a first run; a missing store throws, which is
			// ignored.
			RecordStore.deleteRecordStore( "Demo" );
		} catch ( Exception e ) {
		}
		fresh();
		// While logoy is 12 to 18, the wipe has painted a non-black pixel at (88,103). Once logoy
		// passes 19, the logo's yellow shows at (88,110).
		until( "star wipe", () -> c.state == 1 && c.logoy >= 12 && c.logoy <= 18 && rgb( 88, 103 ) != 0 );
		until( "logo", () -> c.state == 1 && c.logoy > 19 && rgb( 88, 110 ) == 0xFFDD44 );
		until( "loading", () -> c.state == 5 );
		state( 0 );
		// White text must show in the centre box and in both bottom corners of the 176x220 screen.
		until( "three texts", () -> ink( 30, 96, 116, 10 ) > 50 && ink( 0, 204, 26, 10 ) > 5 && ink( 150, 204, 26, 10 ) > 5 );
	}

	@Test
	public void step2SoundChoiceAndTheSavedRecord() throws Exception {
		state( 0 );
		// Left on this first run turns sound off and saves the 3-byte record by the time state 9
		// shows.
		EmulatorTest.press( LEFT );
		state( 9 );
		assertFalse( cMIDlet.soundOn );
		RecordStore rs = RecordStore.openRecordStore( "Demo", false );
		assertEquals( 3, rs.getRecord( 1 ).length );
		rs.closeRecordStore();
		EmulatorTest.press( '5' );
		state( 2 );
		// a later run with the record goes straight to the menu
		c.state = 0;
		EmulatorTest.press( RIGHT );
		state( 2 );
		assertTrue( cMIDlet.soundOn );
	}

	@Test
	public void step3CarouselArrowsPromptAndMistakes() throws Exception {
		state( 2 );
		while ( DemoCanvas.screen != 0 ) EmulatorTest.press( '6' );
		// From screen 0, '6' goes to 1, and two presses of '4' go back past 0 to 3, so the four
		// screens form a ring.
		EmulatorTest.press( '6' );
		assertEquals( 1, DemoCanvas.screen );
		EmulatorTest.press( '4' );
		EmulatorTest.press( '4' );
		assertEquals( "wraps to more games", 3, DemoCanvas.screen );
		EmulatorTest.press( '6' );
		// '6' from screen 3 wraps to 0, whose picture shows 0xEE8822 at (30,90).
		until( "picture of screen 0", () -> rgb( 30, 90 ) == 0xEE8822 );
		boolean[] seen = new boolean[2];
		// x is the arrow's position at the start. The wait ends once the pixel at (60,112) has
		// been both 0x00317B and another colour, and the arrow has moved.
		int x = c.leftArrow.posX;
		until( "arrows move and the prompt blinks", () -> {
			seen[rgb( 60, 112 ) == 0x00317B ? 0 : 1] = true;
			return seen[0] && seen[1] && c.leftArrow.posX != x;
		} );
	}

	@Test
	public void step4DemoInfoItsMenuAndTheDemoStarts() throws Exception {
		// Right answers the sound question with sound on, so the info screen (state 7) plays music
		// 0.
		menu( 0, RIGHT );
		EmulatorTest.press( '5' );
		state( 7 );
		assertEquals( "music", 0, c.currentMusic );
		until( "mode text", () -> ink( 20, 90, 136, 40 ) > 200 );
		// Right on the info screen opens state 12, and '5' there returns to 7; Right, then '8' and
		// '5', lead back to the carousel.
		EmulatorTest.press( RIGHT );
		state( 12 );
		EmulatorTest.press( '5' );
		state( 7 );
		EmulatorTest.press( RIGHT );
		EmulatorTest.press( '8' );
		EmulatorTest.press( '5' );
		state( 2 );
		EmulatorTest.press( '5' );
		state( 7 );
		EmulatorTest.press( '5' );
		// The demo replaces the canvas on the display while c stays in state 8. exit then ends the
		// demo before the next test.
		until( "first demo shown", () -> EmulatorTest.current() != c );
		assertEquals( 8, c.state );
		AppLauncher.instance.exit( true );
	}

	@Test
	public void step5OptionsCreditsAndExit() throws Exception {
		// Left means sound off, so the credits (state 13) play no music (-1). Right on the
		// carousel opens state 10, where '8' and then '5' choose the credits.
		menu( 0, LEFT );
		EmulatorTest.press( RIGHT );
		state( 10 );
		EmulatorTest.press( '8' );
		EmulatorTest.press( '5' );
		state( 13 );
		assertEquals( -1, c.currentMusic );
		until( "credits", () -> ink( 20, 80, 136, 60 ) > 200 );
		// The version comes from the JAD that startSuite loads.
		assertEquals( "1.0.0", cMIDlet.instance.getAppProperty( "MIDlet-Version" ) );
		EmulatorTest.press( RIGHT );
		state( 2 );
		EmulatorTest.press( RIGHT );
		// Right, '2' and then '5' on the carousel end the suite.
		EmulatorTest.press( '2' );
		ending( '5' );
	}

	@Test
	public void step6MoreGamesOpensTheOperatorLink() throws Exception {
		menu( 3, LEFT );
		// '5' on screen 3 asks the host to open this URL, the first request ending records.
		assertEquals( "http://www.games.example", ending( '5' ).get( 0 ) );
	}

	@Test
	public void step7AfterTheFirstDemoItsLinkOrQuitting() throws Exception {
		menu( 0, LEFT );
		EmulatorTest.press( '5' );
		state( 7 );
		EmulatorTest.press( '5' );
		until( "first demo shown", () -> EmulatorTest.current() != c );
		AppLauncher.instance.exit( true );
		// exit hands the display back to the launcher, which then shows state 3 on screen 0.
		until( "launcher back", () -> EmulatorTest.current() == c );
		EmulatorTest.sleep( 300 );
		state( 3 );
		assertEquals( 0, DemoCanvas.screen );
		// Right on state 3 opens 11, and '5' returns to 3; Right, '8' and '5' then end the suite.
		EmulatorTest.press( RIGHT );
		state( 11 );
		EmulatorTest.press( '5' );
		state( 3 );
		EmulatorTest.press( RIGHT );
		EmulatorTest.press( '8' );
		ending( '5' );
	}

	@Test
	public void step8HidingMovesToThePauseScreens() throws Exception {
		menu( 1, LEFT );
		// Each pair is the state before hiding and the state expected once shown again: 2 to 10, 7
		// to 12 and 3 to 11. These are the same states Right opens from them in the earlier steps.
		int[][] cases = { { 2, 10 }, { 7, 12 }, { 3, 11 } };
		Display d = Display.getDisplay( cMIDlet.instance );
		for ( int i = 0; i < cases.length; i++ ) {
			c.state = cases[i][0];
			// Showing an empty Form hides the canvas.
			d.setCurrent( new Form( "" ) );
			until( "hidden", () -> !c.isShown() );
			d.setCurrent( c );
			// the display shows it later: the next case hides it only once it is shown
			until( "shown", () -> c.isShown() );
			state( cases[i][1] );
		}
	}
}
