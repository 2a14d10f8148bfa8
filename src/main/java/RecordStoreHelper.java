/*
 * Wraps one RMS record store that holds strings, each saved as a single record written with
 * writeUTF and read back with readUTF. openStore must run first, because the other instance
 * methods use the store it opens. Every store error is caught here, and callers get 0 or null
 * instead.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    private RecordStore store;
    private String name;

    /**
     * Returns the id the store assigns, or 0 if encoding or adding fails. RMS record ids start at
     * 1, so 0 can only mean failure.
     */
    public final int addRecord(final String record) {
        int recordId = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            out.writeUTF(record);
            byte[] b = bout.toByteArray();
            recordId = this.store.addRecord(b, 0, b.length);
        } catch (Exception e) {
        }
        return recordId;
    }

    public final void closeStore ( ) {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void deleteStore(final String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    public final int getRecordCount ( ) {
        int count = 0;
        try {
            count = this.store.getNumRecords();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns null when the id is missing or the bytes do not hold a writeUTF string.
     */
    public final String readRecord(final int recordId) {
        String record = null;
        byte[] b;
        try {
            b = this.store.getRecord(recordId);
            ByteArrayInputStream bin = new ByteArrayInputStream(b);
            DataInputStream in = new DataInputStream(bin);
            record = in.readUTF();
        } catch (Exception e) {
        }
        return record;
    }

    /**
     * Passing true creates the store if it does not exist yet.
     */
    public final void openStore(final String name) {
        this.name = name;
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
        } catch (Exception e) {
        }

    }
}
