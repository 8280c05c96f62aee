/*
 * Keeps a single box in static fields and paints it on demand. openMenu, openPage and openBox all
 * go through place, which resets the image, title, lines and scroll, so opening one replaces
 * whatever was open. A page or box shows text that showText wraps to the box width and that
 * scrolls a line at a time. A menu shows rows of items around GameState.currentIndex. paint takes
 * its background and bar colours from the menu's colour table when there is one, and picks black
 * or white ink by contrast unless the caller's colour set supplies an ink.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the menus, the reading pages, the dialogs and the text boxes: one open at a time.
public final class Renderer {

    /**
     * Kept public so callers and tests can read the text currently shown; close clears both.
     */
    public static boolean hasText;
    public static String text;
    /**
     * Only openBox fills these, and close leaves them as they are.
     */
    public static int frameX, frameY, frameW, frameH, frameGap, frameFlags;

    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static boolean open, menu;
    private static Image image;
    private static String title;
    private static int[] colours;
    private static String[] lines = new String[0];
    /**
     * boxColour indexes the colour table modulo its length; a boxGap of 0 means neither fill nor
     * border.
     */
    private static int scroll, boxX, boxY, boxW, boxH, boxGap, boxColour;
    private static Image[] itemImages;
    private static String[] itemLabels;
    private static int[] itemStates;

    // A menu of count items.
    public static void openMenu(int count, Image img, String heading, int colour, int x, int y, int w, int h, int[] colourSet) {
        // openPage goes first because place resets menu to false and drops the items flag.
        openPage(img, heading, colour, x, y, w, h, colourSet);
        menu = true;
        itemImages = new Image[count];
        itemLabels = new String[count];
        itemStates = new int[count];
    }

    // A page with a title: showText puts its text in. A size of -1 fills the screen above the soft keys.
    public static void openPage(Image img, String heading, int colour, int x, int y, int w, int h, int[] colourSet) {
        // With x 4, y 10 and both sizes -1 on a 176 by 220 screen, the page is 168 wide and 196
        // high, leaving 14 pixels at the bottom for the soft key labels. A gap of 255 means a page
        // is always filled and framed.
        place(x, y, w < 0 ? GameMIDlet.screenWidth - 2 * x : w, h < 0 ? GameMIDlet.screenHeight - y - 14 : h, 255, colour, colourSet);
        image = img;
        title = heading;
    }

    // A box; where gap is 0 only its text is drawn. The frame fields keep it, to open it again after a pause.
    public static void openBox(int x, int y, int w, int h, int gap, int flags, int[] colourSet) {
        frameX = x;
        frameY = y;
        frameW = w;
        frameH = h;
        frameGap = gap;
        frameFlags = flags;
        place(x, y, w, h, gap, flags, colourSet);
    }

    private static void place(int x, int y, int w, int h, int gap, int colour, int[] colourSet) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        boxGap = gap;
        boxColour = colour;
        colours = colourSet;
        // Cleared here so a box shows no heading; openPage sets them again after calling place.
        image = null;
        title = null;
        menu = false;
        lines = new String[0];
        scroll = 0;
        open = true;
    }

    public static void setItem(int i, Image img, String label, int state) {
        itemImages[i] = img;
        itemLabels[i] = label;
        itemStates[i] = state;
    }

    public static void showText(String s) {
        text = s;
        hasText = s != null;
        // The wrap width of boxW - 8 matches the 4-pixel margins on each side that paint uses.
        lines = s == null ? new String[0] : wrapText(s, boxW - 8, font);
        scroll = 0;
    }

    // -1 and 1 scroll the text a line; 0 redraws (the menu marks GameState.currentIndex itself).
    public static void scroll(int move) {
        // Clamped to 0 through lines.length - visibleLines(): with 10 lines and 4 visible, scroll
        // stays within 0 to 6. When all lines fit, the min is negative and the max brings it back
        // to 0.
        scroll = Math.max(0, Math.min(scroll + move, lines.length - visibleLines()));
    }

    // True when the end of the text is in view: the callers then close the box or turn to the next text.
    public static boolean isAtEnd() {
        // Also true at once when the text fits in the box or when there is no text.
        return scroll + visibleLines() >= lines.length;
    }

    public static void close() {
        open = false;
        hasText = false;
        text = null;
    }

    private static int textTop() {
        int top = boxY + 4;
        if (image != null) {
            top += image.getHeight() + 2;
        }
        // Has to follow the same layout as paint: image height plus 2, then title font height plus
        // 4.
        return title == null ? top : top + titleFont.getHeight() + 4;
    }

    private static int visibleLines() {
        // At least one line even in a tiny box, so scroll and isAtEnd still make progress.
        return Math.max(1, (boxY + boxH - 4 - textTop()) / font.getHeight());
    }

    public static void paint(Graphics g) {
        if (!open) {
            return;
        }
        ScriptScreen script = GameMIDlet.getInstance().menu;
        int[] table = script == null ? null : script.getColourTable();
        // Falls back to fixed colours while the menu has not been built or has no table.
        int background = table == null ? 0x203040 : table[boxColour % table.length];
        int bar = table == null ? 0xC08020 : table[2];
        // A first entry of -1 in the caller's colour set asks for the contrast colour instead.
        int ink = colours != null && colours[0] != -1 ? colours[0] : contrast(background);
        // The clip cuts any text or rows that run past the box; ScreenManager resets it
        // afterwards.
        g.setClip(boxX, boxY, boxW, boxH);
        if (boxGap != 0) {
            g.setColor(background);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(ink);
            g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        }
        int centre = boxX + boxW / 2;
        int y = boxY + 4;
        if (image != null) {
            g.drawImage(image, centre, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + 2;
        }
        if (title != null) {
            g.setColor(ink);
            g.setFont(titleFont);
            g.drawString(title, centre, y, Graphics.TOP | Graphics.HCENTER);
        }
        y = textTop();
        g.setFont(font);
        if (menu) {
            int rowH = font.getHeight() + 4;
            int rows = Math.max(1, (boxY + boxH - 4 - y) / rowH);
            // Keeps the current row near the middle. With 10 items and 4 rows, index 6 gives first
            // 4, so rows 4 to 7 are drawn; index 1 gives 0; index 9 gives min(7, 6) = 6.
            int first = Math.max(0, Math.min(GameState.currentIndex - rows / 2, itemLabels.length - rows));
            for (int i = first; i < itemLabels.length && i < first + rows; i++, y += rowH) {
                // A null label is skipped, but the loop header still advances y, so it leaves an
                // empty row.
                if (itemLabels[i] == null) {
                    continue;
                }
                // Items with a non-zero state are drawn in grey.
                int colour = itemStates[i] != 0 ? 0x808080 : ink;
                if (i == GameState.currentIndex) {
                    g.setColor(bar);
                    g.fillRect(boxX + 4, y, boxW - 8, rowH);
                    // On the highlighted row the text colour is chosen to contrast with the bar.
                    colour = contrast(bar);
                }
                g.setColor(colour);
                if (itemImages[i] != null) {
                    g.drawImage(itemImages[i], boxX + 6, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(itemLabels[i], centre, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        g.setColor(ink);
        for (int i = scroll; i < lines.length && i < scroll + visibleLines(); i++, y += font.getHeight()) {
            g.drawString(lines[i], boxX + 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int contrast(int rgb) {
        // Brightness weighted 30/59/11, scaled by 100, so white gives 25500 and anything above
        // 12800 gets black ink. The fallback 0x203040 gives 32*30 + 48*59 + 64*11 = 4496, so its
        // ink is white.
        int light = ((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11;
        return light > 12800 ? 0x000000 : 0xFFFFFF;
    }

    // The lines of s no wider than width; the two characters \n break a line.
    public static String[] wrapText(String s, int width, Font f) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            // Searches for a backslash followed by n in the text itself, not for a newline
            // character.
            int end = s.indexOf("\\n", start);
            String paragraph = s.substring(start, end < 0 ? s.length() : end);
            String line = "";
            int at = 0;
            while (at < paragraph.length()) {
                int space = paragraph.indexOf(' ', at);
                String word = paragraph.substring(at, space < 0 ? paragraph.length() : space);
                at = space < 0 ? paragraph.length() : space + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than the width is still placed on a line of its own; words are
                // never split.
                if (line.length() > 0 && f.stringWidth(joined) > width) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            // Each paragraph adds at least one line, so two markers in a row yield an empty line
            // between them.
            result.addElement(line);
            if (end < 0) {
                break;
            }
            // Skips both characters of the marker.
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
