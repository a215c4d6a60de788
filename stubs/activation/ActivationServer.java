/*
 * Stand-in for the maker's activation server, which can't be had here. A small HTTP server on this
 * machine that answers the app's activation request (GET .../s2_mob.php?s=CODE&a=b&t=android) and
 * always refuses: its answer never holds ">OK<", so the app stays lite. The app's URL stays as it
 * is; the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT send the request here.
 * Start: java stubs/activation/ActivationServer.java [PORT]   (default 8089)
 */
package activation;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ActivationServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			boolean known = exchange.getRequestURI().getPath().endsWith("/s2_mob.php")
					&& query != null && query.startsWith("s=");
			byte[] body = ("<html><body>" + (known ? ">REFUSED<" : ">BAD REQUEST<") + "</body></html>").getBytes();
			exchange.sendResponseHeaders(known ? 200 : 400, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Activation stand-in refusing every code on 127.0.0.1:" + server.getAddress().getPort());
	}
}
