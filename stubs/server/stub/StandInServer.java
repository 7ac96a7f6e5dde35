/*
 * STAND-IN for the Advista ad platform (config, bid, reward check, tracking hits, creatives,
 * landing pages) and for its log service. It is NOT the real server: a small HTTP server on
 * 127.0.0.1 for the tests and the example, answering from each request and the data file
 * stub/slots.json. It prints one line per request it serves and keeps them in lines().
 *
 * Settings (system properties): advista.key (required; the build-time key the native library
 * returns), advista.server.port (default 18080, 0 = any free port), advista.server.data (optional
 * path of the data file). Paths: POST /sdk/config, /sdk/bid, /sdk/reward (the SDK's envelope),
 * POST /logstores/... (log service, LZ4), GET /track/..., /creative/..., /landing/<slot>.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvero.advista.util.AESGCM;
import com.zenvero.advista.util.SecretKeyGenerator;

import net.jpountz.lz4.LZ4Factory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String HOST = "127.0.0.1";
    // SpaceScene in the order the SDK sends it (ordinal); its value is the ordinal + 1
    static final String[] SCENES = {"splash", "interstitial", "feeds", "incentive"};

    final HttpServer server;
    final ExecutorService executor;
    final JSONObject data;
    final String secret;
    final List<String> lines = new CopyOnWriteArrayList<>();
    // request id -> token of every bid answered, for the reward check
    final Map<String, String> issued = new ConcurrentHashMap<>();

    StandInServer(int port, JSONObject data, String key) throws Exception {
        this.data = data;
        this.secret = SecretKeyGenerator.deriveKeyHex(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        // Daemon threads let a test's JVM exit even if stop() is never called; the cached pool
        // serves requests concurrently, which is why lines and issued are concurrent collections.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port, see port()). */
    public static StandInServer start(int port) throws Exception {
        String key = System.getProperty("advista.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("system property advista.key (the build-time key) is not set");
        }
        // Set before any image is drawn, so that creative() can use AWT on a machine with no
        // display.
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer(port, loadData(), key);
        s.server.start();
        System.out.println("[stand-in] ad platform and log service stand-in on " + s.url(""));
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("advista.server.port", 18080));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT + path, e.g. url("/sdk/bid"). */
    public String url(String path) {
        return "http://" + HOST + ":" + port() + path;
    }

    /** Every line printed so far, one per request served (one per record for the log service). */
    public List<String> lines() {
        return Collections.unmodifiableList(lines);
    }

    void record(String line) {
        lines.add(line);
        System.out.println("[stand-in] " + line);
    }

    static JSONObject loadData() throws Exception {
        // The data comes from the classpath first, then from advista.server.data, then from the
        // default relative path, and last from that same path resolved two folders above where the
        // classes were loaded from.
        InputStream in = StandInServer.class.getResourceAsStream("slots.json");
        if (in == null) {
            String path = System.getProperty("advista.server.data");
            File file = new File(path != null ? path : "stubs/server/stub/slots.json");
            if (path == null && !file.isFile() && StandInServer.class.getProtectionDomain().getCodeSource() != null) {
                // target/test-classes -> the project's folder
                File classes = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes.getParentFile().getParentFile(), "stubs/server/stub/slots.json");
            }
            in = new FileInputStream(file);
        }
        try {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Any failure in a handler, such as a bad envelope, an unexpected JSON shape or a missing
        // header, becomes a 400 whose body is the exception text; the finally closes the exchange
        // in every case.
        try {
            if (path.startsWith("/sdk/")) {
                envelope(ex, path);
            } else if (path.startsWith("/logstores/")) {
                logs(ex, path);
            } else if (path.startsWith("/track/")) {
                record("GET " + ex.getRequestURI());
                send(ex, HttpURLConnection.HTTP_OK, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/creative/")) {
                creative(ex, path.substring("/creative/".length()));
            } else if (path.startsWith("/landing/") && data.getJSONObject("slots").has(path.substring(9))) {
                JSONObject slot = data.getJSONObject("slots").getJSONObject(path.substring(9));
                record("GET " + path);
                send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + slot.optString("title") + "</title></head><body><h1>" + slot.optString("title")
                        + "</h1><p>Stand-in landing page of slot " + path.substring(9) + ".</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                record(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            record(ex.getRequestMethod() + " " + path + " -> 400 " + e);
            try {
                send(ex, HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException alreadySent) {
                // the answer had started; closing the exchange ends it
            }
        } finally {
            ex.close();
        }
    }

    /** {"body": base64(AES-GCM(gzip(json)))} in, the same shape out. */
    void envelope(HttpExchange ex, String path) throws Exception {
        String outer = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        // The key is derived once from advista.key in the constructor, so a client built with
        // another key fails here and gets a 400.
        byte[] plain = AESGCM.decryptBytes(secret, new JSONObject(outer).getString("body"));
        JSONObject request = new JSONObject(gunzip(plain));
        StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(path);
        JSONObject answer;
        if (path.endsWith("/config")) {
            answer = config(request, line, ex);
        } else if (path.endsWith("/bid")) {
            answer = bid(request, line);
        } else if (path.endsWith("/reward")) {
            answer = reward(request, line);
        } else {
            throw new IllegalArgumentException("unknown path");
        }
        record(line.append(" -> code ").append(answer.getInt("code")).toString());
        JSONObject wrapped = new JSONObject().put("body", AESGCM.encryptBytes(secret, gzip(answer.toString())));
        send(ex, HttpURLConnection.HTTP_OK, "application/json", wrapped.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject config(JSONObject req, StringBuilder line, HttpExchange ex) throws JSONException {
        String appId = req.optString("appId");
        for (String k : new String[] {"appId", "package", "imei", "android_id", "oaid", "ipv4", "model"}) {
            line.append(field(k, req.optString(k)));
        }
        JSONObject app = data.getJSONObject("apps").optJSONObject(appId);
        if (app == null) {
            // 28 -> 60012, the app's configuration does not exist
            return new JSONObject().put("code", 28).put("msg", "unknown app id " + appId);
        }
        JSONObject pipe = new JSONObject().put("appId", appId).put("appName", app.optString("name"))
                .put("package", req.optString("package"))
                .put("settingGetPackageList", app.optBoolean("getPackageList"))
                .put("detailLogSwitch", app.optBoolean("detailLog"))
                .put("debugLogSwitch", app.optBoolean("debugLog"));
        return new JSONObject().put("code", 0).put("msg", "ok").put("logStore", "client-events")
                .put("ipv4", ex.getRemoteAddress().getAddress().getHostAddress()).put("installedApps", "")
                .put("pipe_data", pipe).put("adConfiguration", data.getJSONObject("config"));
    }

    JSONObject bid(JSONObject req, StringBuilder line) throws Exception {
        String requestId = req.optString("request_id");
        JSONObject media = obj(req, "media");
        JSONObject device = obj(req, "device");
        JSONObject ids = obj(device, "device_ids");
        JSONArray imps = req.optJSONArray("impressions");
        // Only the first impression is read; with no impressions the slot id is empty, and the
        // answer is code 20 if the app exists.
        JSONObject imp = imps != null && imps.optJSONObject(0) != null ? imps.optJSONObject(0) : new JSONObject();
        String appId = media.optString("app_id");
        String slotId = imp.optString("space_id");
        int sceneOrdinal = imp.optInt("space_scene", -1);
        // space_scene is an ordinal, so 2 gives feeds; a missing or out-of-range value gives ?,
        // which matches no slot scene except any.
        String scene = sceneOrdinal >= 0 && sceneOrdinal < SCENES.length ? SCENES[sceneOrdinal] : "?";
        JSONObject geo = device.optJSONObject("geo");
        JSONArray packages = device.optJSONArray("installed_packages");
        line.append(field("app_id", appId)).append(field("slot", slotId)).append(field("scene", scene))
                .append(field("size", imp.optInt("w") + "x" + imp.optInt("h"))).append(field("request_id", requestId))
                .append(field("imei", ids.optString("imei"))).append(field("android_id", ids.optString("android_id")))
                .append(field("oaid", ids.optString("oaid"))).append(field("mac", device.optString("mac")))
                .append(field("geo", geo == null ? "" : geo.opt("lat") + "," + geo.opt("lng")))
                .append(field("installed_packages", packages == null ? "" : packages.length() == 0 ? "[]" : packages.join(",").replace("\"", "")));

        JSONObject slot = data.getJSONObject("slots").optJSONObject(slotId);
        // codes as ErrorMsg maps them: 2 -> 60002 unknown app, 20 -> 60003 empty slot id,
        // 21 -> 60002 unknown slot, 34 -> 60007 slot of another kind
        int code = !data.getJSONObject("apps").has(appId) ? 2 : slotId.isEmpty() ? 20 : slot == null ? 21
                : !slot.optString("scene").equals(scene) && !slot.optString("scene").equals("any") ? 34 : 0;
        JSONObject answer = new JSONObject().put("code", code).put("requestId", requestId);
        if (code != 0) {
            return answer.put("message", "no ad for app " + appId + " slot " + slotId + " scene " + scene);
        }
        String token = UUID.randomUUID().toString();
        // Only the last token per request id is kept, and only in memory; reward() looks it up
        // here.
        issued.put(requestId, token);
        boolean video = "video".equals(slot.optString("creative"));
        // The creative size comes from the sizes entry for the scene, not from the w and h the
        // request asked for.
        JSONArray size = data.getJSONObject("sizes").getJSONArray(scene);
        String image = url("/creative/" + slotId + ".png?w=" + size.getInt(0) + "&h=" + size.getInt(1));
        String q = "?slot=" + enc(slotId) + "&req=" + enc(requestId);
        String touch = "&w=__SPACE_WIDTH__&h=__SPACE_HEIGHT__&dx=__CLICK_DOWN_X__&dy=__CLICK_DOWN_Y__"
                + "&ux=__CLICK_UP_X__&uy=__CLICK_UP_Y__&ts=__TS__";
        JSONObject tracks = new JSONObject()
                .put("impressionTracks", new JSONArray().put(url("/track/imp" + q + "&w=__SPACE_WIDTH__&h=__SPACE_HEIGHT__&ts=__TS__")))
                .put("clickTracks", new JSONArray().put(url("/track/click" + q + touch)))
                .put("closeTracks", new JSONArray().put(url("/track/close" + q + "&ts=__TS__")))
                .put("downloadTracks", new JSONArray())
                .put("deeplinkSuccessUrls", new JSONArray().put(url("/track/deeplink_success" + q + touch)))
                .put("deeplinkFailUrls", new JSONArray().put(url("/track/deeplink_fail" + q + touch)));
        JSONObject logo = data.getJSONObject("logo");
        // Material and ad types are the ordinal plus one, so incentive (ordinal 3) sends 4.
        JSONObject material = new JSONObject().put("materialType", sceneOrdinal + 1)
                .put("title", slot.optString("title")).put("description", "Stand-in ad of slot " + slotId)
                .put("images", video ? new JSONArray() : new JSONArray().put(new JSONObject().put("url", image)
                        .put("width", size.getInt(0)).put("height", size.getInt(1))))
                .put("videos", !video ? new JSONArray() : new JSONArray().put(new JSONObject()
                        .put("url", url("/creative/" + slotId + ".mp4")).put("coverImage", new JSONObject().put("url", image))));
        JSONObject ad = new JSONObject().put("adType", sceneOrdinal + 1).put("price", slot.optDouble("price"))
                .put("tracks", tracks).put("material", material)
                .put("logoInfo", new JSONObject().put("name", logo.optString("name"))
                        .put("logoImage", new JSONObject().put("url", url("/creative/logo.png?w=64&h=64"))))
                .put("btnInteraction", new JSONObject().put("interactionType", slot.optInt("interaction"))
                        .put("url", link(slot.optString("landing", "/landing/" + slotId)))
                        .put("text", slot.optString("deeplink")));
        JSONObject reward = slot.optJSONObject("reward") != null ? slot.optJSONObject("reward") : new JSONObject();
        // the SDK reads: duration = MaterialType (1 image, 2 video), timestamp = max age of the
        // tracks in ms, position / sortOrder = SplashBehavior after a click, style 1 = reward check,
        // adType / token / visible = reward amount / name / seconds, title = slot id of the logs,
        // priority = the slot's "shake" (above 0 turns shake-to-click on)
        JSONObject slotData = new JSONObject().put("duration", video ? 2 : 1)
                .put("timestamp", data.optLong("trackMaxAgeMs", 600000))
                .put("position", slot.optInt("splashBehavior")).put("sortOrder", slot.optInt("splashBehavior"))
                .put("style", reward.optInt("style")).put("adType", reward.optInt("amount"))
                .put("token", reward.optString("name")).put("visible", reward.optInt("seconds"))
                .put("templateId", slot.optString("templateId")).put("title", slotId).put("priority", slot.optInt("shake"))
                .put("bidPrice", slot.optDouble("price")).put("clickable", true).put("closeable", true)
                .put("skippable", true).put("autoPlay", true);
        line.append(field("price", slot.optDouble("price")));
        return answer.put("message", "ok").put("token", token).put("ads", new JSONArray().put(ad))
                .put("budgetData", new JSONObject().put("dailyBudget", data.optInt("budgetHours", 1)))
                .put("slotData", slotData);
    }

    JSONObject reward(JSONObject req, StringBuilder line) throws JSONException {
        String requestId = req.optString("request_id");
        String userId = req.optString("user_id");
        String transId = req.optString("trans_id");
        line.append(field("app_id", req.optString("app_id"))).append(field("request_id", requestId))
                .append(field("user_id", userId)).append(field("trans_id", transId))
                .append(field("extra_info", req.optString("extra_info")));
        String token = issued.get(requestId);
        // A missing user or trans id is reported before the token is checked, so such a request
        // gets code 1 even for an unknown request id.
        if (userId.isEmpty() || transId.isEmpty()) {
            return new JSONObject().put("code", 1).put("message", "user_id and trans_id are required");
        }
        if (token == null || !token.equals(req.optString("token"))) {
            return new JSONObject().put("code", 2).put("message", "no such bid: " + requestId);
        }
        return new JSONObject().put("code", 0).put("message", "verified");
    }

    /** The log service: an LZ4 block of {"__logs__":[record,...]}, raw size in x-log-bodyrawsize. */
    void logs(HttpExchange ex, String path) throws Exception {
        byte[] body = readAll(ex.getRequestBody());
        String rawSize = ex.getRequestHeaders().getFirst("x-log-bodyrawsize");
        if ("lz4".equals(ex.getRequestHeaders().getFirst("x-log-compresstype"))) {
            // The LZ4 block carries no length, so the raw size header is required; if it is
            // missing, parseInt throws and handle answers 400.
            body = LZ4Factory.safeInstance().fastDecompressor().decompress(body, Integer.parseInt(rawSize));
        }
        JSONArray logs = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("__logs__");
        for (int i = 0; i < logs.length(); i++) {
            JSONObject r = logs.getJSONObject(i);
            StringBuilder line = new StringBuilder("POST ").append(path).append(" record");
            for (String k : new String[] {"stage", "status", "ecode", "errMsg", "spos_id", "c_request_id", "spos_type", "appid"}) {
                line.append(field(k, r.optString(k)));
            }
            record(line.toString());
        }
        if (logs.length() == 0) {
            record("POST " + path + " no records");
        }
        send(ex, HttpURLConnection.HTTP_OK, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of the slot's colour and name (w, h from the query), or a small video file. */
    void creative(HttpExchange ex, String name) throws Exception {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String id = name.replaceAll("\\.(png|mp4)$", "");
        JSONObject slot = "logo".equals(id) ? data.getJSONObject("logo") : data.getJSONObject("slots").optJSONObject(id);
        // name.equals(id) means no .png or .mp4 suffix was stripped, so such a name is refused
        // even when it is a slot id.
        if (slot == null || name.equals(id)) {
            record("GET " + ex.getRequestURI() + " -> 404");
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such creative".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes;
        String type;
        if (name.endsWith(".mp4")) {
            // an ISO media header (ftyp) and a free box naming the slot; the example registers the
            // URL with Robolectric's ShadowMediaPlayer, which does not decode it
            byte[] text = ("stand-in video of slot " + id).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            int size = 8 + text.length;
            out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 'f', 'r', 'e', 'e'});
            out.write(text);
            bytes = out.toByteArray();
            type = "video/mp4";
        } else {
            // The query's w and h default to 64 when missing or not a number and are clamped to
            // 1..2000; for example, w=5000 gives 2000.
            int w = Math.max(1, Math.min(2000, parseInt(query.get("w"), 64)));
            int h = Math.max(1, Math.min(2000, parseInt(query.get("h"), 64)));
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(slot.optString("color", "#808080")));
            g.fillRect(0, 0, w, h);
            try {
                g.setColor(Color.WHITE);
                // The font is an eighth of the shorter side but at least 10 points; for example,
                // 320x50 gives 6, which is raised to 10.
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(w, h) / 8)));
                g.drawString(id, w / 16, h / 2);
            } catch (Throwable noFonts) {
                // a machine without fonts gets the plain colour
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
            type = "image/png";
        }
        record("GET " + ex.getRequestURI() + " -> " + type + " " + bytes.length + " bytes");
        send(ex, HttpURLConnection.HTTP_OK, type, bytes);
    }

    String link(String target) {
        return target.startsWith("/") ? url(target) : target;
    }

    static JSONObject obj(JSONObject o, String key) {
        JSONObject v = o.optJSONObject(key);
        return v != null ? v : new JSONObject();
    }

    static String field(String key, Object value) {
        String s = value == null ? "" : String.valueOf(value);
        return " " + key + "=" + (s.isEmpty() ? "-" : s);
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 as no body; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
