package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.MiguServer;

/**
 * migu://&lt;contId&gt;: served by the local /migu route.
 */
public class MiguUrlResolver extends UrlResolver {

    public static String scheme = "migu://";

    @Override
    public String resolve(String url) {
        String contId = stripScheme(url, scheme);
        // An empty id reports error 1 and returns an empty string.
        if (TextUtils.isEmpty(contId)) {
            reportError(1, "咪咕节目ID为空", url, "");
            return "";
        }
        return MiguServer.buildMiguUrl(contId);
    }
}
