// Stand-in for the app's backend API server: an HTTP server on localhost that answers the
// connector's multipart POSTs under /api and serves the files the app fetches under /files.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run alone with {@code main(port, seedPath)}; in process with
 * {@code new BackendServer().start(0)}, {@link #getApiUrl()} as the app's base URL, {@link #stop()}.
 */
public class BackendServer {

    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern IMG = Pattern.compile("files/img/([\\w\\-]+)\\.png");
    private static final Pattern HLS = Pattern.compile("files/hls/(\\d+)/([a-z]+)\\.m3u8");
    private static final Pattern VIDEO = Pattern.compile("files/video/(\\d+)\\.mp4");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final int[][] VARIANTS = {{400000, 480, 270}, {800000, 640, 360}, {1500000, 960, 540},
            {3000000, 1280, 720}};
    private static final int SEGMENT_SECONDS = 10;

    private final Store store;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() throws IOException {
        this(Paths.get(DEFAULT_SEED));
    }

    public BackendServer(Path seed) throws IOException {
        store = Store.load(seed);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8990;
        BackendServer s = new BackendServer(Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED)).start(port);
        System.out.println("Backend stand-in listening: " + s.getApiUrl());
    }

    /** Listens on localhost at the port (0 = a free one). */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::files);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /** The app's base URL ({@code request.url.base}). */
    public String getApiUrl() {
        return getBaseUrl() + "/api";
    }

    public Store getStore() {
        return store;
    }

    // ---- API ----

    private void api(HttpExchange x) throws IOException {
        JsonObject reply;
        int code = 200;
        try {
            reply = store.handle(x.getRequestURI().getPath().substring("/api".length()), params(x));
            if (reply == null) {
                code = 404;
                reply = Store.reply(404, "接口不存在：" + x.getRequestURI().getPath(), null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = Store.reply(500, "服务器错误", null);
        }
        send(x, code, "application/json; charset=UTF-8", GSON.toJson(absolute(reply, "")).getBytes(StandardCharsets.UTF_8));
    }

    /** Text values decoded twice (the connector encodes them twice); files stored, given by path. */
    private Map<String, List<String>> params(HttpExchange x) throws IOException {
        byte[] body = readAll(x.getRequestBody());
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, List<String>> p = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && b.find()) {
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0 && at + delim.length + 2 <= body.length && body[at + delim.length] != '-') {
                int start = at + delim.length + 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attr(head, "name");
                String file = attr(head, "filename");
                if (name != null && (file == null || !file.isEmpty())) {
                    add(p, name, file == null ? decode(new String(data, StandardCharsets.UTF_8), 2)
                            : store.putUpload(decode(file, 1), data));
                }
                at = next;
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    add(p, pair.substring(0, eq), decode(pair.substring(eq + 1), 2));
                }
            }
        }
        return p;
    }

    private static void add(Map<String, List<String>> p, String name, String value) {
        name = name.endsWith("[]") ? name.substring(0, name.length() - 2) : name;
        p.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?<![\\w])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String s, int times) {
        try {
            for (int i = 0; i < times; i++) {
                s = URLDecoder.decode(s, "UTF-8");
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // not (further) encoded: keep it as it is
        }
        return s;
    }

    /** Makes the store's relative file paths (files/...) absolute URLs of this server. */
    private JsonElement absolute(JsonElement e, String key) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(absolute(m.getValue(), m.getKey()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, absolute(a.get(i), key));
            }
        } else if (e.isJsonPrimitive() && (key.endsWith("uri") || key.equals("icon_name"))
                && e.getAsString().startsWith("files/")) {
            return new JsonPrimitive(getBaseUrl() + "/" + e.getAsString());
        }
        return e;
    }

    // ---- files ----

    private void files(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1);
        byte[] data = null;
        String type = "application/octet-stream";
        Matcher m;
        if (path.startsWith("files/upload/")) {
            data = store.upload(path);
        } else if ((m = IMG.matcher(path)).matches()) {
            // Images are generated, not stored: any name that matches IMG gets a 64×64
            // single-colour PNG, so an image path never gives 404. Each colour channel keeps the
            // top two bits of the name's hash plus 0x30, so it is 0x30, 0x70, 0xB0 or 0xF0.
            data = png(m.group(1));
            type = "image/png";
        } else if ((m = HLS.matcher(path)).matches()) {
            data = hls(m.group(1), m.group(2));
            type = "application/vnd.apple.mpegurl";
        } else if ((m = VIDEO.matcher(path)).matches()) {
            data = download(m.group(1));
            type = "video/mp4";
        } else if (path.startsWith("files/app/")) {
            data = appFile(path);
            type = "application/vnd.android.package-archive";
        }
        if (data == null) {
            send(x, 404, "text/plain; charset=UTF-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A range from a byte on (bytes=N-) lets a paused download resume.
        String range = x.getRequestHeaders().getFirst("Range");
        // Only an open range of the form bytes=N- gets 206. A closed range such as bytes=0-99, a
        // suffix range or a list of ranges fails the match and gets the whole file with 200.
        if (range != null && (m = RANGE.matcher(range.trim())).matches()) {
            int len = data.length;
            int from = Integer.parseInt(m.group(1));
            if (from >= len) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(x, 416, type, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            send(x, 206, type, Arrays.copyOfRange(data, from, len));
            return;
        }
        send(x, 200, type, data);
    }

    /** A solid square in a colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x303030 | name.hashCode() & 0xC0C0C0;
        for (int i = 0; i < 64 * 64; i++) {
            img.setRGB(i % 64, i / 64, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A video's master playlist (index) or a variant playlist (l/m/h/xh); the players load no segments. */
    private byte[] hls(String id, String name) {
        int resolution;
        int duration;
        synchronized (store) {
            JsonObject v = store.byId("video", id);
            if (v == null) {
                return null;
            }
            resolution = store.resolution(v);
            duration = Math.max(1, Store.num(Store.str(v, "duration"), 0));
        }
        String dir = getBaseUrl() + "/files/hls/" + id + "/";
        int level = Arrays.asList(Store.LEVELS).indexOf(name);
        // The segment count rounds up: a 25 s video gives 3 segments of 10, 10 and 5 s. files()
        // has no route for the .ts names, so a request for one gets 404.
        int count = (duration + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        if (name.equals("index")) {
            for (int i = 0; i < resolution; i++) {
                sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(VARIANTS[i][0]).append(",RESOLUTION=")
                        .append(VARIANTS[i][1]).append('x').append(VARIANTS[i][2]).append('\n')
                        .append(dir).append(Store.LEVELS[i]).append(".m3u8\n");
            }
        } else if (level < 0 || level >= resolution) {
            return null;
        } else {
            sb.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
            for (int i = 0; i < count; i++) {
                int seconds = Math.min(SEGMENT_SECONDS, duration - i * SEGMENT_SECONDS);
                sb.append("#EXTINF:").append(seconds).append(".0,\n").append(dir).append(name).append('_')
                        .append(i).append(".ts\n");
            }
            sb.append("#EXT-X-ENDLIST\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A video's download: a few hundred KB fixed by its id. */
    private byte[] download(String id) {
        synchronized (store) {
            if (store.byId("video", id) == null) {
                return null;
            }
        }
        long n = Long.parseLong(id);
        // The download is generated bytes, not a playable video, and only its first 24 bytes form
        // an MP4 ftyp box. Its size is 200 KiB plus (id × 7919 mod 200) KiB. For id 1 that is
        // 204800 + 119 × 1024 = 326656 bytes, and it is the same on every request.
        byte[] data = bytes((int) (200 * 1024 + n * 7919 % 200 * 1024), n);
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
        System.arraycopy(ftyp, 0, data, 0, ftyp.length);
        return data;
    }

    /** The update file at a version's uri. */
    private byte[] appFile(String path) {
        synchronized (store) {
            for (JsonObject v : store.rows("version")) {
                if (Store.str(v, "uri").equals(path)) {
                    // The update file is 64 KiB of generated bytes that begin with the zip
                    // signature, not an installable package. Any path listed as a version's uri
                    // gets one, seeded by the path, so it is the same on each request.
                    byte[] data = bytes(64 * 1024, path.hashCode());
                    System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, data, 0, 4);
                    return data;
                }
            }
        }
        return null;
    }

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        long s = seed;
        for (int i = 0; i < size; i++) {
            s = s * 6364136223846793005L + 1442695040888963407L;
            b[i] = (byte) (s >>> 56);
        }
        return b;
    }

    // ---- io ----

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
