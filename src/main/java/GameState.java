/*
 * Holds the settings and the menu state in static fields. The 32 integer values and the 4 optional
 * texts are kept in record store "c"; page, entry states, next action and current index live only
 * in memory. setValue and setText set the dirty flag, which GameMIDlet checks to decide when to
 * save; loadSettings and saveSettings clear it. loadRecord, together with the beginRecord and
 * endRecord pair, reads and writes the first record of any named store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The menu's state, the settings (values and texts, kept in record store "c") and the record helpers of the saves.
public final class GameState {

    public static int currentIndex;
    public static int[] savedIndices;
    public static boolean dirty;

    private static int[] values = new int[32];
    private static int[] entryStates = new int[32];
    private static String[] texts = new String[4];
    /**
     * nextAction is read by GameMIDlet.tick on every frame: 1 plays, 4 ends the MIDlet, anything
     * else shows the menu.
     */
    private static int page, nextAction;
    private static String storeName;
    /**
     * beginRecord keeps the name and buffer here until endRecord, so only one record can be in
     * progress; a second beginRecord replaces the first one's buffer.
     */
    private static ByteArrayOutputStream storeBytes;

    public static int getPage() {
        return page;
    }

    public static void setPage(int page) {
        GameState.page = page;
    }

    // Hidden state of menu entry n, read by getEntryState: 1 hides the entry.
    public static void setEntryState(int n, int value) {
        entryStates[n] = value;
    }

    public static int getEntryState(int n) {
        return entryStates[n];
    }

    public static int getValue(int n) {
        return values[n];
    }

    public static void setValue(int n, int value) {
        // Sets dirty only when the value changes, so storing 3 over 3 leaves the flag as it was;
        // this method never clears it.
        dirty |= values[n] != value;
        values[n] = value;
    }

    public static String getText(int n) {
        return texts[n];
    }

    public static void setText(int n, String text) {
        texts[n] = text;
        // Unlike setValue, this always sets dirty, even when the text is the same.
        dirty = true;
    }

    public static int getNextAction() {
        return nextAction;
    }

    public static void setNextAction(int action) {
        nextAction = action;
    }

    // The bytes of record store name; where there is none, a stream whose reads fail.
    public static DataInputStream loadRecord(String name) {
        byte[] data = new byte[0];
        try {
            // With false, a store that does not exist is not created; the exception leaves data as
            // an empty array.
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // getRecord returns null for a record with no data, which is also turned into an empty
        // stream.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    // A stream whose bytes endRecord() writes to record store name in place of what was there.
    public static DataOutputStream beginRecord(String name) {
        storeName = name;
        storeBytes = new ByteArrayOutputStream();
        return new DataOutputStream(storeBytes);
    }

    public static void endRecord() {
        if (storeBytes == null) {
            return;
        }
        try {
            byte[] data = storeBytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // A new store has no records, so addRecord creates record 1; otherwise record 1 is
            // overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Cleared even when the write failed, so a second endRecord without a beginRecord does
        // nothing.
        storeBytes = null;
    }

    public static void loadSettings() {
        DataInputStream in = loadRecord("c");
        try {
            // Reads in the order saveSettings writes: 32 ints, then a flag and an optional UTF
            // string per text. A short or missing record stops at the first failed read and leaves
            // the remaining entries as they were, which is zero and null on the first load.
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readBoolean() ? in.readUTF() : null;
            }
        } catch (Exception e) {
        }
        // Cleared even after a partial read, so the stored state is not rewritten until something
        // changes.
        dirty = false;
    }

    public static void saveSettings() {
        DataOutputStream out = beginRecord("c");
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < texts.length; i++) {
                // The flag lets null texts survive a save and load unchanged.
                out.writeBoolean(texts[i] != null);
                if (texts[i] != null) {
                    out.writeUTF(texts[i]);
                }
            }
        } catch (Exception e) {
        }
        // Called even if a write failed, which stores whatever bytes were written before the
        // failure.
        endRecord();
        dirty = false;
    }
}
