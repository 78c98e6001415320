/*
 * Keeps the launcher and its parent MIDlet in static fields. The first show call builds and starts
 * a GameCanvas, and every show call makes that canvas the current display. exit passes the flush
 * flag to the MIDlet and clears the reference, so show needs the one-argument constructor to have
 * run first.
 */
package POP3;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

public class AppLauncher
{
    public AppLauncher( cMIDlet pParent )
    {
        System.out.println( " CMidlet(SellaNia.cMIDlet pParent) " );
        midlet = pParent;
        System.out.println( " CMidlet(SellaNia.cMIDlet pParent)2 " );
        instance = this;
    }
    public AppLauncher()
    {
        instance = this;
    }
    
    public final void show()
    {
        if ( canvas == null )
        {
            canvas = new GameCanvas();
            canvas.startGame();
            // Full-screen mode is on only when the MIDlet-Icon application property is present.
            canvas.setFullScreenMode( midlet.getAppProperty( "MIDlet-Icon" ) != null );
        }
        
        Display.getDisplay(midlet).setCurrent( canvas );
    }
    
    public final void resume()
    {
    }
    
    public final void exit( boolean flush )
    {
        midlet.exitApp( flush );
        midlet = null;
        System.gc();
    }
    
    public static long checksum = 1834839927;
    public static AppLauncher instance = null;
    static cMIDlet midlet = null;
    public static GameCanvas canvas = null;
}
