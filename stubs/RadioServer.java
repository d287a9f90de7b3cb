/*
 * Runs one HTTP server per port on a shared cached thread pool, and each server sends every path
 * to its own Station. The Station's synchronized listener list drives both the capacity check for
 * streams and the counts in the status line. stop closes the servers and then interrupts the pool,
 * which ends the sleeping stream loops.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for Shoutcast v1 radio stations, for the tests and the start (no real station
 * server can be had here). Each port it listens on (127.0.0.1 only) is one station,
 * "Station PORT", serving:
 * <ul>
 * <li>{@code /} and {@code /stream}: an endless audio/mpeg stream of silent MP3 frames
 * (128 kbit/s, 44.1 kHz) sent at real time; a client counts as a listener while it is
 * connected, up to the station's capacity (past it: 503);</li>
 * <li>{@code /7.html}: the Shoutcast v1 status line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * computed from the station's live state (the track moves on every 30 s);</li>
 * <li>{@code /listen.pls}: a PLS playlist naming the station's stream;</li>
 * <li>{@code /files/NAME.mp3}: an audio file of a few seconds of the same silent frames.</li>
 * </ul>
 * Run it from the project folder with {@code java stubs/RadioServer.java 46211 46212}; tests
 * call {@link #start(int...)} and {@link #stop()}.
 */
public class RadioServer {

    private static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    /** Bytes of a frame without padding, times SAMPLE_RATE (144 * bitrate / sample rate). */
    private static final long FRAME_BYTES_X_RATE = 144L * BITRATE * 1000;
    private static final int MAX_LISTENERS = 32;
    private static final long TRACK_MILLIS = 30000;
    private static final int FILE_FRAMES = 5 * SAMPLE_RATE / SAMPLES_PER_FRAME;

    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts one station on each of the given ports of 127.0.0.1. */
    public static RadioServer start(int... ports) throws IOException {
        RadioServer radio = new RadioServer();
        try {
            for (int port : ports) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", new Station(port)::handle);
                server.setExecutor(radio.executor);
                server.start();
                radio.servers.add(server);
            }
        } catch (IOException e) {
            radio.stop();
            throw e;
        }
        return radio;
    }

    /** Stops all stations, dropping their listeners. */
    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java stubs/RadioServer.java PORT [PORT...]");
            System.exit(2);
        }
        int[] ports = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        start(ports);
        for (int port : ports) {
            String base = "http://127.0.0.1:" + port;
            System.out.println("Station " + port + ": " + base + "/stream " + base + "/7.html "
                    + base + "/listen.pls " + base + "/files/NAME.mp3");
        }
    }

    /** One station: its live state and what it serves. */
    private static class Station {
        private final int port;
        private final String name;
        private final long started = System.currentTimeMillis();
        /** Addresses of the connected stream clients, one entry per connection. */
        private final List<InetAddress> listeners = new ArrayList<>();
        private int peak;

        Station(int port) {
            this.port = port;
            this.name = "Station " + port;
        }

        void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/") || path.equals("/stream")) {
                    stream(exchange);
                } else if (path.equals("/7.html")) {
                    send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
                } else if (path.equals("/listen.pls")) {
                    send(exchange, 200, "audio/x-scpls", playlist(exchange));
                } else if (path.matches("/files/[^/]+\\.mp3")) {
                    send(exchange, 200, "audio/mpeg", frames(FILE_FRAMES));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            } finally {
                exchange.close();
            }
        }

        private synchronized String status() {
            long track = 1 + (System.currentTimeMillis() - started) / TRACK_MILLIS;
            // STREAMSTATUS is always 1 here, whereas a Shoutcast server reports 0 while no source
            // feeds it. The title counts 30 s tracks, so 65 s after start gives "Station 46211
            // track 3".
            return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + ","
                    + name + " track " + track;
        }

        private String playlist(HttpExchange exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + port;
            }
            return "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/stream\nTitle1="
                    + name + "\nLength1=-1\nVersion=2\n";
        }

        /** Sends silent frames at real time until the client goes away or the station stops. */
        private void stream(HttpExchange exchange) throws IOException {
            InetAddress address = exchange.getRemoteAddress().getAddress();
            synchronized (this) {
                if (listeners.size() >= MAX_LISTENERS) {
                    send(exchange, 503, "text/plain", "Server full");
                    return;
                }
                listeners.add(address);
                peak = Math.max(peak, listeners.size());
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-name", name);
                exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
                // A plain HTTP 200 is sent with no icy-metaint. Unlike a Shoutcast server, which
                // inlines song titles in the stream when the client asks for metadata, this stream
                // carries only audio frames.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                long begin = System.nanoTime();
                for (long n = 0; ; n++) {
                    long due = begin + n * SAMPLES_PER_FRAME * 1_000_000_000L / SAMPLE_RATE;
                    TimeUnit.NANOSECONDS.sleep(due - System.nanoTime());
                    out.write(frame(n));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The listener went away, or the station stops.
            } finally {
                synchronized (this) {
                    listeners.remove(address);
                }
            }
        }
    }

    /**
     * Frame n of the stream: an MPEG-1 Layer III header (128 kbit/s, 44.1 kHz, mono) and zero
     * side info and data, i.e. silence. Padded frames (418 bytes) keep the average byte rate.
     */
    private static byte[] frame(long n) {
        int length = (int) ((n + 1) * FRAME_BYTES_X_RATE / SAMPLE_RATE
                - n * FRAME_BYTES_X_RATE / SAMPLE_RATE);
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x90 | (length > FRAME_BYTES_X_RATE / SAMPLE_RATE ? 0x02 : 0));
        frame[3] = (byte) 0xC4;
        return frame;
    }

    private static byte[] frames(int count) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n = 0; n < count; n++) {
            bytes.writeBytes(frame(n));
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
