package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import CyreNo.JAmain;

/** Starts the MIDlet headless as MicroEmulator does (each test class runs in a JVM of its own) and plays it with keys. */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SHOOT = -6, PAUSE = -7;
    static HellsBellsCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void launch() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CyreNo.JAmain"});
        until(() -> JAmain.display != null && JAmain.display.getCurrent() instanceof HellsBellsCanvas);
        game = (HellsBellsCanvas) JAmain.display.getCurrent();
    }

    /** Every test starts on the title menu, after the splash. */
    @Before
    public void toTitle() throws Exception {
        if (game == null) {
            launch();
        } else if (!HellsBellsCanvas.paused || (Integer) get(game.menu, "menuMode") != 0) {
            if (!HellsBellsCanvas.paused)
                key(PAUSE);
            until(() -> (Integer) get(game.menu, "menuMode") == 1);
            select(2);
        }
        until(() -> game.menu != null && game.menu.splashStart == -1 && (Integer) get(game.menu, "menuMode") == 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(JAmain.me).getDisplayAccess();
    }

    /** Presses and releases a key through the emulator's event queue, as a player does. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, Condition c) throws Exception {
        display().keyPressed(code);
        try {
            until(c);
        } finally {
            display().keyReleased(code);
        }
    }

    /** Moves the highlight of the menu shown to an item and chooses it. */
    static void select(int item) throws Exception {
        while ((Integer) get(game.menu, "selectedIndex") < item)
            key(DOWN);
        until(() -> (Integer) get(game.menu, "selectedIndex") == item);
        key(FIRE);
    }

    static void until(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for the game");
            Thread.sleep(20);
        }
    }

    /** A field of the game's objects, private or not (target: an object, or a class for static fields). */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }
}
