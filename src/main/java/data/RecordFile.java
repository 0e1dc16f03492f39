/*
 * A thin wrapper around one MIDP RecordStore. It opens the store by name, creating it if absent,
 * and turns every RecordStoreException into a ClientException of TYPE_RECORD_STORE. RecordMap
 * opens one RecordFile per operation and closes it afterwards. delete closes the store, removes it
 * entirely, and clears the name. prune reconciles the store's records with an id-to-name table
 * taken from an index.
 */
package data;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import melreria.ClientException;

/**
 * Interface layer to javax.microedition.rms.RecordStore.
 */

class RecordFile {
    public RecordFile(String name) {
        this.name = name;
        try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
            // Every record store failure is wrapped as a Record Store error.
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    /**
     * Calling close again after a close does nothing.
     */
    public void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
        finally {
            // The reference is cleared even when closing fails, so a later close or delete will
            // not retry it.
            store = null;
        }
    }

    public void delete() {
        // name is cleared by delete, so this instance can delete its store only once.
        if (name == null) {
            return;
        }
        if (store != null) {
            close();
        }
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
        finally {
            name = null;
        }
    }

    public byte[] readRecord(int id) {
        try {
            byte[] bytes = store.getRecord(id);
            // MIDP getRecord returns null for a record with no data. An empty array keeps callers
            // free of null checks.
            return bytes == null ? new byte[0] : bytes;
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    public void deleteRecord(int id) {
        try {
            store.deleteRecord(id);
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    public int addRecord(byte[] bytes, int offset, int length) {
        try {
            // Returns the id that the RecordStore assigns to the new record.
            return store.addRecord(bytes, offset, length);
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    public int addRecord(byte[] bytes) {
        return addRecord(bytes, 0, bytes.length);
    }

    public void setRecord(int id, byte[] bytes, int offset, int length) {
        try {
            store.setRecord(id, bytes, offset, length);
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    public void setRecord(int id, byte[] bytes) {
        setRecord(id, bytes, 0, bytes.length);
    }

    public boolean isEmpty() {
        try {
            return store.getNumRecords() == 0;
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }

    /**
     * Delete all records not listed in the parameter.
     */

    void prune(Hashtable usedIds, Hashtable index) {
        try {
            // The enumeration uses no filter, no comparator, and no live tracking, so it visits
            // every record id present when it was created.
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            try {
                while (en.hasNextElement()) {
                    int id = en.nextRecordId();

                    // usedIds maps Integer ids to names. A record whose id is absent from it is
                    // deleted.
                    if (usedIds.get(new Integer(id)) == null) {
                        deleteRecord(id);
                    }
                    else {
                        // Matched ids are removed, which leaves only the ids that have no record.
                        usedIds.remove(new Integer(id));                                                 
                   }
                }

                /* Ids left over have no record; drop their names
                   from the index. */

                Enumeration ens = usedIds.elements();
                while (ens.hasMoreElements()) {
                    // Example: usedIds {1:"", 2:"a", 5:"b"} against records 1, 2 and 3 deletes
                    // record 3 and drops "b" from the index.
                    index.remove(ens.nextElement());
                }

            }
            finally {
                // The enumeration is released even when deletion throws.
                en.destroy();
            }
        }
        catch (RecordStoreException ex) {
            throw new ClientException(ClientException.TYPE_RECORD_STORE, ex);
        }
    }
    /**
     * File name.
     */

    private String name;
    
    /**
     * The open record store, or null when closed.
     */

    private RecordStore store;

    private final static boolean verbose = false;

    private static void trace(String message) {
    }

    private static void logError(Exception ex) {
    }

    
}
