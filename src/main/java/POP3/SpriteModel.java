package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a group of rectangles cut from one image. A shared static dirty rectangle can limit the
 * clip.
 */
public class SpriteModel
{
    static boolean dirty;
    static int dirtyLeft = Integer.MIN_VALUE;
    static int dirtyTop = Integer.MIN_VALUE;
    static int dirtyRight = Integer.MAX_VALUE;
    static int dirtyBottom = Integer.MAX_VALUE;

    public final void drawParts( int groupId, int posX, int posY, boolean mirrorX )
    {
        int l, t, r, b;

        if ( dirty )
        {
            // The dirty rectangle is clamped to 176x202 and then reset to its unset extremes.
            l = 0 > dirtyLeft ? 0 : dirtyLeft;
            t = 0 > dirtyTop ? 0 : dirtyTop;
            r = 176 < dirtyRight ? 176 : dirtyRight;
            b = 202 < dirtyBottom ? 202 : dirtyBottom;

            dirtyLeft = dirtyTop = Integer.MIN_VALUE;
            dirtyRight = dirtyBottom = Integer.MAX_VALUE;

            GameCanvas.gfx.setClip( l, t, r - l, b - t );
            GameCanvas.gfx.clipRect( l, t, r - l, b - t );

            dirty = false;
        }
        else
        {
            GameCanvas.gfx.setClip( 0, 0, 176, 220 );
        }

        int x, y, w, h, offsX, offsY, flip;
        byte[] defGroup = partData;
        // Starts and counts are in parts of 4 bytes, so start 5 is byte 20.
        int iDef = ( partStarts[groupId] ) << 2;
        int iDefF = iDef + ( ( partCounts[groupId] & 0xff ) << 2 );

        int iMap;

        for ( ; iDef < iDefF; iDef += 4 )
        {
            iMap = ( defGroup[iDef] & 0xff ) << 2;
            offsX = defGroup[iDef + 2];
            offsY = defGroup[iDef + 3];
            flip = defGroup[iDef + 1];

            // map from part id to rect of image
            x = ( partRects[iMap] & 0xff );
            y = ( partRects[iMap + 1] & 0xff );
            w = ( partRects[iMap + 2] & 0xff );
            h = ( partRects[iMap + 3] & 0xff );

            l = posX;
            t = posY;

            // Mirroring negates the x offset and toggles transform bit 2, the horizontal mirror.
            if ( mirrorX ) // mirror the offset and toggle the horizontal flip
            {
                l = l - offsX;
                flip = ( flip ^ 2 );
            }
            else
                l = l + offsX;

            t = t + offsY;
            // A flipped part is drawn leftwards or upwards from its offset, so the offset stays at
            // the same edge.
            if ( ( flip & 2 ) != 0 )
                l = l - w;
            if ( ( flip & 1 ) != 0 )
                t = t - h;

            // only draw if on screen
            r = l + w;
            b = t + h;

            // Parts lying fully outside 176x220 are skipped.
            if ( 0 < r && l < 176 && 0 < b && t < 220 )
            {
                if ( image != null )
                {
                    GameCanvas.gfx.drawRegion( image, x, y, w, h, flip, l, t, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
    }

    public short partStarts[];
    public byte partData[];
    public int imageId = -1;
    public byte partCounts[];
    public byte partIds[];
    public byte partRects[];
    public Image image;
    public SpriteAnimation animation;

    public short groupOffsets[];
    public byte groupFlags[];
    public short groupParts[][];
    public byte groupCounts[];

    public byte strikeBoxes[];
    public byte motions[];

    /**
     * The reads must follow the file layout exactly. Counts read through readShort are
     * signed, apart from the masked part count.
     */
    public final void load()
    {
        // Images the model uses
        imageId = GameCanvas.readShort();
        image = GameCanvas.spriteImages[imageId][0];
        animation = GameCanvas.spriteSheets[imageId];
        // image and animation are expected to be both present or both absent
        Log.logIf( ( image == null ) != ( animation == null ), "( m_image == null ) == ( m_gli == null ) !! m_imageId = " + imageId );

        // Animation part rects
        // { X;Y;W;H } (x4 bytes for each rect)
        short numRects = GameCanvas.readShort();
        partRects = new byte[numRects * 4];
        GameCanvas.readBytes( partRects );

        // Number of part groups in this model
        final short numPartGroups = GameCanvas.readShort();
        partIds = new byte[numPartGroups * 2];
        GameCanvas.readBytes( partIds );

        // Parts of all groups in one long array, 4 bytes each (rect, flip, x, y)
        partData = new byte[( GameCanvas.readShort() & 0xffff ) << 2];
        partCounts = new byte[( numPartGroups )]; // The number of parts in each group
        partStarts = new short[numPartGroups]; // Index where each group starts in partData

        GameCanvas.readBytes( partData );
        GameCanvas.readBytes( partCounts );

        // Calculate start indices
        partStarts[0] = 0;
        // Make sure to only iterate to size - 1 to avoid
        // array outbounds exception
        for ( int i = 0; i < numPartGroups - 1; i++ )
        {
            // Calculate index where the next object starts
            partStarts[i + 1] = partStarts[i];
            // Group starts are a prefix sum of counts, so counts 3 and 2 give starts 0, 3, 5. Zero
            // part groups makes partStarts[0] throw.
            partStarts[i + 1] += ( partCounts[i] & 0xff );
        }

        int sz = GameCanvas.readShort();
        strikeBoxes = new byte[sz * 4];
        GameCanvas.readBytes( strikeBoxes );
        sz = GameCanvas.readShort();
        motions = new byte[sz * 4];
        GameCanvas.readBytes( motions );

        final short numGroups = GameCanvas.readShort();
        groupParts = new short[numGroups][];
        groupCounts = new byte[numGroups];
        groupFlags = new byte[numGroups];

        for ( int g = 0; g < numGroups; ++g )
        {
            groupCounts[g] = GameCanvas.readByte();
            groupParts[g] = new short[groupCounts[g] & 0xff];

            for ( int par = 0; par < ( groupCounts[g] & 0xff ); ++par )
                groupParts[g][par] = GameCanvas.readShort();

            groupFlags[g] = GameCanvas.readByte();
        }

        final byte numModGroupData = GameCanvas.readByte();
        groupOffsets = new short[numModGroupData * 4];

        for ( int i = 0; i < numModGroupData * 4; i++ )
            groupOffsets[i] = GameCanvas.readShort();

        dirty = false;
    }
}
