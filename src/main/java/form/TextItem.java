package form;

import javax.microedition.lcdui.StringItem;

import melreria.Variable;

/**
 * A StringItem that extends <code>Variable</code>
 */
final class TextItem extends StringItem implements Variable {
/** Constructor. */
    TextItem (String name, String text) 
    {
	super (name, text);
    }

/** Get the value of the item. */
    public String getValue ()
    {
	String value = super.getText ();

	// Null text is reported as "", so callers never receive null.
	return null == value ? "" : value;
    }

/** Set the value of the item. */
    public void setValue (String value)
    {
	super.setText (value);
    }
}
