package com.quavinia.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.quavinia.galaxy.player.LivePlayerManager;

import org.junit.Test;

/**
 * 180522 in the number pad opens the debug view (mode, sources, progress); BACK hides it; its refresh ends with
 * the player.
 */
public class DebugViewTest extends AppTestBase {

    private String debugText() {
        for (String text : app.texts()) {
            if (text.startsWith("芯片:")) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void codeOpensDebugViewAndBackHidesIt() {
        launchLive();
        press("1", "8", "0", "5", "2", "2");
        assertTrue(screen(), app.texts().contains("180522"));
        press("WAIT3");
        String first = debugText();
        assertTrue(screen(), first != null && first.contains("模式: single"));
        assertTrue(screen(), first.contains("环境: 测试"));
        assertTrue(screen(), first.contains("播放器: exo"));
        // The download list: one numbered line per source task with its progress and URL.
        boolean sources = false;
        for (String text : app.texts()) {
            sources |= text.startsWith("(1)") && text.contains("%") && text.contains("http://127.0.0.1:");
        }
        assertTrue(screen(), sources);
        // Refreshed while shown: the played duration grows.
        press("WAIT3");
        assertNotEquals(screen(), first, debugText());
        press("BACK");
        assertFalse(screen(), debugText() != null);
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
    }

    @Test
    public void debugRefreshEndsWhenThePlayerIsReleased() throws Exception {
        LivePlayerManager manager = new LivePlayerManager();
        manager.release();
        assertFalse(((Handler) SourcesFailoverTest.field(manager, "debugHandler")).hasMessages(1));
    }
}
