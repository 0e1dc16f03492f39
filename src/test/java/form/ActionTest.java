/*
 * Runs the mat, if, lst, pie and mai actions through Context.runActions on forms parsed from
 * inline text, and checks variables, list items, output and the context stack. All tests share one
 * Main0 started once. Helpers build each form under the path /actions.xml; that path reappears as
 * the form attribute of wrapped output. Variables are read and written through Form.getVariable.
 * Some tests chain actions, so one action's result feeds the next.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Screen;

import org.junit.BeforeClass;
import org.junit.Test;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Phone;

/** The actions mat, if, lst, pie and mai, run as a form's action lists run them. */
public class ActionTest {
	/**
	 * Starts Main0 once for the whole class, on /start.xml with a base on port 1 of the loopback
	 * address, and waits for its first Form.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("melreria.Main0", "url0: /start.xml\nbase: http://127.0.0.1:1\n");
		Phone.await(javax.microedition.lcdui.Form.class);
	}

	/**
	 * Wraps the given items and commands in a form root, and parses it under the path
	 * /actions.xml.
	 */
	static Context parse(String body) {
		return new Context(new ByteData("<form l='A'>" + body + "</form>"), "/actions.xml");
	}

	static String value(Context context, String name) {
		return Form.getVariable(context, name).getValue();
	}

	static void set(Context context, String name, String value) {
		Form.getVariable(context, name).setValue(value);
	}

	/**
	 * Passes only if the action list throws a ClientException of the action type; fail carries the
	 * list name.
	 */
	static void assertActionError(Context context, String actions) {
		try {
			context.runActions(actions);
			fail(actions);
		} catch (ClientException expected) {
			assertEquals(ClientException.TYPE_ACTION, expected.getType());
		}
	}

	/**
	 * Builds a form with an empty result variable r and a variable f holding 2*(1+2), then runs
	 * mat on the expression, adding p3 for decimals only when given.
	 */
	static String mat(String expression, String decimals) {
		Context context = parse("<va n='r'/><va n='f'>2*(1+2)</va><c n='go' t='mat' p1='r' p2='" + expression + "'"
				+ (decimals == null ? "" : " p3='" + decimals + "'") + "/>");
		context.runActions("go");
		return value(context, "r");
	}

	@Test
	public void matEvaluatesWithPrecedenceBracketsSignsDecimalsAndVariables() {
		assertEquals("14", mat("2+3*4", null));
		assertEquals("20", mat("(2 + 3) * 4", null));
		// 8-3-2 giving 3 shows that minus groups from the left: (8-3)-2.
		assertEquals("3", mat("8-3-2", null));
		assertEquals("-6", mat("-2*3", null));
		assertEquals("3.75", mat("1.5*2.5", "2"));
		assertEquals("0.05", mat("1/20", "2"));
		// -.5 with two decimals gives -0.50, so the result is padded to the asked number of
		// places.
		assertEquals("-0.50", mat("-.5", "2"));
		// f holds the expression 2*(1+2), so f+1 is 6+1, giving 7.
		assertEquals("7", mat("f+1", null));
		// A broken expression or an unknown name leaves r empty rather than throwing.
		assertEquals("", mat("2+", null));
		assertEquals("", mat("g+1", null));
	}

	/**
	 * yes and no each write their literal into out, so out shows which branch ran. The name stop
	 * has two entries: an if on nlt, and then a pie writing "after".
	 */
	static final String IF = "<va n='a'/><va n='b'/><va n='c'/><va n='out'/>"
			+ "<c n='yes' t='pie' p1='cat' url1='yes' p2='out'/><c n='no' t='pie' p1='cat' url1='no' p2='out'/>"
			+ "<c n='eq' t='if' p1='eq' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='len' t='if' p1='len' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='range' t='if' p1='range' var1='a' var2='b' var3='c' p2='yes' p3='no'/>"
			+ "<c n='nlt' t='if' p1='nlt' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='slt' t='if' p1='slt' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='bad' t='if' p1='same' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='stop' t='if' p1='nlt' var1='a' var2='b' p2='yes' p3='no'/>"
			+ "<c n='stop' t='pie' p1='cat' url1='after' p2='out'/>";

	/**
	 * Sets a, b and c, and clears out, so the result reflects only this run.
	 */
	static String when(Context context, String op, String a, String b, String c) {
		set(context, "a", a);
		set(context, "b", b);
		set(context, "c", c);
		set(context, "out", "");
		context.runActions(op);
		return value(context, "out");
	}

	@Test
	public void ifRunsTheListItsConditionChooses() {
		Context context = parse(IF);
		assertEquals("yes", when(context, "eq", "x", "x", ""));
		assertEquals("no", when(context, "eq", "x", "X", ""));
		// len compares the length of a with the number in b: "abc" has length 3.
		assertEquals("yes", when(context, "len", "abc", "3", ""));
		assertEquals("no", when(context, "len", "abc", "2", ""));
		// range keeps the lower bound and leaves out the upper: 1 lies in 1..5, 5 does not.
		assertEquals("yes", when(context, "range", "1", "1", "5"));
		assertEquals("no", when(context, "range", "5", "1", "5"));
		// nlt compares as numbers (9 < 10), while slt compares as strings, where "9" is not before
		// "10".
		assertEquals("yes", when(context, "nlt", "9", "10", ""));
		assertEquals("no", when(context, "slt", "9", "10", ""));
		// With 1 < 2 the if runs yes, and then the second stop entry overwrites out with "after".
		assertEquals("after", when(context, "stop", "1", "2", ""));
		// With a empty, out stays empty: neither branch runs, and the rest of the list does not
		// run either.
		assertEquals("", when(context, "stop", "", "2", ""));
		// The unknown operator same is an action error.
		assertActionError(context, "bad");
	}

	@Test
	public void lstAddsNamesWrapsAppliesAndDeletesItems() {
		Context context = parse("<cgm n='cars' l='Cars'><v te='Volvo' va='v'/><v te='S&amp;b' va='s'/></cgm>"
				+ "<va n='url'/><va n='val'/><va n='txt'/><va n='img'/><va n='log'/>"
				+ "<c n='add' t='lst' p1='add' url1='cars' url2='Audi' url3='a' url4='/midc.mark.png'/>"
				+ "<c n='next' t='lst' p1='next' url1='cars' p2='url'/>"
				+ "<c n='wrap' t='lst' p1='wrap' url1='cars'/>"
				+ "<c n='each' t='pie' p1='cat' var1='log' var2='val' p2='log'/>"
				+ "<c n='mod' t='lst' p1='mod' url1='cars' p2='each' p3='val' p4='txt' p5='img'/>"
				+ "<c n='moda' t='lst' p1='moda' url1='cars' p2='each' p3='val'/>"
				+ "<c n='modd' t='lst' p1='modd' url1='cars' p2='each' p3='val'/>"
				+ "<c n='modda' t='lst' p1='modda' url1='cars' p2='each' p3='val'/>"
				+ "<c n='del' t='lst' p1='del' url1='cars' url2='v'/>");
		// The data document keeps the two declared items (repl='f') and gives the list the prefix
		// t and a count of 3.
		Context.parseInto(new ByteData("<data><l n='cars' pre='t' count='3' repl='f'/></data>"), context, "/d.xml");
		ChoiceField cars = (ChoiceField) Form.getVariable(context, "cars");
		context.runActions("add");
		context.runActions("next");
		// After add and next, the generated URL joins the prefix, the list name and the count, now
		// 4: /tli.cars.4.
		assertEquals("/tli.cars.4", value(context, "url"));
		context.runActions("wrap");
		// wrap writes each item, escapes the ampersand again, and gives Audi the src taken from
		// url4.
		assertEquals("<data form=\"/actions.xml\"><l n=\"cars\" pre=\"t\" count=\"4\"><v te=\"Volvo\" va=\"v\"/>"
				+ "<v te=\"S&amp;b\" va=\"s\"/><v te=\"Audi\" src=\"/midc.mark.png\" va=\"a\"/></l></data>",
				context.getVariable("output").toString());
		cars.setSelectedIndex(2, true);
		cars.setSelectedIndex(1, true);
		// With items 2 and 1 selected, mod writes each value to val and runs each, giving "as".
		// txt takes S&b's text, and img stays empty because S&b has no image.
		context.runActions("mod");
		assertEquals("as", value(context, "log"));
		assertEquals("S&b", value(context, "txt"));
		assertEquals("", value(context, "img"));
		set(context, "log", "");
		context.runActions("moda");
		// moda runs over all three items and gives "asv", so items are visited from the last to
		// the first.
		assertEquals("asv", value(context, "log"));
		set(context, "log", "");
		cars.setSelectedIndex(2, false);
		// Only item 1 is still selected, so modd runs each for "s" and deletes that item, leaving
		// two.
		context.runActions("modd");
		assertEquals("s", value(context, "log"));
		assertEquals(2, cars.size());
		// del removes the item whose value is v, which leaves Audi first.
		context.runActions("del");
		assertEquals("Audi", cars.getItemText(0));
		set(context, "log", "");
		// modda runs each for every remaining item and deletes them all.
		context.runActions("modda");
		assertEquals("a", value(context, "log"));
		assertEquals(0, cars.size());
	}

	@Test
	public void pieWrapsCopiesLoadsLabelsJoinsAndMeasures() {
		Context context = parse("<tf n='a' l='a'>x&lt;y</tf><va n='b'/><va n='n' s='f'/><ga n='g' l='g' ma='5' s='f'/>"
				+ "<cgm n='m' l='m'><v te='One' va='1'/><v te='Two' va='2'/><v te='Three' va='3'/></cgm>"
				+ "<c n='wrap' t='pie' p1='wrap'/><c n='wrapone' t='pie' p1='wrapone' url1='m'/>"
				+ "<c n='now' t='pie' p1='now' url1='b'/><c n='copy' t='pie' p1='copy' url1='a' url2='b'/>"
				+ "<c n='load' t='pie' p1='load' url1='/fill.xml'/><c n='label' t='pie' p1='label' url1='a' url2='New'/>"
				+ "<c n='cat' t='pie' p1='cat' url1='p' url2='q' p2='b'/><c n='form' t='pie' p1='form' url1='/o.xml' p2='wrap'/>"
				+ "<c n='this' t='pie' p1='this' url1='b'/><c n='len' t='pie' p1='len' url1='a' url2='n'/>"
				+ "<c n='gauge' t='pie' p1='label' url1='g' url2='G'/><c n='bad' t='pie' p1='odd'/>");
		((ChoiceField) Form.getVariable(context, "m")).setSelectedIndex(0, true);
		((ChoiceField) Form.getVariable(context, "m")).setSelectedIndex(2, true);
		StringBuffer output = (StringBuffer) context.getVariable("output");
		context.runActions("wrap");
		// wrap writes every saved variable in order: a's "<" escaped, each selected value of m as
		// its own v element. n and g, marked s='f', are left out.
		assertEquals("<data form=\"/actions.xml\"><v n=\"a\">x&lt;y</v><v n=\"b\"></v><v n=\"m\">1</v><v n=\"m\">3</v></data>",
				output.toString());
		output.setLength(0);
		context.runActions("wrapone");
		assertEquals("<data form=\"/actions.xml\"><v n=\"m\">1</v><v n=\"m\">3</v></data>", output.toString());
		output.setLength(0);
		// form writes a data document naming /o.xml, while the context's own form variable stays
		// /actions.xml.
		context.runActions("form");
		assertTrue(output.toString().startsWith("<data form=\"/o.xml\">"));
		assertEquals("/actions.xml", context.getVariable("form"));
		long before = System.currentTimeMillis();
		context.runActions("now");
		// now stores the current time in milliseconds, checked against a time read just before.
		assertTrue(Long.parseLong(value(context, "b")) >= before);
		context.runActions("copy");
		assertEquals("x<y", value(context, "b"));
		context.runActions("cat");
		assertEquals("pq", value(context, "b"));
		// len stores the length of a's value, x<y, which is 3, into n.
		context.runActions("len");
		assertEquals("3", value(context, "n"));
		context.setVariable("data", "/first.xml");
		// load fills variables from /fill.xml, setting n to 7, but leaves the data variable as it
		// was.
		context.runActions("load");
		assertEquals("7", value(context, "n"));
		assertEquals("/first.xml", context.getVariable("data"));
		context.runActions("this");
		assertEquals("/first.xml", value(context, "b"));
		context.runActions("label");
		assertEquals("New", ((javax.microedition.lcdui.Item) Form.getVariable(context, "a")).getLabel());
		context.runActions("gauge");
		// For a gauge, label sets the label of the wrapped Gauge.
		assertEquals("G", ((GaugeItem) Form.getVariable(context, "g")).gauge.getLabel());
		assertActionError(context, "bad");
	}

	static int depth() {
		return ClientRegistry.contextDepth();
	}

	@Test
	public void maiOpensGoesBackPopsReplacesAndStarts() throws Exception {
		// Each mai command below moves the context stack; depth and the current screen title are
		// checked after each step.
		Context mai = ClientRegistry.loadScreen("/mai.xml");
		Object home = ClientRegistry.getCurrent();
		mai.runActions("open");
		assertEquals(1, depth());
		set(mai, "next", "/items.xml");
		mai.runActions("open");
		mai.runActions("open");
		assertEquals(3, depth());
		assertEquals("Items", ((Screen) ClientRegistry.getCurrent()).getTitle());
		// back removes the top context, from 3 to 2; repl then swaps the top for Com, keeping the
		// depth.
		mai.runActions("back");
		assertEquals(2, depth());
		mai.runActions("repl");
		assertEquals(2, depth());
		assertEquals("Com", ((Screen) ClientRegistry.getCurrent()).getTitle());
		// pop lowers the depth to 1 while Com stays current.
		mai.runActions("pop");
		assertEquals(1, depth());
		assertEquals("Com", ((Screen) ClientRegistry.getCurrent()).getTitle());
		mai.runActions("open");
		mai.runActions("open");
		// start unwinds to depth 1 and shows the home screen again; back at depth 1 changes
		// nothing.
		mai.runActions("start");
		assertEquals(1, depth());
		assertEquals(home, ClientRegistry.getCurrent());
		mai.runActions("back");
		assertEquals(1, depth());
	}
}
