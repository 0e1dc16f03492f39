/*
 * Starts Main0 on a start URL that fails to load and checks the IO page shown in its place. That
 * page lists the title IO, the message for the IO error type, and a detail naming a refused
 * connection, all on one context.
 */
package melreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ErrorPageTest {
	@Test
	public void aStartUrlThatNoSourceHoldsOpensTheIoPage() throws Exception {
		// The base is port 1 on the loopback address; item 2 shows the load failing with a
		// ConnectException.
		Phone.start("melreria.Main0", "url0: /missing.xml\nbase: http://127.0.0.1:1\n");
		Form form = Phone.await(Form.class);
		assertEquals("IO", ((StringItem) form.get(0)).getText());
		assertEquals(Main0.ERROR_MESSAGES[ClientException.TYPE_IO], ((StringItem) form.get(1)).getText());
		assertTrue(((StringItem) form.get(2)).getText().contains("java.net.ConnectException"));
		// The IO page holds the only context, so the depth is 1.
		assertEquals(1, ClientRegistry.contextDepth());
	}
}
