package form;

import javax.microedition.lcdui.Gauge;

import melreria.Variable;

/**
 * A Gauge that extends <code>Variable</code>.
 */
final class GaugeItem extends Gauge implements Variable {
/** Constructor. */
    GaugeItem (String name, boolean interactive, int maxValue) 
    {
	// The gauge starts at 0.
	super (name, interactive, maxValue, 0);
    }

/** Get the current value of the field. */
    public String getValue ()
    {
	return String.valueOf (super.getValue ());
    }

/** Set the value of the item. */
    public void setValue (String value)
    {
	// The value must be a decimal int; anything else throws NumberFormatException.
	super.setValue (Integer.parseInt (value));
    }
}
