package form;

import java.io.IOException;

import melreria.ActionHandler;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import xml.parser.Attributes;
import xml.parser.XmlParser;

/**
 * Implements the <code>mai</code> action.  Performs a context switch based on the
 * value of the first parameter.
 * <ul><li>exit -- to exit the session
 * <li>open -- to open a new navigation level; the name of the next form is given
 * by parameter 1, nothing happens if it is empty
 * <li>back -- to drop back out of this subform
 * <li>pop -- drop the current level without showing another screen
 * <li>repl -- replace this form with a new form given by parameter 1
 * <li>start -- close all levels except the home form
 * </ul>
 * <br><b>p1</b> - the command: exit, open, back, pop, repl, start
 * <br>parameter 1 - the name of the form
 */
public final class MainAction implements ActionHandler, Runnable {
/** Name of main tag. */
    private static final String mainName = "mai";

/** Context of action to run. */
    private Context context;

/** Attributes of this action. */
    private Attributes params;

/** Initialize. */
    static {
	XmlParser.addInterned (mainName);

	XmlParser.addInterned ("exit");
	XmlParser.addInterned ("open");
	XmlParser.addInterned ("back");
	XmlParser.addInterned ("pop");
	XmlParser.addInterned ("repl");
	XmlParser.addInterned ("start");
    }

/** Create an instance of the action handler. */
    public MainAction () { }

/** Create a runnable instance. */
    private MainAction (Context context, Attributes params)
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
	return mainName;
    }	

/**
 * Create a runnable instance for handling this action.  The parameters
 * of the action are provided by <code>context</code> and 
 * <code>params</code>.
 * @return the runnable that performs an action.
 */
    public Runnable createRunnable (Context context, Attributes params)
    {
	return new MainAction (context, params);
    }

/** Execute the action. */
    public void run ()
    {
	// The command is the raw p1 attribute, not a resolved parameter.
	String action = getParam ("p1");

	try {
	    if (action.equals ("exit")) {
		ClientRegistry.shutdownApp ();

	    } else if (action.equals ("open")) {
		String name = Form.resolveParam (context, params, 1);
		
		// An empty form name pushes no level and shows nothing.
		if (!name.equals ("")) {
		    // The new level is filled by writing slot 0 of the array that pushContext returns. The
		    // screen is then shown from the top of the stack.
		    ClientRegistry.pushContext ()[0] = ClientRegistry.loadScreen (name);
		    
		    ClientRegistry.peekContext ()[0].getScreen ().show ();
		}
	    } else if (action.equals ("back")) {
		// "back" never removes the last level; at depth 1 it does nothing, not even a show.
		if (ClientRegistry.contextDepth () > 1) {
		    ClientRegistry.popContext ();
		    ClientRegistry.peekContext ()[0].getScreen ().show ();
		}
	    } else if (action.equals ("pop")) {
		// "pop" removes the top level but shows no screen.
		if (ClientRegistry.contextDepth () > 0) {
		    ClientRegistry.popContext ();
		}
	    } else if (action.equals ("repl")) {
		// On an empty stack, "repl" just pushes the new form.
		if (ClientRegistry.contextDepth () > 0) {
		    ClientRegistry.popContext ();
		}
		ClientRegistry.pushContext ()[0] = 
		    ClientRegistry.loadScreen (Form.resolveParam (context, params, 1));
		ClientRegistry.peekContext ()[0].getScreen ().show ();
	    } else if (action.equals ("start")) {
		// Pops down to the home level, then shows it.
		while (ClientRegistry.contextDepth () > 1) {
		    ClientRegistry.popContext ();
		}
		ClientRegistry.peekContext ()[0].getScreen ().show ();

	    } else {
		throw new ClientException (ClientException.TYPE_ACTION, 
					   "Unknown command " + action);
	    }
	} catch (IOException ioe) {
	    // I/O failures while loading a screen become IO errors.
	    throw new ClientException (ClientException.TYPE_IO, ioe);
	}
    }

    private String getParam (String name)
    {
	return params.getValue (name);
    }
}
