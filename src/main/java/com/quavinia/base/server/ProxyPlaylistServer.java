/*
 * Proxies a playlist whose master url comes from DsjUrlResolver, rewriting the relative lines of
 * its media playlist into absolute urls. buildProxyUrl stores the request headers in a static
 * field, checks that the chain from master to media playlist yields text, and only then returns
 * the local url. serve resolves the same chain and remembers the media playlist url in static
 * state, so later requests fetch it directly. reset clears that state, and a failed fetch clears
 * the remembered url so the next request resolves again from the master.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.play.source.DsjUrlResolver;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.net.URLEncoder;
import java.util.Map;

public class ProxyPlaylistServer extends LocalServerHandler {

    /**
     * Static and shared by every instance: currentUrl is the last value of parameter a,
     * playlistUrl the media playlist being served, headers the map given to buildProxyUrl.
     */
    private static String currentUrl, playlistUrl;
    private static Map<String, String> headers;

    public static void reset() {
        currentUrl = null;
        playlistUrl = null;
        if (headers != null) headers.clear();
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            currentUrl = parms.get("a");
            StringBuilder sb = new StringBuilder();
            // With a known media playlist url the playlist is fetched directly; an empty reply
            // forgets the url and returns null, so the following request starts again from the
            // master.
            if (!TextUtils.isEmpty(playlistUrl)) {
                String playlist = HttpUtils.fetchTextWithNewlines(playlistUrl, headers);
                if (TextUtils.isEmpty(playlist)) {
                    playlistUrl = null;
                    return null;
                }
                appendPlaylist(playlist, sb);
            }
            // Reached on first use, after reset, or after a failed fetch, and the media playlist
            // found here is remembered for later requests.
            if (TextUtils.isEmpty(playlistUrl)) {
                String masterUrl =new DsjUrlResolver().resolve(currentUrl);
                if (TextUtils.isEmpty(masterUrl)) return null;
                String[] lines = HttpUtils.fetchTextWithNewlines(masterUrl, headers).split("\\n");
                // The first non-tag, non-blank line of the master playlist is the media playlist
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (!line.startsWith("#") && !TextUtils.isEmpty(line)) {
                        playlistUrl = line.startsWith("http://") || line.startsWith("https://") ? line : masterUrl.substring(0, masterUrl.lastIndexOf("/")) + "/" + line;
                        break;
                    }
                }
                String playlist = HttpUtils.fetchTextWithNewlines(playlistUrl, headers);
                if (TextUtils.isEmpty(playlist)) {
                    playlistUrl = null;
                    return null;
                }
                appendPlaylist(playlist, sb);
            }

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
     * Runs the same master-then-media resolution as serve without storing anything, and returns
     * true only when the media playlist text is non-empty.
     */
    public static boolean isPlaylistValid(String url) {
        String masterUrl = new DsjUrlResolver().resolve(url);
        if (TextUtils.isEmpty(masterUrl)) return false;
        String[] lines = HttpUtils.fetchTextWithNewlines(masterUrl, headers).split("\\n");
        String mediaUrl = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!line.startsWith("#") && !TextUtils.isEmpty(line)) {
                mediaUrl = line.startsWith("http://") || line.startsWith("https://") ? line : masterUrl.substring(0, masterUrl.lastIndexOf("/")) + "/" + line;
                break;
            }
        }
        String playlist = HttpUtils.fetchTextWithNewlines(mediaUrl, headers);
        return !TextUtils.isEmpty(playlist);
    }

    private void appendPlaylist(String text, StringBuilder sb) {
        String[] lines = text.split("\\n");
        int queryStart = playlistUrl.indexOf("?");
        String url = queryStart >= 0 ? playlistUrl.substring(0, queryStart) : playlistUrl;
        String basePath = url.substring(0, url.lastIndexOf("/")) + "/";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Empty lines are dropped, tags and absolute urls are copied, and any other line is
            // prefixed with the base path.
            if (!TextUtils.isEmpty(line)) {
                if (line.startsWith("#")) {
                    sb.append(line).append("\n");
                } else if (line.startsWith("http://") || line.startsWith("https://")) {
                    sb.append(line).append("\n");
                } else {
                    sb.append(basePath).append(line).append("\n");
                }
            }
        }
    }

    public static String buildProxyUrl(Map<String, String> header, String url) {
        // Set before the check because isPlaylistValid and later serve both read this static
        // field.
        headers = header;
        if (!isPlaylistValid(url)) return null;

        return ServerManager.getInstance().getBaseUrl() + "/proxy/playlist.m3u8?a=" + URLEncoder.encode(url);
    }
}
