/*
 * Builds forms from /items.xml, /filled.xml and inline documents, and checks their items,
 * variables, commands, item actions and data documents. Main0 starts once on /items.xml, so the
 * command press acts on that screen. Documents are parsed into a Context, whose screen wrapper, a
 * FormScreen, exposes the LCDUI screen built for them.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Phone;

/** Form documents: their items and variables, commands, item actions and data documents. */
public class FormTest {
	@BeforeClass
	public static void start() throws Exception {
		// Shares one Main0 on /items.xml; its top context is the one the command press test uses.
		Phone.start("melreria.Main0", "url0: /items.xml\nbase: http://127.0.0.1:1\n");
		Phone.await(javax.microedition.lcdui.Form.class);
	}

	/**
	 * Parses inline documents under the path /inline.xml.
	 */
	static Context parse(String document) {
		return new Context(new ByteData(document), "/inline.xml");
	}

	static String value(Context context, String name) {
		return Form.getVariable(context, name).getValue();
	}

	@Test
	public void aFormDocumentBuildsEveryItemKindWithItsVariables() throws Exception {
		Context context = ClientRegistry.loadScreen("/items.xml");
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) ((FormScreen) context.getScreen()).screen;
		assertEquals("Items", form.getTitle());
		// items.xml yields 16 items. The first seven are text fields whose constraints follow the
		// order of the array below.
		assertEquals(16, form.size());
		int[] constraints = {TextField.ANY, TextField.EMAILADDR, TextField.NUMERIC, TextField.PASSWORD,
				TextField.NUMERIC | TextField.PASSWORD, TextField.PHONENUMBER, TextField.URL};
		for (int i = 0; i < constraints.length; i++)
			assertEquals(constraints[i], ((TextField) form.get(i)).getConstraints());
		assertEquals("string", ((StringItem) form.get(7)).getText());
		// Items 8 to 10 are date fields in date-time, date and time modes.
		assertEquals(DateField.DATE_TIME, ((DateField) form.get(8)).getInputMode());
		assertEquals(DateField.DATE, ((DateField) form.get(9)).getInputMode());
		assertEquals(DateField.TIME, ((DateField) form.get(10)).getInputMode());
		assertTrue(((Gauge) form.get(11)).isInteractive());
		assertEquals(3, ((Gauge) form.get(11)).getValue());
		assertEquals(5, ((Gauge) form.get(12)).getMaxValue());
		assertTrue(form.get(13) instanceof ImageItem);
		assertEquals(2, ((ChoiceField) form.get(14)).size());
		assertEquals("/midc.mark.png", value(context, "im"));
		assertEquals("text", value(context, "tf"));
		assertEquals("42", value(context, "tfn"));
		assertEquals("hidden", value(context, "va"));
		assertEquals("x", ((ChoiceField) Form.getVariable(context, "list")).getValue(0));
		assertEquals("news", value(context, "tick"));
		// The form has 19 variables, and 18 of them are saved; no saved name equals cgm.
		assertEquals(19, ((Hashtable) context.getVariable("vars")).size());
		assertEquals(18, Form.countSaved(context));
		for (int i = 0; i < Form.countSaved(context); i++)
			assertTrue(!"cgm".equals(Form.getSavedName(context, i)));
	}

	@Test
	public void aCommandPressRunsItsActionList() throws Exception {
		Context context = ClientRegistry.peekContext()[0];
		// Pressing the Press command runs its action list, which sets va; the test polls through
		// Phone.await until the value shows.
		Phone.press("Press");
		assertTrue(Phone.await(() -> "pressed".equals(value(context, "va"))));
	}

	@Test
	public void anItemChangeRunsTheItemsActionList() throws Exception {
		Context context = ClientRegistry.loadScreen("/items.xml");
		((FormScreen) context.getScreen()).itemStateChanged(((GaugeItem) Form.getVariable(context, "ga")).gauge);
		assertTrue(Phone.await(() -> "changed".equals(value(context, "va"))));
	}

	@Test
	public void aLoneTextFieldShowsAsATextBoxAndALoneChoiceGroupAsAList() {
		// A form holding just one text field and a button is shown as a TextBox, and text typed
		// there reaches the variable a.
		Context text = parse("<form l='T'><tf n='a' l='A'>x</tf><bu l='Go' oe='go'/></form>");
		TextBox box = (TextBox) ((FormScreen) text.getScreen()).screen;
		assertEquals("x", box.getString());
		box.setString("typed");
		assertEquals("typed", value(text, "a"));
		// A lone single choice group becomes a List, but a lone multiple choice group stays a
		// Form.
		Context choice = parse("<form l='C'><cg n='c' l='C'><v te='One' va='1'/></cg></form>");
		assertEquals("One", ((List) ((FormScreen) choice.getScreen()).screen).getString(0));
		Context multiple = parse("<form l='M'><cgm n='c' l='C'><v te='One' va='1'/></cgm></form>");
		assertTrue(((FormScreen) multiple.getScreen()).screen instanceof javax.microedition.lcdui.Form);
	}

	@Test
	public void aCommentOrCdataSectionHoldingAnAngleBracketIsReadWhole() {
		// The ">" inside the comment does not end it, and the CDATA text x<y>z is read as is.
		Context text = parse("<form l='T'><!-- a > b --><tf n='a' l='A'><![CDATA[x<y>z]]></tf><bu l='Go' oe='go'/></form>");
		assertEquals("x<y>z", value(text, "a"));
	}

	@Test
	public void aChoiceWhoseIconIsNoImageIsStillAppended() {
		// The icon source is an HTML page, not an image, yet the choice is still appended with its
		// text.
		Context choice = parse("<form l='C'><cg n='c' l='C'><v te='One' va='1' src='/page.html'/></cg></form>");
		assertEquals("One", ((List) ((FormScreen) choice.getScreen()).screen).getString(0));
	}

	/**
	 * The ten-second timeout ends the test if a broken document keeps the parser from returning.
	 */
	@Test(timeout = 10000)
	public void aMissingNameOrMaximumOrTextAfterTheRootIsAnXmlError() {
		// The cases are a text field with no name, a gauge with no maximum, a gauge whose maximum
		// is not a number, and text after the root.
		for (String document : new String[] {"<form l='E'><tf l='A'/></form>", "<form l='E'><ga n='g' l='G'/></form>",
				"<form l='E'><ga n='g' l='G' ma='x'/></form>", "<form l='E'/> junk"}) {
			try {
				parse(document);
				fail(document);
			} catch (ClientException expected) {
				assertEquals(ClientException.TYPE_XML, expected.getType());
			}
		}
	}

	@Test
	public void aDataDocumentLoadsItsFormFillsItsVariablesAndReplacesOrKeepsListItems() throws Exception {
		// The data document names /choices.xml as its form, so that form is built and filled. cars
		// ends with one item, Audi, titled c, at revision 2.
		Context context = ClientRegistry.loadScreen("/filled.xml");
		assertEquals("/choices.xml", context.getVariable("form"));
		assertEquals("/filled.xml", context.getVariable("data"));
		assertEquals("Bob", value(context, "name"));
		ChoiceField cars = (ChoiceField) Form.getVariable(context, "cars");
		assertEquals(1, cars.size());
		assertEquals("Audi", cars.getItemText(0));
		assertEquals("c", cars.getTitle());
		assertEquals(2, cars.getRevision());
		// A second data document with repl='f' adds Saab to Audi, while its form attribute does
		// not change the context's form.
		Context.parseInto(new ByteData("<data form='/other.xml'><l n='cars' repl='f'><v te='Saab' va='s'/></l></data>"),
				context, "/more.xml");
		assertEquals("/choices.xml", context.getVariable("form"));
		assertEquals(2, cars.size());
	}
}
