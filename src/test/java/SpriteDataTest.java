import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteDataTest {

    /**
     * Parameter types used to find loadSpriteFrames(int, boolean, boolean) when calling it through
     * Emulator.call.
     */
    private static final Class[] ROW = {Integer.TYPE, Boolean.TYPE, Boolean.TYPE};

    @Test
    public void everyRowDecodesPlainMirroredAndSepia() throws Exception {
        Ally ally = Emulator.game();
        Emulator.call(ally, "loadUnitData", new Class[0], new Object[0]);
        for (int row = 0; row < CodeTables.sprites.length - 1; row++) {
            Emulator.call(ally, "loadSpriteFrames", ROW, new Object[]{new Integer(row), Boolean.TRUE, Boolean.FALSE});
            for (int k = 0; k < ally.frameCount[row]; k++) {
                assertNotNull("row " + row + " frame " + k, ally.images[ally.frameBase[row] + k]);
                ally.frameFlags[ally.frameBase[row] + k] = 4;
            }
            Emulator.call(ally, "loadSpriteFrames", ROW, new Object[]{new Integer(row), Boolean.FALSE, Boolean.FALSE});
            for (int k = 0; k < ally.frameCount[row]; k++) {
                assertNotNull("sepia row " + row + " frame " + k, ally.sepiaImages[ally.frameBase[row] + k]);
            }
        }
    }

    @Test
    public void aLevelLoadsEveryFrameItMarksAndTheHudDraws() throws Exception {
        Ally ally = Emulator.game();
        ally.enter();
        // The cap of 2000 frames ends the loop even if screenMode never leaves 1.
        for (int i = 0; i < 2000 && Emulator.intField(ally, "screenMode") == 1; i++) {
            ally.update(40, 0);
        }
        // Only the low four bits of each flag count: none may be 3 or more, and every frame
        // flagged 1 must have an image.
        for (int i = 42; i < ally.frameFlags.length; i++) {
            assertEquals("frame " + i, 0, (ally.frameFlags[i] & 15) >= 3 ? 1 : 0);
            if ((ally.frameFlags[i] & 15) == 1) {
                assertNotNull("frame " + i, ally.images[i]);
            }
        }
        ally.drawHud(Image.createImage(176, 220).getGraphics());
    }

    /**
     * A PNG chunk is length, type, data, then a CRC32 of type and data; getValue() fits in 32
     * bits, so the int cast keeps all four bytes.
     */
    private static void chunk(DataOutputStream png, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        png.writeInt(data.length);
        png.writeBytes(type);
        png.write(data);
        png.writeInt((int) crc.getValue());
    }

    @Test
    public void aFourBitSpriteOfEvenWidthMirrors() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(out);
        png.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
        // Width 4, height 1, bit depth 4, colour type 3 (palette), then compression, filter and
        // interlace all 0.
        chunk(png, "IHDR", new byte[]{0, 0, 0, 4, 0, 0, 0, 1, 4, 3, 0, 0, 0});
        // Palette entries 0 to 3 are red, green, blue and white.
        chunk(png, "PLTE", new byte[]{-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1});
        // one stored deflate block: filter byte, then pixels 0 1 2 3; flipImageData writes the checksums
        chunk(png, "IDAT", new byte[]{120, 1, 1, 3, 0, -4, -1, 0, 0x01, 0x23, 0, 0, 0, 0});
        // The stored block's length is 3, little-endian, and NLEN 0xFFFC (-4, -1) is its ones'
        // complement.
        chunk(png, "IEND", new byte[0]);
        byte[] data = out.toByteArray();
        ((IsometricEngine) Emulator.field(Ally.class, Emulator.game(), "engine")).flipImageData(data, 5);
        // With 4-bit pixels, mirroring must swap the nibbles as well as the bytes: 0x01 0x23
        // becomes 0x32 0x10, which reads back as white, blue, green, red.
        int[] rgb = new int[4];
        Image.createImage(data, 0, data.length).getRGB(rgb, 0, 4, 0, 0, 4, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        assertEquals(0x00FF00, rgb[2] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[3] & 0xFFFFFF);
    }
}
