/*
 * Checks that progress and settings survive a new Ally or a reload, and that a store never written
 * reads as empty, using MicroEmulator's in-memory record stores.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class GameStateTest {

    @Test
    public void aSavedGameIsContinuedByTheNextStart() throws Exception {
        Ally first = Emulator.game();
        first.stats[7] = 3;
        first.saveProgress();

        Ally next = Emulator.game();
        assertEquals(3, next.stats[7]);
        // After a save at level 3, value 8 is 1 and entry 10 is shown; the save at level 0 below
        // gives the opposite.
        assertEquals(1, GameState.getValue(8));
        assertEquals(0, GameState.getEntryState(10));

        next.stats[7] = 0;
        next.saveProgress();
        Emulator.game();
        assertEquals(0, GameState.getValue(8));
        assertEquals(1, GameState.getEntryState(10));
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        Emulator.start();
        GameState.setValue(3, 1);
        GameState.setText(0, "Ann");
        GameState.saveSettings();
        GameState.setValue(3, 0);
        GameState.setText(0, null);

        GameState.loadSettings();
        assertEquals(1, GameState.getValue(3));
        assertEquals("Ann", GameState.getText(0));
        // Puts value 3 back to 0 and stores it, so later tests start with the same setting.
        GameState.setValue(3, 0);
        GameState.saveSettings();
    }

    @Test
    public void aStoreThatWasNeverWrittenReadsAsEmpty() throws Exception {
        Emulator.start();
        DataInputStream in = GameState.loadRecord("never");
        // A missing store gives an empty stream, so the first read returns -1.
        assertEquals(-1, in.read());
        GameState.beginRecord("never").writeInt(7);
        GameState.endRecord();
        assertEquals(7, GameState.loadRecord("never").readInt());
    }
}
