/*
 * Serves a rewritten HLS playlist for one content id. serve reads the id from parameter a,
 * resolves a play url through fetchPlayUrl, downloads that playlist and turns each relative line
 * naming a .ts or .m3u8 file into an absolute url under the play url's directory. The last id and
 * its resolved url sit in static fields shared by every instance, so a repeated request for the
 * same id skips the lookup. buildMiguUrl produces the local url that leads back into serve.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

public class MiguServer extends LocalServerHandler {

    /**
     * Static, so the cache is shared by all instances; lastContId records which id cachedPlayUrl
     * was resolved for.
     */
    public static String lastContId;
    public static String cachedPlayUrl;

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String contId = parms.get("a");
            if (TextUtils.isEmpty(contId)) return null;
            // Reuse the resolved play url while the same content is requested
            boolean cacheInvalid = !contId.equals(lastContId) || TextUtils.isEmpty(cachedPlayUrl);
            // True when the id changed or no url is held: a request for id X after id Y resolves
            // anew and then remembers X.
            if (cacheInvalid) {
                cachedPlayUrl = fetchPlayUrl(contId);
                lastContId = contId;
            }
            String playlist = HttpUtils.fetchTextWithNewlines(cachedPlayUrl, null);
            // The cached url may have expired, so resolve it once more
            if (!cacheInvalid && TextUtils.isEmpty(playlist)) {
                // Only reached when the cached url was reused, so a url that was just resolved and
                // fails is not fetched a second time.
                cachedPlayUrl = fetchPlayUrl(lastContId);
                playlist = HttpUtils.fetchTextWithNewlines(cachedPlayUrl, null);
            }
            if (TextUtils.isEmpty(playlist)) return null;
            StringBuilder sb = new StringBuilder();
            // The alternation tries \n first, then \r, so a \r\n pair splits into two pieces with
            // an empty string between them; such empty lines are copied through as blank lines.
            String[] lines = playlist.split("\\n|\\r|\\r\\n");
            String basePath = cachedPlayUrl.substring(0, cachedPlayUrl.lastIndexOf("/"));
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.contains(".ts") || line.contains(".m3u8")) {
                    if (line.startsWith("http")) {
                        sb.append(line).append("\n");
                    } else {
                        sb.append(basePath).append(line.startsWith("/") ? "" : "/").append(line).append(i == lines.length - 1 ? "" : "\n");
                    }
                } else {
                    sb.append(line).append("\n");
                }
            }
            // no-cache makes the player ask again for each refresh of the live list instead of
            // reusing an old copy.
            NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", sb.toString());
            resp.addHeader("Access-Control-Allow-Origin", "*");
            resp.addHeader("Cache-Control", "no-cache");
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests rate type 3 with a fresh 32-character client id and reads body.urlInfo.url from the
     * JSON reply; a missing key throws and yields null.
     */
    private String fetchPlayUrl(String contId) {
        if (TextUtils.isEmpty(contId)) return null;
        try {
            String url = "https://webapi.miguvideo.com/playurl/v1/play/playurlh5?contId=" + contId
                    + "&rateType=3&clientId=" + randomHex(32);
            String json = HttpUtils.fetchText(url, null);
            if (TextUtils.isEmpty(json)) return null;
            JSONObject obj = new JSONObject(json);
            return obj.getJSONObject("body").getJSONObject("urlInfo").getString("url");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each of the length characters is drawn from 0-9 and A-F with SecureRandom, so randomHex(32)
     * gives a 32-character string.
     */
    private String randomHex(int length) {
        StringBuffer sb = new StringBuffer();
        String alphabet = "0123456789ABCDEF";
        int len = alphabet.length();
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(rand.nextInt(len)));
        }
        return sb.toString();
    }

    /**
     * contId is appended as given and is read back by serve from parameter a.
     */
    public static String buildMiguUrl(String contId) {
        return ServerManager.getInstance().getBaseUrl() + "/migu/playlist.m3u8?a=" + contId;
    }
}
