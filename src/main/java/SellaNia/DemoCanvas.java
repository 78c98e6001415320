/*
 * Runs a menu front end on a 176 by 220 full-screen canvas. A worker thread started by the
 * constructor loads data, then repaints at most about every 66 ms, and each paint runs step, which
 * dispatches on the integer state to one screen handler that draws into the midlet's buffer
 * graphics and reads edge-triggered key bits. Key callbacks turn key codes into bits of keymask,
 * and step derives keydown and keyup from it once per frame. Sprites, sounds and a string table
 * come from packed resources read through openResource and readChunk, and text is looked up by
 * index through getText. Menu choices move between states, call the midlet's demo start methods,
 * open a URL taken from an application property, or exit, and level, lives and score persist as a
 * three-byte record in the "Demo" record store.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DemoCanvas extends Canvas implements Runnable
{

	/**
	 * Takes the drawing target from the midlet's buffer graphics and makes this canvas current in
	 * full-screen mode, and only then starts the thread that runs run(), so the first frames find
	 * the display set up.
	 */
	DemoCanvas( cMIDlet midlet )
	{ 
		m = midlet;
		self = this;

		g = midlet.getBufferGraphics();

		Display.getDisplay( midlet ).setCurrent( this );
		setFullScreenMode( true );

		( new Thread( this ) ).start();          
	}
	/**
	 * Acts only after pause() or hideNotify has set inBackground: it clears the flag and makes
	 * this canvas current again, so paint and run resume drawing.
	 */
	public final void resume()
	{
		if ( inBackground )
		{
			inBackground = false;
			Display.getDisplay( m ).setCurrent( this );
		}

	}
	/**
	 * This moves a running menu to a pause screen: state 2 goes to the options menu with the top
	 * row selected, and state 7 goes to the info menu. On the end screen, quitPromptPending
	 * makes the next endScreen call open the quit confirmation.
	 */
	protected final void hideNotify()
	{
		
		// While set, paint returns at once and run skips repaint, so no frames are drawn in the
		// background.
		inBackground = true;            
		// Cleared so that a screen which draws its static part once redraws it when the canvas
		// comes back.
		initialized = false;
		if(state==2){
			state = 10;
			stateChanged = true;
			optionMenu = 2;
		}
		
		if(state==7){
			state = 12;
			stateChanged = true;
		}
		
		if(state==3&&!menuOpen){
			quitPromptPending=true;
		}
		
	}
	protected final void showNotify()
	{
		inBackground = false;
		
	}
	/**
	 * Only stops drawing and leaves state alone, unlike hideNotify.
	 */
	public final void pause()
	{
		inBackground = true;
	}
	/**
	 * With writeOnly true, stores lev_num, lifez and score, one byte each in that order, as record
	 * 1 of the "Demo" store, adding it when the store is empty and overwriting it otherwise; with
	 * false, loads them back. Each value is cast to a byte and read back as a signed byte, so only
	 * values in -128..127 return unchanged (a score of 300 comes back as 44).
	 */
	public static final void persistState(boolean writeOnly)
	{
		if (writeOnly) {
			try {

				int filesize=0x00000003;
				byte[] state_data = new byte[filesize];
				RecordStore rs=RecordStore.openRecordStore("Demo", true);
				int state_offset=0;
				state_data[state_offset++] = (byte) lev_num;
				state_data[state_offset++] = (byte) lifez;
				state_data[state_offset++] = (byte) score;
				// The first record added to a store gets ID 1, which is the ID that setRecord and
				// getRecord use here.
				if(rs.getNumRecords()==0){
					rs.addRecord(state_data, 0, state_data.length);
				} else {
					rs.setRecord(1, state_data, 0,state_data.length);
				}
				rs.closeRecordStore();


			} catch (Exception e) {    System.out.println("EXCEPTIE: "+e); }

		} else {
			try {
				int filesize=0x00000003;
				byte[] state_data = new byte[filesize];
				RecordStore rs = RecordStore.openRecordStore
				("Demo", true);
				// getRecord replaces the preallocated array. The finally closes the store even
				// when there is no record 1, and in that case the exception skips the assignments,
				// so the fields keep their values.
				try { state_data= rs.getRecord(1); }
				finally { rs.closeRecordStore(); }
				int state_offset = 0;
				lev_num=state_data[state_offset++] ;
				lifez=state_data[state_offset++] ;
				score=state_data[state_offset++] ;
				

			} catch (Exception e) {    System.out.println("EXCEPTIE: "+e); }
		}

	}
	/**
	 * Stops the playing MIDI player and sets finished, which ends the loop in run after the
	 * current frame.
	 */
	public final void finish()
	{

		stopSound(currentMusic);
		finished = true;
	}

	cMIDlet	m;
	Graphics g;
	DemoCanvas self;
	boolean finished = false;

	/**
	 * Loads saved progress, takes the midlet's buffer image and graphics, and opens the "/d1" pack
	 * resident so that loadScene can later pull the font, text and button chunks from it. Only
	 * chunk 0, the logo sprite, is used here.
	 */
	private void initGame(){

		persistState(false);


 		t_buff = m.getBufferImage();
		g = m.getBufferGraphics();


		openResource("/d1", true);
		spLogo = new Sprite();        
		spLogo.load(readChunk(0,false),0); 
	}
	/**
	 * Reads the text and its offset index (chunks 3 and 4), the font mapping and image (1 and 2)
	 * and two more sprites (5 and 6) from the pack opened by initGame, then drops the pack.
	 * clearSample only empties the pack's slots, and loadTables still holds the text array, so the
	 * strings stay available.
	 */
	private void loadScene(){
		loadTables(readChunk(3,false), readChunk(4,false));  
 			clearSample(3);
			clearSample(4);

			spFont = new Sprite();
			spFont.mappingData = readChunk(1,false);
			spFont.load(readChunk(2,false),0);
			spFont.prepare();
		spButton = new Sprite();
		spButton.load(readChunk(5,false), 0);
		spExtra = new Sprite();
		spExtra.load(readChunk(6,false), 0);

		clearAssets();
	}
	public final void run(){

		try{      

			// Progress starts at zero and is then overwritten by persistState inside initGame when
			// a record exists.
			score = 0; 
			lev_num = 0;
			lifez = 0; 

			initGame();
			while ( !finished ){

				// If the canvas was hidden without a hideNotify callback, this applies the same
				// pause transitions, and showNotify then clears inBackground so drawing goes on.
				if ( !isShown() )
				{
					hideNotify();
					showNotify();
				}
				if ( !inBackground )
				{
					repaint();  
					serviceRepaints();
				}

				try { 
					// Yields in a loop until 66 ms have passed since the last frame, which caps
					// the loop at about 15 frames per second.
					while ((System.currentTimeMillis() - time) < 66) Thread.yield();} catch (Exception e){} 

				// GAME_TIME accumulates real elapsed milliseconds, including the time spent
				// drawing the frame.
				GAME_TIME += (System.currentTimeMillis() - time);
				time = System.currentTimeMillis();
			}
		} 
		catch ( Exception e ){
			System.out.println("Exception in JGame.run "+e);
		}
	}
	public static int score;
	public static int lev_num;
	public static int lifez;
	
	static boolean menuOpen=false;
	/**
	 * t_isPainting keeps a paint from starting while another runs. Every third paint advances
	 * tickKey, which drives the arrow bobbing in drawMenu.
	 */
	public final void paint( Graphics g ){
		if ( t_isPainting || inBackground ){
			return;
		}
		t_isPainting = true;
		countPaints++;
		if ( countPaints%3==0 )tickKey++;
		// The frame is composed off screen and copied with one drawImage, so partial drawing is
		// never shown.
		drawFrame( backBuffer.getGraphics() );  
		if ( !inBackground && g != null )    g.drawImage( backBuffer, 0, 0, 0 );    
		t_isPainting = false;
	} 


	/**
	 * Runs one step of the current screen, which draws into t_buff through the field g, then
	 * copies t_buff onto the given graphics. This parameter shadows the field.
	 */
	public final void drawFrame( Graphics g )
	{

		// t_buff stays null until initGame has run on the worker thread, so early paints draw
		// nothing.
		if ( t_buff == null ){
			return;
		}

		try{    
			// Exceptions from a screen handler are logged and the frame is still shown.
			step();
		}
		catch( Exception e ){
			System.out.println("Exception "+e+" in paint" );
		} 


		g.drawImage( t_buff, 0,0, Graphics.LEFT | Graphics.TOP );  

		// a release reported during the previous frame is applied now
		if ( t_keyData != 7  )
		{
			keyReleased( t_keyData );
			t_keyData = 7;
		}
	}

	
	public static boolean won=false;
	static boolean quitPromptPending=false;
	
	/**
	 * keydown holds keys newly down this frame and keyup keys newly up. With keymask 0x20 and
	 * last_keymask 0, keydown is 0x20; on the next frame with the same mask it is 0, so a held key
	 * triggers a handler once.
	 */
	public final void step()
	{
		/* Set which keys were pressed */
		keydown = keymask & ~last_keymask;
		keyup = last_keymask & ~keymask;
		last_keymask = keymask;

		System.gc();
		// States: 0 start prompt, 1 logo, 2 main menu, 3 end screen, 4 redirect to 7, 5 loading, 7
		// demo info, 8 launch delay, 9 welcome, 10 options, 11 quit confirmation, 12 info menu, 13
		// credits.
		switch ( state )
		{
		case STATE_START:
			updateStart(	);
		break; 
		case STATE_LOGO:
			if(updateLogo()){
				state=5;
				frame=0;
			}
		break;

		case STATE_MAIN:
			updateMain();
		break;

		// Clearing initialized before each call makes the one-time block of this screen, and of
		// states 7 and 9, run on every frame.
		case 3:
			initialized=false;
			endScreen();
		break;
		case 4:
			goToMenu();
		break;

		case 5:
			updateLoading();
		break;
		case 7:
			initialized = false;
			updateDemoInfo();
		break;
		case 8:
			updateDelay();
		break;
		case 9:
			initialized = false;
			updateWelcome();
		break;
		case 10:
			updateOptions();
		break;
		case 11:
			updateConfirm();
		break;
		case 12:
			updateInfoMenu();
		break;
		case 13:
			updateCredits();
		break;
		}

	}



	Sprite spLogo = null;
	Random r = new Random();

	int logoy = -1;

	int MAX_TIME = 60000;

	/**
	 * Holds 8 rows of 20 pairs, the inset from the left and from the right edge of each wipe line,
	 * 320 values in all.
	 */
	int s_starsx[] = new int[16 * 20];

	/**
	 * Each value is a random 0..49, plus 20 per row, plus the squared distance of x from 10, so
	 * lines for x near 0 or 19 start farther in. For row 0 and x 0 the value is 100 plus 0..49.
	 */
	private void initStars(){
		int p = 0;
		for ( int y = 0; y < 8; y++ ){
			for ( int x = 0; x < 20; x++ ){
				int d = x - 10;
				if ( d < 0 ) d = -d;
				d = d * d;
				s_starsx[p++] = Math.abs ( r.nextInt() % 50 ) + y * 20 + d;
				s_starsx[p++] = Math.abs ( r.nextInt() % 50 ) + y * 20 + d;
			} 
		} 
	} 

	/* ... stars wipe colours ... */
	int clIn[] = {0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};

	/**
	 * Draws b colour layers, each 20 horizontal lines at screen rows 100..119 running from
	 * s_starsx[p] to 176 minus the paired value. out*10 lengthens each line on both sides, and a
	 * line whose ends cross is skipped. b must be at most 8 to stay inside clIn and s_starsx.
	 */
	private void drawWipe ( int b, int out ){
		int p = 0;
		for ( int y = 0; y < b; y++ ){
			g.setColor( clIn[y] );
			for ( int x = 0; x < 20; x++ ){
				int x1 = s_starsx[p++] - out * 10;
				int x2 = 176 - s_starsx[p++] + out * 10;
				if (x1 < x2) g.drawLine( x1, 100 + x, x2, 100 + x );
			} 
		} 
	} 

	public final static int STATE_START = 0;
	public final static int STATE_LOGO = 1;
	public final static int STATE_MAIN = 2;

	int state = STATE_LOGO;

	/**
	 * Advances one logo tick per frame and returns true when the logo is done. Ticks 0 and 10
	 * clear the screen, tick 10 seeds the stars, ticks 11..14 add layers while the spread shrinks
	 * (out 14, 10, 6, 2), ticks 15..18 redraw with a spread equal to the layer count, tick 19
	 * paints the logo and tick 32 loads the scene data.
	 */
	private boolean updateLogo(){
		if ( ++logoy == 10 || frame == 0 ){
			g.setColor( 0 );
			g.fillRect( 0, 0, 176, 220 );
			frame++;
		} 
		if ( logoy == 10 ) initStars();
		if ( logoy >= 11 && logoy <= 19 ){
			g.setColor( 0 );
			g.fillRect( 0, 90, 176, 40 );
		} 
		if ( logoy >= 11 && logoy <= 14 ){
			int l = ( logoy - 10 ) * 2;
			drawWipe ( l, ( 9 - l ) * 2 );
		} 
		if ( logoy >= 15 && logoy <= 18 ){
			int l = ( logoy - 14 ) * 2;
			drawWipe ( l, l );
		} 
		if ( logoy == 19 && spLogo != null){
			spLogo.paintFrame( g ,0, 88, 110, 0, 0, 0 );
		}
		if ( logoy == 32 ) loadScene();
		if ( logoy > 32 ){
			final long t = System.currentTimeMillis();
			// After tick 32 the logo waits until four seconds after startTime. At 66 ms per frame
			// tick 32 comes at about 2.2 s, so the logo is usually held longer.
			if ( t - startTime > 0 + 2000 * 2 ) return true;
		} 

		System.out.println("logo timwer: "+logoy);
		return false;
	} 

	/**
	 * Set once when the class loads, not when the logo starts.
	 */
	static long startTime = System.currentTimeMillis();
	static long splashStartTime = 0;

	Image t_buff;

	Image bgImage   = null;
	Image menuImage = null;


	int frame = 0;
	Sprite spFont = null;
	Sprite spTitle;
	Sprite spButton;
	Sprite spExtra;
	Sprite spLoading;

	Actor leftArrow ;
	Actor rightArrow;

	/**
	 * One player slot and one MIDI stream; playSound and stopSound index both by sound id, so only
	 * id 0 has a slot.
	 */
	Player   pl[] = new Player[1];
	ByteArrayInputStream  bais[] = new ByteArrayInputStream[1];


	/**
	 * Bit masks built by KeyMask. keymask is the live state written by key callbacks, the others
	 * are derived once per frame in step, and releasedKeys collects releases of keys step never
	 * saw down.
	 */
	int keymask, last_keymask, keydown, keyup, releasedKeys;
	// key code of a release deferred to the next frame; 7 when none is pending
	int t_keyData = 7;
	/**
	 * Full-screen back buffer; every layout in this class assumes a 176 by 220 screen.
	 */
	Image backBuffer = Image.createImage( 176, 220 );
	long time = System.currentTimeMillis();
	int GAME_TIME;
	int lastSc;
	boolean t_isPainting = false;

	// Resource pack state
	String   rr_name; 
	/**
	 * rr_no counts entries in the offset table, so a pack has rr_no - 1 chunks. rr_cur is the next
	 * chunk index the stream stands at when the pack is not resident.
	 */
	int   rr_no, rr_cur;
	int[]   rr_tab;
	/**
	 * Chunk bytes by index when the pack is resident, null otherwise.
	 */
	byte[][]  rr_img; 
	DataInputStream rr_in; 

	// Pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
	private final void openResource (String resource, boolean resident) { 

		// Any pack already open is released first. With count bytes 5, 0 the table holds five
		// offsets and four chunks, chunk i spanning offset i to offset i+1.
		clearAssets();
		rr_name = resource;
		try { 
			rr_in = new DataInputStream("a".getClass().getResourceAsStream (resource));
			rr_no=rr_in.read()&0xFF;
			rr_no+=(rr_in.read()&0xFF)<<8;
			rr_tab = new int[rr_no];
			for ( int i=0; i< rr_no; i++) {
				rr_tab[ i]=rr_in.read()&0xFF;
				rr_tab[ i]+=(rr_in.read()&0xFF)<<8;
				rr_tab[ i]+=(rr_in.read()&0xFF)<<16;
				rr_tab[ i]+=(rr_in.read()&0xFF)<<24;
			}
			if ( resident) {
				rr_img = new byte[ rr_no][];
				// Resident mode reads every chunk in order straight after the table, so chunk data
				// must start right after it and follow the offsets without gaps. Empty chunks stay
				// null.
				for ( int i=0; i< rr_no-1; i++) {
					int size=rr_tab[ 1+i]-rr_tab[ i];
					if ( size> 0) {
						rr_img[ i]= new byte[size];
						rr_in.readFully(rr_img[ i]);
					}
				}
				rr_in.close(); 
				rr_in=null;
				System.gc();
			} else rr_cur=0;
		} 
		catch (Exception e) { } 
		System.gc();

	} 
	
	/**
	 * Closes the stream and drops the table and chunks. Arrays already handed out by readChunk
	 * stay alive through whoever holds them.
	 */
	private final void clearAssets() {
		if ( rr_in!=null) {
			try { 
				rr_in.close(); 
				rr_in=null; } 
			catch (Exception e) { }
		} 
		rr_name=null; 
		rr_tab=null; 
		rr_img=null; 
		rr_no=0; 
		System.gc();
	} 
	
	/**
	 * Frees one resident chunk. Out-of-range indexes and a streamed pack are ignored.
	 */
	private final void clearSample( int idx) {
		if ( idx< 0|| idx>= rr_no - 1 || rr_img== null) return;
		rr_img[ idx]=null; 
	}

	/**
	 * Returns chunk idx, or null for an index outside 0..rr_no-2 or an empty chunk. From a
	 * resident pack, resident true returns a fresh copy and false the stored array itself.
	 */
	private final byte[] readChunk (int idx , boolean resident) {
		if (idx<0 || idx>=rr_no-1 ) return null; 
		int len = rr_tab[idx+1]-rr_tab[idx]; if ( len== 0) return null; 
		if ( rr_img != null) {
			if ( resident) {
				byte[] out = new byte[ len]; 
				System.arraycopy(rr_img[idx],0,out,0,len);
				return out;
			} else return rr_img[idx]; 
		}
		byte[] ans=null; 
		try { 
			// Stream mode reads only forward, so an index below rr_cur gives null. Reading chunk 3
			// right after chunk 1 skips offset[3] - offset[2] bytes, since rr_cur is then 2.
			if ( idx<rr_cur) return null; 
			int lof = rr_tab[idx]-rr_tab[rr_cur];
			if ( lof> 0) rr_in.skip( lof); 
			ans= new byte[ len]; 
			rr_in.readFully( ans); 
			rr_cur=idx+1; 
		} 
		catch (Exception e) { } 
		System.gc();
		return ans; 
	}

	// Text table: zero-terminated strings, optionally with a 16-bit end-offset index
	private   byte[] ff_buff;
	/**
	 * End offset of each string, one past its terminating zero, kept as unsigned 16-bit values.
	 */
	private   short[] ff_ref;
	/**
	 * With a reference block, its first two bytes give the count and each following pair is an end
	 * offset, lowest byte first. Without one, the ends are found by scanning for zero bytes: for
	 * text A, B, 0, C, 0 ff_ref becomes {3, 5}.
	 */
	private final void loadTables (byte[] text , byte[] references) {
	  ff_buff=text;
	  if ( references!= null) {
	    int j=0 ; 
	    int q = references[j++]&0xFF|(references[j++]&0xFF)<<8 ; 
	    ff_ref = new short[q];
	    for(int i=0;i<q;i++) {
          ff_ref[i]=(short)((references[j++] &0xFF)+((references[j++] &0xFF)<<8));
        }
	    return;
      }

      int l=0;
      for(int i=0;i<ff_buff.length;i++) { if (ff_buff[i]==0) l++; }
      ff_ref = new short[l];
      int j=0;
      for(int i=0;i<ff_buff.length;i++) { if (ff_buff[i]==0) {ff_ref[j++]=(short)(i+1);} }
    }
	

	/**
	 * String i runs from the end of string i-1 (0 for the first) up to, but not including, its
	 * terminator. With ff_ref {3, 5}, getText(0) takes 2 bytes from 0 and getText(1) takes 1 byte
	 * from 3. Out-of-range indexes and empty strings give the empty string, and bytes are decoded
	 * with the platform default encoding.
	 */
	private final String getText ( int i ){
		if ( i< 0|| i>= ff_ref.length) return "";
		int a= i==0 ? 0 : (ff_ref[i-1]&0xFFFF);
		int l=(ff_ref[i]&0xFFFF)-a-1;
		if ( l== 0) return "";
		try {
			return new String( ff_buff, a, l);
		}
		catch ( Exception ex ){
			System.out.println("\nunsupported encoding ...");
		}
		return new String( ff_buff, a, l);
	} 
	/**
	 * Sets t_scene and wipes all key state, so the key that led to the call does not count as
	 * pressed on the next frame. keyPressed and keyRepeated ignore keys while t_scene is positive.
	 */
	final private void setScene( final int scene )
	{
		t_scene     = scene;
		last_keymask = 0;
		keydown = 0;
		keymask = 0;

	}

	protected final void keyPressed( final int p_keyCode )
	{ 
		if ( t_scene > 0 ) return;
		// Assignment, not OR: a new press replaces the whole mask, so only the last pressed key is
		// tracked.
		keymask  =  KeyMask( p_keyCode );


	}
	protected final void keyRepeated( final int p_keyCode )
	{         
		if ( t_scene > 0 ) return;
		keymask  = KeyMask( p_keyCode );
	}

	/**
	 * A platform release is parked in t_keyData and replayed from drawFrame after the next step,
	 * so a key pressed and released within one frame still shows up in keydown. On replay the bit
	 * is cleared only if step already saw it down; otherwise it goes into releasedKeys.
	 */
	protected final void keyReleased ( final int KeyCode ){

			final int p_keyCode = KeyMask( KeyCode );

			if ( t_keyData == 7  ){
				t_keyData = KeyCode;
				return;
			}
			if ( ( last_keymask & p_keyCode ) != 0 )
			{
					keymask &= ~p_keyCode;

			}
			else
			{
				releasedKeys |= p_keyCode;
			}
	}
	// Digit keys map to bits 0-9, other key codes (by absolute value) to the higher bits
	private int KeyMask ( int k )
	{
		// Codes are compared by absolute value, so a negative code maps like its positive one.
		// Masks used by the screens: 0x20 is '5', 0x4000 code 5, 0x8000 code 6, 0x10000 code 7,
		// 0x404 '2' or code 1, and 0x900 '8' or code 2. Unlisted codes give 0 and are ignored.
		switch( Math.abs( k ) )
		{

		case ('0'):   return  (1 << 0) ;
		case ('1'):   return (1 << 1) ;
		case ('2'):   return (1 << 2) ;
		case ('3'):   return (1 << 3) ;
		case ('4'):   return (1 << 4) ;
		case ('5'):   return (1 << 5) ;
		case ('6'):   return (1 << 6) ;
		case ('7'):   return (1 << 7) ;
		case ('8'):   return (1 << 8) ;
		case ('9'):  return (1 << 9) ;
		case (1):   return (1 << 10) ;
		case (2):   return (1 << 11) ;
		case (3):   return (1 << 12) ;
		case (4):   return (1 << 13) ;
		case (5):   return (1 << 14) ;
		case (6):  return (1 << 15) ;
		case (7):   return  (1 << 16) ;
		case (23):  return (1 << 17) ;
		case 35:  return (1 << 19) ;
		case 42:  return (1 << 18) ;

		}
		return 0;
	}

	/**
	 * With delay true, a pending scPrev or scNext counts down and, on reaching 0, moves screen one
	 * step with wrap-around over 0..3 and forces a full refresh. Without a refresh, drawing is
	 * clipped to a 27-pixel strip around the arrows, so only that strip is redrawn.
	 */
	private void drawMenu ( boolean delay )
	{
		/** Apply a pending move to the previous or next screen **/
		if ( delay )
		{
			if ( scPrev > 0 )
			{
				scPrev--;
				if ( scPrev == 0 )
				{
					screen--;
					if ( screen < 0 ) screen = 3;
					refresh = true;
				}
			}
			if ( scNext > 0 )
			{
				scNext--;
				if ( scNext == 0 )
				{
					screen++;
					if ( screen >= 4 ) screen = 0;
					refresh = true;
				}
			}
		}
		// tickKey % 4 pulls both arrows 0..3 pixels inward, a bob that steps every third paint.
		int t = tickKey % 4;
		if ( screen >= 3 ){
			leftArrow.setPosition( 1 + t, 110 );
			rightArrow.setPosition( 159 - t, 110 );
		}
		else{
			leftArrow.setPosition( 1 + t, 120 );
			rightArrow.setPosition( 159 - t, 120 );
		}
		if ( !refresh )
		{
			// posY is shifted right by 8 before use as a pixel row.
			g.setClip( 0, ( leftArrow.posY >> 8 ) - 13, 176, 27 );
			g.clipRect( 0, ( leftArrow.posY >> 8 ) - 13, 176, 27);
		}
		if ( screen >= 3 ){
			if (bgImage==null) try{
				bgImage = Image.createImage("/BG.png");
			}
			catch(Exception e){}
			g.drawImage(bgImage, 176,220 , Graphics.RIGHT|Graphics.BOTTOM  );
			spButton.paintFrame( g ,5, 0, 0, 0, 0, 0 );

			spFont.setPalette( 0 );
		} 
		else clearBackground();
		g.setClip( 0, 0, 176, 220 );
		g.clipRect( 0, 0, 176, 220 );
		if ( refresh )
		{
		} 
		// Pages 0..2 show title frame screen*2 on a refresh and screen*2+1 otherwise; page 2, for
		// example, uses frames 4 and 5.
		if ( screen < 3 ){
			if ( refresh ){
				g.setColor( 0xFFFFFF );
				switch ( screen ){
						case 0: 
							g.drawRect( 10, 29, 155, 159 );
							break; 

						case 1: 
							g.drawRect( 10, 29, 153, 160 );
							break; 

						case 2:
							g.drawRect( 10, 29, 154, 160 );
							break; 
				}
					spTitle.paintFrame( g ,screen << 1, 88, 110, 0, 0, 0 );
					spButton.paintFrame( g ,screen, 88, 110, 0, 0, 0 );
				
			} 
			else{
				spTitle.paintFrame( g ,( screen << 1 ) + 1, 88, 110, 0, 0, 0 );
				
			}
	  } 

		leftArrow.paint( g );
		rightArrow.paint( g );
		if ( screen >= 3 ) spFont.setPalette( 0 );
		else{
			spFont.setPalette( 0 );
		}
		switch ( screen ){
				case 0:
					spFont.drawTextBlock( g, getText (23), 88, 204, Graphics.HCENTER|Graphics.VCENTER );
				break; 
				case 1:
					spFont.drawTextBlock( g, getText (27), 88, 204, Graphics.HCENTER|Graphics.VCENTER );
				break; 
				case 2:
					spFont.drawTextBlock( g, getText (25), 88, 204, Graphics.HCENTER|Graphics.VCENTER );
				break; 
				case 3:
					spFont.drawTextBlock( g, getText (28), 88, 99, Graphics.HCENTER|Graphics.VCENTER );
				break; 
		}
		refresh = false;

		// Advance the actors
		if ( delay )
		{    
			leftArrow.update();
			rightArrow.update();
		}
	}

	boolean refresh = true;
	static int countPaints = 0;
	static int tickKey = 0;
	int t_scene;
	boolean exitGame = false;

	boolean inBackground;
	boolean initialized = false;
	boolean stateChanged;

	private final void goToMenu(){
		state=7;     
	}
	private final void updateStart(){
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		spFont.setPalette( 0 );
		spFont.drawString( g ,getText(1), 88, 95, Graphics.HCENTER|Graphics.TOP);   
		spFont.setPalette( 0 );
		spFont.drawString( g ,getText(44), 2, 215, Graphics.BOTTOM|Graphics.LEFT);
		spFont.drawString( g ,getText(43), 174,  215, Graphics.BOTTOM|Graphics.RIGHT);
		// Code 6 or '0' starts with sound off, and code 7 or '5' with sound on. With no saved
		// record, a default one is written and the welcome screen follows.
		if (( keydown & 0x8000) != 0||( keydown & 1) != 0 ){ 
			
			cMIDlet.soundOn = false;
			lastSc = 0;
			GAME_TIME= 0;

			RecordStore rs;
			try {   
				rs=RecordStore.openRecordStore("Demo", true);
				// Opening with create true makes the store exist from now on, and persistState
				// writes the current lev_num, lifez and score, which run set to zero.
				if (rs.getNumRecords()>0)  state = STATE_MAIN;
				else{
					state=9;
					persistState(true);
				}
				rs.closeRecordStore();

			}
			catch (Exception e) {    }           
			frame=0;

		}  
		if ( (keydown & 0x10000) != 0 || ( keydown & 0x20) != 0)
		{ 

			cMIDlet.soundOn = true;
			lastSc = 0;
			GAME_TIME= 0;
			RecordStore rs;
			try {   
				rs=RecordStore.openRecordStore("Demo", true);
				if (rs.getNumRecords()>0) state = STATE_MAIN;

				else {persistState(true); state=9;}
				rs.closeRecordStore();


			}
			catch (Exception e) {

			}           
			frame=0;
		}  
	} 

	/**
	 * Does one loading step per frame, indexed by frame. The progress bar is drawn once the
	 * loading sprite exists and fills frame*46/10 - 3 pixels, 43 at frame 10.
	 */
	private final void updateLoading(){

		if ( spLoading != null ){
			spLoading.paintFrame( g ,0, 0, 0, 0, 0, 0 );
			spLoading.paintFrame( g ,1, 0, 102, 0, 0, 0 );
			if ( spFont != null ){
				spFont.setPalette( 0 );
				spFont.drawString( g ,getText(13), 88, 180, Graphics.HCENTER | Graphics.TOP );
				g.setColor( 0x005CFE );
				g.fillRect( 65, 191, 46, 5 );
				g.setColor( 0xFFFFFF );
				g.fillRect( 66, 192, frame * 46 / 10 - 3, 3 );
			}
		}

		switch ( frame++ ){
				case 0:        
					openResource( "/d2", true );
				break; 

				case 1:        
					for ( int i = 0; i < 1; i++ ){
						// bais[0] wraps the pack's own array for chunk 2, which keeps those bytes
						// alive for playSound after clearAssets in step 7.
						bais[ i] = new ByteArrayInputStream( readChunk(2 + i,false) );
					} 
				break; 

				case 2:        
					spLoading = new Sprite( );
					spLoading.load( readChunk(0,false), 0);
				break; 
				case 3:      
					splashStartTime = System.currentTimeMillis();
					spTitle = new Sprite( );
					spTitle.load( readChunk(1,false), 0);

				break; 

				case 4:  
					spFont.clearCache(0, 0, -1, -1);
					spFont.clearCache(1, 0, -1, -1);
					spFont.clearCache(2, 0, -1, -1);
					spFont.clearCache(3, 0, -1, -1);
					spFont.imageCache = null;
					spFont.paletteCache = null;
					spFont.moduleCache = null;

					System.gc();

				break; 

				case 5:
					leftArrow = new Actor( spTitle, null );
					leftArrow.setAnimation( 0 );
				break; 

				case 6:
					rightArrow = new Actor( spTitle, null );
					rightArrow.setAnimation( 1 );
				break; 

				case 7:
					clearAssets();
				break; 
				case 8:      
					// The switch has already moved frame to 9, so the decrement keeps this step
					// repeating until four seconds after step 3. Step 9 does nothing and step 10
					// hands over to the start screen.
					System.gc();
					System.out.println("System.currentTimeMillis()-StartSplashTime"+(System.currentTimeMillis()-splashStartTime));

					// keep the splash up for at least four seconds
					if ( System.currentTimeMillis()-splashStartTime<=4000 ) frame--;
				break; 
				case 10:
					refresh = true;
					state = STATE_START;
					frame = 0;
					scPrev = 0;
					scNext = 0;


				break; 

		}
	} 

	/**
	 * Left keys ('2', '4', codes 1 and 3) or right keys ('6', '8', codes 2 and 4) queue a page
	 * move that drawMenu applies in this same call.
	 */
	private void updateMain () {

		if (( keydown&0x1414 )!= 0 ) {
			scPrev = 1;
			scNext = 0;
		}
		else if ( (keydown&0x2940 )!=0) {
			scPrev = 0;
			scNext = 1;
		}

		drawMenu( true );
		// frame loops over 0..10. The caption box on pages 0..2 shows for frames 5..10 and the
		// page 3 banner for frames 0..5, so both blink.
		if ( frame >= 10 ) frame = -1;
		frame++;
		if ( menuImage==null) try{
			menuImage = Image.createImage("/menu.png");
		}
		catch(Exception e){}
		g.drawImage(menuImage, 176,220 , Graphics.RIGHT|Graphics.BOTTOM  );

		if ( screen < 3 && frame >= 5 ){

			g.setColor(0xff0000);
			// Box width is 5 pixels plus 6 per character of text 6, centred: 10 characters give w
			// 65 at x 55.
			final int w = 5+6*getText(6).length();
			g.setColor(0x317B);
			g.fillRect( (176-w)>>1, 102, w, 36 );
			g.setColor(0xFFFFFF);
			g.drawRect( (176-(w+1))>>1, 101, w, 36+1 );

			g.setColor(0xFFFFFF);
			spFont.setPalette( 1 );
			spFont.drawString( g ,getText(2), 88, 109, Graphics.HCENTER|Graphics.TOP );		
			spFont.drawString( g ,getText(6),  88, 122, Graphics.HCENTER|Graphics.TOP );
		}    
		else if ( screen >= 3 ){
			if( frame<=5 ) {
				g.setColor(0xFFFFFF);
				if(((176-(5+6*getText(4).length()))<2)) {
					g.drawRect(1,176, 173,  17);
					g.setColor(0xFF0000);
					g.fillRect(2,177, 172,  16);
				} else{
					System.out.println(" PRESS_5_TO_VISIT: "+1);

					g.drawRect(0,176, 175,  16);
					g.setColor(0xFF0000);
					g.fillRect(1,177, 174,  15);
				}
			
				
				spFont.setPalette( 0 );

				spFont.drawString( g ,getText(4),  88, 180, Graphics.HCENTER|Graphics.TOP );   
			}
			else{
				g.setColor(0x495A );
				g.fillRect(0,176, 176,  18);
			}
		}

		// Select ('5' or code 5) plays sound 0 and clears key state. Page 3 opens its link; other
		// pages go through state 4 to the demo info screen with frame reset.
		if ( (keydown & 0x4020) != 0 ) {

			playSound(0);
			setScene(0); 

			switch(screen){
			  case 3:
				          finished=true;
				    openLink(screen);
				    return;
				    
			  default:
				  
				  if(screen==0 && (m.firstDemoStatus==0||m.firstDemoStatus==11111)||
						  screen==1 && (m.otherDemoStatus==0||m.otherDemoStatus==11111)||
						  screen==2 && (m.otherDemoStatus==0||m.otherDemoStatus==11111)) 
				  {
				                     }
				   
				  showArt=true;
				  state=  4;
				  frame=0;
			}
		}
		// Code 7 opens the options with optionMenu 2, the top row, selected.
		if (( keydown&0x10000 )!= 0 ) {
			state = 10;
			stateChanged=true;
			optionMenu=2;
		}
		if(screen>=3 && ( keydown&0x8000 )!= 0 ){
			finish();
			m.exitApp();
		}
	}

	boolean showArt=true;

	private final void clearBackground () {
		g.setColor(0x495A);
		g.fillRect(0,0,176,220);
	}

	/**
	 * Shows the result of a demo: text 19 when won, otherwise 18 and 20, under the button frame
	 * for the current page. frame loops over 0..6 and the text 3 banner shows from frame 3 on, so
	 * it blinks.
	 */
	private void endScreen (){
			if ( !initialized ) { 
				g.setClip( 0, 0, 176, 220 );
				initialized = true;

				if ( spFont == null ) loadScene();
				clearBackground();                            

				int y;
				if(screen==2) y=168;
				else
					y=180;
				spButton.paintFrame( g ,screen, 88,y, 0, 0,  0 );
				spFont.setPalette( 0 );
           if(won){
				spFont.drawTextBlock( g ,getText(19),  88, 140, Graphics.HCENTER|Graphics.VCENTER );
					      			} else{
						spFont.drawTextBlock( g ,getText(18),  88, 140, Graphics.HCENTER|Graphics.VCENTER );
						spFont.drawTextBlock( g ,getText(20),  88, 50, Graphics.HCENTER|Graphics.VCENTER );
						}
			}

			if(menuImage==null) try{
				menuImage=Image.createImage("/menu.png");
			}catch(Exception e){}
			g.drawImage(menuImage, 176, 220, Graphics.RIGHT|Graphics.BOTTOM  );
			spFont.drawString( g , "MÁS JUEGOS", 2, 215, Graphics.BOTTOM|Graphics.LEFT);

			if ( frame >= 3 )
			{

				spFont.setPalette( 0 );
				g.setColor(0xFFFFFF);
				g.drawRect( 1,176, 173,  17);
				g.setColor( 0xFF0000 );
				g.fillRect( 2, 177, 172, 16);
				spFont.drawString( g ,getText(3),  88, 180, Graphics.HCENTER | Graphics.TOP );   

			} 

			if (frame >= 6) frame = -1;
			frame++;


			// Code 7, or a quit prompt queued by hideNotify, opens the quit confirmation; select
			// opens the current page's link and code 6 opens the page 3 link.
			if (( keydown&0x10000 )!= 0 ||  (quitPromptPending)==true) {
				quitPromptPending=false;
				state = 11;
				stateChanged=true;
			}
			else if (( keydown&0x4020 )!= 0 ) {
				finished=true;
				openLink(screen);
			}
			else if (( keydown&0x8000 )!= 0 ) {
			finished=true;
				openLink(3);
			}
			menuOpen=false;
		}                       

		/**
		 * Returns at once when nothing plays. currentMusic is cleared before close, so a failure
		 * in close still leaves nothing marked as playing.
		 */
		public final void stopSound(int id) {  

			if(currentMusic<0) return;
			try{
				
				pl[id].stop();
				pl[id].deallocate();
				currentMusic=-1;
				pl[id].close();
				pl[id]=null;
			}
			catch(Exception e){System.out.println("Stop Sound Exception"+e);}
		}


		/**
		 * Does nothing with sound off. Resetting the stream rewinds the MIDI data to its start
		 * before a new player reads it, and currentMusic is set only after realize succeeds.
		 */
		private final void playSound(int id ){
	if(!cMIDlet.soundOn) return;

			try{
				
			stopSound(currentMusic);
			bais[ id].reset();
			pl[id]= Manager.createPlayer(bais[ id], "audio/midi");
		    pl[id].realize();
		    currentMusic=id;
		 
	    	pl[id].prefetch();
	    	 pl[id].start();  
			}
			catch(Exception e){
				System.out.println("NR="+id+"EXCEPTION "+e);
			}

		}

		/**
		 * Describes the chosen demo with text 33 or 31, the fixed " 60 " and a page-specific text.
		 * On page 3 it moves straight on to the launch delay.
		 */
		private final void updateDemoInfo(){
			if ( !initialized ) {
				initialized = true;
				
				if(screen==3){
					state = 8 ;
							}

				if ( spFont == null ) loadScene();
				if ( bgImage == null ) try{
					bgImage = Image.createImage("/BG.png");
				}
				catch ( Exception e ){
				}
				g.drawImage(bgImage, 176  , 220 , Graphics.RIGHT | Graphics.BOTTOM );
				spButton.paintFrame( g ,5, 0, 0, 0, 0, 0 );                  
				spButton.paintFrame( g ,screen, 88, 169, 0, 0,  0 );      
				if ( menuImage == null ) try{
					menuImage = Image.createImage( "/menu.png" );
				}
				catch ( Exception e ){
				}
				g.drawImage(menuImage, 176  , 220 , Graphics.RIGHT | Graphics.BOTTOM );
				spFont.setPalette( 0 );
				String immod=" 60 ";
				switch(screen){
						case 0: 
							spFont.drawTextBlock( g ,getText( 33)+immod+getText(34) , 88, 110, Graphics.HCENTER | Graphics.VCENTER );
						break; 
						case 1:
							spFont.drawTextBlock( g ,getText( 33)+immod+getText(36), 88, 110, Graphics.HCENTER | Graphics.VCENTER );
						break; 
						case 2: 
							spFont.drawTextBlock( g ,getText(31)+immod+getText(38), 88, 110, Graphics.HCENTER | Graphics.VCENTER );
						break; 
				}



			}
			if ( frame >= 5 ) {
				spFont.setPalette( 0 );
				g.setColor(0xFFFFFF);
				g.drawRect( 0,176, 175,  16);
				g.setColor( 0xFF0000 );
				g.fillRect( 1, 177, 174, 15);
				spFont.drawString( g ,getText(2),  88, 180, Graphics.HCENTER | Graphics.TOP );             
			}

			if ( frame >= 10 ) frame = -1;
			frame++;

			// Code 6 returns to the main menu, select starts the launch delay and code 7 opens the
			// info menu.
			if ((keydown&0x8000) != 0 ) { 
				refresh=true;
				state = STATE_MAIN;   
			}

			else if ((keydown&0x4020) != 0) { 
				state = 8;


			}
			else if ((keydown&0x10000) != 0 ) 
				{
				state = 12 ;
				stateChanged=true;
				
		}

	}


	/**
	 * Reached from updateStart when the store held no record; select goes on to the main menu.
	 */
	private final void updateWelcome(){
		if ( exitGame ){
			state = STATE_MAIN;
		} 
		else{    

			if ( !initialized ){
				initialized = true;
				if ( spFont == null ) loadScene();

				if ( bgImage == null ){
					try{
						bgImage = Image.createImage( "/BG.png" );
					} 
					catch ( Exception e ){
					}
				} 
				g.drawImage(bgImage, 176  , 220 , Graphics.RIGHT | Graphics.BOTTOM );   
				spButton.paintFrame( g ,5, 0, 0, 0, 0, 0 );
				spLogo.paintFrame( g ,0, 88, 80, 0, 0, 0 );

				spFont.setPalette( 0 );
				spFont.drawTextBlock( g ,getText(39), 88, 140, Graphics.HCENTER | Graphics.VCENTER );            
			}

			if ( frame >= 5 ){                       
				spFont.setPalette( 0 );
				g.setColor(0xFFFFFF);
				// Box width is 5 plus 6 per character of text 2, centred on 176: 10 characters
				// give width 65 at x 55, with the fill one pixel narrower and inset.
				g.drawRect( (176-(5+6*getText(2).length()))>>1,186, 5+6*getText(2).length(),  16);
				g.setColor( 0xFF0000 );
				g.fillRect( (177-(5+6*getText(2).length()))>>1,187, 4+6*getText(2).length(), 15);
				spFont.drawString( g ,getText(2),  88, 190, Graphics.HCENTER|Graphics.TOP );
			}

			if ( frame >= 10 ) frame = -1;
			frame++;

			if ((keydown&0x4020) != 0 ) {
				state = STATE_MAIN;
			}
		}
	}


	/**
	 * 0 is the bottom row (text 42, exit), 1 the middle row (text 50, credits) and 2 the top row
	 * (text 49, back to the main menu).
	 */
	private int optionMenu = 0;
	private final void updateOptions(){
		
		
		g.setColor(0, 0, 0 );
		g.fillRect(0, 83, 176, 54 );
		g.setColor(255, 255, 255 );
		g.drawLine(0, 83, 176, 83);
		g.drawLine(0, 137, 176, 137);

		if( optionMenu==0) {
			g.setColor(0xFF0000);
			g.fillRect(38,117,100,13);
		}
		else if( optionMenu==1) {
			g.setColor(0xFF0000);
			g.fillRect(38,103,100,13);
		}

		else if( optionMenu==2) {
			g.setColor(0xFF0000);
			g.fillRect(38,89,100,13);
		}

		if(screen>=3)		g.setColor( 0x495A  );

		spFont.setPalette( 0 );
		spFont.drawString( g, getText(42),88, 119,  Graphics.HCENTER| Graphics.TOP );
		spFont.drawString( g, getText(50),88,  105, Graphics.HCENTER | Graphics.TOP);
		spFont.drawString( g, getText(49),88,  91, Graphics.HCENTER | Graphics.TOP);


		// Up ('2' or code 1) raises the index and down ('8' or code 2) lowers it, both wrapping,
		// because the rows are numbered from the bottom.
		if( (keydown&0x404) != 0 )  {
			optionMenu++;
			if( optionMenu>2) optionMenu=0;
		}

		if( (keydown&0x900) != 0 )   {
			optionMenu--;
			if( optionMenu<0) optionMenu=2;
		}      

		if( (keydown&0x10000) != 0)  {
			refresh=true;
			state=STATE_MAIN;
		}

		if( (keydown&0x4020 )!= 0 )   {
			if( optionMenu==0) {
				finish();
				m.exitApp();
			}

			else if( optionMenu==1)  {
				refresh=true;
				state=13;
			}

			else if( optionMenu==2) {
				refresh=true;
				state=STATE_MAIN;
			}
		}
	}


	/**
	 * Builds the credits from texts 51 and 52 around the MIDlet-Version attribute; code 7 returns
	 * to the main menu.
	 */
	private final void updateCredits(){

		g.setColor( 0x495A  );
		g.fillRect( 0, 0, 176, 220 );

		spFont.drawTextBlock( g ,getText(51) +cMIDlet.instance.getAppProperty("MIDlet-Version")+ getText(52), 88, 110, Graphics.HCENTER | Graphics.VCENTER );      

		spFont.drawString( g ,getText(46), 174, 215, Graphics.BOTTOM|Graphics.RIGHT);

		if ( (keydown&0x10000) != 0 ) {
			refresh=true;
			state = STATE_MAIN;
		} 
	}

	/**
	 * True highlights the lower row, text 42, which exits when selected; false highlights the
	 * upper row, text 49.
	 */
	boolean quit = false;
	private final void updateConfirm() {
		g.setColor(0, 0, 0 );
		g.fillRect(0, 91, 176, 54 );
		g.setColor(255, 255, 255 );
		g.drawLine(0, 91, 176, 91);
		g.drawLine(0, 145, 176, 145);
		if ( quit ){
			g.setColor(0xFF0000);
			g.fillRect(38,119,100,13);
		} 
		else{
			g.setColor(0xFF0000);
			g.fillRect(38,105,100,13);
		}
		spFont.setPalette( 0 );
		spFont.drawString( g ,getText(42), 88, 121, Graphics.HCENTER | Graphics.TOP );    
		spFont.drawString( g ,getText(49), 88, 107, Graphics.HCENTER | Graphics.TOP );       
		g.setColor( 0x495A  );                        						
		g.fillRect( 0, 176, 176, 18 );
		// Any of '2', '8', code 1 or code 2 toggles the choice, since there are only two rows.
		if ( (keydown&0xd04) != 0 ) quit = !quit;
		if ((keydown&0x4020 )!= 0 ){                                   
			if ( quit ) {
				finish();
				m.exitApp();
			}
			else {
				refresh=true;
				state = 3;
			}
		} 
		else if ((keydown&0x10000) != 0 )  state = 3;
	} 

	int infoMenuIndex = 0;
	private final void updateInfoMenu() {
		g.setColor(0, 0, 0 );
		g.fillRect(0, 91, 176, 54 );
		g.setColor(255, 255, 255 );
		g.drawLine(0, 91, 176, 91);
		g.drawLine(0, 145, 176, 145);
		// infoMenuIndex 0 is the top row, and selecting it returns to state 7. Index 1 goes to the
		// main menu and index 2 exits.
		if ( infoMenuIndex == 0 ){
			g.setColor(0xFF0000);
			g.fillRect(38,96,100,13);
		} 
		else if ( infoMenuIndex == 1 ){
			g.setColor(0xFF0000);
			g.fillRect(38,110,100,13);
		}
		else if ( infoMenuIndex == 2 ){
			g.setColor(0xFF0000);
			g.fillRect(38,124,100,13);
		}  

		spFont.setPalette( 0 );
		g.setColor( 0x495A  );                        						
		g.fillRect( 0, 176, 176, 18 );
		spFont.drawString( g ,getText(5),  88, 112, Graphics.HCENTER | Graphics.TOP );    
		spFont.drawString( g ,getText(49), 88, 98, Graphics.HCENTER | Graphics.TOP );    
		spFont.drawString( g ,getText(42), 88, 126, Graphics.HCENTER | Graphics.TOP );                               
		// Down ('8' or code 2) moves to the next row and up ('2' or code 1) to the previous one,
		// both wrapping over 0..2.
		if ( (keydown&0x900 ) != 0 ){
			if ( infoMenuIndex == 2 ) infoMenuIndex = 0;
			else
				infoMenuIndex++;
		}

		if ( (keydown&0x404 ) != 0 ){
			if ( infoMenuIndex == 0 ) infoMenuIndex = 2;
			else
				infoMenuIndex--;
		} 

		if ((keydown&0x4020 )!= 0 ){
			if ( infoMenuIndex == 2 ){                      
				finish();
				m.exitApp();

			} 
			else if ( infoMenuIndex==1) {
				refresh=true;
				state = STATE_MAIN;
			}                      
			else {
				state = 7;
			}
		} 

		else if ((keydown&0x10000) != 0 ) {
			state = 7;
		}
	}

	/**
	 * Waits until frame passes 5, then hands control to the midlet for the chosen page. frame is
	 * not reset on entry, so the wait lasts one to six frames depending on where updateDemoInfo
	 * left it.
	 */
	private final void updateDelay () {
		frame++;


		if ( frame > 5 ){
			switch( screen ){
					case 0:
						System.out.println("RecordStore.openRecordStore 2 ");
						m.startFirstDemo();
					return;

					case 1: 
						m.startSecondDemo();
					return;

					case 2:
						m.startThirdDemo();
					return;

					case 3:
						finished = true;
						m.launchLink( screen );   
					return;
			} 
		}
	}
	/**
	 * Current menu page, 0..3: pages 0..2 pick a demo and page 3 is the link page. Being static,
	 * it is shared by every instance.
	 */
	static int screen = 0;
	int textOffsets[] = { 155, 155, 160, 160, 150 }; 
	/**
	 * Set to 1 by updateMain to request a page move; drawMenu counts them down.
	 */
	int scNext, scPrev;
	/**
	 * Id of the playing sound, or -1 when none plays.
	 */
	int currentMusic = -1;
	
	/**
	 * Maps page 0..3 to an application property, falling back to a default address when the
	 * property is absent, asks the platform to open it and then destroys the midlet. Any other
	 * value uses the page 3 property.
	 */
	final void openLink ( int s ){
		String url = "";
		switch ( s ){          
				case 0:
					try{
						url = cMIDlet.instance.getAppProperty("URL-PPTT");
						if ( url == null ) url = "http://www.games.example";
					}
					catch ( Exception ex ){}
				break;

				case 3:
					try{
						url = cMIDlet.instance.getAppProperty("URL-OPERATOR");
						if ( url == null ) url = "http://www.games.example";
					}
					catch ( Exception ex ){}
				break; 
				
				case 1:
					try{
						url = cMIDlet.instance.getAppProperty("URL-ASP2");
						if ( url == null ) url = "http://www.games.example";
					}
					catch ( Exception ex ){}
				break; 
				
				case 2:
					try{
						url = cMIDlet.instance.getAppProperty("URL-BBRK");
						if ( url == null ) url = "http://www.games.example";
					}
					catch ( Exception ex ){}
				break; 
				
				default:
					try{
						url = cMIDlet.instance.getAppProperty("URL-OPERATOR");
						if ( url == null ) url = "http://www.games.example";
					}
					catch ( Exception ex ){}
		} 
		try{
			Thread.sleep( 10 ); 

			System.out.println(" linkId: "+s+"Browsing - modified : "+url.trim());
			cMIDlet.instance.platformRequest( url );
		} 
		catch ( Exception ex ){
			System.out.println("Exception "+ex+" in cGame.Shop_Update");
		} 

				cMIDlet.instance.destroyApp( true );
	} 
}
