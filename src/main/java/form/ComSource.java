/*
 * Fetches resources over HTTP in two ways: as the client's DataSource through load, which sends no
 * data, and for ComAction through fetchData, which sends the form output as request data. Shared
 * state lives in static fields: the base URL read from an application property, the prefix and
 * version strings set by ComAction, a description of the screen, the session cookie and a redirect
 * flag. fetchData resolves the URL, and openConnection follows temporary redirects, sending the
 * non-null cookie, screen and version headers on every hop. fetchData then reads the body into a
 * ByteData and closes the stream and connection.
 */
package form;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import melreria.ByteData;
import melreria.ClientRegistry;
import melreria.DataSource;
import melreria.Main0;
import melreria.SplashCanvas;

public final class ComSource implements DataSource {
  static String baseUrl = null;
  static String urlPrefix = null;
  static String screenInfo = null;
  static String cookie = null;
  static String clientVer1 = null;
  static String clientVer2 = null;
  static String clientVer3 = null;
  private static boolean notRedirected = true;

  private static final boolean debug = false;

  public ComSource() {
    baseUrl = Main0.getProperty("base");
    final Canvas scr = new SplashCanvas();
    final Display disp = Display.getDisplay(Main0.getInstance());
    // Screen description as width*height*colours followed by c for colour or nc otherwise, for
    // example 176*208*65536c.
    screenInfo = "" + scr.getWidth() + "*" + scr.getHeight() + "*" + disp.numColors()
                 + (disp.isColor() ? "c" : "nc");
  }

  /**
   * The cookie and screen description survive close; only the URL and version settings are
   * cleared.
   */
  public void close() {
    baseUrl = null;
    urlPrefix = null;
    clientVer1 = null;
    clientVer2 = null;
    clientVer3 = null;
  }

  static String resolveUrl(final String url) {
    if (urlPrefix == null && baseUrl == null || url.startsWith("http://")) {
      return url;
    } else if (urlPrefix != null) {
      return urlPrefix + url;
    } else {
      return baseUrl + url;
    }
  }

  public boolean isCacheable() {
    // False when the latest request was redirected, since the flag is reset at the start of each
    // request.
    return notRedirected;
  }

  public ByteData load(final String url) throws IOException {
    return fetchData(url, null);
  }

  static ByteData fetchData(final String url, final StringBuffer postData) throws IOException {
    HttpConnection connection = null;
    InputStream inputStream = null;
    try {
      connection = openConnection(postData, resolveUrl(url));
      inputStream = connection.openInputStream();
      int contentLength = (int) connection.getLength();
      final ByteData result;
      // getLength gives -1 when the server sends no length; in that case the constructor without a
      // length is used.
      if (contentLength != -1) {
        result = new ByteData(inputStream, contentLength);
      } else {
        result = new ByteData(inputStream);
      }
      return result;
    } finally {
      ClientRegistry.closeStream(inputStream);
      ClientRegistry.closeConnection(connection);
    }
  }

  private static HttpConnection openConnection(final StringBuffer postData, final String url)
      throws IOException {
    notRedirected = true;
    String actualUrl = url;
    while (true) {
      final HttpConnection connection = (HttpConnection) Connector.open(actualUrl);
      // Whatever fails on this hop, the bad status included, closes the connection first.
      try {
        if (postData != null && postData.length() > 0) {
          // A copy is passed because setDataHeaders rewrites characters in place; the caller's
          // buffer and later hops keep the original text.
          setDataHeaders(connection, new StringBuffer(postData.toString()));
        }
        setCommonHeaders(connection);
        final int responseCode = connection.getResponseCode();
        // Cookies are read before the status is checked, so a session cookie set on a redirect is
        // sent on the next hop.
        captureCookies(connection);

        switch (responseCode) {
          case HttpConnection.HTTP_OK:
            return connection;
          case HttpConnection.HTTP_MOVED_TEMP:
            // Only a 302 is followed; any status other than 200 or 302 fails.
            actualUrl = connection.getHeaderField("Location");
            notRedirected = false;
            ClientRegistry.closeConnection(connection);
            break;
          default:
            throw new IOException("HTTP " + responseCode + " - " + actualUrl);
        }
      } catch (IOException e) {
        ClientRegistry.closeConnection(connection);
        throw e;
      }
    }
  }

  private static void setCommonHeaders(final HttpConnection connection) throws IOException {
    setHeader(connection, "Cookie", cookie);
    setHeader(connection, "Screen", screenInfo);
    setHeader(connection, "MelreRia-ver1", clientVer1);
    setHeader(connection, "MelreRia-ver2", clientVer2);
    setHeader(connection, "MelreRia-ver3", clientVer3);
  }

  private static void setHeader(final HttpConnection connection, final String name,
                                final String value) throws IOException {
    if (value != null) {
      connection.setRequestProperty(name, value);
    }
  }

  static void setDataHeaders(final HttpConnection connection, final StringBuffer postData)
      throws IOException {
    // Line breaks cannot be sent inside a header value, so each one becomes '#' and its index is
    // listed: "a\nb\r\n" is sent as "a#b##" with lfs "1,4," and crs "3,".
    StringBuffer lfs = new StringBuffer();
    StringBuffer crs = new StringBuffer();
    final int length = postData.length();
    for (int i = 0; i < length; i++) {
      if (postData.charAt(i) == '\n') {
        postData.setCharAt(i, '#');
        lfs.append(i).append(',');
      }
      if (postData.charAt(i) == '\r') {
        postData.setCharAt(i, '#');
        crs.append(i).append(',');
      }
    }
    connection.setRequestProperty("MelreRia-data", postData.toString());
    connection.setRequestProperty("MelreRia-lfs", lfs.toString());
    connection.setRequestProperty("MelreRia-crs", crs.toString());
  }

  static void captureCookies(final HttpConnection connection) throws IOException {
    String key;
    for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
      // Header names are compared without case. Within each Set-Cookie value, the parts split on
      // ';' are scanned, and the last one starting with JSESSIONID= replaces the stored cookie, so
      // "JSESSIONID=abc; Path=/" stores "JSESSIONID=abc".
      if (key.toLowerCase().equals("set-cookie")) {
        String value = connection.getHeaderField(i);
        while (value != null) {
          String[] split = splitPair(value, ';');
          if (split[0].startsWith("JSESSIONID=")) {
            cookie = split[0];
          }
          value = split[1];
        }
      }
    }
  }

  private static String[] splitPair(final String pair, final char delimiter) {
    final String[] parts = new String[2];
    final int delimiterIndex = pair.indexOf(delimiter);
    // With no delimiter the second part stays null, which ends the caller's scan.
    if (delimiterIndex != -1) {
      parts[0] = pair.substring(0, delimiterIndex).trim();
      parts[1] = pair.substring(delimiterIndex + 1).trim();
    } else {
      parts[0] = pair.trim();
    }
    return parts;
  }

  private static void logMessage(String message) {
    if (debug) {
      System.out.println("DEBUG: ComSource: " + message);
    }
  }

  private static void logError(Exception e) {
    if (debug) {
      if (e != null) {
        System.out.println("DEBUG: ComSource: " + e.getMessage());
        e.printStackTrace();
      } else {
        System.out.println("DEBUG: ComSource: null");
      }
    }
  }
}
