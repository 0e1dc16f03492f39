/*
 * Keeps a Hashtable from names to record ids in memory and mirrors it in record 1 of a named
 * record store, with each entry's bytes held in its own record. Each operation opens a fresh
 * RecordFile and closes it in a finally block. The constructor either initialises an empty store
 * or reads the index from record 1 and prunes mismatched records and names. A store whose index
 * cannot be parsed is wiped. The index is rewritten after additions and removals, while
 * overwriting an existing name rewrites only its data record.
 */
package data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import melreria.ByteData;

/**
 * A map from names to record ids in a RecordFile.
 *
 * All space in the record store is reclaimed. The index always
 * identifies all records in the file.
 */

class RecordMap {
    public RecordMap(String fileName) {
        this.storeName = fileName;
        RecordFile store = new RecordFile(storeName);
        try {
            if (store.isEmpty()) {
                // An empty store is rebuilt, so that its first record, which is the index, gets id
                // 1.
                store = rewrite(store);
            }
            else {
                readIndex(new ByteArrayInputStream(store.readRecord(1)),
                          store);
            }
        }
        catch (IOException ex) {
            // A truncated or malformed index record raises an IOException, and the store is wiped
            // and restarted empty.
            store = rewrite(store);
        }
        finally {
            // rewrite returns a file it has already closed, so this close does nothing in that
            // case.
            store.close();
        }
    }

    /**
     * Remove all items.
     */

    public void clear() {
        RecordFile store = new RecordFile(storeName);
        try {
            store = rewrite(store);
        }
        catch (RuntimeException ex) {
            /* Delete the store and start over. */
            store.delete();
        }
        finally {
            store.close();
        }
    }

    /**
     * Remove an object.
     */

    public void remove(String name) {
        if (!contains(name)) {
            return;
        }
        RecordFile store = new RecordFile(storeName);
        try {
            // The cast is reached only after contains confirmed the name is present.
            store.deleteRecord(((Integer)index.get(name)).intValue());
            index.remove(name);
        }
        finally {
            store.close();
            // The index is rewritten even if the record deletion threw.
            writeIndex();
        }
    }

    public void removePrefix(String prefix) {
        RecordFile store = new RecordFile(storeName);
        Enumeration en = index.keys();
        try {
            while (en.hasMoreElements()) {
                String name = (String)en.nextElement();
                // Matching uses startsWith, so an empty prefix matches every name.
                if (name.startsWith(prefix)) {
                    store.deleteRecord
                        (((Integer)index.get(name)).intValue());
                    index.remove(name);
                }
            }
        }
        finally {
            store.close();
            writeIndex();
        }
    }

    /* Delete the store and start over. */

    private RecordFile rewrite(RecordFile store) {
        // Deletes the whole record store, which removes all data records together with the index.
        store.delete();
        store = new RecordFile(storeName);
        /* Allocate record 1, which will hold the index */
        store.addRecord(" ".getBytes());
        store.close();

        // After a rewrite the "" entry is absent, so the index written next has a count of 0.
        index.clear();
        writeIndex();
        return store;
    }

    public boolean contains(String name) {
        return index.containsKey(name);
    }

    public ByteData get(String name) {
        // A name that is absent gives a null id and fails on intValue. Callers check contains
        // first.
        Integer id = (Integer)index.get(name);
        RecordFile store = new RecordFile(storeName);
        try {
            byte[] bytes = store.readRecord(id.intValue());
            return new ByteData(bytes, 0, bytes.length);
        }
        finally {
            store.close();
        }
    }

    public void put(String name, ByteData data) {
        // Only a new name changes the index. Overwriting an existing name keeps its id.
        boolean writeIndex = false;
        RecordFile store = new RecordFile(storeName);
        try {
            int fileId;
            if (contains(name)) {
                fileId = ((Integer)index.get(name)).intValue();
                store.setRecord(fileId, data.data, data.offset, data.length);
            }
            else {
                fileId = store.addRecord(data.data, 
                                         data.offset, 
                                         data.length);
                writeIndex = true;
            }
            // For an existing name this puts back the same id.
            index.put(name, new Integer(fileId));
        }
        finally {
            store.close();
            if (writeIndex) {
                writeIndex();
            }
        }
    }

    /**
     * <p>
     * Flush the persistent store.
     * </p>
     */

    public void flush() {
        writeIndex();
    }
    
    private void writeIndex() {
        RecordFile store = new RecordFile(storeName);
        try {
            ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream(index.size() * 32);
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: an int count, then for each entry a writeUTF name and an int id. Example:
            // {"a":2} takes 4 + (2 + 1) + 4 = 11 bytes.
            out.writeInt(index.size());

            Enumeration en = index.keys();
            while (en.hasMoreElements()) {
                String name = (String)en.nextElement();
                Integer id = (Integer)index.get(name);
                out.writeUTF(name);
                out.writeInt(id.intValue());
            }
            // Record 1 is always the index and is overwritten whole.
            store.setRecord(1, bytes.toByteArray());
        }
        catch (IOException ex) {
            store = rewrite(store);
        }
        finally {
            store.close();
        }
    }

    private void readIndex(InputStream bytes, RecordFile store)
            throws IOException {
        DataInputStream in = new DataInputStream(bytes);
        // The first int gives how many name and id pairs follow.
        int size = in.readInt();
        Hashtable reverse = new Hashtable(size);
        index = new Hashtable(size);
        for (int i = 0; i < size; i++) {
            String name = in.readUTF();
            Integer id = new Integer(in.readInt());
            index.put(name, id);
            reverse.put(id, name);
        }

        /* Add an item for the index itself. */

        reverse.put(new Integer(1), "");
        // The "" entry then stays in the index and is written out with it, so record 1 is never
        // pruned.
        index.put("", new Integer(1));
        
        // Deletes records that no name refers to, and drops names whose record is missing.
        store.prune(reverse, index);
    }

    private String storeName;
    /**
     * Package-visible, so FileBrowser can list its keys.
     */
    Hashtable index = new Hashtable();

    private final static boolean verbose = false;

    private static void trace(String message) {
    }

    private static void logError(Exception ex) {
    }
}
