/*
 * Sizes and draws an image inside a line, or a red placeholder outline when the data held no
 * image; Html also uses it to decode a cell background that Block tiles. Width and height are
 * computed once from the requested sizes and the image. The enlarge calls leave them unchanged, so
 * an image does not stretch to its row.
 */
package html;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import melreria.ByteData;

//Image placed in a line, also used as a tiled block background
class ImageBox extends Box {
    
    /**
     * -1 in any of the three sizes means unspecified.
     */
    private int fixedWidth;
    private int percentWidth;
    private int fixedHeight;
    private int extraHeight;
    Image image = null;
    
    public ImageBox(
            int fixedWidth,
            int percentWidth,
            int fixedHeight,
            int availableWidth,
            ByteData rawData) {

        this.fixedWidth = fixedWidth;
        this.percentWidth = percentWidth;
        this.fixedHeight = fixedHeight;
        // Null data leaves image null, and paint then draws the placeholder outline.
        if (rawData.data != null) {
            image = Image.createImage(
                rawData.data, rawData.offset, rawData.length);
        }
        layoutW(availableWidth);
    }
    
    /**
     * Precedence is percent, then fixed width, then the image's width, then the whole available
     * width: 50 percent of 200 gives 100.
     */
    private int computeWidth(int availableWidth) {
        if (percentWidth != -1) {
            return availableWidth * percentWidth / 100;
        }
        else if (fixedWidth != -1) {
            return fixedWidth;
        }
        else if (image != null) {
            return image.getWidth();
        }
        else {
            //No width specified or implied by image, so take whole row
            return availableWidth;
        }
    }
    
    /**
     * Height has no percentage form. With neither a fixed height nor an image it is 0.
     */
    private int computeHeight() {
        if (fixedHeight != -1) {
            return fixedHeight;
        }
        else if (image != null) {
            return image.getHeight();
        }
        else {
            return 0;
        }
    }

    
    public void layoutW(int availableWidth) {
        width = computeWidth(availableWidth);
        height = computeHeight();
    }
    
    public void layoutH(int availableHeight) {
    }
    
    public void enlargeW(int rowWidth) {
        
    }
    
    public void enlargeH(int rowHeight) {
        
    }
    
    public void paint(Graphics g) {
        if (image == null) {
            g.setColor(0xaa0000);
            g.drawRect(left, top, width - 1, height - 1);
        }
        else {
            //Clip tiled image to requested size
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            // The clip is narrowed to the box, so the last tiles are cropped: a 16-pixel image in
            // a 40-wide box draws at 0, 16 and 32, and the last tile shows 8 pixels.
            g.clipRect(left, top, width, height);
                    
            int imageWidth = image.getWidth();
            for (int horizontal = 0; horizontal < width; horizontal += imageWidth) {
                int imageHeight = image.getHeight();
                for (int vertical = 0; vertical < height; vertical += imageHeight) {
                    g.drawImage(image, left + horizontal, top + vertical, 
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            // Restores the caller's clip so later items are not cut.
            g.setClip(oldX, oldY, oldWidth, oldHeight);
        }
        // A visible box gets a two-pixel border inside its bounds. drawRect covers width + 1
        // pixels, hence width - 1 and width - 3.
        if (visible) {
            g.setColor(0x1122ff);
            g.drawRect(left, top, width - 1, height - 1);
            //Create thicker margin
            g.drawRect(left + 1, top + 1, width - 3, height - 3);
        }
    }

    private static void logMessage(String message) {
        if (DEBUG) {
            System.out.println(message);
        }
    }

    private static void releaseResources() {
    }
    

    private static final boolean DEBUG = false;
}
