package form;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

import melreria.Variable;

/**
 * A Gauge held as a <code>Variable</code>.
 */
final class GaugeItem implements Variable {
/** The gauge shown in the form. */
    final Gauge gauge;

/** Constructor. */
    GaugeItem (String name, boolean interactive, int maxValue) 
    {
	// The gauge starts at 0.
	gauge = new Gauge (name, interactive, maxValue, 0);
    }

/** The item that shows a variable: the gauge of a GaugeItem, else the variable itself. */
    static Item itemOf (Variable variable)
    {
	return variable instanceof GaugeItem ? ((GaugeItem)variable).gauge : (Item)variable;
    }

/** Get the current value of the field. */
    public String getValue ()
    {
	return String.valueOf (gauge.getValue ());
    }

/** Set the value of the item. */
    public void setValue (String value)
    {
	// The value must be a decimal int; anything else throws NumberFormatException.
	gauge.setValue (Integer.parseInt (value));
    }
}
