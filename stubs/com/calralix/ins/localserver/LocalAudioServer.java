// Stand-in for the app's outside network: a Shoutcast/ICY radio server (live stream /live and its
// v1 status page /7.html) and a podcast host (RSS feed /feed.rss, episodes /episodes/N.wav), on
// localhost. It computes its answers from its own state (open stream connections, peak, clients).
package com.calralix.ins.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalAudioServer {
    public static final int DEFAULT_PORT = 8777;
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 100;
    private static final int META_INTERVAL = 8192;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 417 bytes. */
    private static final byte[] FRAME = new byte[417];
    private static LocalAudioServer defaultServer;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer server;
    private final long startTime = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean stopped;

    private LocalAudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "LocalAudioServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The server on port 8777; starting it again returns the running one. */
    public static synchronized LocalAudioServer startDefault() throws IOException {
        if (defaultServer == null) {
            defaultServer = start(DEFAULT_PORT);
        }
        return defaultServer;
    }

    /** A server on the given port (0 = a free one). */
    public static LocalAudioServer start(int port) throws IOException {
        return new LocalAudioServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        synchronized (LocalAudioServer.class) {
            if (defaultServer == this) {
                defaultServer = null;
            }
        }
    }

    /** The song on air: a new one each minute. */
    private String songTitle() {
        return "Calralix Live song " + (1 + (System.currentTimeMillis() - startTime) / 60000);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/live")) {
            live(exchange);
        } else if (path.equals("/7.html")) {
            // The second field, the stream status, is always 1 here. A Shoutcast v1 server reports
            // 0 when no source is connected. This page also lacks the head section that such a
            // server sends.
            String page = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                    + clients.size() + "," + BITRATE + "," + songTitle() + "</body></html>";
            send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/feed.rss")) {
            send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/episodes/1.wav") || path.equals("/episodes/2.wav")) {
            send(exchange, "audio/wav", wav(path.equals("/episodes/1.wav") ? 440 : 660));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Endless silent frames, with StreamTitle metadata every 8192 bytes when asked for. */
    private void live(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Calralix Live");
        exchange.getResponseHeaders().set("icy-genre", "Ambient");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        }
        // A length of 0 makes HttpServer answer with HTTP/1.1 and chunked transfer encoding,
        // whereas a Shoutcast v1 server answers with an "ICY 200 OK" status line and an unchunked
        // body.
        exchange.sendResponseHeaders(200, 0);
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            OutputStream out = exchange.getResponseBody();
            int untilMeta = META_INTERVAL;
            while (!stopped) {
                for (byte b : FRAME) {
                    out.write(b);
                    if (metadata && --untilMeta == 0) {
                        byte[] text = ("StreamTitle='" + songTitle() + "';").getBytes(StandardCharsets.UTF_8);
                        int blocks = (text.length + 15) / 16;
                        out.write(blocks);
                        out.write(text);
                        out.write(new byte[blocks * 16 - text.length]);
                        untilMeta = META_INTERVAL;
                    }
                }
                out.flush();
                Thread.sleep(26);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
        }
    }

    private String feed() {
        String base = "http://localhost:" + getPort() + "/episodes/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Calralix Podcast</title><link>http://localhost:" + getPort() + "/</link>"
                + "<description>The weekly podcast</description>");
        for (int n = 1; n <= 2; n++) {
            rss.append("<item><title>Episode ").append(n).append("</title><description>Episode ").append(n)
                    .append(" of the weekly podcast</description><enclosure url=\"").append(base).append(n)
                    .append(".wav\" length=\"").append(44 + 8000).append("\" type=\"audio/wav\"/></item>");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** One second (44 + 8000 bytes) of an 8 kHz, 8-bit mono tone. */
    private static byte[] wav(int hertz) {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + rate, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, rate, 4);
        for (int i = 0; i < rate; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
