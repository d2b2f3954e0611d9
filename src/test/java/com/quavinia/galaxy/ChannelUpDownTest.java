package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.galaxy.fragment.LivePlayFragment;

import org.junit.Test;

/** UP/DOWN on the live page play the next/previous channel; the menu's row 4 turns the direction. */
public class ChannelUpDownTest extends AppTestBase {

    private int playing() {
        LivePlayFragment live = (LivePlayFragment) app.activity.getFragmentManager()
                .findFragmentByTag(LivePlayFragment.class.getName());
        return live.getCurrentChannel().getNumber();
    }

    @Test
    public void upAndDownSwitchChannelsInTheChosenDirection() {
        launchLive();
        assertEquals(1, playing());
        press("UP");
        assertTrue(screen(), awaitText("2  体育台", 2));
        assertEquals(2, playing());
        press("DOWN");
        assertTrue(screen(), awaitText("1  新闻台", 2));
        // Before the first channel the list wraps to its last entry (the regional 广东 under 地方台).
        press("DOWN");
        assertTrue(screen(), awaitText("7  广东音乐", 2));
        press("UP");
        assertTrue(screen(), awaitText("1  新闻台", 2));

        press("MENU", "DOWN", "DOWN", "DOWN", "DOWN", "OK");
        assertTrue(screen(), app.texts().contains("反向换台"));
        assertFalse(AppConfigManager.getInstance().isTopSwitch());
        press("BACK", "UP");
        assertTrue(screen(), awaitText("7  广东音乐", 2));
        assertEquals(7, playing());
        press("DOWN");
        assertTrue(screen(), awaitText("1  新闻台", 2));
    }
}
