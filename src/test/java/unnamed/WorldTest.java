package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.game.TiledLayer;
import org.junit.Test;

public class WorldTest extends Play {

    static void take(int v) throws Exception {
        int[] c = find(v);
        // Stands on the item's cell and waits for the map to clear it to 0.
        put(c);
        until(() -> map()[c[0]][c[1]] == 0);
    }

    // Job 11: walking onto poison (-3), a potion (+1..6), a key (+1 key), a coin (+3 points) on level 5, and a tenth gem on level 7 (health back to 99).
    @Test
    public void pickups() throws Exception {
        startLevel(5, 0);
        Player p = player();
        take(42);
        // Poison costs 3 health: 99 becomes 96.
        assertEquals(96, p.health);
        p.setHealth(50);
        take(40);
        // A potion adds a random 1 to 6 health.
        assertTrue(p.health > 50 && p.health <= 56);
        take(34);
        assertEquals(1, p.keys);
        take(30);
        assertEquals(4, p.points);
        toTitle();
        startLevel(7, 0);
        Player q = player();
        // The tenth token resets tokens to 0 and sets health to 99.
        q.setTokens(9);
        q.setHealth(50);
        take(39);
        assertEquals(99, q.health);
        assertEquals(0, q.tokens);
    }

    // Job 12: level 14's rising platform carries the player standing on it.
    @Test
    public void risingPlatformCarriesThePlayer() throws Exception {
        startLevel(14, 0);
        int[] c = find(50);
        // Stands two cells left of the platform cell so it spawns in view.
        put(new int[] {c[0] - 2, c[1]});
        until(() -> sprite(50) != null);
        Enemy e = sprite(50);
        Player p = player();
        p.setPosition(e.getX() + 4, e.getY() - 32);
        int y = e.getY();
        // He must ride more than 60 px up with his feet still on the platform's top.
        until(() -> e.getY() < y - 60 && p.getY() + 32 == e.getY());
    }

    // Job 12: a falling rock (72) hurts the player standing under it.
    @Test
    public void fallingRockHurts() throws Exception {
        startLevel(14, 0);
        int[] c = find(72);
        // Walks down from the rock's cell to the first non-empty map tile and stands on it, under
        // the rock.
        while (((TiledLayer) get(game, "mapLayer")).getCell(c[0], c[1]) == 0)
            c[1]++;
        put(c);
        int h = player().health;
        until(() -> player().health < h);
        assertFalse(HellsBellsCanvas.crashed);
    }
}
