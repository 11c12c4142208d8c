/*
 * Tests shop and door interactions by checking what each choice does to coins, health, keys, gems
 * and weapon. load writes a save record and resumes it through Continua, closes dialogs and keeps
 * the player in p. enter stands the player at a door sprite and holds UP until menuState equals
 * the door value. pick moves the selection to 0 or 2, confirms it, and waits for the selection to
 * return to 1. A menuState of 0 means no shop is open.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameTest {
    /**
     * Set by load and read by the assertions.
     */
    Player p;

    /** Michael saved at a level with these coins, health and keys (10 gems), resumed with Continua. */
    void load(int lv, int coins, int health, int keys) throws Exception {
        // A running game is cleared of dialogs and sent to the title before the new save is
        // written.
        if (player() != null) {
            skip();
            toTitle();
        }
        Collision.open("HellsBell");
        // Level comes first, then gems, health, coins and keys in their fixed slots. For example,
        // load(1,20,50,2) writes "1;0;10;50;1;20;3;0;2;0;0;0;60;10;2;".
        Collision.write(lv + ";0;10;" + health + ";1;" + coins + ";3;0;" + keys + ";0;0;0;60;10;2;");
        Collision.close();
        select(1);
        // Waiting for the key count as well ensures the written record, not an older game, was
        // loaded.
        until(() -> player() != null && HellsBellsCanvas.currentLevel == lv && !(Boolean) get(game, "transitioning") && player().keys == keys);
        skip();
        p = player();
    }

    static void skip() throws Exception {
        // Presses FIRE once per poll for as long as any dialog is open, so dialogs with several
        // pages get several presses.
        until(() -> {
            if (game.activeDialog != null)
                key(FIRE);
            return game.activeDialog == null;
        });
    }

    static int state() throws Exception {
        return (Integer) get(game, "menuState");
    }

    static int sel() throws Exception {
        return (Integer) get(game, "menuSelection");
    }

    static void enter(int t) throws Exception {
        near(t);
        hold(UP, () -> state() == t);
    }

    /** Puts the player before the door of that value and waits for it to appear. */
    static Enemy near(int t) throws Exception {
        // The last matching cell wins, and the player stands 4 px left of it with feet on its top.
        // If no cell matches, c stays {0,0}.
        byte[][] m = (byte[][]) get(game, "tileMap");
        int[] c = new int[2];
        for (int x = 0; x < m.length; x++)
            for (int y = 0; y < m[0].length; y++)
                if (m[x][y] == t)
                    c = new int[] {x * 20 - 4, y * 20 - 32};
        int[] at = c;
        Enemy[] d = {null};
        // Re-places the player after more than 2 px of drift and returns once a visible sprite of
        // type t exists.
        until(() -> {
            if (Math.abs(player().getX() - at[0]) > 2)
                player().setPosition(at[0], at[1]);
            for (Enemy e : (Enemy[]) get(game, "sprites"))
                if (e != null && e.type == t && !e.hidden)
                    d[0] = e;
            return d[0] != null;
        });
        return d[0];
    }

    /** Moves the choice (LEFT 0, RIGHT 2) and presses FIRE. */
    static void pick(int k) throws Exception {
        key(k);
        // LEFT must give selection 0, and any other key 2.
        until(() -> sel() == (k == LEFT ? 0 : 2));
        key(FIRE);
        until(() -> sel() == 1);
    }

    @Test
    public void potionShopOpensWithAKeyLeavesAndSells() throws Exception {
        load(1, 20, 50, 2);
        enter(20);
        // FIRE on the middle choice leaves the shop without spending coins or keys.
        key(FIRE);
        until(() -> state() == 0);
        assertEquals(20, p.coins);
        assertEquals(2, p.keys);
        enter(20);
        // LEFT buys 7 health (50 to 57) for 5 coins and a key.
        pick(LEFT);
        until(() -> state() == 0);
        assertEquals(57, p.health);
        assertEquals(15, p.coins);
        assertEquals(1, p.keys);
    }

    @Test
    public void pricesAndWhatEachBuys() throws Exception {
        load(1, 99, 50, 3);
        enter(20);
        // RIGHT buys 14 health (50 to 64) for 10 coins and a key.
        pick(RIGHT);
        assertEquals(64, p.health);
        assertEquals(89, p.coins);
        assertEquals(2, p.keys);
        load(10, 49, 50, 3);
        enter(21);
        // With only 49 coins, RIGHT leaves the shop open and changes nothing. LEFT then gives 5
        // gems for 25 coins and a key.
        pick(RIGHT);
        assertEquals(21, state());
        assertEquals(49, p.coins);
        assertEquals(10, p.gems);
        pick(LEFT);
        assertEquals(0, state());
        assertEquals(15, p.gems);
        assertEquals(24, p.coins);
        assertEquals(2, p.keys);
        load(14, 99, 50, 3);
        // Weapon 2 costs 80 coins: 99 becomes 19.
        weapon(2, 19);
    }

    /** Buys weapon slot w (LEFT 1, RIGHT 2): the icon changes, in its place. */
    void weapon(int w, int coins) throws Exception {
        int k = p.keys;
        enter(23);
        Object ip = get(game, "itemPanel");
        int x = (Integer) get(ip, "x"), y = (Integer) get(ip, "y");
        pick(w == 1 ? LEFT : RIGHT);
        assertEquals(0, state());
        assertEquals(coins, p.coins);
        assertEquals(k - 1, p.keys);
        assertEquals(w, p.shots.level);
        // Frame 3 + w is expected as the new icon, so 4 for slot 1 and 5 for slot 2.
        assertEquals(3 + w, ((java.util.Vector) get(ip, "frames")).lastElement());
        assertEquals(x, get(ip, "x"));
        assertEquals(y, get(ip, "y"));
    }

    @Test
    public void hiddenHintAndTollDoors() throws Exception {
        load(3, 99, 50, 3);
        Enemy d = near(25);
        // The hidden door must be frozen and one of the wall hints must be showing before it can
        // be entered.
        until(() -> d.frozen && java.util.Arrays.asList((String[]) get(game, "wallHints")).contains(get(game, "message")));
        enter(25);
        // RIGHT here trades 50 coins and a key for 10 gems.
        pick(RIGHT);
        assertEquals(20, p.gems);
        assertEquals(49, p.coins);
        assertEquals(2, p.keys);
        load(4, 99, 50, 3);
        enter(22);
        until(() -> game.activeDialog != null);
        assertTrue(String.join(" ", (String[]) get(game.activeDialog, "words")).contains("balzo"));
        key(FIRE);
        // The shop stays open while its dialog finishes. A further FIRE closes it at the cost of
        // one key (3 to 2).
        until(() -> game.activeDialog.finished);
        assertEquals(22, state());
        key(FIRE);
        until(() -> state() == 0);
        assertEquals(2, p.keys);
        // Weapon 1 costs 40 coins: 99 becomes 59.
        weapon(1, 59);
        enter(29);
        until(() -> game.activeDialog != null);
        key(FIRE);
        until(() -> game.activeDialog.finished);
        key(FIRE);
        // Door 29 sends the player back to one of levels 1 to 3.
        until(() -> (Integer) get(game, "previousLevel") < 4 && !(Boolean) get(game, "transitioning"));
        assertTrue(HellsBellsCanvas.currentLevel >= 1 && HellsBellsCanvas.currentLevel <= 3);
    }
}
