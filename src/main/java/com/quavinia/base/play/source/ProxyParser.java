package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.server.ProxyPlaylistServer;

/**
 * proxy://...: checked and then served by the local /proxy/playlist.m3u8 route with the source's
 * headers.
 */
public class ProxyParser extends UrlResolver {

    public static String scheme = "proxy://";

    private String header;

    public ProxyParser(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        // The full URL, scheme included, is passed on; an empty result means the server rejected
        // the playlist, reported as error 2.
        String playUrl = ProxyPlaylistServer.buildProxyUrl(LocalServerHandler.parseHeaders(header), url);
        if (TextUtils.isEmpty(playUrl)) {
            reportError(2, "代理源播放列表无效", url, "");
            return "";
        }
        return playUrl;
    }
}
