package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.SourceServer;
import com.quavinia.base.util.CryptoUtils;

/**
 * source://&lt;station&gt;/&lt;id&gt;[/...]: played through the local /source.m3u8 route, which
 * resolves the station path and falls back to the backend with the whole source URL.
 */
public class SourceParser extends UrlResolver {

    public static String scheme = "source://";

    private String header;

    public SourceParser(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        String path = stripScheme(url, scheme);
        if (TextUtils.isEmpty(path)) {
            reportError(1, "源地址为空", url, "");
            return "";
        }
        // SourceServer URL-decodes the header after its Base64 decoding
        String h = TextUtils.isEmpty(header) ? "" : CryptoUtils.urlEncode(header);
        return SourceServer.buildSourceUrl(path, url, h);
    }
}
