import javax.microedition.lcdui.Graphics;

/**
 * A short-lived horizontal line shot. posX and posY are 8.8 fixed point, while startX is in
 * pixels.
 */
class Beam extends Entity
{
  Sprite shooter;
  static long lastBeamTime = 0L;
  int travel;
  int color;
  boolean facingLeft;
  boolean hitsPlayer;
  byte lifetime;
  int startX;

  Beam( Sprite beamShooter, int x, int y, boolean facesLeft, boolean hitsPlayer, int beamColor )
  {
    // x and y are already fixed point, not pixels.
    this.startX = x >> 8;
    this.shooter = beamShooter;
    this.posX = x;
    this.posY = y;
    this.facingLeft = facesLeft;
    this.hitsPlayer = hitsPlayer;
    this.color = beamColor;
    // Visible length is 24 pixels, and the beam lives for four updates.
    this.travel = 24;
    this.lifetime = 4;
    this.flags |= 32;
    this.state = 26;
    this.next = SplinterCellCanvas.level;
    SplinterCellCanvas.playSound( 6 );
    SplinterCellCanvas.level.addSprite( this, true );
    boolean alertedHit = false;

    for ( int j = 0; j < 64; ++j )
    {

      if ( SplinterCellCanvas.level.sprites[ j ] == null || SplinterCellCanvas.level.sprites[ j ] == shooter ||
          !SplinterCellCanvas.level.sprites[ j ].isActive( false ) ) continue;

      // One shared stamp: setting it makes the next eligible sprite end the loop here. At most
      // one on-screen sprite is handled per 3 seconds across all beams.
      if ( System.currentTimeMillis() - lastBeamTime < 3000L )
      {
        break;
      }
      lastBeamTime = System.currentTimeMillis();

      if ( SplinterCellCanvas.level.sprites[ j ].state == 18 || SplinterCellCanvas.level.sprites[ j ].state == 23 )
      {
        if ( Enemy.cooldown < 116 || SplinterCellCanvas.level.sprites[ j ].state == 23 )
        {
          // Spawns a mode 4 effect 28 pixels above that sprite.
          Monster effect = new Monster( 4, 21, next,
              SplinterCellCanvas.level.sprites[ j ].posX >> 8,
              ( SplinterCellCanvas.level.sprites[ j ].posY >> 8 ) - 28, false );

          effect.setAnimation( 1 );
        }

        // A walking sprite (18) turns to 19; an alerted one (23) turns to 22 and ticks the cooldown.
        if ( SplinterCellCanvas.level.sprites[ j ].state != 23 )
        {
          SplinterCellCanvas.level.sprites[ j ].state = 19;
        }
        else
        {
          SplinterCellCanvas.level.sprites[ j ].state = 22;
          alertedHit = true;
        }
      }
    }

    // Set only by a hit on a sprite that was in state 23.
    if ( alertedHit )
    {
      Enemy.tickCooldown();
    }
  }

  final void update()
  {
    switch ( this.state )
    {
      case 26:
        Enemy enemy;
        // Lifetime drops before the move, so a new beam moves three times.
        if ( ( --this.lifetime ) <= 0 )
        {
          SplinterCellCanvas.level.removeSprite( this );
          return;
        }
        // Steps 8 pixels back while the drawn length shrinks by 2; the scan below goes forward.
        if ( this.facingLeft )
        {
          this.posX += 0x800;
        }
        else
        {
          this.posX -= 0x800;
        }
        this.travel -= 2;

        // step forward along the beam looking for the first hit
        for ( int s = 0; s < 5; ++s )
        {
          if ( this.hitsPlayer )
          {

            int[] bounds = SplinterCellCanvas.player.getBounds();

            // Widens the hero's box to at least 8 pixels, alternating left and right, so an
            // 8-pixel step cannot skip over it.
            while ( bounds[ 2 ] - bounds[ 0 ] < 0x800 )
            {
              bounds[ 0 ] -= 256;
              if ( bounds[ 2 ] - bounds[ 0 ] < 0x800 )
              {
                bounds[ 2 ] += 256;
              }
            }

            if ( bounds[ 0 ] <= this.posX && bounds[ 2 ] > this.posX && bounds[ 1 ] <= this.posY && bounds[ 3 ] > this.posY )
            {

              this.state = 27;
              SplinterCellCanvas.player.hit( 1 );
              this.travel = ( this.posX >> 8 ) - this.startX;

              if ( this.travel < 0 )
              {
                this.travel = -this.travel;
              }
              return;
            }
          }

          for ( int j = 0; j < 64; ++j )
          {
            if ( SplinterCellCanvas.level.sprites[ j ] == null ||
                ( SplinterCellCanvas.level.sprites[ j ].kind &
                    1 ) == 0 ) continue;

            enemy = (Enemy)SplinterCellCanvas.level.sprites[ j ];

            if ( enemy.timer < 0 )
            {
              continue;
            }

            // Beams that can hit the player only hit enemies whose flag 1 is clear when the beam
            // faces left and set when it faces right.
            if ( this.hitsPlayer && !( ( !this.facingLeft || ( enemy.flags & 1 ) == 0 ) && ( this.facingLeft || ( enemy.flags & 1 ) != 0 ) ) ) continue;

            int[] eBounds = enemy.getBounds();
            if ( eBounds[ 0 ] <= this.posX && eBounds[ 2 ] > this.posX && eBounds[ 1 ] <= this.posY && eBounds[ 3 ] > this.posY )
            {

              // Flag 1 is then set to match the beam direction.
              if ( !this.facingLeft )
              {
                enemy.flags |= 1;
              }
              else
              {
                enemy.flags &= ~1;
              }
              enemy.hit( 1 );
              this.state = 27;
              // A hit found s steps on shortens the line by (4 - s) * 8. At s 1 that is 24, and
              // anything under 8 becomes 0.
              this.travel -= ( 4 - s ) * 8;
              if ( this.travel < 8 )
              {
                this.travel = 0;
              }
              return;
            }
          }

          if ( this.facingLeft )
          {
            this.posX -= 0x800;
          }
          else
          {
            this.posX += 0x800;
          }
          this.travel += 2;

          // Tiles are 8 pixels, so posX >> 11 is the tile column.
          if ( SplinterCellCanvas.isSpecialCode( SplinterCellCanvas.level.tileAt( this.posX >> 11, this.posY >> 11 ) ) )
          {

            // Rounds to a tile edge: up when facing left unless less than 1 pixel past it, down
            // when facing right.
            if ( this.facingLeft )
            {
              this.posX += 0x700;
            }
            this.posX &= ~0x7FF;

            this.state = 27;
            this.travel -= ( 4 - s ) * 8;
            if ( this.travel < 8 )
            {
              this.travel = 0;
            }
            return;
          }
        }
        break;

      case 27:
        SplinterCellCanvas.level.removeSprite( this );
        // The impact effect takes the beam direction as its flip flag.
        Monster impact = new Monster( 4, 22, SplinterCellCanvas.level, this.posX >> 8, this.posY >> 8, this.facingLeft );
        impact.flags |= 0x20;
        break;
    }
  }

  final void paint( Graphics g )
  {
    int endX;
    int drawX = this.posX >> 8;
    int drawY = this.posY >> 8;
    for ( Entity n = next; n != null; n = n.next )
    {
      drawX += n.posX >> 8;
      drawY += n.posY >> 8;
    }
    // Clips and clamps to the 96 by 65 screen. The line sits one pixel right of and below the
    // anchor.
    g.setClip( 0, 0, 96, 65 );

    if ( this.facingLeft )
    {
      if ( drawX >= 96 )
      {
        return;
      }

      endX = drawX + this.travel;
      if ( endX > 95 )
      {
        endX = 95;
      }
      if ( drawX < 0 )
      {
        drawX = 0;
      }
      g.setColor( this.color );
      g.drawLine( drawX + 1, drawY + 1, endX, drawY + 1 );
    }
    else
    {

      if ( drawX < 0 )
      {
        return;
      }

      endX = drawX - this.travel;
      if ( drawX > 95 )
      {
        drawX = 95;
      }
      if ( endX < 0 )
      {
        endX = 0;
      }
      g.setColor( this.color );
      g.drawLine( drawX + 1, drawY + 1, endX, drawY + 1 );
    }
  }
}
