package unnamed;

/** Level test helpers: find a value in the live object layer; put the player (32x32) standing on a cell, centred. */
abstract class Play extends GameTest {
    static byte[][] map() throws Exception {
        return (byte[][]) get(game, "tileMap");
    }

    static int[] find(int v) throws Exception {
        // Scans column by column and returns the first match, or null when the value is absent.
        byte[][] m = map();
        for (int x = 0; x < m.length; x++)
            for (int y = 0; y < m[0].length; y++)
                if (m[x][y] == v)
                    return new int[] {x, y};
        return null;
    }

    static void put(int[] c) throws Exception {
        // Centres the 32 px player on the 20 px cell ((20-32)/2 = -6) with his feet on the cell's
        // top. For example, {3, 5} gives (54, 68).
        player().setPosition(c[0] * 20 - 6, c[1] * 20 - 32);
    }

    static Enemy sprite(int type) throws Exception {
        for (Enemy e : (Enemy[]) get(game, "sprites"))
            if (e != null && !e.hidden && e.type == type)
                return e;
        return null;
    }
}
