/**
 * Watches one sprite against a rectangle held as posX and posY (top left) and right and bottom,
 * all fixed point. On overlap it either fires a level event with a hint, or, in the teleporter
 * form, records a checkpoint. Both constructors register with the Level given as next, and update
 * casts next back to Level. The teleporter form records position, flags, difficulty, six stats and
 * each platform's id and y once per entry, using activated to ignore later overlapping updates
 * until the sprite leaves. The event form fires on every overlapping update unless it removes
 * itself.
 */
class Trigger extends Entity
{
  Sprite sprite;
  int right;
  int bottom;
  int eventId;
  boolean removeAfter;
  String hint;
  int targetX;
  int targetY;
  boolean activated = false;
  boolean teleporter;

  Trigger( Entity n, Sprite s, int left, int top, int r, int b, int id, boolean ra, String hintText )
  {
    next = n;
    sprite = s;
    posX = left << 8;
    posY = top << 8;
    right = r << 8;
    bottom = b << 8;
    eventId = id;
    removeAfter = ra;
    hint = hintText;
    teleporter = false;
    state = 26;

    ( (Level)next ).addSprite( this, false );
  }

  Trigger( Entity n, Sprite s, int left, int top, int r, int b, int x, int y )
  {
    next = n;
    sprite = s;
    posX = left << 8;
    posY = top << 8;
    right = r << 8;
    bottom = b << 8;
    targetX = x;
    targetY = y;
    teleporter = true;
    state = 26;

    ( (Level)next ).addSprite( this, false );
  }

  final void update()
  {
    // intersection of the watched sprite's bounds with this area
    int[] rect = new int[ 4 ];
    int[] rect2 = sprite.getBounds();
    rect[ 0 ] = rect2[ 0 ] > this.posX ? rect2[ 0 ] : this.posX;
    rect[ 1 ] = rect2[ 1 ] > this.posY ? rect2[ 1 ] : this.posY;
    rect[ 2 ] = rect2[ 2 ] < this.right ? rect2[ 2 ] : this.right;
    rect[ 3 ] = rect2[ 3 ] < this.bottom ? rect2[ 3 ] : this.bottom;

    // Edges that only touch count as overlap, since equality passes.
    if ( rect[ 0 ] > rect[ 2 ] || rect[ 1 ] > rect[ 3 ] )
    {
      this.activated = false;
      return;
    }

    if ( this.teleporter )
    {
      if ( this.activated )
      {
        return;
      }

      this.activated = true;
      ( (Level)next ).checkpointX = this.targetX << 8;
      ( (Level)next ).checkpointY = this.targetY << 8;
      ( (Level)next ).checkpointFlags = sprite.flags;
      ( (Level)next ).checkpointDifficulty = SplinterCellCanvas.difficulty;

      // Saves the stats, plus each platform's id and y, so the lift constructor in Monster can
      // restore them after the move.
      for ( int s2 = 0; s2 < 6; s2++ )
      {
        SplinterCellCanvas.extraStats[ s2 ] = SplinterCellCanvas.stats[ s2 ];
      }

      // Platforms are stored in array order, with the id cut to a short and y in whole pixels, for
      // the lift constructor to read back.
      int s3 = 0;
      for ( int s4 = 0; s4 < 64; s4++ )
      {
        if ( SplinterCellCanvas.level.sprites[ s4 ] != null && SplinterCellCanvas.level.sprites[ s4 ].kind == 0x2000000 )
        {
          Sprite pickup = (Sprite)SplinterCellCanvas.level.sprites[ s4 ];
          SplinterCellCanvas.level.slots[ s3 * 2 + 0 ] = (short)( pickup.getIntProp( 2 ) );
          SplinterCellCanvas.level.slots[ s3 * 2 + 1 ] = (short)( pickup.posY >> 8 );
          s3++;
        }
      }
    }
    else
    {
      // Event 500 waits until the player's phase is above 0; event 800 is not removed even with
      // removeAfter, so it fires again on later overlapping updates.
      if ( this.eventId == 500 && SplinterCellCanvas.player.phase <= 0 )
      {
        return;
      }

      // Removal comes before the hint and event are set, so the event still fires on this update.
      if ( this.eventId != 800 && this.removeAfter )
      {
        SplinterCellCanvas.level.removeSprite( this );
      }

      SplinterCellCanvas.hint = this.hint;
      SplinterCellCanvas.level.handleEvent( this.eventId );
    }
  }
}
