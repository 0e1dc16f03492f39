/*
 * Abstract rectangle with a position, a size and a visible flag, used as the base for laid-out
 * items. Subclasses supply painting and the layout and enlarge hooks that Placeable requires.
 */
package html;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class Box implements Placeable {
    int left = 0;
    int top = 0;
    int width = 0;
    int height = 0;
    /**
     * Serves as the selection highlight flag: ItemGroup.setSelected sets it, and TextItem paints
     * an inverted background while it is true.
     */
    boolean visible = false;

    public Box() {}

    public Box(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }

    public void setPosition(int x, int y) {
        this.left = x;
        this.top = y;
    }

    /**
     * Half-open test: with left=10 and width=5, x from 10 to 14 hits and x=15 misses, so a zero
     * width or height never hits.
     */
    public boolean contains(int x, int y) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    public void refresh(Canvas parent) {}

    public int getLeft() { return left; }
    public int getTop() { return top; }
    public void setWidth(int w) { width = w; }
    public void setHeight(int h) { height = h; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public abstract void paint(Graphics g);
    public abstract void enlargeH(int v);
    public abstract void enlargeW(int v);
    public abstract void layoutH(int availableHeight);
    public abstract void layoutW(int availableWidth);
}
