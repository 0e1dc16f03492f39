package form;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import melreria.Variable;

 /**
 * A TextField that extends <code>Variable</code>.
 */
final class EditableField extends TextField implements Variable {
/**
 * The TextBox to make changeable, or null for no change.  Set
 * by FormScreen.rebuild.
 */
    TextBox textBox = null;

/** Constructor. */
    EditableField (String label, int constraints)
    {
	// The field starts empty and holds at most 1024 chars.
	super (label, "", 1024, constraints);
    }

/** Get value. */
    public String getValue ()
    {
	// Once rebuild has linked a text box, reads, writes and labels go to the text box, which is
	// what is on screen.
	return textBox == null ? super.getString () : textBox.getString ();
    }
	
/** Set value. */
    public void setValue (String value)
    {
	if (null == textBox) {
	    super.setString (value);
	} else {
	    textBox.setString (value);
	}
    }

/** Set the label of this item. */
    public void setLabel (String label)
    {
	if (textBox == null) {
	    super.setLabel (label);
	} else {
	    textBox.setTitle (label);
	}
    }
}
