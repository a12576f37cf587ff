/*
 * Checks the player's movement through key presses on a real mission: running and walls, jumping,
 * crouching, hanging, hiding, stunning and shooting, falls, deaths and play time. Each test starts
 * its own mission with Phone.mission, and x() and y() give the feet in whole pixels from the 8.8
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    static int x() {
        return Phone.player().posX >> 8;
    }

    static int y() {
        return Phone.player().posY >> 8;
    }

    @Test
    public void walksJumpsAndStopsAtWalls() {
        Phone.mission(1);
        assertEquals(80, y());
        int start = x();
        Phone.hold(Phone.K6, 10);
        // Ten frames at two pixels a tick give well over 10 px.
        assertTrue(x() > start + 10);
        assertEquals(0, Phone.player().flags & 1);
        Phone.press(Phone.K2);
        Phone.frames(2);
        assertTrue(y() < 80);
        assertFalse(Phone.player().grounded);
        Phone.waitFor(() -> Phone.player().grounded, 5000);
        // The player lands back at 80 with health 3, since the jump's fall is measured from its
        // top and stays under 8 cells.
        assertEquals(80, y());
        assertEquals(3, Phone.player().phase);
        Phone.hold(Phone.K4, 40);
        assertEquals(1, Phone.player().flags & 1);
        // Forty frames at 2 px would cover 80 px, so ending at x 20 shows a wall stopped the run.
        assertEquals(20, x());
    }

    @Test
    public void crouchesHangsClimbsAndLetsGo() {
        Phone.mission(3);
        Phone.place(106, 48, false);
        Phone.press(Phone.K8);
        assertEquals(14, Phone.player().state);
        // A crouch makes the body 12 px tall.
        assertEquals(12, Phone.player().getBounds()[3] - Phone.player().getBounds()[1] >> 8);
        Phone.press(Phone.K8);
        assertEquals(15, Phone.player().state);
        // 48 + 24 = 72, and the five frames that follow show no gravity while hanging.
        assertEquals(72, y());
        Phone.frames(5);
        assertEquals(72, y());
        Phone.press(Phone.K2);
        assertEquals(0, Phone.player().state);
        assertEquals(48, y());
        // Climbing back puts x at 116 - 8 = 108.
        assertTrue(x() < 112);
        Phone.press(Phone.K8);
        // Crouch, hang, then let go: the fall counts from the hang at 72, so landing below 100 but
        // less than 8 cells lower keeps health 3.
        Phone.press(Phone.K8);
        Phone.press(Phone.K8);
        Phone.waitFor(() -> y() > 100, 5000);
        assertEquals(3, Phone.player().phase);
    }

    @Test
    public void hidesInADarkNicheUntilMoving() {
        Phone.mission(2);
        Phone.place(88, 80, false);
        Phone.press(Phone.K2);
        assertEquals(13, Phone.player().state);
        assertEquals(80, y());
        // Holding a side key ends hiding; at 40, 80 there is no niche, so the same key jumps.
        Phone.hold(Phone.K6, 2);
        assertEquals(0, Phone.player().state);
        Phone.place(40, 80, false);
        Phone.press(Phone.K2);
        assertTrue(Phone.player().state != 13);
    }

    static Enemy guard() {
        for (Entity s : SplinterCellCanvas.level.sprites) {
            if (s instanceof Enemy) {
                return (Enemy) s;
            }
        }
        throw new AssertionError("no guard");
    }

    static int beams() {
        int n = 0;
        for (Entity s : SplinterCellCanvas.level.sprites) {
            // instanceof is false for empty slots, so null entries count nothing.
            n += s instanceof Beam ? 1 : 0;
        }
        return n;
    }

    @Test
    public void stunsAGuardInFrontAndShootsElse() {
        Phone.mission(1);
        int shots = SplinterCellCanvas.stats[0];
        int stuns = SplinterCellCanvas.stats[2];
        Enemy guard = guard();
        Phone.between(() -> {
            // 0x2800 is 40 px ahead, beyond the 16 px reach, so K5 fires a counted shot instead.
            guard.posX = Phone.player().posX + 0x2800;
            Phone.player().flags &= ~1;
        });
        Phone.press(Phone.K5);
        assertEquals(shots + 1, SplinterCellCanvas.stats[0]);
        assertEquals(0, guard.timer);
        Phone.between(() -> {
            // 0xC00 is 12 px ahead, inside the reach: the guard goes to state 21, one stun is
            // counted and no shot.
            guard.posX = Phone.player().posX + 0xC00;
            Phone.player().flags &= ~1;
        });
        Phone.press(Phone.K5);
        assertEquals(21, guard.state);
        assertEquals(stuns + 1, SplinterCellCanvas.stats[2]);
        assertEquals(shots + 1, SplinterCellCanvas.stats[0]);
        // A second stun on a guard already stunned leaves state 21 and timer 0.
        Phone.between(() -> guard.hit(-1));
        assertEquals(21, guard.state);
        assertEquals(0, guard.timer);
    }

    @Test
    public void aShotInViewAlarmsAnAlertedGuard() {
        Phone.mission(5);
        Phone.place(170, 112, false);
        Enemy guard = guard();
        int alarms = SplinterCellCanvas.stats[3];
        Phone.between(() -> {
            // Clears the cooldown and the last beam time and puts the guard in alert state 23, so
            // the beam made right away is counted as one alarm.
            Enemy.cooldown = 0;
            guard.state = 23;
            Beam.lastBeamTime = 0;
            new Beam(Phone.player(), Phone.player().posX, Phone.player().posY - 0x1000, false, false, 0);
        });
        assertEquals(alarms + 1, SplinterCellCanvas.stats[3]);
        assertTrue(Enemy.cooldown > 0);
    }

    @Test
    public void carriesNoWeaponInMissionSix() {
        Phone.mission(6);
        int shots = SplinterCellCanvas.stats[0];
        Phone.press(Phone.K5);
        Phone.frames(1);
        // Mission 6 carries no weapon: no shot is counted and no Beam appears among the sprites.
        assertEquals(shots, SplinterCellCanvas.stats[0]);
        assertEquals(0, beams());
    }

    @Test
    public void fallsHurtFromEightCellsAndKillFromTwelve() {
        Phone.mission(1);
        Phone.place(40, 16, false);
        Phone.waitFor(() -> Phone.player().grounded, 5000);
        // From 16 to 80 is 64 px, 8 cells: one point off and hurt animation 12, then state 11
        // ends.
        assertEquals(2, Phone.player().phase);
        assertEquals(12, Phone.player().animation);
        Phone.waitFor(() -> Phone.player().state == 0, 5000);
        Phone.mission(5);
        int lost = SplinterCellCanvas.stats[4];
        // The same spot in mission 5 falls at least 12 cells and kills, so one loss is counted
        // after state 28.
        Phone.place(40, 16, false);
        Phone.waitFor(() -> Phone.player().state == 17, 5000);
        Phone.waitFor(() -> Phone.player().state == 28, 5000);
        assertEquals(lost + 1, SplinterCellCanvas.stats[4]);
    }

    @Test
    public void minesKillAndTheAgentReturnsAtTheCheckpoint() {
        Phone.mission(4);
        // Twelve frames take the player to the checkpoint; the next thirty walk into the kill.
        Phone.hold(Phone.K6, 12);
        int lost = SplinterCellCanvas.stats[4];
        Phone.hold(Phone.K6, 30);
        Phone.waitFor(() -> Phone.player().state == 28, 5000);
        assertTrue(Phone.player().phase <= 0);
        Phone.waitFor(() -> Phone.player().state == 0, 5000);
        Phone.frames(2);
        // After the respawn script the player is back at 48, 80 with full health 3.
        assertEquals(3, Phone.player().phase);
        assertEquals(48, x());
        assertEquals(80, y());
        assertEquals(lost + 1, SplinterCellCanvas.stats[4]);
    }

    @Test
    public void countsPlayTime() {
        Phone.mission(1);
        int before = SplinterCellCanvas.stats[5];
        Phone.frames(10);
        // Play time adds the gaps between ticks that are under 500 ms, so 600 ms over ten frames
        // requires frames averaging at least 60 ms.
        assertTrue(SplinterCellCanvas.stats[5] - before >= 600);
    }
}
