package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.DisplayComponent;

import CyreNo.JAmain;

/** Starts the MIDlet headless as MicroEmulator does (each test class runs in a JVM of its own) and plays it with keys. */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SHOOT = -6, PAUSE = -7;
    /**
     * Shared by every test of a class; launch runs only while it is null.
     */
    static HellsBellsCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void launch() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CyreNo.JAmain"});
        until(() -> JAmain.display != null && JAmain.display.getCurrent() instanceof HellsBellsCanvas);
        game = (HellsBellsCanvas) JAmain.display.getCurrent();
    }

    /** Every test starts on the title menu, after the splash, with the first item highlighted. */
    @Before
    public void toTitle() throws Exception {
        if (game == null) {
            launch();
        } else if (!HellsBellsCanvas.paused || (Integer) get(game.menu, "menuMode") != 0) {
            until(() -> {
                // a text, shop or character select takes FIRE first; the pause key counts only while he stands
                if ((Boolean) get(HellsBellsCanvas.class, "inMenu") || game.activeDialog != null || (Integer) get(game, "menuState") > 0)
                    key(FIRE);
                else if (!HellsBellsCanvas.paused && player() != null && player().state < 7) {
                    display().keyPressed(PAUSE);
                    Thread.sleep(100);
                    display().keyReleased(PAUSE);
                }
                Thread.sleep(100);
                return HellsBellsCanvas.paused;
            });
            // Pause menu shown; its item 2 returns to the title.
            until(() -> (Integer) get(game.menu, "menuMode") == 1);
            select(2);
        }
        until(() -> {
            TitleMenu m = game.menu;
            // splashStart -1 means the splash is over.
            return m != null && m.splashStart == -1 && (Integer) get(m, "menuMode") == 0;
        });
        move(0);
    }

    /** Title menu, Inizia, the character (0 Michael, 1 Joe, 2 Celina), FIRE: level 1 loads; its intro is skipped. */
    static void newGame(int character) throws Exception {
        select(0);
        until(() -> (Boolean) get(HellsBellsCanvas.class, "inMenu"));
        // Each RIGHT steps one character further.
        for (int i = 0; i < character; i++)
            key(RIGHT);
        until(() -> (Integer) get(game, "selectedPlayer") == character);
        key(FIRE);
        until(() -> player() != null && !(Boolean) get(game, "transitioning") && game.activeDialog != null);
        key(FIRE);
        until(() -> game.activeDialog == null);
    }

    /** Saves a game at that level, as the game saves it, and resumes it with Continua. */
    static void startLevel(int level, int character) throws Exception {
        // The record store name and the semicolon fields must be the ones the game reads for
        // Continua; the 12th field follows the character (0, 1 or 4).
        Collision.open("HellsBell");
        Collision.write(level + ";" + character + ";25;99;1;13;3;0;0;0;0;" + new int[] {0, 1, 4}[character] + ";60;10;2;");
        // Closed again so the open count returns to where it was.
        Collision.close();
        select(1);
        until(() -> player() != null && HellsBellsCanvas.currentLevel == level && !(Boolean) get(game, "transitioning"));
        // A level may open with a dialog, which FIRE dismisses.
        if (game.activeDialog != null)
            key(FIRE);
        until(() -> game.activeDialog == null);
    }

    /** Puts the player standing on the first harmful cell of the collision layer. */
    static void onHarmfulGround() throws Exception {
        TiledLayer m = (TiledLayer) get(game, "mapLayer");
        int x = 0, y = 0;
        // Scans row by row; with no harmful cell, getCell is called past the last row and throws.
        while (m.getCell(x, y) != Collision.HARMFUL)
            if (++x == m.getColumns()) {
                x = 0;
                y++;
            }
        // For cell (8,5) this gives (154, 68).
        player().setPosition(x * 20 - 6, y * 20 - 32);
    }

    static Player player() throws Exception {
        return (Player) get(game, "player");
    }

    /** MicroEmulator's device alone, for the lcdui classes, without the MIDlet (text not antialiased). */
    static void device() {
        J2SEFontManager fm = new J2SEFontManager();
        EmulatorContext c = new EmulatorContext() {
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String s) { return null; }
            public boolean platformRequest(String u) { return false; }
        };
        J2SEDevice d = new J2SEDevice();
        d.init(c);
        DeviceFactory.setDevice(d);
        fm.setAntialiasing(false);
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

    /** Moves the highlight of the menu shown to an item. */
    static void move(int item) throws Exception {
        // One step at a time, waiting for the highlight, so no press lands before the menu has
        // seen the last.
        for (int i = (Integer) get(game.menu, "selectedIndex"); i != item; i += i < item ? 1 : -1) {
            int next = i < item ? i + 1 : i - 1;
            key(i < item ? DOWN : UP);
            until(() -> (Integer) get(game.menu, "selectedIndex") == next);
        }
    }

    /** Moves the highlight of the menu shown to an item and chooses it. */
    static void select(int item) throws Exception {
        move(item);
        key(FIRE);
    }

    static void until(Condition c) throws Exception {
        // Polls every 20 ms for up to 20 s, then fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for the game");
            Thread.sleep(20);
        }
    }

    /** A field of the game's objects, private or not (target: an object, or a class for static fields). */
    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, with null as the object.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField finds only the class's own fields, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }
}
