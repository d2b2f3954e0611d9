package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.adapter.EpgAdapter;
import com.quavinia.galaxy.hepler.BookVodManager;

import org.junit.Assume;
import org.junit.Test;

/**
 * J8: OK on the programme after the one on air books it (booked mark); a booking on another channel
 * that starts now brings up BookTipFragment, whose "skip" plays the booked channel.
 */
public class BookingTest extends AppTestBase {

    @Test
    public void bookAndSwitchAtStart() {
        launchLive();
        press("OK", "RIGHT", "WAIT2", "RIGHT");
        ListView list = app.activity.findViewById(R.id.lvEpg);
        EpgAdapter guide = (EpgAdapter) list.getAdapter();
        int next = guide.getCurrentIndex() + 1;
        Assume.assumeTrue("no programme after the one on air", next < guide.getCount());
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
}
