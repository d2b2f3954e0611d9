package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dami.tv.R;
import com.quavinia.galaxy.adapter.EpgAdapter;

import org.junit.Test;

/**
 * Channel 8's first source is jylb://: it plays the lesson on air through EduUrlResolver and
 * its guide comes from EduManager (the day's lessons).
 */
public class EducationChannelTest extends AppTestBase {

    @Test
    public void eduChannelPlaysLessonAndShowsItsGuide() {
        launchLive();
        press("8", "WAIT4");
        assertTrue(screen(), awaitText("8  空中课堂", 5));
        for (int i = 0; i < 20 && !String.valueOf(TimeShiftTest.playUrl(app.activity)).contains("/stream/edu.m3u8"); i++) {
            app.settle(0.5);
        }
        assertTrue(String.valueOf(TimeShiftTest.playUrl(app.activity)),
                String.valueOf(TimeShiftTest.playUrl(app.activity)).contains("/stream/edu.m3u8"));

        press("OK", "RIGHT", "WAIT2");
        ListView list = app.activity.findViewById(R.id.lvEpg);
        EpgAdapter guide = (EpgAdapter) list.getAdapter();
        assertEquals(32, guide.getCount());
        assertEquals("401", guide.getChannel().getId());
    }
}
