/*
 * Treats a run of consecutive Placeables in a shared Vector as one selectable unit with a Runnable
 * action. findBounds must run once the run is complete, before getTop, getHeight or repaintArea
 * are used, because those read the top-most and bottom-most items it picks. Selection sets each
 * member's visible flag, and hit testing and repainting are done against the owning ScrollCanvas.
 */
package html;

import java.util.Vector;

class ItemGroup {
    public int startIndex;
    public int count;
    private Placeable topItem;
    private Placeable bottomItem;
    public Runnable action;
    private static final boolean VERBOSE = false;

    public ItemGroup(int firstComponent, Runnable a) {
        startIndex = firstComponent;
        action = a;
    }

    /**
     * Scans indices startIndex to startIndex+n-1. On equal tops the earlier item stays, while on
     * equal bottom edges the later item wins because of <=. The element at startIndex is read
     * before the loop, so it must exist even when n is 0.
     */
    void findBounds(int n, Vector items) {
        count = n;
        topItem = (Placeable) items.elementAt(startIndex);
        bottomItem = topItem;
        for (int i = 0; i < n; i++) {
            Placeable item = (Placeable) items.elementAt(startIndex + i);
            logItemChange("checking", item, "");
            if (topItem.getTop() > item.getTop()) {
                logItemChange("", item, "chosen top");
                topItem = item;
            }
            if (bottomItem.getTop() + bottomItem.getHeight()
                <= item.getTop() + item.getHeight()) {
                logItemChange("", item, "chosen bottom");
                bottomItem = item;
            }
        }
    }

    public int getTop() {
        return topItem.getTop();
    }

    public int getHeight() {
        return (bottomItem.getTop() + bottomItem.getHeight()) - topItem.getTop();
    }

    void repaintArea(ScrollCanvas canvas, Vector items) {
        if (count == 0) {
            return;
        }
        // Converts content coordinates to screen rows by subtracting the scroll offset, then
        // clamps to the canvas. For example, a group spanning 300..340 at offset 280 on a
        // 200-pixel canvas repaints rows 20..60 across the full content width.
        int top = topItem.getTop() - canvas.getScrollOffset();
        int bottom = (bottomItem.getTop() + bottomItem.getHeight())
            - canvas.getScrollOffset();
        int height = canvas.getHeight();
        if (top < 0) {
            top = 0;
        }
        if (bottom > height) {
            bottom = height;
        }
        canvas.repaint(0, top, ScrollCanvas.contentWidth, bottom - top);
    }

    void setSelected(ScrollCanvas canvas, Vector items, boolean selected) {
        for (int i = startIndex, n = startIndex + count; i < n; i++) {
            Placeable item = (Placeable) items.elementAt(i);
            item.setVisible(selected);
        }
    }

    /**
     * Reads the first member's visible flag as the group's selection state, relying on setSelected
     * setting every member alike.
     */
    boolean isFirstVisible(ScrollCanvas canvas, Vector items) {
        return ((Placeable) items.elementAt(startIndex)).isVisible();
    }

    /**
     * x and y are content coordinates; callers add the scroll offset to the pointer's y first.
     */
    boolean hitTest(ScrollCanvas canvas, Vector items, int x, int y) {
        for (int i = startIndex, n = startIndex + count; i < n; i++) {
            Placeable item = (Placeable) items.elementAt(i);
            if (item.contains(x, y)) {
                log("inside component");
                return true;
            }
        }
        log("second false");
        return false;
    }

    private static void log(String s) {}
    private static void logItemChange(String msg, Placeable item, String suffix) {}
}
