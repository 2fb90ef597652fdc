// Stand-in for the resource server that the resource manager and DownloadService download from (no
// such server can be had): serves the files of a folder over loopback HTTP, 404 for anything else.
// Run: java -cp target/classes standin.ResServer [port] [folder]; defaults 8642, stubs/standin/resserver.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ResServer {

	/** Starts serving folder on the loopback port (0 picks a free one); the port is in getAddress(). */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] data = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, data.length);
					OutputStream out = exchange.getResponseBody();
					out.write(data);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642,
				new File(args.length > 1 ? args[1] : "stubs/standin/resserver"));
		System.out.println("resource server on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
