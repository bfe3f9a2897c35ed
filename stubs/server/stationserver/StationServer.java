/*
 * Stand-in for the radio stations' servers (SHOUTcast/Icecast hosts), which cannot be had here.
 * One instance is one station, on localhost only. It serves what it is given:
 *   /stream            the station's live audio (audio/mpeg, a bounded body)
 *   /7.html            SHOUTcast v1 status line: current,status,peak,max,unique,bitrate,song title
 *   /listen.pls        playlist naming http://localhost:PORT/stream
 *   /listen.m3u        the same as M3U
 *   /files/NAME        audio files put with putFile(NAME, data), e.g. /files/clip.mp3
 * Anything else is 404. startAll() starts one server per station index K = 0..46 on basePort() + K
 * with the shipped data: stations.txt (line K: station,current,status,peak,max,unique,bitrate,song title)
 * and clip.mp3 (the stream, three times over, and /files/clip.mp3).
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StationServer {

    /** The shipped data, relative to the project directory (the working directory of tests and runs). */
    static final Path DATA = Paths.get("stubs", "server", "stationserver");

    private final int port;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private byte[] stream = new byte[0];
    private volatile String statusPage;
    private HttpServer server;

    public StationServer(int port) {
        this.port = port;
    }

    public static int basePort() {
        return Integer.getInteger("stationserver.port", 18000);
    }

    /** The shipped clip.mp3 (ID3v2.3 tag, then MPEG-1 Layer III silence). */
    public static byte[] clip() {
        try {
            return Files.readAllBytes(DATA.resolve("clip.mp3"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<StationServer> startAll() {
        List<String> lines;
        try {
            lines = Files.readAllLines(DATA.resolve("stations.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] clip = clip();
        byte[] stream = new byte[clip.length * 3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(clip, 0, stream, i * clip.length, clip.length);
        }
        List<StationServer> servers = new ArrayList<>();
        for (int k = 0; k < lines.size(); k++) {
            String[] f = lines.get(k).split(",", 8);
            StationServer s = new StationServer(basePort() + k);
            s.setStatus(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), f[7]);
            s.stream = stream;
            s.putFile("clip.mp3", clip);
            s.start();
            servers.add(s);
        }
        return servers;
    }

    public int getPort() {
        return port;
    }

    public void setStatus(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        statusPage = "<html><body>" + current + "," + status + "," + peak + "," + max + "," + unique + ","
                + bitrate + "," + songTitle + "</body></html>";
    }

    /** Replaces the /7.html page with this body as it is. */
    public void setStatusPage(String rawHtml) {
        statusPage = rawHtml;
    }

    /** Serves data as /files/name. */
    public void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String streamUrl = "http://localhost:" + port + "/stream";
        if (path.equals("/stream")) {
            send(ex, 200, "audio/mpeg", stream);
        } else if (path.equals("/7.html") && statusPage != null) {
            send(ex, 200, "text/html", statusPage.getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/listen.pls")) {
            String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl + "\nTitle1=localhost:" + port
                    + "\nLength1=-1\nVersion=2\n";
            send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/listen.m3u")) {
            String m3u = "#EXTM3U\n#EXTINF:-1,localhost:" + port + "\n" + streamUrl + "\n";
            send(ex, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            send(ex, 200, "audio/mpeg", files.get(path.substring(7)));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
