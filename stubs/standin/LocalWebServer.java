/*
 * Stands in for the web servers that host the audio screens' remote tracks, live stream and
 * podcast feed: a plain HTTP server on this machine (the JDK's com.sun.net.httpserver) that serves
 * the files of one folder by path, read-only (a folder's address serves its file named index, as
 * a SHOUTcast server serves its stream at its root and its status page at 7.html). The app's
 * track arrays (res/values/arrays_audio.xml) point at it as http://localhost:18080/...; the tests
 * and the start run it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class LocalWebServer {
    public static final int PORT = 18080;
    /** The served folder (this server's content), relative to the project root (the tests' working directory). */
    public static final String FOLDER = "stubs/www";

    private static HttpServer server;
    private static boolean waiting;

    private LocalWebServer() {
    }

    /**
     * Starts serving FOLDER on PORT once per process. While another run on this machine holds the
     * port (it serves the same folder of the same tree), a background thread keeps trying, so
     * this process takes over when that run ends.
     */
    public static synchronized void start() throws IOException {
        if (server != null || waiting) {
            return;
        }
        File root = new File(FOLDER).getCanonicalFile();
        if (!bind(root)) {
            waiting = true;
            Thread retry = new Thread(() -> {
                try {
                    while (!bind(root)) {
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }, "LocalWebServer-retry");
            retry.setDaemon(true);
            retry.start();
        }
    }

    private static synchronized boolean bind(File root) throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return true;
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index");
        }
        boolean found = file.isFile() && file.toPath().startsWith(root.toPath());
        try (HttpExchange e = exchange) {
            if (!found) {
                e.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getName();
            e.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/wav");
            e.sendResponseHeaders(200, file.length());
            try (OutputStream out = e.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }
}
