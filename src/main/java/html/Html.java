/*
 * Builds a scrolling canvas from parsed HTML elements; each handler carries the current font and
 * color and the Block that text and images are appended to. Only registered tag names are
 * accepted, and lookupTag returns the registered String instance, so tags can be compared with ==.
 * The html element creates the ScrollCanvas and its Back or Exit command. Inline styles and
 * headings get child handlers that share the parent's block with a changed font, while table, col
 * and tr reuse the same handler to collect column widths. Each td gets a fresh handler with its
 * own Block, and when the cell ends that Block is appended to the table's block as one item.
 */
package html;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.ElementHandler;
import xml.parser.Attributes;

//Represents position in open tag hierarchy
//Block keeps track of current row
public final class Html implements ElementHandler {

    private final static String ROOT_TAG = "html";
    /**
     * Maps each supported tag to its own literal instance; any other name makes lookupTag throw.
     */
    private static Hashtable tags = new Hashtable();
    /**
     * Set only inside a table cell, to the table's handler. While it is null, text and images are
     * repainted as soon as they are added.
     */
    private Html parent = null;
    /**
     * Block that receives text and images; child style handlers share it by reference.
     */
    private Block box;
    /**
     * Column specs of the current table, filled by col and read in order by td.
     */
    private Vector columns = null;
    private int columnIndex = 0;
    /**
     * Sum of the fixed col widths. It is passed to each cell Block as indent, so percentages apply
     * only to the remaining width.
     */
    private int tableWidth = 0;
    private Font font;
    /**
     * Font style bits, which nested elements combine with the bold, italic or underline flags.
     */
    private int fontFace;
    private int fontColor;
    private int fontSize;


    static {
        registerTag("html");
        registerTag("head");
        registerTag("title");
        registerTag("body");
        registerTag("h1");
        registerTag("h2");
        registerTag("h3");
        registerTag("h4");
        registerTag("h5");
        registerTag("h6");
        registerTag("br");
        registerTag("a");
        registerTag("img");
        registerTag("p");
        registerTag("hr");
        registerTag("font");
        registerTag("table");
        registerTag("col");
        registerTag("tr");
        registerTag("td");
        registerTag("i");
        registerTag("b");
        registerTag("u");
    }

    public Html() {
    }
    
    public String getName() {
        return ROOT_TAG;
    }

    /**
     * Each child starts as a root handler with no block; the html element is what sets up a block.
     */
    public ElementHandler getChildHandler() {
        return new Html();
    }
    
    //Sets up basic BODY environment for top level
    private Html(boolean ignore) {
        this(Font.STYLE_PLAIN, 0, Font.SIZE_SMALL);
    }
    
    private Html(Html outer, int style, int color, int size) {
        this(style, color, size);
        // The block reference is copied, so a new block that the canvas later hands to this
        // handler does not reach the outer handler.
        this.box = outer.box;
        // Takes the outer handler's parent, not the outer handler itself, so nested styles inside
        // a cell still count as being in a cell.
        this.parent = outer.parent;
    }
    
    private Html(int style, int color, int size) {
        this.fontFace = style;
        this.fontColor = color;
        this.fontSize = size;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, fontFace, fontSize);
    }
    
    /**
     * Returns the number before a trailing percent sign, or -1 when the value is missing or not a
     * percentage: "30%" gives 30 and "50" gives -1.
     */
    private int parsePercent(String widthString) {
        if (widthString == null) {
            return -1;
        }
        if (!widthString.endsWith("%")) {
            return -1;
        }
        return Integer.parseInt(widthString.substring(0, widthString.length() - 1));
    }
    
    /**
     * Returns a fixed length, or 0 when the value is missing or a percentage: "50" gives 50 and
     * "30%" gives 0.
     */
    private int parseLength(String widthString) {
        if (widthString == null) {
            return 0;
        }
        if (widthString.endsWith("%")) {
            return 0;
        }
        return Integer.parseInt(widthString);
    }
    
    public void onStart(Context context, String name, Attributes atts) {
        name = lookupTag(name);
        ScrollCanvas canvas = (ScrollCanvas)context.getScreen();
        // name is the registered instance from lookupTag, so == matches these literals.
        if (name == "img") {
            try {
                String align = atts.getValue("align");
                String widthString = atts.getValue("width");
                int relativeWidth = parsePercent(widthString);
                // A missing width gives -1 in both values, so ImageBox falls back to the image's
                // own width. A percentage gives 0 for the fixed part and its number in
                // relativeWidth, which ImageBox prefers.
                int absoluteWidth = (widthString == null 
                        ? -1 : parseLength(widthString));
                String heightString = atts.getValue("height");
                int absoluteHeight = (heightString == null 
                        ? -1 : parseLength(heightString));
                    
                ByteData rawData = 
                        ClientRegistry.loadSource(atts.getValue("src"), false);
                
                // The image is sized against the current block's width.
                Placeable item = new ImageBox(
                        absoluteWidth, 
                        relativeWidth, 
                        absoluteHeight, 
                        box.getAvailableWidth(), 
                        rawData);
                appendElement(canvas, item);
                if (parent == null) {
                 // Not a cell in a table,
                 // repaint here instead of in onEnd
                 canvas.repaintItem(box.lines.getBox(box.lines.getBoxCount() - 1));
                }
            }
            catch (IOException badImage) {
                throw new ClientException(ClientException.TYPE_IO, badImage);
            }
        }
        else if (name == "h1") {
        	startNewLine(canvas);
        }
        else if (name == "h2") {
        	startNewLine(canvas);
        }
        else if (name == "h3") {
        	startNewLine(canvas);
        }
        else if (name == "h4") {
        	startNewLine(canvas);
        }
        else if (name == "h5") {
        	startNewLine(canvas);
        }
        else if (name == "h6") {
        	startNewLine(canvas);
        }
        else if (name == "table") {
            // A table forces a new line only when the current row already holds items, so no empty
            // row is added before it.
            if (((Line)box.lines.getBox(box.lines.getBoxCount() - 1)).getBoxCount() != 0) {
                startNewLine(canvas);
            }
        }
        else if (name == "a") {
            // Items added until the closing a tag are grouped under an action that opens href.
            canvas.beginGroup(new NavAction("open", atts.getValue("href")));
        }
    }
    
    public ElementHandler findHandler(Context context, String name, Attributes atts) {
        name = lookupTag(name);
        // head content goes to a handler that ignores everything beneath it.
        if ("head" == name) {
            return new NullHandler();
        }
        else if (name == "a") {            
            // Links keep the size, add underline and use a fixed blue color.
            return new Html(this, fontFace | Font.STYLE_UNDERLINED, 0x1122ff, fontSize);
        }
        else if (name == "i") {
            return new Html(this, fontFace | Font.STYLE_ITALIC, fontColor, fontSize);
        }
        else if (name == "b") {
            return new Html(this, fontFace | Font.STYLE_BOLD, fontColor, fontSize);
        }
        else if (name == "u") {
            return new Html(this, fontFace | Font.STYLE_UNDERLINED, fontColor, fontSize);
        }
        else if (name == "h1") {
            // Headings replace the style instead of adding to it, with black text and a size for
            // each level.
            return new Html(this, Font.STYLE_BOLD, 0, Font.SIZE_LARGE);
        }
        else if (name == "h2") {
            return new Html(this, Font.STYLE_PLAIN, 0, Font.SIZE_LARGE);
        }
        else if (name == "h3") {
            return new Html(this, Font.STYLE_BOLD, 0, Font.SIZE_MEDIUM);
        }
        else if (name == "h4") {
            return new Html(this, Font.STYLE_PLAIN, 0, Font.SIZE_MEDIUM);
        }
        else if (name == "h5") {
            return new Html(this, Font.STYLE_BOLD, 0, Font.SIZE_SMALL);
        }
        else if (name == "h6") {
            return new Html(this, Font.STYLE_PLAIN, 0, Font.SIZE_SMALL);
        }
        else if (name == "font") {
            // The color is read as hexadecimal digits with no prefix, so "1122ff" gives 0x1122ff.
            // A missing or malformed value makes parseInt throw.
            int newColor = Integer.parseInt(atts.getValue("color"), 16);
            return new Html(this, fontFace, newColor, fontSize);
        }
        else if (name == "table") {
            // table, col and tr return this handler, so the column state lives here until the next
            // table resets it.
            columns = new Vector();
            tableWidth = 0;
            return this;
        }
        else if (name == "col") {
            String widthString = atts.getValue("width");
            int percent = parsePercent(widthString);
            // For "50", percent is -1 and width 50. For "30%", percent is 30 and width 0, so only
            // fixed widths add to tableWidth.
            int width = parseLength(widthString);
            tableWidth += width;
            columns.addElement(new Column(percent, width));
            return this;
        }
        else if (name == "tr") {
            columnIndex = 0;
            return this;
        }
        else if (name == "td") {
            // Cells take columns in order, and each tr resets columnIndex.
            Column column = (Column)columns.elementAt(columnIndex++);
            // With 240 available and columns of 40 and 50%, tableWidth is 40. The first cell is
            // then 40 wide and the second (240 - 40) * 50 / 100 = 100.
            Block block = new Block(
                    column.percent,
                    column.width,
                    box.getAvailableWidth(),
                    tableWidth);
           String backgroundPath = atts.getValue("background");
           if (backgroundPath != null) {
               try {
                // The background is sized to the full cell width, and the block keeps only its
                // decoded image.
                ImageBox imageItem = new ImageBox(-1, 100, -1, block.getAvailableWidth(), 
                        ClientRegistry.loadSource(backgroundPath, false));
               block.setImage(imageItem);
               }
               catch (IOException imageProblem) {
                   throw new ClientException(ClientException.TYPE_IO, imageProblem);
               }
           }
            // Cells start from the plain, small, black default font instead of inheriting the
            // table's styles.
            Html cell = new Html(false);
            cell.box = block;
            // parent makes onEnd hand the finished block to this table handler and stops the
            // immediate repaints inside the cell.
            cell.parent = this;
            return cell;
        }
        else if (name == "html") {
            ScrollCanvas canvas = new ScrollCanvas(context);
            context.setScreen(canvas);
            context.addAction("back", new NavAction("back", null));
            context.addAction("exit", new NavAction("exit", null));
            // Only a screen opened over another one offers Back; the first screen offers Exit.
            if (ClientRegistry.contextDepth() > 1) {
                canvas.addLabeledCommand(new Command("Back", Command.BACK, 1), 
                        "back");
            }
            else {
                canvas.addLabeledCommand(new Command("Exit", Command.EXIT, 1), 
                        "exit");
            }
            Html htmlObject = new Html(false);
            // Top-level content goes into the canvas's banner block.
            htmlObject.box = canvas.banner;
            return htmlObject;
        }
        else {
            // Other registered tags, such as body, p and br, keep the current handler.
            return this;
        }
    }

    public void onText(Context context, String data) {
        ScrollCanvas canvas = (ScrollCanvas)context.getScreen(); 
        //Searches for spaces so that text can wrap between words
        int start = 0;
        // Remembers the row that was current before adding, so every row the text touched gets
        // repainted.
        int startRow = box.lines.getBoxCount() - 1;
        int length = data.length();
        for (int i = 0; i < length; i++) {
            if (data.charAt(i) == ' ') {
                // Each piece keeps its trailing space: "ab cd" becomes "ab " and "cd", which lets
                // the block wrap between words.
                Placeable item = new TextItem(
                        data.substring(start, i + 1), 
                        font, 
                        fontColor);
                appendElement(canvas, item);
                start = i + 1;
            }
        }
        if (start < data.length()) {
            Placeable item = new TextItem(data.substring(start), font, fontColor);
            appendElement(canvas, item);
        }
        int endRow = box.lines.getBoxCount();

        if (parent == null) {
            for (int i = startRow; i < endRow; i++) {
                canvas.repaintItem(box.lines.getBox(i));
            }            
        }
        
    }
    
    public void onEnd(Context context, String name) {
        name = lookupTag(name);
        ScrollCanvas canvas = (ScrollCanvas)context.getScreen();
        if (name == "p") {
            startNewLine(canvas);
        }
        else if (name == "br") {
          startNewLine(canvas);
        }
        else if (name == "title") {
            startNewLine(canvas);
        }
        else if (name == "a") {
            // Closes the group opened by the start tag, so its items share the link action.
            canvas.layoutGroup();
        }
        else if (name == "h1") {
        	startNewLine(canvas);
        }
        else if (name == "h2") {
        	startNewLine(canvas);
        }
        else if (name == "h3") {
        	startNewLine(canvas);
        }
        else if (name == "h4") {
        	startNewLine(canvas);
        }
        else if (name == "h5") {
        	startNewLine(canvas);
        }
        else if (name == "h6") {
        	startNewLine(canvas);
        }
        else if (name == "td") {
            //repaint the cell at the end
            canvas.detach(box);
            // After it is detached, the whole cell becomes one item of the table's block. Its rows
            // are repainted and serviced at once because onText skipped repaints inside the cell.
            parent.appendElement(canvas, box);
            canvas.repaintItemRows(box);
            canvas.serviceRepaints();
        }
        else if (name == "tr") {
            startNewLine(canvas);
        }
        else if (name == "table") {
            
        }
        else if (name == "body") {
            // Detaches the top-level block when body closes.
            canvas.detach(box);
        }
    }
    
    //Lets the canvas end the current line and hand back the box to continue in
    private void startNewLine(ScrollCanvas canvas) {
    	box = canvas.attach(box);
    }
    
    private void appendElement(ScrollCanvas canvas, Placeable item) {
        canvas.addItem(box, item);
    }

    private void skip(int numSpaces) {
    }
    
    private static void registerTag(String tag) {
        tags.put(tag, tag);
    }
    
    private static String lookupTag(String tag) {
        // Returns the stored instance, not the argument, so callers can compare with ==.
        String translation = (String)tags.get(tag);
        if (translation == null) {
            throw new ClientException(ClientException.TYPE_XML, 
                    "Unknown element " + tag);
        }
        return translation; 
    }
    
    private static void loadResource(String resourcePath) {
        Debug.print(resourcePath);
    }
    
    private static void printError(Exception e) {
        e.printStackTrace();
    }
        
    /**
     * percent is -1 for fixed columns and width is 0 for percentage columns, which fits Block's
     * width rule.
     */
    static class Column {
        int width;
        int percent;  
        
        Column(int percent, int width) {
            this.width = width;
            this.percent = percent;
        }
    }

    /**
     * Runs a navigation command. Every action passed in this class is one of the literals compared
     * in run, so == matches them.
     */
    private static class NavAction implements Runnable {
        
        private String action;
        private String target;
        
        private NavAction(String action, String target) {
            this.action = action;
            this.target = target;
        }
        
        public void run() {
            try {
                if (action == "exit") {
                    ClientRegistry.shutdownApp();
                }
                else if (action == "back") {
                    // Back does nothing on the bottom screen.
                    if (ClientRegistry.contextDepth() > 1) {
                        ClientRegistry.popContext();
                        ClientRegistry.peekContext()[0].getScreen().show();                        
                    }
                }
                else if (action == "open") {
                    // A new context is pushed, and its first slot receives the screen loaded from
                    // target before that screen is shown.
                    ClientRegistry.pushContext()[0] = 
                        ClientRegistry.loadScreen(target);
                    ClientRegistry.peekContext()[0].getScreen().show();
                }
            }
            catch (IOException networkError) {
                // Network failures and other runtime errors are reported instead of escaping from
                // run.
                ClientRegistry.showError(new ClientException(
                        ClientException.TYPE_IO, networkError));
            }
            catch (RuntimeException runtimeException) {
                ClientRegistry.showError(new ClientException(
                        ClientException.TYPE_BUG, runtimeException));
            }
        }
    }

    /**
     * Used for head. It returns itself for every nested element, so all of head's content and
     * children are ignored.
     */
    private static class NullHandler implements ElementHandler {
        public String getName() {
            return "";
        }
        public ElementHandler getChildHandler() {
            return null;
        }
        public void onStart(Context context, String name, Attributes atts) {
        }
        
        public ElementHandler findHandler(
            Context context, String name, Attributes atts) {
            return this;
        }
        
        public void onText(Context context, String data) {
        }
        
        public void onEnd(Context context, String name) {
        }
        
    }
    
}
