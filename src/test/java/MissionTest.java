/*
 * Plays missions start to end: exits and debriefs, terminal-driven lifts, checkpoints, hints and
 * alarms, the unlock after the ninth mission and veteran play. The tests run in name order on one
 * launched game, because e_ sets difficulty 1, which f_ depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the veteran jobs need the ninth mission finished first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    static Monster lift() {
        // Returns the first sprite of kind 0x2000000 as a Monster and fails the test when none is
        // found.
        for (Entity s : SplinterCellCanvas.level.sprites) {
            if (s != null && s.kind == 0x2000000) {
                return (Monster) s;
            }
        }
        throw new AssertionError("no lift");
    }

    /** Walks into the exit at the right end of the map from x. */
    static void exit(int x, int y) {
        Phone.place(x, y, false);
        Phone.hold(Phone.K6, 6);
        // State 10 is the screen after leaving the map, which a_ pages through.
        Phone.waitFor(() -> SplinterCellCanvas.state == 10, 5000);
    }

    @Test
    public void a_newGamePlaysDebriefsAndOpensTheNextMission() {
        Phone.press(Phone.K5);
        Phone.waitFor(() -> SplinterCellCanvas.state == 0, 5000);
        assertEquals(1, SplinterCellCanvas.mission);
        assertEquals(80, Phone.player().posY >> 8);
        Phone.frames(3);
        exit(284, 80);
        // Finishing mission 1 opens mission 2 in unlocked[0], the profile for difficulty 0.
        assertEquals(2, SplinterCellCanvas.unlocked[0]);
        Phone.press(Phone.K6);
        assertEquals(1, Phone.game.debriefTab);
        int blink = SplinterCellCanvas.phase;
        Phone.frames(2);
        // phase keeps counting while the debrief is shown.
        assertTrue(SplinterCellCanvas.phase > blink);
        Phone.press(Phone.K5);
        Phone.waitFor(() -> SplinterCellCanvas.state == 0, 5000);
        assertEquals(2, SplinterCellCanvas.mission);
        // Play time restarts with the new mission, so it is still under a second.
        assertEquals(0, SplinterCellCanvas.stats[5] / 1000);
        Phone.toMenu();
        Phone.press(Phone.K6);
        Phone.press(Phone.K5);
        assertEquals(4, SplinterCellCanvas.submenu);
        assertEquals(4, SplinterCellCanvas.state);
    }

    @Test
    public void b_terminalMovesTheLiftThatCarriesThePlayer() {
        Phone.mission(3);
        // Property 3 of the lift starts at 3; using the terminal at 36, 48 puts the player in busy
        // state 11 and sends the lift to state 0 at y 47.
        assertEquals(3, lift().getIntProp(3));
        Phone.place(36, 48, false);
        Phone.press(Phone.K5);
        assertEquals(11, Phone.player().state);
        Phone.waitFor(() -> lift().getIntProp(3) == 0, 5000);
        assertEquals(47, lift().posY >> 8);
        Phone.place(120, 48, false);
        // Standing on the lift gives riding state 16; when its property reaches 2, the player
        // arrives at y 127 and is free again.
        Phone.waitFor(() -> Phone.player().state == 16, 2000);
        Phone.waitFor(() -> lift().getIntProp(3) == 2, 5000);
        assertEquals(127, Phone.player().posY >> 8);
        assertEquals(0, Phone.player().state);
    }

    @Test
    public void c_checkpointKeepsTheLiftWhereATriggerSentIt() {
        Phone.mission(7);
        Phone.place(48, 48, false);
        Phone.waitFor(() -> lift().getIntProp(3) == 0, 5000);
        Phone.place(208, 128, false);
        // hit(1000) runs between frames, so the death starts on the next tick; after state 28 the
        // player returns at x 208 with the lift still at y 47.
        Phone.between(() -> Phone.player().hit(1000));
        Phone.waitFor(() -> Phone.player().state == 28, 5000);
        Phone.waitFor(() -> Phone.player().state == 0, 5000);
        Phone.frames(2);
        assertEquals(208, Phone.player().posX >> 8);
        assertEquals(47, lift().posY >> 8);
        assertEquals(0, lift().getIntProp(3));
    }

    @Test
    public void d_hintsShowWhileInsideAndAlarmsCount() {
        Phone.mission(1);
        Phone.frames(2);
        assertEquals("Reach the door", SplinterCellCanvas.hint);
        Phone.place(120, 80, false);
        assertNull(SplinterCellCanvas.hint);
        Phone.mission(4);
        // Waits, for up to 15 s, for the alarm cooldown from earlier play to run out, so the next
        // alarm is counted.
        Phone.waitFor(() -> Enemy.cooldown == 0, 15000);
        int alarms = SplinterCellCanvas.stats[3];
        Phone.place(208, 80, false);
        assertEquals(alarms + 1, SplinterCellCanvas.stats[3]);
        assertTrue(Enemy.cooldown > 0);
    }

    @Test
    public void e_lastMissionOpensVeteranAndRewards() {
        Phone.mission(9);
        exit(284, 80);
        // The exit after mission 9 moves mission to 10; K5 then reaches state 17 with veteran
        // unlocked in maxDifficulty.
        assertEquals(10, SplinterCellCanvas.mission);
        Phone.press(Phone.K5);
        assertEquals(17, SplinterCellCanvas.state);
        assertEquals(1, SplinterCellCanvas.maxDifficulty);
        Phone.press(Phone.K5);
        Phone.waitFor(() -> SplinterCellCanvas.state == 4, 5000);
        assertEquals(2, SplinterCellCanvas.submenu);
        assertEquals(1, SplinterCellCanvas.difficulty);
        assertEquals(1, SplinterCellCanvas.mission);
        // Starting veteran sets difficulty 1, puts mission back to 1 and zeroes all six stats.
        assertArrayEquals(new int[6], SplinterCellCanvas.stats);
    }

    @Test
    public void f_veteranRestartsAtTheCheckpointWhenDetected() {
        Phone.mission(4);
        assertEquals(1, SplinterCellCanvas.difficulty);
        // The same walk as in PlayerTest, before stepping into view at 208, 80; on veteran, being
        // seen costs a life where d_ only raised an alarm.
        Phone.hold(Phone.K6, 12);
        int lost = SplinterCellCanvas.stats[4];
        Phone.place(208, 80, false);
        Phone.waitFor(() -> SplinterCellCanvas.stats[4] > lost, 5000);
        Phone.frames(2);
        assertEquals(lost + 1, SplinterCellCanvas.stats[4]);
        assertEquals(48, Phone.player().posX >> 8);
    }
}
