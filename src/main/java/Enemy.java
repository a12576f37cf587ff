/*
 * Drives two kinds of hostile actor, chosen by which constructor runs: phase 1 walks between two x
 * limits, watches for the player and raises alarms, while phase 2 stands in place, turns on a
 * timer and fires bursts of beams. update, paint and hit each dispatch on phase into the matching
 * private routines, and Level calls update and paint for each visible sprite every frame. The
 * static cooldown is shared by every instance: tickCooldown refills it, and while it is nonzero
 * guards shorten their pauses and the shooter halves its turn times. Positions are in 1/256 pixel
 * units, so >> 8 gives pixels and >> 11 gives 8-pixel collision cells.
 */
import javax.microedition.lcdui.Graphics;

class Enemy extends Sprite {
    /**
     * Hit points: starts at 1 for a guard and 0 for a shooter. A guard dies once it drops below
     * zero, and a shooter sets it to -1 on its first hit so later hits are ignored.
     */
    int timer;
    /**
     * 1 selects the guard logic and 2 the shooter logic; the constructors set it, and any other
     * value falls back to Sprite behaviour.
     */
    int phase = 0;

    /**
     * Alarm counter shared by all enemies; nonzero means an alarm is running.
     */
    static int cooldown = 0;

    /**
     * Phases other than 1 and 2 ignore hits.
     */
    final void hit(int damage) {
        switch (this.phase) {
            case 1:
                hitGuard(damage);
                break;
            case 2:
                hitShooter(damage);
                break;
        }
    }

    /**
     * Negative damage puts the guard into state 21 with a deadline 30 seconds from now in int prop
     * 2, which moveAndAnimate reads back. Zero or positive damage sets flag 32, which keeps Level
     * updating and painting the sprite, and subtracts from timer. Example: timer 1 and damage 1
     * leave 0, so the guard only flinches into state 11; damage 2 leaves -1 and it dies.
     */
    private final void hitGuard(int damage) {
        if (damage < 0 && this.state != 21) {
            SplinterCellCanvas.playSound(4);
            setAnimation(7);
            setIntProp(2, (int) (System.currentTimeMillis() / 1000) + 30);
            this.state = 21;
            return;
        }
        // One that comes during the wait changes nothing.
        if (damage < 0) {
            return;
        }
        this.flags |= 32;
        this.timer -= damage;
        if (this.timer >= 0) {
            // The recoil animation depends on the current pose: 6 after animation 2 or 5,
            // otherwise 8.
            if (isAnimation(2) || isAnimation(5)) {
                setAnimation(6);
            } else {
                setAnimation(8);
            }
            this.state = 11;
        } else {
            // Death counts in stats[1], clears the top byte of flags and enters state 25, whose
            // animation moveAndAnimate waits out before dropping flag 32.
            SplinterCellCanvas.stats[1]++;
            setAnimation(7);
            this.flags &= 16777215;
            this.state = 25;
            // Only the reference is dropped here; the effect stays in the level's sprite array.
            this.effect = null;
        }
    }

    /**
     * Most recent effect spawned above this guard, kept so the next one can replace it.
     */
    Monster effect = null;

    /**
     * Skipped once timer is zero or below. Any previous effect is removed from the level first, so
     * each new effect replaces the last; the new one sits 20 px above the feet and gets flag 32.
     */
    private final void spawnEffect(int animation) {
        if (this.timer <= 0) {
            return;
        }
        if (this.effect != null) {
            SplinterCellCanvas.level.removeSprite(this.effect);
            this.effect = null;
        }
        this.effect = new Monster(4, 21, this.next, this.posX >> 8, (this.posY >> 8) - 20, false);
        this.effect.setAnimation(animation);
        this.effect.flags |= 32;
    }

    /**
     * A shooter takes only one hit. The first positive damage sets timer to -1, raises the alarm,
     * spawns a Monster 12 px above and enters state 31; after that the early returns ignore
     * further hits.
     */
    private final void hitShooter(int damage) {
        if (damage <= 0) {
            return;
        }
        if (this.timer < 0) {
            return;
        }
        this.timer = -1;
        tickCooldown();
        new Monster(4, 18, this.next, this.posX >> 8, (this.posY >> 8) - 12, false).setAnimation(0);
        this.state = 31;
    }

    final void update() {
        switch (this.phase) {
            case 1:
                moveAndAnimate();
                break;
            case 2:
                updateState();
                break;
            default:
                super.update();
                break;
        }
    }

    private final void moveAndAnimate() {
        // Once the death animation ends, clearing flag 32 lets Level skip this sprite unless it is
        // otherwise active.
        if (this.state == 25 && isAnimationDone()) {
            this.flags &= -33;
        }
        switch (this.state) {
            case 11:
                if (isAnimationDone()) {
                    this.flags &= -33;
                    // Bit 4 of the clock acts as a coin toss: either turn to face the player, or
                    // go to state 22 if no alarm is running. With an alarm running, the alarm is
                    // ticked before turning.
                    if ((System.currentTimeMillis() & 16) != 0) {
                        turnAround();
                    } else if (cooldown == 0) {
                        this.state = 22;
                    } else {
                        tickCooldown();
                        turnAround();
                    }
                    break;
                }
                break;
            case 18:
                walk();
                break;
            case 19:
                // Counts sightings at 16 px and 8 px above the feet in byte prop 14; six of them
                // decide the outcome below.
                if (seesPlayerAt(this.posY - 4096) || seesPlayerAt(this.posY - 2048)) {
                    setByteProp(14, (byte) (getByteProp(14) + 1));
                }
                if (getByteProp(14) >= 6) {
                    // Clock parity picks between turning to face the player with effect 1 and
                    // going to state 22. Before six sightings, the guard returns to walking once
                    // its animation ends.
                    if ((System.currentTimeMillis() & 1) == 0) {
                        spawnEffect(1);
                        SplinterCellCanvas.playSound(1);
                        turnAround();
                        break;
                    }
                    this.state = 22;
                    break;
                } else if (isAnimationDone()) {
                    spawnEffect(3);
                    SplinterCellCanvas.playSound(5);
                    this.state = 18;
                    break;
                }
                break;
            case 20:
                patrol();
                break;
            case 21:
                // State 21 keeps flag 32 set so Level keeps updating the guard while it is
                // inactive.
                this.flags |= 32;
                if (getEventId() == 0) {
                    spawnEffect(5);
                }
                // The guard leaves state 21 only when it is inactive and the 30-second deadline
                // from hitGuard has passed; then it walks again.
                if (isActive(false) || ((int) (System.currentTimeMillis() / 1000) < getIntProp(2))) {
                    break;
                }
                this.flags &= -33;
                this.state = 18;
                break;
            case 22:
                setAnimation(5);
                // Effect 4 spawns only on frame 0, so once per pass of animation 5.
                if (this.frame == 0) {
                    spawnEffect(4);
                }
                if (isAnimationDone()) {
                    tickCooldown();
                    this.state = 18;
                    // Walking resumes in the facing direction: sub-step 3 moves left when flag bit
                    // 1 is set, and sub-step 1 moves right otherwise.
                    if ((this.flags & 1) != 0) {
                        setByteProp(15, (byte) 3);
                        break;
                    }
                    setByteProp(15, (byte) 1);
                    break;
                } else {
                    break;
                }
            case 23:
                // State 23 is the alerted start set by the constructor. It ends as soon as any
                // alarm is running; otherwise it spawns effect 0 every sixth update, counted in
                // byte prop 13.
                if (cooldown != 0) {
                    this.state = 18;
                    break;
                }
                if (getByteProp(13) % 6 == 0) {
                    spawnEffect(0);
                }
                setByteProp(13, (byte) (getByteProp(13) + 1));
                break;

        }
    }

    /**
     * Sets flag bit 1 when the player is at lower x, so the guard faces the player, then hands
     * over to patrol in state 20.
     */
    private final void turnAround() {
        if (this.posX > SplinterCellCanvas.player.posX) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }
        this.state = 20;
    }

    /**
     * Byte prop 15 holds the walk sub-step: 0 pauses at leftMost, 1 moves right 1 px per update up
     * to rightMost, 2 pauses there, 3 moves back down to leftMost, then the cycle repeats. Pauses
     * count in byte prop 14. With no alarm the guard turns at two thirds of dtMax and leaves at
     * dtMax, so dtMax 30 turns at 20 and leaves at 30; during an alarm it leaves after 5.
     */
    private final void walk() {
        switch (getByteProp(15)) {
            case 0:
                setAnimation(3);
                setByteProp(14, (byte) (getByteProp(14) + 1));
                if (cooldown == 0) {
                    if (getByteProp(14) >= ((getShortProp(2) * 2 /* dtMax */) / 3)) {
                        if ((this.flags & 1) != 0) {
                            // Animation 9 plays only when the facing actually changes.
                            setAnimation(9);
                        }
                        this.flags &= -2;
                    }
                    if (getByteProp(14) >= getShortProp(2) /* dtMax */ ) {
                        setByteProp(15, (byte) 1);
                        break;
                    }
                } else if (getByteProp(14) >= 5) {
                    this.flags &= -2;
                    setByteProp(15, (byte) 1);
                    break;
                }
                break;
            case 1:
                setByteProp(14, (byte) 0);
                setAnimation(0);
                // 256 units is 1 px per update; the position is clamped to rightMost before the
                // pause starts.
                this.posX += 256;
                if (this.posX >= (getShortProp(1) /* rightMost */ << 8)) {
                    this.posX = getShortProp(1) /* rightMost */ << 8;
                    setByteProp(15, (byte) 2);
                    break;
                }
                break;
            case 2:
                setAnimation(3);
                setByteProp(14, (byte) (getByteProp(14) + 1));
                if (cooldown == 0) {
                    if (getByteProp(14) >= ((getShortProp(2) * 2 /* dtMax */) / 3)) {
                        if ((this.flags & 1) == 0) {
                            setAnimation(9);
                        }
                        this.flags |= 1;
                    }
                    if (getByteProp(14) >= getShortProp(2) /* dtMax */ ) {
                        setByteProp(15, (byte) 3);
                        break;
                    }
                } else if (getByteProp(14) >= 5) {
                    this.flags |= 1;
                    setByteProp(15, (byte) 3);
                    break;
                }
                break;
            case 3:
                setByteProp(14, (byte) 0);
                setAnimation(0);
                this.posX -= 256;
                if (this.posX <= (getShortProp(0) /* leftMost */ << 8)) {
                    this.posX = getShortProp(0) /* leftMost */ << 8;
                    setByteProp(15, (byte) 0);
                    break;
                }
                break;
        }
        // The detection box is ±3 cells (24 px) vertically and ±8 cells (64 px) horizontally,
        // combined with a clear line of sight at either height.
        if (SplinterCellCanvas.player.posY >> 11 <= (this.posY >> 11) + 3
                && SplinterCellCanvas.player.posY >> 11 >= (this.posY >> 11) - 3
                && SplinterCellCanvas.player.posX >> 11 >= (this.posX >> 11) - 8
                && SplinterCellCanvas.player.posX >> 11 <= (this.posX >> 11) + 8
                && (seesPlayerAt(this.posY - 4096) || seesPlayerAt(this.posY - 2048))) {
            // During an alarm the guard only turns to face the player; otherwise it resets the
            // sighting count and enters state 19.
            if (cooldown != 0) {
                spawnEffect(1);
                turnAround();
                return;
            }
            setByteProp(14, (byte) 0);
            setAnimation(4);
            spawnEffect(2);
            SplinterCellCanvas.playSound(8);
            this.state = 19;
        }
    }

    // Checks whether the player is within reach at height y with no solid tile in between
    private final boolean seesPlayerAt(int y) {
        // Player state 13 and an inactive guard never count as a sighting.
        if (SplinterCellCanvas.player.state == 13 || !isActive(false)) {
            return false;
        }
        int[] bounds = SplinterCellCanvas.player.getBounds();
        // y must lie between the player's top and bottom bounds. The distance is measured to the
        // player's far edge in the facing direction, so a player wholly behind the guard gives a
        // negative offset and fails.
        if (bounds[1] <= y && bounds[3] >= y) {
            int offsetX;
            if ((this.flags & 1) != 0) {
                offsetX = this.posX - bounds[0];
            } else {
                offsetX = bounds[2] - this.posX;
            }
            if (offsetX < 0) {
                return false;
            }
            // Rounds the pixel distance up to 8-pixel cells, checked outward from the guard's own
            // cell. Example: offsetX 5000 is 19 px, giving (19 + 7) >> 3 = 3 cells.
            int iterations = ((offsetX >> 8) + 7) >> 3;
            int t;
            if ((this.flags & 1) == 0) {
                for (t = 0; t < iterations; t++) {
                    if (Collider.isSolid(SplinterCellCanvas.level.tileAt((this.posX >> 11) + t, y >> 11))) {
                        return false;
                    }
                }
            } else {
                for (t = 0; t < iterations; t++) {
                    if (Collider.isSolid(SplinterCellCanvas.level.tileAt((this.posX >> 11) - t, y >> 11))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private final void patrol() {
        // Event id 255 suppresses the beam. Otherwise one beam is created every update, 10 px
        // ahead and 17 px above the feet, or 13 px above with animation 2.
        if (getEventId() != 255/*0xFF*/) {
            if (!isAnimation(2)) {
                new Beam(this, this.posX + ((this.flags & 1) != 0 ? -2560 : 2560), this.posY - 4352, (this.flags & 1) != 0, true, 11468800/*0xAF0000*/);
            } else {
                new Beam(this, this.posX + ((this.flags & 1) != 0 ? -2560 : 2560), this.posY - 3328, (this.flags & 1) != 0, true, 11468800/*0xAF0000*/);
            }
        }
        if (!isAnimation(2)) {
            setAnimation(1);
        }
        // The look-around below waits for the current animation to finish.
        if (!isAnimationDone()) {
            return;
        }
        // Looks ahead first, then flips bit 1 to look behind, and flips it back if neither look
        // sees the player. If the seen player's top is less than 20 px above the guard's feet,
        // animation 2 is chosen, which also lowers the next beam.
        if (seesPlayerAt(this.posY - 4096) || seesPlayerAt(this.posY - 2048)) {
            if (SplinterCellCanvas.player.getBounds()[1] > this.posY - 5120) {
                setAnimation(2);
            } else {
                setAnimation(1);
            }
        } else {
            this.flags ^= 1;
            if (seesPlayerAt(this.posY - 4096) || seesPlayerAt(this.posY - 2048)) {
                if (SplinterCellCanvas.player.getBounds()[1] > this.posY - 5120) {
                    setAnimation(2);
                } else {
                    setAnimation(1);
                }
            } else {
                this.flags ^= 1;
                // When the player is lost, the guard goes to state 22 if no alarm is running.
                // Otherwise it returns to state 19 with the count reset, so walking resumes in the
                // facing direction.
                if (cooldown == 0) {
                    this.state = 22;
                } else {
                    setByteProp(14, (byte) 0);
                    this.state = 19;
                    setAnimation(0);
                    if ((this.flags & 1) != 0) {
                        setByteProp(15, (byte) 3);
                    } else {
                        setByteProp(15, (byte) 1);
                    }
                }
            }
        }
    }

    /**
     * Increments stats[3] only when no alarm was running. The counter is refilled to 155 only when
     * it is below 77, so a trigger while it is still 77 or more leaves it unchanged.
     */
    static final void tickCooldown() {
        if (cooldown <= 0) {
            SplinterCellCanvas.stats[3]++;
        }
        if (cooldown < 77) {
            cooldown = 155;
        }
    }


    /**
     * Guard constructor: short props 0 to 2 hold leftMost, rightMost and dtMax (narrowed to
     * short), and walking starts at sub-step 1, moving right.
     */
    Enemy(int idx, int state, Entity next, int cellX, int cellY, int leftMost, int rightMost, long dtMax, boolean isAlerted) {
        super(state, next, cellX, cellY, (byte) 18);
        this.phase = 1;
        // Snaps posY to the nearest 16 px boundary, then lifts it 1 px. Example: 5000 + 2048 =
        // 7048, masked to 4096, minus 256 gives 3840.
        this.posY = (this.posY + 2048/*0x800=2048*/) & -4096;
        this.posY = this.posY - 256;
        setShortProp(0, (short) leftMost);
        setShortProp(1, (short) rightMost);
        setShortProp(2, (short) dtMax);
        setByteProp(15, (byte) 1);
        this.kind = 50331651/*0x3000003*/;
        if (isAlerted) {
            setAnimation(3);
            this.state = 23;

        }
        // One hit point, so a single hit of 2 or more kills (see hitGuard).
        this.timer = 1;
    }

    /**
     * Shooter constructor: updateState reuses leftMost and rightMost as the tick lengths of the
     * two facing holds.
     */
    Enemy(int idx, int state, Entity next, int cellX, int cellY, int leftMost, int rightMost) {
        super(state, next, cellX, cellY, (byte) 26);
        this.phase = 2;
        this.kind = 1;
        setShortProp(0, (short) leftMost);
        setShortProp(1, (short) rightMost);
        this.timer = 0;
        // Aligns posX down to an 8 px cell and adds 3 px. Example: 5000 becomes 4096 + 768 = 4864.
        this.posX = this.posX & -2048;
        this.posX += 768;
    }

    private void updateState() {
        switch (this.state) {
            case 26:
                // Short prop 3 steps from 0 to 3: animation 0, hold facing lower x (bit 1 set) for
                // prop 0 ticks, animation 4, hold facing higher x for prop 1 ticks, then repeat.
                // Short prop 2 counts the ticks, and during an alarm each hold is halved, so 40
                // becomes 20.
                switch (getShortProp(3)) {
                    case 0:
                        setAnimation(0);
                        if (isAnimationDone()) {
                            setShortProp(2, (short) 0);//tick
                            setShortProp(3, (short) 1);//seqIndex
                            return;
                        }
                        return;
                    case 1:
                        this.flags |= 1;
                        setAnimation(5);
                        int tickMax = getShortProp(0);
                        if (cooldown != 0) {
                            tickMax /= 2;
                        }
                        if (getShortProp(2) /* tick */ >= tickMax) {
                            setShortProp(3, (short) 2);//seqIndex
                        }
                        setShortProp(2, (short) (getShortProp(2) + 1));
                        // A sighting 3 px above the feet starts a burst of 10 shots, counted in
                        // short prop 4. seqIndex is kept, so the turn cycle resumes where it
                        // stopped.
                        if (seesPlayerAt(this.posY - 768/*0x300=768*/)) {
                            this.state = 30;
                            setShortProp(4, (short) 10);
                            setShortProp(2, (short) 0);//tick
                            return;
                        }
                        return;
                    case 2:
                        setAnimation(4);
                        if (isAnimationDone()) {
                            setShortProp(2, (short) 0);//tick
                            setShortProp(3, (short) 3);//seqIndex
                            return;
                        }
                        return;
                    case 3:
                        this.flags &= -2;
                        setAnimation(3);
                        int tickMax1 = getShortProp(1);
                        if (cooldown != 0) {
                            tickMax1 /= 2;
                        }
                        if (getShortProp(2) >= tickMax1) {
                            setShortProp(3, (short) 0);//seqIndex
                        }
                        setShortProp(2, (short) (getShortProp(2) + 1));
                        if (seesPlayerAt(this.posY - 768)) {
                            this.state = 30;
                            setShortProp(4, (short) 10);
                            setShortProp(2, (short) 0);//tick
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 30:
                setAnimation(1);
                int rawOffset = 0;
                // Short prop 5 advances every update, but only even prior values fire, cycling
                // heights of 18, 15, 16 and 14 px. A 10-shot burst therefore lasts about 20
                // updates.
                setShortProp(5, (short) (getShortProp(5) + 1)/*fireIndex*/);
                switch (getShortProp(5) - 1 & 7) {
                    case 0:
                        rawOffset = 4608;
                        break;
                    case 2:
                        rawOffset = 3840;
                        break;
                    case 4:
                        rawOffset = 4096;
                        break;
                    case 6:
                        rawOffset = 3584;
                        break;
                    default:
                        return;
                }
                // The beam starts 25 px ahead in the facing direction, and each shot refreshes the
                // alarm.
                new Beam(this, this.posX + ((this.flags & 1) != 0 ? -6400 : 6400), this.posY - rawOffset, (this.flags & 1) != 0, true, 11468800/* 0xaf0000*/);
                tickCooldown();
                setShortProp(4, (short) (getShortProp(4) - 1));
                if (getShortProp(4) == 0) {
                    this.state = 26;
                    return;
                }
                return;
            case 31:
                // After the fatal hit, the shooter shows animation 2 and stays in state 25, which
                // updateState leaves untouched.
                setAnimation(2);
                this.state = 25;
                return;
            default:
                return;
        }
    }

    final void paint(Graphics g) {
        // Shooters in animation 4 or 5 are drawn as if bit 1 were clear. The saved flags are
        // restored afterwards, so the facing used by the logic is unchanged.
        int savedFlags = this.flags;
        if (this.phase == 2 && (isAnimation(5) || isAnimation(4))) {
            this.flags &= -2;
        }
        super.paint(g);
        this.flags = savedFlags;
    }
}
