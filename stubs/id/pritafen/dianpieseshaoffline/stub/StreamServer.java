package id.pritafen.dianpieseshaoffline.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' SHOUTcast servers and for the web servers the playlists'
 * files are downloaded from, so the screens and the tests run on this machine alone. It listens
 * on 127.0.0.1 only and serves
 * <ul>
 * <li>/stream: an endless live stream, a 440 Hz tone as 16-bit mono WAV at 8000 Hz (128 kbit/s),
 * generated here;</li>
 * <li>/7.html: SHOUTcast's stats page, "current listeners,stream status,peak,max,unique
 * listeners,bitrate,song title" in &lt;html&gt;&lt;body&gt;, computed from the listeners of /stream
 * (unique counts each client address once);</li>
 * <li>/files/NAME: the file NAME from a folder.</li>
 * </ul>
 * Start: {@code java -cp target/classes id.pritafen.dianpieseshaoffline.stub.StreamServer [port [folder]]}
 * (port 8000 and the current folder by default).
 */
public final class StreamServer {

    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE = SAMPLE_RATE * 16 / 1000;
    /** A tenth of a second of tone: 44 whole periods of 440 Hz, so chunks join without a click. */
    private static final byte[] TONE = tone(SAMPLE_RATE / 10);

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;
    private final int maxListeners = 32;
    private volatile String songTitle = "Test tone";

    /**
     * A server on 127.0.0.1 at port (0 picks a free one) serving files from folder; start() it.
     */
    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::stats);
        server.createContext("/files/", this::file);
        // Each listener holds a thread for as long as it listens, so every connection gets one.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    /** Stops at once, ending the streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Only icy-br is sent, and an Icy-MetaData request header is ignored, unlike a SHOUTcast
        // server, which then answers with icy-metaint and puts the song title into the stream at
        // that interval.
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        join(address);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            while (true) {
                out.write(TONE);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            leave(address);
            exchange.close();
        }
    }

    private synchronized void join(String address) {
        Integer count = listeners.get(address);
        listeners.put(address, count == null ? 1 : count + 1);
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    private synchronized void leave(String address) {
        int count = listeners.get(address) - 1;
        if (count == 0) {
            listeners.remove(address);
        } else {
            listeners.put(address, count);
        }
        currentListeners--;
    }

    private void stats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // Stream status is fixed at 1 and max listeners at 32 in this stub, whereas a
            // SHOUTcast server reports 0 while no source is connected and the maximum it is
            // configured with.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                    + BITRATE + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A WAV header for 16-bit mono PCM whose length is left open (all ones), as streams do. */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        ascii(header, 0, "RIFF");
        int32(header, 4, -1);
        ascii(header, 8, "WAVEfmt ");
        int32(header, 16, 16);
        int16(header, 20, 1);
        int16(header, 22, 1);
        int32(header, 24, SAMPLE_RATE);
        int32(header, 28, SAMPLE_RATE * 2);
        int16(header, 32, 2);
        int16(header, 34, 16);
        ascii(header, 36, "data");
        int32(header, 40, -1);
        return header;
    }

    private static byte[] tone(int samples) {
        byte[] bytes = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int16(bytes, i * 2, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return bytes;
    }

    private static void ascii(byte[] bytes, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[at + i] = (byte) text.charAt(i);
        }
    }

    private static void int16(byte[] bytes, int at, int value) {
        bytes[at] = (byte) value;
        bytes[at + 1] = (byte) (value >> 8);
    }

    private static void int32(byte[] bytes, int at, int value) {
        int16(bytes, at, value);
        int16(bytes, at + 2, value >> 16);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : ".");
        StreamServer server = new StreamServer(port, folder);
        server.start();
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/stream, stats at /7.html, files of "
                + server.folder + " at /files/");
    }
}
