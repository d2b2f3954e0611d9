package com.quavinia.base.play.source;

import com.quavinia.base.util.CryptoUtils;

/**
 * sign://host/path: the app's own CDN; played over http with the app's signature (sign, ts).
 */
public class SignParser extends UrlResolver {

    public static String scheme = "sign://";

    public SignParser(String header) {
    }

    @Override
    public String resolve(String url) {
        return CryptoUtils.signUrl("http://" + stripScheme(url, scheme));
    }
}
