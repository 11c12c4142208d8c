/*
 * Drives the title, options, text and pause menus with simulated keys and checks the highlight
 * index, item labels, sound flags, text panels and the game-over path. idx and items read the
 * menu's fields. sync blocks until the display has run a callback queued with callSerially, which
 * MIDP orders after the key events already queued. frame waits for animToggle to flip, proving at
 * least one menu animation step ran.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import CyreNo.JAmain;

public class MenuTest extends GameTest {
    static int idx() throws Exception {
        return (Integer) get(game.menu, "selectedIndex");
    }

    static String[] items() throws Exception {
        return (String[]) get(game.menu, "menuItems");
    }

    static void sync() throws Exception {
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] d = {false};
        JAmain.display.callSerially(() -> d[0] = true);
        until(() -> d[0]);
    }

    static void frame() throws Exception {
        boolean a = game.menu.animToggle;
        until(() -> game.menu.animToggle != a);
    }

    /** Jobs 2, 5, 20: the highlight stops at both ends; Opzioni toggles music and effects, silences effects, Indietro returns. */
    @Test
    public void highlightStopsAtTheEndsAndOptionsToggleSound() throws Exception {
        // UP at index 0 must not move the highlight, so the following DOWN gives 1.
        key(UP);
        key(DOWN);
        until(() -> idx() == 1);
        // With six items (0 to 5), six DOWNs from 1 stop at 5, and one UP leaves 4. Two more UPs
        // reach 2, which is Opzioni.
        for (int i = 0; i < 6; i++)
            key(DOWN);
        key(UP);
        until(() -> idx() == 4);
        key(UP);
        key(UP);
        until(() -> idx() == 2);
        key(FIRE);
        until(() -> "Indietro".equals(items()[0]));
        // DOWN moves to the sound entry, and FIRE must turn music and effects off together.
        key(DOWN);
        key(FIRE);
        sync();
        assertFalse(EnemyListener.musicEnabled || EnemyListener.effectsEnabled);
        assertEquals("Suono OFF", items()[1]);
        // With effects off, a shot must not start an effect.
        game.soundPlayer.onShot();
        assertNull(game.soundPlayer.effect);
        key(FIRE);
        sync();
        assertTrue(EnemyListener.musicEnabled && EnemyListener.effectsEnabled);
        assertEquals("Suono ON", items()[1]);
        // UP returns to Indietro, and FIRE goes back to the title list, whose first item is
        // Inizia.
        key(UP);
        key(FIRE);
        until(() -> "Inizia".equals(items()[0]));
    }

    /** Jobs 3, 4: the credits rise and FIRE closes them; the help story stays up on other keys. */
    @Test
    public void creditsScrollAndCloseOnFireHelpStaysOnOtherKeys() throws Exception {
        // Index 4 is Crediti.
        select(4);
        until(() -> game.menu.textPanel != null);
        TextScroller t = game.menu.textPanel;
        assertTrue(Arrays.asList((String[]) get(t, "words")).contains("Ludostudio"));
        // The scroll offset must grow by more than 20 to count as rising.
        int s = (Integer) get(t, "scroll");
        until(() -> (Integer) get(t, "scroll") > s + 20);
        key(FIRE);
        until(() -> game.menu.textPanel == null);
        // Closing the credits keeps the highlight on 4. DOWN then goes to 5, Aiuto, and FIRE opens
        // the help text.
        assertEquals(4, idx());
        key(DOWN);
        key(FIRE);
        until(() -> game.menu.textPanel != null);
        TextScroller h = game.menu.textPanel;
        List<String> w = Arrays.asList((String[]) get(h, "words"));
        assertTrue(w.contains("STORIA]") && w.contains("[ISTRUZIONI]"));
        key(UP);
        key(LEFT);
        // sync and frame make sure UP and LEFT were handled and a frame was drawn. The same panel
        // and an unchanged index show those keys were ignored.
        sync();
        frame();
        assertSame(h, game.menu.textPanel);
        assertEquals(5, idx());
        key(FIRE);
        until(() -> game.menu.textPanel == null);
    }

    /** Job 18: # pauses and freezes the level, Continua resumes it as it was, the right soft key pauses, Esci leaves. */
    @Test
    public void pauseFreezesContinuaResumesEsciLeaves() throws Exception {
        newGame(0);
        Player p = player();
        // Key code 35 is the MIDP KEY_POUND, the # key.
        hold(RIGHT, () -> p.getX() > 70);
        until(() -> Player.stepIndex == 0);
        hold(35, () -> HellsBellsCanvas.paused);
        frame();
        // The position is taken after pausing and one frame. If it is unchanged 300 ms later, the
        // level is frozen.
        int x = p.getX(), y = p.getY();
        assertArrayEquals(new String[] {"Continua", "Opzioni", "Esci"}, items());
        Thread.sleep(300);
        assertEquals(x, p.getX());
        key(FIRE);
        until(() -> !HellsBellsCanvas.paused);
        assertSame(p, player());
        assertEquals(1, HellsBellsCanvas.currentLevel);
        // After resuming, x may shift by under 5 px, but y must match exactly.
        assertTrue(Math.abs(p.getX() - x) < 5 && p.getY() == y);
        until(() -> p.state < 7);
        hold(PAUSE, () -> HellsBellsCanvas.paused);
        toTitle();
        assertNull(player());
    }

    /** Job 17: a saved player with health 1 steps on harmful ground: GAME OVER shows, then the title. */
    @Test
    public void zeroHealthOnHarmfulGroundShowsGameOverThenTitle() throws Exception {
        // Writes a save record whose fourth field, 1, is the health asserted after Continua loads
        // it.
        Collision.open("HellsBell");
        Collision.write("2;0;25;1;1;13;3;0;0;0;0;0;60;10;2;");
        Collision.close();
        select(1);
        sync();
        assertEquals(1, player().health);
        onHarmfulGround();
        until(() -> "^:GAME OVER".equals(HellsBellsCanvas.levelMessage) && game.activeDialog != null);
        // After GAME OVER the game returns to the title menu with no player, so Inizia is first
        // again.
        until(() -> HellsBellsCanvas.paused && game.menu != null);
        assertNull(player());
        assertEquals("Inizia", items()[0]);
    }
}
