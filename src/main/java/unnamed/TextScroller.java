/*
 * Lays the markup out once, in the constructor, as words with an x offset, a line and a colour
 * index, wrapping at the box width. Each render draws the words that fall inside the box, shifted
 * up by scroll, and then adds pace to scroll. render returns true once the last line has risen
 * above the box or FIRE has been handled. The newest box is kept in last, for advance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* Text box rising through a rectangle. Markup: '|' new line, "^:" at the
 * start of a line centres it, "^a:"/"^b:"/"^c:" before a word colours it. */
public final class TextScroller {
    private static TextScroller last = null;
    private final int x, y, width, height, lineHeight, pace, lineCount;
    private final Font font;
    private final String[] words;
    /**
     * These arrays run in parallel, one entry per word, and wordColor indexes colors.
     */
    private final int[] wordX, wordLine, wordColor;
    /* Text, colour a, colour b, colour c. */
    private final int[] colors = { 0xFFFFFF, 0xFFFF00, 0xD75600, 0xFF8800 };
    /**
     * A background of -1 leaves the box unfilled. The shadow is drawn one pixel right and one
     * pixel down.
     */
    private int background, shadow = 0x000000;
    /* How far the text has risen, in quarter pixels. */
    private int scroll = 0;
    private boolean done = false;
    /**
     * True only when the last key was FIRE and the text was still running.
     */
    public boolean finished = false;

    public TextScroller(String text, int x, int y, int width, int height,
            int spacing, int pace, Font font, int background) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pace = pace;
        this.font = font;
        this.background = background;
        lineHeight = font.getHeight() + spacing;
        Vector w = new Vector(), wx = new Vector(), wl = new Vector(), wc = new Vector();
        int spaceWidth = font.charWidth(' ');
        int line = 0;
        int start = 0;
        // The <= keeps a trailing empty segment, so "A|" lays out two lines and the second is
        // blank.
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String src = text.substring(start, end);
            start = end + 1;
            boolean centred = src.startsWith("^:");
            if (centred) {
                src = src.substring(2);
            }
            int first = w.size();
            int cx = 0;
            int pos = 0;
            while (pos <= src.length()) {
                int sp = src.indexOf(' ', pos);
                if (sp < 0) {
                    sp = src.length();
                }
                String word = src.substring(pos, sp);
                pos = sp + 1;
                int color = 0;
                // "^b:Ciao" gives colour 2 and the word "Ciao". A bare "^a:" is left empty and
                // skipped, as are the empty words that doubled spaces produce.
                if (word.length() >= 3 && word.charAt(0) == '^' && word.charAt(2) == ':'
                        && word.charAt(1) >= 'a' && word.charAt(1) <= 'c') {
                    color = word.charAt(1) - 'a' + 1;
                    word = word.substring(3);
                }
                if (word.length() == 0) {
                    continue;
                }
                int ww = font.stringWidth(word);
                // The first word of a line never wraps, so a word wider than the box overflows it.
                // With width 100, cx 80, space 4 and a word of 20, the total is 104 > 100, so the
                // word starts a new line.
                if (cx > 0 && cx + spaceWidth + ww > width) {
                    if (centred) {
                        // cx still holds the width of the closed line, before the new word.
                        centre(wx, first, w.size(), cx);
                    }
                    first = w.size();
                    line++;
                    cx = 0;
                } else if (cx > 0) {
                    cx += spaceWidth;
                }
                w.addElement(word);
                wx.addElement(new Integer(cx));
                wl.addElement(new Integer(line));
                wc.addElement(new Integer(color));
                cx += ww;
            }
            if (centred) {
                centre(wx, first, w.size(), cx);
            }
            // Each segment ends a line, even an empty segment.
            line++;
        }
        lineCount = line;
        int n = w.size();
        words = new String[n];
        wordX = new int[n];
        wordLine = new int[n];
        wordColor = new int[n];
        for (int i = 0; i < n; i++) {
            words[i] = (String) w.elementAt(i);
            wordX[i] = ((Integer) wx.elementAt(i)).intValue();
            wordLine[i] = ((Integer) wl.elementAt(i)).intValue();
            wordColor[i] = ((Integer) wc.elementAt(i)).intValue();
        }
        last = this;
    }

    /* Shifts the words from..to-1 of a line lineWidth wide to the middle. */
    private void centre(Vector wx, int from, int to, int lineWidth) {
        // With width 100, a 60-px line shifts right by 20. A line wider than the box gets a
        // negative shift.
        int shift = (width - lineWidth) / 2;
        for (int i = from; i < to; i++) {
            wx.setElementAt(new Integer(((Integer) wx.elementAt(i)).intValue() + shift), i);
        }
    }

    public void setColors(int text, int colorA, int colorB, int colorC,
            int background, int shadow) {
        colors[0] = text;
        colors[1] = colorA;
        colors[2] = colorB;
        colors[3] = colorC;
        this.background = background;
        this.shadow = shadow;
    }

    /* Top of the first line, relative to the box top. */
    private int textTop() {
        // The text starts at the box bottom, so it enters from below. With pace 2, it rises one
        // pixel every two frames.
        return height - scroll / 4;
    }

    public boolean render(Graphics g) {
        // Once done, the box stays done and draws nothing more.
        if (done || textTop() + lineCount * lineHeight <= 0) {
            done = true;
            return true;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The box is intersected with the caller's clip, and that clip is restored afterwards.
        g.clipRect(x, y, width, height);
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        int top = y + textTop();
        for (int i = 0; i < words.length; i++) {
            int ly = top + wordLine[i] * lineHeight;
            if (ly + lineHeight <= y || ly >= y + height) {
                continue;
            }
            g.setColor(shadow);
            g.drawString(words[i], x + wordX[i] + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colors[wordColor[i]]);
            g.drawString(words[i], x + wordX[i], ly, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Scroll advances after drawing, so the first frame draws with textTop equal to height and
        // nothing shows yet.
        scroll += pace;
        return false;
    }

    public void handleKey(int gameAction) {
        // Any other key clears finished. FIRE on a box that is already done leaves finished false.
        finished = gameAction == Canvas.FIRE && !done;
        if (gameAction == Canvas.FIRE) {
            done = true;
        }
    }

    /* Brings the last box's text up so that 'lines' lines already show. */
    public static void advance(int lines) {
        if (last == null) {
            return;
        }
        // This is where the first line must sit for that many lines to show. Height 80, lineHeight
        // 12 and 2 lines give 56, so scroll becomes 96. The text only ever moves forward.
        int top = Math.max(0, last.height - lines * last.lineHeight);
        if (last.textTop() > top) {
            last.scroll = (last.height - top) * 4;
        }
    }
}
