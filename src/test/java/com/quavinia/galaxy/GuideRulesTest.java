package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.server.TimeshiftHandler;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.adapter.EpgAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the guide, look-back and time-shift rest on, without starting the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideRulesTest {

    private static String at(long secondOfDay) {
        return String.format("%02d:%02d:%02d", secondOfDay / 3600, secondOfDay / 60 % 60, secondOfDay % 60);
    }

    private static LiveEpg epg(long secondOfDay, String name) {
        return new LiveEpg(TimeUtil.getDate(), at(secondOfDay), "", name);
    }

    /** Statuses by the time of day; a null entry is dropped, so each status stays on its programme. */
    @Test
    public void guideStatusesFollowTheClockAndSkipNullEntries() {
        // The app's clock at noon, as the server's time sets it: 20 minutes either side lie within the day.
        TimeUtil.syncServerTime(AppTestBase.lastNoon());
        long now = TimeUtil.getSecondOfDayNow();
        EpgAdapter adapter = new EpgAdapter(null);
        adapter.setData(null, true, Arrays.asList(epg(now - 1200, "past"), null, epg(now - 600, "on air"),
                epg(now + 600, "next"), epg(now + 1200, "last")));
        assertEquals(4, adapter.getCount());
        assertEquals(1, adapter.getCurrentIndex());
        assertEquals("on air", adapter.getEpg(1).getName());
        assertEquals(EpgAdapter.STATUS_PLAYBACK, adapter.getStatus(0));
        assertEquals(EpgAdapter.STATUS_PLAYING, adapter.getStatus(1));
        assertEquals(EpgAdapter.STATUS_WAITING, adapter.getStatus(2));
        assertEquals(EpgAdapter.STATUS_WAITING, adapter.getStatus(3));

        // Without a playback source past programmes are only "played".
        adapter.setData(null, false, Arrays.asList(epg(now - 1200, "past"), epg(now - 600, "on air")));
        assertEquals(EpgAdapter.STATUS_PLAYED, adapter.getStatus(0));
        // The last programme has no next start, so it is never marked on air.
        assertEquals(EpgAdapter.STATUS_PLAYED, adapter.getStatus(1));
        assertEquals(1, adapter.getCurrentIndex());
    }

    /** Look-back of the day's last programme: its end (00:00) lies on the next day. */
    @Test
    public void lastProgrammeEndsNextDay() {
        LiveEpg last = new LiveEpg("2026-12-17", "23:00", "00:00", "夜听");
        assertEquals(last.getStartMillis() + 3600 * 1000L, last.getEndMillis());
        assertEquals(0, new LiveEpg("2026-12-17", "23:00", "", "夜听").getEndMillis());
        assertEquals(0, new LiveEpg(null, "23:00", "00:00", "夜听").getStartMillis());
    }

    /** The /timeshift route's URL is one the player plays as HLS (it picks by the path's extension). */
    @Test
    public void timeshiftRouteIsPlayedAsHls() {
        String url = TimeshiftHandler.buildUrl("jstv/news", 1797490800000L, null);
        assertEquals(C.TYPE_HLS, Util.inferContentType(Uri.parse(url).getLastPathSegment()));
        assertNull(Uri.parse(url).getQueryParameter("h"));
    }
}
