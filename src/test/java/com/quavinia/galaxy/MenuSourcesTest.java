/*
 * Reads the source row's "n/3" counter before and after RIGHT to check that it steps and wraps. It
 * then lists the sources, pins one with RIGHT, and checks the URL FirstSourceManager returns for
 * channel 101.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.manager.FirstSourceManager;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Menu row 0 switches the source with RIGHT, OK lists the sources, RIGHT on one pins it. */
public class MenuSourcesTest extends AppTestBase {

    @Test
    public void menuRowZeroSwitchesListsAndPinsSources() {
        launchLive();
        press("MENU");
        int before = sourceNumber();
        press("RIGHT");
        // RIGHT advances the counter and wraps after the third source: 1 gives 2, and 3 gives 1.
        assertEquals(screen(), before % 3 + 1, sourceNumber());
        press("OK");
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList("源1", "源2", "源3")));
        press("RIGHT");
        assertTrue(app.focus(), app.focus().contains("#lvSources"));
        press("RIGHT");
        LiveChannel news = new LiveChannel();
        news.setId("101");
        assertEquals(backend.getBaseUrl() + "/stream/news.m3u8", FirstSourceManager.getInstance().getSourceUrl(news));
    }

    /** n of the row "选源 <n/3>". */
    private int sourceNumber() {
        // Matches a single digit against the joined screen texts; if the row is not on screen, the
        // assertion fails the test.
        Matcher m = Pattern.compile("选源 <(\\d)/3>").matcher(app.texts().toString());
        assertTrue(screen(), m.find());
        return Integer.parseInt(m.group(1));
    }
}
