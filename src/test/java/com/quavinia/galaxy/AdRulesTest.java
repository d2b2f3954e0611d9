/*
 * Each test builds a list from hand-written JSON with Gson, feeds it straight into a manager
 * singleton and queries that manager, without a request. An entry running from PAST to FUTURE is
 * expected to be current, and one ending 60 s after PAST is expected to have ended.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.google.gson.Gson;
import com.quavinia.base.bean.BootAd;
import com.quavinia.base.bean.ChannelSkipList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveMarkADList;
import com.quavinia.base.manager.BootManager;
import com.quavinia.base.manager.ChannelSkipManager;
import com.quavinia.base.manager.LiveMarkAdManager;
import com.quavinia.galaxy.widget.LiveMarkADView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Which ad a channel gets: the corner ad's days, the channel-skip entry's date and time-of-day windows. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private static final long PAST = 1577836800L;
    private static final long FUTURE = 4102444800L;

    @BeforeClass
    public static void noBackend() {
        // Points the API base at a local address, so no test depends on a real backend.
        System.setProperty("apiurls.test.base", "http://127.0.0.1:9");
    }

    private static LiveChannel channel(String id) {
        // Only the id is set, since the lists match channels by the ids in their channel arrays.
        return new Gson().fromJson("{\"id\":\"" + id + "\"}", LiveChannel.class);
    }

    @Test
    public void cornerAdOutsideItsDaysGivesWayToTheNextForTheChannel() {
        LiveMarkAdManager.getInstance().update(new Gson().fromJson("{\"version\":1,\"data\":["
                + "{\"id\":\"old\",\"channel\":[\"101\"],\"start_time\":" + PAST + ",\"end_time\":" + (PAST + 60) + "},"
                + "{\"id\":\"now\",\"channel\":[\"101\"],\"start_time\":" + PAST + ",\"end_time\":" + FUTURE + "}]}",
                LiveMarkADList.class));
        // Both ads list 101; the one ending 60 s after PAST is passed over, so the second ad is
        // returned.
        assertEquals("now", LiveMarkAdManager.getInstance().getAdForChannel("101").getId());
        // Channel 102 is in neither ad's channel list.
        assertNull(LiveMarkAdManager.getInstance().getAdForChannel("102"));
    }

    @Test
    public void cornerAdAllowedOneShowIsShownOnce() {
        LiveMarkAdManager.getInstance().update(new Gson().fromJson("{\"version\":1,\"data\":["
                + "{\"id\":\"once\",\"channel\":[\"101\"],\"show_time\":1,\"duration\":10000,\"interval\":30000,"
                + "\"start_time\":" + PAST + ",\"end_time\":" + FUTURE + "}]}", LiveMarkADList.class));
        LiveMarkADView corner = new LiveMarkADView(RuntimeEnvironment.getApplication());
        corner.onChannelStart(channel("101"));
        // One second of main-looper time lets the corner view run its posted work before the
        // check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Child 0 is the ad view the corner adds, and its own visibility is checked, not the
        // container's.
        assertEquals(View.VISIBLE, corner.getChildAt(0).getVisibility());
    }

    @Test
    public void clearedBootAdIsNoLongerShown() {
        BootManager.getInstance().updateBootAd(new Gson().fromJson("{\"version\":3,\"url\":\"http://127.0.0.1:9/ad.png\","
                + "\"start_time\":" + PAST + ",\"end_time\":" + FUTURE + "}", BootAd.class));
        // After the clear, no boot ad is returned, even though the stored one was inside its
        // window.
        BootManager.getInstance().clearBootAd();
        assertNull(BootManager.getInstance().getBootAd());
    }

    @Test
    public void skipEntryAppliesOnlyInsideItsTimeOfDay() {
        // Both entries are for 302. "never" starts at 23:59:59 and ends at 00:00:00, while "day"
        // spans the whole day, so the lookup must return "day". Its name comes from the list-level
        // name field.
        ChannelSkipManager.getInstance().setSkipList(new Gson().fromJson("{\"version\":1,\"name\":\"暂停\",\"data\":["
                + "{\"id\":\"never\",\"channel\":[\"302\"],\"start_date\":" + PAST + ",\"end_date\":" + FUTURE
                + ",\"start_time\":\"23:59:59\",\"end_time\":\"00:00:00\"},"
                + "{\"id\":\"day\",\"channel\":[\"302\"],\"start_date\":" + PAST + ",\"end_date\":" + FUTURE
                + ",\"start_time\":\"00:00:00\",\"end_time\":\"23:59:59\"}]}", ChannelSkipList.class));
        ChannelSkipList.ChannelSkipData data = ChannelSkipManager.getInstance().findSkipData(channel("302"));
        assertEquals("day", data.getId());
        assertEquals("暂停", data.getName());
    }

    @Test
    public void skipEntryOutsideItsDatesIsIgnored() {
        ChannelSkipManager.getInstance().setSkipList(new Gson().fromJson("{\"version\":1,\"name\":\"暂停\",\"data\":["
                + "{\"id\":\"gone\",\"channel\":[\"302\"],\"start_date\":" + PAST + ",\"end_date\":" + (PAST + 60)
                + ",\"start_time\":\"00:00:00\",\"end_time\":\"23:59:59\"}]}", ChannelSkipList.class));
        // Dates ending 60 s after PAST exclude the entry, even though its time of day covers the
        // whole day.
        assertNull(ChannelSkipManager.getInstance().findSkipData(channel("302")));
    }
}
