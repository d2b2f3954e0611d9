package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavinia.galaxy.hepler.VideoView;

import org.junit.BeforeClass;
import org.junit.Test;

import backend.Backend;
import host.AppHost;

/**
 * LEFT twice on the live page opens time-shift with its cursor and the programme's name and
 * plays the time-shift source through /timeshift; OK pauses and resumes; BACK returns to live.
 */
public class TimeShiftTest extends AppTestBase {

    /**
     * The server's clock, and so the app's, at noon: the programme on air is not the day's last,
     * which the bar leaves out.
     */
    @BeforeClass
    public static void atNoon() {
        Backend.setTime(lastNoon());
    }

    @Test
    public void leftTwiceShiftsAndBackReturnsLive() throws Exception {
        launchLive();
        press("LEFT", "LEFT");
        assertTrue(app.focus(), app.focus().contains("TimeShiftCursorView"));
        // The cursor view reads the guide while it draws (here only when the screen is drawn).
        app.show("LEFT");
        assertTrue(screen(), clock(app, "时移播放") != null);
        boolean named = false;
        for (int i = 0; i < 4 && !named; i++) {
            app.settle(0.25);
            app.show("LEFT");
            for (String name : new String[]{"朝闻天下", "新闻直播间", "午间新闻", "新闻30分", "国际时讯", "晚间新闻"}) {
                named |= app.texts().contains(name);
            }
        }
        assertTrue("programme name: " + screen(), named);
        assertTrue(String.valueOf(playUrl(app.activity)), String.valueOf(playUrl(app.activity)).contains("/timeshift/playlist.m3u8"));

        // OK pauses the shifted programme (its clock stops), OK again plays on.
        assertTrue(String.valueOf(playUrl(app.activity)), awaitPlaying(20) != null);
        press("OK");
        String paused = clock(app, "时移播放");
        app.settle(2);
        assertEquals(screen(), paused, clock(app, "时移播放"));
        press("OK", "WAIT2");
        assertNotEquals(screen(), paused, clock(app, "时移播放"));

        press("BACK", "WAIT");
        for (String text : app.texts()) {
            assertFalse(screen(), text.startsWith("时移播放"));
        }
        assertFalse(String.valueOf(playUrl(app.activity)), String.valueOf(playUrl(app.activity)).contains("/timeshift"));
    }

    /** The URL the live page's player was given last. */
    static String playUrl(Activity activity) {
        VideoView view = SourcesFailoverTest.videoView(activity.getWindow().getDecorView());
        if (view == null) {
            return null;
        }
        try {
            return (String) SourcesFailoverTest.field(view, "playUrl");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The clock line of look-back or time-shift ("回看播放 今天11:00:09"), or null. */
    static String clock(AppHost.Session app, String prefix) {
        for (String text : app.texts()) {
            if (text.startsWith(prefix)) {
                return text;
            }
        }
        return null;
    }
}
