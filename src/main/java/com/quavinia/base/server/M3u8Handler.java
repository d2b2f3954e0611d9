/*
 * Serves a rewritten copy of a remote HLS playlist from the local server. serve decodes the Base64
 * URL a and header h, fetches the playlist, and follows one master level to its first variant.
 * rewrite then walks the media playlist, drops AES-128 key tags and points each encrypted segment
 * at the decrypt route with its key URL and IV. That route calls getKey, which shares the static
 * key map with reset, so a key fetched once serves every segment naming it.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proxies a station playlist: a master playlist is followed to its first variant, segment paths
 * become absolute, and AES-128 segments are handed to TsDecryptHandler, so players without HLS
 * decryption (system/IJK) can play them. The keys are cached by URL until reset().
 */
public class M3u8Handler extends LocalServerHandler {

    public static String path = "/m3u8/playlist.m3u8";

    /**
     * Static, so it is shared by all instances and by TsDecryptHandler. Every access synchronizes
     * on the map itself.
     */
    private static final Map<String, byte[]> keys = new HashMap<>();

    public static void reset() {
        synchronized (keys) {
            keys.clear();
        }
    }

    /**
     * The 16-byte AES-128 key at keyUrl, fetched once; null when it can't be had.
     */
    static byte[] getKey(String keyUrl, Map<String, String> headers) {
        if (TextUtils.isEmpty(keyUrl)) return null;
        // The lock is held only for the lookup and the store, not during the download. Two threads
        // missing the same URL both fetch it, and the later put replaces the earlier bytes.
        synchronized (keys) {
            byte[] key = keys.get(keyUrl);
            if (key != null) return key;
        }
        byte[] key = HttpUtils.fetchBytesOrEmptyCopy(keyUrl, headers);
        // An AES-128 key must be exactly 16 bytes, so an empty body or an error page fails here.
        // Such a result is not cached, and the next segment tries again.
        if (key == null || key.length != 16) {
            Logger.info("M3u8Handler", "bad key from " + keyUrl);
            return null;
        }
        synchronized (keys) {
            keys.put(keyUrl, key);
        }
        return key;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String url = decodeParam(parms.get("a"));
            String h = parms.get("h");
            if (TextUtils.isEmpty(url)) return null;
            Map<String, String> headers = parseHeaders(decodeParam(h));

            HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(url, headers);
            if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) return null;
            // Relative lines are resolved against the URL the fetch reports after redirects when
            // it reports one, otherwise against the requested URL.
            String playlistUrl = TextUtils.isEmpty(data.getRedirHost()) ? url : data.getRedirHost();
            String text = data.getData();
            // Any #EXT-X-STREAM-INF marks a master playlist. The first URI line is taken whatever
            // its bandwidth, and only one level is followed.
            if (text.contains("#EXT-X-STREAM-INF")) {
                String variant = null;
                for (String line : text.split("\\r\\n|\\n|\\r")) {
                    line = line.trim();
                    if (!TextUtils.isEmpty(line) && !line.startsWith("#")) {
                        variant = absoluteUrl(playlistUrl, line);
                        break;
                    }
                }
                if (variant == null) return null;
                data = HttpUtils.fetchFollowRedirect(variant, headers);
                if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) return null;
                playlistUrl = TextUtils.isEmpty(data.getRedirHost()) ? variant : data.getRedirHost();
                text = data.getData();
            }
            // h is passed on still in Base64 so that segment URLs carry the same header parameter.
            return playlistResponse(rewrite(playlistUrl, text, h));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String rewrite(String playlistUrl, String text, String h) {
        StringBuilder sb = new StringBuilder();
        // Stays 0 when the playlist has no #EXT-X-MEDIA-SEQUENCE tag.
        long sequence = 0;
        String keyUrl = null;
        String iv = null;
        for (String line : text.split("\\r\\n|\\n|\\r")) {
            line = line.trim();
            if (TextUtils.isEmpty(line)) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // A non-numeric value throws, and serve's catch then answers null.
                sequence = Long.parseLong(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                if ("AES-128".equals(attribute(line, "METHOD"))) {
                    // Decrypted here, so the player must not see the key
                    keyUrl = absoluteUrl(playlistUrl, attribute(line, "URI"));
                    iv = attribute(line, "IV");
                    continue;
                }
                // Any other method, such as NONE, ends decryption for the segments that follow,
                // and the tag is kept in the output.
                keyUrl = null;
                iv = null;
            } else if (!line.startsWith("#")) {
                String segment = absoluteUrl(playlistUrl, line);
                if (keyUrl != null) {
                    // Without an IV attribute the IV is the segment's media sequence number
                    String segmentIv = iv != null ? iv : String.format("0x%032x", sequence);
                    segment = TsDecryptHandler.buildUrl(segment, keyUrl, segmentIv, h);
                }
                sb.append(segment).append("\n");
                // The counter advances for every segment, encrypted or not, so the derived IV
                // keeps matching the media sequence number.
                sequence++;
                continue;
            }
            // Other tags are copied as they are; AES-128 key tags never reach this point because
            // of the continue above.
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    private static String attribute(String line, String name) {
        // The name must follow ':' or ',' so it only matches a whole attribute name. A quoted
        // value is returned without its quotes (group 2), and an unquoted one runs to the next
        // comma (group 1). In METHOD=AES-128,URI="k.key", METHOD gives "AES-128" and URI gives
        // "k.key".
        Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * Local URL serving the playlist at url through this handler; header: lines "Key: value\r\n".
     */
    public static String buildUrl(String url, String header) {
        // The URL is Base64-encoded and then URL-encoded, which serve's decodeParam undoes; h is
        // added only when header lines are given.
        String m3u8Url = ServerManager.getInstance().getBaseUrl() + path + "?a=" + CryptoUtils.encodeBase64UrlEncoded(url);
        if (!TextUtils.isEmpty(header)) {
            m3u8Url += "&h=" + CryptoUtils.encodeBase64UrlEncoded(header);
        }
        return m3u8Url;
    }
}
