// Stand-in for a third-party TV station resolver picked by StreamDownloader.createParser (the
// station's own API can't be had here): the station stand-in's playlist URL itself, since
// ShtvPlaybackSource adds the station's time-shift parameters to it (see StationClient).
package com.quavinia.base.play.source;

import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.source.StationClient;

public class KankanParser extends UrlResolver {

    public static String scheme = "shtv://";

    private String header;

    public KankanParser(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        return StationClient.playlistUrl(url, LocalServerHandler.parseHeaders(header));
    }
}
