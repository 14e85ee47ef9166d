/*
 * Holds one sprite or bitmap-font resource read from a little-endian byte array and draws its
 * parts with MIDP Graphics. loadData fills cell sizes, 4-byte frame records, per-composite record
 * lists and palettes, and copies each cell's still-encoded pixels. drawEntry draws a composite by
 * calling drawFrame once per record; drawFrame positions a cell and passes it to drawCell, which
 * decodes it through decodePixels into the shared static buffer and makes an image. The text
 * methods map characters to frame ids and draw them through drawFrame, using static range and size
 * fields to pass state between calls.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteBank
{
    /**
     * This buffer is shared by every instance as the decode target, so a cell can hold at most
     * 16384 pixels (for example 128x128), and each decode overwrites the previous one.
     */
    public static int[] pixelBuffer = new int[16384];
    
    int entryCount;
    /**
     * These arrays are allocated only when bit value 2 of the header flags is set; otherwise they
     * stay null.
     */
    byte originX[];
    byte originY[];
    byte widths[];
    byte heights[];

    /**
     * For each composite, this holds how many consecutive 4-byte records of frameData it uses,
     * starting at record frameStarts[id].
     */
    byte frameCounts[];
    short frameStarts[];
    /**
     * Each frame record is four bytes: cell index, signed x offset, signed y offset, and flags
     * whose low four bits are XORed into the draw transform.
     */
    byte frameData[];
 
    byte groupIds[];
    short groupOffsets[];
    byte entryData[];
    
    /**
     * Sixteen slots are allocated whatever paletteCount is; slots past paletteCount stay null, and
     * decodePixels returns null when the selected slot is null.
     */
    int palettes[][];
    int paletteCount;
    private int paletteIndex;
    /**
     * This is set once any palette color is not fully opaque, and it is passed to createRGBImage
     * so alpha is honoured only when some color needs it.
     */
    boolean hasAlpha;
    short pixelFormat;
    byte[] pixelData;
    int pixelOffsets[];
    Image imageCache[][];
    
    /**
     * These hold the results of measureText; they are shared by all instances and overwritten on
     * every call.
     */
    static  int textWidth;
    static  int textHeight;
    /**
     * Maps a character code from 0 to 255 to a frame id; characters above 255 use entry 0.
     */
    byte charMap[];
    private int lineSpacing = 0;
    
    /**
     * When not -1, these limit the characters that measureText and drawText process to
     * [rangeStart, rangeEnd); drawMultilineText sets them per line and resets both to -1.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    
    SpriteBank( ) { }
    
    /**
     * Reads sections in a fixed order, each led by a 16-bit little-endian count: cells, frame
     * records, composites, 5-byte records and group entries, then palettes and pixel blocks.
     * offset is advanced past every field, so a count that does not match the data shifts all
     * later sections. Any exception, such as reading past the array, is swallowed and leaves the
     * bank partly filled.
     */
    void loadData( byte data[], int offset )
    {
        try
        {
            System.gc( );
            
            short typeMask = (short)( ( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) ) );
            // flags is assembled from two 16-bit little-endian halves, low half first.
            int flags = ( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) ) + ( ( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) ) << 16 );
            entryCount = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );

            if( entryCount > 0 )
            {
                if( ( flags & 2 ) != 0 )
                {
                    originX = new byte[entryCount];
                    originY = new byte[entryCount];
                }
                widths = new byte[entryCount];
                heights = new byte[entryCount];
                for( int i = 0; i < entryCount; i++ )
                {
                    if( ( flags & 2 ) != 0 )
                    {
                        originX[i] = data[offset++];
                        originY[i] = data[offset++];
                    }
                    widths[i] = data[offset++];
                    heights[i] = data[offset++];
                }
            }
            
            int nFrameData = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
            if( nFrameData > 0 )
            {
                // Each frame record takes four bytes, so the count is multiplied by 4 through <<
                // 2.
                frameData = new byte[ nFrameData << 2 ];
                System.arraycopy( data, offset, frameData, 0, frameData.length );
                offset += frameData.length;
            }
            
            int nFrames = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
            if( nFrames > 0 )
            {
                frameCounts = new byte[nFrames];
                frameStarts = new short[nFrames];
                for( int i = 0; i < nFrames; i++ )
                {
                    // Each composite record is 4 bytes: a frame count, one skipped byte and a
                    // 16-bit start record index.
                    frameCounts[i] = data[offset++];
                    offset++;
                    frameStarts[i] = (short)( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) );
                 }
                // After the records, four more bytes per composite are skipped as one block, for
                // example 12 bytes when nFrames is 3.
                offset += nFrames << 2;
            }
           
            int nCollision = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
            if( nCollision > 0 )
            {
                entryData = new byte[ nCollision * 5 ];
                System.arraycopy( data, offset, entryData, 0, entryData.length );
                offset += entryData.length;  
            }
            
            int nGroups = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
            if( nGroups > 0 )
            {
                groupIds = new byte[nGroups];
                groupOffsets = new short[nGroups];
                for( int i = 0; i < nGroups; i++ )
                {
                    groupIds[i] = data[offset++];
                    groupOffsets[i] = (short)( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) );
                    
                }
            }
            
            // With no cells there are no palettes or pixels to read, so loading ends here.
            if( entryCount <= 0 )
            {
                System.gc( );
                return;
            }
            short pixFormat = (short)( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) );
            
            // A color count byte of 0 means 256, since 256 does not fit in one unsigned byte.
            paletteCount = data[offset++] & 0xff;
            int colorCount = data[offset++] & 0xff;
            
            if( colorCount == 0 )
            {
                colorCount = 256;
            }
            palettes = new int[16][];
            // A paletteCount above 16 indexes past the sixteen slots and throws, which ends the
            // load through the catch below.
            for( int i = 0; i < paletteCount; i++ )
            {
                palettes[i] = new int[colorCount];
                // Every stored color ends up as 32-bit ARGB; a format other than the four handled
                // here leaves that palette all zero.
                switch( pixFormat )
                {
                    case (short)0x8888: // ARGB
                        for( int j = 0; j < colorCount; j++ )
                        {
                            int color = (data[offset++] & 0xff) + (((data[offset++] & 0xff) << 8)) + (((data[offset++] & 0xff) << 16)) + (((data[offset++] & 0xff) << 24));
                            if( ( color & 0xff000000 ) != 0xff000000 )
                            {
                                hasAlpha = true;
                            }
                            palettes[i][j] = color;
                        }
                        break;
                    case (short)0x4444: // ARGB4444
                        for( int j = 0; j < colorCount; j++ )
                        {
                            int color = (data[offset++] & 0xff) + (((data[offset++] & 0xff) << 8));
                            if( ( color & 0xf000 ) != 0xf000 )
                            {
                                hasAlpha = true;
                            }
                            // Each 4-bit channel is copied into both nibbles of its byte, so
                            // 0xF80C becomes 0xFF8800CC.
                            palettes[i][j] = ( ( color & 0xf000 ) << 16 ) | ( ( color & 0xf000 ) << 12 ) | ( ( color & 0x0f00 ) << 12 ) | ( ( color & 0x0f00 ) << 8 ) | ( ( color & 0x00f0 ) << 8 ) | ( ( color & 0x00f0 ) << 4 ) | ( ( color & 0x000f ) << 4 ) | ( color & 0x000f );
                            
                        }
                        break;
                    case (short)0x5515: // 16-bit RGB
                        for( int j = 0; j < colorCount; j++ )
                        {
                            int color = (data[offset++] & 0xff) + (((data[offset++] & 0xff) << 8));
                            
                            int rgb = 0xFF000000;
                            // The top bit marks an opaque color; without it, alpha is 0. The 5-bit
                            // channels fill the top of each byte, so 0xFFFF becomes 0xFFF8F8F8.
                            if( ( color & 0x8000 ) != 0x8000 )
                            {
                                rgb = 0;
                                hasAlpha = true;
                            }
                            
                            palettes[i][j] = rgb | ((color & 0x7C00) << 9) | ((color & 0x03E0) << 6) | ((color & 0x001F)<<3);
                        }
                        break;
                    case (short)0x6505: // 16-bit RGB
                        for( int j = 0; j < colorCount; j++ )
                        {
                            int color = (data[offset++] & 0xff) + (((data[offset++] & 0xff) << 8));
                            
                            int rgb = 0xFF000000;
                            // Only the exact value 0xF81F is made transparent; the 5-6-5 channels
                            // are shifted to the top of each byte, so 0xFFFF becomes 0xFFF8FCF8.
                            if( color == 0xF81F )
                            {
                                rgb = 0;
                                hasAlpha = true;
                            }
                            
                            palettes[i][j] = rgb | ((color & 0xF800) << 8) | ((color & 0x07E0) << 5) | ((color & 0x001F)<<3);
                        }
                        break;
                }
            }
            
            pixelFormat = (short)( ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 ) );
            if( entryCount > 0 )
            {
                pixelOffsets = new int[entryCount];
                int pixSize = 0;
                // A first pass walks the length prefixes without moving offset, to size pixelData
                // and record where each cell starts; for lengths 10 and 6 the offsets are 0 and 10
                // and the total is 16. The second pass then copies the blocks without their
                // prefixes.
                int offsetTmp = offset;
                for( int i = 0; i < entryCount; i++ )
                {
                    int pixLen = (data[offsetTmp++] & 0xff) + (((data[offsetTmp++] & 0xff) << 8));
                    pixelOffsets[i] = pixSize;
                    offsetTmp += pixLen;
                    pixSize += pixLen;
                }
                
                pixelData = new byte[pixSize];
                for( int i = 0; i < entryCount; i++ )
                {
                    int pixLen = (data[offset++] & 0xff) + (((data[offset++] & 0xff) << 8));
                    System.arraycopy( data, offset, pixelData, pixelOffsets[i], pixLen );
                    offset += pixLen;
                }
            }
            
            System.gc( );
        }
        catch( Exception e )
        {
        }
    }

    
    /**
     * Draws every record of composite id in order, so later records paint over earlier ones; the
     * scale arguments are handed on unchanged.
     */
    void drawEntry( Graphics g, int id, int x, int y, int trans, int scaleX, int scaleY )
    {
        int count = frameCounts[id] & 0xff;

        for( int i = 0; i < count; i++ )
        {
            drawFrame( g, id, i, x, y, trans, scaleX, scaleY );
        }
    }
    
    void drawFrame( Graphics g, int id, int frame, int x, int y, int trans, int scaleX, int scaleY )
    {
        // + binds before <<, so this is (frameStarts[id] + frame) * 4; for start 5 and frame 2,
        // the record begins at byte 28.
        int offset = frameStarts[id] + frame << 2;
        int flags = frameData[offset + 3] & 0xff;
        int index = frameData[offset] & 0xff;
        
        // For a horizontal flip (bit value 1) or vertical flip (bit value 2), the record's offset
        // is negated and the cell's width or height is subtracted, so the cell lands at the mirror
        // of its unflipped position about the anchor point. For dx 4, width 10 and x 100, the cell
        // starts at 104 unflipped and at 86 flipped.
        if( ( trans & 0x1 ) != 0 )
        {
            x = x - frameData[offset + 1];
        }
        else
        {
            x = x + frameData[offset + 1];
        }
        if( ( trans & 0x2 ) != 0 )
        {
            y = y - frameData[offset + 2];
        }
        else
        {
            y = y + frameData[offset + 2];
        }
        if( ( trans & 0x1 ) != 0 )
        {
            x = x - ( widths[index] & 0xff );
        }
        if( ( trans & 0x2 ) != 0 )
        {
            y = y - ( heights[index] & 0xff );
        }
        
        // XOR lets a record that is itself flipped cancel a flipped draw, which gives an unflipped
        // cell.
        drawCell( g, index, x, y, trans ^ ( flags & 0xf ) );
    }
    
    /**
     * A zero-sized cell draws nothing. An image from imageCache for the current palette is used
     * when one exists; otherwise the cell is decoded into a new image, and this method does not
     * store that image.
     */
    void drawCell( Graphics g, int index, int x, int y, int transform )
    {
        int width = widths[index] & 0xff;
        int height = heights[index] & 0xff;
        
        if( width <= 0 || height <= 0 )
        {
            return;
        }
        
        Image img = null;
        if( imageCache != null && imageCache[paletteIndex] != null ) {
            img = imageCache[paletteIndex][index];
        }
        
        if( img == null ) {
            int pixels[] = decodePixels( index, transform );
            if( pixels == null )
            {
                return;
            }
            
            // The image is built at once because the pixel array is the shared pixelBuffer, which
            // the next decode overwrites.
            img = Image.createRGBImage( pixels, width, height, hasAlpha );
        }
        
        width = img.getWidth( );
        height = img.getHeight( );
        
        // Bit 1 alone maps to TRANS_MIRROR (left-right), bit 2 alone to TRANS_MIRROR_ROT180
        // (top-bottom), and both bits to TRANS_ROT180; anchor 0 places the top-left corner at x,
        // y.
        if( ( transform & 0x1 ) != 0 )
        {
            if( ( transform & 0x2 ) != 0 )
            {
                g.drawRegion( img, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0 );
            }
            else
            {
                g.drawRegion( img, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0 );
            }
        }
        else if( ( transform & 0x2 ) != 0 )
        {
            g.drawRegion( img, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0 );
        }
        else
        {
            g.drawRegion( img, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0 );
        }
    }
    
    /**
     * Expands cell index into palette colors in pixelBuffer, row by row, and returns that shared
     * buffer. It returns null when no pixels were loaded or the current palette slot is empty.
     * Only the first w * h entries belong to the cell; the packed formats write whole bytes, so up
     * to 7 slots past that may also be written.
     */
    int[] decodePixels( int index, int transform )
    {
        if( pixelData == null || pixelOffsets == null )
        {
            return null;
        }
        int w = widths[index] & 0xff;
        int h = heights[index] & 0xff;
        int rawData[] = pixelBuffer;
        int pal[] = palettes[paletteIndex];
        if( pal == null )
        {
            return null;
        }
        byte pixData[] = pixelData;
        int offset = pixelOffsets[index];
        int pos = 0;
        int len = w * h;
        // This is run-length coding with a flag in the top bit: a byte above 0x7F repeats the
        // color of the next index byte (byte - 0x80) times, and any other byte is a single index,
        // so 0x83 0x05 gives three pixels of pal[5].
        if( pixelFormat == 0x27F1 )
        {
            while( pos < len )
            {
                int val = pixData[offset++] & 0xff;
                if( val > 0x7F )
                {
                    int rgb = pal[pixData[offset++] & 0xff];
                    val -= 0x80;
                    while( val-- > 0 )
                    {
                        rawData[pos++] = rgb;
                    }
                }
                else
                {
                    rawData[pos++] = pal[val];
                }
            }
        }
        else if( pixelFormat == 0x1600 )
        {
            // Two 4-bit indices per byte, high nibble first; masking after the shift discards the
            // byte's sign bits.
            while( pos < len )
            {
                rawData[pos++] = pal[pixData[offset] >> 4 & 0xf];
                rawData[pos++] = pal[pixData[offset] & 0xf];
                offset++;
            }
        }
        else if( pixelFormat == 0x0400 )
        {
            while( pos < len )
            {
                // Four 2-bit indices per byte, most significant pair first.
                rawData[pos++] = pal[pixData[offset] >> 6 & 0x3];
                rawData[pos++] = pal[pixData[offset] >> 4 & 0x3];
                rawData[pos++] = pal[pixData[offset] >> 2 & 0x3];
                rawData[pos++] = pal[pixData[offset] & 0x3];
                offset++;
            }
        }
        else if( pixelFormat == 0x0200 )
        {
            while( pos < len )
            {
                // Eight 1-bit indices per byte, most significant bit first.
                rawData[pos++] = pal[pixData[offset] >> 7 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 6 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 5 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 4 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 3 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 2 & 0x1];
                rawData[pos++] = pal[pixData[offset] >> 1 & 0x1];
                rawData[pos++] = pal[pixData[offset] & 0x1];
                offset++;
            }
        }
        else if( pixelFormat == 0x5602 )
        {
            while( pos < len )
            {
                int idx = pixData[offset++] & 0xff;
                rawData[pos++] = pal[idx];
            }
        }
        else if( pixelFormat == 0x56F2 )
        {
            while( pos < len )
            {
                // This is the reverse coding: a byte above 0x7F is followed by (byte - 0x80)
                // literal indices, and any other byte repeats the next index that many times. So
                // 0x82 0x01 0x02 gives pal[1] and pal[2], and 0x04 0x07 gives four pixels of
                // pal[7].
                int val = pixData[offset++] & 0xff;
                if( val > 0x7F )
                {
                    val -= 0x80;
                    while( val-- > 0 )
                    {
                        rawData[pos++] = pal[pixData[offset++] & 0xff];
                    }
                }
                else
                {
                    int rgb = pal[pixData[offset++] & 0xff];
                    while( val-- > 0 )
                    {
                        rawData[pos++] = rgb;
                    }
                }
            }
        }
        return rawData;
    }

    /**
     * Chooses which palette decodePixels and the image cache use; drawText changes it temporarily
     * for color codes.
     */
    void setPaletteIndex( int index )
    {
        paletteIndex = index;
    }
    void setLineSpacing( int value )
    {
        lineSpacing = value;
    }
    
    /**
     * Sets textWidth to the widest line and textHeight to heights[0], plus lineSpacing +
     * heights[0] for each newline, over the current range. A glyph's advance is its cell width
     * minus its record's x offset plus frameData[1], which acts as letter spacing and is removed
     * once at the end; two glyphs of width 6 with offset 0 and spacing 1 give 7 + 7 - 1 = 13.
     */
    void measureText( String text )
    {
        textWidth = 0;
        textHeight = heights[0] & 0xff;
        int charWidth = 0;
        
        int start = 0, end = text.length( );
        if( rangeStart >= 0 )
        {
            start = rangeStart;
        }
        if( rangeEnd >= 0 )
        {
            end = rangeEnd;
        }
        for( int i = start; i < end; i++ )
        {
            char c = text.charAt( i );
            int id = -1;
            if( c > 0x20 )
            {
                if( c > 0xff )
                {
                    c = 0;
                }
                // Without a charMap, the scan stops at the first printable character, so only the
                // text before it is measured.
                if( charMap == null )
                {
                    break;
                }
                id = charMap[c] & 0xff;
            }
            else if( c == 0x20) // space
            {
                charWidth += ( widths[0] & 0xff ) + frameData[1];
                continue;
            }
            else if( c == 0xA) // newline
            {
                if( charWidth > textWidth )
                {
                    textWidth = charWidth;
                }
                charWidth = 0;
                textHeight += lineSpacing + ( heights[0] & 0xff );
                continue;
            }
            else if( c == 0x1 )
            {
                // Code 0x1 carries a palette index in the next character, which takes no width;
                // code 0x2 takes the next character's value as a frame id directly.
                i++;
                continue;
            }
            else if( c == 0x2 )
            {
                id = text.charAt( ++i );
            }
            else
            {
                continue;
            }
            int index = frameData[id << 2] & 0xff;
            charWidth += ( widths[index] & 0xff ) - frameData[( id << 2 ) + 1] + frameData[1];
        }
        if( charWidth > textWidth )
        {
            textWidth = charWidth;
        }
        // This removes the letter spacing added after the last glyph; empty text keeps a width of
        // 0.
        if( textWidth > 0 )
        {
            textWidth -= frameData[1];
        }
    }
    
    /**
     * Draws text one glyph at a time through drawFrame, advancing the same way measureText does.
     * The anchor bits 0x8, 0x1, 0x20 and 0x2 match Graphics RIGHT, HCENTER, BOTTOM and VCENTER,
     * and the text is measured only when one of them is set; any other anchor draws from the
     * top-left. With HCENTER and a width of 13, x moves left by 6.
     */
    void drawText( Graphics g, String text, int x, int y, int anchor )
    {
        // Subtracting the first record's y offset cancels what drawFrame adds back for glyphs
        // whose records share that offset, so their tops sit at y.
        y = y - frameData[2];
        if( ( anchor & 0x2b ) != 0 )
        {
            measureText( text );
            if( ( anchor & 0x8 ) != 0 )
            {
                x = x - textWidth;
            }
            else if( ( anchor & 0x1 ) != 0 )
            {
                x = x - ( textWidth >> 1 );
            }
            if( ( anchor & 0x20 ) != 0 )
            {
                y = y - textHeight;
            }
            else if( ( anchor & 0x2 ) != 0 )
            {
                y = y - ( textHeight >> 1 );
            }
        }
        int lastX = x;
        int lastY = y;
        int beforeIt = paletteIndex;
        int start = 0, end = text.length( );
        if( rangeStart >= 0 )
        {
            start = rangeStart;
        }
        if( rangeEnd >= 0 )
        {
            end = rangeEnd;
        }
        for( int i = start; i < end; i++ )
        {
            char c = text.charAt( i );
            int id = -1;
            if( c > 0x20 )
            {
                if( c > 0xff )
                {
                    c = 0;
                }
                id = charMap[c] & 0xff;
            }
            else if( c == 0x20) // space
            {
                lastX += ( widths[0] & 0xff ) + frameData[1];
                continue;
            }
            else if( c == 0xA) // newline
            {
                lastX = x;
                lastY += lineSpacing + ( heights[0] & 0xff );
                continue;
            }
            else if( c == 0x1 )
            {
                // The character after 0x1 becomes paletteIndex for the glyphs that follow, so a
                // character with code 2 switches to palette 2; the original index is restored
                // after the loop.
                i++;
                paletteIndex= text.charAt( i );
                continue;
            }
            else if( c == 0x2 )
            {
                id = text.charAt( ++i );
            }
            else
            {
                continue;
            }
            int frame = frameData[id << 2] & 0xff;
            drawFrame( g, 0, id, lastX, lastY, 0, 0, 0 );
            lastX += ( widths[frame] & 0xff ) - frameData[( id << 2 ) + 1] + frameData[1];
        }
        paletteIndex = beforeIt;
    }
    
    /**
     * Splits the text at each '\n', shifts the block vertically for BOTTOM or VCENTER, then draws
     * each line with drawText limited by rangeStart and rangeEnd, so horizontal anchoring applies
     * per line. The lines table has 100 slots, so at most 99 newlines fit.
     */
    void drawMultilineText( Graphics g, String text, int x, int y, int anchor )
    {
        int nLines = 0;
        int len = text.length( );
        int lines[] = new int[100];
        for( int i = 0; i < len; i++ )
        {
            if( text.charAt( i ) == '\n' )
            {
                lines[nLines++] = i;
            }
        }
        lines[nLines++] = len;
        
        int lineY = lineSpacing + ( heights[0] & 0xff );
        if( ( anchor & 0x20 ) != 0 )
        {
            // Each drawText call still applies the anchor to a single line height. With 3 lines,
            // heights[0] = 10 and lineSpacing = 2, BOTTOM moves y up 24 here, and the last line's
            // bottom then lands on the given y.
            y -= lineY * ( nLines - 1 );
        }
        else if( ( anchor & 0x2 ) != 0 )
        {
            y -= ( lineY * ( nLines - 1 ) ) >> 1;
        }
        for( int i = 0; i < nLines; i++ )
        {
            // The range skips the newline characters themselves: each line runs from just after
            // the previous newline up to the next one.
            rangeStart = i > 0 ? lines[i-1] + 1 : 0;
            rangeEnd = lines[i];
            
            drawText( g, text, x, y + i * lineY, anchor );
        }
        
        rangeStart = -1;
        rangeEnd = -1;
    }
}
