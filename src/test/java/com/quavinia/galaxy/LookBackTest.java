package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.galaxy.adapter.EpgAdapter;

import org.junit.BeforeClass;
import org.junit.Test;

import backend.Backend;

/**
 * OK on the programme before the one on air plays it back from its start through /timeshift,
 * with its progress bar and its clock from the programme's start; RIGHT seeks ahead; OK pauses
 * and resumes.
 */
public class LookBackTest extends AppTestBase {

    /** The server's clock, and so the app's, at noon: there is a programme before the one on air. */
    @BeforeClass
    public static void atNoon() {
        Backend.setTime(lastNoon());
    }

    @Test
    public void pastProgrammePlaysBackAndSeeks() throws Exception {
        launchLive();
        press("OK", "RIGHT", "WAIT2", "RIGHT");
        ListView list = app.activity.findViewById(R.id.lvEpg);
        EpgAdapter guide = (EpgAdapter) list.getAdapter();
        LiveEpg past = guide.getEpg(guide.getCurrentIndex() - 1);

        press("UP", "OK");
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        assertTrue(screen(), app.texts().contains("新闻台:" + past.getName()));
        assertTrue(app.focus(), app.focus().contains("#pbProgress"));
        // The device's clock (in the TVs' zone) reads the programme's start as the guide lists it.
        assertTrue(screen(), TimeShiftTest.clock(app, "回看播放").startsWith("回看播放 今天" + past.getStartTime()));
        assertEquals("101", PlaybackTimer.getInstance().getChannelId());
        assertEquals(past.getStartMillis(), PlaybackTimer.getInstance().getIndex());
        assertTrue(playUrl(), playUrl().contains("/timeshift/playlist.m3u8"));

        long before = PlaybackTimer.getInstance().getPlayedTime();
        press("RIGHT");
        press("RIGHT");
        long after = PlaybackTimer.getInstance().getPlayedTime();
        assertTrue(before + " -> " + after, after - before >= 10000);
        assertEquals(past.getName(), PlaybackTimer.getInstance().getEpg().getName());

        // OK pauses the programme (its clock stops), OK again plays on.
        assertTrue(playUrl(), awaitPlaying(20) != null);
        press("OK");
        String paused = TimeShiftTest.clock(app, "回看播放");
        app.settle(2);
        assertEquals(screen(), paused, TimeShiftTest.clock(app, "回看播放"));
        press("OK", "WAIT2");
        assertNotEquals(screen(), paused, TimeShiftTest.clock(app, "回看播放"));
    }

    private String playUrl() {
        return String.valueOf(TimeShiftTest.playUrl(app.activity));
    }
}
