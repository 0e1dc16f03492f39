/*
 * Single-line text item whose size comes from its font at construction; layout and enlarge calls
 * leave that size unchanged. When its visible flag is set, it paints as selected: a box filled in
 * the text colour, with the text drawn over it in white.
 */
package html;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem extends Box {
    private String text;
    private Font font;
    private int color;
    private static final boolean DEBUG = false;

    public TextItem(String s, Font f, int color) {
        this.text = s;
        this.font = f;
        this.color = color;
        width = f.stringWidth(s);
        height = f.getHeight();
    }

    public void layoutW(int availableWidth) {}
    public void layoutH(int availableHeight) {}
    public void enlargeW(int v) {}
    public void enlargeH(int v) {}

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(color);
        if (visible) {
            g.fillRect(left, top, width, height);
            g.setColor(0xffffff);
        }
        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public String toString() { return "TC:\"" + text + '\"'; }
    private static void debugLine(String s) {}
}
