package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dami.tv.R;
import com.quavinia.galaxy.activity.BookVodActivity;
import com.quavinia.galaxy.activity.EpgTipActivity;
import com.quavinia.galaxy.activity.MainActivity;
import com.google.gson.Gson;
import com.quavinia.base.bean.EpgTipList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.adapter.EpgAdapter;
import com.quavinia.galaxy.hepler.BookVodManager;
import com.quavinia.galaxy.hepler.EpgTipManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

/**
 * OK on the programme after the one on air books it (booked mark); a booking on another channel
 * that starts now brings up BookTipFragment, whose "skip" plays the booked channel; with the app
 * behind, BookVodActivity shows the tip (BookTipWindow), whose "skip" opens the app on that channel,
 * and a programme tip of the backend's that falls due opens EpgTipActivity, which does the same.
 */
public class BookingTest extends AppTestBase {

    /** The server's clock, and so the app's, at noon: there is a programme after the one on air. */
    @BeforeClass
    public static void atNoon() {
        Backend.setTime(lastNoon());
    }

    @Test
    public void bookAndSwitchAtStart() {
        launchLive();
        press("OK", "RIGHT", "WAIT2", "RIGHT");
        ListView list = app.activity.findViewById(R.id.lvEpg);
        EpgAdapter guide = (EpgAdapter) list.getAdapter();
        int next = guide.getCurrentIndex() + 1;
        LiveEpg future = guide.getEpg(next);
        press("DOWN", "OK");
        assertTrue(BookVodManager.getInstance().isBooked(guide.getChannel(), future));
        assertEquals(EpgAdapter.STATUS_WAITING, guide.getStatus(next));
        press("BACK", "WAIT");

        // A programme of channel 2 starting this second, booked as the guide books it.
        LiveChannel sports = ChannelManager.getInstance().findChannelById("102");
        LiveEpg now = new LiveEpg(TimeUtil.getDate(), TimeUtil.formatMillis(TimeUtil.currentTime(), "HH:mm:ss"), "", "足球之夜");
        BookVodManager.getInstance().addBook(sports, now);
        // The booking check thread looks every 5 s (real time) within the minute the programme starts.
        for (int i = 0; i < 100 && !app.pages().contains("BookTipFragment"); i++) {
            app.settle(0.5);
        }
        assertTrue(screen(), app.pages().contains("BookTipFragment"));
        assertTrue(screen(), app.texts().contains("足球之夜"));
        assertTrue(app.focus(), app.focus().contains("#btnSkip"));
        press("OK", "WAIT");
        assertEquals("102", ChannelNavigator.activeChannel.getId());
        assertTrue(screen(), awaitText("2  体育台", 5));
    }

    @Test
    public void bookingWithTheAppBehindOpensTheTipOverTheOtherApp() {
        launchLive();
        // The user has gone to another app; a booked programme of channel 2 starts this second.
        app.controller.pause().stop();
        LiveChannel sports = ChannelManager.getInstance().findChannelById("102");
        LiveEpg now = new LiveEpg(TimeUtil.getDate(), TimeUtil.formatMillis(TimeUtil.currentTime(), "HH:mm:ss"), "", "足球之夜");
        BookVodManager.getInstance().addBook(sports, now);
        Intent tip = StartedActivities.await(app, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(BookVodActivity.class.getName()), 50);
        assertNotNull(tip);
        Robolectric.buildActivity(BookVodActivity.class, tip).setup();
        app.settle(1);
        assertTrue(screen(), app.texts().contains("足球之夜"));
        press("OK");
        Intent open = StartedActivities.await(app, intent -> "com.dami.tv.APP_OPEN".equals(intent.getAction()), 5);
        assertNotNull(open);
        assertEquals("102", open.getStringExtra("id"));
    }

    @Test
    public void programmeTipWithTheAppBehindOffersItsChannel() {
        launchLive();
        app.controller.pause().stop();
        // A programme tip as the backend sends them, due all day today.
        EpgTipManager.getInstance().setTipList(new Gson().fromJson("{\"version\":\"9\",\"data\":[{\"content\":\"足球之夜\","
                + "\"channel_id\":\"102\",\"channel_name\":\"体育台\",\"start_date\":\"2020-01-01\",\"end_date\":\"2099-12-31\","
                + "\"start_time\":\"00:00\",\"end_time\":\"23:59\"}]}", EpgTipList.class));
        Intent tip = StartedActivities.await(app, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(EpgTipActivity.class.getName()), 30);
        assertNotNull(tip);
        Robolectric.buildActivity(EpgTipActivity.class, tip).setup();
        app.settle(1);
        assertTrue(screen(), app.texts().contains("足球之夜"));
        press("OK");
        Intent open = StartedActivities.await(app, intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MainActivity.class.getName()), 5);
        assertNotNull(open);
        assertEquals("102", open.getStringExtra("id"));
    }
}
