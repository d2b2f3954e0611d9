package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.IqiyiHandler;

/**
 * iqiyi://&lt;channelId&gt;: served by the local /iqiyi route.
 */
public class IqiyiUrlResolver extends UrlResolver {

    public static String scheme = "iqiyi://";

    private String header;

    public IqiyiUrlResolver(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        String id = stripScheme(url, scheme);
        // An empty id reports error 1 and returns an empty string instead of a URL.
        if (TextUtils.isEmpty(id)) {
            reportError(1, "频道ID为空", url, "");
            return "";
        }
        return IqiyiHandler.buildUrl(id, header);
    }
}
