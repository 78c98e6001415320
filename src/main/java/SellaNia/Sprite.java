package SellaNia;

import javax.microedition.lcdui.Graphics;

import app.sprite.SpriteSheet;

/**
 * The launcher's sheets are SpriteSheets read from a pack chunk; this adds the names DemoCanvas
 * calls them by.
 */
public class Sprite extends SpriteSheet
{
	// glyph slot -> frame of the font sheet, applied by prepare()
	public byte[] mappingData;
	// freed by the loading screen; SpriteSheet keeps its decoded frames in Engine.imageCache
	public Object imageCache, paletteCache, moduleCache;

	public final void load( byte[] data, int offset )
	{
		parse( data, offset );
	}

	public final void prepare()
	{
		byte[] info = new byte[mappingData.length * 4];
		byte[][] pixels = new byte[mappingData.length][];
		for ( int i = 0; i < mappingData.length; i++ )
		{
			int f = mappingData[i] & 0xFF;
			System.arraycopy( frameInfo, f * 4, info, i * 4, 4 );
			pixels[i] = framePixels[f];
		}
		frameInfo = info;
		framePixels = pixels;
		cacheEnabled = false;
	}

	public final void paintFrame( Graphics g, int frame, int x, int y, int flags, int a, int b )
	{
		graphics = g;
		paintFrame( frame, x, y, flags );
	}

	public final void setPalette( int p )
	{
		paletteIndex = p;
	}

	public final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		graphics = g;
		drawText( g, s, x, y, anchor );
	}

	public final void drawTextBlock( Graphics g, String s, int x, int y, int anchor )
	{
		drawString( g, s, x, y, anchor );
	}

	public final void clearCache( int palette, int first, int last, int flags )
	{
		clearCache();
	}
}
