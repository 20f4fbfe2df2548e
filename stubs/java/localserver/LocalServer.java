// Stand-in for the game's online services: one small HTTP server on this machine (JDK HttpServer)
// that serves a folder's files as they are (the resource files, the rewards list) and answers the
// Twitter endpoints (TwitterService). Port 8080 by default, as the shipped settings expect.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalServer {
	public static final int DEFAULT_PORT = 8080;

	private final HttpServer mServer;
	private final File mFolder;
	/** Every request's method and path, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private LocalServer(int port, File folder) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::serveFile);
		TwitterService.register(mServer, requests);
		mServer.start();
	}

	/** Serves folder on 127.0.0.1:port; port 0 takes a free one. */
	public static LocalServer start(int port, File folder) throws IOException {
		return new LocalServer(port, folder);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** GET of a file; "Range: bytes=N-" answers the rest from byte N. */
	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + path);
		File file = new File(mFolder, path).getCanonicalFile();
		if (!file.getPath().startsWith(mFolder.getCanonicalPath() + File.separator) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= length) {
				exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		exchange.close();
	}
}
