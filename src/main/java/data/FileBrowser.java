/*
 * A standalone MIDlet that lists the names in the persistent store, opens one as text, and can
 * write edited text back under the same name. The constructor makes sure the shared store exists
 * by building a CacSource. startApp builds the list from the store's index keys. commandAction
 * switches between the list screen and the text screen, and selectedName carries the opened entry
 * through to save.
 */
package data;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import melreria.ByteData;

/**
 * A poor man's file browser.
 */

public final class FileBrowser extends MIDlet
implements CommandListener {

    /**
     * Added to the text box only when the content fits without truncation, and removed again in
     * showList.
     */
    private Command saveCommand = new Command("Save", 
                                               Command.SCREEN, 1);
    private Command exitCommand = new Command("Exit",
                                               Command.EXIT, 1);
    private Command backCommand = new Command("Back", 
                                               Command.BACK, 1);
    private Command openCommand = new Command("Open", 
                                               Command.SCREEN, 1);
    private List fileList;
    /**
     * Starts with a maximum size of 16, which showContent raises for each opened entry.
     */
    private TextBox textBox = new TextBox("", "", 16, TextField.ANY);
    private String selectedName;
    
    public FileBrowser() {
        new CacSource();
        
        textBox.addCommand(exitCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
    }

    protected void startApp() {
        // On a resume after pauseApp the existing list is kept, so names added later do not
        // appear. If the store was read from a non-empty record store, its index also holds the ""
        // entry for the index record, which is listed as well.
        if (fileList == null) {
            Vector vec = new Vector();
            Enumeration en = CacSource.store.index.keys();
            while (en.hasMoreElements()) {
                vec.addElement(en.nextElement());
            }
            String[] files = new String[vec.size()];
            vec.copyInto(files);
            fileList = new List("Files", List.IMPLICIT, files, null);
            fileList.addCommand(exitCommand);
            fileList.addCommand(openCommand);
            fileList.setCommandListener(this);
            Display.getDisplay(this).setCurrent(fileList);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == saveCommand) {
            save();
        }
        else if (c == exitCommand) {
            notifyDestroyed();
        }
        else if (c == backCommand) {
            showList();
        }

        else if (c == openCommand ||
                 c == List.SELECT_COMMAND) {
            openSelected();
        }
    }

    private void save() {
        CacSource.store.put(selectedName, new ByteData(textBox.getString()));
        showList();
    }

    private void openSelected() {
        int i = fileList.getSelectedIndex();
        // getSelectedIndex returns -1 when the list is empty.
        if (i == -1) {
            return;
        }
        selectedName = fileList.getString(i);
        ByteData bytes = CacSource.store.get(selectedName);
        // The record bytes are decoded with the platform default encoding.
        showContent(new String(bytes.data, bytes.offset, bytes.length));
    }
    

    private void showList() {
        textBox.removeCommand(saveCommand);
        Display.getDisplay(this).setCurrent(fileList);
    }

    private void showContent(String text) {
        textBox.setTitle(selectedName);
        // Extra room so that edits can grow the text beyond its loaded length.
        final int slop = 256;

        int size = text.length() + slop;
        int max = textBox.setMaxSize(size);
        // Example: for 1000 characters the box is asked for 1256. If the device grants only 500,
        // the text is shown with a "Truncated:" prefix and cut to 500 characters, and no Save is
        // offered. If the device grants 1100, the full text fits and Save is added.
        if (max != size && text.length() >= max) {
            text = "Truncated:\n" + text;
            textBox.setString(text.substring(0, max));
        }
        else {
            textBox.setString(text);
            textBox.addCommand(saveCommand);
        }
        Display.getDisplay(this).setCurrent(textBox);
    }
}
