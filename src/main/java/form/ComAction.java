/*
 * Carries out a com action chosen by p1. send and rsend fetch a URL, sending the context's output
 * buffer as request data, then push a Context built from the response and show its screen. ver
 * stores up to three version strings and a URL prefix in ComSource for later requests. The output
 * buffer is emptied after every command, whether it succeeds or throws.
 */
package form;

import java.io.IOException;

import melreria.ActionHandler;
import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import xml.parser.Attributes;
import xml.parser.XmlParser;

public final class ComAction implements ActionHandler, Runnable {
  private static final String TYPE_NAME = "com";

  private Context context;
  private Attributes params;

  private static final boolean debug = false;

  static {
    XmlParser.addInterned(TYPE_NAME);
    XmlParser.addInterned("rsend");
    XmlParser.addInterned("send");
    XmlParser.addInterned("ver");
  }

  public ComAction() {}

  private ComAction(final Context context, final Attributes params) {
    this.context = context;
    this.params = params;
  }

  public void cleanup() {}

  public String getName() {
    return TYPE_NAME;
  }

  public Runnable createRunnable(final Context context, final Attributes params) {
    return new ComAction(context, params);
  }

  public void run() {
    final String command = getParam("p1");
    final StringBuffer output = (StringBuffer) context.getVariable("output");
    try {
      if (command.equals("send")) {
        String url = Form.resolveParam(context, params, 1);
        fetchAndDisplay(output, url);
      } else if (command.equals("rsend")) {
        // rsend removes the current context first, so the fetched page takes its place instead of
        // stacking on top of it.
        ClientRegistry.popContext();
        String url = Form.resolveParam(context, params, 1);
        fetchAndDisplay(output, url);
      } else if (command.equals("ver")) {
        // Each version is null when neither urlN nor varN is given, and a null version is left out
        // of the request headers.
        ComSource.clientVer1 = resolveParam(context, params, 1);
        ComSource.clientVer2 = resolveParam(context, params, 2);
        ComSource.clientVer3 = resolveParam(context, params, 3);
        // A null p2 clears the prefix, so relative URLs fall back to the base URL.
        ComSource.urlPrefix = getParam("p2");
      } else {
        throw new ClientException(ClientException.TYPE_ACTION, "Unknown command " + command);
      }
    } catch (IOException e) {
      // Only IOException is wrapped; ClientExceptions from parameter lookup propagate unchanged.
      throw new ClientException(ClientException.TYPE_IO, e);
    } finally {
      output.setLength(0);
    }
  }

  private static String resolveParam(final Context context, final Attributes params,
                                     final int number) {
    if (Form.hasParam(params, number)) {
      return Form.resolveParam(context, params, number);
    } else {
      return null;
    }
  }

  private void fetchAndDisplay(final StringBuffer output, final String url) throws IOException {
    final ByteData result = ComSource.fetchData(url, output);
    ClientRegistry.pushContext()[0] = new Context(result, url);
    ClientRegistry.peekContext()[0].getScreen().show();
  }

  private String getParam(final String name) {
    return params.getValue(name);
  }

  private static void registerName(final String name) {
    if (debug) {
      System.out.println("DEBUG: ComAction command:" + name);
    }
  }

  private static void ignoreError(Exception e) {
    if (debug) {
      System.out.println("DEBUG: ComAction ignoring exception: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
