package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.PptvServer;

/**
 * PPTV://&lt;streamId&gt;/&lt;key&gt;/&lt;host&gt;: the playlist that LivePlaylistManager
 * builds, served by the local /pptv/playlist.m3u8 route.
 */
public class PptvParser extends UrlResolver {

    public static String scheme = "PPTV://";

    @Override
    public String resolve(String url) {
        // The limit of 3 keeps further slashes in the last part: "a/b/c/d" gives "a", "b" and
        // "c/d".
        String[] parts = stripScheme(url, scheme).split("/", 3);
        // Fewer than three parts or any empty part reports error 1.
        if (parts.length < 3 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1]) || TextUtils.isEmpty(parts[2])) {
            reportError(1, "PPTV地址格式错误", url, "");
            return "";
        }
        return PptvServer.buildPptvUrl(parts[0], parts[1], parts[2]);
    }
}
