package com.quavinia.galaxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each source scheme of channels 1-6 plays through its resolver and its local route (the
 * backend's player strategy: exo; PPTV's play type: the system player; mytv:// through the TVBus
 * engine; ntvbus:// through the plugin app). MENU row 0 RIGHT steps
 * to the channel's next source; a source that fails (offline, timeshift:// without a start time)
 * moves on by itself.
 */
public class PlaybackSchemesTest extends AppTestBase {

    @Test
    public void everySourceSchemePlays() throws Exception {
        launchLive();
        Set<String> played = new LinkedHashSet<>();
        for (String channel : new String[]{"1", "2", "3", "4", "5", "6"}) {
            press(channel, "WAIT3");
            for (int source = 0; source < 3; source++) {
                String url = awaitPlaying(20);
                if (url != null) {
                    played.add(url.replaceAll("^http://[^/]+|\\?.*$", ""));
                }
                press("MENU", "RIGHT", "BACK");
            }
        }
        assertTrue(played.toString(), played.containsAll(Arrays.asList("/stream/news.m3u8", "/source.m3u8",
                "/pptv/playlist.m3u8", "/proxy/playlist.m3u8", "/stream/movie.m3u8", "/hlj/playlist.m3u8",
                "/iqiyi/playlist.m3u8", "/stream/music.m3u8", "/m3u8/playlist.m3u8", "/shop/playlist.m3u8",
                "/stream/plugin.m3u8")));
    }
}
