package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    static final String P = "/JAgame2/res/gfx/176/";

    @BeforeClass
    public static void init() {
        // Sets up the emulated device before any image is created.
        GameTest.device();
    }

    // Issue 4: a picture comes out of OUT.PAK by its name (whatever the folder), cached when kept; a missing one is null; a plain resource still loads.
    @Test
    public void imagesFromThePack() {
        ImageLoader.setResourceClass(PackTest.class);
        ImageLoader.loadPak(P + "OUT.PAK");
        // Passing true keeps the image in the cache, so the second call must return the same
        // object.
        Image a = ImageLoader.loadImage(P + "bar.png", true);
        assertEquals(176, a.getWidth());
        assertEquals(60, a.getHeight());
        assertSame(a, ImageLoader.loadImage(P + "bar.png", true));
        assertNull(ImageLoader.loadImage(P + "none.png", true));
        // This image is an ordinary resource outside the pack, 48x16.
        Image m = ImageLoader.loadImage("/CyreNo/res/gfx/176/mn.png", false);
        assertEquals(48, m.getWidth());
        assertEquals(16, m.getHeight());
        // Loading without keeping, by the pack path, returns a new object.
        assertNotSame(m, ImageLoader.loadImage(P + "mn.png", false));
        assertNotNull(ImageLoader.loadImage(P + "javart.png", false));
    }

    // Issue 5: the three layers of Map0 read from LEV.PAK have the sizes and values of src/main/pak/LEV/Map0.txt.
    @Test
    public void mapLayersFromThePack() throws Exception {
        Collision.setResourceClass(PackTest.class);
        Collision.loadPak(P + "LEV.PAK");
        // Layers are separated by blank lines, so there must be exactly three blocks.
        String[] t = new String(Files.readAllBytes(Paths.get("src/main/pak/LEV/Map0.txt"))).trim().split("\n\\s*\n");
        assertEquals(3, t.length);
        for (int l = 0; l < 3; l++) {
            String[] rows = t[l].trim().split("\n");
            byte[][] g = Collision.readLayer("Map0", l, (byte) 0);
            // The layer is indexed [x][y]: g.length is the number of columns and g[0].length the
            // number of rows.
            assertEquals(rows.length, g[0].length);
            for (int y = 0; y < rows.length; y++) {
                // Values are separated by one or more spaces. parseByte accepts negative values
                // such as -2.
                String[] v = rows[y].trim().split(" +");
                assertEquals(v.length, g.length);
                for (int x = 0; x < v.length; x++)
                    assertEquals(Byte.parseByte(v[x]), g[x][y]);
            }
        }
    }
}
