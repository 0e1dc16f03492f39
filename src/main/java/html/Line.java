/*
 * Positions child placeables one after another along one axis. TOP, MIDDLE and BOTTOM lines run
 * left to right and align children vertically, while LEFT, CENTER and RIGHT lines stack top to
 * bottom and align children horizontally. The line's length on its running axis grows like a
 * cursor with each child, and its extent across that axis is the largest child seen. A child
 * larger than that extent triggers a relayout of all children at the new size. lastAdvance lets
 * finishLine measure the last child again after it grows, without counting it twice.
 */
package html;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//Rectangular area to hold some small items like text and icons
//Not a Box
class Line implements Placeable {

    private static final int ALIGN_NONE = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_MIDDLE = 2;
    public static final int ALIGN_BOTTOM = 3;
    public static final int ALIGN_LEFT = 4;
    public static final int ALIGN_CENTER = 5;
    public static final int ALIGN_RIGHT = 6;
    private static final int ALIGN_UNSET = 7;
    
    Vector boxes;
    /**
     * Length along the running axis that the last child added to the cursor. It is subtracted
     * again before that child is measured anew.
     */
    private int lastAdvance = 0;
    
    /**
     * Only 1 to 6 are accepted. ALIGN_NONE and ALIGN_UNSET are the bounds for that check.
     */
    private final int align;
    private int originX = 0, originY = 0;
    private int lineHeight = 0;
    private int lineWidth = 0;
    
    Line(int align) {
        if (align <= ALIGN_NONE || align >= ALIGN_UNSET) {
            throw new IllegalArgumentException("Align: " + align);
        }
        this.align = align;
        // An empty line starts half a canvas line high if it runs horizontally, or wide if it
        // stacks vertically.
        resetLine(ScrollCanvas.lineHeight / 2);
    }
    
    /**
     * height is the extent across the axis; the running axis restarts at 0.
     */
    private void resetLine(int height) {
        //Start with empty line
        boxes = new Vector();
        if (isHorizontal()) {
            lineWidth = 0;
            lineHeight = height;
        }
        else {
            lineWidth = height;
            lineHeight = 0;
        }
        lastAdvance = 0;
        checkState();
    }
    
    public boolean isVisible() {
        return false;
    }
    
    public void setVisible(boolean visible) {
    }
    
    public void setPosition(int startX, int startY) {
        checkState();
        // Children move by the same offset: moving from (0, 0) to (10, 5) sends a child at (3, 2)
        // to (13, 7).
        int dx = startX - originX;
        int dy = startY - originY;
        originX = startX;
        originY = startY;
        int size = boxes.size();
        for (int i = 0; i < size; i++) {
            Placeable item = (Placeable)boxes.elementAt(i);
            item.setPosition(item.getLeft() + dx, item.getTop() + dy);
        }
        checkState();
    }
    
    public void layoutW(int availableWidth) {
        checkState();
        // On a horizontal line this sets the running width directly. A vertical line lays out its
        // children again at the new width.
        lineWidth = availableWidth;
        if (!isHorizontal()) {
            relayoutBoxes(availableWidth);
        }
        checkState();
    }

    public void layoutH(int availableHeight) {
        checkState();
        if (isHorizontal()) {
            relayoutBoxes(availableHeight);
        }
        checkState();
    }
    
    /**
     * Rebuilds from the saved children at a new cross-axis size. Each child is added again, so
     * each is enlarged and positioned again.
     */
    private void relayoutBoxes(int availableLength) {
        Vector currBoxes = boxes;
        resetLine(availableLength);
        int size = currBoxes.size();
        for (int i = 0; i < size; i++) {
            addBox((Placeable)currBoxes.elementAt(i), null); 
        }
    }

    public void enlargeW(int rowWidth) {
        // Only a vertical line grows in width, and only when the new width is larger. enlargeH is
        // the horizontal counterpart.
        if (!isHorizontal() && rowWidth > lineWidth) {
            layoutW(rowWidth);
        }
    }
    
    public void enlargeH(int rowHeight) {
        if (isHorizontal() && rowHeight > lineHeight) {
            layoutH(rowHeight);
        }
    }
    
    public int getLeft() {
        return originX;
    }
    public int getTop() {
        return originY;
    }
    
    public int getWidth() {
        return lineWidth;
    }
    
    public int getHeight() {
        return lineHeight;
    }
    
    public boolean contains(int x, int y) {
        return false;
    }

    public void paint(Graphics g) {
        // Skips all children when the line's area lies outside the clip.
        if (!ScrollCanvas.clipIntersects(g, getLeft(), getTop(), 
                getWidth(), getHeight())) 
        {
            return;
        }
        Vector currBoxes = boxes;
        int count = currBoxes.size();
        for (int i = 0; i < count; i++) {
            Placeable box = (Placeable)currBoxes.elementAt(i);
            box.paint(g);
        }
    }
    
    Placeable getBox(int index) {
        return (Placeable)boxes.elementAt(index);
    }
    
    int getBoxCount() {
        return boxes.size();
    }
    
    void addBox(Placeable box, ScrollCanvas canvas) {
        if (this.isHorizontal()) {
            log("horiz");
        }
        else {
            log("verti");
        }
        logBox("before 1", this, "");
        logBox("adding  ", box, "");
        // Measures the previous last child again first, in case it has changed since it was added.
        advanceCursor(canvas);
        logBox("before 2", this, "");
        // The new child is stretched across the line before it is placed, for example to the row's
        // height.
        if (isHorizontal()) {
            box.enlargeH(lineHeight);
        }
        else {
            box.enlargeW(lineWidth);
        }
        logBox("before 3", this, "");
        boxes.addElement(box);
        // Cleared so the next advance does not subtract the previous child's length from the
        // cursor.
        lastAdvance = 0;
        advanceCursor(canvas);
        logBox("before 4", this, "");
        logBox("added   ", box, "");
        checkState();
        log("add finished");
    }
    
    void finishLine(ScrollCanvas canvas) {
        advanceCursor(canvas); //get last box aligned
        checkState();
    }
    
    private void advanceCursor(ScrollCanvas canvas) {
        if (isHorizontal()) {
            // Undoes the last child's previous advance before measuring it again. A row 30 wide
            // whose last child grew from 10 to 14 drops to 20; the child is then placed at 20 and
            // the width becomes 34.
            lineWidth -= lastAdvance;
        }
        else {
            lineHeight -= lastAdvance;
        }
        lastAdvance = 0;
        if (boxes.size() == 0) {
            return;
        }
        Placeable lastBox = (Placeable)boxes.lastElement(); 
        //Simple flush of last element
        if (isHorizontal()) {
            // A child taller than the row forces a relayout at its height. That places every child
            // again, so nothing is left to advance here.
            if (lastBox.getHeight() > lineHeight) {
                 lineHeight = lastBox.getHeight();
                 layoutH(lastBox.getHeight());
                return;
            }
        }
        else {
            if (lastBox.getWidth() > lineWidth) {
                lineWidth = lastBox.getWidth();
                layoutW(lastBox.getWidth());
                return;
            }
        }
        // The child is placed at the current cursor, then the cursor moves past it.
        alignBox(lastBox);
        if (isHorizontal()) {
            lastAdvance = lastBox.getWidth();
            lineWidth += lastAdvance;
        }
        else {
            lastAdvance = lastBox.getHeight();
            lineHeight += lastAdvance;
        }
    }
    
    private void onBoxAdded(ScrollCanvas canvas, Placeable lastBox) {
    }
    
    private void alignBox(Placeable box) {
        switch (align) {
        case Line.ALIGN_TOP:
            box.setPosition(
                originX + lineWidth, 
                originY);
            break;
        // In a 20-high row, a 12-high child sits 4 below the top.
        case Line.ALIGN_MIDDLE:
            //Height allocated for line is greatest of them all
            box.setPosition(
                originX + lineWidth,
                originY + (lineHeight - box.getHeight()) / 2);
            break;
        case Line.ALIGN_BOTTOM:
            box.setPosition(
                            originX + lineWidth, 
                            originY + lineHeight - box.getHeight());
            break;
        // Vertical alignments place the child below what is stacked so far, at lineHeight.
        case Line.ALIGN_LEFT:
            box.setPosition(
                originX, 
                originY + lineHeight);
            break;
        // A 100-wide line centres a 60-wide child 20 from the left.
        case Line.ALIGN_CENTER:
            box.setPosition(
            	originX + (lineWidth - box.getWidth()) / 2, 
                originY + lineHeight);
            break;
        case Line.ALIGN_RIGHT:
            box.setPosition(
            	originX + lineWidth - box.getWidth(),
                originY + lineHeight);
            
            break;
        default: //Align none
            break;
        }
    }
    
    private boolean isHorizontal() {
        // Values 1 to 3 run left to right; 4 to 6 stack top to bottom.
        return align >= ALIGN_TOP && align <= ALIGN_BOTTOM;
    }

    private void checkState() {
    }
    
    private static void log(String message) {
        if (DEBUG) {
            System.out.println("<Line> " + message); 
        }
    }
    
    private static void logBox(
        String prefix,
        Placeable box,
        String suffix) 
    {
        if (DEBUG) {
            System.out.println("<Line> " + prefix + box.getLeft() + ", " 
                + box.getTop() + ", " + box.getWidth() + ", " 
                + box.getHeight() + " " + suffix);
        }
    }
    
    private static final boolean DEBUG = false;
    
}
