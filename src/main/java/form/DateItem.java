package form;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;

import melreria.Variable;

/**
 * A DateField that extends <code>Variable</code>.
 */
final class DateItem extends DateField implements Variable {
/** Constructor. */
    DateItem (String name, int method) 
    {
	super (name, method);
    }

/** Get the current value of the field. */
    public String getValue ()
    {
	Date date = super.getDate ();

	// An unset date gives ""; otherwise the value is decimal milliseconds since the epoch.
	return null == date ? "" : String.valueOf (date.getTime ());
    }

/** Set the value of the item. */
    public void setValue (String dateAsString)
    {
	// The value must be a decimal long; "" throws NumberFormatException.
	long time = Long.parseLong (dateAsString);

	Date date = normalizeDate (new Date (time));

	super.setDate (date);
    }
    
/** For time-only fields, move the date to 1 January 1970. */
    private Date normalizeDate (Date date)
    {
	// Only TIME fields are changed. They keep the time of day, with the date fields set in the
	// default time zone.
	if (super.getInputMode () == DateField.TIME) {
	    Calendar nullDate = Calendar.getInstance ();
	    nullDate.setTime (date);

	    nullDate.set (Calendar.YEAR, 1970);
	    nullDate.set (Calendar.MONTH, Calendar.JANUARY);
	    nullDate.set (Calendar.DATE, 1);

	    return nullDate.getTime ();
	}

	return date;
    }
}
