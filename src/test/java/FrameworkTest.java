import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameworkTest {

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
        run(ally, 72);
        ally.commandBar.keyPressed(-6);
        run(ally, 2);
        return ally;
    }

    @Test
    public void startShowsLoadingSplashAndIntroThenSkipOpensTheMenu() {
        Ally ally = Emulator.game();
        run(ally, 12);
        assertNull(ally.screenHost);
        run(ally, 60);
        ally.commandBar.keyPressed(-6);
        run(ally, 2);
        assertNotNull(ally.screenHost);
        assertSame(ally.screenHost, ally.current());
        assertEquals(3, GameState.getState());
    }

    @Test
    public void theSoftKeyPausesToTheMenuAndResumeGoesOnWithTheSameGame() {
        Ally ally = toMenu();
        ally.commandBar.keyPressed('5');
        run(ally, 400);
        assertSame(ally, ally.current());
        int[][] world = ally.entities;
        assertNotNull(world);

        ally.commandBar.keyPressed(-7);
        run(ally, 3);
        assertSame(ally.screenHost, ally.current());
        assertEquals(0, GameState.lookupFlag(8));

        ally.commandBar.keyPressed('5');
        run(ally, 3);
        assertSame(ally, ally.current());
        assertSame(world, ally.entities);
    }

    @Test
    public void soundOffSilencesThePlayerAndExitEndsTheMidlet() throws Exception {
        Ally ally = toMenu();
        GameState.setValue(3, 1);
        run(ally, 1);
        assertFalse(((Boolean) Emulator.field(SoundPlayer.class, ally.menuBar, "enabled")).booleanValue());
        GameState.setValue(3, 0);
        run(ally, 1);
        assertTrue(((Boolean) Emulator.field(SoundPlayer.class, ally.menuBar, "enabled")).booleanValue());

        ally.screenHost.loadLevel(22);
        run(ally, 2);
        assertFalse(((Boolean) Emulator.field(GameMIDlet.class, ally, "running")).booleanValue());
    }
}
