package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavinia.galaxy.fragment.LivePlayFragment;

import org.junit.Test;

/** Digits open the number pad; 2 s after the last digit the channel with that number plays. */
public class NumberJumpTest extends AppTestBase {

    @Test
    public void typedNumberPlaysThatChannel() {
        launchLive();
        press("5");
        assertTrue(screen(), app.pages().contains("ChannelListFragment"));
        assertTrue(screen(), app.texts().contains("5"));
        assertTrue(screen(), app.focus().startsWith("ListView #lvSearch"));
        press("WAIT2");
        assertFalse(screen(), app.pages().contains("ChannelListFragment"));
        assertTrue(screen(), awaitText("5  少儿台", 2));
        LivePlayFragment live = (LivePlayFragment) app.activity.getFragmentManager()
                .findFragmentByTag(LivePlayFragment.class.getName());
        assertEquals(5, live.getCurrentChannel().getNumber());

        // Two digits within the pause form one number; an unknown one shows the hint and plays nothing.
        press("4", "2");
        assertTrue(screen(), app.texts().contains("42"));
        assertTrue(screen(), app.texts().contains("没有找到该频道"));
        press("WAIT3");
        assertFalse(screen(), app.pages().contains("ChannelListFragment"));
        assertEquals(5, live.getCurrentChannel().getNumber());
    }
}
