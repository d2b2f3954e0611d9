// Stand-in for a third-party TV station resolver picked by StreamDownloader.createParser (the
// station's own API can't be had here): the station stand-in's playlist for the source URL,
// played through the local M3u8Handler (see StationClient).
package com.quavinia.base.play.source;

import com.quavinia.base.source.StationClient;

public class IptvUrlResolver extends UrlResolver {

    public static String scheme = "iptv://";

    @Override
    public String resolve(String url) {
        return StationClient.playUrl(url, null);
    }
}
