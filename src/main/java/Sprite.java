/*
 * Sprite is a positioned entity that draws one frame from a SpriteSheet and advances its animation
 * as part of paint. Positions are fixed point with 8 fractional bits and are relative to the chain
 * of next entities, whose offsets paint and isActive add up to get screen pixels. Animation
 * lookups read sheet.animations as (frame count, first entry) pairs and sheet.frames as 4-byte
 * entries of frame index, duration, event tick and event id. getBounds turns the current frame's
 * size and anchor into a box, mirrored by flag bits 1 and 2. A 16-byte properties array gives
 * subclasses typed little-endian storage.
 */
import javax.microedition.lcdui.Graphics;

class Sprite extends Entity
{
  SpriteSheet sheet;
  int velocityX;
  int velocityY;
  /**
   * The int (4 slots), short (8 slots) and byte (16 slots) accessors share these bytes, so int
   * slot 3 covers bytes 12 to 15 and byte 15 is its top byte.
   */
  byte[] properties;
  int animation;
  int frame;
  int frameTick;

  Sprite()
  {
    this.properties = new byte[ 16 ];
    this.sheet = null;
    this.velocityX = 0;
    this.velocityY = 0;
    this.animation = 0;
    this.frame = 0;
    this.frameTick = 0;
  }

  /**
   * x << 8 turns pixels into fixed point, and the level registration comes last, after every field
   * is set; this form passes false to addSprite.
   */
  Sprite( int sheetId, Entity n, int x, int y, byte state )
  {
    this.sheet = SpriteSheet.findSheet( sheetId );
    this.properties = new byte[ 16 ];
    this.velocityX = 0;
    this.velocityY = 0;
    this.state = state;
    this.setAnimation( 0 );
    this.next = n;
    this.posX = x << 8;
    this.posY = y << 8;
    SplinterCellCanvas.level.addSprite( this, false );
  }

  /**
   * Same as the five-argument form, except the caller chooses addSprite's second argument.
   */
  Sprite( int sheetId, Entity n, int x, int y, byte state, boolean before )
  {
    this.sheet = SpriteSheet.findSheet( sheetId );
    this.properties = new byte[ 16 ];
    this.velocityX = 0;
    this.velocityY = 0;
    this.state = state;
    this.setAnimation( 0 );
    this.next = n;
    this.posX = x << 8;
    this.posY = y << 8;
    SplinterCellCanvas.level.addSprite( this, before );
  }

  /**
   * Flag 4 hides the drawing but still lets the animation advance; flag 8 freezes the animation,
   * and while paused only sprites with flag 0x10 advance.
   */
  void paint( Graphics g )
  {
    if ( ( flags & 4 ) == 0 )
    {
      int x = posX >> 8;
      int y = posY >> 8;

      for ( Entity n = next; n != null; n = n.next )
      {
        x += n.posX >> 8;
        y += n.posY >> 8;
      }

      // Byte 0 of the frame entry is masked to 0..255 and multiplied by 4 to index frameData, e.g.
      // an entry byte of -1 becomes 255 and then index 1020.
      int drawFrame = sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 ];
      drawFrame &= 0xFF;
      drawFrame *= 4;
      drawFrame = drawFrame & 0xFFF;
      sheet.draw( g, drawFrame, x, y, flags );
    }

    if ( SplinterCellCanvas.paused && ( flags & 0x10 ) == 0 )
    {
      return;
    }

    if ( ( flags & 8 ) != 0 )
    {
      return;
    }

    // A duration of 0 holds the frame until setAnimation changes it.
    if ( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 1 ] == 0 )
    {
      return;
    }

    // frameTick counts paints up to the duration, then the frame advances and wraps to 0 after the
    // animation's length; with duration 3 the frame changes every third paint.
    ++frameTick;
    if ( ( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 1 ] & 0xFF ) > frameTick )
    {
      return;
    }
    frameTick = 0;

    ++frame;
    if ( sheet.animations[ animation * 2 ] > frame )
    {
      return;
    }
    frame = 0;
  }

  /**
   * Out-of-range ids and the current id are ignored, so calling this every tick does not restart a
   * running animation.
   */
  final void setAnimation( int i )
  {
    if ( i >= sheet.animations.length / 2 )
    {
      return;
    }
    if ( i == animation )
    {
      return;
    }
    animation = i;
    frame = 0;
    frameTick = 0;
  }

  /**
   * Done means being on the last frame and either holding it (duration 0) or being on its last
   * tick before paint would wrap; with duration 1 that is frameTick 0.
   */
  final boolean isAnimationDone()
  {
    if ( frame != sheet.animations[ animation * 2 ] - 1 )
    {
      return false;
    }

    if ( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 1 ] == 0 )
    {
      return true;
    }

    if ( frameTick !=
        ( (short)( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 1 ] - 1 ) &
        0xFF ) )
    {
      return false;
    }
    return true;
  }

  final boolean isAnimation( int i )
  {
    return animation == i;
  }

  /**
   * Returns byte 3 of the frame entry only on the tick that equals byte 2, otherwise 255.
   */
  final short getEventId()
  {
    if ( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 2 ] == 255 )
    {
      return 255;
    }

    if ( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 2 ] != frameTick )
    {
      return 255;
    }
    return (short)( sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 + 3 ] &
        0xFF );
  }

  /**
   * frameData holds width, height, x anchor and y anchor per frame. Unflipped, the box spans from
   * pos minus anchor to that plus width; flag 1 mirrors it. For width 10 and x anchor 4 at pixel
   * 50: unflipped 46 to 56, flipped 44 to 54, all shifted left 8 bits.
   */
  final int[] getBounds()
  {
    int[] bounds = new int[ 4 ];
    int i = sheet.frames[ ( sheet.animations[ animation * 2 + 1 ] + frame ) * 4 ];
    i &= 0xFF;
    i *= 4;
    i = i & 0xFFF;

    if ( ( flags & 1 ) != 0 )
    {
      bounds[ 0 ] = posX + ( sheet.frameData[ i + 2 ] << 8 ) - ( sheet.frameData[ i ] << 8 );
      bounds[ 2 ] = posX + ( sheet.frameData[ i + 2 ] << 8 );
    }
    else
    {
      bounds[ 0 ] = posX - ( sheet.frameData[ i + 2 ] << 8 );
      bounds[ 2 ] = posX - ( sheet.frameData[ i + 2 ] << 8 ) +
          ( sheet.frameData[ i ] << 8 );
    }

    if ( ( flags & 2 ) != 0 )
    {
      bounds[ 1 ] = posY + ( sheet.frameData[ i + 3 ] << 8 ) -
          ( sheet.frameData[ i + 1 ] << 8 );
      bounds[ 3 ] = posY + ( sheet.frameData[ i + 3 ] << 8 );
    }
    else
    {
      bounds[ 1 ] = posY - ( sheet.frameData[ i + 3 ] << 8 );
      bounds[ 3 ] = posY - ( sheet.frameData[ i + 3 ] << 8 ) +
          ( sheet.frameData[ i + 1 ] << 8 );
    }

    return bounds;
  }

  // properties are stored little-endian
  final int getIntProp( int i )
  {
    // The low three bytes are masked to stop sign extension while the top byte keeps its sign, so
    // -1 stored as four 0xFF bytes reads back as -1.
    return ( (int)properties[ i * 4 + 0 ] & 0x000000FF ) |
        ( ( (int)properties[ i * 4 + 1 ] & 0x000000FF ) << 8 ) |
        ( ( (int)properties[ i * 4 + 2 ] & 0x000000FF ) << 16 ) |
        ( ( (int)properties[ i * 4 + 3 ] ) << 24 );
  }

  /**
   * Short slot i covers bytes 2i and 2i+1, overlapping int slot i / 2.
   */
  final short getShortProp( int i )
  {
    return (short)( ( (int)properties[ i * 2 + 0 ] & 0xFF ) |
        ( ( (int)properties[ i * 2 + 1 ] & 0xFF ) << 8 ) );
  }

  final byte getByteProp( int i )
  {
    return (byte)( properties[ i ] );
  }

  final void setIntProp( int i, int j )
  {
    properties[ i * 4 + 0 ] = (byte)( j & 0xFF );
    properties[ i * 4 + 1 ] = (byte)( ( j >> 8 ) & 0xFF );
    properties[ i * 4 + 2 ] = (byte)( ( j >> 16 ) & 0xFF );
    properties[ i * 4 + 3 ] = (byte)( ( j >> 24 ) & 0xFF );
  }

  final void setShortProp( int i, short j )
  {
    properties[ i * 2 + 0 ] = (byte)( j & 0xFF );
    properties[ i * 2 + 1 ] = (byte)( ( j >> 8 ) & 0xFF );
  }

  final void setByteProp( int i, byte j )
  {
    properties[ i ] = j;
  }

  /**
   * Sums the chain to screen pixels, rejects far positions first (x outside -64..160, y outside
   * -64..129), then tests the box against the 96 by 65 screen.
   */
  final boolean isActive( boolean strict )
  {
    int x = posX >> 8;
    int y = posY >> 8;

    for ( Entity n = next; n != null; n = n.next )
    {
      x += n.posX >> 8;
      y += n.posY >> 8;
    }

    if ( x > 160 )
    {
      return false;
    }

    if ( x < -64 )
    {
      return false;
    }

    if ( y > 129 )
    {
      return false;
    }

    if ( y < -64 )
    {
      return false;
    }

    int[] bounds = getBounds();
    // Shifting left and top by the screen size lets each test compare with 0: screen left 100
    // gives 4, so the sprite is inactive normally but active in the strict case, which allows 48
    // pixels of margin sideways and 16 vertically.
    bounds[ 0 ] = ( bounds[ 0 ] >> 8 ) - ( posX >> 8 ) + x - 96;
    bounds[ 1 ] = ( bounds[ 1 ] >> 8 ) - ( posY >> 8 ) + y - 65;
    bounds[ 2 ] = ( bounds[ 2 ] >> 8 ) - ( posX >> 8 ) + x;
    bounds[ 3 ] = ( bounds[ 3 ] >> 8 ) - ( posY >> 8 ) + y;

    if ( strict && kind == 0x3000003 )
    {
      if ( bounds[ 0 ] > 48 ||
          bounds[ 1 ] > 16 ||
          bounds[ 2 ] < -48 ||
          bounds[ 3 ] < -16 )
      {
        return false;
      }
    }
    else if ( bounds[ 0 ] > 0 ||
        bounds[ 1 ] > 0 ||
        bounds[ 2 ] < 0 ||
        bounds[ 3 ] < 0 )
    {
      return false;
    }
    return true;
  }
}
