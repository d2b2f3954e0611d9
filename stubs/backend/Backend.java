// Stand-in for the app's backend, for runs and tests on this machine (the real backend can't be
// had). It serves every URL of com.quavinia.base.manager.ApiUrls (<base>/api/<name>), the channel
// category files, the guide lists, the test streams and the third-party station stand-in, and
// computes each answer from the request and its data in stubs/backend/data. Start it with
// Backend.start(port) (0 = a free port) or `java backend.Backend [port]`; it binds 127.0.0.1 only.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

public class Backend extends NanoHTTPD {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String M3U8 = "application/vnd.apple.mpegurl";

    private Store store;
    private String base;
    private final Set<String> encryptedStreams = new HashSet<>();
    private final AtomicInteger reports = new AtomicInteger();
    /** The User-Agent of the last request for each path (tests read it). */
    public final Map<String, String> userAgents = new ConcurrentHashMap<>();

    private Backend(int port) {
        super("127.0.0.1", port);
    }

    /** The server's clock: the machine's, moved by setTime. */
    private static volatile long clockOffset;

    /** The server's time in epoch ms. */
    static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * Sets the server's clock, which runs on from there; the app takes its time from the server
     * when it starts (TimeUtil.syncTimeFromServer), so a test can pick the hour it needs.
     */
    public static void setTime(long epochMillis) {
        clockOffset = epochMillis - System.currentTimeMillis();
    }

    /** How long each category file takes to come, in ms (0: at once). */
    private static volatile long fileDelay;

    /** Lets the category files come as slowly as from a far server. */
    public static void setFileDelay(long millis) {
        fileDelay = millis;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) and returns it running. */
    public static Backend start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Backend backend = new Backend(port);
        backend.start();
        backend.base = "http://127.0.0.1:" + backend.getListeningPort();
        backend.store = new Store(backend.base);
        for (JsonElement e : backend.store.settings.getAsJsonArray("encryptedStreams")) {
            backend.encryptedStreams.add(e.getAsString());
        }
        return backend;
    }

    /** "http://127.0.0.1:&lt;port&gt;": the value for the app's system property apiurls.test.base. */
    public String getBaseUrl() {
        return base;
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8900);
        System.out.println("backend stand-in at " + backend.getBaseUrl());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(new HashMap<String, String>());
            }
            String uri = session.getUri();
            userAgents.put(uri, String.valueOf(session.getHeaders().get("user-agent")));
            Map<String, String> query = session.getParms();
            if (uri.startsWith("/api/")) {
                return api(uri.substring(5), Protocol.params(query, session.getHeaders()), query);
            }
            String[] parts = uri.substring(1).split("/");
            switch (parts[0]) {
                case "channels":
                    return channelFile(parts.length > 1 ? parts[1] : "");
                case "epgdata":
                    return guideList(parts.length > 1 ? parts[1] : "", query);
                case "edu":
                    return eduChannel(parts.length > 1 ? parts[1] : "", query.get("date"));
                case "stream":
                    return stream(parts);
                case "live":
                    return parts.length == 3 ? segment(parts[1], parts[2]) : notFound(uri);
                case "station":
                    return station(uri.substring("/station/".length()), query);
                case "source.m3u8":
                    return resolveSource(query.get("b"));
                case "shoplive":
                    return shopLive(parts);
                case "img":
                    return image(parts.length > 1 ? parts[1] : "x", query);
                case "files":
                    return bytes("application/vnd.android.package-archive", Store.file(parts.length > 1 ? parts[1] : ""));
                default:
                    return notFound(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return text(Response.Status.BAD_REQUEST, "text/plain", "bad request: " + e);
        }
    }

    // ---- the app's API (ApiUrls) ----

    private Response api(String name, JsonObject p, Map<String, String> query) {
        long kv = Protocol.num(p, "keyversion");
        String version = Protocol.str(p, "version");
        String headerVersion = Protocol.str(p, "header.version");
        JsonObject settings = store.settings;
        JsonObject ads = store.ads;
        switch (name) {
            case "keylist":
                return versioned(settings.getAsJsonObject("keylist"), String.valueOf(kv), kv);
            case "serverconfig":
                return versioned(settings.getAsJsonObject("serverconfig"), headerVersion, kv);
            case "strategy":
                return versioned(settings.getAsJsonObject("strategy"), headerVersion, kv);
            case "playerstrategy":
                return playerStrategy(settings.getAsJsonObject("playerstrategy"), headerVersion, Protocol.str(p, "mode"), kv);
            case "requesttime":
                return versioned(settings.getAsJsonObject("requesttime"), headerVersion, kv);
            case "shieldlist":
                return versioned(settings.getAsJsonObject("shieldlist"), headerVersion, kv);
            case "playstrategy":
                return versioned(settings.getAsJsonObject("dmode"), version, kv);
            case "firstchannel":
                return versioned(settings.getAsJsonObject("firstchannel"), version, kv);
            case "shopad":
                return versioned(forChannel(ads.getAsJsonObject("shopad"), p), headerVersion, kv);
            case "markad":
            case "liveshop":
                return versioned(forChannel(ads.getAsJsonObject(name), p), version, kv);
            case "shield":
                return versioned(forRegion(forChannel(ads.getAsJsonObject("skip"), p), p), version, kv);
            case "background":
                return versioned(ads.getAsJsonObject("background"), version, kv);
            case "recommend":
                return versioned(ads.getAsJsonObject("recommend"), version, kv);
            case "intercepts":
                return versioned(ads.getAsJsonObject("intercepts"), version, kv);
            case "channel":
                return versioned(channelIndex(), version, kv);
            case "epg/channel":
            case "epg/class":
                return guideUrl(name.substring(4), p, kv);
            case "playyun":
                return eduPath(p, kv);
            case "upgrade":
                return upgrade(p);
            case "patch":
                return patch(p);
            case "ukey":
                return text(Response.Status.OK, "text/plain", String.valueOf(100000 + Math.floorMod(
                        (Protocol.str(p, "uuid") + "|" + Protocol.str(p, "mac") + "|" + Protocol.str(p, "duuid")).hashCode(), 900000)));
            case "millisecond":
                return text(Response.Status.OK, "text/plain", String.valueOf(now()));
            case "activate":
            case "activate/token":
                return activate();
            case "log":
                return log(query);
            default:
                return notFound("/api/" + name);
        }
    }

    /** 204 when the client already holds the data's version, else the data (encrypted as the key version asks). */
    private Response versioned(JsonObject data, String clientVersion, long kv) {
        if (data == null) {
            return notFound("no data");
        }
        if (Protocol.sameVersion(clientVersion, data.get("version"))) {
            return noContent();
        }
        return reply(data, kv);
    }

    /**
     * A reply as HttpRequestManager reads it: plain JSON while the app holds no key list (keyversion
     * 0), else the key list's rule prefix + AES/CBC Base64 (KeyCacheManager.decryptUrl).
     */
    private Response reply(JsonElement data, long kv) {
        String json = store.fill(GSON.toJson(data));
        JsonArray rules = store.settings.getAsJsonObject("keylist").getAsJsonArray("rules");
        if (kv != 0 && rules != null && rules.size() > 0) {
            JsonObject rule = rules.get(0).getAsJsonObject();
            json = rule.get("prefix").getAsString()
                    + Protocol.encryptCbc(json, rule.get("key").getAsString(), rule.get("iv").getAsString());
        }
        return text(Response.Status.OK, JSON, json);
    }

    /** The player for the asking device model (models overrides the default player). */
    private Response playerStrategy(JsonObject data, String clientVersion, String model, long kv) {
        if (Protocol.sameVersion(clientVersion, data.get("version"))) {
            return noContent();
        }
        JsonObject models = data.getAsJsonObject("models");
        JsonObject answer = new JsonObject();
        answer.add("version", data.get("version"));
        answer.add("player", models != null && models.has(model) ? models.get(model) : data.get("player"));
        return reply(answer, kv);
    }

    /** The list's entries for the TV channel the request names (channel_id), all when it names none. */
    private JsonObject forChannel(JsonObject data, JsonObject p) {
        String channelId = Protocol.str(p, "channel_id");
        if (data == null || channelId.isEmpty()) {
            return data;
        }
        JsonObject copy = data.deepCopy();
        JsonArray kept = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("data")) {
            JsonArray channels = e.getAsJsonObject().getAsJsonArray("channel");
            if (channels == null || channels.contains(new com.google.gson.JsonPrimitive(channelId))) {
                kept.add(e);
            }
        }
        copy.add("data", kept);
        return copy;
    }

    /** Entries with "regions" apply only where the asking device's region or city names one of them. */
    private JsonObject forRegion(JsonObject data, JsonObject p) {
        String where = Protocol.str(p, "region") + "|" + Protocol.str(p, "city");
        JsonObject copy = data.deepCopy();
        JsonArray kept = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("data")) {
            JsonArray regions = e.getAsJsonObject().getAsJsonArray("regions");
            boolean match = regions == null;
            for (int i = 0; regions != null && i < regions.size(); i++) {
                match |= where.contains(regions.get(i).getAsString());
            }
            if (match) {
                kept.add(e);
            }
        }
        copy.add("data", kept);
        return copy;
    }

    private Response upgrade(JsonObject p) {
        JsonObject offer = store.updates.getAsJsonObject("upgrade");
        if (Protocol.num(p, "version") >= offer.get("version").getAsLong()) {
            return noContent();
        }
        return text(Response.Status.OK, "text/plain", Protocol.encryptEcb(store.fill(GSON.toJson(offer))));
    }

    /** A patch for the app version it names (forVersion), unless the client's patchversion is already it. */
    private Response patch(JsonObject p) {
        JsonObject offer = store.updates.getAsJsonObject("patch");
        if (Protocol.num(p, "version") != offer.get("forVersion").getAsLong()
                || Protocol.sameVersion(Protocol.str(p, "patchversion"), offer.get("version"))) {
            return noContent();
        }
        return text(Response.Status.OK, "text/plain", Protocol.encryptEcb(store.fill(GSON.toJson(offer))));
    }

    /** The licence is never granted here: 403 with a body saying so. */
    private Response activate() {
        JsonObject refusal = new JsonObject();
        refusal.addProperty("code", 403);
        refusal.addProperty("activated", false);
        refusal.addProperty("msg", "licence not granted");
        return text(Response.Status.FORBIDDEN, JSON, GSON.toJson(refusal));
    }

    /** Play reports and logs (BlsLogReporter form POST): kept count only, answered with an id. */
    private Response log(Map<String, String> form) {
        if (!form.containsKey("content")) {
            return text(Response.Status.BAD_REQUEST, JSON, "{\"code\":400,\"msg\":\"no content\"}");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 1);
        answer.addProperty("id", reports.incrementAndGet());
        answer.addProperty("type", form.get("type"));
        return text(Response.Status.OK, JSON, GSON.toJson(answer));
    }

    // ---- channel data ----

    private JsonArray categories() {
        return store.channels.getAsJsonArray("categories");
    }

    /** The channel index (LiveClazzWrapper): version, host of the files, and each category with its file's MD5. */
    private JsonObject channelIndex() {
        JsonObject index = new JsonObject();
        index.add("version", store.channels.get("version"));
        index.addProperty("host", base + "/channels");
        JsonArray update = new JsonArray();
        for (JsonElement e : categories()) {
            JsonObject cat = e.getAsJsonObject();
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "name", "version", "type"}) {
                entry.add(key, cat.get(key));
            }
            entry.addProperty("url", cat.get("file").getAsString());
            entry.addProperty("md5", Protocol.md5(categoryText(cat).getBytes(StandardCharsets.UTF_8)));
            update.add(entry);
        }
        index.add("update", update);
        return index;
    }

    /** A category file (LiveClazz with list / secClazz), each channel with its parent category filled in. */
    private String categoryText(JsonObject cat) {
        JsonObject file = new JsonObject();
        for (String key : new String[]{"id", "name", "version", "type"}) {
            file.add(key, cat.get(key));
        }
        file.add("list", withParent(cat.getAsJsonArray("list"), cat));
        if (cat.has("secClazz")) {
            JsonArray subs = new JsonArray();
            for (JsonElement s : cat.getAsJsonArray("secClazz")) {
                JsonObject sub = s.getAsJsonObject().deepCopy();
                sub.add("list", withParent(sub.getAsJsonArray("list"), sub));
                subs.add(sub);
            }
            file.add("secClazz", subs);
        }
        return store.fill(GSON.toJson(file));
    }

    private static JsonArray withParent(JsonArray channels, JsonObject parent) {
        JsonArray list = new JsonArray();
        for (int i = 0; channels != null && i < channels.size(); i++) {
            JsonObject ch = channels.get(i).getAsJsonObject().deepCopy();
            ch.add("parentClazzId", parent.get("id"));
            ch.add("parentClazzName", parent.get("name"));
            ch.add("srcParentClazzId", parent.get("id"));
            ch.add("srcParentClazzName", parent.get("name"));
            list.add(ch);
        }
        return list;
    }

    private Response channelFile(String file) throws InterruptedException {
        Thread.sleep(fileDelay);
        for (JsonElement e : categories()) {
            if (file.equals(e.getAsJsonObject().get("file").getAsString())) {
                return text(Response.Status.OK, JSON, categoryText(e.getAsJsonObject()));
            }
        }
        return notFound("/channels/" + file);
    }

    /** Channel ids of a category (or sub-category) and its sub-categories; empty when unknown. */
    private JsonArray channelIds(String classId) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : categories()) {
            collect(e.getAsJsonObject(), classId, false, ids);
        }
        return ids;
    }

    private static void collect(JsonObject cat, String classId, boolean inside, JsonArray ids) {
        inside |= classId.equals(cat.get("id").getAsString());
        if (inside && cat.has("list")) {
            for (JsonElement ch : cat.getAsJsonArray("list")) {
                ids.add(ch.getAsJsonObject().get("id"));
            }
        }
        if (cat.has("secClazz")) {
            for (JsonElement s : cat.getAsJsonArray("secClazz")) {
                collect(s.getAsJsonObject(), classId, inside, ids);
            }
        }
    }

    // ---- guides ----

    /** ChannelEpgRequest / ClazzEpgRequest: {"url"} of the day's list on this server; 404 when there is none. */
    private Response guideUrl(String kind, JsonObject p, long kv) {
        String id = Protocol.str(p, "channel".equals(kind) ? "channel_id" : "class_id");
        LocalDate day = Guide.day(Protocol.str(p, "time"));
        boolean known = "channel".equals(kind) ? store.guide.has(id) : channelIds(id).size() > 0;
        if (day == null || id.isEmpty() || !known) {
            return notFound("no guide for " + id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", base + "/epgdata/" + kind + "?id=" + enc(id) + "&date=" + day + "&kv=" + kv);
        return reply(answer, kv);
    }

    private Response guideList(String kind, Map<String, String> query) {
        String id = query.get("id");
        LocalDate day = Guide.day(query.get("date"));
        long kv = query.get("kv") == null ? 0 : Long.parseLong(query.get("kv"));
        if (id == null || day == null) {
            return notFound("guide");
        }
        if ("channel".equals(kind)) {
            JsonObject list = Guide.channelList(store.guide, id, day);
            return list == null ? notFound("guide " + id) : reply(list, kv);
        }
        JsonArray lists = new JsonArray();
        for (JsonElement ch : channelIds(id)) {
            JsonObject list = Guide.channelList(store.guide, ch.getAsString(), day);
            if (list != null) {
                lists.add(list);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("class_id", id);
        answer.addProperty("epg_time", day.toString());
        answer.add("list", lists);
        return reply(answer, kv);
    }

    /** EduManager: {"path"} of the source's lessons for the day; 204 when the source has none. */
    private Response eduPath(JsonObject p, long kv) {
        String sourceId = Protocol.str(p, "source_id");
        LocalDate day = Guide.day(Protocol.str(p, "date"));
        if (day == null || !store.guide.has(sourceId) || !store.guide.getAsJsonObject(sourceId).has("playUrl")) {
            return noContent();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("path", base + "/edu/" + enc(sourceId) + "?date=" + day);
        return reply(answer, kv);
    }

    private Response eduChannel(String sourceId, String date) {
        LocalDate day = Guide.day(date);
        JsonObject channel = day == null ? null : Guide.eduChannel(store.guide, sourceId, day);
        return channel == null ? notFound("edu " + sourceId) : text(Response.Status.OK, JSON, store.fill(GSON.toJson(channel)));
    }

    // ---- streams and stations ----

    /** /stream/NAME.m3u8, /stream/NAME.key, /stream/NAME/N.ts; the name "offline" never answers. */
    private Response stream(String[] parts) {
        if (parts.length == 2 && parts[1].endsWith(".m3u8")) {
            String name = parts[1].substring(0, parts[1].length() - 5);
            return playlist(name, 0, 0);
        }
        if (parts.length == 2 && parts[1].endsWith(".key")) {
            return bytes("application/octet-stream", Hls.key(parts[1].substring(0, parts[1].length() - 4)));
        }
        return parts.length == 3 ? segment(parts[1], parts[2]) : notFound("/stream");
    }

    private Response playlist(String name, long start, long end) {
        if ("offline".equals(name)) {
            return notFound("offline");
        }
        return text(Response.Status.OK, M3U8, Hls.playlist(base, name, Hls.isEncrypted(encryptedStreams, name), start, end));
    }

    private Response segment(String name, String file) {
        if (!file.endsWith(".ts") || "offline".equals(name)) {
            return notFound(file);
        }
        long n = Long.parseLong(file.substring(0, file.length() - 3));
        return bytes("video/mp2t", Hls.segment(name, n, Hls.isEncrypted(encryptedStreams, name)));
    }

    /**
     * The third-party station stand-in: /station/PREFIX/ID[/...] answers ID's stream as a live
     * playlist, or as the window starttime..endtime / start..end / lhs_start_unix_s_0..
     * lhs_vodend_unix_s_0 (epoch s or ms) when asked; the "proxy" station answers a master playlist
     * whose variant is PREFIX/ID/index.m3u8.
     */
    private Response station(String path, Map<String, String> query) {
        String[] parts = path.split("/");
        if (parts.length < 2) {
            return notFound("/station/" + path);
        }
        if ("proxy".equals(parts[0]) && !path.endsWith(".m3u8")) {
            return text(Response.Status.OK, M3U8, Hls.master(path.substring("proxy/".length()) + "/index.m3u8"));
        }
        String name = parts[1].replace(".m3u8", "");
        long start = first(query, "starttime", "start", "lhs_start_unix_s_0");
        long end = first(query, "endtime", "end", "lhs_vodend_unix_s_0");
        return playlist(name, start, end);
    }

    private static long first(Map<String, String> query, String... names) {
        for (String name : names) {
            if (query.get(name) != null && !query.get(name).isEmpty()) {
                return Long.parseLong(query.get(name).trim());
            }
        }
        return 0;
    }

    /** source.SourceServer.fetchPlaylist: b = Base64 of the source URL "source://PREFIX/ID[/...]". */
    private Response resolveSource(String b) {
        if (b == null) {
            return notFound("source");
        }
        String source = new String(Protocol.decodeBase64(b), StandardCharsets.UTF_8);
        int scheme = source.indexOf("://");
        String[] parts = source.substring(scheme < 0 ? 0 : scheme + 3).split("/");
        return parts.length < 2 ? notFound(source) : playlist(parts[1], 0, 0);
    }

    /**
     * The shop live stand-in (ShopLiveManager): /shoplive/CH answers ShopLiveData for the current
     * 10-segment block of the "shop" stream; /shoplive/CH/index.m3u8 lists that block.
     */
    private Response shopLive(String[] parts) {
        if (parts.length < 2) {
            return notFound("/shoplive");
        }
        long block = Hls.nowSeconds() / Hls.SEGMENT_SECONDS / 10;
        if (parts.length == 3) {
            return text(Response.Status.OK, M3U8, Hls.loop(block * 10, 10));
        }
        JsonObject data = new JsonObject();
        data.addProperty("ad_id", "shop-" + parts[1]);
        data.addProperty("m3u8_url", base + "/shoplive/" + parts[1] + "/index.m3u8");
        data.addProperty("m3u8_host", base + "/stream/shop/");
        return text(Response.Status.OK, JSON, GSON.toJson(data));
    }

    /** /img/NAME.png?w=&h=: a plain image in a colour taken from its name (ads, posters, icons). */
    private Response image(String name, Map<String, String> query) throws IOException {
        int w = query.containsKey("w") ? Integer.parseInt(query.get("w")) : 320;
        int h = query.containsKey("h") ? Integer.parseInt(query.get("h")) : 180;
        BufferedImage img = new BufferedImage(Math.min(w, 1920), Math.min(h, 1080), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return bytes("image/png", out.toByteArray());
    }

    // ---- responses ----

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Response text(Response.Status status, String mime, String body) {
        return respond(status, mime, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response bytes(String mime, byte[] data) {
        return respond(Response.Status.OK, mime, data);
    }

    private static Response respond(Response.Status status, String mime, byte[] data) {
        Response r = new Response(status, mime, new ByteArrayInputStream(data));
        r.addHeader("Cache-Control", "no-cache");
        return r;
    }

    private static Response noContent() {
        return respond(Response.Status.NO_CONTENT, "text/plain", new byte[0]);
    }

    private static Response notFound(String what) {
        return text(Response.Status.NOT_FOUND, "text/plain", "not found: " + what);
    }
}
