// Stand-in helper shared by the stand-ins for the third-party TV station resolvers (the stations'
// own APIs can't be had here). Every station answers from the backend stand-in at
// <ApiUrls base>/station/<prefix>/<id>[/...], which serves the station's playlist.
package com.quavinia.base.source;

import android.text.TextUtils;

import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.server.M3u8Handler;
import com.quavinia.base.util.HttpUtils;

import java.util.Map;

public class StationClient {

    /**
     * The station stand-in's playlist URL for a path "prefix/id[/...]".
     */
    public static String stationUrl(String path) {
        return ApiUrls.getBaseUrl() + "/station/" + path;
    }

    /**
     * {playlist URL (after redirects), playlist text}, or null when the station has none. This is
     * what SourceServer expects from a station resolver.
     */
    public static String[] fetch(String path, Map<String, String> headers) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String url = stationUrl(path);
        HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(url, headers);
        if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
            return null;
        }
        return new String[]{TextUtils.isEmpty(data.getRedirHost()) ? url : data.getRedirHost(), data.getData()};
    }

    /**
     * A source URL "scheme://rest" as a station path "scheme/rest".
     */
    public static String path(String sourceUrl) {
        int index = sourceUrl == null ? -1 : sourceUrl.indexOf("://");
        return index > 0 ? sourceUrl.substring(0, index) + "/" + sourceUrl.substring(index + 3) : null;
    }

    /**
     * The station's playlist URL for a source URL, or "" when the station has none.
     */
    public static String playlistUrl(String sourceUrl, Map<String, String> headers) {
        String[] result = fetch(path(sourceUrl), headers);
        return result == null ? "" : result[0];
    }

    /**
     * What StreamDownloader's resolvers answer: the station's playlist through the local
     * M3u8Handler (absolute segments, AES-128 decrypted locally), or "".
     */
    public static String playUrl(String sourceUrl, String header) {
        String url = playlistUrl(sourceUrl, LocalServerHandler.parseHeaders(header));
        return TextUtils.isEmpty(url) ? "" : M3u8Handler.buildUrl(url, header);
    }
}
