/*
 * Console logging helpers. print writes to standard output, and dumpStack prints the current call
 * stack by throwing and catching an exception. newThread wraps a Runnable in a thread that prints
 * any RuntimeException it throws before letting it propagate.
 */
package html;

/**
 * Quick-and-dirty logging and other debugging utils.
 */
final class Debug {
    public static final boolean ENABLED = true;

    private Debug() {}

    public static void print(String s) {
        System.out.println(s);
    }

    public static void dumpStack() {
        try {
            throw new RuntimeException();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static Thread newThread(Runnable r) {
        return new LoggingThread(r);
    }

    /**
     * Prints the item's top-left and bottom-right corners; for example, left 5, top 10, width 20
     * and height 8 print as (5,10) (25,18).
     */
    public static void logItem(String msg, Placeable item, String suffix) {
        print(msg + ' ' + item + " (" + item.getLeft() + ',' + item.getTop() + ") (" + (item.getLeft() + item.getWidth()) + ',' + (item.getTop() + item.getHeight()) + ") " + suffix);
    }
    
    private static class LoggingThread extends Thread {
        public LoggingThread(Runnable r) {
            super(r);
        }

        public void run() {
            try {
                super.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
