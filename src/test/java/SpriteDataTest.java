import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteDataTest {

    private static final Class[] ROW = {Integer.TYPE, Boolean.TYPE, Boolean.TYPE};

    @Test
    public void everyRowDecodesPlainMirroredAndSepia() throws Exception {
        Ally ally = Emulator.game();
        Emulator.call(ally, "loadUnitData", new Class[0], new Object[0]);
        for (int row = 0; row < CodeTables.codeTable.length - 1; row++) {
            Emulator.call(ally, "spawnUnit", ROW, new Object[]{new Integer(row), Boolean.TRUE, Boolean.FALSE});
            for (int k = 0; k < ally.frameCount[row]; k++) {
                assertNotNull("row " + row + " frame " + k, ally.images[ally.frameBase[row] + k]);
                ally.tileFlags[ally.frameBase[row] + k] = 4;
            }
            Emulator.call(ally, "spawnUnit", ROW, new Object[]{new Integer(row), Boolean.FALSE, Boolean.FALSE});
            for (int k = 0; k < ally.frameCount[row]; k++) {
                assertNotNull("sepia row " + row + " frame " + k, ally.altImages[ally.frameBase[row] + k]);
            }
        }
    }

    @Test
    public void aLevelLoadsEveryFrameItMarksAndTheHudDraws() throws Exception {
        Ally ally = Emulator.game();
        ally.stop();
        for (int i = 0; i < 2000 && Emulator.intField(ally, "screenMode") == 1; i++) {
            ally.onPointerPressed(40, 0);
        }
        for (int i = 42; i < ally.tileFlags.length; i++) {
            assertEquals("frame " + i, 0, (ally.tileFlags[i] & 15) >= 3 ? 1 : 0);
            if ((ally.tileFlags[i] & 15) == 1) {
                assertNotNull("frame " + i, ally.images[i]);
            }
        }
        ally.drawHud(Image.createImage(176, 220).getGraphics());
    }
}
