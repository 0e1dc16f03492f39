/*
 * Exposes the persistent RecordMap named "pers" as a DataSource, through the static store field
 * that CacAction and FileBrowser also use. The first constructor call opens the map, close flushes
 * its index and drops it, and load returns null for names that are absent.
 */
package data;

import java.io.IOException;

import melreria.ByteData;
import melreria.DataSource;

/**
 * A persistent store of files. Files are managed by an internal
 * implementation of a record store.
 */

public final class CacSource implements DataSource {
    public CacSource() {
        // Later instances reuse the open map, so the index is read and pruned only once until
        // close.
        if (store == null) {
            store = new RecordMap("pers");
        }
    }
    
    public void close() {
        store.flush();
        // The store stays null after this until another CacSource is constructed.
        store = null;
    }

    public boolean isCacheable() {
        return false;
    }

    public ByteData load(String name) throws IOException {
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
