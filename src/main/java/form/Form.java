/*
 * Builds a form screen from XML, with the same handler instance receiving every nested element. A
 * form element creates the screen and a fresh output buffer, variable table and saved list in the
 * context. Each field element then creates a Variable-backed item in currentElement, and its text
 * sets the value. When the element ends, the item is added to the screen unless hidden, registered
 * under its n name and, unless s is f, recorded in the saved list. v elements are queued and
 * become choice items when the enclosing choice ends, and c elements run an action or bind it to a
 * name. The static helpers resolve urlN/varN parameters, look up variables and read the saved list
 * as name and value pairs.
 */
package form;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.ElementHandler;
import melreria.Variable;
import xml.parser.Attributes;
import xml.parser.XmlParser;

public final class Form implements ElementHandler {
  private static final String TYPE_NAME = "form";
  /**
   * Parameter n maps to the pair at 2n and 2n+1, so 1 gives url1/var1 and 4 gives url4/var4; pair
   * 0 is two empty names.
   */
  private static String[] paramNames = new String[] { "", "", "url1", "var1", "url2", "var2",
                                                     "url3", "var3", "url4", "var4" };
  static final ByteData emptyBuffer;

  private Variable currentElement = null;
  private Variable displayedElement = null;
  private String variableName = null;
  private String outcomeName = null;
  private boolean saved = false;
  /**
   * Queued v values as flat triples of text, value and source, in document order.
   */
  private Vector pendingValues = new Vector();

  private static final boolean debug = false;

  public String getName() {
    return TYPE_NAME;
  }

  public ElementHandler getChildHandler() {
    return new Form();
  }

  public void onStart(final Context context, final String name, final Attributes params) {
    // Cleared for elements that hold a value but are not shown on the screen.
    boolean show = true;
    String label = params.getValue("l");
    String varName = params.getValue("n");

    // Without n, the action runs at once during parsing; with n, it is stored in the context under
    // that name. Returning early skips variable registration.
    if ("c".equals(name)) {
      if (varName == null) {
        try {
        ClientRegistry.createAction(params.getValue("t"), context, params).run();
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
          throw e;
        }
      } else {
        final Runnable action = ClientRegistry.createAction(params.getValue("t"),
                                                            context, params);
        context.addAction(varName, action);
      }
      return;
    } else if ("v".equals(name)) {
      final String src = params.getValue("src");
      final String va = params.getValue("va");
      final String te = params.getValue("te");
      // A missing te becomes an empty label; va and src may stay null.
      pendingValues.addElement(te == null ? "" : te);
      pendingValues.addElement(va);
      pendingValues.addElement(src);
      return;
    } else {
      outcomeName = params.getValue("oe");
      saved = !"f".equals(params.getValue("s"));
      if ("cg".equals(name) || "cgm".equals(name) || "list".equals(name)) {
        // Only cgm has three letters, so it alone passes true to ChoiceField. Only list has four,
        // so it alone is kept off the screen while still being registered as a variable.
        currentElement = new ChoiceField(label, name.length() == 3);
        show = name.length() != 4;
      } else if ("df".equals(name)) {
        currentElement = new DateItem(label, DateField.DATE_TIME);
      } else if ("dfd".equals(name)) {
        currentElement = new DateItem(label, DateField.DATE);
      } else if ("dft".equals(name)) {
        currentElement = new DateItem(label, DateField.TIME);
      } else if ("ga".equals(name) || "gan".equals(name)) {
        try {
          final String ma = params.getValue("ma");
          if (ma == null) {
            throw new ClientException(ClientException.TYPE_XML, "Parameter ma not found");
          }
          // A non-numeric ma is reported as a ClientException of TYPE_XML with the parse error as
          // cause.
          final int maxValue = Integer.parseInt(ma);
          // Two letters means ga rather than gan, which passes true.
          currentElement = new GaugeItem(label, name.length() == 2, maxValue);
        } catch (NumberFormatException e) {
          throw new ClientException(ClientException.TYPE_XML, "Parameter ma invalid", e);
        }
      } else if ("im".equals(name)) {
        try {
          final String url = params.getValue("src");
          if (url == null) {
            throw new ClientException(ClientException.TYPE_XML, "Parameter scr not found" + name);
          }
          final ByteData data = ClientRegistry.loadSource(url, false);
          String layout = params.getValue("lay");
          int layoutCode = 0;
          // Letters are ORed together and unknown letters are ignored, so "ca" gives LAYOUT_CENTER
          // | LAYOUT_NEWLINE_AFTER.
          if (layout != null) {
            // item layout flags: left, right, center, newline before, newline after
            for (int i = 0, length = layout.length(); i < length; i++) {
              switch (layout.charAt(i)) {
                case 'l':
                  layoutCode |= Item.LAYOUT_LEFT;
                  break;
                case 'r':
                  layoutCode |= Item.LAYOUT_RIGHT;
                  break;
                case 'c':
                  layoutCode |= Item.LAYOUT_CENTER;
                  break;
                case 'a':
                  layoutCode |= Item.LAYOUT_NEWLINE_AFTER;
                  break;
                case 'b':
                  layoutCode |= Item.LAYOUT_NEWLINE_BEFORE;
                  break;
              }
            }
          }
          currentElement = new ImageField(label,
                                            Image.createImage(data.data, data.offset, data.length),
                                            layoutCode, params.getValue("t"), url);
        } catch (IOException e) {
          throw new ClientException(ClientException.TYPE_IO, e);
        }
      } else if (name.startsWith("tf")) {
        final int type;
        // A bare tf accepts any text; otherwise the third letter chooses the constraint, and an
        // unknown letter fails the parse.
        if (name.length() == 2) {
          type = TextField.ANY;
        } else {
          switch (name.charAt(2)) {
            case 'e':
              type = TextField.EMAILADDR;
              break;
            case 'n':
              type = TextField.NUMERIC;
              break;
            case 's':
              // Text field constraints combine a base type with a modifier flag; 's' adds PASSWORD
              // to numeric.
              type = TextField.NUMERIC | TextField.PASSWORD;
              break;
            case 'p':
              type = TextField.PASSWORD;
              break;
            case 't':
              type = TextField.PHONENUMBER;
              break;
            case 'u':
              type = TextField.URL;
              break;
            default:
              throw new ClientException(ClientException.TYPE_XML, "Unknown element " + name);
          }
        }
        currentElement = new EditableField(label, type);
      } else if ("st".equals(name)) {
        currentElement = new TextItem(label, params.getValue("t"));
      } else if ("va".equals(name)) {
        // A hidden holder for a value, registered like a field but not displayed.
        currentElement = new TextItem("", "");
        show = false;
      } else if ("tick".equals(name)) {
        final FormScreen formScreen = (FormScreen) context.getScreen();
        // An empty ticker is installed before the hidden TickerValue variable is bound to the
        // screen.
        formScreen.screen.setTicker(new Ticker(""));
        currentElement = new TickerValue(formScreen);
        show = false;
      } else if ("bu".equals(name)) {
        // Buttons create no variable, so they need no n; their priority is 1 and their outcome
        // comes from oe.
        final Command command = new Command(label, typeCode(params.getValue("t")), 1);
        final FormScreen formScreen = (FormScreen) context.getScreen();
        formScreen.addCommand(command, params.getValue("oe"));
      } else if ("form".equals(name)) {
        final FormScreen formScreen = new FormScreen(params.getValue("l"), context);
        context.setScreen(formScreen);
        // These replace any output, vars and saved from an earlier form. form records the source,
        // which Data checks to decide whether a form is already loaded.
        context.setVariable("output", new StringBuffer());
        context.setVariable("vars", new Hashtable());
        context.setVariable("saved", new Vector());
        context.setVariable("form", context.getVariable("source"));
        // The screen is shown here only when r is t.
        if ("t".equals(params.getValue("r"))) {
          formScreen.show();
        }
      } else {
        // Unknown elements are ignored; the outcomeName and saved values set above are cleared by
        // reset when the element ends.
        return;
      }
    }
    if (show) {
      displayedElement = currentElement;
    }
    if (currentElement != null) {
      // Any element that created a variable must name it with n.
      if (varName == null) {
        throw new ClientException(ClientException.TYPE_XML, "Variable name not given in " + name);
      }
      variableName = varName;
    }
  }

  public static String resolveParam(final Context context, final Attributes params,
                                    final int index) {
    // A literal urlN attribute wins, then the current value of the variable named by varN; with
    // neither, a ClientException is thrown. For index 2 that is url2, then var2.
    return resolveVariable(context, params, paramNames[index * 2], paramNames[index * 2 + 1]);
  }

  public static boolean hasParam(final Attributes params, final int index) {
    return params.getValue(paramNames[index * 2]) != null
           || params.getValue(paramNames[index * 2 + 1]) != null;
  }

  private static String resolveVariable(final Context context, final Attributes params,
                                        final String urlName, final String varName) {
    final String url = params.getValue(urlName);
    if (url != null) {
      return url;
    }
    final String varNameValue = params.getValue(varName);
    if (varNameValue != null) {
      return getVariable(context, varNameValue).getValue();
    }
    throw new ClientException(ClientException.TYPE_ACTION, urlName + "/" + varName + " required");
  }

  public static Variable getVariable(final Context context, final String name) {
    if (name == null) {
      throw new ClientException(ClientException.TYPE_ACTION, "Variable not specified");
    }
    // Both a null name and a name missing from the form's table throw ClientException instead of
    // returning null.
    final Variable variable = (Variable) ((Hashtable) context.getVariable("vars")).get(name);
    if (variable == null) {
      throw new ClientException(ClientException.TYPE_ACTION, "Variable " + name + " not found");
    }
    return variable;
  }

  public static void setVariable(final Context context,
                                 final String name, final Variable var, final boolean saved) {
    ((Hashtable) context.getVariable("vars")).put(name, var);
    if (saved) {
      final Vector savedList = (Vector) context.getVariable("saved");
      // Name and variable are appended as a pair, so entry n sits at 2n and 2n+1 and countSaved
      // halves the size. A name saved twice appears twice here, while the table keeps only the
      // latest variable.
      savedList.addElement(name);
      savedList.addElement(var);
    }
  }

  public static int countSaved(final Context context) {
    return ((Vector) context.getVariable("saved")).size() / 2;
  }

  public static String getSavedName(final Context context, final int number) {
    return (String) ((Vector) context.getVariable("saved")).elementAt(number * 2);
  }

  public static Variable getSavedValue(final Context context, final int number) {
    return (Variable) ((Vector) context.getVariable("saved")).elementAt(number * 2 + 1);
  }

  public static int typeCode(final String typeName) {
    if (typeName == null) {
      return Command.SCREEN;
    }
    int command = 0;
    // Only the first letter counts, so ok and o both give OK; null and unknown letters give
    // SCREEN.
    switch (typeName.charAt(0)) {
      case 'e':
        command = Command.EXIT;
        break;
      case 'b':
        command = Command.BACK;
        break;
      case 'c':
        command = Command.CANCEL;
        break;
      case 'o':
        command = Command.OK;
        break;
      case 'h':
        command = Command.HELP;
        break;
      case 's':
        command = Command.STOP;
        break;
      case 'i':
        command = Command.ITEM;
        break;
      default:
        command = Command.SCREEN;
    }
    return command;
  }

  public ElementHandler findHandler(final Context context, final String name,
                                    final Attributes params) {
    // Returning this keeps one instance, and so one set of per-element fields, for every element
    // of the form.
    return this;
  }

  public void onText(final Context context, final String text) {
    currentElement.setValue(text);
  }

  public void onEnd(final Context context, final String name) {
    if ("v".equals(name)) {
      return;
    }
    // Queued triples become choice items in order; two v children leave six entries and so append
    // two items.
    if ("cg".equals(name) || "cgm".equals(name) || "list".equals(name)) {
      final ChoiceField choice = (ChoiceField) currentElement;
      for (int i = 0, length = pendingValues.size() / 3; i < length; i++) {
        choice.appendItem(
            (String) pendingValues.elementAt(i * 3 + 0),
            (String) pendingValues.elementAt(i * 3 + 1),
            (String) pendingValues.elementAt(i * 3 + 2));
      }
    }
    if (displayedElement != null) {
        final FormScreen formScreen = (FormScreen) context.getScreen();
      formScreen.addItem(displayedElement, outcomeName);
      if ("cgm".equals(name)) {
        formScreen.setIgnoreSelection(true);
      }
    }
    if (currentElement != null) {
      // Registration does not depend on display, so hidden elements such as va, tick and list are
      // still reachable by name.
      setVariable(context, variableName, currentElement, saved);
    }
    if ("form".equals(name)) {
      final FormScreen formScreen = (FormScreen) context.getScreen();
      // The screen is rebuilt once, after all its items have been added.
      formScreen.rebuild();
    }
    reset();
  }

  private void reset() {
    currentElement = null;
    displayedElement = null;
    variableName = null;
    outcomeName = null;
    saved = false;
    // Clearing the queue keeps v values from one choice out of the next.
    pendingValues.removeAllElements();
  }

  private static void logName(String name) {
    if (debug) {
      System.out.println("DEBUG: Form element " + name);
    }
  }

  private static void logError(Exception e) {
    if (debug) {
      if (e != null) {
        System.out.println("DEBUG: Form " + e.getMessage());
        e.printStackTrace();
      } else {
        System.out.println("DEBUG: Form null");
      }
    }
  }

  static {
    // register element and attribute names
    final String[] elementNames = { "form", "cg", "cgm", "df", "dfd", "dft", "ga", "gan", "im",
                                   "tf", "tfe", "tfn", "tfp", "tft", "tfu", "tfs", "st", "tick",
                                   "va", "bu", "list", "c", "v", "t", "p1", "p2", "p3", "p4", "p5",
                                   "url1", "url2", "url3", "var1", "var2", "var3" };
    // Runs once when the class loads; emptyBuffer is created in the same block.
    for (int i = 0; i < elementNames.length; i++) {
      XmlParser.addInterned(elementNames[i]);
    }

    emptyBuffer = new ByteData();
  }
}
