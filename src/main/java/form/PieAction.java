package form;

import java.io.IOException;

import javax.microedition.lcdui.Item;

import melreria.ActionHandler;
import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Variable;
import xml.parser.Attributes;
import xml.parser.XmlParser;

/**
 * Implements the <code>pie</code> action.  Accepts several sub-commands.  The sub-command is given in the
 * <code>p1</code> attribute:
 * <br><i>wrap</i> -- write all saved variables as XML inside a
 * &lt;data&gt; tag into the "output" buffer.
 * <br><i>wrapone</i> -- the same for the variable named by parameter 1
 * <br><i>now</i> -- store the current time in the variable named by
 * parameter 1
 * <br><i>copy</i> -- copy the value of the variable named by parameter 1
 * to the one named by parameter 2
 * <br><i>load</i> -- load and parse the url given by parameter 1,
 * keeping the "data" variable
 * <br><i>label</i> -- set the label of the variable named by parameter 1
 * to parameter 2
 * <br><i>cat</i> -- store parameter 1, followed by the optional
 * parameter 2, in the variable whose name is the <code>p2</code> attribute
 * <br><i>form</i> -- run the actions in <code>p2</code> with the
 * <code>form</code> variable set to parameter 1, then restore it
 * <br><i>this</i> -- store the "data" variable in the variable named by
 * parameter 1
 * <br><i>len</i> -- store the length of the variable named by parameter 1
 * in the variable named by parameter 2
 */
public final class PieAction implements ActionHandler, Runnable {
/** Set true to turn on debugging messages. */
    private static final boolean debug = false;

/** Name of action. */
    private static final String pieName = "pie";

/** Context of action to run. */
    private Context context;

/** Attributes of this action. */
    private Attributes params;

/** Initialize. */
    static {
	XmlParser.addInterned (pieName);
	
	XmlParser.addInterned ("wrap");
	XmlParser.addInterned ("wrapone");
	XmlParser.addInterned ("now");
	XmlParser.addInterned ("copy");
	XmlParser.addInterned ("load");
	XmlParser.addInterned ("label");
	XmlParser.addInterned ("form");
	XmlParser.addInterned ("this");
    }

/** Create an instance of the action handler. */
    public PieAction () { }

/** Create a runnable instance. */
    private PieAction (Context context, Attributes params)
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
	return pieName;
    }	

/**
 * Create a runnable instance for handling this action.  The parameters
 * of the action are provided by <code>context</code> and 
 * <code>params</code>.
 * @return the runnable that performs an action.
 */
    public Runnable createRunnable (Context context, Attributes params)
    {
	return new PieAction (context, params);
    }

/** Execute the action. */
    public void run ()
    {
	final String action = param ("p1");

	if (action.equals ("wrap")) {
	    StringBuffer output = 
		(StringBuffer)context.getVariable ("output");

	    // The output buffer and the form name are supplied by the context.
	    output . append ( "<data form=\"" )
		. append ( context.getVariable ("form") )
		. append ( "\">" );

// get all saved fields, and store the value
	    int n = Form.countSaved (context);

	    for (int i = 0; i < n; ++i) {
		String name = Form.getSavedName (context, i);
		Variable variable = Form.getSavedValue (context, i);
		
// write save data to output
		if (variable instanceof ChoiceField) {
		    // A choice field writes one v element per selected item, each under the same name.
		    // Nothing is written when no item is selected.
		    appendItemValues 
			((ChoiceField)variable, output, name);
		} else {
		    output . append ( "<v n=\"" )
			.append (name) .append ("\">");

		    // Only the value is escaped; the name is written as it stands.
		    appendEscapedText (output, variable.getValue ())
			. append ("</v>");
		}
	    }

	    output.append ("</data>");
	} else if (action.equals ("now")) {
	    // The time is stored as decimal milliseconds since the epoch.
	    Form.getVariable (context, Form.resolveParam (context, params, 1))
		.setValue ( String.valueOf (System.currentTimeMillis ()) );
	} else if (action.equals ("copy")) {
	    String value =
		Form.getVariable (context, Form.resolveParam (context, params, 1)).getValue ();
	    Form.getVariable (context, Form.resolveParam (context, params, 2)).setValue (value);
	} else if (action.equals ("wrapone")) {
	    StringBuffer output = 
		(StringBuffer)context.getVariable ("output");

	    output . append ( "<data form=\"" )
		. append ( context.getVariable ("form") )
		. append ( "\">" );

	    String name = Form.resolveParam (context, params, 1);
		
// write save data to output
		Variable variable = Form.getVariable (context, name);

		if (variable instanceof ChoiceField) {
		    appendItemValues 
			((ChoiceField)variable, output, name);
		} else {
		    output
			. append ( "<v n=\"" ) . append (name) . append ("\">");

		    appendEscapedText (output, variable.getValue ())
			. append ("</v>");
		}
	    output.append ("</data>");
	} else if (action.equals ("load")) {
// Keep the "data" variable so that it is still available after the
// new url has been loaded and processed.

	    String save = null;
	    try {
		// "data" is read before loading because parseInto may overwrite it. If it was null,
		// whatever the parse left in it stays.
		save = (String)context.getVariable ("data");

		String url = Form.resolveParam (context, params, 1);
		ByteData bd = ClientRegistry.loadSource (url, false);
		Context.parseInto (bd, context, url);
	    } catch (IOException e) {
		throw new ClientException (ClientException.TYPE_IO, e);
	    } finally {
		// This runs in finally, so "data" is also restored when loading or parsing throws.
		if (save != null) {
		    context.setVariable ("data", save);
		}
	    }
	} else if (action.equals ("label")) {
	    // The variable must be an Item or a GaugeItem. The label also becomes the screen's saved
	    // title, which FormScreen keeps only when it holds a single item.
	    Item item = GaugeItem.itemOf (Form.getVariable (context, Form.resolveParam (context, params, 1)));
	    final String label = Form.resolveParam (context, params, 2);

	    item.setLabel (label);

	    ((FormScreen)context.getScreen ()).setSavedTitle (label);

	} else if (action.equals ("cat")) {
	    String first = Form.resolveParam (context, params, 1);
	    // The destination is the raw p2 attribute, while the optional text is resolved parameter
	    // 2. Example: "ab" and "cd" give "abcd".
	    String dstName = params.getValue ("p2");
	    String joined = Form.hasParam (params, 2)
		? first + Form.resolveParam (context, params, 2)
		: first;

	    Form.getVariable (context, dstName).setValue (joined);
	} else if (action.equals ("form")) {
// Restore the form variable after running the actions.

	    String oldForm = (String)context.getVariable ("form");
	    
	    // The restore is in finally, so a failing action does not leave "form" changed.
	    try {
		context.setVariable ("form", Form.resolveParam (context, params, 1));
		context.runActions (param ("p2"));
	    } finally {
		context.setVariable ("form", oldForm);
	    }
	} else if (action.equals ("this")) {
	    Form.getVariable (context, Form.resolveParam (context, params, 1))
		.setValue ((String)context.getVariable ("data"));

	} else if (action.equals ("len")) {
	    // The length is counted in chars and stored as decimal: "hello" gives "5".
	    Form.getVariable (context, Form.resolveParam (context, params, 2))
		.setValue ( String.valueOf (Form.getVariable (context, Form.resolveParam (context, params, 1)).getValue ().length ()) );

	} else {
	    throw new ClientException (ClientException.TYPE_ACTION, 
				       "Unknown command " + action);
	}
    }

    private static void appendItemValues (ChoiceField item, 
					  StringBuffer buffer,
					  String name)
    {
	boolean [] selected = item.getSelectedStates ();

	for (int i = 0; i < selected.length; ++i) {
	    if (selected[i]) {
		buffer.append ("<v n=\"").append (name).append ("\">");
		appendEscapedText (buffer, item.getValue (i)).append ("</v>");
	    }
	}
    }

    /**
     * Escapes <, > and & for element content; quotes are left as is. Example: a<b becomes a&lt;b.
     */
    private static StringBuffer appendEscapedText (StringBuffer sb, 
						   String s) 
    {
	for (int i = 0, n = s.length (); i < n; ++i) {
	    char c = s.charAt (i);

	    switch (c) {
	    case '<':
		sb.append ("&lt;");
		break;
	    case '>':
		sb.append ("&gt;");
		break;
	    case '&':
		sb.append ("&amp;");
		break;
	    default:
		sb.append (c);
	    }
	}

	return sb;
    }

    private String param (String name)
    {
	return params.getValue (name);
    }

    private static void ignoreString (String s) { }

    private static void ignoreError (Exception e) { }
    
}
