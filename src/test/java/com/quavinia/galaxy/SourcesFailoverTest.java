package com.quavinia.galaxy;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quavinia.galaxy.hepler.VideoView;
import com.quavinia.galaxy.widget.LiveMediaPlayer;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * J20: channel 2 (体育台) starts on its offline first source; the player error moves it to the
 * second source (source:// through the local proxy's /source.m3u8), which never starts with the
 * player of the backend's strategy (exo; the test segments carry no frames), so the start timeout
 * moves it to the third (PPTV through /pptv/playlist.m3u8, system player), which plays.
 */
public class SourcesFailoverTest extends AppTestBase {

    @Test
    public void failingSourcesMoveToTheNext() throws Exception {
        launchLive();
        press("UP");
        assertTrue(screen(), awaitText("2  体育台", 5));
        assertTrue(playUrl(), awaitUrl("/stream/offline.m3u8", 5));
        assertTrue(playUrl(), awaitUrl("/source.m3u8?", 60));
        assertTrue(playUrl(), awaitUrl("/pptv/playlist.m3u8?", 120));
        app.settle(2);
        assertTrue("the third source plays", player().isPlaying());
    }

    private boolean awaitUrl(String part, double seconds) throws Exception {
        for (double waited = 0; waited < seconds; waited += 0.5) {
            if (playUrl() != null && playUrl().contains(part)) {
                return true;
            }
            app.settle(0.5);
        }
        return false;
    }

    private String playUrl() throws Exception {
        return (String) field(videoView(app.activity.getWindow().getDecorView()), "playUrl");
    }

    private LiveMediaPlayer player() throws Exception {
        return (LiveMediaPlayer) field(videoView(app.activity.getWindow().getDecorView()), "mediaPlayer");
    }

    static VideoView videoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
