/*
 * Renders TextScroller into offscreen images and measures coloured pixels line by line to check
 * markup and wrapping. It also counts render calls to see when the scroller reports that it has
 * ended. lh is the line pitch span uses: font height plus 4.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.*;

public class TextScrollerTest {
    static Font font;
    static int lh;

    @BeforeClass
    public static void init() {
        GameTest.device();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lh = font.getHeight() + 4;
    }

    /* {min x, max x} of colour rgb on line l */
    static int[] span(Image img, int l, int rgb) {
        // r starts as {w,-1}, so a line without the colour returns a minimum greater than its
        // maximum. i % w is the pixel's column.
        int w = img.getWidth(), r[] = { w, -1 }, px[] = new int[w * lh];
        img.getRGB(px, 0, w, 0, l * lh, w, lh);
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xFFFFFF) == rgb) {
                r[0] = Math.min(r[0], i % w);
                r[1] = Math.max(r[1], i % w);
            }
        return r;
    }

    static Image show(String text, int w, int lines) {
        Image img = Image.createImage(w, lines * lh);
        TextScroller t = new TextScroller(text, 0, 0, w, lines * lh, 4, 0, font, 0x3300);
        TextScroller.advance(lines);
        assertFalse(t.render(img.getGraphics()));
        return img;
    }

    @Test
    public void markupAndWrapping() {
        // "|" starts a new line. The "^:" line must be centred, so the sum of its left and right
        // ends lies within 4 of 120. Text after "^a:" must be yellow and sit right of the white
        // "x".
        Image img = show("AAA|^:BB|x ^a:CC", 120, 3);
        int[] l0 = span(img, 0, 0xFFFFFF), l1 = span(img, 1, 0xFFFFFF);
        int[] l2 = span(img, 2, 0xFFFFFF), a = span(img, 2, 0xFFFF00);
        assertTrue(l0[0] <= 1 && l0[1] <= font.stringWidth("AAA"));
        assertTrue(l1[1] - l1[0] < font.stringWidth("BB") && Math.abs(l1[0] + l1[1] - 120) <= 4);
        assertTrue(l2[0] <= 1 && l2[1] < a[0] && a[1] - a[0] > 5 && a[1] - a[0] <= font.stringWidth("CC"));
        int w = font.stringWidth("aaaa bbbb") + 2;
        img = show("aaaa bbbb cccc", w, 2);
        assertTrue(span(img, 0, 0xFFFFFF)[1] > w - 6);
        int[] c = span(img, 1, 0xFFFFFF);
        assertTrue(c[0] <= 1 && c[1] <= font.stringWidth("cccc"));
    }

    @Test
    public void endsAfterTextOrFire() {
        Graphics g = Image.createImage(50, 20).getGraphics();
        TextScroller t = new TextScroller("A|B", 0, 0, 50, 20, 4, 4, font, 0x3300);
        // render reports false for 20 + 2*lh - 1 calls, true within 3 more, and true from then on.
        for (int i = 0; i < 20 + 2 * lh - 1; i++)
            assertFalse(t.render(g));
        int n = 0;
        while (!t.render(g))
            assertTrue(++n < 3);
        assertTrue(t.render(g));
        t = new TextScroller("A|B", 0, 0, 50, 20, 4, 4, font, 0x3300);
        // UP neither ends the text nor finishes it. FIRE finishes at once, a second FIRE clears
        // finished, and render still returns true.
        t.handleKey(Canvas.UP);
        assertFalse(t.render(g) || t.finished);
        t.handleKey(Canvas.FIRE);
        assertTrue(t.finished && t.render(g));
        t.handleKey(Canvas.FIRE);
        assertFalse(t.finished);
        assertTrue(t.render(g));
    }
}
