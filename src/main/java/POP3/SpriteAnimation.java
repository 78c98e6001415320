/*
 * Reads a paletted sprite sheet from GameCanvas's input (flags, header, palettes, pixel data, then
 * per-frame offsets) and decodes frames into ARGB images. loadFrames either decodes every frame at
 * once or reserves an index range in one of three static cache banks. In the second case drawFrame
 * decodes frames on demand and reuses a bank's slots round-robin. Bank arrays, the region size and
 * the ARGB buffer are static and shared by all instances. resetCache with a nonzero count sizes a
 * bank from what loadFrames reserved, so it runs after those loadFrames calls and before
 * drawFrame.
 */
package POP3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{
    /**
     * The cache key is the frame plus the palette's frameBase plus this sprite's cacheStart. For
     * example, with 10 frames, palette 1 and cacheStart 20, frame 3 uses entry 33. On a miss, the
     * slot at cacheNext is reused and evicts the frame it held.
     */
    public final void drawFrame( Graphics graphics, int frame, int x, int y, int transform, int anchor )
    {
        selectFrameSize( frame );

        // Frames with zero width or height draw nothing, as in loadFrames.
        if ( regionWidth <= 0 || regionHeight <= 0 )
            return;

        // fillBuffer looks frames up in frameOffsets by the sprite-local index, so the unshifted
        // value is kept.
        int nFrame = frame;
        frame += frameBase + cacheStart;

        if ( imageCache[cacheBank][frame] == null )
        {
            int slotIdx = cacheNext[cacheBank];

            short cachedFrame = cacheSlots[cacheBank][slotIdx];

            // A value of -1, set by resetCache, marks an empty slot.
            if ( cachedFrame >= 0 )
                imageCache[cacheBank][cachedFrame] = null;

            cacheSlots[cacheBank][slotIdx] = ( short )frame;
            // The slot pointer wraps, so with 4 slots and next at 3 it moves to 0.
            cacheNext[cacheBank] = ( cacheNext[cacheBank] + 1 ) % ( cacheSize[cacheBank] );
            fillBuffer( nFrame, regionWidth * regionHeight );
            imageCache[cacheBank][frame] = Image.createRGBImage( argbBuffer, regionWidth, regionHeight, true );
        }

        graphics.drawRegion( imageCache[cacheBank][frame], 0, 0, regionWidth, regionHeight, transform, x, y, anchor );
        // Drops the static reference so a large array allocated by fillBuffer can be collected.
        argbBuffer = null;
    }

    /**
     * A cacheRatio of 0 decodes the frames for palette nPal and returns them, filling only the
     * first frameCount entries. Any other ratio reserves palettes.length × frameCount cache
     * indices for drawFrame, adds ratio percent of frameCount as slots, and returns null.
     */
    public final Image[] loadFrames( int nPal, int cacheRatio )
    {
        Image[] images = null;

        if ( cacheRatio == 0 )
        { /* load everything */
            images = new Image[palettes.length * frameCount];

            // Resetting to -1 makes selectPalette switch even when nPal is already current.
            currentPalette = -1;
            selectPalette( nPal );

            for ( int i = 0; i < frameCount; i++ )
            {
                selectFrameSize( i );

                if ( regionWidth > 0 && regionHeight > 0 )
                {
                    fillBuffer( i, regionWidth * regionHeight );
                    images[i] = Image.createRGBImage( argbBuffer, regionWidth, regionHeight, true );
                }
            }
        }
        else
        { /* reserve cache slots for frames decoded on demand */

            // A negative ratio gives one slot per frame per palette. For example, 12 frames and 2
            // palettes give 200 percent, which is 24 slots, while a ratio of 50 gives 6.
            if ( cacheRatio < 0 )
                cacheRatio = 100 * palettes.length;

            cacheStart = cacheBase[cacheBank];
            cacheBase[cacheBank] += palettes.length * frameCount;
            cacheSize[cacheBank] += ( frameCount * cacheRatio ) / 100;
        }

        return images;
    }

    /**
     * Writes the static region size. Fixed-size sheets (flag 0x400) use one size; otherwise each
     * frame has an unsigned width and height byte pair, so each is 0 to 255.
     */
    public final void selectFrameSize( int frame )
    {
        if ( 0 != ( flags & 0x400 ) )
        {
            regionWidth = frameWidth;
            regionHeight = frameHeight;
        }
        else
        {
            frame <<= 1;
            regionWidth = frameSizes[frame] & 0xff;
            regionHeight = frameSizes[frame + 1] & 0xff;
        }
    }

    /**
     * The read order follows the stream layout. Exceptions are swallowed, which leaves any fields
     * not yet read at their previous values.
     */
    public final void load()
    {
        try
        {
            flags = GameCanvas.readInt();
            readHeader();

            if ( 0 != ( flags & 0x80000 ) )
            { // frame count and per-frame sizes are stored in the file
                frameCount = GameCanvas.readShort();
                frameSizes = new byte[frameCount * 2];
                GameCanvas.readBytes( frameSizes ); // width/height byte pair for each frame
            }

            frameOffsets = new int[frameCount];

            // Offsets are running sums of each frame's length in pixelData. That length is width ×
            // height for fixed frames, otherwise an unsigned byte or a short per frame, so lengths
            // 5 and 7 give offsets 0 and 5.
            int offset = 0;

            for ( int i = 0; i < frameCount; i++ )
            {
                frameOffsets[i] = offset;

                if ( 0 != ( flags & 0x400 ) )
                    offset += frameWidth * frameHeight;
                else if ( 0 == ( flags & 0x200000 ) )
                    offset += GameCanvas.readByte() & 0xff;
                else
                    offset += GameCanvas.readShort();
            }

            // currentPalette starts at -1, so this selects palette 0 and sets frameBase to 0
            // whenever a palette exists.
            selectPalette( 0 );
        }
        catch ( Exception e )
        {
        }

        System.gc();
    }

    /**
     * Frames of up to MAX_ARG_SIZE pixels reuse the shared argbBuf; larger ones get a fresh array.
     */
    private void fillBuffer( int frame, int size )
    {
        int iPix = 0;

        if ( size > MAX_ARG_SIZE )
            argbBuffer = new int[size];
        else
            argbBuffer = argbBuf;

        int palette[] = palettes[currentPalette];
        int iPixels = frameOffsets[frame];

        if ( 0 != ( flags & 0x400 ) ) // not RLE compressed
        {
            // Convert pixels to ARGB buffer
            for ( iPix--, iPixels--; ++iPix < size; )
                argbBuffer[iPix] = palette[pixelData[++iPixels] & 0xff];
        }
        else
        // RLE compressed
        {
            for ( ; iPix < size; )
            {
                int argb;
                // The bits above indexShift hold the run length minus one, and the low bits hold
                // the color index. With indexShift 4, byte 0x35 gives a run of 4 pixels of color
                // 5.
                int cntArg = ( ( pixelData[iPixels] & 0xff ) >> indexShift ) + 1;

                argb = palette[pixelData[iPixels++] & indexMask];

                // Convert run length to ARGB format
                for ( cntArg--; cntArg >= 0; cntArg-- )
                    argbBuffer[iPix++] = argb;
            }
        }
    }

    /**
     * Fixed-size sheets store the frame width, height and count here, while RLE sheets store the
     * index bit width. Next come the data size, the palette count, the colors per palette, the
     * colors and the pixel bytes.
     */
    private void readHeader()
    {
        try
        {

            if ( 0 != ( flags & 0x400 ) )
            {
                frameWidth = ( GameCanvas.readByte() & 0xff );
                frameHeight = ( GameCanvas.readByte() & 0xff );
                frameCount = GameCanvas.readShort();
            }
            else
            { // RLE compressed animation
                indexShift = GameCanvas.readByte() & 0xff;
                // The mask keeps the low indexShift bits, so an indexShift of 4 gives 0x0f.
                indexMask = 0xff >> ( 8 - indexShift );
            }

            dataSize = GameCanvas.readInt();
            int paletteCount = GameCanvas.readByte();

            palettes = new int[paletteCount][];

            int colorCount = GameCanvas.readByte() & 0xff;

            for ( int i = 0; i < paletteCount; i++ )
            {
                palettes[i] = new int[colorCount];

                for ( int j = 0; j < colorCount; j++ )
                    if ( 0 != ( flags & 0x400000 ) )
                        palettes[i][j] = GameCanvas.readInt();

                    else
                    {
                        // Each 4-bit channel of the 16-bit color is multiplied by 0x11 to repeat
                        // the nibble. For example, 0xF80C becomes alpha 0xFF, red 0x88, green 0x00
                        // and blue 0xCC.
                        int argb = GameCanvas.readShort() & 0xffff;

                        palettes[i][j] = ( ( ( argb & 0x0f00 ) >>> 8 ) * 0x110000 & 0xff0000 ) | // red 4 bits
                                ( ( ( argb & 0x00f0 ) >>> 4 ) * 0x1100 & 0x00ff00 ) | // green 4 bits
                                ( ( ( argb & 0x000f ) ) * 0x0011 ) | // blue 4 bits
                                ( ( ( argb & 0xf000 ) >>> 12 ) * 0x11000000 & 0xff000000 ); // alpha 4 bits
                    }
            }

            pixelData = new byte[dataSize];
            GameCanvas.readBytes( pixelData );
        }
        catch ( Exception e )
        {
        }

        System.gc();
    }

    /**
     * Returns true only when it switches to a different palette below palettes.length. Moving
     * frameBase shifts drawFrame's cache keys into that palette's range.
     */
    public final boolean selectPalette( int nPal )
    {
        if ( nPal < palettes.length && currentPalette != nPal )
        {
            currentPalette = nPal;
            frameBase = currentPalette * frameCount;

            return true;
        }

        return false;
    }

    /**
     * A count of 0 frees the bank and zeroes its counters, so loadFrames reservations start again
     * from 0. Otherwise the bank is reallocated if absent or if a count other than -1 differs from
     * the current slot count; a positive count becomes the new size, while -1 keeps the size
     * accumulated by loadFrames. Entries are then cleared and every slot is marked -1.
     */
    public static final void resetCache( int imageCacheType, int nFrames )
    {

        if ( nFrames == 0 )
        {
            imageCache[imageCacheType] = null;
            cacheSlots[imageCacheType] = null;
            cacheBase[imageCacheType] = cacheNext[imageCacheType] = cacheSize[imageCacheType] = 0;
        }
        else
        {

            if ( imageCache[imageCacheType] == null || cacheSlots[imageCacheType] == null
                    || ( cacheSize[imageCacheType] != nFrames && nFrames != -1 ) )
            {

                if ( nFrames > 0 )
                    cacheSize[imageCacheType] = nFrames;

                cacheSlots[imageCacheType] = new short[cacheSize[imageCacheType]];
                // The entry array spans every index that loadFrames reserved in this bank.
                imageCache[imageCacheType] = new Image[cacheBase[imageCacheType]];
            }

            for ( int i = 0; i < imageCache[imageCacheType].length; i++ )
                imageCache[imageCacheType][i] = null;

            for ( int i = 0; i < cacheSlots[imageCacheType].length; i++ )
                cacheSlots[imageCacheType][i] = -1;

            cacheNext[imageCacheType] = 0;
        }
    }

    static private final int MAX_ARG_SIZE = 3600;
    private static int[] argbBuf = new int[MAX_ARG_SIZE];

    byte[] pixelData;
    int currentPalette = -1;
    int frameBase;
    int frameCount;
    int[][] palettes;
    int[] frameOffsets;

    int flags;
    int indexShift;
    int indexMask;

    byte[] frameSizes;
    static int[] argbBuffer;

    static int regionWidth;
    static int regionHeight;

    /**
     * There are three banks, selected per sprite by cacheBank.
     */
    static Image[][] imageCache = new Image[3][];
    static short[][] cacheSlots = new short[3][];

    /**
     * Per bank, these hold the next unreserved index, the next slot to reuse and the number of
     * slots.
     */
    static int[] cacheBase = new int[3];
    static int[] cacheNext = new int[3];
    static int[] cacheSize = new int[3];
    /**
     * cacheStart is the first index of this sprite's reserved range in its bank.
     */
    int cacheStart, cacheBank;
    int frameWidth, frameHeight;
    static Image atlas;
    int dataSize;
}
