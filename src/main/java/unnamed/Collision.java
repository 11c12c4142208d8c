/*
 * Static helpers for the game: parsing map layers from text files in a pack, testing a sprite
 * against a TiledLayer collision layer and against other sprites, keeping the saved game in one
 * record-store record, and drawing digits from an image strip. setResourceClass must run before
 * loadPak, and loadPak before readLayer. Each open needs a matching close, and read and write run
 * between them.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class Collision {

    // Values of the collision layer (map layer 1)
    public static final int SOLID = 1, HARMFUL = 2;

    private static Class resourceClass;
    private static Hashtable maps = new Hashtable();
    private static Image font;
    private static RecordStore store;
    /**
     * Only the open that takes this from 0 opens the store, and only the close that brings it back
     * to 0 closes it.
     */
    private static int openCount = 0;

    public static void setResourceClass(Class c) {
        resourceClass = c;
    }

    public static void loadPak(String path) {
        maps = ImageLoader.readPak(resourceClass, path);
    }

    // A map is a text of three layers, blank-line separated: one line of space-separated numbers a row.
    public static byte[][] readLayer(String map, int layer, byte levelType) {
        String text = new String((byte[]) maps.get(map + ".txt"));
        int start = 0;
        for (int l = 0; l < layer; l++)
            start = text.indexOf("\n\n", start) + 2;
        int end = text.indexOf("\n\n", start);
        if (end == -1)
            end = text.length();
        // The appended newline ends the last row, so that row's last number is stored and the row
        // is counted.
        String block = text.substring(start, end).trim() + "\n";
        int rows = 0, cols = 0;
        for (int i = 0; i < block.length(); i++) {
            if (block.charAt(i) == '\n')
                rows++;
            // Columns are counted on the first row only: "3 -1 0" starts three numbers.
            if (rows == 0 && block.charAt(i) > ' ' && (i == 0 || block.charAt(i - 1) == ' '))
                cols++;
        }
        byte[][] grid = new byte[cols][rows];
        int x = 0, y = 0, value = 0, sign = 1;
        boolean inNumber = false;
        for (int i = 0; i < block.length(); i++) {
            char c = block.charAt(i);
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                inNumber = true;
            } else if (inNumber) {
                grid[x++][y] = (byte) (sign * value);
                value = 0;
                sign = 1;
                inNumber = false;
            }
            if (c == '\n') {
                x = 0;
                y++;
            }
        }
        return grid;
    }

    public static void clearAll() {
        font = null;
    }

    private static int cell(TiledLayer map, int col, int row) {
        // Cells off the map read as empty, so callers can probe a neighbour past the edge without
        // a bounds check.
        if (col < 0 || row < 0 || col >= map.getColumns() || row >= map.getRows())
            return 0;
        return map.getCell(col, row);
    }

    // Bits of the cells around the sprite: 1 solid above, 2 wall left, 4 ground below, 8 wall right, 0x20 harmful ground.
    public static int checkTiles(TiledLayer map, Sprite s, int inset, boolean snap) {
        // Any non-zero cell is solid, and a harmful cell counts as solid too. With snap, each pass
        // makes at most one move, and pass 3 only recomputes the bounds.
        int tw = map.getCellWidth(), th = map.getCellHeight();
        int left = 0, right = 0, top = 0, bottom = 0, sideBottom = 0;
        for (int pass = 0; pass < 4; pass++) {
            left = s.getX() + inset;
            right = s.getX() + s.getWidth() - 1 - inset;
            if (right < left)
                left = right = s.getX() + s.getWidth() / 2;
            top = s.getY();
            bottom = top + s.getHeight() - 1;
            // the sides meet walls above the body's lowest cell height, so ground it sank into is no wall
            sideBottom = Math.max(top, bottom - (th - 2));
            if (!snap || pass == 3)
                break;
            int dx = 0;
            // The first row where exactly one side is solid pushes the body past that cell. At x
            // 62 with inset 10, right is 83 and lies in solid cell (4,4), so dx = 80 - 1 - 83 =
            // -4.
            for (int row = top / th; row <= sideBottom / th && dx == 0; row++) {
                boolean l = cell(map, left / tw, row) != 0, r = cell(map, right / tw, row) != 0;
                if (l && !r)
                    dx = (left / tw + 1) * tw - left;
                if (r && !l)
                    dx = right / tw * tw - 1 - right;
            }
            // This is how many pixels of the body sit in the cell row of its bottom, from 1 to th.
            // Bottom 109 with th 20 gives 10, and a lift of 10 stands the body on that row. A body
            // sunk deeper than th - 2 is not lifted.
            int sunk = bottom + 1 - bottom / th * th;
            if (dx != 0)
                s.move(dx, 0);
            else if (sunk <= th - 2 && (cell(map, left / tw, bottom / th) != 0 || cell(map, right / tw, bottom / th) != 0))
                s.move(0, -sunk);
            else if (cell(map, (left + right) / 2 / tw, top / th) != 0)
                s.move(0, (top / th + 1) * th - top);
            else
                pass = 2;
        }
        int bits = 0;
        for (int col = left / tw; col <= right / tw; col++) {
            // A body at the map top, or above it, has nothing above it.
            if (top > 0 && cell(map, col, (top - 1) / th) != 0)
                bits |= 1;
            int below = cell(map, col, (bottom + 1) / th);
            if (below != 0)
                bits |= 4;
            if (below == HARMFUL)
                bits |= 0x20;
        }
        for (int row = top / th; row <= sideBottom / th; row++) {
            if (cell(map, (left - 1) / tw, row) != 0)
                bits |= 2;
            if (cell(map, (right + 1) / tw, row) != 0)
                bits |= 8;
        }
        return bits;
    }

    // Whether the two collision rectangles meet.
    public static boolean collides(Sprite a, Sprite b, boolean pixelLevel) {
        return a.collidesWith(b, false);
    }

    // Whether b meets a moved by dy: b standing on a platform a.
    public static boolean collidesWithOffset(Sprite a, Sprite b, int dy) {
        // a is moved back after the test, so its position is unchanged.
        a.move(0, dy);
        boolean hit = a.collidesWith(b, false);
        a.move(0, -dy);
        return hit;
    }

    // The frame facing from the first point to the second: 0 right, 1 left, 2 down, 3 up.
    public static int getDirection(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0, dy = y1 - y0;
        // Ties go to the horizontal directions, and no movement at all gives 0. The point (1,-5)
        // gives 3.
        if (Math.abs(dx) >= Math.abs(dy))
            return dx >= 0 ? 0 : 1;
        return dy >= 0 ? 2 : 3;
    }

    // The saved game: one text record in the record store; open/close pairs may nest.
    public static void open(String name) {
        try {
            if (openCount++ == 0)
                store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    public static String read() {
        try {
            // The first enumerated record is the save. The result is null when the store is empty,
            // was never opened, or the read fails.
            if (store.getNumRecords() > 0)
                return new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
        } catch (Exception e) {
        }
        return null;
    }

    public static void write(String saved) {
        try {
            byte[] data = saved.getBytes();
            // This replaces that record, or adds the first one, so the store keeps a single
            // record. Failures are dropped.
            if (store.getNumRecords() > 0)
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public static void close() {
        try {
            if (--openCount == 0)
                store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void loadFont(String path) {
        // The font is not cached. A failed load leaves font null, and drawText then draws nothing.
        font = ImageLoader.loadImage(path, false);
    }

    // Draws the digits of text from the ten-glyph strip, side by side, their foot at y.
    public static void drawText(Graphics g, String text, int x, int y) {
        if (font == null || text == null)
            return;
        // Glyph d sits at d*w in the strip. Each character clips to its own cell and draws the
        // whole strip shifted left by d*w. With a 50-px strip, w is 5, so '3' drawn at x 2 puts
        // the strip at -13. A non-digit leaves its cell blank.
        int w = font.getWidth() / 10, h = font.getHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                g.setClip(x + i * w, y - h, w, h);
                g.drawImage(font, x + (i - digit) * w, y - h, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
