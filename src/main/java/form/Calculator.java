/*
 * Evaluates one arithmetic expression per run with a recursive-descent parser: parseAddSub calls
 * parseMulDiv, which calls parseOperand and parseAtom, so multiplication and division bind tighter
 * than addition and subtraction. All parse methods share the cursor fields pos and currentChar,
 * which evaluate resets before parsing starts. A name in the expression is looked up in the
 * variable table, and its text is evaluated by a new Calculator with the same decimals. run turns
 * the scaled long into decimal text and writes it to the target variable, or writes an empty
 * string when a RuntimeException occurs.
 */
package form;

import java.util.Hashtable;

import melreria.ActionHandler;
import melreria.Context;
import melreria.Variable;
import xml.parser.Attributes;
import xml.parser.XmlParser;

// Evaluates an arithmetic expression in fixed-point arithmetic (scaled by 10^decimals)
// and stores the formatted result in a variable.
public final class Calculator implements ActionHandler, Runnable {
  private static final String TYPE_NAME = "mat";

  private Hashtable variables;
  private String varName;
  private String expression;
  /**
   * Every intermediate value is the real number times scaleFactor(decimals); with 2 decimals, 1.5
   * is held as 150.
   */
  private int decimals;

  private int pos;
  private char currentChar;

  private static final boolean debug = false;

  static {
    XmlParser.addInterned(TYPE_NAME);
  }

  public Calculator() {}

  Calculator(final Hashtable variables, final String varName, final String expression,
             final int decimals) {
    this.variables = variables;
    this.varName = varName;
    // The appended '=' is a terminator: it matches no operator or atom, so each parse loop stops
    // on it instead of reading past the end of the text.
    this.expression = expression + "=";
    this.decimals = decimals;
  }

  public void cleanup() {}

  public String getName() {
    return TYPE_NAME;
  }
  
  public Runnable createRunnable(final Context context, final Attributes params) {
    // An absent p3 means zero decimals; a non-numeric p3 throws NumberFormatException here, before
    // run is ever called.
    final String decimalsText = params.getValue("p3");
    return new Calculator((Hashtable) context.getVariable("vars"), params.getValue("p1"),
                          params.getValue("p2"),
                          decimalsText == null ? 0 : Integer.parseInt(decimalsText));
  }

  public void run() {
    // Any RuntimeException from parsing or formatting, such as division by zero or running past
    // the terminator, is caught below and leaves the target variable empty.
    try {
      final StringBuffer buf = new StringBuffer(20);
      final long res = evaluate();
      String value = String.valueOf(res);
      if (value.charAt(0) == '-') {
        buf.append('-');
        value = value.substring(1);
      }
      // With decimals 2, -5 becomes "-" then "0." plus one zero plus "5", giving -0.05; 12 gives
      // 0.12; 1234 gives 12.34. zeroCount is only used when the digits are not longer than
      // decimals, so it is never negative there.
      int zeroCount = decimals - value.length();
      if (value.length() - decimals <= 0) {
        buf.append("0.");
        for (int i = 0; i < zeroCount; i++) {
          buf.append("0");
        }
        buf.append(value);
      } else {
        if (decimals != 0) {
          buf.append(value.substring(0, value.length() - decimals)).append('.')
              .append(value.substring(value.length() - decimals));
        } else {
          buf.append(value);
        }
      }
      ((Variable) variables.get(varName)).setValue(buf.toString());
    } catch (RuntimeException e) {
      ((Variable) variables.get(varName)).setValue("");
    }
  }

  long evaluate() {
    pos = 0;
    nextChar();
    return parseAddSub();
  }

  private long parseAddSub() {
    long x = parseMulDiv();

    for (;;) {
      if (currentChar == '+') { // addition
        nextChar();
        x = add(x, parseMulDiv());
      } else if (currentChar == '-') { // subtraction
        nextChar();
        x = subtract(x, parseMulDiv());
      } else {
        return x;
      }
    }
  }

  private long parseMulDiv() {
    long x = parseOperand();

    while (true) {
      if (currentChar == '*') {
        nextChar();
        x = multiplyScaled(x, parseOperand());
      } else if (currentChar == '/') {
        nextChar();
        x = divideScaled(x, parseOperand());
      } else {
        return x;
      }
    }
  }

  private long parseOperand() {
    long x = parseAtom();

    for (;;) {
      return x;
    }
  }

  private long parseAtom() {
    long x = 0;

    if (currentChar >= '0' && currentChar <= '9' || // numbers
        currentChar >= 'a' && currentChar <= 'z' || // variables
        currentChar >= 'A' && currentChar <= 'Z' || // variables
        currentChar == '.') {
      x = parseValue();
    } else if (currentChar == '(') { // brackets
      nextChar();
      x = parseAddSub();
      nextChar();
    } else if (currentChar == '+') { // unary plus
      nextChar();
      x = parseAtom();
    } else if (currentChar == '-') { // unary minus
      nextChar();
      // Negation applies to a single atom, so -2*3 is parsed as (-2)*3.
      x = -parseAtom();
    } else {
      throw new IllegalStateException("Unknown token " + currentChar);
    }

    return x;
  }

  final void nextChar() {
    do {
      // Spaces are skipped, so currentChar is never a space; reading past the end throws
      // StringIndexOutOfBoundsException.
      currentChar = expression.charAt(pos++);
    } while (currentChar == ' ');
  }

  private long parseValue() {
    if (currentChar >= 'a' && currentChar <= 'z' || currentChar >= 'A' && currentChar <= 'Z') {
      return parseVariable();
    } else {
      return parseNumber();
    }
  }

  long parseNumber() {
    long x = 0L;

    if (currentChar != '.') {
      // Integer digits are scaled up at once; with 2 decimals "3" becomes 300.
      x = parseDigits() * scaleFactor(decimals);
    }

    if (currentChar == '.') {
      nextChar();
      if (currentChar >= '0' && currentChar <= '9') {
        x += parseFraction();
      }
    }

    return x;
  }

  private long parseVariable() {
    // pos is already one past currentChar, so pos - 1 is where the name begins, and end grows by
    // one per character consumed; for "ab+1=" the name spans 0 to 2, giving "ab".
    int start = pos - 1;
    int end = pos - 1;
    while (true) {
      if (currentChar >= '0' && currentChar <= '9' || // numbers
          currentChar >= 'a' && currentChar <= 'z' || // variables
          currentChar >= 'A' && currentChar <= 'Z') {
        nextChar();
        end++;
      } else {
        break;
      }
    }
    final String name = expression.substring(start, end);
    final String value = ((Variable) variables.get(name)).getValue();
    // The variable's text is itself parsed as an expression at the same scale, so a value of "1.5"
    // with 2 decimals contributes 150.
    return new Calculator(null, null, value, decimals).evaluate();
  }

  final long parseDigits() {
    long x = 0;
    while (true) {
      x = (x * 10L) + currentChar - '0';
      nextChar();
      if (currentChar >= '0' && currentChar <= '9') {
        continue;
      }
      break;
    }
    return x;
  }

  private long parseFraction() {
    int decimalsParsed = 0;
    long x = 0L;
    while (true) {
      x = (x * 10L) + currentChar - '0';
      decimalsParsed++;
      nextChar();
      if (currentChar >= '0' && currentChar <= '9') {
        continue;
      }
      break;
    }
    // Aligns the parsed fraction to the scale: with 2 decimals, "5" becomes 50, while "14159" is
    // divided by 1000 to give 14, so extra digits are truncated, not rounded.
    if (decimals - decimalsParsed >= 0) {
      x = x * scaleFactor(decimals - decimalsParsed);
    } else {
      x = x / scaleFactor(decimalsParsed - decimals);
    }
    return x;
  }

  long add(final long a, final long b) {
    return a + b;
  }

  long subtract(final long a, final long b) {
    return a - b;
  }

  long multiplyScaled(final long a, final long b) {
    // Both operands carry one scale factor, so the product is divided by it once: with 2 decimals,
    // 1.50*2.00 is 150*200/100 = 300, i.e. 3.00. The product is formed before dividing and can
    // overflow.
    return a * b / scaleFactor(decimals);
  }

  long divideScaled(final long a, final long b) {
    // The dividend is scaled up first to keep the quotient's fraction: 3.00/2.00 is 300*100/200 =
    // 150, i.e. 1.50. A zero divisor throws ArithmeticException.
    return a * scaleFactor(decimals) / b;
  }

  private static long scaleFactor(final int digits) {
    // Only 1 to 6 digits are supported; zero and any other count give a factor of 1.
    switch (digits) {
      case 1:
        return 10L;
      case 2:
        return 100L;
      case 3:
        return 1000L;
      case 4:
        return 10000L;
      case 5:
        return 100000L;
      case 6:
        return 1000000L;
      default:
        return 1L;
    }
  }

  private static void ignoreMessage(String message) {
    if (debug) {
      System.out.println("DEBUG: Calculator ignoring message:" + message);
    }
  }

  private static void ignoreError(Exception t) {
    if (debug) {
      System.out.println("DEBUG: Calculator ignoring error:" + t.getMessage());
    }
  }
}
