/*
 * Contract for anything that can be positioned, laid out, hit-tested and painted on the scrolling
 * canvas, using content coordinates before the scroll offset is applied.
 */
package html;

import javax.microedition.lcdui.Graphics;

interface Placeable {
    boolean isVisible();
    void setVisible(boolean visible);
    void setPosition(int x, int y);
    void layoutW(int widthParent);
    void layoutH(int heightParent);
    void enlargeW(int width);
    void enlargeH(int height);
    int getLeft();
    int getTop();
    int getWidth();
    int getHeight();
    boolean contains(int x, int y);
    void paint(Graphics g);
}
