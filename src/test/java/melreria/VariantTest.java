/*
 * MainAppVariantC gets a url0 naming a missing document and a url12 naming the start document, and
 * must still show the Start form.
 */
package melreria;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class VariantTest {
	@Test
	public void variantCStartsOnTheDocumentOfUrl12() throws Exception {
		Phone.start("melreria.MainAppVariantC",
				"url0: /missing.xml\nurl12: /start.xml\nbase: http://127.0.0.1:1\n");
		assertEquals("Start", Phone.await(Form.class).getTitle());
	}
}
