package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionTest {
    static TiledLayer map;

    @BeforeClass
    public static void init() {
        GameTest.device();
        // 10 x 8 cells of 20 px; the 640 x 20 image gives 32 tiles. Ground is row 5 (y 100 to
        // 119), harmful at column 8, blocks at (3,2), (2,4) and (4,4).
        map = new TiledLayer(10, 8, Image.createImage(640, 20), 20, 20);
        map.fillCells(0, 5, 10, 1, Collision.SOLID);
        map.setCell(8, 5, Collision.HARMFUL);
        map.setCell(3, 2, 1);
        map.setCell(2, 4, 1);
        map.setCell(4, 4, 1);
    }

    static Sprite at(int x, int y) {
        Sprite s = new Sprite(Image.createImage(32, 32));
        s.setPosition(x, y);
        return s;
    }

    // Bits around a 32x32 body narrowed by 10 px a side (ground it sank into is no wall): 1 above, 2 left, 4 below, 8 right, 0x20 harmful; snap lifts a sunk body, pushes one out of a wall.
    @Test
    public void checkTilesBitsAndSnap() {
        // Body x 60 to 71, y 68 to 99: the block at (2,4) touches x 59 on the left, and ground
        // lies below.
        assertEquals(2 | 4, Collision.checkTiles(map, at(50, 68), 10, false));
        // Body x 68 to 79: x 80 on the right is the block at (4,4).
        assertEquals(4 | 8, Collision.checkTiles(map, at(58, 68), 10, false));
        // Feet at 91 have empty row 4 below; y 59 above is the block at (3,2).
        assertEquals(1, Collision.checkTiles(map, at(50, 60), 10, false));
        assertEquals(4 | 0x20, Collision.checkTiles(map, at(150, 68), 10, false));
        // Sunk 10 px into the harmful cell, it still counts as ground below, not as a wall.
        assertEquals(4 | 0x20, Collision.checkTiles(map, at(150, 78), 10, false));
        // With no inset the body spans x 58 to 89, so both blocks count as walls.
        assertEquals(2 | 4 | 8, Collision.checkTiles(map, at(58, 68), 0, false));
        Sprite s = at(50, 78);
        Collision.checkTiles(map, s, 10, false);
        assertEquals(78, s.getY());
        // Snap lifts the 10 px sunk.
        assertTrue((Collision.checkTiles(map, s, 10, true) & 4) != 0);
        assertEquals(68, s.getY());
        s = at(62, 68);
        // The right edge at 83 is inside block column 4, so the body is pushed 4 px left; y is
        // unchanged.
        Collision.checkTiles(map, s, 10, true);
        assertEquals(58, s.getX());
        assertEquals(68, s.getY());
    }

    // A platform (40x10) raised by 10 px meets the player whose feet are on its top, not one beside it; getDirection's quadrants.
    @Test
    public void platformOffsetAndDirection() {
        Sprite plat = new Sprite(Image.createImage(40, 10));
        plat.setPosition(100, 100);
        // Raised, the platform spans y 90 to 99 and meets a body reaching y 99; x 150 lies past
        // its right edge at 139.
        assertTrue(Collision.collidesWithOffset(plat, at(104, 68), -10));
        assertFalse(Collision.collidesWithOffset(plat, at(150, 68), -10));
        assertEquals(100, plat.getY());
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {Collision.getDirection(0, 0, 5, 1), Collision.getDirection(0, 0, -5, 1),
                Collision.getDirection(0, 0, 1, 5), Collision.getDirection(0, 0, 1, -5)});
    }

    // Issue 8: "305" drawn from numeri.png (out of the pack) puts glyphs 3, 0, 5 side by side with their foot at y, nothing around.
    @Test
    public void drawTextPutsTheGlyphsSideBySide() {
        String p = "/JAgame2/res/gfx/176/";
        ImageLoader.setResourceClass(CollisionTest.class);
        ImageLoader.loadPak(p + "OUT.PAK");
        Collision.loadFont(p + "numeri.png");
        // 5-wide glyphs in a 50 x 7 strip; the mutable image starts white.
        Image f = ImageLoader.loadImage(p + "numeri.png", false), img = Image.createImage(19, 9);
        Collision.drawText(img.getGraphics(), "305", 2, 8);
        int[] a = new int[19 * 9], g = new int[50 * 7];
        img.getRGB(a, 0, 19, 0, 0, 19, 9);
        f.getRGB(g, 0, 50, 0, 0, 50, 7);
        int[] d = {3, 0, 5};
        for (int x = 0; x < 19; x++)
            for (int y = 0; y < 9; y++) {
                boolean in = x >= 2 && x < 17 && y >= 1 && y < 8;
                // Each pixel of the 15 x 7 block comes from glyph d at its column; everything else
                // stays white.
                int want = in ? g[(y - 1) * 50 + d[(x - 2) / 5] * 5 + (x - 2) % 5] : 0xFFFFFFFF;
                assertEquals(x + "," + y, want, a[y * 19 + x]);
            }
    }
}
