/*
 * Drives the cac action against the persistent store, then reads the results back through a fresh
 * CacSource and ClientRegistry.loadSource. One inline form declares a cac command for each
 * operation. The single test runs them in a fixed order: store, save and copy write entries; cache
 * and mcache pull /start.xml in; del, delBeg and clear then remove entries step by step. Later
 * assertions depend on entries written by earlier steps.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Phone;

/** The cac action on the persistent store, and CacSource serving what it holds. */
public class CacTest {
	/**
	 * Builds the text from only the offset and length slice of the returned ByteData, because its
	 * array may hold more bytes than the entry.
	 */
	static String load(String name) throws IOException {
		ByteData data = ClientRegistry.loadSource(name, false);
		return new String(data.data, data.offset, data.length);
	}

	@Test
	public void cacStoresCopiesCachesAndDeletesWhatCacSourceThenServes() throws Exception {
		Phone.start("melreria.Main0", "url0: /start.xml\nbase: http://127.0.0.1:1\n");
		Phone.await(javax.microedition.lcdui.Form.class);
		Context context = new Context(new ByteData("<form l='Cac'>"
				+ "<c n='store' t='cac' p1='store' url1='/a.xml'/><c n='save' t='cac' p1='save'/>"
				+ "<c n='copy' t='cac' p1='copy' url1='/a.xml' url2='/b.xml'/>"
				+ "<c n='lost' t='cac' p1='copy' url1='/none.xml' url2='/c.xml'/>"
				+ "<c n='cache' t='cac' p1='cache' url1='/start.xml'/>"
				+ "<c n='mcache' t='cac' p1='mcache' url1='/start.xml' url2='/s2.xml'/>"
				+ "<c n='del' t='cac' p1='del' url1='/a.xml'/><c n='delBeg' t='cac' p1='delBeg' url1='/s'/>"
				+ "<c n='clear' t='cac' p1='clear'/></form>"), "/cac.xml");
		// The output buffer is what store and save write out; store leaves it empty, which the
		// next assertion checks.
		StringBuffer output = (StringBuffer) context.getVariable("output");
		output.append("stored");
		context.runActions("store");
		assertEquals(0, output.length());
		// save takes its target path from the data variable, so "saved" lands under /d.xml.
		context.setVariable("data", "/d.xml");
		output.append("saved");
		context.runActions("save");
		context.runActions("copy");
		// Copying from a path no source holds fails as a state error and leaves no entry at the
		// target.
		try {
			context.runActions("lost");
			fail();
		} catch (ClientException expected) {
			assertEquals(ClientException.TYPE_STATE, expected.getType());
			assertFalse(CacSource.store.contains("/c.xml"));
		}
		context.runActions("cache");
		context.runActions("mcache");

		// Closing and constructing CacSource again shows the entries outlive one instance.
		new CacSource().close();
		new CacSource();
		assertEquals("stored", load("/a.xml"));
		assertEquals("saved", load("/d.xml"));
		assertEquals("stored", load("/b.xml"));
		assertTrue(CacSource.store.contains("/start.xml"));
		// mcache stored the same bytes under /start.xml and under /s2.xml.
		assertEquals(load("/start.xml"), load("/s2.xml"));

		context.runActions("del");
		assertFalse(CacSource.store.contains("/a.xml"));
		// delBeg with the prefix /s removes both /start.xml and /s2.xml, while /b.xml stays.
		context.runActions("delBeg");
		assertFalse(CacSource.store.contains("/start.xml") || CacSource.store.contains("/s2.xml"));
		assertTrue(CacSource.store.contains("/b.xml"));
		// clear empties what is left, /b.xml and /d.xml included.
		context.runActions("clear");
		assertFalse(CacSource.store.contains("/b.xml") || CacSource.store.contains("/d.xml"));
	}
}
