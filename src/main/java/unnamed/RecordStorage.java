/*
 * Static helper around one MIDP record store of seven slots, opened and closed around every access
 * so no handle stays open between calls. Slot n maps to record ID n + 1, because record IDs in a
 * new store start at 1. ensureRecords must run first, since load and save open the store without
 * creating it. load and save wrap the byte-level calls in streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private static RecordStore store;

    public static void ensureRecords() {
        try {
            // Opening without create throws when the store is missing, which leads to the branch
            // that creates it. An existing store is left unchanged.
            store = RecordStore.openRecordStore("HOD_RECORD", false);
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            try {
                store = RecordStore.openRecordStore("HOD_RECORD", true);

                // Seven empty records give IDs 1 to 7, so later setRecord calls replace existing
                // records rather than add new ones.
                for (int i = 0; i < 7; ++i) {
                    byte[] tmp = new byte[0];
                    store.addRecord(tmp, 0, tmp.length);
                }

                store.closeRecordStore();
                store = null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return;
    }

    public static void saveRecord(byte index, byte[] data) {
        if (data == null) return;
        try {
            store = RecordStore.openRecordStore("HOD_RECORD", false);
            // setRecord needs the record to exist, so index 6 (ID 7) is the highest slot that can
            // be written.
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            // On any failure the store is closed and nothing is saved; the caller is not told.
            closeStore();
            return;
        }
    }

    /** Closes a store left open by a failed access. */
    private static void closeStore() {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    public static byte[] loadRecord(byte index) {
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("HOD_RECORD", false);
            // getRecord returns null for a record with no data, so an empty slot looks the same as
            // a failure to callers.
            data = store.getRecord(index + 1);
            store.closeRecordStore();
            store = null;
            return data;
        } catch (Exception e) {
            closeStore();
            return null;
        }
    }

    public static ByteArrayInputStream load(byte index) {
        byte[] data = loadRecord(index);
        // A null from loadRecord, whether from failure or an empty slot, stays null rather than
        // becoming an empty stream.
        if (data == null) return null;
        return new ByteArrayInputStream(data);
    }

    public static void save(byte index, ByteArrayOutputStream baos) {
        if (baos == null) return;
        saveRecord(index, baos.toByteArray());
    }
}
