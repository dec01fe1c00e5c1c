// Stand-in for the video platform's servers, which no registry serves: one HTTPS server for all the
// hosts the SDK names, answering from the files of stubs/server/ and keeping what it receives for tests.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the meta API (/api/meta/[language/]...), the HLS meta (/a/?p=hls&o=), analytics sessions
 * (/api/v2/), usage and crash logs (/api/usage/log/, /api/crash/log) and the media files (/v/<id>/...)
 * on whichever named host is asked. Its folder is the one of the JVM's -Djdk.net.hosts.file, which
 * also gives the address it listens on. Videos are videos/<id>.json, each naming a folder of media/.
 */
public final class VideoPlatformServer {

    /** A request kept for tests; sessionId is set for analytics requests only. */
    public static final class Received {
        public final String path, sessionId, body;
        public final Headers headers;

        Received(String path, String sessionId, Headers headers, String body) {
            this.path = path;
            this.sessionId = sessionId;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Analytics session openings (PUT), with the id each was given. */
    public static final List<Received> sessions = new CopyOnWriteArrayList<>();
    /** Analytics JSON-Patch posts to update/<sessionId>. */
    public static final List<Received> patches = new CopyOnWriteArrayList<>();
    public static final List<Received> usageLogs = new CopyOnWriteArrayList<>();
    public static final List<Received> crashLogs = new CopyOnWriteArrayList<>();
    /** Paths of the media files asked for. */
    public static final List<String> mediaRequests = new CopyOnWriteArrayList<>();
    /** Hosts whose connections are dropped without an answer, as an unreachable server's. */
    public static final Set<String> unreachableHosts = ConcurrentHashMap.newKeySet();

    static final String MEDIA_URL = "https://media.videoplatform.example/v/";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Map<String, String> TYPES = Map.of("mpd", "application/dash+xml",
            "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "mp4", "video/mp4",
            "vtt", "text/vtt", "png", "image/png");

    private static HttpsServer server;
    private static volatile int nextLogStatus = 200;
    private static volatile int nextUpdateStatus = 200;

    private final File dir;

    private VideoPlatformServer(File dir) {
        this.dir = dir;
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized HttpsServer start() throws IOException {
        if (server != null) return server;
        File dir = new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile();
        SSLContext ssl;
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        InetAddress address = InetAddress.getByName("media.videoplatform.example");
        HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VideoPlatformServer");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", new VideoPlatformServer(dir)::handle);
        s.start();
        server = s;
        return s;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Video platform stand-in listening on " + start().getAddress());
    }

    /** Forgets what was received and undoes failNextLogPost and failNextUpdatePost. */
    public static void clear() {
        sessions.clear();
        patches.clear();
        usageLogs.clear();
        crashLogs.clear();
        mediaRequests.clear();
        unreachableHosts.clear();
        nextLogStatus = 200;
        nextUpdateStatus = 200;
    }

    /** The next usage or crash log post is answered with this status. */
    public static void failNextLogPost(int status) {
        nextLogStatus = status;
    }

    /** The next analytics update post (still kept in patches) is answered with this status. */
    public static void failNextUpdatePost(int status) {
        nextUpdateStatus = status;
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (unreachableHosts.contains(ex.getRequestHeaders().getFirst("Host"))) {
                return;
            }
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers headers = ex.getRequestHeaders();
            try {
                if (path.startsWith("/api/meta/language/")) {
                    language(ex, path.substring("/api/meta/language/".length()));
                } else if (path.startsWith("/api/meta/")) {
                    meta(ex, path.substring("/api/meta/".length()).split("/"));
                } else if (path.equals("/a/")) {
                    hlsMeta(ex);
                } else if (path.equals("/api/v2/") && method.equals("PUT")) {
                    String id = UUID.randomUUID().toString();
                    sessions.add(new Received(path, id, headers, body));
                    sendJson(ex, 200, new JSONObject().put("session", id));
                } else if (path.startsWith("/api/v2/update/") && method.equals("POST")) {
                    patches.add(new Received(path, path.substring("/api/v2/update/".length()), headers, body));
                    int status = nextUpdateStatus;
                    nextUpdateStatus = 200;
                    sendJson(ex, status, status == 200 ? new JSONObject().put("status", "ok") : error(status, "update refused"));
                } else if ((path.equals("/api/usage/log/") || path.equals("/api/crash/log")) && method.equals("POST")) {
                    (path.contains("usage") ? usageLogs : crashLogs).add(new Received(path, null, headers, body));
                    int status = nextLogStatus;
                    nextLogStatus = 200;
                    sendJson(ex, status, status == 200 ? new JSONObject().put("status", "ok") : error(status, "log post refused"));
                } else if (path.startsWith("/v/")) {
                    mediaRequests.add(path);
                    media(ex, path.substring("/v/".length()));
                } else {
                    sendJson(ex, 404, error(404, "no such path: " + path));
                }
            } catch (JSONException | RuntimeException e) {
                sendJson(ex, 500, error(500, String.valueOf(e)));
            }
        }
    }

    void language(HttpExchange ex, String code) throws IOException, JSONException {
        File file = new File(dir, "language/" + code + ".json");
        if (code.matches("[\\w-]+") && file.isFile()) {
            send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
        } else {
            sendJson(ex, 404, error(404, "no language " + code));
        }
    }

    /** GET /api/meta/<id>[/player/<playerId>]; one player configuration serves every player id. */
    void meta(HttpExchange ex, String[] parts) throws IOException, JSONException {
        JSONObject info = info(parts[0]);
        if (info == null || !(parts.length == 1 || (parts.length == 3 && parts[1].equals("player")))) {
            sendJson(ex, 404, error(404, info == null ? "no video with id " + parts[0] : "no such meta path"));
            return;
        }
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        lang = lang == null ? "" : lang.split("[-_,;]")[0].toLowerCase(Locale.ROOT);
        sendJson(ex, 200, buildMeta(parts[0], info, new File(dir, "language/" + lang + ".json").isFile() ? lang : "en"));
    }

    /** GET /a/?p=hls&o=<otp>: Base64 of the HLS meta of the video whose info names that otp. */
    void hlsMeta(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String name : "hls".equals(query.get("p")) ? sorted(new File(dir, "videos")) : List.<String>of()) {
            String id = name.replace(".json", "");
            JSONObject info = info(id);
            if (info != null && info.optString("otp").equals(query.get("o"))) {
                File media = new File(dir, "media/" + info.getString("media"));
                JSONObject meta = new JSONObject().put("url", MEDIA_URL + id + "/hls/master.m3u8").put("id", id)
                        .put("title", info.getString("title")).put("description", info.optString("description"))
                        .put("duration", duration(media)).put("annotations", array(info, "watermarks").toString());
                send(ex, 200, "text/plain", base64(meta));
                return;
            }
        }
        send(ex, 404, "text/plain", base64(error(404, "no video for this otp")));
    }

    /** GET /v/<id>/<file>: a file of the video's media folder, whole or the asked byte range. */
    void media(HttpExchange ex, String rest) throws IOException, JSONException {
        int slash = rest.indexOf('/');
        JSONObject info = slash > 0 ? info(rest.substring(0, slash)) : null;
        File media = info == null ? null : new File(dir, "media/" + info.getString("media")).getCanonicalFile();
        File file = media == null ? null : new File(media, rest.substring(slash + 1)).getCanonicalFile();
        if (file == null || !file.isFile() || !file.getPath().startsWith(media.getPath() + File.separator)) {
            sendJson(ex, 404, error(404, "no file " + rest));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0, end = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) {
                start = (int) Math.max(0, data.length - Long.parseLong(m.group(2)));
            } else {
                start = (int) Math.min(Long.parseLong(m.group(1)), data.length);
                if (!m.group(2).isEmpty()) end = (int) Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, status, TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
                Arrays.copyOfRange(data, start, end + 1));
    }

    /** The meta JSON of a video, built from the files of its media folder and its info file. */
    JSONObject buildMeta(String id, JSONObject info, String lang) throws IOException, JSONException {
        File media = new File(dir, "media/" + info.getString("media"));
        String base = MEDIA_URL + id + "/";
        String mpd = read(new File(media, "dash/manifest.mpd")), master = read(new File(media, "hls/master.m3u8"));
        JSONArray techs = new JSONArray();
        JSONObject meta = new JSONObject().put("id", id).put("title", info.getString("title"))
                .put("description", info.optString("description")).put("duration", duration(media));
        Matcher size = mpd != null ? Pattern.compile("width=\"(\\d+)\" height=\"(\\d+)\"").matcher(mpd)
                : Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(master == null ? "" : master);
        boolean video = size.find();
        meta.put("audioOnly", !video)
                .put("aspectRatio", video ? Math.round(10000.0 * Integer.parseInt(size.group(1)) / Integer.parseInt(size.group(2))) / 10000.0 : 0)
                .put("techs", techs);
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < info.getJSONArray("techs").length(); i++) wanted.add(info.getJSONArray("techs").getString(i));
        for (String tech : new String[] {"dash", "hlse", "h6"}) {
            if (!wanted.contains(tech) || (tech.equals("dash") ? mpd : master) == null) continue;
            techs.put(tech);
            meta.put(tech, tech.equals("dash") ? dash(base, mpd, info.optBoolean("drm"))
                    : new JSONObject().put("url", base + "hls/master.m3u8"));
        }
        JSONArray captions = new JSONArray(), posters = new JSONArray();
        for (String name : sorted(new File(media, "captions"))) {
            if (!name.endsWith(".vtt")) continue;
            String code = name.substring(0, name.length() - 4);
            String label = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH);
            captions.put(new JSONObject().put("url", base + "captions/" + name).put("lang", code).put("label", label)
                    .put("isDefault", code.equals(lang)).put("captionName", label));
        }
        for (String name : sorted(media)) {
            if (!name.startsWith("poster") || !name.endsWith(".png")) continue;
            try (DataInputStream in = new DataInputStream(new FileInputStream(new File(media, name)))) {
                in.skipNBytes(20); // PNG signature, IHDR length, type and width come before the height
                posters.put(new JSONObject().put("url", base + name).put("height", in.readInt()));
            }
        }
        JSONObject language = new JSONObject(read(new File(dir, "language/" + lang + ".json")));
        String label = language.getString("NAME");
        return meta.put("captions", captions).put("posters", posters)
                .put("chapters", array(info, "chapters"))
                .put("altHosts", new JSONArray()).put("downloadBitrate", 0).put("l3RetryCodes", new JSONArray().put(6101))
                .put("fallbackLicenseServers", new JSONArray()).put("integrityCloudId", "")
                // priority is stored as the text direction: 1 for right-to-left
                .put("language", new JSONObject().put("code", lang).put("label", label).put("locale", lang)
                        .put("priority", "rtl".equals(language.optString("DIRECTION")) ? 1 : 0).put("displayName", label))
                .put("playerConfig", new JSONObject().put("options", new JSONObject(read(new File(dir, "player-options.json")))))
                .put("watermarks", array(info, "watermarks"));
    }

    /** The dash block; its manifest gets an absolute BaseURL, since the SDK plays it from a local file. */
    static JSONObject dash(String base, String mpd, boolean drm) throws JSONException {
        JSONArray codecs = new JSONArray();
        List<String> seen = new ArrayList<>();
        Matcher m = Pattern.compile("codecs=\"([^\"]+)\"").matcher(mpd);
        while (m.find()) {
            if (!seen.contains(m.group(1))) codecs.put(m.group(1));
            seen.add(m.group(1));
        }
        String manifest = mpd.replaceFirst("(<MPD[^>]*>)", "$1\n\t<BaseURL>" + Matcher.quoteReplacement(base) + "dash/</BaseURL>");
        return new JSONObject().put("url", base + "dash/manifest.mpd").put("manifest", manifest)
                .put("licenseUrl", "https://license.player.example/api/v5/wv/:authToken")
                .put("drm", drm ? new JSONObject().put("scheme", "widevine").put("keySystem", "com.widevine.alpha") : JSONObject.NULL)
                .put("tokenRequired", false).put("enforceAL3", false).put("codecs", codecs);
    }

    /** Whole seconds: the MPD's mediaPresentationDuration, else the sum of the first HLS variant's segments. */
    static long duration(File media) throws IOException {
        String mpd = read(new File(media, "dash/manifest.mpd")), master = read(new File(media, "hls/master.m3u8"));
        Matcher m = Pattern.compile("mediaPresentationDuration=\"([^\"]+)\"").matcher(mpd == null ? "" : mpd);
        if (m.find()) return Math.round(Duration.parse(m.group(1)).toMillis() / 1000.0);
        double seconds = 0;
        for (String line : master == null ? new String[0] : master.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            Matcher extinf = Pattern.compile("#EXTINF:([\\d.]+)").matcher(read(new File(media, "hls/" + line.trim())));
            while (extinf.find()) seconds += Double.parseDouble(extinf.group(1));
            break;
        }
        return Math.round(seconds);
    }

    JSONObject info(String id) throws IOException, JSONException {
        String text = id.matches("[\\w-]+") ? read(new File(dir, "videos/" + id + ".json")) : null;
        return text == null ? null : new JSONObject(text);
    }

    static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    static List<String> sorted(File folder) {
        String[] names = folder.list();
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    static JSONArray array(JSONObject info, String key) {
        JSONArray array = info.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** The error shape the SDK reads: it shows "message". */
    static JSONObject error(int status, String message) {
        return new JSONObject(Map.of("code", status, "message", message));
    }

    static byte[] base64(JSONObject json) {
        return Base64.getEncoder().encode(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
