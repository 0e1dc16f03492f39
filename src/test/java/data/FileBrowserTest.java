/*
 * Runs two MIDlets one after the other on file-backed record stores. Main0 starts on /seed.xml and
 * is exited. FileBrowser then lists what is stored, opens the entry "note" in a TextBox, saves an
 * edit and goes back. The check on CacSource.store shows the edit reached the store under the same
 * key.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import melreria.Main0;
import melreria.Phone;

/**
 * As a user would: Main0 stores a file with cac and exits, then FileBrowser, started after it on
 * the same record stores (kept in files), lists, opens and saves it.
 */
public class FileBrowserTest {
	/**
	 * Reads the displayable the emulator display itself shows, so the check works whichever MIDlet
	 * is running.
	 */
	static Displayable shown() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	@Test
	public void theBrowserListsOpensAndSavesWhatCacStored() throws Exception {
		// Points user.home at a new temporary directory before either start, so both runs, each
		// given "--rms file", use the same empty home.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Phone.start("melreria.Main0", "url0: /seed.xml\nbase: http://127.0.0.1:1\n", "--rms", "file");
		Phone.press("Exit");
		// FileBrowser may only start once Main0 has ended, which shows as its instance becoming
		// null.
		assertTrue(Phone.await(() -> Main0.getInstance() == null));
		Phone.start("data.FileBrowser", "", "--rms", "file");
		assertTrue(Phone.await(() -> shown() instanceof List));
		List files = (List) shown();
		// The list holds two entries, and the second is the one named "note".
		assertEquals(2, files.size());
		assertEquals("note", files.getString(1));
		files.setSelectedIndex(1, true);
		Phone.press("Open");
		assertTrue(Phone.await(() -> shown() instanceof TextBox));
		TextBox text = (TextBox) shown();
		assertEquals("note", text.getTitle());
		// The stored entry is a data document naming its form, /seed.xml, with the variable t set
		// to hello.
		assertEquals("<data form=\"/seed.xml\"><v n=\"t\">hello</v></data>", text.getString());
		text.setString("edited");
		Phone.press("Save");
		// Save returns to the file list; opening the entry again shows the saved text.
		assertTrue(Phone.await(() -> shown() == files));
		Phone.press("Open");
		assertTrue(Phone.await(() -> shown() == text));
		assertEquals("edited", text.getString());
		Phone.press("Back");
		assertTrue(Phone.await(() -> shown() == files));
		assertEquals("edited", new String(CacSource.store.get("note").data));
	}
}
