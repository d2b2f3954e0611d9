/*
 * Drives the live page's menu to switch the decode mode and checks that the next play runs on the
 * system player. It then gives a bare LivePlayer one manifest of each streaming type and checks
 * that the backend saw the given User-Agent on each request.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.widget.LivePlayer;
import com.quavinia.galaxy.widget.LiveMediaPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Menu row 5 lists the decoders; the one chosen plays from the next play on. The exo player
 * loads HLS, DASH and SmoothStreaming manifests with the User-Agent it is given.
 */
public class DecoderTest extends AppTestBase {

    @Test
    public void chosenDecoderPlaysTheNextPlay() throws Exception {
        launchLive();
        press("MENU", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "OK");
        assertTrue(screen(), app.texts().containsAll(Arrays.asList("自动解码", "系统解码", "软件解码", "快速解码")));
        // DOWN from the first entry selects the second, 系统解码, which is why the stored mode must be
        // MODE_SYSTEM; BACK closes the menu.
        press("DOWN", "OK", "BACK");
        assertEquals(AppConfigManager.MODE_SYSTEM, AppConfigManager.getInstance().getDecodeMode());
        // The chosen decoder only takes effect on the next play, so the test waits for playback to
        // restart before reading the player.
        app.settle(3);
        LiveMediaPlayer player = (LiveMediaPlayer) SourcesFailoverTest.field(
                SourcesFailoverTest.videoView(app.activity.getWindow().getDecorView()), "mediaPlayer");
        // curPlayer 1: the system player (LiveMediaPlayer.PLAYER_ANDROID)
        assertEquals(Integer.valueOf(1), SourcesFailoverTest.field(player, "curPlayer"));
        assertTrue("the system player plays", player.isPlaying());
    }

    @Test
    public void exoPlayerLoadsEachManifestTypeWithTheGivenUserAgent() {
        LivePlayer player = new LivePlayer(RuntimeEnvironment.getApplication());
        assertEquals("no source: length unknown", -1, player.getDuration());
        // The same player is handed each path in turn; the await polls until the backend has
        // recorded a User-Agent under that exact path.
        for (String path : new String[]{"/stream/exo.m3u8", "/stream/exo.mpd", "/stream/exo.ism"}) {
            Map<String, String> header = new HashMap<>();
            header.put("User-Agent", "QuaviniaTV/1.0");
            player.playUrl(backend.getBaseUrl() + path, header);
            // SmoothStreaming asks for <uri>/Manifest.
            String asked = path.endsWith(".ism") ? path + "/Manifest" : path;
            ConfigRequestsTest.await(asked, () -> backend.userAgents.containsKey(asked));
            assertEquals("QuaviniaTV/1.0", backend.userAgents.get(asked));
        }
        player.release();
    }
}
