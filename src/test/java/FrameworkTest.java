/*
 * Runs an Ally through GameMIDlet.tick and paintFrame one frame at a time with a fixed 40 ms step
 * instead of the loop thread, pressing keys on its canvas. The tests check the intro, the switch
 * between menu and game, and the sound and exit settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameworkTest {

    /**
     * A running clock kept across run calls, so the time passed to tick keeps rising like the
     * thread's elapsed time.
     */
    private int now;

    private void run(Ally ally, int frames) {
        Image screen = Image.createImage(176, 220);
        for (int i = 0; i < frames; i++) {
            ally.tick(40, now += 40);
            ally.paintFrame(screen.getGraphics());
        }
    }

    private Ally toMenu() {
        Ally ally = Emulator.game();
        // 72 frames of 40 ms is 2880 ms of intro; the left soft key and two more frames then reach
        // the menu, as the first test checks.
        run(ally, 72);
        ally.canvas.keyPressed(-6);
        run(ally, 2);
        return ally;
    }

    @Test
    public void startShowsLoadingSplashAndIntroThenSkipOpensTheMenu() {
        Ally ally = Emulator.game();
        run(ally, 12);
        // After 12 frames the intro is still running, so no menu exists yet.
        assertNull(ally.menu);
        run(ally, 60);
        ally.canvas.keyPressed(-6);
        run(ally, 2);
        assertNotNull(ally.menu);
        assertSame(ally.menu, ally.current());
        assertEquals(3, GameState.getPage());
    }

    @Test
    public void theSoftKeyPausesToTheMenuAndResumeGoesOnWithTheSameGame() {
        Ally ally = toMenu();
        ally.canvas.keyPressed('5');
        run(ally, 400);
        assertSame(ally, ally.current());
        int[][] world = ally.entities;
        assertNotNull(world);

        ally.canvas.keyPressed(-7);
        run(ally, 3);
        assertSame(ally.menu, ally.current());
        assertEquals(0, GameState.getEntryState(8));

        ally.canvas.keyPressed('5');
        run(ally, 3);
        assertSame(ally, ally.current());
        assertSame(world, ally.entities);
    }

    @Test
    public void soundOffSilencesThePlayerAndExitEndsTheMidlet() throws Exception {
        Ally ally = toMenu();
        // On the next tick, value 3 changing to 1 makes applySound disable the player, and
        // changing back to 0 enables it.
        GameState.setValue(3, 1);
        run(ally, 1);
        assertFalse(((Boolean) Emulator.field(SoundPlayer.class, ally.sound, "enabled")).booleanValue());
        GameState.setValue(3, 0);
        run(ally, 1);
        assertTrue(((Boolean) Emulator.field(SoundPlayer.class, ally.sound, "enabled")).booleanValue());

        // After page 22 is loaded, two ticks are enough for the MIDlet to end and destroyApp to
        // clear running.
        ally.menu.loadPage(22);
        run(ally, 2);
        assertFalse(((Boolean) Emulator.field(GameMIDlet.class, ally, "running")).booleanValue());
    }
}
