/**
 * One class covers four behaviours, chosen by the constructor through mode: 1 mine, 2 lift, 3
 * terminal, 4 effect.
 */
class Monster extends Sprite
{
  /**
   * Each constructor sets mode to a fixed value from 1 to 4, and update dispatches on it.
   */
  int mode;
  /**
   * Only the terminal uses this, for a prompt sprite made while the player is in range and removed
   * on activation or leaving.
   */
  Sprite effect;

  /**
   * Mine starting in state 13. Clearing the low 11 bits snaps x down to an 8-pixel edge, then
   * 0x300 adds 3 pixels: pixel 21 becomes 16, then 19.
   */
  Monster( int i, Entity n, int posXarg, int posYarg )
  {
    super( 20, n, posXarg, posYarg, (byte)13 );
    mode = 1;
    this.posX &= ~0x7FF;
    this.posX += 0x300;
    effect = null;
  }

  /**
   * Lift: int props 0 and 1 are the upper and lower y limits in pixels (tile count times 16 minus
   * 1, so 3 gives 47), prop 2 the platform id, and prop 3 the motion phase.
   */
  Monster( int index, int sheet, Entity n, int tx, int ty, int tw, int th, int s1 )
  {
    super( sheet, n, tx, ty, (byte)26 );
    mode = 2;
    // updateTerminal and Trigger find platforms by this kind value.
    kind = 0x2000000;
    setIntProp( 0, ( tw * 16 ) - 1 );
    setIntProp( 1, ( th * 16 ) - 1 );
    setIntProp( 2, s1 );
    effect = null;

    // restore a saved position for this platform id
    for ( int s2 = 0; s2 < 6; s2++ )
    {
      // slots holds (id, y) pairs saved by Trigger; if several pairs share the id, the last one
      // wins.
      if ( SplinterCellCanvas.level.slots[ s2 * 2 ] == s1 )
      {
        this.posY = (int)SplinterCellCanvas.level.slots[ s2 * 2 + 1 ] << 8;
      }
    }

    // A y below the midpoint of the limits starts at phase 3, resting at the bottom; with limits
    // 47 and 79 the midpoint is 63, so a y of 70 picks 3.
    if ( this.posY >> 8 > ( getIntProp( 0 ) + getIntProp( 1 ) ) / 2 )
    {
      setIntProp( 3, 3 );
    }

    setAnimation( 0 );
  }

  /**
   * Terminal: int prop 0 is the event id, also matched against lift ids, and byte prop 15 is a
   * countdown where 0 means ready.
   */
  Monster( int i, int s, Entity n, int x, int y, int a )
  {
    super( s, n, x, y, (byte)26 );
    mode = 3;
    effect = null;
    setIntProp( 0, a );
    setByteProp( 15, (byte)0 );

  }

  /**
   * Effect, added with before set to true; sheet 21 gets kind 4, f sets the mirror bit, and prop 0
   * marks a finished animation.
   */
  Monster( int index, int sx, Entity n, int tx, int ty, boolean f )
  {
    super( sx, n, tx, ty, (byte)25, true );
    mode = 4;
    effect = null;

    if ( sx == 21 )
    {
      kind = 4;
    }
    setIntProp( 0, 0 );

    if ( f )
    {
      this.flags |= 1;
    }

    setAnimation( 0 );
  }

  final void update()
  {
    switch ( mode )
    {
      case 1:
        updateMine();
        break;

      case 2:
        updateLift();
        break;

      case 3:
        updateTerminal();
        break;

      case 4:
        updateEffect();
        break;

      default:
        break;
    }
  }

  /**
   * The mine waits in 13 until the player is within 32 pixels on both axes, arms through 24,
   * checks contact in 0, and removes itself in 11 once the blast animation ends.
   */
  private final void updateMine()
  {
    switch ( state )
    {
      case 0:
        // Once the armed animation reaches its last step, frame is reset to 2, so it cycles from
        // there instead of restarting.
        if ( isAnimationDone() )
        {
          frame = 2;
        }
        int[] bounds = SplinterCellCanvas.player.getBounds();
        // With the player in state 0 the player's box widens by 3 pixels left and 2 right, so
        // contact happens sooner.
        if ( SplinterCellCanvas.player.state == 0 )
        {
          bounds[ 0 ] -= 768;
          bounds[ 2 ] += 512;
        }
        if ( bounds[ 0 ] <= this.posX && bounds[ 2 ] > this.posX && bounds[ 1 ] <= this.posY && bounds[ 3 ] > this.posY )
        {

          int posXp = this.posX >> 8;
          int posYp = this.posY >> 8;

          SplinterCellCanvas.player.hit( 1000 );
          SplinterCellCanvas.player.grounded = true;

          // Knockback needs phase 0 or below: 3 pixels per tick away from the mine and 16 upward,
          // with flag bit 1 set when pushed right and cleared when pushed left.
          if ( SplinterCellCanvas.player.phase <= 0 )
          {
            SplinterCellCanvas.player.setAnimation( 27 );
            if ( SplinterCellCanvas.player.posX < this.posX )
            {
              SplinterCellCanvas.player.velocityX = -768;
              SplinterCellCanvas.player.flags &= ~1;
            }
            else
            {
              SplinterCellCanvas.player.velocityX = 768;
              SplinterCellCanvas.player.flags |= 1;
            }
            SplinterCellCanvas.player.velocityY = -4096;
          }

          // Animation is 2 here, so setAnimation(0) restarts at frame 0 on the new sheet.
          this.sheet = SpriteSheet.findSheet( 18 );
          setAnimation( 0 );
          state = 11;
        }
        break;

      case 11:
        if ( isAnimationDone() )
        {
          SplinterCellCanvas.level.removeSprite( this );
        }
        break;

      case 24:
        if ( isAnimationDone() )
        {
          setAnimation( 2 );
          state = 0;
        }
        break;

      case 13:
        if ( SplinterCellCanvas.player.posX < this.posX + 0x2000 && SplinterCellCanvas.player.posX > this.posX - 0x2000 && SplinterCellCanvas.player.posY < this.posY + 0x2000 && SplinterCellCanvas.player.posY > this.posY - 0x2000 )
        {
          setAnimation( 1 );
          state = 24;
        }
        break;

      default:
        break;
    }
  }

  /**
   * The rider box spans 0 to 24 pixels right of posX and 8 pixels above and below it. Phases: 0
   * rests at the top, 1 moves down, 2 waits at the bottom for the rider to leave, 3 rests at the
   * bottom, 4 moves up, 5 waits at the top.
   */
  private final void updateLift()
  {
    boolean playerOn = false;

    // player is standing on this platform
    if ( this.posX <= SplinterCellCanvas.player.posX && ( this.posX + 0x1800 ) >= SplinterCellCanvas.player.posX && ( this.posY - 0x800 ) <= SplinterCellCanvas.player.posY && ( this.posY + 0x800 ) >= SplinterCellCanvas.player.posY )
    {

      SplinterCellCanvas.player.actionFlags |= 8;
      SplinterCellCanvas.player.velocityY = 0;
      playerOn = true;

      // A fall that hurts or kills skips the platform state machine and the rider pinning for
      // this tick.
      if ( SplinterCellCanvas.player.endFall() )
      {
        return;
      }
    }

    switch ( getIntProp( 3 ) )
    {
      case 0:
        // A ride starts only with the player in state 0 and 4 to 20 pixels right of posX; the
        // player is held in state 16 and set back to 0 on arrival.
        if ( playerOn && SplinterCellCanvas.player.state == 0 && this.posX + 0x400 <= SplinterCellCanvas.player.posX && this.posX + 0x1400 >= SplinterCellCanvas.player.posX )
        {

          SplinterCellCanvas.player.state = 16;
          setIntProp( 3, 1 );
        }
        break;

      case 1:
        this.flags |= 0x20;
        this.posY += 0x400;
        // The 4-pixel step can overshoot, so y is clamped to the limit: with the limit at 0x4F00,
        // a step from 0x4C00 to 0x5000 is pulled back to 0x4F00.
        if ( this.posY >= ( getIntProp( 1 ) << 8 ) )
        {
          if ( playerOn )
          {
            SplinterCellCanvas.player.state = 0;
          }
          this.posY = ( getIntProp( 1 ) << 8 );
          setIntProp( 3, 2 );
        }
        break;

      case 2:
        this.flags &= ~0x20;
        if ( !playerOn )
        {
          setIntProp( 3, 3 );
        }
        break;

      case 3:
        if ( playerOn && SplinterCellCanvas.player.state == 0 && this.posX + 0x400 <= SplinterCellCanvas.player.posX && this.posX + 0x1400 >= SplinterCellCanvas.player.posX )
        {

          SplinterCellCanvas.player.state = 16;
          setIntProp( 3, 4 );

        }
        break;

      case 4:
        this.flags |= 0x20;
        this.posY -= 0x400;
        // Strict less-than means the clamp happens only once y has passed the upper limit.
        if ( this.posY < ( getIntProp( 0 ) << 8 ) )
        {
          if ( playerOn )
          {
            SplinterCellCanvas.player.state = 0;
          }
          this.posY = ( getIntProp( 0 ) << 8 );
          setIntProp( 3, 5 );
        }
        break;

      case 5:
        this.flags &= ~0x20;
        if ( !playerOn )
        {
          setIntProp( 3, 0 );
        }
        break;
    }

    // The rider's y is set after the move, so the player rides at the platform's new height.
    if ( playerOn )
    {
      SplinterCellCanvas.player.posY = this.posY;
    }
  }

  /**
   * While the countdown is non-zero it drops by 1 only when the first lift with this terminal's id
   * is in a resting phase, so it pauses while that lift moves and stays put if no lift matches.
   */
  private final void updateTerminal()
  {
    if ( getByteProp( 15 ) != 0 )
    {
      for ( int s3 = 0; s3 < 64; s3++ )
      {
        if ( SplinterCellCanvas.level.sprites[ s3 ] != null && SplinterCellCanvas.level.sprites[ s3 ].kind == 0x2000000 && ( (Monster)SplinterCellCanvas.level.sprites[ s3 ] ).getIntProp( 2 ) == getIntProp( 0 ) )
        {

          switch ( ( (Monster)SplinterCellCanvas.level.sprites[ s3 ] ).getIntProp( 3 ) )
          {
            case 0:
            case 2:
            case 3:
            case 5:
              setByteProp( 15, (byte)( getByteProp( 15 ) - 1 ) );
              break;
          }
          break;
        }
      }

    }
    else if ( ( this.posX - 0x700 ) <= SplinterCellCanvas.player.posX && ( this.posX + 0x1800 ) >= SplinterCellCanvas.player.posX && ( this.posY - 0x800 ) <= SplinterCellCanvas.player.posY && ( this.posY + 0x800 ) >= SplinterCellCanvas.player.posY )
    {

      // With no parent chain the prompt is drawn at pixel 11, 64 as given.
      if ( effect == null )
      {
        effect = new Sprite( 24, null, 11, 64, (byte)25, true );
      }

      if ( ( SplinterCellCanvas.keysPressed & 0x1040 ) != 0 )
      {
        if ( effect != null )
        {
          SplinterCellCanvas.level.removeSprite( effect );
          effect = null;
        }

        SplinterCellCanvas.playSound( 2 );
        SplinterCellCanvas.player.setAnimation( 26 );
        SplinterCellCanvas.player.state = 11;
        SplinterCellCanvas.level.handleEvent( getIntProp( 0 ) );
        // The countdown of 25 blocks reactivation until it drains through the branch above.
        setByteProp( 15, (byte)25 );
      }
      return;
    }

    // This also runs during the countdown, because the first branch falls through to here.
    if ( effect != null )
    {
      SplinterCellCanvas.level.removeSprite( effect );
      effect = null;
    }
  }

  /**
   * Removal comes one update after the animation finishes: the first update marks prop 0 and the
   * next removes the sprite.
   */
  private final void updateEffect()
  {
    if ( getIntProp( 0 ) != 0 )
    {
      SplinterCellCanvas.level.removeSprite( this );
    }
    else if ( isAnimationDone() )
    {
      setIntProp( 0, 1 );
    }
  }
}
