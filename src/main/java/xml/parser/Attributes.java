/*
 * Copies an element's attribute table into one flat array of names and values, then answers
 * lookups by key and builds a printable summary of the pairs.
 */
package xml.parser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hash table wrapper for element attribute lists.
 */
public final class Attributes {

  // Name/value pairs
  private final String [] names;

  Attributes(Hashtable pairs) {
    // There are two slots per pair, with a name at each even index and its value just after it, so
    // three attributes fill six slots.
    names = new String[pairs.size() * 2];

    int pos = 0;
    for (Enumeration e = pairs.keys(); e.hasMoreElements(); ) {
      String key = (String)(e.nextElement());
      String val = (String)(pairs.get(key));
      names[pos++] = key;
      names[pos++] = val;
    }
  }

  public String getValue (String key) {
    final int len = names.length;
    // The scan steps over names only. Finding a key costs time in proportion to the attribute
    // count, and an absent key falls through to null.
    for (int i = 0; i < len; i += 2) {
      if (names[i].equals(key)) return names[i+1];
    }
    return null;
  }

  public String toString() {
    // Approximate initial capacity of the buffer
    final StringBuffer out = new StringBuffer(names.length * 16);
    out.append("Attributes [");
    final int len = names.length;
    for (int i = 0; i < len; i += 2) {
      out.append(names[i]).append("=\"").append(names[i+1]).append("\" ");
    }
    out.append("]");

    return out.toString();
  }
}
