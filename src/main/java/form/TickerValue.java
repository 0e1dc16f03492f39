package form;

import melreria.Variable;

/**
 * A Ticker item treated as a Variable.
 */
final class TickerValue implements Variable {
/**
 * Parent form.
 */
    private FormScreen owner;
    
/**
 * Construct a variable for the ticker of a form.
 */
    TickerValue (FormScreen owner)
    {
	this.owner = owner;
    }

/** Get the value of the variable. */
    public String getValue ()
    {
	// The screen must have a ticker. rebuild hands the same ticker to the new screen.
	return owner.screen.getTicker ().getString ();
    }

/** Set the value of the ticker. */
    public void setValue (String text)
    {
	owner.screen.getTicker ().setString (text);
    }
}
