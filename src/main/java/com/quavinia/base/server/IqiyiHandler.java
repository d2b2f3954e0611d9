/*
 * Binds the shared station-route logic to one station. Channel id a is resolved under the key
 * "iqiyi/<id>", and the last resolved URL lives in one static holder shared by all instances.
 */
package com.quavinia.base.server;

import com.quavinia.base.source.IqiyiSource;

import java.util.Map;

/**
 * The /iqiyi route: the station's playlist for channel a.
 */
public class IqiyiHandler extends StationPlaylistHandler {

    public static String path = "/iqiyi/playlist.m3u8";

    private static final LastPlaylist last = new LastPlaylist();

    public IqiyiHandler() {
        super(last);
    }

    @Override
    protected String[] resolvePlaylist(String id, Map<String, String> headers) {
        return new IqiyiSource().resolveIqiyi("iqiyi/" + id, id, headers);
    }

    public static String buildUrl(String id, String header) {
        return stationUrl(path, id, header);
    }
}
