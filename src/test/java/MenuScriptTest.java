/*
 * Drives a ScriptScreen built on the emulated game's canvas with simulated key presses and one
 * command. Each test then checks the page, the next action and the GameState values left behind.
 * GameState is static and shared between tests, so tests that set values put them back at the end.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

public class MenuScriptTest {

    private ScriptScreen menu;

    /**
     * Runs before each test, so every test starts at the page a fresh ScriptScreen shows after one
     * step.
     */
    @Before
    public void openMainMenu() {
        Ally ally = Emulator.game();
        menu = new ScriptScreen(ally.canvas);
        step();
    }

    // two frames: one acts on the key, the next builds the page it opened
    private void step() {
        for (int i = 0; i < 2; i++) {
            menu.applyTransition();
            menu.update(40, 0);
        }
    }

    /**
     * Key codes are passed as characters, since MIDP's numeric key codes equal the digit character
     * codes. Each press gets a full step, so the next press sees the page the last one opened.
     */
    private void key(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            menu.onKeyPressed(keyCode, 0);
            step();
        }
    }

    @Test
    public void newGameWithoutASaveStartsTheGame() {
        assertEquals(3, GameState.getPage());
        GameState.setValue(12, 1);
        // From page 3 a single press sets next action 1 and clears value 12, without a
        // confirmation page.
        key('5', 1);
        assertEquals(1, GameState.getNextAction());
        assertEquals(0, GameState.getValue(12));
        menu.closeScreen(2);
        step();
        assertEquals(0, GameState.getNextAction());
        assertEquals(3, GameState.getPage());
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        // With value 8 at 1, the same press first passes through pages 6 and 7.
        GameState.setValue(8, 1);
        key('5', 1);
        assertEquals(6, GameState.getPage());
        key('5', 1);
        assertEquals(7, GameState.getPage());
        key('5', 1);
        assertEquals(1, GameState.getNextAction());
        GameState.setValue(8, 0);
    }

    @Test
    public void optionsSwitchTheSoundAndTheLanguage() {
        // Two presses of '8' then '5' open page 8; each '6' there flips value 3 between 1 and 0.
        key('8', 2);
        key('5', 1);
        assertEquals(8, GameState.getPage());
        key('6', 1);
        assertEquals(1, GameState.getValue(3));
        key('6', 1);
        assertEquals(0, GameState.getValue(3));
        key('8', 1);
        key('5', 1);
        assertEquals(11, GameState.getPage());
        key('8', 1);
        key('5', 1);
        assertEquals(1, GameState.getValue(2));
        assertEquals(8, GameState.getPage());
        GameState.setValue(2, 0);
    }

    @Test
    public void theExitCommandEndsTheMidlet() {
        menu.onCommand(new Command("", Command.EXIT, 1));
        step();
        assertEquals(4, GameState.getNextAction());
    }
}
