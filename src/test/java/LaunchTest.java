import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void launchShowsSplashLoadingAndMainMenu() {
        SplinterCellCanvas game = Phone.start();
        assertEquals(0, SplinterCellCanvas.submenu);
        assertEquals("New Game", game.mainMenu[SplinterCellCanvas.selection]);
        assertNotNull(SplinterCellCanvas.player);
        assertEquals(12, SpriteSheet.sheetCount);
    }
}
