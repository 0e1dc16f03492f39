package xml.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import melreria.ByteData;
import melreria.ClientException;

/**
 * A simple, non-validating parser for XML input held in a byte buffer.
 *
 * How to use this parser works like the following example code:<br/>
 * <tt>
 * <br/>XmlHandler handler = new XmlHandler()<code>&#123;</code>
 * <br/> public void startElement(String qName, Attributes atts)<code>&#123;</code>
 * <br/><code>&nbsp;&nbsp;&#125;</code>
 * <br/> public void endElement(String qName)<code>&#123;</code>
 * <br/><code>&nbsp;&nbsp;&#125;</code>
 * <br/> public void characters(String content)<code>&#123;</code>
 * <br/><code>&nbsp;&nbsp;&#125;</code>
 * <br/> ...
 * <br/><code>&nbsp;&#125;</code>;
 * <br/>XmlParser parser = new XmlParser();
 * <br/>parser.setHandler(handler);
 * <br/>parser.parse(byteData);
 * </tt>
 *
 */
public final class XmlParser {
  /**
   * Never read.
   */
  private static final boolean validating = true;
  private static final boolean coalescing = true;

  private java.io.InputStreamReader reader = null;
  private char current;
  private int depth;

  /**
   * Shared by every parser instance; entries are added only through addInterned and never removed.
   */
  private static final Hashtable internPool = new Hashtable(64);

  private XmlHandler handler;

  private char [] buffer = new char [256];
  private int bufferLength = 0;
  private int bufferPos = 0;

  //local debug
  private static final boolean debug = false;

  //end local debug

// ---------- Public methods ------------

  public void setHandler(XmlHandler handler) {
    this.handler = handler;
  }

  public XmlHandler getHandler() {
    return this.handler;
  }

  public void parse(ByteData byteData) {
    if (byteData == null) {
      throw new NullPointerException("No InputStream provided");
    }

    // Decodes with the platform default charset; the declared encoding in an XML declaration is
    // not consulted.
    reader = (new InputStreamReader(new ByteArrayInputStream(byteData.data,byteData.offset,byteData.length) ) );

    try {
      parseDocument();
    } finally { // clean up reader
      // Closing runs even when parsing threw; a close failure then replaces the original
      // exception.
      try {
        reader.close();
      } catch (IOException ioex) {
      	throw new ClientException(
      			ClientException.TYPE_IO,
      			ioex);     
      } finally {
        reader = null;
      }
    }
  }

// --------- The parser engine ---------

  private void nextChar() {
    try {
      if (bufferPos >= bufferLength) {
        // Refills the whole buffer; read returns -1 at end of stream, so bufferLength below 1
        // means no more input.
        bufferLength = reader.read(buffer);
        bufferPos = 0;
        if (bufferLength < 1)
          throw new ClientException(ClientException.TYPE_XML,"End of stream reached prematurely.");
      }
      current = buffer[bufferPos++];
      return;
    } catch (IOException ioex) {
    	throw new ClientException(
    			ClientException.TYPE_IO,
    			ioex); 
    }
  }

  /**
   * Same as nextChar, but end of stream is reported instead of thrown, for places where the
   * document may legally end.
   */
  private boolean advanceOrEnd() /** Returns true if the stream end was reached */ {
    try {
      if (bufferPos >= bufferLength) {
        bufferLength = reader.read(buffer);
        bufferPos = 0;
        if (bufferLength < 1) return true;
      }
      current = buffer[bufferPos++];
      return false;
    } catch (IOException ioex) {
    	throw new ClientException(
    			ClientException.TYPE_IO,
    			ioex); 
    }
  }

  /**
   * Consumes the expected char, so on return current already holds the following char.
   */
  private void expect(char ch) {
    if (current != ch)
      throw new ClientException(ClientException.TYPE_XML,"Read char '" + current + "', expected '" + ch + "'.");

    nextChar();
  }

  private void parseDocument() {
    nextChar(); // read the first char
    // ---------------
    handler.startDocument();

    // Each pass starts with current on an unconsumed char; at depth 0 only tags and whitespace are
    // accepted before end of stream.
    while (true) {
      if (current == '<') {
        nextChar();

        switch (current) {
          // parseProcessingInstruction is never called from here, so processing instructions are
          // never reported to the handler.
          case '?': // <?XYZ ... > is a PI or XML declaration
            // Skip all and don't report this to the listeners
            while (current != '>') nextChar();
            break;

          case '!': // <!XYZ ... > is an SGML comment, CDATA section or entity
            // Skip all but the text of a CDATA section; a '>' inside a comment or CDATA is skipped.
            StringBuffer markup = new StringBuffer();
            while (current != '>' || !markupEnded(markup.toString())) {
              markup.append(current);
              nextChar();
            }
            String cdata = markup.toString();
            if (cdata.startsWith("![CDATA[") && cdata.length() > 10) {
              handler.characters(cdata.substring(8, cdata.length() - 2));
            }
            break;

          case '/': // </XYZ > is an end tag
            nextChar();
            parseEndTag();
            break;

          default: // <XYZ > is a start tag
            parseStartTag();
            break;
        }

        // Tag parsers leave current on '>', so this steps past it; end of stream is allowed only
        // here.
        if (advanceOrEnd()) break; // end the document
      } else if (depth != 0) { // we are not at the end of the doc
        parseText();
      } else if (skipWhitespaceAtEnd()) {
        break; // end the document, because no more non-whitespace chars remain.
      } else if (current != '<') {
        throw new ClientException(ClientException.TYPE_XML, "Read char '" + current + "' outside the root element.");
      }
    }

    // ---------------
    handler.endDocument();
  }

  /**
   * Tells whether a '>' ends the markup read so far from its '!': a comment ends only after "--"
   * and a CDATA section only after "]]".
   */
  private static boolean markupEnded(String markup) {
    if (markup.startsWith("!--")) {
      return markup.length() >= 5 && markup.endsWith("--");
    }
    return !markup.startsWith("![CDATA[") || markup.endsWith("]]");
  }

  private void skipToTagEnd() {
    while (current != '>') nextChar();
  }

  /**
   * For the XML declaration, attributes are parsed and discarded; other instructions collect
   * everything up to "?>" as data.
   */
  private void parseProcessingInstruction() {
    String target = parseName();

    // Ignore PI's "xml" and "XML"
    if ("xml".equals(target.toLowerCase())) {
      parseAttributes();
      expect('?');

      if (current != '>') {
        throw new ClientException(ClientException.TYPE_XML, "Tag does not end with >");
      }
    } else {
      StringBuffer instr = new StringBuffer();
      char last = current;
      nextChar();

      // Keeps one char of lookahead so "?>" is detected; for "<?t a?>" the data is "a".
      while (!(last == '?' && current == '>')) {
        instr.append(last);
        last = current;
        nextChar();
      }

      handler.processingInstruction(target, instr.toString());
    }
  }

  private void parseEndTag() {
    String tag = parseName();

    if (current != '>') {
      throw new ClientException(ClientException.TYPE_XML, "Tag does not end with >");
    }

    // Depth is not checked against the start tag name, so mismatched end tags pass.
    depth--;
    handler.endElement(tag);
  }

  private void parseStartTag() {
    String tag = parseName();

    Hashtable at = parseAttributes();

    handler.startElement(tag, new Attributes(at));

    // Empty-element tag: endElement is reported at once and depth is left unchanged.
    if (current == '/') {
      nextChar();
      handler.endElement(tag);
    } else {
      depth++;
    }

    if (current != '>') {
      throw new ClientException(ClientException.TYPE_XML, "Tag does not end with >");
    }
  }

  /**
   * Leading whitespace is dropped and inner runs collapse to a single space; "  a \n b<" yields "a
   * b ".
   */
  private void parseText() {
    StringBuffer st = new StringBuffer();
    skipWhitespace();

    while (current != '<') {
      if (current == '&') {
        st.append(parseReference());
        // parseReference leaves current on ';', so this skips it.
        nextChar();
      } else if (coalescing && isWhitespace()) {
        st.append(' ');
        skipWhitespace();
      } else {
        st.append(current);
        nextChar();
      }
    }

    if (st.length() > 0) {
      handler.characters(st.toString());
    }
  }

  private void skipWhitespace() {
    while (isWhitespace()) nextChar();
  }

  /**
   * Leaves current on the first non-whitespace char when it returns false.
   */
  private boolean skipWhitespaceAtEnd() /** returns true if the end of the stream is reached, false if it is not reached. */ {
    while (isWhitespace())
      if (advanceOrEnd()) return true;
    return false;
  }

  private String parseReference() {
    nextChar();

    if (current == '#') {// Entities
      return String.valueOf(parseCharReference());
    } else {// Character references
      String entity = parseName();
      if ("amp".equals(entity)) return "&";
      else if ("lt".equals(entity)) return "<";
      else if ("gt".equals(entity)) return ">";
      else if ("quot".equals(entity)) return "\"";
      else if ("apos".equals(entity)) return "'";
      else {
        throw new ClientException(ClientException.TYPE_XML, "Character reference " + entity + " not recognized");
      }
    }
  }

  /**
   * "&#x41;" reads "41" in radix 16, giving 'A'; values above 0xFFFF are truncated by the char
   * cast.
   */
  private char parseCharReference() {
    int radix = 10;
    nextChar();

    if (current == 'x') {
      radix = 16;
      nextChar();
    }

    StringBuffer refst = new StringBuffer();

    // Runs at least once, so "&#;" consumes ';' as a digit and reads on to the next ';'.
    do {
      refst.append(current);
      nextChar();
    } while (current != ';');

    try {
      int val = Integer.parseInt( refst.toString(), radix);
      return (char) val;
    } catch (NumberFormatException ex) {
    	throw new ClientException(ClientException.TYPE_XML,ex);
    }
  }

  private String parseName() {
    StringBuffer name = new StringBuffer();

    if (!isNameStart()) {
      throw new ClientException(ClientException.TYPE_XML, "Invalid char " + current + " as start of Name");
    }

    // Digits, '.', '-', '_' and ':' may follow the first char but not start a name.
    do {
      name.append(current);
      nextChar();
    } while (isNameChar(current) ||
             current == '.' ||
             current == '-' ||
             current == '_' ||
             current == ':');

    // Trailing whitespace is consumed so callers see the next token in current.
    skipWhitespace();
    return intern(name.toString());
  }

  private boolean isNameStart() {
    return isLetter(current) || current == '_' || current == ':';
  }

  private boolean isWhitespace() {
    return (current == ' ' || current == '\t' || current == '\r' || current == '\n');
  }

  private Hashtable parseAttributes() {
    Hashtable attr = new Hashtable();

    while (isNameStart()) {
      String name = parseName();
      expect('=');
      skipWhitespace();
      attr.put(name, parseAttributeValue());
    }

    return attr;
  }

  private String parseAttributeValue() {
    StringBuffer st = new StringBuffer();
    // The opening quote decides the closing one, so the other quote kind may appear inside.
    char endChar = current;

    if (current != '"' && current != '\'') {
      throw new ClientException(ClientException.TYPE_XML, "Attribute value not started with '\"' or '''");
    }

    nextChar();

    while (current != endChar) {
      if (current == '<') {
        throw new ClientException(ClientException.TYPE_XML, "No '<' allowed in attribute value");
      } else if (current == '&') {
        // current stays on ';' here; the shared nextChar below steps past it.
        st.append(parseReference());
      } else {
        st.append(current);
      }

      nextChar();
    }

    nextChar();
    skipWhitespace();
    return intern(st.toString());
  }

// --------- Useful static methods ---------

  public static String intern(String value) {
    if (!internPool.containsKey(value)) // the string is not interned
      return value; // just return the string
    else // string is interned
      return (String) internPool.get(value);
  }

  public static void addInterned(String s) {
    internPool.put(s, s);
  }

  public static boolean isInterned(String s) {
    return internPool.containsKey(s);
  }

  /**
   * Only ASCII and Latin-1 letters count; the multiplication and division signs are excluded by
   * the gaps.
   */
  private static boolean isLetter(char ch) {
    return ('A' <= ch && ch <= 'Z') ||
        ('a' <= ch && ch <= 'z') ||
        ('\u00C0' <= ch && ch <= '\u00D6') ||
        ('\u00D8' <= ch && ch <= '\u00F6') ||
        ('\u00F8' <= ch && ch <= '\u00FF');
  }

  private static boolean isNameChar(char ch) {
    return (isLetter(ch)) ||
        ('0' <= ch && ch <= '9');
  }

// --------- Local debug methods ---------

  private static void discard(String msg) {
    if (debug == true) System.out.println("discarded: " + msg);
  }

  private static void discardString(String msg) {
    if (debug == true) System.out.println("discarded string: " + msg);
  }

}
