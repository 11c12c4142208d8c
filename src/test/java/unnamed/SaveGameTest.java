/*
 * Checks that Continua without a save leads to character select, and that a player who reached
 * level 2 resumes there with the same stats. stats packs thirteen values from the player and its
 * shot group into one array, so a single assertArrayEquals compares them all. put moves the player
 * onto a cell of a given value, offset by dx and dy.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveGameTest extends GameTest {
    static int[] stats(Player p) {
        SpriteGroup o = p.shots;
        return new int[] {p.gems, p.health, p.points, p.coins, p.attackPower, p.tokens, p.keys, p.bells, p.score, o.level, o.range, o.period, o.speed};
    }

    /**
     * Later matches overwrite earlier ones, so the player ends at the last cell found column by
     * column. Feet land at the cell top plus dy because the sprite is 32 tall. Cell (10,8) with dx
     * 28 and dy 0 gives (172,128).
     */
    static void put(Player p, int v, int dx, int dy) throws Exception {
        byte[][] m = (byte[][]) get(game, "tileMap");
        for (int x = 0; x < m.length; x++)
            for (int y = 0; y < m[0].length; y++)
                if (m[x][y] == v)
                    p.setPosition(x * 20 - dx, y * 20 + dy - 32);
    }

    /** Job 19: Continua without a save selects a character; level 2, reached through the exit, resumes with all stats. */
    @Test
    public void continuaWithoutSaveSelectsThenResumesTheLevelReached() throws Exception {
        select(1);
        // get with a Class reads a static field.
        until(() -> (Boolean) get(HellsBellsCanvas.class, "inMenu"));
        assertNull(player());
        key(RIGHT);
        until(() -> (Integer) get(game, "selectedPlayer") == 1);
        key(FIRE);
        until(() -> player() != null && !(Boolean) get(game, "transitioning") && game.activeDialog != null);
        // The second FIRE closes the level's intro dialog.
        key(FIRE);
        until(() -> game.activeDialog == null);
        Player p = player();
        p.setGems(7);
        p.setHealth(57);
        p.setPoints(123);
        p.setCoins(42);
        p.setAttackPower(6);
        p.setTokens(3);
        p.keys = 2;
        p.score = 4;
        p.setWeapon(2);
        // Stands left of the bell (44) and walks right until it is rung, then stands left of exit
        // 127, 20 px lower, and walks into level 2.
        put(p, 44, 28, 0);
        hold(RIGHT, () -> p.bells == 1);
        put(p, 127, 40, 20);
        hold(RIGHT, () -> HellsBellsCanvas.currentLevel == 2);
        until(() -> !(Boolean) get(game, "transitioning"));
        // The snapshot is taken after the transition ends and before pausing with key 35.
        int[] want = stats(p);
        hold(35, () -> HellsBellsCanvas.paused);
        toTitle();
        select(1);
        MenuTest.sync();
        assertEquals(2, HellsBellsCanvas.currentLevel);
        assertEquals(1, get(game, "selectedPlayer"));
        // A different Player object with equal stats shows the values came back from the save.
        assertNotSame(p, player());
        assertArrayEquals(want, stats(player()));
    }
}
