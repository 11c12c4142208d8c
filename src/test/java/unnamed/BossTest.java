/*
 * Plays each boss to defeat from a saved game and checks what follows. Level 8's boss leads to
 * level 9 with map prefix l2, and level 18's boss leads to the paused title menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest extends GameTest {
    /** Brings the player to the level's boss and hits it through its damage path until the game shows the cleared message. */
    static void beat(int lv, int type, int n) throws Exception {
        startLevel(lv, 0);
        // tileMap is indexed [column][row] in 20-px cells. The player lands offset from the last
        // cell that holds type.
        byte[][] m = (byte[][]) get(game, "tileMap");
        for (int x = 0; x < m.length; x++)
            for (int y = 0; y < m[0].length; y++)
                if (m[x][y] == type)
                    player().setPosition(x * 20 - 80, y * 20 - 32);
        // A one-element array, so the lambdas can store the boss.
        Enemy[] b = {null};
        until(() -> {
            for (Enemy e : (Enemy[]) get(game, "sprites"))
                if (e != null && e.type == type)
                    b[0] = e;
            return b[0] != null;
        });
        until(() -> {
            // Hits only a live boss whose animState is not 5.
            if (!b[0].dead && b[0].animState != 5)
                b[0].takeDamage(1000);
            return HellsBellsCanvas.levelMessage.startsWith("^:Livello " + n + " Ripulito!");
        });
        assertEquals(n, get(game, "levelCleared"));
        until(() -> game.scientistImage != null && game.activeDialog != null);
        key(FIRE);
    }

    @Test
    public void beatenBossesFreeAScientistThenTheNextWorldOrTheTitle() throws Exception {
        // Level 8, boss type 7, cleared message 1.
        beat(8, 7, 1);
        until(() -> HellsBellsCanvas.currentLevel == 9 && player() != null && !(Boolean) get(game, "transitioning"));
        assertEquals("l2", game.currentMapPrefix);
        ShopTest.skip();
        toTitle();
        // Level 18, boss type 8, cleared message 3.
        beat(18, 8, 3);
        until(() -> HellsBellsCanvas.paused && player() == null && game.menu != null && (Integer) get(game.menu, "menuMode") == 0);
    }
}
