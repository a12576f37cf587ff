/*
 * Drives the main, options, help, credits and pause menus with key presses on one game shared by
 * all tests, checking the menu fields after each step. K4 and K6 step the selection in opposite
 * directions with wrap-around, K5 chooses, DOWN or a return entry goes back. Each test leaves the
 * menus the way it found them, except g_, which leaves the game facade on and runs last in name
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the first job needs the fresh profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static SplinterCellCanvas game;

    @BeforeClass
    public static void launch() {
        game = Phone.start();
    }

    static String entry() {
        return game.mainMenu[SplinterCellCanvas.selection];
    }

    static void choose(String name) {
        // Steps with K6 at most five times, then chooses whatever is selected, even if the name
        // was never reached.
        for (int i = 0; i < 5 && !entry().equals(name); i++) {
            Phone.press(Phone.K6);
        }
        Phone.press(Phone.K5);
    }

    @Test
    public void a_mainMenuPreselectsNewGameAndWraps() {
        assertEquals("New Game", entry());
        Phone.press(Phone.K4);
        assertEquals("Continue", entry());
        Phone.press(Phone.K4);
        assertEquals("Exit", entry());
        Phone.press(Phone.K6);
        assertEquals("Continue", entry());
    }

    @Test
    public void b_optionsSwitchSoundAndFacadeAndHelpWraps() {
        choose("Options");
        assertEquals(1, SplinterCellCanvas.submenu);
        // In options, the first entry toggles sound, the second toggles the game facade and the
        // third opens help in state 13.
        Phone.press(Phone.K5);
        assertEquals(0, SplinterCellCanvas.soundEnabled);
        Phone.press(Phone.K6);
        Phone.press(Phone.K5);
        assertEquals(1, game.gameFacade);
        Phone.press(Phone.K6);
        Phone.press(Phone.K5);
        assertEquals(13, SplinterCellCanvas.state);
        // Seven pages wrap: presses 1 to 6 show pages 1 to 6, and the seventh press returns to
        // page 0.
        for (int page = 1; page <= 7; page++) {
            Phone.press(Phone.K6);
            assertEquals(page % 7, game.helpPage);
        }
        Phone.press(Phone.K5);
        assertEquals(4, SplinterCellCanvas.state);
        assertEquals(1, SplinterCellCanvas.submenu);
        // Stepping back with K4 and choosing again switches the facade and then sound back on,
        // restoring the defaults for the later tests.
        Phone.press(Phone.K4);
        Phone.press(Phone.K5);
        assertEquals(0, game.gameFacade);
        Phone.press(Phone.K4);
        Phone.press(Phone.K5);
        assertEquals(1, SplinterCellCanvas.soundEnabled);
        Phone.press(Phone.DOWN);
        assertEquals(0, SplinterCellCanvas.submenu);
    }

    @Test
    public void c_creditsTurnFivePagesAndReturn() {
        choose("Credits");
        assertEquals(5, SplinterCellCanvas.state);
        for (int page = 1; page <= 5; page++) {
            Phone.press(Phone.K6);
            assertEquals(page % 5, game.creditsPage);
        }
        Phone.press(Phone.K5);
        assertEquals(4, SplinterCellCanvas.state);
        assertEquals(0, SplinterCellCanvas.submenu);
    }

    @Test
    public void d_pauseMenuResumesOpensOptionsAndLeaves() {
        Phone.mission(1);
        // SOFT_LEFT opens the pause menu (state 7); its first entry resumes play, the second opens
        // options, the third leaves to the main menu.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, SplinterCellCanvas.state);
        Phone.press(Phone.K5);
        assertEquals(0, SplinterCellCanvas.state);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        assertEquals(4, SplinterCellCanvas.state);
        assertEquals(1, SplinterCellCanvas.submenu);
        // From the first options entry, K4 wraps to the entry that returns to the pause menu.
        Phone.press(Phone.K4);
        Phone.press(Phone.K5);
        assertEquals(7, SplinterCellCanvas.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        assertEquals(4, SplinterCellCanvas.state);
        assertEquals(0, SplinterCellCanvas.submenu);
    }

    @Test
    public void g_gameFacadeRemapsKeysOnlyWhilePlaying() {
        Phone.toMenu();
        choose("Options");
        // Turns the facade on and leaves options before the mission starts.
        Phone.press(Phone.K6);
        Phone.press(Phone.K5);
        Phone.press(Phone.DOWN);
        Phone.mission(1);
        // Under the facade K5 crouches instead of firing, and K4 then fires one counted shot.
        Phone.press(Phone.K5);
        assertEquals(14, Phone.player().state);
        Phone.press(Phone.K2);
        int shots = SplinterCellCanvas.stats[0];
        Phone.press(Phone.K4);
        assertEquals(shots + 1, SplinterCellCanvas.stats[0]);
    }

    @Test
    public void e_soundReachesTheSpeakerOnlyWhileOn() {
        Phone.mission(1);
        // K1 in play makes sound 6 the current sound; with sound off, the same key leaves the
        // previous sound in place.
        Phone.press(Phone.K1);
        assertSame(SplinterCellCanvas.soundData[6], SplinterCellCanvas.currentSound.data);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        assertEquals(0, SplinterCellCanvas.soundEnabled);
        byte[] last = SplinterCellCanvas.currentSound.data;
        Phone.press(Phone.K4);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        Phone.hold(Phone.K4, 3);
        Phone.press(Phone.K1);
        assertSame(last, SplinterCellCanvas.currentSound.data);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        assertEquals(1, SplinterCellCanvas.soundEnabled);
        Phone.press(Phone.K4);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        assertEquals(0, SplinterCellCanvas.state);
    }

    @Test
    public void f_hostPauseHoldsTheGameUntilStarted() {
        Phone.mission(1);
        // Waits for transitionTimer to reach 0 so the game takes keys before the host pause.
        Phone.waitFor(() -> SplinterCellCanvas.transitionTimer == 0, 5000);
        cMIDlet.instance.pauseApp();
        Phone.game.keyPressed(Phone.K6);
        int x = Phone.player().posX;
        int played = SplinterCellCanvas.stats[5];
        // While paused, the held key neither moves the player nor adds play time; after startApp
        // the key, still held, moves the player right.
        Phone.sleep(500);
        assertEquals(x, Phone.player().posX);
        assertEquals(played, SplinterCellCanvas.stats[5]);
        cMIDlet.instance.startApp();
        Phone.frames(4);
        Phone.game.keyReleased(Phone.K6);
        assertTrue(Phone.player().posX > x);
    }
}
