package form;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Screen2;
import melreria.Variable;

/**
 * A form screen that runs the actions of its items and commands, and
 * that can rebuild itself as a full screen when it holds a single item:
 * an <code>EditableField</code> becomes a <code>TextBox</code>, a
 * <code>ChoiceField</code> becomes a <code>List</code>.
 */
final class FormScreen implements Screen2, ItemStateListener, CommandListener, Runnable {
    /**
     * Task states. The action thread moves IDLE to WAITING, then BUSY when it ends. The title
     * thread animates while WAITING, restores the title on BUSY and ends at DONE.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_WAITING = 2;
    private static final int STATE_BUSY = 3;
    private static final int STATE_DONE = 4;

    /**
     * Read and written by both task threads without a lock.
     */
    private volatile int state = STATE_IDLE;

/** Set true to turn on debugging messages. */
    private static final boolean debug = false;

/**
 * The screen being controlled.
 */
    Screen screen;

/**
 * When true, a single choice field is not rebuilt as a list.
 */
    private boolean ignoreSelection = false;

/**
 * The title text to display when not processing a command.
 */
    private String savedTitle = null;

/**
 * Titles shown one after another while the action of a selection
 * or command runs.
 */
    private static final String [] waitDots = 
	{
	"Please wait",
	"Please wait.",
	"Please wait..",
	"Please wait...",
	"Please wait....",
    };

/**
 * Index into <code>waitDots</code> for computing the string to display
 * as a busy indicator while the action line runs.
 */
    private int dotIndex = -1;

/**
 * The index into <code>items</code> of the selected item.
 */
    private int selectedIndex = 0;

/**
 * The item in <code>items</code> pointed to by
 * <code>selectedIndex</code>.
 */
    private Item selectedItem = null;

/** 
 * List of commands to be added to the form eventually.  Each entry
 * takes up two slots: First, the command itself, Second the action
 * to run when the command is selected.
 */
    private Vector commands = new Vector (5);


/**
 * Items in the screen, in pairs: the item, followed by the action
 * to run when it changes.
 */
    private Vector items = new Vector ();

/** Context to use when loading actions. */
    private Context owner;

/** Action to run when a selection is made. */
    private String pendingAction;

/** Construct a form. */
    FormScreen (String title, Context owner)
    {
 	this.screen = new javax.microedition.lcdui.Form (title);
 	this.owner = owner;
 	((javax.microedition.lcdui.Form)screen).setItemStateListener (this);
 	screen.setCommandListener (this);
    }

/** Add an item to this form. */
    public void addItem (Variable item, String action)
    {
	// A GaugeItem is no Item itself; its gauge is appended and recorded.
	Item shown = GaugeItem.itemOf (item);
 	items.addElement (shown);
 	items.addElement (action);
 	((javax.microedition.lcdui.Form)screen).append (shown);
    }

/** Show this screen. */
    public void show ()
    {
	ClientRegistry.setCurrent (screen);
	logMessage ("showing screen " + screen);
    }

/** Replace old screen with a new one, set it visible. */
    public void rebuild ()
    {
	logMessage ("pieces " + items.size ());

	// Only a form holding one item (item plus action, two slots) is rebuilt.
	if (items.size () != 2) {
	    return;
	}

	Screen newScreen;

	if (items.elementAt (0) instanceof TextField) {
	    EditableField item = (EditableField)items.elementAt (0);
// Rebuild as a text box here.
	    newScreen = new TextBox (item.getLabel (),
				     item.getString (),
				     item.getMaxSize (), 
				     item.getConstraints ());
// Link the text box to the field, so that later updates of the
// field go to the text box.
	    item.textBox = (TextBox)newScreen;
	} else if (items.elementAt (0) instanceof ChoiceGroup) {
	    if (ignoreSelection) {
		return;
	    }
// Copy to a list.
	    ChoiceField item = (ChoiceField)items.elementAt (0);

	    // Texts and images are copied so the list shows the same entries as the group.
	    final String [] strings = new String [item.size ()];
	    final Image [] images = new Image [item.size ()];
	    for (int i = 0, n = images.length; i < n; ++i) {
		strings [i] = item.getString (i);
		images [i] = item.getImage (i);
	    }

	    newScreen = new List (item.getLabel (), 
				  List.IMPLICIT,
				  strings,
				  images);
// The same link as for text boxes.
	    item.altList = (List)newScreen;
	} else {
	    return;
	}

// Copy the commands
	for (int i = 0, n = commands.size () / 2; i < n; ++i) {
	    // Commands sit in the even slots; the odd slots hold their actions.
	    newScreen.addCommand ((Command)commands.elementAt (2 * i));
	}

// Keep the ticker
	newScreen.setTicker (screen.getTicker ());

// and the command listener
	newScreen.setCommandListener (this);

	logMessage ("screen is " + screen + " current "
		       + ClientRegistry.getCurrent ());

	// The display is switched only if the old screen is the one currently shown.
	if (screen == ClientRegistry.getCurrent ()) {
	    ClientRegistry.setCurrent (newScreen);
	}

	screen = newScreen;
    }

/** Stop displaying this screen. */
    public void hide ()
    {
    }

/** Add a command to this form. */
    public void addCommand (Command command, String action)
    {
 	commands.addElement (command);
 	commands.addElement (action);
 	screen.addCommand (command);
    }

/** Handle selection. */
    public void itemStateChanged (Item item)
    {
// A change of an item runs the action stored with that item.

	try {
	    if (item == selectedItem) {
		startTask ((String)items.elementAt (selectedIndex + 1));
	    } else {
		for (int i = 0, n = items.size () / 2; i < n; ++i) {
		    Item tmp = (Item)items.elementAt (2 * i);
		    if (tmp == item) {
			// selectedIndex is the even slot of the item; its action is in the next slot.
			selectedIndex = 2 * i;
			selectedItem = tmp;
			startTask ((String)items.elementAt (selectedIndex + 1));
			break;
		    }
		}
	    }
	} catch (RuntimeException e) {
	    ClientRegistry.logException (new ClientException (ClientException.TYPE_BUG, e));
	}
    }

/** Handle command. */
    public void commandAction (Command command, Displayable d)
    {
	for (int i = 0, n = commands.size () / 2; i < n; ++i) {
	    if (commands.elementAt (2 * i) == command) {
		startTask ((String)commands.elementAt (2 * i + 1));
		return;
	    }
	}

	// SELECT_COMMAND comes from the implicit list built by rebuild, so it runs the action of the
	// single item in slot 1.
	if (command == List.SELECT_COMMAND) {
	    startTask ((String)items.elementAt (1));
	}
    }

/**
 * Start this screen's task, unless one is already running.  The action
 * runs on a new thread while another thread shows the text in
 * <tt>waitDots</tt> as an indication of activity.
 * @param action the name of the task
 */
    void startTask (String action)
    {
	// While a task runs, pendingAction is non-null and further selections and commands are
	// dropped. It is cleared in the BUSY step. Without an action there is nothing to run.
	if (null != pendingAction || null == action) {
	    return;
	}

 	dotIndex = -1;

	// The title is saved before any dots are shown, so it can be put back afterwards.
	savedTitle = screen.getTitle ();

	// IDLE makes the first thread take the action branch; that thread sets WAITING before it
	// starts the title thread.
	state = STATE_IDLE;
	pendingAction = action;
 	new Thread (this).start ();
    }

/**
 * Run actions associated with a single value, and restore the display
 * after completion.  The parameter <tt>action</tt>
 * contains the name of the action to run.
 */

    public void run ()
    {
	try {
	    while (state != STATE_DONE) {
		switch (state) {
		case STATE_IDLE:
		    state = STATE_WAITING;
		    new Thread (this).start ();
		    
		    try {
			// The finally sets BUSY for every outcome, so the title thread always ends. After a
			// ClientException too this thread returns, and the title thread alone restores the title.
			owner.runActions (pendingAction);
		    } catch (ClientException error) {
			ClientRegistry.logException (error);
			return;
		    } finally {
			state = STATE_BUSY;
		    }
		    return;

		case STATE_WAITING:
		    break;

		case STATE_BUSY:	// allow selection to take on new meaning
		    try {
			// The title is restored before pendingAction is cleared, so a new task saves the real
			// title.
			screen.setTitle (savedTitle);
		    } finally {
			savedTitle = null;
			state = STATE_DONE;
			pendingAction = null;
		    }
		    continue;

		default:
		    continue;
		}

// keep the user entertained while the system is busy
		dotIndex = (dotIndex + 1) % waitDots.length;
		    
		screen.setTitle (waitDots [dotIndex]);
		    
		synchronized (this) {
		    try {
			// Nothing calls notify, so frames are 500 ms apart and the end of an action is noticed
			// within 500 ms.
			wait (500);
		    } catch (InterruptedException e) { }
		}
	    }
	} catch (RuntimeException e) {
	    ClientRegistry.logException (new ClientException (ClientException.TYPE_BUG, e));
	}
    }

/**
 * Set the flag that says that selections should be ignored,
 * @param ignoreSelection the flag
 */
    void setIgnoreSelection (boolean ignoreSelection)
    {
	this.ignoreSelection = ignoreSelection;
    }

/**
 * Set the title to restore after the current task, if the screen holds
 * a single item.
 */
    void setSavedTitle (String title)
    {
	// Ignored unless the form holds exactly one item.
	if (items.size () == 2) {
	    savedTitle = title;
	}
    }

/**
 * Debug logging hook; does nothing.
 * @param mesg the message
 */
    private static void logMessage (String mesg)
    {
    }

/**
 * Debug logging hook for exceptions; does nothing.
 */
    private static void logError (Exception t)
    {
    }
}
