/*
 * Vertically scrolling canvas that shows a banner Block and lets the user select and trigger item
 * groups. Content is built through the Screen2 methods: beginGroup, then addItem calls, then
 * layoutGroup, which measures the group and registers it. On key release, the selection moves
 * between groups, or the view pages when the neighbouring group is not fully visible, and FIRE
 * runs the selected action. A pointer press highlights the hit group and a release over it runs
 * its action, while a release outside any group pages the view.
 */
package html;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import melreria.ClientRegistry;
import melreria.Context;
import melreria.Screen2;

final class ScrollCanvas extends Canvas implements Screen2, CommandListener {

    public static final int DEFAULT_FLAGS = 0;
    public static final int DEFAULT_LIMIT = 0x1122ff;

    private static final int STATE_NONE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_SELECTED = 1;

    /** Pending key-pressed event. */
    private int pendingKey = Integer.MIN_VALUE;

    /** The vertical scroll offset. */
    private int scrollOffset = 0;

    /** The total height of all content. */
    private int contentHeight = 0;

    /** The available width for the content. */
    static int contentWidth;

    /** Indicates that redrawing of the whole display is needed, but was not yet done. */
    private volatile boolean dirty = false;

    /** Indicates that all items were already received. */
    private boolean complete = false;
    /** Indicates that the UI is no longer needed, including any processing. */
    private boolean stopped = false;

    /** Banner content. */
    public final Block banner = new Block(100, 0, getWidth() - 2, 0);
    
    /**
     * Group under the pointer at press time. It is null when the press missed every group, which
     * makes pointerReleased page the view instead of running an action.
     */
    private ItemGroup pressedGroup = null;
    /**
     * Index into groups of the key-selected group; it starts at 0, matching the group that
     * addGroup pre-selects on devices without pointer events.
     */
    private int selectedIndex = 0;
    /**
     * All Placeables in insertion order. Groups refer to them by startIndex and count, so removing
     * or inserting items would shift those ranges.
     */
    private Vector items = new Vector();
    private Vector groups = new Vector();

    /**
     * Stored as alternating entries, so element 2i is a Command and element 2i+1 is its action
     * name.
     */
    private Vector commandPairs = new Vector(5); // list of Command and String
    private Context commandHandler; // for actions associated with commands

    /**
     * Kept as the overlap when paging: each page moves by the canvas height minus one line.
     */
    static final int lineHeight = Font.getDefaultFont().getHeight();
    private int extraPadding;

    /**
     * Group being built between beginGroup and layoutGroup; layoutGroup dereferences it, so
     * beginGroup must come first.
     */
    private ItemGroup currentGroup = null;

    private static final boolean DEBUG_KEYS = false;
    private static final boolean DEBUG_LAYOUT = false;


    /**
     * contentWidth is static and is set from this canvas, leaving the two rightmost columns for
     * the scrollbar; ItemGroup.repaintArea reads it too.
     */
    public ScrollCanvas(Context commandHandler) {
        super();
        contentWidth = getWidth() - 2;
        setCommandListener(this);
        this.commandHandler = commandHandler;
    }

    // Screen2 methods:

    public boolean isRunning() {
        return !stopped;
    }

    public void finish() {
        complete = true;
    }

    public void show() {
        ClientRegistry.setCurrent(this);
    }

    public void hide() {
        stopped = true;
    }

    // Screen2 group methods

    public void addLabeledCommand(Command command, String label) {
        commandPairs.addElement(command);
        commandPairs.addElement(label);
        addCommand(command);
    }

    public void beginGroup(Runnable run) {
        // Records the current item count as the group's first index, so only items added
        // afterwards belong to it.
        currentGroup = new ItemGroup(items.size(), run);
    }

    public void layoutGroup() {
        // The group spans every item added since beginGroup; if none were added, reading the
        // element at startIndex throws.
        int n = items.size() - currentGroup.startIndex;
        Placeable first = (Placeable) items.elementAt(currentGroup.startIndex);
        Placeable last = (Placeable) items.elementAt(currentGroup.startIndex + n - 1);
        currentGroup.findBounds(n, items);
        addGroup(currentGroup);
    }

    // /Screen2 group methods

    // Screen2 items methods

    public void addItem(Block block, Placeable item) {
        // Each item goes both into the flat list that groups index and into the given block.
        items.addElement(item);
        block.addElement(item, this);
        updateContentHeight(item);
    }

    public Block attach(Block block) {
        block.addLineBreak(this);
        updateContentHeight(block);
        return block;
    }

    public void detach(Block block) {
        block.endLine(this);
    }

    // /Screen2 item methods

    private void updateContentHeight(Placeable item) {
        // Raises contentHeight to the banner's current height and never lowers it.
        int h = banner.getHeight();
        if (h > contentHeight) {
            contentHeight = h;
        }
    }

    // /Screen2 methods

    private void markDirty() {
        dirty = true;
    }

    void repaintItemRows(Placeable item) {
        // Skips items entirely above or below the viewport, otherwise clamps to the visible rows
        // and repaints full-width rows. For example, an item at 90..130 with offset 100 on a
        // 200-pixel canvas repaints rows 0..30.
        int top = item.getTop() - getScrollOffset();
        int bottom = (item.getTop() + item.getHeight()) - getScrollOffset();
        int height = getHeight();
        if (top >= height || bottom < 0) {
            return;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > height) {
            bottom = height;
        }
        repaint(0, top, getWidth() - 2, bottom - top);
    }

    /**
     * Uses the same clamping as repaintItemRows but limits the repaint to the item's own columns.
     */
    void repaintItem(Placeable item) {
        int top = item.getTop() - getScrollOffset();
        int bottom = (item.getTop() + item.getHeight()) - getScrollOffset();
        int height = getHeight();
        if (top >= height || bottom < 0) {
            return;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > height) {
            bottom = height;
        }
        repaint(item.getLeft(), top, item.getWidth(), bottom - top);
    }

    /**
     * Runs the per-item test only for groups overlapping the band from the scroll offset down by
     * the content height.
     */
    private boolean hitGroup(ItemGroup g, int x, int y) {
        if (g.getTop() < getScrollOffset() + getContentHeight()
            && g.getTop() + g.getHeight() > getScrollOffset()) {
            return g.hitTest(this, items, x, y);
        } else {
            logDebug("first false");
            return false;
        }
    }

    // Canvas methods

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    protected void keyReleased(int keyCode) {
        if (pendingKey != keyCode) {
            // Release of non-pending keys is filtered out.
            pendingKey = Integer.MIN_VALUE;
            return;
        }
        // Actions run on release rather than on press, so a press followed by the release of a
        // different key does nothing.
        switch (getGameAction(keyCode)) {
        case UP:
            moveUp();
            break;
        case DOWN:
            moveDown();
            break;
        case LEFT:
            moveLeft();
            break;
        case RIGHT:
            moveRight();
            break;

        case FIRE:
            activateSelected();
            break;

        default:
            break;
        }
        // Cleared after handling, so a second release without a new press is ignored.
        pendingKey = Integer.MIN_VALUE;
    }

    protected void moveLeft() {};
    protected void moveRight() {};

    /**
     * On pointer devices, the highlight is removed before the action runs; on key-only devices the
     * group stays highlighted.
     */
    protected void activateSelected() {
        if (groups.size() == 0) {
            return;
        }
        ItemGroup g = (ItemGroup) groups.elementAt(selectedIndex);
        if (hasPointerEvents()) {
            g.setSelected(this, items, false);
        }
        g.action.run();
    }

    // /Canvas methods

    public void pointerPressed(int x, int y) {
        // Pointer y is converted to content coordinates. The first matching group wins and is
        // highlighted, and its action waits for the release.
        for (int i = 0; i < groups.size(); i++) {
            ItemGroup g = (ItemGroup) groups.elementAt(i);
            if (g.hitTest(this, items, x, y + getScrollOffset())) {
                pressedGroup = g;
                g.setSelected(this, items, true);
                g.repaintArea(this, items);
                return;
            }
        }
    }

    /**
     * Toggles the highlight as the pointer leaves or re-enters the pressed group, repainting only
     * when the state changes.
     */
    public void pointerDragged(int x, int y) {
        ItemGroup g = pressedGroup;
        if (g == null) {
            return;
        }
        if (g.hitTest(this, items, x, y + getScrollOffset())) {
            if (!g.isFirstVisible(this, items)) {
                g.setSelected(this, items, true);
                g.repaintArea(this, items);
            }
        } else {
            if (g.isFirstVisible(this, items)) {
                g.setSelected(this, items, false);
                g.repaintArea(this, items);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        if (pressedGroup != null) {
            // The finally block clears pressedGroup even if the action throws, so a later release
            // is not attributed to this group.
            try {
                if (pressedGroup.hitTest(this, items, x, y + getScrollOffset())) {
                    pressedGroup.setSelected(this, items, false);
                    pressedGroup.repaintArea(this, items);
                    pressedGroup.action.run();
                }
            } finally {
                pressedGroup = null;
            }
        } else {
            // A release with no group pressed pages up for taps in the upper half and down for
            // taps in the lower half.
            if (y < getHeight() / 2) {
                pageUp();
            } else {
                pageDown();
            }
        }
    }

    private void pageDown() {
        logDebug("scrollDown()");
        markDirty();
        // Advances one screen minus a line of overlap. For example, offset 0, height 200 and
        // lineHeight 16 give 184, and nothing happens when 184 is at or beyond contentHeight.
        int targetOffset = getScrollOffset() + getHeight() - lineHeight;
        if (targetOffset >= getContentHeight()) {
            return;
        } else {
            setScrollOffset(Math.max(targetOffset, 0));
            repaint(0, 0, getWidth(), getHeight());
        }
    }

    private void pageUp() {
        markDirty();
        // Moves back by the same amount, clamped at 0.
        setScrollOffset(Math.max(getScrollOffset() - getHeight() + lineHeight, 0));
        repaint(0, 0, getWidth(), getHeight());
    }

    protected void moveDown() {
        final boolean didMove = selectNext();
        if (!didMove) {
            pageDown();
        }
    }

    private boolean selectNext() {
        if (groups.size() == 0) {
            return false;
        }
        if (!complete && selectedIndex == groups.size()) {
            // the last item is temporary, more items may be coming
            return false;
        }
        if (selectedIndex + 1 == groups.size()) {
            // the last (available) item is already selected
            return false;
        }
        final ItemGroup current = (ItemGroup) groups.elementAt(selectedIndex);
        final ItemGroup next = (ItemGroup) groups.elementAt(selectedIndex + 1);
        // The next group is selected only when its bottom edge is on screen. For example, with
        // offset 0 and height 200, a group spanning 180..220 fails, so moveDown pages down first
        // and a later press selects it.
        if (getScrollOffset() + getHeight() < next.getTop() + next.getHeight()) {
            return false;
        }
        selectedIndex++;
        switchSelection(current, next);
        return true;
    }

    protected void moveUp() {
        boolean didMove = selectPrevious(); 
        if (!didMove) {
            pageUp();
        }
    }

    private boolean selectPrevious() {
        if (selectedIndex == 0) {
            logDebug("currentlySelectedIndex == 0");
            // the first MenuItem is already selected
            return false;
        }
        final ItemGroup current = (ItemGroup) groups.elementAt(selectedIndex);
        final ItemGroup prev = (ItemGroup) groups.elementAt(selectedIndex - 1);
        // The previous group must start at or below the viewport top; otherwise moveUp pages up
        // instead.
        if (prev.getTop() < getScrollOffset()) {
            return false;
        }
        selectedIndex--;
        switchSelection(current, prev);
        return true;
    }

    /**
     * Both groups are repainted because the highlight of each one changed.
     */
    private void switchSelection(ItemGroup current, ItemGroup next) {
        current.setSelected(this, items, false);
        next.setSelected(this, items, true);
        current.repaintArea(this, items);
        next.repaintArea(this, items);
    }
    
    void addGroup(ItemGroup g) {
        // Key-only devices need an initial selection, so the first group registered is highlighted
        // to match selectedIndex 0.
        if (!hasPointerEvents() && groups.size() == 0) {
            g.setSelected(this, items, true);
        }
        this.groups.addElement(g);
    }

    protected void paint(Graphics g) {
        if (dirty) {
            dirty = false;
        }
        dirty = false;
        // Clears only the content columns and paints the scrollbar before translating, so the bar
        // stays fixed while the content shifts up by the offset.
        fillBackground(g, 0, 0, contentWidth, getHeight());
        paintScrollbar(g);
        g.translate(0, -scrollOffset);
        paintContent(g);
    }

    private void paintContent(Graphics g) {
        banner.paint(g);
    }

    private void paintClipArea(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        fillBackground(g, x, y, g.getClipWidth(), g.getClipHeight());
    }

    private void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
    }

    private void repaintNow() {
        // Repaints just the two-pixel scrollbar column and flushes it at once, since offset and
        // content height changes move the bar.
        repaint(contentWidth, 0, 2, getHeight());
        serviceRepaints();
    }

    /**
     * The thumb starts at offset*height/contentHeight and is height*height/contentHeight long. For
     * example, height 200, content 800 and offset 400 give 100 empty rows, 50 black rows, then 50
     * empty rows. A zero content height returns early to avoid dividing by zero.
     */
    private void paintScrollbar(Graphics g) {
        int contentHeight2 = getContentHeight();
        if (contentHeight2 == 0) {
            return;
        }
        int x = contentWidth;
        int scrollerHeight = getHeight();
        g.setColor(0xffffff);
        g.drawLine(x + 1, 0, x + 1, scrollerHeight);
        int y = 0;
        int emptyHeight = this.scrollOffset * scrollerHeight / contentHeight2;
        if (emptyHeight > 0) {
            g.drawLine(x, y, x, y + emptyHeight - 1);
            y += emptyHeight;
        }
        int activeHeight = (scrollerHeight * scrollerHeight) / contentHeight2;
        g.setColor(0x000000);
        if (activeHeight > 0) {
            g.drawLine(x, y, x, y + activeHeight - 1);
            y += activeHeight;
        }
        int emptyHeight2 = scrollerHeight - y;
        g.setColor(0xffffff);
        if (emptyHeight2 > 0) {
            g.drawLine(x, y, x, y + emptyHeight2 - 1);
        }
    }

    /**
     * Returns the vertical contentOffset of the display.
     */
    int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Sets the scrolling offset of this display.
     */
    private void setScrollOffset(int y) {
        this.scrollOffset = y;
        repaintNow();
    }

    /**
     * @return Returns the height of the page content in pixels.
     * @see #setContentHeight
     */
    private int getContentHeight() {
        return contentHeight;
    }

    /**
     * Set the content height.
     * @param h The contentHeight to set.
     */
    private void setContentHeight(int h) {
        contentHeight = h;
        repaintNow();
    }

    public void commandAction(Command c, Displayable dd) {
        // Compares commands by identity and passes the first match's label to the Context;
        // commands not in the list are ignored.
        for (int i = 0, n = commandPairs.size() / 2; i < n; i++) {
            Command command = (Command) commandPairs.elementAt(i * 2);
            if (command == c) {
                try {
                    commandHandler.runActions((String) commandPairs.elementAt(i * 2 + 1));
                } catch (RuntimeException e) {
                    throw e;
                }
                return;
            }
        }            
    }

    /**
     * A convenience method for performing clipping.
     */
    static boolean clipIntersects(Graphics g, int x, int y, int w, int h) {
        // True only for a positive-area overlap, so touching edges do not count; for example,
        // x=10, w=5 against a clip starting at x=15 gives false.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        return (x < cx + cw)
               && (y < cy + ch)
               && (x + w > cx)
               && (y + h > cy);
        }

    private static void logDebug(String msg) {}
}
