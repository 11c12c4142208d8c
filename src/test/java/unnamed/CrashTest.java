package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CrashTest extends GameTest {
    /** Job 21: the exit of a level taken as level 18 loads the missing level 19: the error box shows, FIRE ends the game. */
    @Test
    public void failedLevelLoadShowsTheErrorThenEnds() throws Exception {
        newGame(0);
        Player p = player();
        // The level number is faked so that leaving the level asks for 19.
        HellsBellsCanvas.currentLevel = 18;
        SaveGameTest.put(p, 44, 28, 0);
        // Right is held until the first bell is counted.
        hold(RIGHT, () -> p.bells == 1);
        SaveGameTest.put(p, 127, 40, 20);
        hold(RIGHT, () -> HellsBellsCanvas.crashed);
        until(() -> game.activeDialog != null);
        assertTrue(HellsBellsCanvas.errorMessage.startsWith("GAE:"));
        // The dialog's word list offers restart.
        assertTrue(Arrays.asList((String[]) get(game.activeDialog, "words")).contains("restart"));
        key(FIRE);
        until(ExitTest::ended);
    }
}
