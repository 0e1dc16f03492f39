// Stand-in for the application server the client talks to (form/ComSource, form/ComAction),
// which can't be had here. Not the real server: it serves the files of a folder, echoes a
// posted document back, and hands out a session cookie.
// Start: java stubs/RiaServer.java [port] [folder]   (defaults 8080 and stubs/site)

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class RiaServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/site").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		System.out.println("RiaServer: http://localhost:" + port + " serving " + folder);
	}

	static void answer(HttpExchange exchange, Path folder) throws IOException {
		Headers in = exchange.getRequestHeaders();
		String path = exchange.getRequestURI().getPath();
		StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + path);
		for (String name : new String[] {"MelreRia-ver1", "MelreRia-ver2", "MelreRia-ver3", "Screen",
				"Cookie", "MelreRia-lfs", "MelreRia-crs"})
			if (in.containsKey(name))
				line.append(" | ").append(name).append(": ").append(in.getFirst(name));
		String data = in.getFirst("MelreRia-data");
		byte[] body = null;
		if (data != null) {
			data = restoreBreaks(restoreBreaks(data, in.getFirst("MelreRia-lfs"), '\n'),
					in.getFirst("MelreRia-crs"), '\r');
			line.append(" | data: ").append(data);
			body = data.getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
		}
		System.out.println(line);
		String cookie = in.getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID="))
			exchange.getResponseHeaders().add("Set-Cookie",
					"JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** Puts the break back at each position listed ("3,7,") where the client wrote '#'. */
	static String restoreBreaks(String data, String positions, char lineBreak) {
		if (positions == null || positions.isEmpty())
			return data;
		StringBuilder text = new StringBuilder(data);
		for (String position : positions.split(","))
			if (!position.isEmpty())
				text.setCharAt(Integer.parseInt(position), lineBreak);
		return text.toString();
	}
}
