/*
 * Runs the app against the stub backend, restarted on settings that switch off the strategy's
 * "edu" sources, and follows the URL the player was given and the player's state. Class setup
 * copies the stub data to a temporary folder, edits settings.json and restarts the shared backend
 * on the copy. The helpers find the first VideoView in the window's view tree and read private
 * fields by reflection.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quavinia.galaxy.hepler.VideoView;
import com.quavinia.galaxy.widget.LiveMediaPlayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import backend.Backend;

/**
 * Channel 2 (体育台) starts on its offline first source; the player error moves it to the
 * second source (source:// through the local proxy's /source.m3u8), which ExoPlayer (the backend's
 * player strategy) plays. With the strategy's "edu" sources switched off, channel 8 is left without
 * a source, and the channel after it plays instead.
 */
public class SourcesFailoverTest extends AppTestBase {

    @BeforeClass
    public static void backendWithoutEduSources() throws Exception {
        File dir = Files.createTempDirectory("backend-data").toFile();
        for (File file : new File("stubs/backend/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        JsonObject settings = LoadingTest.read(new File(dir, "settings.json"));
        for (JsonElement source : settings.getAsJsonObject("strategy").getAsJsonArray("srcList")) {
            // Every srcList entry named "edu" gets status 0; the others keep their settings.
            if (source.getAsJsonObject().get("name").getAsString().equals("edu")) {
                source.getAsJsonObject().addProperty("status", 0);
            }
        }
        LoadingTest.write(new File(dir, "settings.json"), settings);
        // Order matters: stop the old backend, set backend.data so the new one reads the copy,
        // start it, and only then point the app at its base URL. The property is cleared
        // afterwards so later starts use the default data.
        backend.stop();
        System.setProperty("backend.data", dir.getPath());
        backend = Backend.start(0);
        System.setProperty("apiurls.test.base", backend.getBaseUrl());
        System.clearProperty("backend.data");
    }

    @Test
    public void failingSourceMovesToTheNext() throws Exception {
        launchLive();
        press("UP");
        assertTrue(screen(), awaitText("2  体育台", 5));
        // The first URL is the offline source; within 60 seconds the error moves playback to the
        // proxy's /source.m3u8.
        assertTrue(playUrl(), awaitUrl("/stream/offline.m3u8", 5));
        assertTrue(playUrl(), awaitUrl("/source.m3u8?", 60));
        // Three seconds let the new source reach the playing state before isPlaying is read.
        app.settle(3);
        assertTrue("the second source plays", player().isPlaying());
        // curPlayer 5: ExoPlayer (LiveMediaPlayer.PLAYER_EXO)
        assertEquals(Integer.valueOf(5), field(player(), "curPlayer"));
    }

    @Test
    public void channelWithoutSourcesGivesWayToTheNext() throws Exception {
        launchLive();
        // Channel 8 follows 5 in the list, and 6 follows 8.
        press("5", "WAIT2", "UP");
        assertTrue(screen(), awaitText("6  广东购物", 15));
        // Channel 6's stream URL shows that the app skipped channel 8 and played the next channel.
        assertTrue(playUrl(), awaitUrl("/shop/playlist.m3u8", 10));
    }

    private boolean awaitUrl(String part, double seconds) throws Exception {
        // Checks every half second while the app runs, so 5 seconds gives 10 checks; returns false
        // once the time is used up.
        for (double waited = 0; waited < seconds; waited += 0.5) {
            if (playUrl() != null && playUrl().contains(part)) {
                return true;
            }
            app.settle(0.5);
        }
        return false;
    }

    private String playUrl() {
        return TimeShiftTest.playUrl(app.activity);
    }

    private LiveMediaPlayer player() throws Exception {
        return (LiveMediaPlayer) field(videoView(app.activity.getWindow().getDecorView()), "mediaPlayer");
    }

    /**
     * Depth-first search in child order; returns the first VideoView found, or null if the tree
     * has none.
     */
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
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the field is absent.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
