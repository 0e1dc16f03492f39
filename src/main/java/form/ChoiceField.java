/*
 * Wraps a ChoiceGroup as a form variable in which each visible item carries a hidden value string
 * and an image path, held in two Vectors at the same index as the item. When altList is set, each
 * item operation here goes to that List instead of the inherited group. configure stores the
 * revision and title and, when the content has changed, empties the items and Vectors together
 * before new items are appended. The selection is read and written by value: setValue selects the
 * first item with an equal value, and getValue returns the value at the selected index.
 */
package form;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Variable;

//Drives both Checkgroup and ChoiceGroup
final class ChoiceField extends ChoiceGroup implements Variable {
     
    private int revision;
    private String title;
    /**
     * Fixed at construction. True makes the group MULTIPLE, and then getValue refuses to return a
     * single value.
     */
    private boolean multiple;
    /**
     * Hidden value for each item, at the same index as the displayed item. imagePaths uses the
     * same indexing and keeps null when no icon was given.
     */
    private Vector values = new Vector();
    private Vector imagePaths = new Vector();
    /**
     * Optional replacement display. While it is non-null, the inherited group's own items are left
     * alone and every item call below uses this List.
     */
    List altList = null;

    ChoiceField(String label, boolean multiple) {
        super(label, multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
        this.multiple = multiple;
    }
    
    //Returns revision number
    public int getRevision() {
        return revision;
    }
    
    public void bumpRevision() {
        revision++;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getImagePath(int index) {
        return (String)imagePaths.elementAt(index);
    }
    
    public String getValue(int index) {
        return (String)values.elementAt(index);
    }

    public String getItemText(int index) {
        if (altList == null) {
            return super.getString(index);
        }
        else {
            return altList.getString(index);
        }
    }
    
    public void deleteItem(int index) {
        if (altList == null) {
            super.delete(index);
        }
        else {
            altList.delete(index);
        }
        // Both Vectors drop the same index as the display, so later indices stay aligned.
        values.removeElementAt(index);
        imagePaths.removeElementAt(index);
    }    

    public void removeValue(String value) {
        int index = 0;
        int nValues = values.size();
        // Only the first item with an equal value is removed. An absent value leaves the field
        // unchanged.
        for (index = 0; index < nValues; index++) {
            String currVal = (String)values.elementAt(index);
            if (currVal.equals(value)) {
                deleteItem(index);
                return;
            }
        }
    }
    
    public boolean[] getSelectedStates() {
        if (altList == null) {
            // size() is overridden, but with altList null it reports the inherited group's count,
            // which matches the array the group fills.
            boolean[] selectedStates = new boolean[size()];
            super.getSelectedFlags(selectedStates);
            return selectedStates;
        }
        else {
            boolean[] selectedStates = new boolean[altList.size()];
            altList.getSelectedFlags(selectedStates);
            return selectedStates;
        }
    }
    
    public String getValue() {
        if (multiple) {
            throw new ClientException(ClientException.TYPE_VARIABLE,
                    "Single value not supported for cgm");
        }
        int index = (altList == null ? super.getSelectedIndex() 
						      : altList.getSelectedIndex());
	// With nothing selected the index is -1, which returns an empty string instead of indexing the
	// Vector.
	if(index == -1) {
	  return "";
	}
        return (String)values.elementAt(index);
    }
    
    public void setValue(String value) {
        // Only the first equal value is selected. With no match, the current selection stays as it
        // is.
        int count = (altList == null ? size() : altList.size());
        for (int index = 0; index < count; index++) {
            String currVal = (String)values.elementAt(index);
            if (currVal.equals(value)) {
                if (altList == null) {
                    super.setSelectedIndex(index, true);
                }
                else {
                    altList.setSelectedIndex(index, true);
                }
                return;
            }
        }
    }
    
    public void appendItem(String text, String value, String imagePath) {
        Image image = null;
        // A failed load or data that does not decode leaves image null. The item is still appended
        // as text only, so the Vectors stay aligned with the display.
        if (imagePath != null) {
            try {
                ByteData imageData = ClientRegistry.loadSource(imagePath, false);
                image = Image.createImage(imageData.data, imageData.offset, imageData.length);
            }
            catch (IOException badImage) {
                //Ignore missing or bad icon
            }
            catch (IllegalArgumentException badImage) {
                //Ignore icon data that is no image
            }
        }
        if (altList == null) {
            super.append(text, image);
        }
        else {
            altList.append(text, image);
        }
        values.addElement(value);
        imagePaths.addElement(imagePath);
    }

    public void configure(int revision, String title, boolean changed) {
        this.revision = revision;
        this.title = title;
        // Revision and title are stored even when the items are kept; only a changed configuration
        // discards them.
        if (changed) {
            clearItems();
        }
    }

    private void clearItems() {
        if (altList == null) {
            int count = size();
            // For three items the loop deletes indices 2, 1 and 0 in turn.
            for (int i = 0; i < count; i++) {
                 //Index of last item never changes as list shrinks from bottom up
                delete(count - i - 1);
            }
        }
        else {
            int count = altList.size();
            for (int i = 0; i < count; i++) {
                //Index of last item never changes as list shrinks from bottom up
                altList.delete(count - i - 1);
            }
        }
        // The Vectors are emptied after the display, so the item and value counts stay equal.
        values.removeAllElements();
        imagePaths.removeAllElements();
    }

    public void setLabel(String label) {
        if (altList == null) {
            super.setLabel(label);
        }
        else {
            // A List has a title rather than a label, so the label becomes its title.
            altList.setTitle(label);
        }
    }

    public int size() {
        // Overrides the group count so that callers see the size of whichever display is active.
        return (altList == null ? super.size() : altList.size());
    }

    
}
