/*
 * A temporary counterpart of CacSource over a RecordMap named "temp", shared through the static
 * store field with TmpCache. The first constructor call wipes the store, and close wipes it again
 * and drops the reference, so entries last only from creation to close. load returns null for
 * names that are absent.
 */
package data;

import java.io.IOException;

import melreria.ByteData;
import melreria.DataSource;

/**
 * A temp. data source for a temp. cache of files.
 */

public final class TmpSource implements DataSource {
    public TmpSource() {
        if (store == null) {
            store = new RecordMap("temp");
            // The RecordMap constructor reloads records left from an earlier run, so they are
            // cleared here.
            store.clear();
        }
    }
    
    public void close() {
        // A repeated close does nothing once the store is null.
        if (store != null) {
            store.clear();
            store = null;
        }
    }
                              
    public boolean isCacheable() {
        return false;
    }

    public ByteData load(String name) throws IOException {
        // Checked first because RecordMap.get fails for names that are absent.
        if (store.contains(name)) {
            return store.get(name);
        }
        else {
            return null;
        }
    }

    static RecordMap store;

    private final static boolean verbose = false;

    private static void trace(String message) {
    }

    private static void logError(Exception ex) {
    }
}
