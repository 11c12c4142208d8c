package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import org.junit.Test;

import CyreNo.JAmain;

public class MoveAndFightTest extends Play {

    static int cam() throws Exception {
        return (Integer) get(game, "cameraX");
    }

    // Job 9: UP jumps and lands, DOWN crouches, 3/1 hop right/left, RIGHT walks and the view follows, the spring jumps high, a wall stops him.
    @Test
    public void walkJumpCrouchHopAndStopAtAWall() throws Exception {
        startLevel(1, 0);
        Player p = player();
        // y 168 means standing on the ground: his feet at 200 are the top of row 10.
        until(() -> p.state == 0 && p.getY() == 168);
        hold(UP, () -> p.getY() < 168);
        until(() -> p.state == 0 && p.getY() == 168);
        hold(DOWN, () -> p.state == 6);
        // Key codes 51 and 49 are '3' and '1'. d is the expected direction of the hop: +1 for
        // right, -1 for left.
        for (int k : new int[] {51, 49}) {
            until(() -> p.state == 0);
            int x = p.getX(), d = k == 51 ? 1 : -1;
            hold(k, () -> p.isJumping() && (p.getX() - x) * d > 0);
        }
        until(() -> p.state == 0);
        assertEquals(0, cam());
        hold(RIGHT, () -> p.getX() > 120);
        // Once the view scrolls, the camera keeps the player 74 px from its left edge.
        until(() -> p.state == 0 && cam() == p.getX() - 74);
        put(find(37));
        // Standing on the 37 cell sets springJump, so UP must then carry him above y 60.
        until(() -> p.springJump && p.state == 0);
        hold(UP, () -> p.getY() < 60);
        // w is the index of the last column. He starts 100 px before its left edge.
        int w = ((TiledLayer) get(game, "mapLayer")).getColumns() - 1;
        p.setPosition(w * 20 - 100, 168);
        // t holds {last x, time x last changed}. Holding stops once x has stayed the same for 300
        // ms.
        long[] t = {0, 0};
        hold(RIGHT, () -> {
            long n = System.currentTimeMillis();
            if (p.getX() != t[0]) {
                t[0] = p.getX();
                t[1] = n;
            }
            return n - t[1] > 300;
        });
        // The wall stops him 22 px left of the last column. For example, 40 columns give w 39 and
        // x 758.
        assertEquals(w * 20 - 22, p.getX());
    }

    // Job 9: FIRE punches, the left soft key fires a shot, cut from his own sheet though another group has loaded another.
    @Test
    public void punchAndShoot() throws Exception {
        startLevel(1, 0);
        Player p = player();
        until(() -> p.state == 0);
        hold(FIRE, () -> p.state == 7);
        until(() -> p.state == 0);
        Vector s = (Vector) get(p.shots, "sprites");
        // Another group loading a different sheet must leave the player's shots on their own
        // 15-frame sheet.
        new SpriteGroup(JAmain.RES + "gfx/176/ab.png", 9);
        hold(SHOOT, () -> s.size() > 0);
        assertEquals(15, ((Sprite) s.elementAt(0)).getRawFrameCount());
    }

    // Job 10: the enemy spawns as the view reaches it, hits softer with more gems, and punched to death scores and leaves a drop.
    @Test
    public void enemyAppearsHitsDiesScoresAndDrops() throws Exception {
        startLevel(4, 0);
        int[] c = find(1);
        // Enemy type 1 must not exist until the view reaches its cell.
        assertNull(sprite(1));
        Player p = player();
        put(new int[] {c[0] + 2, c[1]});
        until(() -> sprite(1) != null);
        Enemy e = sprite(1);
        assertEquals(0, e.moveType);
        // A hit costs 2 health with 0 gems and 1 with 99 gems.
        p.setGems(0);
        int d0 = hit(p);
        p.setGems(99);
        int d1 = hit(p);
        assertEquals(2, d0);
        assertEquals(1, d1);
        int hc = p.score;
        p.setCoins(99);
        boolean punched = false;
        // Caps the whole fight at 20 s, so a fight that never ends fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!e.dead) {
            assertTrue(System.currentTimeMillis() < end);
            until(() -> p.state == 0 || e.dead);
            // Puts him 24 px from the enemy on the side he is facing from, so the punch can land.
            p.setPosition(e.getX() - 24 * p.facing, e.getY());
            int h = e.hp;
            hold(FIRE, () -> p.state == 7 || e.dead);
            until(() -> p.state != 7 || e.dead);
            // Passes once any single punch has taken 10 or more hp.
            punched |= h - e.hp >= 10;
        }
        assertTrue(punched);
        assertTrue(p.score >= hc + 100);
        // This is the cell under the centre of the 32 px enemy. It must end up holding one of the
        // drop values.
        int x = (e.getX() + 16) / 20, y = (e.getY() + 16) / 20;
        until(() -> Arrays.asList(30, 34, 35, 38, 40).contains((int) map()[x][y]));
    }

    static int hit(Player p) throws Exception {
        // Waits out invulnerability and state 9 so the next health loss is a fresh hit.
        until(() -> !p.invulnerable && p.state != 9);
        int h = p.health;
        until(() -> p.health < h);
        return h - p.health;
    }

    // Job 9: a fall of ten cells or more hurts (level 13's drop through a gap, 288 px: 2), so does harmful ground.
    @Test
    public void longFallAndHarmfulGroundHurt() throws Exception {
        startLevel(13, 0);
        Player p = player();
        // He drops from y 20 until his feet reach row 17 (340 px), and the fall costs 2 health: 99
        // becomes 97.
        p.setPosition(10 * 20 + 4, 20);
        until(() -> p.getY() + 32 == 17 * 20);
        until(() -> p.health < 99);
        assertEquals(97, p.health);
        onHarmfulGround();
        until(() -> p.health == 96);
    }
}
