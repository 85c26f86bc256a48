/*
 * Stand-in for the podcast's feed host and for a Shoutcast-style stream server, which can't be had
 * here. A small HTTP server on 127.0.0.1:18735 (the app's podcast_feed_url setting points at it)
 * serves, from the files beside this folder:
 *   /feed.xml         the RSS 2.0 feed (setFeed swaps in another file, e.g. one with a new episode)
 *   /audio/NAME       the episodes' audio files
 *   /slow/NAME        the same bytes, served slowly (to cancel a download while it runs)
 *   /page.html        an answer of type text/html
 *   /7.html           a Shoutcast status page (setSevenHtml(false) makes it answer 404)
 *   /;                a stream that, asked with "Icy-MetaData: 1", carries ICY metadata blocks
 * Anything else answers 404. The start command and the tests use it.
 */
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedHost {

    public static final int PORT = 18735;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final String STREAM_URL = BASE + "/;";
    public static final int ICY_METAINT = 1024;
    public static final String ICY_NAME = "Test Radio";

    private static final File FILES = new File(System.getProperty("feedhost.files", "stubs/feedhost/files"));
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();

    private static HttpServer sServer;
    private static volatile String sFeed = "feed.xml";
    private static volatile boolean sSevenHtml = true;
    private static volatile String sStreamTitle = "Live: Morning Talk";

    private FeedHost() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", FeedHost::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FeedHost");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** Puts every setting back as it is at start and forgets the counted requests. */
    public static void reset() {
        sFeed = "feed.xml";
        sSevenHtml = true;
        sStreamTitle = "Live: Morning Talk";
        HITS.clear();
    }

    public static void setFeed(String fileName) {
        sFeed = fileName;
    }

    public static void setSevenHtml(boolean served) {
        sSevenHtml = served;
    }

    public static void setStreamTitle(String title) {
        sStreamTitle = title;
    }

    /** How many requests the path has had since the last reset. */
    public static int hits(String path) {
        AtomicInteger n = HITS.get(path);
        return n == null ? 0 : n.get();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        HITS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            if (path.equals("/feed.xml")) {
                send(exchange, "application/rss+xml", Files.readAllBytes(new File(FILES, sFeed).toPath()));
            } else if (path.startsWith("/audio/") && file(path, 7).isFile()) {
                send(exchange, "audio/wav", Files.readAllBytes(file(path, 7).toPath()));
            } else if (path.startsWith("/slow/") && file(path, 6).isFile()) {
                sendSlowly(exchange, Files.readAllBytes(file(path, 6).toPath()));
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", Files.readAllBytes(new File(FILES, "page.html").toPath()));
            } else if (path.equals("/7.html") && sSevenHtml) {
                String line = "3,1,10,100,2,128," + sStreamTitle;
                send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/;")) {
                sendStream(exchange);
            } else {
                send404(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static File file(String path, int prefixLength) {
        return new File(new File(FILES, "audio"), new File(path.substring(prefixLength)).getName());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void send404(HttpExchange exchange) throws IOException {
        byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(404, body.length);
        exchange.getResponseBody().write(body);
    }

    /** 256 bytes every 100 ms, so an 8 KB episode takes about three seconds. */
    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int off = 0; off < body.length; off += 256) {
            out.write(body, off, Math.min(256, body.length - off));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A few blocks of audio; with ICY metadata asked for, each block is followed by the title. */
    private static void sendStream(HttpExchange exchange) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] audio = new byte[ICY_METAINT];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (128 + (i % 32));
        }
        for (int block = 0; block < 4; block++) {
            body.write(audio);
            if (icy) {
                byte[] text = ("StreamTitle='" + sStreamTitle + "';").getBytes(StandardCharsets.UTF_8);
                int length = (text.length + 15) / 16;
                body.write(length);
                body.write(text);
                body.write(new byte[length * 16 - text.length]);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", ICY_NAME);
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(ICY_METAINT));
        }
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
    }
}
