package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.util.CryptoUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

/**
 * Common base of the local server's routes. Used as it is, it is the fallback route and answers
 * 404 for any path no handler claims.
 */
public class LocalServerHandler {

    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
                "Not Found: " + session.getUri());
    }

    /**
     * A playlist answer with the headers every route sends.
     */
    protected static NanoHTTPD.Response playlistResponse(String text) {
        NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/vnd.apple.mpegurl", text);
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Cache-Control", "no-cache");
        return resp;
    }

    /**
     * Resolves a playlist line against the playlist's own URL: absolute URLs stay, "/x" takes the
     * host, anything else the directory.
     */
    protected static String absoluteUrl(String playlistUrl, String line) {
        if (line.startsWith("http://") || line.startsWith("https://")) {
            return line;
        }
        int queryStart = playlistUrl.indexOf("?");
        String url = queryStart >= 0 ? playlistUrl.substring(0, queryStart) : playlistUrl;
        if (line.startsWith("/")) {
            int hostEnd = url.indexOf("/", url.indexOf("://") + 3);
            return (hostEnd > 0 ? url.substring(0, hostEnd) : url) + line;
        }
        return url.substring(0, url.lastIndexOf("/") + 1) + line;
    }

    /**
     * Rewrites every URI line of a media playlist to an absolute URL.
     */
    protected static String absolutePlaylist(String playlistUrl, String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\r\\n|\\n|\\r")) {
            line = line.trim();
            if (TextUtils.isEmpty(line)) continue;
            sb.append(line.startsWith("#") ? line : absoluteUrl(playlistUrl, line)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Header lines "Key: value\r\n", as the resolvers receive them, to a map.
     */
    public static Map<String, String> parseHeaders(String header) {
        Map<String, String> headers = new HashMap<>();
        if (TextUtils.isEmpty(header)) return headers;
        for (String line : header.split("\\r\\n|\\n")) {
            int sep = line.indexOf(":");
            if (sep > 0) {
                headers.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Base64 query value (already URL-decoded by NanoHTTPD) to text; null when absent.
     */
    protected static String decodeParam(String value) {
        if (TextUtils.isEmpty(value)) return null;
        return CryptoUtils.decodeBase64ToString(value.getBytes());
    }
}
