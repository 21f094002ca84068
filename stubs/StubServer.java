/*
 * A plain stand-in for the live-TV server, which is outside this project: sign-in, tokens, the
 * channel list, the guide, HLS playlists, videos on demand and the update file, all built from the
 * small data files in stubs/data. Not the real server.
 *
 *   java stubs/StubServer.java [port] [data folder]      (defaults: 8080, stubs/data)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** Token lifetime in seconds: short, so that renewal and expiry happen within a run. */
    static final long LIFETIME = 120;
    static final long SEGMENT_SECONDS = 6;

    final Path data;
    /** rtoken to user name, and access token to {user name, expiry in epoch ms}. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        StubServer stub = new StubServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int status;
        try {
            status = route(exchange, path, query);
        } catch (RuntimeException e) {
            status = send(exchange, 500, "application/json", message(String.valueOf(e)));
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.close();
    }

    int route(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/auth/")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return auth(exchange, path.substring(6), form);
        }
        if (path.startsWith("/apks/")) {
            return file(exchange, path.substring(6), path.endsWith(".xml") ? "application/xml" : "application/vnd.android.package-archive");
        }
        if (path.startsWith("/logos/")) {
            return file(exchange, "logo.png", "image/png");
        }
        if (path.startsWith("/posters/")) {
            return file(exchange, "poster.png", "image/png");
        }
        String[] session = tokens.get(query.getOrDefault("t", ""));
        if (session == null || Long.parseLong(session[1]) < System.currentTimeMillis()) {
            return send(exchange, 401, "application/json", message("Invalid or expired token"));
        }
        String[] user = user(session[0]);
        List<String> allowed = List.of(user[5].split(","));
        String[] parts = path.substring(1).split("/");
        switch (parts[0]) {
            case "channels":
                return send(exchange, 200, "application/json", channels(allowed));
            case "categories":
                return send(exchange, 200, "application/json", categories());
            case "guide":
                String[] channel = row("channels.txt", parts[1]);
                long now = System.currentTimeMillis() / 1000;
                long start = query.containsKey("now") ? now : Long.parseLong(query.get("start"));
                long stop = query.containsKey("now") ? now : Long.parseLong(query.get("stop"));
                return send(exchange, 200, "application/json", guide(channel[6], start, stop, query.containsKey("now")));
            case "hls":
                if (parts.length == 2 && allowed.contains(parts[1].replace(".m3u8", ""))) {
                    return send(exchange, 200, "application/vnd.apple.mpegurl", playlist(path, query.get("t"), true));
                }
                return parts.length == 3 ? segment(exchange) : send(exchange, 404, "text/plain", "no such channel");
            case "vod":
                if (parts.length == 1) {
                    return send(exchange, 200, "application/json", videos());
                }
                return parts.length == 3 ? segment(exchange) : send(exchange, 200, "application/vnd.apple.mpegurl", playlist(path, query.get("t"), false));
            default:
                return send(exchange, 404, "text/plain", "not found");
        }
    }

    int auth(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
        String rtoken = form.getOrDefault("rtoken", "");
        switch (action) {
            case "login":
                String[] user = user(form.getOrDefault("user", ""));
                if (user == null || !user[1].equals(form.get("password"))) {
                    return send(exchange, 401, "application/json", message("Invalid user or password"));
                }
                rtoken = UUID.randomUUID().toString();
                sessions.put(rtoken, user[0]);
                return send(exchange, 200, "application/json", session(rtoken, user));
            case "renew":
                if (!sessions.containsKey(rtoken)) {
                    return send(exchange, 401, "application/json", message("Invalid session"));
                }
                return send(exchange, 200, "application/json", session(rtoken, user(sessions.get(rtoken))));
            case "logout":
                String name = sessions.remove(rtoken);
                tokens.values().removeIf(t -> t[0].equals(name));
                return send(exchange, 200, "application/json", "{}");
            default:
                return send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A new access token for the session, with the user's rating, parental mode and economic mode. */
    String session(String rtoken, String[] user) {
        String token = UUID.randomUUID().toString();
        long expire = System.currentTimeMillis() + LIFETIME * 1000;
        tokens.put(token, new String[]{user[0], String.valueOf(expire)});
        return "{\"token\":\"" + token + "\",\"rtoken\":\"" + rtoken + "\",\"expire\":" + expire
            + ",\"lifetime\":" + LIFETIME + ",\"economic\":" + user[4] + ",\"parental\":\"ask\",\"parpass\":\""
            + sha1(user[2]) + "\",\"rating\":" + user[3] + "}";
    }

    String channels(List<String> allowed) throws IOException {
        List<String> out = new ArrayList<>();
        for (String[] c : rows("channels.txt")) {
            if (!allowed.contains(c[0])) {
                continue;
            }
            boolean audioOnly = Boolean.parseBoolean(c[3]);
            out.add("{\"aonly\":" + audioOnly + ",\"categories\":[" + c[4] + "],\"hls\":\"/hls/" + c[0]
                + ".m3u8\",\"guide\":\"/guide/" + c[0] + "\",\"id\":" + c[0] + ",\"poster\":"
                + (audioOnly ? "\"/posters/" + c[0] + "\"" : "null") + ",\"name\":\"" + c[2] + "\",\"number\":"
                + c[1] + ",\"logo\":\"/logos/" + c[0] + "\",\"rating\":" + c[5] + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    String categories() throws IOException {
        List<String> out = new ArrayList<>();
        for (String[] c : rows("categories.txt")) {
            out.add("{\"id\":" + c[0] + ",\"name\":\"" + c[1] + "\",\"favicon\":\"/logos/category" + c[0]
                + "\",\"rating\":" + c[2] + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /**
     * The channel's titles repeat from midnight UTC. "now" gives the current and the next programme;
     * otherwise every programme that overlaps start..stop (epoch seconds).
     */
    String guide(String titles, long start, long stop, boolean nowAndNext) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] programmes = titles.split("\\|");
        List<String> out = new ArrayList<>();
        long begin = start - Math.floorMod(start, 86400);
        for (int i = 0; begin < stop || (nowAndNext && out.size() < 2); i++) {
            String[] programme = programmes[i % programmes.length].split("=");
            long end = begin + Long.parseLong(programme[1]) * 60;
            if (end > start) {
                out.add("{\"start\":\"" + format.format(new Date(begin * 1000)) + "\",\"stop\":\""
                    + format.format(new Date(end * 1000)) + "\",\"title\":\"" + programme[0] + "\"}");
            }
            begin = end;
        }
        return "[" + String.join(",", out) + "]";
    }

    String videos() throws IOException {
        List<String> out = new ArrayList<>();
        for (String[] v : rows("vod.txt")) {
            out.add("{\"title\":\"" + v[1] + "\",\"hls\":\"/vod/" + v[0] + ".m3u8\"}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /** A live playlist slides with the clock; a video's playlist is whole and ends. */
    String playlist(String path, String token, boolean live) {
        long sequence = live ? System.currentTimeMillis() / 1000 / SEGMENT_SECONDS : 0;
        String base = path.replace(".m3u8", "");
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
            + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (long i = sequence; i < sequence + 3; i++) {
            out.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(base).append('/').append(i)
                .append(".aac?t=").append(token).append('\n');
        }
        return out.append(live ? "" : "#EXT-X-ENDLIST\n").toString();
    }

    /** A segment of silent ADTS AAC frames (44.1 kHz mono). */
    int segment(HttpExchange exchange) throws IOException {
        int frames = (int) (SEGMENT_SECONDS * 44100 / 1024);
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, 0x01, 0x5F, (byte) 0xFC, 0x21, 0x10, 0x04};
        byte[] out = new byte[frames * frame.length];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, out, i * frame.length, frame.length);
        }
        return send(exchange, 200, "audio/aac", out);
    }

    int file(HttpExchange exchange, String name, String type) throws IOException {
        Path file = data.resolve(Path.of(name).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            return send(exchange, 404, "text/plain", "not found");
        }
        return send(exchange, 200, type, Files.readAllBytes(file));
    }

    String[] user(String name) throws IOException {
        return row("users.txt", name);
    }

    String[] row(String file, String key) throws IOException {
        for (String[] row : rows(file)) {
            if (row[0].equals(key)) {
                return row;
            }
        }
        return null;
    }

    List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                out.add(line.split(";", -1));
            }
        }
        return out;
    }

    static Map<String, String> parse(String text) {
        Map<String, String> out = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    static String message(String text) {
        return "{\"message\":\"" + text.replace("\"", "'") + "\"}";
    }

    static String sha1(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int send(HttpExchange exchange, int status, String type, String body) throws IOException {
        return send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
