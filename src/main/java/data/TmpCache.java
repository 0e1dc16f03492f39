package data;

import melreria.ByteData;
import melreria.SourceFilter;

/**
 * A filter that puts data into the temporary cache of TmpSource.
 * The cache is cleared when the source is created or closed.
 */

public final class TmpCache implements SourceFilter {
    public TmpCache() {
    }

    public void close() {
    }
    
    public boolean canHandle(String storeId) {
        // Only names not yet present in the temporary store are accepted by this filter.
        return !TmpSource.store.contains(storeId);
    }

    public boolean process(String storeId, ByteData data) {
        try {
            TmpSource.store.put(storeId, data);
            return true;
        }
        catch (RuntimeException ex) {
            return false;
        }
    }

    private final static boolean verbose = false;

    private static void trace(String message) {
    }

    private static void logError(Exception ex) {
    }
}
