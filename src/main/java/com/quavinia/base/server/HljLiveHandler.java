/*
 * Binds the shared station-route logic to one station. Channel id a is resolved by the station's
 * source class under the key "hlj/<id>", and the last resolved URL lives in one static holder
 * shared by every instance.
 */
package com.quavinia.base.server;

import com.quavinia.base.source.HljtvSource;

import java.util.Map;

/**
 * The /hlj route: the station's playlist for channel a.
 */
public class HljLiveHandler extends StationPlaylistHandler {

    public static String path = "/hlj/playlist.m3u8";

    private static final LastPlaylist last = new LastPlaylist();

    public HljLiveHandler() {
        super(last);
    }

    /**
     * Forgets the remembered channel so the next request resolves afresh.
     */
    public static void reset() {
        last.set(null, null);
    }

    @Override
    protected String[] resolvePlaylist(String id, Map<String, String> headers) {
        return new HljtvSource().getStreamUrls("hlj/" + id, id, headers);
    }

    public static String buildUrl(String id, String header) {
        return stationUrl(path, id, header);
    }
}
