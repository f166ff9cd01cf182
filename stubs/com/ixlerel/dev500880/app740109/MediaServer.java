/*
 * Serves the .wav and .mp3 files of one folder over HTTP on the loopback address, on port 8765
 * unless the property or environment variable sets another. /files/ returns a file only if it lies
 * directly in that folder, /feed.xml builds an RSS 2.0 feed with one enclosure per audio file in
 * name order, and /stream loops the first file in name order at a fixed 64 kbit/s, sending 8000
 * bytes each second. The stream and the /7.html status line share the listener counters under the
 * instance's lock. start() begins serving, and stop() ends the server and its thread pool.
 */
package com.ixlerel.dev500880.app740109;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the remote podcast and stream servers the players' tracks name. A small HTTP server
 * on localhost that serves a folder of audio files (/files/NAME), an RSS 2.0 podcast feed made from
 * its audio files (/feed.xml, one item with an enclosure per file, cover.png as its image), a live stream that loops the first file
 * (/stream) and that stream's status page (/7.html: current listeners, status, peak, maximum and
 * unique listeners, bitrate and title, counted from the connections it really has).
 * The port comes from the setting {@code media.server.port} (system property or MEDIA_SERVER_PORT),
 * 8765 by default, which is the port the track arrays name.
 * Start: {@code mvn -q compile && java -cp target/classes com.ixlerel.dev500880.app740109.MediaServer [folder]}
 */
public class MediaServer {
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static int port() {
        String port = System.getProperty("media.server.port", System.getenv("MEDIA_SERVER_PORT"));
        return port == null ? 8765 : Integer.parseInt(port);
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(port(), new File(args.length > 0 ? args[0] : "stubs/media"));
        server.start();
        System.out.println("Media server on http://localhost:" + port() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private File[] files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav") || name.endsWith(".mp3"));
        Arrays.sort(files);
        return files;
    }

    private static String contentType(File file) {
        String name = file.getName();
        return name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String base = "http://localhost:" + server.getAddress().getPort();
        StringBuilder feed = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n")
                .append("<title>Local Podcast</title>\n<link>").append(base).append("/</link>\n")
                .append("<description>Episodes from the local media server</description>\n")
                .append("<language>en</language>\n<category>Music</category>\n")
                .append("<itunes:author>Local Author</itunes:author>\n")
                .append("<pubDate>Wed, 16 Dec 2026 12:00:00 GMT</pubDate>\n")
                .append("<image><url>").append(base).append("/files/cover.png</url></image>\n");
        for (File file : files()) {
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            feed.append("<item><title>").append(name).append("</title>")
                    .append("<description>Episode ").append(name).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/files/").append(file.getName())
                    .append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(file))
                    .append("\"/></item>\n");
        }
        send(exchange, 200, "application/rss+xml", feed.append("</channel></rss>\n").toString());
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = files()[0];
        byte[] audio = Files.readAllBytes(file.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int second = bitrate() * 1000 / 8;
            while (true) {
                for (int offset = 0; offset < audio.length; offset += second) {
                    out.write(audio, offset, Math.min(second, audio.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The stream's bitrate in kbit/s: 8 kHz, 8-bit mono. */
    private static int bitrate() {
        return 64;
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String title = files()[0].getName().replaceFirst("\\.[^.]*$", "");
        String status;
        synchronized (this) {
            status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + bitrate() + "," + title;
        }
        send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
