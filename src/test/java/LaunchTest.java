/*
 * Starts the game through Phone and, two frames later, checks the launch state: the main menu at
 * submenu 0 with New Game selected, both images loaded, a player created and twelve sprite sheets
 * counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void launchShowsSplashLoadingAndMainMenu() {
        SplinterCellCanvas game = Phone.start();
        Phone.frames(2);
        assertEquals(0, SplinterCellCanvas.submenu);
        assertNotNull(game.screenImage);
        assertNotNull(game.menuImage);
        assertTrue(SplinterCellCanvas.phase > 0);
        assertEquals("New Game", game.mainMenu[SplinterCellCanvas.selection]);
        assertNotNull(SplinterCellCanvas.player);
        assertEquals(12, SpriteSheet.sheetCount);
    }
}
