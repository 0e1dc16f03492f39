/*
 * Fills form variables from a data document. A v element either sets the named variable through
 * the text that follows it or, while an l element is open, appends an item to that list's
 * ChoiceField instead. A data element with a form attribute, when the context has no form yet,
 * loads that form and parses it into the same context first, so the variables exist before values
 * arrive.
 */
package form;

import java.io.IOException;
import java.util.Hashtable;

import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.ElementHandler;
import melreria.Variable;
import xml.parser.Attributes;
import xml.parser.XmlParser;

public final class Data implements ElementHandler {
  private static final String TYPE_NAME = "data";

  private Variable variable = null;
  private ChoiceField replacer = null;
  /**
   * A handler with firstPass set returns a fresh second-pass handler from findHandler, and a
   * second-pass handler returns itself for every later element.
   */
  private boolean firstPass = true;

  private static final boolean debug = false;

  static {
    XmlParser.addInterned(TYPE_NAME);
    XmlParser.addInterned("l");
    XmlParser.addInterned("v");
  }

  public Data() {}

  private Data(final boolean firstPass) {
    this.firstPass = firstPass;
  }

  public String getName() {
    return TYPE_NAME;
  }

  public ElementHandler getChildHandler() {
    return new Data();
  }

  public void onStart(final Context context, final String name, final Attributes params) {
    if (name.equals("v")) {
      if (replacer == null) {
        // A name missing from the table leaves variable null, so the element's text is ignored.
        variable = (Variable) ((Hashtable) context.getVariable("vars")).get(params.getValue("n"));
      } else {
        final String src = params.getValue("src");
        final String va = params.getValue("va");
        final String te = params.getValue("te");
        replacer.appendItem(te == null ? "" : te, va, src);
      }
    } else if (name.equals("l")) {
      replacer = (ChoiceField) Form.getVariable(context, params.getValue("n"));
      // Replacement is on unless repl is f; count defaults to 0 and the prefix to empty.
      final boolean replace = !"f".equals(params.getValue("repl"));
      final String countText = params.getValue("count");
      final String pre = params.getValue("pre");
      replacer.configure(countText == null ? 0 : Integer.parseInt(countText), pre == null ? ""
                                                                                         : pre,
                         replace);
    } else if (name.equals("data")) {
      final String form = params.getValue("form");
      if (form != null && context.getVariable("form") == null) {
        try {
          // The data document's own source is kept under data before the form is parsed into this
          // context.
          context.setVariable("data", context.getVariable("source"));
          Context.parseInto(ClientRegistry.loadSource(form, false), context, form);
        } catch (IOException e) {
          throw new ClientException(ClientException.TYPE_IO, e);
        }
      }
    }
  }

  public ElementHandler findHandler(final Context context, final String name,
                                    final Attributes params) {
    if (firstPass) {
      return new Data(false);
    } else {
      return this;
    }
  }

  public void onText(final Context context, final String text) {
    if (variable != null) {
      variable.setValue(text);
    }
  }

  public void onEnd(final Context context, final String name) {
    if (name.equals("l")) {
      // Closing the list ends item mode, so later v elements set variables again.
      replacer = null;
    }
  }

  private static void logMessage(String message) {
    if (debug) {
      System.out.println("DEBUG: Data: " + message);
    }
  }

  private static void logError(Exception e) {
    if (debug) {
      if (e != null) {
        System.out.println("DEBUG: Data: " + e.getMessage());
        e.printStackTrace();
      } else {
        System.out.println("DEBUG: Data: null");
      }
    }
  }
}
