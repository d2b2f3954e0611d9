// Stand-in for a third-party TV station resolver (the station's own API can't be had here):
// each method asks the station stand-in through StationClient for the playlist of the path
// it is given ("prefix/id[/...]") and answers {playlist URL, playlist text}, or null.
package com.quavinia.base.source;

import java.util.Map;

public class LiveSourceResolver {

    public String[] resolveHznetStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveIjntvStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveRzwStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveKsdStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveQingkStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveLiaozhaiStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolve91kdsStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveIqiluStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }

    public String[] resolveQingdaoStream(String url, String id, Map<String, String> headers) {
        return StationClient.fetch(url, headers);
    }
}
