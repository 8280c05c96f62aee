/*
 * Checks text lookup and layout on a started emulator. It covers strings picked by the language in
 * GameState value 2, placeholder formatting, wrapping at explicit breaks and at a pixel width, and
 * scrolling a text box to its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextTest {

    @Test
    public void stringsFollowTheChosenLanguage() {
        Emulator.start();
        GameState.setValue(2, 0);
        assertEquals("Mission complete", ResourceLoader.getString(137));
        GameState.setValue(2, 1);
        assertEquals("Einsatz erfüllt", ResourceLoader.getString(137));
        assertEquals("Deutsch", ResourceLoader.getLanguageNames()[1]);
        GameState.setValue(2, 0);
        // The Java literal holds a backslash followed by n, not a newline, and the two arguments
        // fill the placeholders in order.
        assertEquals("Score: 12\\nBest score: 30", ResourceLoader.formatString(145, new String[]{"12", "30"}));
    }

    @Test
    public void wrapBreaksAtTheTwoCharactersAndAtTheWidth() {
        Emulator.start();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The break is the two characters backslash and n, so there are two lines even though a
        // width of 1000 fits everything.
        String[] lines = Renderer.wrapText("one two\\nthree", 1000, font);
        assertEquals(2, lines.length);
        assertEquals("one two", lines[0]);
        // With the width of exactly "aaaa bbbb", the first two words share a line and the third
        // wraps.
        lines = Renderer.wrapText("aaaa bbbb cccc", font.stringWidth("aaaa bbbb"), font);
        assertEquals("aaaa bbbb", lines[0]);
        assertEquals("cccc", lines[1]);
    }

    @Test
    public void aBoxScrollsToTheEndOfItsText() {
        Emulator.start();
        GameMIDlet.screenWidth = 176;
        Renderer.openBox(0, 0, 100, 40, 255, 0, new int[]{-1, -1, -1});
        // Eight short lines give more text than the box shows at once, so it does not start at its
        // end.
        Renderer.showText("a\\nb\\nc\\nd\\ne\\nf\\ng\\nh");
        assertTrue(Renderer.hasText);
        assertFalse(Renderer.isAtEnd());
        for (int i = 0; i < 10; i++) {
            Renderer.scroll(1);
        }
        assertTrue(Renderer.isAtEnd());
        Renderer.close();
        assertFalse(Renderer.hasText);
    }
}
