/**
 * The player. Positions are 8.8 fixed point with the anchor at the feet; velocities are in
 * quarter units, so 0x400 moves 1 px a tick. phase is the health, flag bit 1 means facing left.
 * States: 0 free, 11 busy with an animation, 13 hidden, 14 crouching, 15 hanging below an edge,
 * 16 riding a lift, 17 dying, 28 mission failed.
 */
class Collider extends Sprite {
    /**
     * Time the mission failed screen ends, -1 when none is pending.
     */
    static long respawnTime = -1;
    /**
     * Cell codes besides the solid 8, 10 and 12: a floor that can be walked through, and a dark
     * niche to hide in.
     */
    static final int FLOOR = 2;
    static final int NICHE = 6;
    /**
     * Starting health: phase begins here and dispose restores it, so three one-point hits kill.
     */
    static final int HEALTH = 3;

    Level level;
    int phase = HEALTH;
    boolean grounded;
    /**
     * Bit 8 is set by a lift the player stands on this tick; bit 0x10 while a fall is running.
     */
    int actionFlags;
    /**
     * posY, in 8.8, where the running fall began; move keeps moving it up while the player rises,
     * and endFall measures the drop from it.
     */
    int fallStartY;
    int cameraY;
    /**
     * 0 unseen, 1 a guard is suspicious, 2 a guard fires or raises the alarm.
     */
    int alertLevel;
    /**
     * Wall-clock time of the previous update; it starts at 0, so the first gap is far over 500 ms
     * and adds nothing to play time.
     */
    private long lastUpdate;

    Collider() {
        this.sheet = SpriteSheet.findSheet(14);
        this.next = SplinterCellCanvas.level;
    }

    static boolean isSolid(int code) {
        return SplinterCellCanvas.isSpecialCode(code);
    }

    /**
     * Floor cells stop a fall in onGround, but wallAt uses isSolid alone and never tests them, so
     * the player stands on them yet walks through them.
     */
    static boolean isBlocking(int code) {
        return code == FLOOR || isSolid(code);
    }

    /**
     * Lowers the health; true while the player lives, else the death starts.
     */
    final boolean hit(int damage) {
        // Example: with health 3, hit(1) leaves 2 and returns true; hit(1000) drops it to -997 and
        // starts the death animation in state 17.
        this.phase -= damage;
        if (this.phase > 0) {
            return true;
        }
        setAnimation(27);
        this.state = 17;
        return false;
    }

    /**
     * Runs once a tick: adds play time, rebuilds alertLevel from the guards, advances the state,
     * then moves unless the state skipped movement.
     */
    final void update() {
        long now = System.currentTimeMillis();
        // Gaps of half a second or more are pauses, not play.
        if (now - this.lastUpdate < 500) {
            SplinterCellCanvas.stats[5] += (int) (now - this.lastUpdate);
        }
        this.lastUpdate = now;
        this.flags |= 32;
        // Reset each tick and rebuilt from the 64 sprite slots: a guard in state 20, 22 or 23 sets
        // 2 and nothing lowers it, while state 19 sets 1 only while it is still 0. Empty slots
        // fail instanceof.
        this.alertLevel = 0;
        for (int i = 0; i < 64; i++) {
            if (this.level.sprites[i] instanceof Enemy) {
                int s = this.level.sprites[i].state;
                if (s == 20 || s == 22 || s == 23) {
                    this.alertLevel = 2;
                } else if (s == 19 && this.alertLevel == 0) {
                    this.alertLevel = 1;
                }
            }
        }
        // State 11 still moves while its animation runs; 16 returns before move, so gravity never
        // acts during a ride; 28 returns every tick until the respawn script runs.
        switch (this.state) {
            case 11:
                if (isAnimationDone()) {
                    this.state = 0;
                }
                break;
            case 16:
                return;
            case 17:
                if (isAnimationDone()) {
                    this.state = 28;
                    SplinterCellCanvas.stats[4]++;
                    // The death is counted in stats[4] once, at the switch to 28, and the screen
                    // then lasts two seconds.
                    respawnTime = now + 2000;
                }
                break;
            case 28:
                if (respawnTime != -1 && now >= respawnTime) {
                    // Cleared before the script so it runs only once; mission 1 runs script 9,
                    // mission 4 runs script 12.
                    respawnTime = -1;
                    // Puts the player back at the last checkpoint.
                    SplinterCellCanvas.runScript(9 + SplinterCellCanvas.mission - 1);
                }
                return;
            default:
                if (!control()) {
                    return;
                }
        }
        move();
        // The lift bit is cleared after move has read it, so a lift must set it again every tick
        // or the player starts to fall.
        this.actionFlags &= ~8;
    }

    /**
     * The level is cleared before a script places the player again: health back, at rest.
     */
    final void dispose() {
        this.phase = HEALTH;
        this.state = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        // Clearing bit 0x10 drops any running fall, so the next landing does not count height from
        // before the reset.
        this.actionFlags = 0;
        setAnimation(0);
    }

    /**
     * Reads the keys; false while the player stays put, hidden or hanging.
     */
    private boolean control() {
        // held keys drive running and leaving hide or crouch; pressed keys start one-off actions.
        // In the masks 256 is left and 1024 right, so 0x500 means either side key.
        int held = SplinterCellCanvas.keysLastFrame;
        int pressed = SplinterCellCanvas.keysPressed;
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        // Cells are 8 px wide, so ahead reaches one cell in the facing direction.
        int ahead = (this.flags & 1) != 0 ? -8 : 8;
        switch (this.state) {
            case 13:
                if ((held & 0x500) == 0) {
                    return false;
                }
                // A side key ends hiding, and the same tick carries on into normal control below.
                this.state = 0;
                break;
            case 14:
                if ((pressed & 32768) != 0 && !isBlocking(this.level.tileAtPixel(x + ahead, y))) {
                    // Suspends from the edge: the body hangs in the open column ahead.
                    setAnimation(4);
                    // Centres the body in the column ahead and lowers it 24 px: from x 106 facing
                    // right, (114 & ~7) + 4 = 116, and feet at 48 go to 72.
                    this.posX = (((x + ahead) & ~7) + 4) << 8;
                    this.posY += 24 << 8;
                    // If a solid cell fills the body's height there, the crouch pose and the old
                    // position come back and the state stays 14.
                    if (wallAt(this.posX >> 8)) {
                        setAnimation(3);
                        this.posX = x << 8;
                        this.posY = y << 8;
                        return true;
                    }
                    this.state = 15;
                    // Clearing the fall bit makes a later drop measure from the hang height, not
                    // from before the 24 px shift; returning false keeps move and gravity off
                    // while hanging.
                    this.actionFlags &= ~0x10;
                    return false;
                }
                if ((pressed & 512) != 0) {
                    this.state = 0;
                    setAnimation(0);
                    return true;
                }
                // With no side key the player stays crouched, but move still runs, so the player
                // can still fall.
                if ((held & 0x500) == 0) {
                    return true;
                }
                this.state = 0;
                break;
            case 15:
                // From a hang at x 116, y 72 facing right, this puts the feet at 108, 48.
                if ((pressed & 512) != 0) {
                    // Climbs back onto the floor behind.
                    this.posX = (x - ahead) << 8;
                    this.posY -= 24 << 8;
                    this.state = 0;
                    setAnimation(0);
                    return true;
                }
                // Without the crouch key the player keeps hanging with no move; with it the player
                // lets go in the air animation, and the fall is measured from here.
                if ((pressed & 32768) == 0) {
                    return false;
                }
                this.state = 0;
                setAnimation(2);
                return true;
        }
        // Left wins when both side keys are held.
        if ((held & 256) != 0) {
            this.flags |= 1;
            this.velocityX = -0x800;
        } else if ((held & 1024) != 0) {
            this.flags &= ~1;
            this.velocityX = 0x800;
        } else if (this.grounded && (pressed & 512) == 0) {
            // A jump keeps the run it starts from.
            this.velocityX = 0;
        }
        // Firing wins over jumping and crouching in the same tick.
        if ((pressed & 4096) != 0) {
            fire();
        } else if (this.grounded && (pressed & 512) != 0) {
            // The niche test looks 12 px above the feet; at a niche the jump key hides the player
            // instead of jumping.
            if (this.level.tileAtPixel(x, y - 12) == NICHE) {
                setAnimation(5);
                this.state = 13;
                this.velocityX = 0;
                return false;
            }
            // Gravity adds 0x100 a tick, so this speed keeps the player rising for 12 ticks before
            // it turns downward.
            this.velocityY = -0xCA0;
        } else if (this.grounded && (pressed & 32768) != 0) {
            setAnimation(3);
            this.state = 14;
            this.velocityX = 0;
            // Returns true so gravity still applies while crouched.
            return true;
        }
        // Airborne shows animation 2, running shows 1, standing shows 0.
        setAnimation(!this.grounded ? 2 : this.velocityX != 0 ? 1 : 0);
        return true;
    }

    /**
     * Stuns a guard close in front, else shoots where a weapon is carried.
     */
    private void fire() {
        int dir = (this.flags & 1) != 0 ? -1 : 1;
        for (int i = 0; i < 64; i++) {
            // Only sprites of kind 0x3000003 are taken as guards; the first one in reach is
            // stunned, and then no shot is fired.
            if (this.level.sprites[i] != null && this.level.sprites[i].kind == 0x3000003) {
                Enemy enemy = (Enemy) this.level.sprites[i];
                // Multiplying by dir makes dx positive only in front. Reach is 0 to 0x1000 (16 px)
                // ahead and 0x800 (8 px) up or down, so a guard 0xC00 ahead is stunned and one
                // 0x2800 ahead is not.
                int dx = (enemy.posX - this.posX) * dir;
                if (enemy.timer >= 0 && enemy.state != 21 && dx >= 0 && dx <= 0x1000
                        && Math.abs(enemy.posY - this.posY) <= 0x800) {
                    enemy.hit(-1);
                    SplinterCellCanvas.stats[2]++;
                    return;
                }
            }
        }
        // Missions 6 and 9 fire nothing and count nothing; elsewhere the beam starts 6 px ahead of
        // the feet and 16 px above them.
        if (SplinterCellCanvas.mission != 6 && SplinterCellCanvas.mission != 9) {
            new Beam(this, this.posX + dir * 0x600, this.posY - 0x1000, dir < 0, false, 0xFFFF00);
            SplinterCellCanvas.stats[0]++;
        }
    }

    private void move() {
        if (this.velocityX != 0) {
            // In quarter units, 0x800 gives 0x200, which is two pixels a tick.
            int nx = this.posX + (this.velocityX >> 2);
            // Tests the leading edge, 3 px right or 4 px left of x; when blocked, the whole step
            // is dropped and the run stops.
            if (wallAt((nx >> 8) + (this.velocityX > 0 ? 3 : -4))) {
                this.velocityX = 0;
            } else {
                this.posX = nx;
            }
        }
        // On a lift the horizontal step above still applies, but gravity does not.
        if ((this.actionFlags & 8) != 0) {
            this.grounded = true;
            return;
        }
        // Only a player who is not rising can stand, so a jump leaves the floor on its first tick.
        if (this.velocityY >= 0 && onGround()) {
            land();
            return;
        }
        // A fall is measured from where the player stops rising.
        if ((this.actionFlags & 0x10) == 0 || this.velocityY < 0) {
            this.actionFlags |= 0x10;
            this.fallStartY = this.posY;
        }
        this.grounded = false;
        this.velocityY += 0x100;
        // Falling speed is capped at 0x1800, which is 6 px a tick.
        if (this.velocityY > 0x1800) {
            this.velocityY = 0x1800;
        }
        this.posY += this.velocityY >> 2;
        if (this.velocityY > 0 && onGround()) {
            // Clearing 11 bits snaps the feet down to a multiple of 8 px, the top of the cell
            // below: 0x5230 becomes 0x5000, pixel 80.
            this.posY &= ~0x7FF;
            land();
        }
    }

    /**
     * Stands on the cell's top.
     */
    private void land() {
        this.grounded = true;
        this.velocityY = 0;
        // Only a free player keeps the run on landing.
        if (this.state != 0) {
            this.velocityX = 0;
        }
        endFall();
    }

    /**
     * Ends a running fall, on a floor or a lift: 8 to 11 cells hurt, a longer one kills. True
     * when the fall hurt or killed.
     */
    final boolean endFall() {
        if ((this.actionFlags & 0x10) == 0) {
            return false;
        }
        this.actionFlags &= ~0x10;
        // Shifting the distance right by 11 counts whole 8 px cells: a fall starting at 16 px and
        // landing at 80 px covers 64 px, 8 cells, and costs one point; 96 px or more kills.
        int cells = (this.posY - this.fallStartY) >> 11;
        if (cells > 11) {
            setAnimation(27);
            this.state = 17;
            SplinterCellCanvas.playSound(10);
            SplinterCellCanvas.soundBlocked = true;
            return true;
        }
        if (cells > 7) {
            // hit returns false when this point kills, which leaves its death animation in place;
            // otherwise the hurt animation plays in busy state 11.
            if (hit(1)) {
                setAnimation(12);
                this.state = 11;
            }
            return true;
        }
        return false;
    }

    private boolean onGround() {
        int y = this.posY >> 8;
        // Samples the cell under the feet at x - 1 and at x, so a player on a cell edge stands
        // while either side holds.
        return isBlocking(this.level.tileAtPixel((this.posX >> 8) - 1, y))
                || isBlocking(this.level.tileAtPixel(this.posX >> 8, y));
    }

    /**
     * True when a solid cell stands in the body's height at pixel column x.
     */
    private boolean wallAt(int x) {
        // Indices 1 and 3 are the body's top and bottom in 8.8. Starting at bottom - 1 keeps the
        // floor cell out, and stepping 8 px upward samples each cell row: crouched from 68 to 80,
        // rows 79 and 71 are checked.
        int[] bounds = getBounds();
        for (int y = (bounds[3] >> 8) - 1; y >= bounds[1] >> 8; y -= 8) {
            if (isSolid(this.level.tileAtPixel(x, y))) {
                return true;
            }
        }
        return false;
    }
}
