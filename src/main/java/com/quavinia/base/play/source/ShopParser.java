package com.quavinia.base.play.source;

import com.quavinia.base.server.ShopServer;

/**
 * shop://&lt;channelId&gt;/&lt;live URL&gt;: the shop live stream that ShopLiveManager loops,
 * served by the local /shop route.
 */
public class ShopParser extends UrlResolver {

    public static String scheme = "shop://";

    @Override
    public String resolve(String url) {
        String rest = stripScheme(url, scheme);
        int sep = rest.indexOf("/");
        if (sep <= 0 || sep == rest.length() - 1) {
            reportError(1, "购物源地址格式错误", url, "");
            return "";
        }
        return ShopServer.buildShopUrl(rest.substring(sep + 1), rest.substring(0, sep));
    }
}
