package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * Base of the routes that answer a station's playlist for channel a (/hlj, /iqiyi). The resolved
 * playlist URL is kept while the same channel is asked for and resolved again once it stops
 * answering (signed URLs expire).
 */
public abstract class StationPlaylistHandler extends LocalServerHandler {

    /** The playlist URL a route resolved last, and for which channel. */
    static final class LastPlaylist {
        private String id;
        private String url;

        synchronized String urlFor(String id) {
            return id.equals(this.id) ? url : null;
        }

        synchronized void set(String id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    private final LastPlaylist last;

    StationPlaylistHandler(LastPlaylist last) {
        this.last = last;
    }

    /** The station's playlist for a channel: {playlist URL, playlist text}, or null. */
    protected abstract String[] resolvePlaylist(String id, Map<String, String> headers);

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String id = parms.get("a");
            if (TextUtils.isEmpty(id)) return null;
            Map<String, String> headers = parseHeaders(decodeParam(parms.get("h")));

            String url = last.urlFor(id);
            String text = TextUtils.isEmpty(url) ? null : HttpUtils.fetchTextWithNewlines(url, headers);
            if (TextUtils.isEmpty(text)) {
                String[] urls = resolvePlaylist(id, headers);
                if (urls == null || urls.length != 2 || TextUtils.isEmpty(urls[0]) || TextUtils.isEmpty(urls[1])) return null;
                url = urls[0];
                text = urls[1];
                last.set(id, url);
            }
            return playlistResponse(absolutePlaylist(url, text));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The local URL of a route's playlist for channel id, with the request headers when given. */
    protected static String stationUrl(String path, String id, String header) {
        String url = ServerManager.getInstance().getBaseUrl() + path + "?a=" + CryptoUtils.urlEncode(id);
        if (!TextUtils.isEmpty(header)) {
            url += "&h=" + CryptoUtils.encodeBase64UrlEncoded(header);
        }
        return url;
    }
}
