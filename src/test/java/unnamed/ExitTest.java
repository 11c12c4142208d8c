/*
 * Checks that the fourth title item stops the game thread and marks the MIDlet destroyed.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

import CyreNo.JAmain;

public class ExitTest extends GameTest {
    static boolean ended() throws Exception {
        // Reads MIDlet's private destroyed field by reflection.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return get(game, "gameThread") == null && f.getBoolean(JAmain.me);
    }

    /** Job 6: Esci ends the game loop and the MIDlet calls notifyDestroyed. */
    @Test
    public void esciEndsTheLoopAndDestroysTheMidlet() throws Exception {
        select(3);
        until(ExitTest::ended);
    }
}
