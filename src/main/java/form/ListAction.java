package form;

import melreria.ActionHandler;
import melreria.ClientException;
import melreria.Context;
import melreria.Variable;
import xml.parser.Attributes;
import xml.parser.XmlParser;

/**
 * Implements the <code>lst</code> action on a choice field.  The
 * sub-command is given in the <code>p1</code> attribute; the field is
 * named by parameter 1.
 * <br><i>add</i> -- append an item built from parameters 2 and 3 and
 * the optional parameter 4, then bump the field's revision.
 * <br><i>next</i> -- store a path built from the field's title, its name
 * and its revision in the variable named in <code>p2</code>.
 * <br><i>wrap</i> -- write the items as XML into the "output" buffer.
 * <br><i>mod</i>, <i>modd</i>, <i>moda</i>, <i>modda</i> -- run the
 * action in <code>p2</code> for each selected item ('a': for all items,
 * 'd': delete each item after its action ran).  The optional variables
 * named in <code>p3</code>, <code>p4</code> and <code>p5</code> receive
 * the value, text and image path of each item.
 * <br><i>del</i> -- remove the item given by parameter 2.
 */
public final class ListAction implements ActionHandler, Runnable {
/** Set true to turn on debugging messages. */
    private static final boolean debug = false;

/** Name of lst tag. */
    private static final String listName = "lst";

/** Context of action to run. */
    private Context context;

/** Attributes of this action. */
    private Attributes params;

/** Name of sub-command. */
    private static final String add = "add";

/** Name of sub-command. */
    private static final String next = "next";

/** Name of sub-command. */
    private static final String wrap = "wrap";

/** Name of sub-command. */
    private static final String mod = "mod";

/** Name of sub-command. */
    private static final String modd = "modd";

/** Name of sub-command. */
    private static final String moda = "moda";

/** Name of sub-command. */
    private static final String modda = "modda";

/** Name of sub-command. */
    private static final String del = "del";

/** Initialize. */
    static {
	XmlParser.addInterned (listName);
	
	XmlParser.addInterned (add);
	XmlParser.addInterned (next);
	XmlParser.addInterned (wrap);
	XmlParser.addInterned (mod);
	XmlParser.addInterned (modd);
	XmlParser.addInterned (moda);
	XmlParser.addInterned (modda);
	XmlParser.addInterned (del);
    }

/** Create an instance of the action handler. */
    public ListAction () { }

/** Create a runnable instance. */
    private ListAction (Context context, Attributes params)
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
	return listName;
    }	

/**
 * Create a runnable instance for handling this action.  The parameters
 * of the action are provided by <code>context</code> and 
 * <code>params</code>.
 * @return the runnable that performs an action.
 */
    public Runnable createRunnable (Context context, Attributes params)
    {
	return new ListAction (context, params);
    }

/** Execute the action. */
    public void run ()
    {
	String what = params.getValue ("p1");
	// Parameter 1 names the field for every sub-command. A variable that is not a ChoiceField
	// fails this cast.
	String fieldName = Form.resolveParam (context, params, 1);
	
	ChoiceField field = (ChoiceField)Form.getVariable (context, fieldName);

	if (add.equals (what)) {
	    String name = Form.resolveParam (context, params, 2);
	    String value = Form.resolveParam (context, params, 3);
	    // Parameter 4 is optional; a null file gives an item without an image.
	    String file = Form.hasParam (params, 4)
		? Form.resolveParam (context, params, 4)
		: null;

	    field.appendItem (name, value, file);
	    // The revision is bumped after the append, so the path from "next" and the count from
	    // "wrap" change with each added item.
	    field.bumpRevision ();
	} else if (next.equals (what)) {
	    Variable url = Form.getVariable (context, params.getValue ("p2"));
	    
	    // Example: title "t", field "cars", revision 3 gives "/tli.cars.3".
	    url.setValue ("/" + field.getTitle () + "li." + fieldName + "."
			  + field.getRevision ());

	} else if (wrap.equals (what)) {
	    StringBuffer output = 
		(StringBuffer)context.getVariable ("output");

	    output . append ( "<data form=\"" )
		. append ( context.getVariable ("form") )
		. append ( "\"><l n=\"" ) . append ( fieldName )
		. append ( "\" pre=\"" ) . append ( field.getTitle () )
		. append ( "\" count=\"" ) . append ( field.getRevision () )
		. append ( "\">" );

	    for (int i = 0, n = field.size (); i < n; ++i) {
		output . append ( "<v te=\"" );
		
		// Item text, image path and value go through appendXmlAttr because they are written inside
		// quoted attributes.
		appendXmlAttr ( output, field.getItemText (i) );

		String imagePath = field.getImagePath (i);
		
		// The src attribute is left out for items without an image.
		if (imagePath != null) {
		    output . append ( "\" src=\"" );
		    		    
		    appendXmlAttr ( output, imagePath );
		}

		output . append ( "\" va=\"" );
		
		appendXmlAttr ( output, field.getValue (i) ) . append ( "\"/>" );
	    }

	    output.append ("</l></data>");

	} else if (what.startsWith (mod)) {
	    // The letters after "mod" may come in any order and unknown letters are ignored, so
	    // "modad" means delete and all.
	    String which = what.substring (3);
	    boolean delete = false;
	    boolean all = false;

	    for (int i = 0, n = which.length (); i < n; ++i) {
		switch (which.charAt (i)) {
		case 'd':
		    delete = true;
		    break;
		case 'a':
		    all = true;
		    break;
		default:
		    break;
		}
	    }

	    applyToItems (field, delete, all);

	} else if (del.equals (what)) {
	    String value = Form.resolveParam (context, params, 2);

	    // The item is found by its value, not by its index or text.
	    field.removeValue (value);
	} else {
	    throw new ClientException 
		(ClientException.TYPE_ACTION, 
		 "Unknown command " + what);
	}
    }

    // Runs the action named in p2 for the items, last to first:
    //  modall = every item, otherwise only the selected ones
    //  delete = remove each item after its action ran
    //  the variables named in p3, p4 and p5 receive the item's value,
    //  text and image path before the action runs
    private void applyToItems (ChoiceField field, boolean delete, boolean modall)
    {
	String valueName = params.getValue ("p3");
	String textName = params.getValue ("p4");
	String imageName = params.getValue ("p5");
	
	Variable valueVariable = (null == valueName)
	    ? null : Form.getVariable (context, valueName);
	Variable textVariable = (null == textName)
	    ? null : Form.getVariable (context, textName);
	Variable imageVariable = (null == imageName)
	    ? null : Form.getVariable (context, imageName);

	String action = params.getValue ("p2");

	// Selection states are read once, before any action runs. With modall the array is null, but
	// the short-circuit in the test keeps it from being indexed.
	boolean []selected = modall
	    ? null
	    : field.getSelectedStates ();

	for (int i = 0, n = field.size (); i < n; ++i) {
	    // The walk goes from last to first, so deleting item sel never shifts the indices still to
	    // be visited.
	    int sel = n - i - 1;

	    if (modall || selected[sel]) {
		// The variables are filled before the action runs, so the action sees the current item.
		if (valueVariable != null) 
		    valueVariable.setValue (field.getValue (sel));
		if (textVariable != null)
		    textVariable.setValue (field.getItemText (sel));
		if (imageVariable != null)
		    imageVariable.setValue (field.getImagePath (sel));
	
		context.runActions (action);

		if (delete)
		    field.deleteItem (sel);
	    }
	}
    }

/** Append a string with the proper XML escapes in place. */
    private static StringBuffer appendXmlAttr (StringBuffer sb, 
					       String s) 
    {
	// Escapes <, ', " and & for a quoted attribute value; '>' is left as is. Example: a"b becomes
	// a&quot;b.
	for (int i = 0, n = s.length (); i < n; ++i) {
	    char c = s.charAt (i);

	    switch (c) {
	    case '<': sb.append ("&lt;"); break;
	    case '\'': sb.append ("&apos;"); break;
	    case '"': sb.append ("&quot;"); break;
	    case '&': sb.append ("&amp;"); break;
	    default:
		sb.append (c);
		break;
	    }
	}
	
	return sb;
    }

/** Do nothing with a string. */
    private static void ignoreString (String s) { }

/** Ignore an exception. */
    private static void ignoreError (Exception t) { }
}
