// Stand-in for the Migu (mgot://) station resolver picked by StreamDownloader.createParser (the
// station's own API can't be had here): the station stand-in's playlist, see StationClient.
package com.quavinia.base.play.source;

import com.quavinia.base.source.StationClient;

public class MgotLiveResolver extends UrlResolver {

    private String header;

    public MgotLiveResolver(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        return StationClient.playUrl(url, header);
    }

    /**
     * The station's playlist URL for a programme (contId), or "" (MiguProgramSource).
     */
    public String fetchPlayUrl(String contId) {
        return StationClient.playlistUrl("mgot://" + contId, null);
    }
}
