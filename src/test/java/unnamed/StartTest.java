/*
 * Launches the game, waits for the splash image and its timer (splashStart not -1) to end, then
 * checks the six title entries and the banner, and that DOWN moves the highlight from 0 to 1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTest.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenTitleMenuWhoseHighlightMovesWithDown() throws Exception {
        launch();
        until(() -> game.menu != null && game.menu.splashImage != null);
        assertTrue(game.menu.splashStart != -1);
        until(() -> game.menu.splashStart == -1);
        assertArrayEquals(new String[] {"Inizia", "Continua", "Opzioni", "Esci", "Crediti", "Aiuto"}, (String[]) get(game.menu, "menuItems"));
        assertNotNull(get(game.menu, "topBanner"));
        assertEquals(0, get(game.menu, "selectedIndex"));
        key(DOWN);
        until(() -> (Integer) get(game.menu, "selectedIndex") == 1);
    }
}
