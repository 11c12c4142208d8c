package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;
import org.junit.Test;

public class LevelTest extends Play {

    // Job 8: a new game shows level 1's intro until FIRE, then the player lands on the start cell under the HUD; world 2 animates tiles 1-12.
    @Test
    public void newGameLoadsLevelOneAndWorldTwoAnimatesTiles() throws Exception {
        newGame(0);
        assertEquals(1, HellsBellsCanvas.currentLevel);
        // Layer 2 of Map0 holds -2 on the start cell. If several cells hold it, the last one in
        // scan order wins.
        byte[][] o = Collision.readLayer("Map0", 2, (byte) 0);
        int c = 0, r = 0;
        for (int x = 0; x < o.length; x++)
            for (int y = 0; y < o[0].length; y++)
                if (o[x][y] == -2) {
                    c = x;
                    r = y;
                }
        Player p = player();
        // Cells are 20 px and the player is 32 px tall, so standing on row r puts his top at r*20
        // - 32.
        int feet = r * 20;
        until(() -> p.getY() + 32 == feet && p.state == 0);
        assertEquals(c * 20, p.getX());
        String[] t = (String[]) get(get(game, "statusBar"), "texts");
        // Polls because the HUD texts fill in after the load. The whole array is compared through
        // Arrays.toString.
        until(() -> "[0, 99, 1, 25, 13, 0, 0, 0]".equals(Arrays.toString(t)));
        assertEquals(1, ((Vector) get(get(game, "itemPanel"), "frames")).size());
        toTitle();
        startLevel(9, 0);
        TiledLayer b = (TiledLayer) get(game, "backgroundLayer");
        // Keeps the last cell holding tile 1-12. The wait below passes once that cell's tile
        // changes, which shows the tile animates.
        int[] a = null;
        for (int x = 0; x < b.getColumns(); x++)
            for (int y = 0; y < b.getRows(); y++)
                if (b.getCell(x, y) >= 1 && b.getCell(x, y) <= 12)
                    a = new int[] {x, y, b.getCell(x, y)};
        int[] s = a;
        until(() -> b.getCell(s[0], s[1]) != s[2]);
    }

    // Job 14: touching the visible portal 101 on level 11 puts the player beside the cell holding 100.
    @Test
    public void portalMovesThePlayerToItsPair() throws Exception {
        startLevel(11, 0);
        int[] b = find(100);
        put(find(101));
        Player p = player();
        // The player should stand one cell right of the 100 cell with his feet at its top. For
        // example, b = {5, 8} gives x 120 and feet at 160.
        until(() -> p.getX() == b[0] * 20 + 20 && p.getY() + 32 == b[1] * 20);
    }

    // Job 15: on level 12 the exit without the bell shows the hint; with the bell 126 loads level 11, whose 127 loads level 12.
    @Test
    public void exitsNeedTheBell() throws Exception {
        startLevel(12, 0);
        // Waits for the level's opening message to clear, so the hint check below can't match it.
        until(() -> "".equals(get(game, "message")));
        exit(127);
        until(() -> get(game, "bellHint").equals(get(game, "message")));
        // Waits briefly, then checks the level is still 12: the exit taken without the bell must
        // not load another level.
        Thread.sleep(300);
        assertEquals(12, HellsBellsCanvas.currentLevel);
        bell();
        exit(126);
        until(() -> HellsBellsCanvas.currentLevel == 11 && !(Boolean) get(game, "transitioning"));
        bell();
        exit(127);
        until(() -> HellsBellsCanvas.currentLevel == 12 && !(Boolean) get(game, "transitioning"));
    }

    static void bell() throws Exception {
        int n = player().bells;
        put(find(44));
        until(() -> HellsBellsCanvas.bellRung && player().bells == n + 1);
    }

    static void exit(int v) throws Exception {
        int[] c = find(v);
        // Standing one row lower puts the player's body over the exit cell instead of on top of
        // it.
        put(new int[] {c[0], c[1] + 1});
    }
}
