// Stand-in for a third-party TV station resolver (the station's own API can't be had here):
// each method asks the station stand-in through StationClient for the playlist of the path
// it is given ("prefix/id[/...]") and answers {playlist URL, playlist text}, or null.
package com.quavinia.base.source;

import java.util.Map;

public class ChannelSourceResolver {

    public String[] resolveCztvSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveHabctvSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveMytaizhouSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveThmzSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveJstvSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveKan0512Source(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveHuaihaiSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolve0515ycSource(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }
}
