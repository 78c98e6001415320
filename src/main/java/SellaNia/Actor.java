package SellaNia;

import javax.microedition.lcdui.Graphics;

import app.sprite.SpriteSheet;

/** Plays one animation of a sheet at a position; posY is in 8.8 fixed point. */
public class Actor
{
	Sprite sprite;
	int anim, step, posX, posY;

	public Actor( Sprite s, Object owner )
	{
		sprite = s;
	}

	public final void setAnimation( int a )
	{
		anim = a;
		step = 0;
	}

	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y << 8;
	}

	public final void paint( Graphics g )
	{
		SpriteSheet.graphics = g;
		sprite.setFrame( anim, step );
		sprite.drawFrame( -1, posX, posY >> 8, 0 );
	}

	// links[a + 1] is the first entry of animation a and links[a + 2] the first after it
	public final void update()
	{
		if ( ++step >= sprite.frameLinks[anim + 2] - sprite.frameLinks[anim + 1] ) step = 0;
	}
}
