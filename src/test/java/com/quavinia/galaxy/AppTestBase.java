package com.quavinia.galaxy;

import static org.junit.Assert.assertTrue;

import com.quavinia.galaxy.hepler.VideoView;
import com.quavinia.galaxy.widget.LiveMediaPlayer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import backend.Backend;
import host.AppHost;

/**
 * Runs the real app on its host (Robolectric) against the backend stand-in on 127.0.0.1, driven by
 * remote keys as a user drives it. Each test class runs in a JVM of its own (surefire), since the
 * app keeps its state in singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class AppTestBase {

    protected static Backend backend;

    protected AppHost.Session app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("apiurls.test.base", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * The last noon in the guide's zone (GMT+8): every channel's guide then has programmes before and
     * after the one on air, and a server clock set to it stays behind the device's own.
     */
    static long lastNoon() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT+8"));
        ZonedDateTime noon = now.truncatedTo(ChronoUnit.DAYS).withHour(12);
        return (noon.isAfter(now) ? noon.minusDays(1) : noon).toInstant().toEpochMilli();
    }

    /** Launches the app; the backend's update offer is the first page. */
    protected void launch() {
        app = AppHost.Session.start();
    }

    /** Launches the app, answers the update offer with "later" and waits for the live page. */
    protected void launchLive() {
        launch();
        press("RIGHT", "OK", "WAIT8");
        assertTrue(app.pages().toString(), app.pages().contains("LivePlayFragment"));
    }

    protected void press(String... keys) {
        for (String key : keys) {
            app.press(key);
        }
    }

    /** Lets the app run until the text is on screen, for at most the given seconds. */
    protected boolean awaitText(String text, double seconds) {
        for (double waited = 0; waited < seconds; waited += 0.5) {
            if (app.texts().contains(text)) {
                return true;
            }
            app.settle(0.5);
        }
        return app.texts().contains(text);
    }

    /** The URL the player plays once it has played for a second, or null. */
    protected String awaitPlaying(double seconds) throws Exception {
        double playingFor = 0;
        for (double waited = 0; waited < seconds; waited += 0.5) {
            app.settle(0.5);
            VideoView view = SourcesFailoverTest.videoView(app.activity.getWindow().getDecorView());
            LiveMediaPlayer player = (LiveMediaPlayer) SourcesFailoverTest.field(view, "mediaPlayer");
            playingFor = player != null && player.isPlaying() ? playingFor + 0.5 : 0;
            if (playingFor >= 1) {
                return (String) SourcesFailoverTest.field(view, "playUrl");
            }
        }
        return null;
    }

    protected String screen() {
        return app.pages() + " " + app.texts();
    }

    @After
    public void finish() {
        if (app != null) {
            app.finish();
        }
    }
}
