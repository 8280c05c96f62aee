/*
 * Drives Ally directly through applyTransition, update and paintScreen, the calls GameMIDlet makes
 * each frame. The tests load every level, check how enemies react to a hit and to movement, and
 * follow the end-of-level messages, the challenge score and the ending. Private fields and methods
 * of Ally are reached through Emulator's reflection helpers, and toPlay treats screenMode 2 or 5
 * as having reached play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {

    /**
     * A single offscreen graphics, created on first use and shared by every frame of a test.
     */
    private Graphics screen;

    private static int mode(Ally ally) throws Exception {
        return Emulator.intField(ally, "screenMode");
    }

    private void frames(Ally ally, int count) {
        if (screen == null) {
            screen = Image.createImage(176, 220).getGraphics();
        }
        for (int i = 0; i < count; i++) {
            ally.applyTransition();
            ally.update(40, 0);
            ally.paintScreen(screen, false);
        }
    }

    // Frames until the level has loaded and its intro is over: play, or a story box.
    private void toPlay(Ally ally) throws Exception {
        frames(ally, 1);
        // At most 3000 frames, which is 120 s of game time at 40 ms a frame.
        for (int i = 0; i < 3000 && mode(ally) != 2 && mode(ally) != 5; i++) {
            frames(ally, 1);
        }
        assertTrue(mode(ally) == 2 || mode(ally) == 5);
    }

    /**
     * Two frames after the press and two after the release, so the updates see the key both held
     * and released.
     */
    private void fire(Ally ally) {
        ally.onKeyPressed('5', 0);
        frames(ally, 2);
        ally.onKeyReleased('5', 0);
        frames(ally, 2);
    }

    // A game started from the menu, as GameMIDlet leaves it after the intro.
    private static Ally game() {
        Ally ally = Emulator.game();
        // Builds the menu the way tick does after the intro, since Renderer.paint takes its
        // colours from it.
        ally.menu = new ScriptScreen(ally.canvas);
        ally.menu.update(40, 0);
        return ally;
    }

    private void call(Ally ally, String method) throws Exception {
        Emulator.call(ally, method, new Class[0], new Object[0]);
    }

    @Test
    public void everyLevelLoadsWithThePlayerAndDraws() throws Exception {
        Ally ally = game();
        for (int level = 0; level <= 14; level++) {
            GameState.setValue(11, 1);
            ally.stats[7] = level;
            ally.saveProgress();
            ally.enter();
            toPlay(ally);
            assertNotNull("level " + level, ally.entities[1]);
            // The expected levelKind is 2 for level 14, 1 for even levels 2 to 12, and 0
            // otherwise: level 4 gives 1, and levels 0 and 13 give 0.
            assertEquals(level == 14 ? 2 : level % 2 == 0 && level > 0 && level < 13 ? 1 : 0, ally.levelKind);
        }
        // Resets value 11 so later tests do not start with it set.
        GameState.setValue(11, 0);
    }

    // The message after a level (complete: 9, failed: 13), then the level that FIRE on it loads.
    private void endLevel(Ally ally, String how, int message) throws Exception {
        call(ally, how);
        frames(ally, 60);
        assertEquals(message, mode(ally));
        fire(ally);
        toPlay(ally);
    }

    // Level 1, in play: its enemies stand in entityIds.
    private Ally outpost() throws Exception {
        Ally ally = game();
        GameState.setValue(11, 1);
        ally.stats[7] = 1;
        ally.saveProgress();
        ally.enter();
        // Cleared right after enter, so only this enter sees value 11.
        GameState.setValue(11, 0);
        toPlay(ally);
        return ally;
    }

    private static int enemyId(Ally ally, int i) throws Exception {
        return ((int[]) Emulator.field(Ally.class, ally, "entityIds"))[i];
    }

    private static int[] enemy(Ally ally, int i) throws Exception {
        return ally.entities[enemyId(ally, i)];
    }

    @Test
    public void aHitAlertsTheVisibleEnemiesNearTheHitOneOnly() throws Exception {
        Ally ally = outpost();
        int[] hit = enemy(ally, 0), near = enemy(ally, 1), far = enemy(ally, 2);
        // near is put on the hit enemy's position and far 40000 away along entry 1; both get the
        // same bit in entry 5, so distance is the only difference between them.
        near[1] = hit[1];
        near[2] = hit[2];
        far[1] = hit[1] + 40000;
        near[5] |= 268435456;
        far[5] |= 268435456;
        Emulator.call(ally, "attackEntity", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE},
                new Object[]{new Integer(1), new Integer(enemyId(ally, 0)), new Integer(1), Boolean.TRUE});
        // The two expected masked values differ only in which enemy stood near the hit.
        assertEquals(917504, near[0] & 16711680);
        assertEquals(131072, far[0] & 16711680);
    }

    @Test
    public void aFastRoamingEnemyDoesNotSpeedUpTheOthers() throws Exception {
        Ally ally = outpost();
        for (int i = 0; i < 2; i++) {
            int[] u = enemy(ally, i);
            // Both enemies get the same bits in entry 0 and 5000 in the high half of entry 10; one
            // 40 ms update should take each to 4920, 80 less, whatever the other enemy does.
            u[0] = u[0] & -16711681 | 720896;
            u[10] = 5000 << 16;
        }
        Emulator.call(ally, "updateWorld", new Class[]{Integer.TYPE}, new Object[]{new Integer(40)});
        assertEquals(4920, enemy(ally, 0)[10] >> 16);
        assertEquals(4920, enemy(ally, 1)[10] >> 16);
    }

    @Test
    public void aCompletedLevelIsSavedAndTheNextLoadsADefeatRetriesIt() throws Exception {
        Ally ally = game();
        ally.enter();
        toPlay(ally);
        // Completing level 0 saves level 1 and sets value 8; the defeat that follows reloads level
        // 1 rather than moving on.
        endLevel(ally, "completeLevel", 9);
        assertEquals(1, ally.stats[7]);
        assertEquals(1, GameState.getValue(8));
        endLevel(ally, "showDefeat", 13);
        assertEquals(1, ally.stats[7]);
    }

    @Test
    public void theChallengeEndsOnTheScorePageAndKeepsTheBestScore() throws Exception {
        Ally ally = game();
        GameState.setValue(12, 1);
        ally.enter();
        GameState.setValue(12, 0);
        toPlay(ally);
        assertEquals(14, ally.stats[7]);
        java.lang.reflect.Field score = Ally.class.getDeclaredField("score");
        score.setAccessible(true);
        // The score is set to 450 and the timer to 1 ms; the real 600 ms sleep lets the timer run
        // out during the next frames.
        score.setInt(ally, 450);
        ally.timerMs = 1;
        Thread.sleep(600);
        frames(ally, 3);
        assertEquals(12, mode(ally));
        assertTrue(Renderer.text.indexOf("450") >= 0);
        // The best score is the first int of record store "e".
        assertEquals(450, GameState.loadRecord("e").readInt());
    }

    @Test
    public void finishingTheLastLevelShowsTheEndAndResetsTheSave() throws Exception {
        Ally ally = game();
        ally.enter();
        toPlay(ally);
        // Set after loading, so completing it finishes the last level.
        ally.stats[7] = 13;
        call(ally, "completeLevel");
        frames(ally, 60);
        fire(ally);
        frames(ally, 30);
        assertEquals(15, mode(ally));
        fire(ally);
        frames(ally, 60);
        assertEquals(1, GameState.getEntryState(10));
        // Reading -1 means the save store "s" now holds an empty record or none at all.
        assertEquals(-1, GameState.loadRecord("s").read());
    }
}
