package SellaNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import POP3.AppLauncher;
import app.sprite.Engine;

/**
 * The suite's MIDlet: owns the launcher's 176 x 220 off-screen image and its DemoCanvas, and
 * starts and takes back the demos.
 */
public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;
	// the sound switch of the start screen, read by the first demo too
	public static boolean soundOn = false;
	public int firstDemoStatus, otherDemoStatus;

	DemoCanvas canvas;
	Image bufferImage;
	Graphics bufferGraphics;
	// the demo that is shown, so that the launcher's frames start it once
	Displayable demo;

	public cMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if ( canvas == null )
		{
			bufferImage = Image.createImage( 176, 220 );
			bufferGraphics = bufferImage.getGraphics();
			canvas = new DemoCanvas( this );
		}
		else
			canvas.resume();
	}

	protected void pauseApp()
	{
		if ( canvas != null ) canvas.pause();
	}

	public void destroyApp( boolean unconditional )
	{
		if ( canvas != null ) canvas.finish();
		notifyDestroyed();
	}

	public Image getBufferImage()
	{
		return bufferImage;
	}

	public Graphics getBufferGraphics()
	{
		return bufferGraphics;
	}

	public void startFirstDemo()
	{
		if ( demo != null ) return;
		new AppLauncher( this ).show();
		demo = AppLauncher.canvas;
	}

	// The second demo has no game in this suite: it ends at once.
	public void startSecondDemo()
	{
		exitApp( false );
	}

	public void startThirdDemo()
	{
		if ( demo == null )
		{
			demo = new Engine();
			Display.getDisplay( this ).setCurrent( demo );
		}
	}

	public void launchLink( int screen )
	{
		canvas.openLink( screen );
	}

	public void exitApp()
	{
		destroyApp( true );
	}

	// A demo has ended: the launcher comes back at the screen that offers the full game.
	public void exitApp( boolean flush )
	{
		// the end screen is open while the launcher comes back, so hiding the demo asks no quit
		DemoCanvas.menuOpen = true;
		demo = null;
		// MicroEmulator hides a canvas that is set current again after showing it
		if ( !canvas.isShown() ) Display.getDisplay( this ).setCurrent( canvas );
		canvas.state = 3;
	}
}
