/*
 * Holds one decoded sprite sheet: a palette of 16-bit colours, packed 4-bit pixels, each frame's
 * size and anchor, and animations as (frame count, first entry) pairs over 4-byte frame entries.
 * load parses a little-endian blob from a given offset in a fixed order and builds per-frame pixel
 * offsets. draw expands one frame's nibbles through the palette into the shared pixelBuffer and
 * blits it as ARGB 4444 with DirectGraphics, mirrored when flag bit 1 is set. Sheets are reached
 * through the static table with findSheet, offset by sheetBase.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class SpriteSheet
{
  /**
   * Shared by every sheet; a frame's width times height, rounded up to even, must not exceed 1600.
   */
  static short[] pixelBuffer = new short[ 1600 ];

  byte[] frameData = null;
  byte[] frames = null;
  short[] animations = null;
  int[] frameOffsets = null;
  byte[] pixelData = null;
  short[] palette = null;

  int dataSize;

  final boolean load( byte[] image, int i )
  {
    int l = 0;

    // Layout in order: 4-byte pixel size, 2-byte palette count, palette entries, pixel bytes,
    // 2-byte frame count, 4 bytes per frame, 2-byte animation count, 2-byte total entry count,
    // then per animation a length byte followed by 4 bytes per entry.
    dataSize = ( image[ i++ ] & 0xFF );
    dataSize += ( image[ i++ ] & 0xFF ) << 8;
    dataSize += ( image[ i++ ] & 0xFF ) << 16;
    dataSize += ( image[ i++ ] & 0xFF ) << 24;
    int paletteCount = ( ( image[ i + 1 ] & 0xFF ) << 8 ) + ( image[ i ] & 0xFF );
    i += 2;

    palette = new short[ paletteCount ];
    for ( l = 0; l < paletteCount; l++ )
    {
      palette[ l ] = (short)( ( ( image[ i + 1 ] & 0xFF ) << 8 ) + ( ( image[ i + 0 ] & 0xFF ) ) );
      i += 2;
    }

    pixelData = new byte[ dataSize ];
    System.arraycopy( image, i, pixelData, 0, dataSize );
    i += dataSize;

    System.gc();

    short count = (short)( ( image[ i + 0 ] & 0xFF ) + ( ( image[ i + 1 ] & 0xFF ) * 256 ) );
    i += 2;

    // each frame: width, height, x offset, y offset
    frameData = new byte[ count * 4 ];
    frameOffsets = new int[ count ];
    int pixelOffset = 0;
    System.arraycopy( image, i, frameData, 0, frameData.length );
    i += frameData.length;

    // pixels are 4-bit palette indices, two per byte
    for ( short s2 = 0; s2 < count; ++s2 )
    {
      frameOffsets[ s2 ] = pixelOffset;
      // A frame's pixels take w*h/2 bytes rounded up, e.g. 5 by 3 is 15 pixels and takes 8 bytes.
      int k1 = ( frameData[ s2 * 4 ] & 0xFF ) * ( frameData[ s2 * 4 + 1 ] & 0xFF );
      if ( ( k1 & 0x1 ) != 0 )
      {
        k1++;
      }
      pixelOffset += ( k1 >> 1 );
    }

    short animationCount = (short)( ( image[ i + 0 ] & 0xFF ) + ( ( image[ i + 1 ] & 0xFF ) * 256 ) );
    i += 2;
    animations = new short[ animationCount * 2 ];
    // count is reused here for the total number of frame entries across all animations.
    count = (short)( ( image[ i + 0 ] & 0xFF ) + ( ( image[ i + 1 ] & 0xFF ) * 256 ) );
    i += 2;
    frames = new byte[ count * 4 ];
    short s3 = 0;
    for ( int l0 = 0; l0 < animationCount; l0++ )
    {
      animations[ l0 * 2 ] = (short)( image[ i++ ] & 0xFF );
      animations[ l0 * 2 + 1 ] = s3;
      for ( short s4 = 0; s4 < animations[ l0 * 2 ]; s4++ )
      {
        frames[ s3 * 4 + 0 ] = image[ i + 0 ];
        frames[ s3 * 4 + 1 ] = image[ i + 1 ];
        frames[ s3 * 4 + 2 ] = image[ i + 2 ];
        frames[ s3 * 4 + 3 ] = image[ i + 3 ];
        i += 4;
        // The duration byte is divided by 6 rounding up: 7 becomes 2, 6 becomes 1, and 0 stays 0.
        frames[ s3 * 4 + 1 ] = (byte)( ( ( frames[ s3 * 4 + 1 ] & 0xFF ) + 5 ) / 6 );
        ++s3;
      }

    }

    System.gc();

    return true;
  }

  final void draw( Graphics g, int i, int x, int y, int f )
  {
    // i is the frame number times 4, as Sprite.paint builds it, so i >> 2 recovers the frame
    // number.
    int slot = frameOffsets[ i >> 2 ];
    // Flipped frames anchor from the right edge: width 10 and x anchor 4 at x 50 gives 46 normally
    // and 44 flipped, matching getBounds.
    int x0 = x - ( ( ( f & 1 ) == 1 ) ? ( frameData[ i + 0 ] - frameData[ i + 2 ] ) : (int)frameData[ i + 2 ] );
    int y0 = y - (int)frameData[ i + 3 ];
    int w = (int)frameData[ i + 0 ] & 0xFF;
    int h = (int)frameData[ i + 1 ] & 0xFF;

    // Skips frames lying wholly off the 96 by 65 screen, or with no width or height.
    if ( ( ( x0 + w ) < 0 ) || ( ( y0 + h ) < 0 ) || ( x0 >= 96 ) || ( y0 >= 65 ) || ( w <= 0 ) || ( h <= 0 ) )
    {
      return;
    }

    int p = w * h;
    if ( ( p & 0x1 ) != 0 )
    {
      p++;
    }
    p >>= 1;
    int k = 0;

    // Each byte yields its high nibble first; an odd-sized frame decodes one extra pixel, which
    // drawPixels does not read because it takes only w*h.
    for ( int s0 = 0; s0 < p; s0++ )
    {
      pixelBuffer[ k++ ] = palette[ ( (int)pixelData[ s0 + slot ] & 0xF0 ) >> 4 ];
      pixelBuffer[ k++ ] = palette[ (int)pixelData[ s0 + slot ] & 0xF ];
    }

    DirectGraphics dg = DirectUtils.getDirectGraphics( g );
    dg.drawPixels( pixelBuffer, true, 0, w, x0, y0, w, h, ( ( f & 1 ) == 1 ) ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
  }

  static SpriteSheet[] sheets;
  static int sheetCount;
  static int sheetBase;

  /**
   * Ids outside sheetBase to sheetBase + sheetCount - 1 give null; with base 10 and count 5 ids 10
   * to 14 are accepted.
   */
  static final SpriteSheet findSheet( int id )
  {
    int i = id - sheetBase;

    if ( i < 0 || i >= sheetCount )
    {
      return null;
    }
    return sheets[ i ];
  }
}
