/*
 * Starts Main0 from configuration text whose url0 names the start document, checks the title and
 * first two items of the form it shows, then presses Exit and expects the instance, context depth
 * and form handler cleared.
 */
package melreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {
	@Test
	public void main0ShowsTheDocumentOfUrl0AndExitEmptiesTheRegistry() throws Exception {
		Phone.start("melreria.Main0", "url0: /start.xml\nbase: http://127.0.0.1:1\n");
		Form form = Phone.await(Form.class);
		assertEquals("Start", form.getTitle());
		assertEquals("Ann", ((TextField) form.get(0)).getString());
		assertEquals("Hello", ((StringItem) form.get(1)).getText());

		Phone.press("Exit");
		// Teardown after Exit is waited for through Phone.await rather than asserted straight
		// after the press.
		assertTrue(Phone.await(() -> Main0.getInstance() == null));
		assertEquals(0, ClientRegistry.contextDepth());
		assertNull(ClientRegistry.getElementHandler("form"));
	}
}
