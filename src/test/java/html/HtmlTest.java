/*
 * Shows /page.html on a ScrollCanvas and checks layout, link selection by keys, links opened by
 * FIRE or the pointer, and the Back command. Layout is inspected by searching the canvas's banner
 * block for text items through nested Block and Line boxes. Further pages are pushed onto the
 * context stack with open. Tests that leave the start page return to it, so later tests find page
 * current again.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Phone;

/** HTML pages on the ScrollCanvas: layout, links, keys, pointer and commands. */
public class HtmlTest {
	/**
	 * The canvas of the start page, shared by all tests, which return to it before they end.
	 */
	static ScrollCanvas page;

	@BeforeClass
	public static void start() throws Exception {
		// Starts Main0 on /page.html and waits for its ScrollCanvas.
		Phone.start("melreria.Main0", "url0: /page.html\nbase: http://127.0.0.1:1\n");
		page = Phone.await(ScrollCanvas.class);
	}

	/** The text item under this box whose text is this, or null. */
	static Placeable find(Placeable box, String text) {
		// A Block is searched through its lines, and a Line through each of its boxes in order.
		// Any other box matches when its toString reads TC:"text".
		if (box instanceof Block)
			return find(((Block) box).lines, text);
		if (box instanceof Line)
			for (int i = 0; i < ((Line) box).getBoxCount(); i++) {
				Placeable found = find(((Line) box).getBox(i), text);
				if (found != null)
					return found;
			}
		return box.toString().equals("TC:\"" + text + "\"") ? box : null;
	}

	static Placeable word(String text) {
		Placeable found = find(page.banner, text);
		if (found == null)
			throw new AssertionError("No word " + text);
		return found;
	}

	/**
	 * Maps the game action to this canvas's key code, then sends a press and a release.
	 */
	static void key(ScrollCanvas canvas, int gameAction) {
		int code = canvas.getKeyCode(gameAction);
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Pushes and shows a page of this text, as a link does. */
	static ScrollCanvas open(String html) throws Exception {
		// Places a new context for the HTML text on a newly pushed stack slot, shows its screen,
		// and waits until it is current.
		ClientRegistry.pushContext()[0] = new Context(new ByteData(html), "/inline.html");
		Context context = ClientRegistry.peekContext()[0];
		context.getScreen().show();
		Phone.await(() -> ClientRegistry.getCurrent() == context.getScreen());
		return (ScrollCanvas) context.getScreen();
	}

	@Test
	public void thePageLaysOutItsWordsOnLinesWithinTheCanvasWidth() throws Exception {
		// Every box on every line ends within the canvas width.
		for (int row = 0; row < page.banner.lines.getBoxCount(); row++) {
			Line line = (Line) page.banner.lines.getBox(row);
			for (int i = 0; i < line.getBoxCount(); i++)
				assertTrue(line.getBox(i).getLeft() + line.getBox(i).getWidth() <= page.getWidth());
		}
		// Heading sits above the paragraph; Plain and bold share a line, and line sits below it;
		// left and right share a line, with left first.
		assertTrue(word("Heading").getTop() < word("Plain ").getTop());
		assertEquals(word("Plain ").getTop(), word("bold").getTop());
		assertTrue(word("Plain ").getTop() < word("line").getTop());
		assertEquals(word("left").getTop(), word("right").getTop());
		assertTrue(word("left").getLeft() < word("right").getLeft());
		// The word Ignored does not appear in the laid-out page.
		assertNull(find(page.banner, "Ignored"));
		assertEquals(Command.EXIT, Phone.command("Exit").getCommandType());
	}

	@Test
	public void linksAreSelectedByKeysActivatedByFireOrPointerAndBackReturns() throws Exception {
		// After DOWN, the word form is in view and second is not; UP brings second back into view.
		key(page, Canvas.DOWN);
		assertTrue(word("form").isVisible());
		assertFalse(word("second").isVisible());
		key(page, Canvas.UP);
		assertTrue(word("second").isVisible());
		// FIRE opens the selected link on a new context, making depth 2; Back returns to page.
		key(page, Canvas.FIRE);
		assertEquals(2, ClientRegistry.contextDepth());
		assertNotSame(page, ClientRegistry.getCurrent());
		Phone.press("Back");
		assertTrue(Phone.await(() -> ClientRegistry.contextDepth() == 1));
		assertSame(page, ClientRegistry.getCurrent());

		Placeable link = word("form");
		// Presses and releases one pixel inside the link's box, so the point falls on the link.
		page.pointerPressed(link.getLeft() + 1, link.getTop() + 1);
		page.pointerReleased(link.getLeft() + 1, link.getTop() + 1);
		assertEquals(2, ClientRegistry.contextDepth());
		// The form link loads /start.xml; popping and showing the top again returns the display to
		// page.
		assertEquals("/start.xml", ClientRegistry.peekContext()[0].getVariable("source"));
		ClientRegistry.popContext();
		ClientRegistry.peekContext()[0].getScreen().show();
	}

	@Test
	public void aLinkToAPageThatNoSourceHoldsShowsTheIoPageAndBackReturns() throws Exception {
		ScrollCanvas dead = open("<html><body><a href=\"/nope.html\">dead</a></body></html>");
		// The link points at a page no source holds; FIRE opens the IO page, and two Backs return
		// through dead to page.
		key(dead, Canvas.FIRE);
		Form info = Phone.await(Form.class);
		assertEquals("IO", ((StringItem) info.get(0)).getText());
		Phone.press("Back");
		assertTrue(Phone.await(() -> ClientRegistry.getCurrent() == dead));
		Phone.press("Back");
		assertTrue(Phone.await(() -> ClientRegistry.getCurrent() == page));
	}

	@Test
	public void fireOnAPageWithoutLinksDoesNothing() throws Exception {
		ScrollCanvas plain = open("<html><body><p>Just text</p></body></html>");
		// On a page without links, FIRE leaves the same canvas current.
		key(plain, Canvas.FIRE);
		assertSame(plain, ClientRegistry.getCurrent());
		Phone.press("Back");
		assertTrue(Phone.await(() -> ClientRegistry.getCurrent() == page));
	}

	@Test
	public void anUnknownTagIsAnXmlError() {
		try {
			// The tag blink is not known, so parsing throws an XML error.
			new Context(new ByteData("<html><body><blink>x</blink></body></html>"), "/bad.html");
			fail();
		} catch (ClientException expected) {
			assertEquals(ClientException.TYPE_XML, expected.getType());
		}
	}
}
