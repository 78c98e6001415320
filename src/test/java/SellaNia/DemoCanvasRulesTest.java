/*
 * Checks the private rules of DemoCanvas by calling its methods through reflection on one canvas.
 * It covers reading the /d1 and /d2 packs either as a stream or from memory, looking texts up by
 * id, turning key codes into bit masks with releases applied a frame late, and saving and
 * restoring the "Demo" record. The setup starts the suite, waits for a launcher and keeps its
 * canvas in c. It then has LauncherTest.fresh put a new launcher in its place, so only the tests
 * drive c.
 */
package SellaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules DemoCanvas's screens rest on, tried on a launcher canvas whose loop has ended. */
@RunWith(support.MidletRunner.class)
public class DemoCanvasRulesTest {
	/**
	 * The canvas every test here works on; after setup it is no longer cMIDlet.instance.canvas.
	 */
	static DemoCanvas c;

	@BeforeClass
	public static void canvas() throws Exception {
		support.EmulatorTest.startSuite();
		LauncherTest.until( "a launcher", () -> cMIDlet.instance.canvas != null && cMIDlet.instance.canvas.spLogo != null );
		c = cMIDlet.instance.canvas;
		LauncherTest.fresh();
		// Gives the new launcher time to start before the tests drive c.
		support.EmulatorTest.sleep( 300 );
	}

	/**
	 * Takes the first declared method with that name, so overloads are not told apart. The args
	 * must fit that method's parameters, and an exception thrown inside comes back wrapped in
	 * InvocationTargetException.
	 */
	static Object call( String name, Object... args ) throws Exception {
		for ( Method m : DemoCanvas.class.getDeclaredMethods() )
			if ( m.getName().equals( name ) ) {
				m.setAccessible( true );
				return m.invoke( c, args );
			}
		throw new NoSuchMethodException( name );
	}

	static String text( int i ) throws Exception {
		return (String) call( "getText", i );
	}

	@Test
	public void packsAreReadInOrderOrFromMemory() throws Exception {
		// With false the pack is read forward as a stream, so after chunk 1 an earlier chunk gives
		// null. Chunk 2 of /d2 is the tune LauncherData writes last, so it begins with the MIDI
		// header "MThd".
		call( "openResource", "/d2", false );
		assertNotNull( call( "readChunk", 1, false ) );
		assertNull( "behind the stream", call( "readChunk", 0, false ) );
		assertEquals( "MThd", new String( (byte[]) call( "readChunk", 2, false ), 0, 4 ) );
		assertNull( "past the last", call( "readChunk", 3, false ) );
		// With true the pack stays in memory: the same array comes back each time until
		// clearSample drops it.
		call( "openResource", "/d1", true );
		byte[] texts = (byte[]) call( "readChunk", 3, false );
		assertSame( texts, call( "readChunk", 3, false ) );
		call( "clearSample", 3 );
		assertNull( call( "readChunk", 3, false ) );
		// Chunks 3 and 4 of /d1 are the UTF-8 texts and their index from LauncherData, which fills
		// 53 ids. Id 43 is "Sí", id 0 is an empty entry and id 53 is one past the last.
		call( "loadTables", texts, call( "readChunk", 4, false ) );
		assertEquals( "Sí", text( 43 ) );
		assertEquals( "unused id", "", text( 0 ) );
		assertEquals( "out of range", "", text( 53 ) );
		// Without an index, ids count the NUL-ended strings in order: "AB\0C\0" gives ids 0 and 1,
		// and id 2 lies past them.
		call( "loadTables", "AB\0C\0".getBytes(), null );
		assertEquals( "AB", text( 0 ) );
		assertEquals( "C", text( 1 ) );
		assertEquals( "", text( 2 ) );
	}

	@Test
	public void keysMapToMasksAndReleasesWaitAFrame() throws Exception {
		// Digits map to their own bit ('9' to 1 << 9) and the other known codes to bits 10 and 15
		// to 19. An unknown code such as 100 maps to 0.
		int[] codes = { '0', '9', -1, -6, -7, 23, '*', '#', 100 };
		int[] masks = { 1, 1 << 9, 1 << 10, 1 << 15, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 0 };
		for ( int i = 0; i < codes.length; i++ )
			assertEquals( masks[i], call( "KeyMask", codes[i] ) );
		c.state = 99;
		// With no loop running, frames are drawn by hand onto an off-screen image the size of the
		// 176x220 screen.
		Image frame = Image.createImage( 176, 220 );
		// '5' is bit 5 (0x20). A press and a release within one frame leave the bit in keymask, so
		// a short tap still reaches the next frame.
		c.keyPressed( '5' );
		c.keyReleased( '5' );
		assertEquals( "release deferred", 0x20, c.keymask );
		c.drawFrame( frame.getGraphics() );
		assertEquals( "press still seen", 0x20, c.keydown );
		assertEquals( 0, c.keymask );
		assertEquals( 7, c.t_keyData );
		// '6' is bit 6 (0x40). A second release in the same frame goes to releasedKeys and takes
		// effect a frame later, after the next frame has seen the press.
		c.keyPressed( '6' );
		c.keyReleased( '6' );
		c.keyReleased( '6' );
		assertEquals( "second release kept for later", 0x40, c.releasedKeys );
		c.drawFrame( frame.getGraphics() );
		assertEquals( 0x40, c.keydown );
		assertEquals( 0, c.keymask );
	}

	@Test
	public void theRecordKeepsThreeSignedBytes() throws Exception {
		try {
			// The store is removed so the first load below finds no record; a missing store
			// throws, which is ignored.
			RecordStore.deleteRecordStore( "Demo" );
		} catch ( Exception e ) {
		}
		DemoCanvas.lev_num = 7;
		DemoCanvas.persistState( false );
		assertEquals( "no record: values kept", 7, DemoCanvas.lev_num );
		DemoCanvas.lev_num = 200;
		DemoCanvas.lifez = 3;
		DemoCanvas.score = 300;
		// Saving twice must still leave a single record. Each value takes one byte: 3 fits as is,
		// 200 is stored as -56 and 300 as 44 (300 - 256).
		DemoCanvas.persistState( true );
		DemoCanvas.persistState( true );
		RecordStore rs = RecordStore.openRecordStore( "Demo", false );
		assertEquals( 1, rs.getNumRecords() );
		assertArrayEquals( new byte[] { -56, 3, 44 }, rs.getRecord( 1 ) );
		rs.closeRecordStore();
		// Loading reads the bytes back as signed values, so the saved 200 returns as -56.
		DemoCanvas.persistState( false );
		assertEquals( -56, DemoCanvas.lev_num );
		assertEquals( 44, DemoCanvas.score );
	}
}
