package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.galaxy.widget.LiveMediaPlayer;

import org.junit.Test;

import java.util.Arrays;

/** J13: menu row 5 lists the decoders; the one chosen plays from the next play on. */
public class DecoderTest extends AppTestBase {

    @Test
    public void chosenDecoderPlaysTheNextPlay() throws Exception {
        launchLive();
        press("MENU", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "OK");
        assertTrue(screen(), app.texts().containsAll(Arrays.asList("自动解码", "系统解码", "软件解码", "快速解码")));
        press("DOWN", "OK", "BACK");
        assertEquals(AppConfigManager.MODE_SYSTEM, AppConfigManager.getInstance().getDecodeMode());
        app.settle(3);
        LiveMediaPlayer player = (LiveMediaPlayer) SourcesFailoverTest.field(
                SourcesFailoverTest.videoView(app.activity.getWindow().getDecorView()), "mediaPlayer");
        // curPlayer 1: the system player (LiveMediaPlayer.PLAYER_ANDROID)
        assertEquals(Integer.valueOf(1), SourcesFailoverTest.field(player, "curPlayer"));
        assertTrue("the system player plays", player.isPlaying());
    }
}
