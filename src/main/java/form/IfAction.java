package form;

import melreria.ActionHandler;
import melreria.ClientException;
import melreria.Context;
import xml.parser.Attributes;
import xml.parser.XmlParser;

/** 
 * Implements the <code>if</code> action.
 * Attributes:
 * <br><b>p1</b> - op: eq, len, range, or a three-letter comparison
 * (numeric if it starts with 'n', string otherwise)
 * <br><b>p2</b> - action to run if condition met
 * <br><b>p3</b> - action to run if condition not met
 * <br><b>p4</b> - optional numeric scale for the calculations
 */
public final class IfAction implements ActionHandler, Runnable {
/** Name of XML tag. */
    private static final String ifName = "if";

/** Context of action to run. */
    private Context context;

/** Attributes of this action. */
    private Attributes params;
    
/** Initialize. */
    static {
	XmlParser.addInterned (ifName);

	XmlParser.addInterned ("eq");
    }

/** Create an instance of the action handler. */
    public IfAction () { }

/** Create a runnable instance. */
    public IfAction (Context context, Attributes params)
    {
	this.context = context;
	this.params = params;
    }

/** Called when the handler is no longer needed. */
    public void cleanup () { }

/**
 * Get the name of the command handled by this handler.
 * @return the command name.
 */
    public String getName ()
    {
	return ifName;
    }	

/**
 * Create a runnable instance for handling this action.  The parameters
 * of the action are provided by <code>context</code> and 
 * <code>params</code>.
 * @return the runnable that performs an action.
 */
    public Runnable createRunnable (Context context, Attributes params)
    {
	return new IfAction (context, params);
    }

/** Execute the action. */
    public void run ()
    {
	String first = Form.resolveParam (context, params, 1);
	String second = Form.resolveParam (context, params, 2);

	String action;
	String op = params.getValue ("p1");

	// Exact string comparison of the two resolved parameters; p2 runs only when they are equal.
	if (op.equals ("eq")) {
	    action = first.equals (second) ? "p2" : "p3";
	} else if (op.equals ("len")) {
	    try {
		// Parameter 2 is a maximum length, inclusive: "abc" with "3" runs p2, with "2" runs p3.
		action =
		    first.length () <= Integer.parseInt (second)
		    ? "p2"
		    : "p3";
	    } catch (NumberFormatException e) {
		throw new ClientException (ClientException.TYPE_ACTION, "url2/var2 not numeric", e);
	    }
	} else {
	    try {
		String scaleP = params.getValue ("p4");
		int scale;

		try {
		    // Without p4 the calculations use scale 0.
		    scale =
			(scaleP == null)
			? 0
			: Integer.parseInt (scaleP);
		} catch (NumberFormatException e) {
		    throw new ClientException (ClientException.TYPE_ACTION, "p4 not numeric", e);
		}

		if (op.equals ("range")) {
		    String third = Form.resolveParam (context, params, 3);
		    long test =
			new Calculator (null, null, first, scale)
			.evaluate ();
		    long start =
			new Calculator (null, null, second, scale)
			.evaluate ();
		    long end =
			new Calculator (null, null, third, scale)
			.evaluate ();

		    // The range is half-open: with start 1 and end 5, a test of 1 runs p2, but a test of 5
		    // runs p3.
		    action =
			start <= test && test < end ? "p2" : "p3";
		} else if (op.length () == 3) {
		    // Any three-letter op starting with 'n' is a numeric strict less-than; the other two
		    // letters are not examined.
		    if (op.charAt (0) == 'n') {
			// Empty operands are rejected before they reach the calculator.
			if ("".equals (first) || "".equals (second)) {
			    throw new ClientException (ClientException.CODE_STOP_ACTIONS, "");
			}

			long val1 =
			    new Calculator (null, null, first, scale)
			    .evaluate ();
			long val2 =
			    new Calculator (null, null, second, scale)
			    .evaluate ();

			action = val1 < val2 ? "p2" : "p3";
		    } else {
			// compareTo orders by UTF-16 char values, so "B" comes before "a".
			action =
			    first.compareTo (second) < 0 ? "p2" : "p3";
		    }
		} else {
		    // Null marks an unknown op, so the error raised after the try can name it.
		    action = null;
		}
	    } catch (ClientException e) {
		// The stop code and the errors raised above pass as they are.
		throw e;
	    } catch (RuntimeException e) {
		throw new ClientException (ClientException.TYPE_ACTION, 
					   "Invalid value", e);
	    }
	}

	if (action != null) {
	    context.runActions (params.getValue (action));
	} else {
	    throw new ClientException (ClientException.TYPE_ACTION, 
				       "Unknown command " + op);
	}
    }
}
