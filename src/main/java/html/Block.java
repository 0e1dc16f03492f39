/*
 * Lays out placeable items in rows that wrap at the block's width. An outer vertically stacking
 * Line holds one horizontal Line per row, and each added item goes into the last row or starts a
 * new row when it would overflow. Every added item, and a null entry for each forced break, is
 * recorded in elements so that layoutW can rebuild the rows from scratch at a new width. Painting
 * fills the block with a background color or tiles a background image, then paints the rows on
 * top.
 */
package html;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Stack of lines that wraps its items to the available width
class Block implements Placeable {
    
    /**
     * These values equal Line's vertical-left and horizontal-middle alignments, used for the outer
     * stack and for each row.
     */
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_MIDDLE = 2;
    
    //Widest item added so far
    private int maxWidth = 0;
    private int indent;
    /**
     * The block's own computed width, not the width its container offered.
     */
    private int availableWidth;
    private int widthPercent;
    private int fixedWidth;
	private int backgroundColor = 0xffffff;
	Image backgroundImage = null;
	/**
	 * Null marks a line break in elements, so layoutW can tell breaks apart from items.
	 */
	private static final Placeable NULL_ELEMENT = null;
	private Vector elements = new Vector();
    Line lines;
    /**
     * Only enlargeH sets this. While it is zero, the background image loop draws no tiles.
     */
    private int contentHeight = 0;

    public Block(int widthPercent, int fixedWidth,
            int availableWidth, int indent) {
               this.widthPercent = widthPercent;
               this.fixedWidth = fixedWidth;
               this.indent = indent;
               reset(0, 0, computeWidth(availableWidth));
    }
    
    /**
     * With a percent, the width comes from the space left after the indent, plus the fixed part:
     * available 240, indent 40, 50 percent and fixed 0 give 100. With -1, only the fixed width
     * counts.
     */
    private int computeWidth(int availableWidth) {
        if (widthPercent != -1) {
            return (availableWidth - indent) * widthPercent / 100 + fixedWidth;
        }
        else {
            return fixedWidth;
        }
    }
    
    public int getAvailableWidth() {
        return availableWidth;
    }
    
    private void reset(int x, int y, int width) {
        contentHeight = 0;
        availableWidth = width;
        lines = new Line(ALIGN_LEFT);
        // A vertical Line takes this as its width, which bounds the rows it holds.
        lines.layoutW(getAvailableWidth());
        lines.setPosition(x, y);
        //Add blank line at beginning
        lines.addBox(new Line(ALIGN_MIDDLE), null);
        // Replaced, not cleared, so layoutW can still walk the old Vector while new entries go
        // into this one.
        elements = new Vector();
        
    }
    
    public boolean isVisible() {
        return lines.isVisible();
    }
    
    public void setVisible(boolean visible) {
        lines.setVisible(visible);
    }
    
    public void setPosition(int x, int y) {
    	lines.setPosition(x, y);
    }
    
    /**
     * The last row is finished first, so its final size is known when the outer stack measures it
     * again.
     */
    public void flush(ScrollCanvas canvas) {
        ((Line)lines.getBox(lines.getBoxCount() - 1)).finishLine(canvas);    	
    	lines.finishLine(canvas);
    }
    
    public void layoutW(int availableWidth) {
        int newWidth = computeWidth(availableWidth);
        // An unchanged width skips the rebuild and keeps the existing positions.
        if (getWidth() == newWidth) {
            return;
        }
        //Rebuild the block, appending elements in order
        Vector savedElements = this.elements;
        // The position is read before reset so the rebuilt block stays where it was.
        reset(getLeft(), getTop(), newWidth);
        int elementCount = savedElements.size();
        for (int i = 0; i < elementCount; i++) {
            Placeable item = (Placeable)savedElements.elementAt(i);
            if (item == NULL_ELEMENT) {
                addLineBreak(null);
            }
            else {
                // Each item is measured again against the new width before it is placed. Breaks
                // are replayed with no canvas.
                item.layoutW(newWidth);
                appendElement(item);
            }
        }
    }
    
    public void layoutH(int availableHeight) {
    }
    
    public void enlargeW(int newWidth) {
        lines.enlargeW(newWidth);
    }
    
    public void enlargeH(int newHeight) {
        lines.enlargeH(newHeight);
    	// Keeps the larger of the content height and the requested height. paint uses it to centre
    	// the tiled background vertically.
    	contentHeight = Math.max(lines.getHeight(), newHeight);
    }
    
    public void adjustHeight(int flag) {
    }
    
    public int getLeft() {
        return lines.getLeft();
    }
    
    public int getTop() {
        return lines.getTop();
    }
    
    public int getHeight() {
        return lines.getHeight();
    }

    public int getWidth() {
        return lines.getWidth();
    }
    
    public boolean contains(int x, int y) {
        return lines.contains(x, y);
    }

    public void paint(Graphics g) {
    	if (!ScrollCanvas.clipIntersects(g, getLeft(), getTop(), 
                getWidth(), getHeight())) 
        {
            return;
        }
    	if (backgroundImage != null) {
            int imageWidth = backgroundImage.getWidth();
    		for (int i = 0; i < getWidth(); i += imageWidth) {
    			// Tiles start so that a band contentHeight high sits centred in the block: height
    			// 100 and contentHeight 60 start 20 below the top.
    			int startJ = this.getTop() + (this.getHeight() / 2) - (this.contentHeight / 2);
                int imageHeight = backgroundImage.getHeight();
    			for (int j = 0; j < this.contentHeight; j += imageHeight) {
                    g.drawImage(backgroundImage, this.getLeft() + i, startJ + j, Graphics.TOP | Graphics.LEFT);
    			}
    		}
    	}
    	else {
    		//at least paint background color
    		int color = g.getColor();
    		g.setColor(backgroundColor);
    		g.fillRect(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight());
    		// Restores the caller's drawing color so the rows then paint with their own colors.
    		g.setColor(color);
    	}
        lines.paint(g);
    }
    
    public void setImage(ImageBox background) {
    	// Only the decoded image is kept. A null image leaves the plain color fill in place.
    	backgroundImage = background.image;
    }
    
    private void appendElement(Placeable item) {
    	addElement(item, null);
    }
    
    void addElement(Placeable item, ScrollCanvas canvas) {
        elements.addElement(item);
        if (maxWidth < item.getWidth()) {
        	maxWidth = item.getWidth();
        }
        Line currentLine = (Line)lines.getBox(lines.getBoxCount() - 1);
        // An item is checked only once. If it overflows, the current row is finished and a new one
        // started, and the item goes there even if it is still wider than the block.
        if (currentLine.getWidth() + item.getWidth() > getAvailableWidth()) {
        	endLine(canvas);
        	addLine(canvas);
            currentLine = (Line)lines.getBox(lines.getBoxCount() - 1);
        }
        // A taller item grows the row, so the outer stack is finished again to measure that row's
        // new height and keep later rows below it.
        if (currentLine.getHeight() < item.getHeight()) {
        	currentLine.addBox(item, canvas);
        	lines.finishLine(canvas);
        }
        else {
        	currentLine.addBox(item, canvas);
        }
        checkState();
    }
    
    void addLineBreak(ScrollCanvas canvas) {
        endLine(canvas);
        addLine(canvas);
        // Recorded after the new row exists, so layoutW replays breaks in the same order as items.
        elements.addElement(NULL_ELEMENT);
    }
    
	private void addLine(ScrollCanvas canvas) {
		Line line = new Line(ALIGN_MIDDLE);
    	lines.addBox(line, canvas);
	}
    
    void endLine(ScrollCanvas canvas) {
        ((Line)lines.getBox(lines.getBoxCount() - 1)).finishLine(canvas);    	
    }
    
    private void checkState() {
    }
    
    private static void log(String message) {
        if (DEBUG) {
            System.out.println("<Group> " + message);
        }    	
    }

    private static void logElement(
        String prefix,
        Placeable item,
        String suffix) 
    {
        if (DEBUG) {
        System.out.println("<Group> " + prefix + item.getLeft() + ", " 
                + item.getTop() + ", " + item.getWidth() + ", " 
                + item.getHeight() + " " + suffix);
        }        
    }
    
    private static final boolean DEBUG = false;
    
}
