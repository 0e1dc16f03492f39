/*
 * With url0 naming a document whose root element the client doesn't handle, the first form shown
 * should be the Init page reporting an unknown element.
 */
package melreria;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class UnknownRootTest {
	@Test
	public void aStartDocumentWithAnUnknownRootOpensTheInitPage() throws Exception {
		Phone.start("melreria.Main0", "url0: /unknown.xml\nbase: http://127.0.0.1:1\n");
		Form form = Phone.await(Form.class);
		assertEquals("Init", ((StringItem) form.get(0)).getText());
		assertEquals("Unknown element page", ((StringItem) form.get(2)).getText());
	}
}
