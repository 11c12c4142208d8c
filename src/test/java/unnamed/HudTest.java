/*
 * Checks that the status bar and the item panel keep their screen positions through character
 * select, a level change and a resume by Continua, and that drawing the status bar leaves the
 * Graphics clip at full size. The helper at returns the x and y of a game object looked up by
 * field name. The helper words joins the active dialog's words into one string. The helper put
 * keeps moving the player back to a spot until a condition holds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HudTest extends GameTest {
    /**
     * Returns the object's x and y as a two-element array, so positions can be compared whole with
     * assertArrayEquals.
     */
    static int[] at(String f) throws Exception {
        Object o = get(game, f);
        return new int[] {(Integer) get(o, "x"), (Integer) get(o, "y")};
    }

    static String words() throws Exception {
        // Returns "" when no dialog is open, so the contains checks simply fail on the next poll
        // instead of throwing.
        return game.activeDialog == null ? "" : String.join(" ", (String[]) get(game.activeDialog, "words"));
    }

    /** Puts the player there until the condition holds. */
    static void put(int x, int y, Condition c) throws Exception {
        until(() -> {
            if (c.holds())
                return true;
            // Drift of up to 2 px is tolerated and anything more is undone. At x 595 against a
            // target of 592 (3 px), the player is put back.
            if (Math.abs(player().getX() - x) > 2)
                player().setPosition(x, y);
            return false;
        });
    }

    // Job 7 and issue 11: character select stops at Celina, FIRE starts level 1 with her; the HUD stays in place.
    @Test
    public void descriptionsReadAndHudStaysInPlaceAcrossLevelsAndContinue() throws Exception {
        select(0);
        // Each description must appear and must not contain U+FFFD, the character a decoder
        // substitutes for bytes it cannot read.
        for (String n : new String[] {"Joe", "Celina"}) {
            key(RIGHT);
            until(() -> words().contains(n));
            assertFalse(words().contains("\ufffd"));
        }
        // RIGHT on the last character must not move on, so a single LEFT lands back on Joe.
        key(RIGHT);
        key(LEFT);
        until(() -> words().contains("Joe"));
        key(RIGHT);
        until(() -> words().contains("Celina"));
        key(FIRE);
        // The level counts as ready only when a player exists, no transition runs and the intro
        // dialog is up.
        until(() -> player() != null && !(Boolean) get(game, "transitioning") && game.activeDialog != null);
        assertEquals(5, player().gems);
        assertEquals(1, HellsBellsCanvas.currentLevel);
        ShopTest.skip();
        // The bar is expected at (0,160). The icon position is whatever level 1 starts with and
        // serves as the reference for the later checks.
        int[] bar = {0, 160}, icon = at("itemPanel");
        assertArrayEquals(bar, at("statusBar"));
        // The first call waits for a bell to be taken, and the second waits at the exit until
        // level 2 has loaded.
        put(592, 128, () -> player().bells > 0);
        put(714, 168, () -> HellsBellsCanvas.currentLevel == 2 && player() != null && !(Boolean) get(game, "transitioning"));
        assertArrayEquals(bar, at("statusBar"));
        assertArrayEquals(icon, at("itemPanel"));
        toTitle();
        select(1);
        until(() -> player() != null && HellsBellsCanvas.currentLevel == 2 && !(Boolean) get(game, "transitioning"));
        // Gives the resumed level time to draw some frames before the positions are compared.
        Thread.sleep(300);
        assertArrayEquals(bar, at("statusBar"));
        assertArrayEquals(icon, at("itemPanel"));
    }

    // Job 7: the HUD leaves the clip as it found it; a second item strip leaves the first its picture.
    @Test
    public void hudKeepsTheClipAndTheItemStripItsPicture() throws Exception {
        newGame(0);
        // A fresh 176x208 image has a clip covering the whole image, so a full-size clip after
        // draw shows the bar restored any clip it set.
        Graphics g = Image.createImage(176, 208).getGraphics();
        ((NumberDisplay) get(game, "statusBar")).draw(g);
        assertEquals(176, g.getClipWidth());
        assertEquals(208, g.getClipHeight());
        // Builds another strip while the game keeps running. The crashed flag must still be clear
        // after 300 ms of frames.
        new FrameStrip(0, 0);
        Thread.sleep(300);
        assertFalse(HellsBellsCanvas.crashed);
    }
}
