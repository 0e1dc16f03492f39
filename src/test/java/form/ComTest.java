/*
 * Checks the com action, ComSource loading and the temporary cache against an HttpServer on a free
 * loopback port. The server records each path and the last request headers, and sets two cookies
 * on each response. It redirects /moved paths and /hop to /echo, and answers 404 for paths it has
 * no page for. Tests read those records to see what the client sent. Each test that pushes a
 * context pops it again, so the shared Main0 stack starts each test at the same depth.
 */
package form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import melreria.Phone;

/** The com action, ComSource and the temporary cache against a local HTTP server. */
public class ComTest {
	/**
	 * Page bodies by request path; a path missing from this map answers 404.
	 */
	static final Map<String, String> pages = new ConcurrentHashMap<>();
	static final List<String> paths = new CopyOnWriteArrayList<>();
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	static volatile Headers last;
	static String base;

	@BeforeClass
	public static void startServerAndClient() throws Exception {
		// Port 0 lets the system choose a free port, read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			paths.add(path);
			last = exchange.getRequestHeaders();
			exchange.getResponseHeaders().add("Set-Cookie", "theme=dark; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
			String page = pages.get(path);
			// Paths starting with /moved, and /hop, answer 302 to /echo and send no body.
			if (path.startsWith("/moved") || path.equals("/hop")) {
				exchange.getResponseHeaders().add("Location", base + "/echo");
				exchange.sendResponseHeaders(302, -1);
			} else if (page == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, page.length());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page.getBytes());
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		pages.put("/echo", "<form l=\"Answer\"><st n=\"s\" l=\"S\"/></form>");
		// The same Answer form is served at /v2/echo for the ver test and at /page.xml for the
		// cache test.
		pages.put("/v2/echo", pages.get("/echo"));
		pages.put("/page.xml", pages.get("/echo"));
		// ver sets three version values and the prefix base + "/v2"; unver, with no values, clears
		// them.
		pages.put("/ver.xml", "<form l=\"Ver\"><c n=\"ver\" t=\"com\" p1=\"ver\" url1=\"1.0\" url2=\"beta\""
				+ " url3=\"x\" p2=\"" + base + "/v2\"/><c n=\"send\" t=\"com\" p1=\"send\" url1=\"/echo\"/>"
				+ "<c n=\"unver\" t=\"com\" p1=\"ver\"/></form>");
		Phone.start("melreria.Main0", "url0: /com.xml\nbase: " + base + "\n");
		Phone.await(javax.microedition.lcdui.Form.class);
	}

	static Context top() {
		return ClientRegistry.peekContext()[0];
	}

	static String title() {
		return ((javax.microedition.lcdui.Screen) ClientRegistry.getCurrent()).getTitle();
	}

	@Test
	public void sendPostsTheEncodedBufferStacksTheAnswerAndEmptiesTheBuffer() {
		Context form = top();
		StringBuffer output = (StringBuffer) form.getVariable("output");
		// In a\nb\r\nc the data header replaces each line-break character with #, giving a#b##c.
		// lfs lists where \n stood (1 and 4), and crs where \r stood (3).
		output.append("a\nb\r\nc");
		form.runActions("send");
		assertEquals("a#b##c", last.getFirst("MelreRia-data"));
		assertEquals("1,4,", last.getFirst("MelreRia-lfs"));
		assertEquals("3,", last.getFirst("MelreRia-crs"));
		assertEquals(0, output.length());
		// The answer form is pushed on top, making depth 2; popping restores the stack for the
		// other tests.
		assertEquals(2, ClientRegistry.contextDepth());
		assertEquals("Answer", title());
		ClientRegistry.popContext();
	}

	@Test
	public void rsendReplacesTheCurrentContext() throws Exception {
		// A second com.xml context is pushed first, so that rsend, replacing the top, leaves the
		// depth at 2.
		ClientRegistry.pushContext()[0] = ClientRegistry.loadScreen("/com.xml");
		top().runActions("rsend");
		assertEquals(2, ClientRegistry.contextDepth());
		assertEquals("/echo", top().getVariable("source"));
		ClientRegistry.popContext();
	}

	@Test
	public void verSendsVersionHeadersAndPrefixesRelativeUrls() throws Exception {
		Context ver = ClientRegistry.loadScreen("/ver.xml");
		ver.runActions("ver");
		ver.runActions("send");
		// The relative /echo is prefixed with base/v2, so the server sees /v2/echo along with the
		// three ver headers.
		assertEquals("/v2/echo", paths.get(paths.size() - 1));
		assertEquals("1.0", last.getFirst("MelreRia-ver1"));
		assertEquals("beta", last.getFirst("MelreRia-ver2"));
		assertEquals("x", last.getFirst("MelreRia-ver3"));
		ClientRegistry.popContext();
		// After unver, a plain load goes to /echo and carries no version header.
		ver.runActions("unver");
		ClientRegistry.loadSource("/echo", true);
		assertEquals("/echo", paths.get(paths.size() - 1));
		assertNull(last.getFirst("MelreRia-ver1"));
	}

	@Test
	public void theSessionCookieIsSentBack() throws Exception {
		// The first request only receives the cookies; the second sends back JSESSIONID alone, not
		// theme.
		ClientRegistry.loadSource("/echo", true);
		ClientRegistry.loadSource("/echo", true);
		assertEquals("JSESSIONID=s1", last.getFirst("Cookie"));
	}

	@Test
	public void aRedirectIsFollowedWithTheSameDataAndA404FailsWithTheIoError() {
		((StringBuffer) top().getVariable("output")).append("a\nb");
		// The redirect is followed, and the second request, to /echo, carries the same encoded
		// data as the first.
		top().runActions("moved");
		assertEquals("/echo", paths.get(paths.size() - 1));
		assertEquals("/moved", paths.get(paths.size() - 2));
		assertEquals("a#b", last.getFirst("MelreRia-data"));
		assertEquals("1,", last.getFirst("MelreRia-lfs"));
		assertEquals("Answer", title());
		ClientRegistry.popContext();
		try {
			// The server answers 404 for gone, which surfaces as an IO error.
			top().runActions("gone");
			fail();
		} catch (ClientException expected) {
			assertEquals(ClientException.TYPE_IO, expected.getType());
		}
	}

	@Test
	public void theTemporaryCacheKeepsWhatComSourceLoadedButNotARedirect() throws Exception {
		// /page.xml is fetched once across two loads, while the redirecting /hop is fetched both
		// times.
		ClientRegistry.loadSource("/page.xml", false);
		ClientRegistry.loadSource("/page.xml", false);
		ClientRegistry.loadSource("/hop", false);
		ClientRegistry.loadSource("/hop", false);
		assertEquals(1, paths.stream().filter("/page.xml"::equals).count());
		assertEquals(2, paths.stream().filter("/hop"::equals).count());
	}
}
