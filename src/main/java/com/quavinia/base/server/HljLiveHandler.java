package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.source.HljtvSource;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * The /hlj route: the station's playlist for channel a. The resolved playlist URL is kept while
 * the same channel is asked for and resolved again once it stops answering (signed URLs expire).
 */
public class HljLiveHandler extends LocalServerHandler {

    public static String path = "/hlj/playlist.m3u8";

    private static String lastId;
    private static String playlistUrl;

    public static synchronized void reset() {
        lastId = null;
        playlistUrl = null;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String id = parms.get("a");
            if (TextUtils.isEmpty(id)) return null;
            Map<String, String> headers = parseHeaders(decodeParam(parms.get("h")));

            String url;
            synchronized (HljLiveHandler.class) {
                url = id.equals(lastId) ? playlistUrl : null;
            }
            String text = TextUtils.isEmpty(url) ? null : HttpUtils.fetchTextWithNewlines(url, headers);
            if (TextUtils.isEmpty(text)) {
                String[] urls = new HljtvSource().getStreamUrls("hlj/" + id, id, headers);
                if (urls == null || urls.length != 2 || TextUtils.isEmpty(urls[0]) || TextUtils.isEmpty(urls[1])) return null;
                url = urls[0];
                text = urls[1];
                synchronized (HljLiveHandler.class) {
                    lastId = id;
                    playlistUrl = url;
                }
            }
            return playlistResponse(absolutePlaylist(url, text));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildUrl(String id, String header) {
        String url = ServerManager.getInstance().getBaseUrl() + path + "?a=" + CryptoUtils.urlEncode(id);
        if (!TextUtils.isEmpty(header)) {
            url += "&h=" + CryptoUtils.encodeBase64UrlEncoded(header);
        }
        return url;
    }
}
