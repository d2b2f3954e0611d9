package com.quavinia.base.source;

import android.text.TextUtils;

import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.util.HttpUtils;

import java.net.URLEncoder;

/**
 * The backend's own resolving, for sources the app has no local resolver for: the backend
 * answers the playable playlist of the source.
 */
public class SourceServer {

    /**
     * encodedSource: the source as the local /source.m3u8 route received it (Base64); header:
     * header lines sent along. Null when the backend has no playlist.
     */
    public String fetchPlaylist(String encodedSource, String header) {
        if (TextUtils.isEmpty(encodedSource)) {
            return null;
        }
        try {
            String url = ApiUrls.getBaseUrl() + "/source.m3u8?b=" + URLEncoder.encode(encodedSource, "utf-8");
            String playlist = HttpUtils.fetchTextWithNewlines(url, LocalServerHandler.parseHeaders(header));
            return TextUtils.isEmpty(playlist) || !playlist.trim().startsWith("#EXTM3U") ? null : playlist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
