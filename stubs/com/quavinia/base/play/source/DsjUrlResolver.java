// Stand-in for the station resolver behind the proxy:// sources (the station's own API can't be
// had here): the station stand-in's (master) playlist URL, which ProxyPlaylistServer fetches.
package com.quavinia.base.play.source;

import com.quavinia.base.source.StationClient;

public class DsjUrlResolver extends UrlResolver {

    @Override
    public String resolve(String url) {
        return StationClient.playlistUrl(url, null);
    }
}
