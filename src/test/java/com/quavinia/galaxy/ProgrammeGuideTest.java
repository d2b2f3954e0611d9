package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dami.tv.R;
import com.quavinia.galaxy.adapter.EpgAdapter;

import org.junit.BeforeClass;
import org.junit.Test;

import backend.Backend;

/**
 * The live page's banner shows channel 1's current and next programme; RIGHT on the channel in
 * the list opens its guide for the day, RIGHT again focuses it on the programme on air, with
 * playback marks before it and book marks after it.
 */
public class ProgrammeGuideTest extends AppTestBase {

    /** The server's clock, and so the app's, at noon: the programme on air has one after it. */
    @BeforeClass
    public static void atNoon() {
        Backend.setTime(lastNoon());
    }

    @Test
    public void guideOfTheDayWithMarks() {
        launch();
        press("RIGHT", "OK");
        // The banner is up for 5 s once channel 1 plays.
        assertTrue(screen(), awaitText("1  新闻台", 10));
        app.settle(1);
        String current = null;
        for (String text : app.texts()) {
            if (text.startsWith("当前节目：")) {
                current = text;
            }
        }
        assertFalse(screen(), current == null || current.contains("暂无节目信息"));

        press("OK", "RIGHT", "WAIT2", "RIGHT");
        assertTrue(app.focus(), app.focus().contains("#lvEpg"));
        ListView list = app.activity.findViewById(R.id.lvEpg);
        EpgAdapter guide = (EpgAdapter) list.getAdapter();
        int live = guide.getCurrentIndex();
        assertTrue("programmes: " + guide.getCount(), guide.getCount() >= 16);
        assertEquals(EpgAdapter.STATUS_PLAYING, guide.getStatus(live));
        assertTrue(current, current.endsWith(guide.getEpg(live).getName()));
        assertTrue(screen(), app.texts().contains(guide.getEpg(live).getName()));
        if (live > 0) {
            assertEquals(EpgAdapter.STATUS_PLAYBACK, guide.getStatus(live - 1));
        }
        if (live < guide.getCount() - 1) {
            assertEquals(EpgAdapter.STATUS_WAITING, guide.getStatus(live + 1));
        }
        assertEquals(live, list.getSelectedItemPosition());
    }
}
