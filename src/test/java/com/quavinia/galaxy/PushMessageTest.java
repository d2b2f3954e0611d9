package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.manager.PushManager;

import org.junit.Test;

/**
 * A push message handed in before the start: its channel plays first, and as the user opened it
 * from its notification, the search page opens too.
 */
public class PushMessageTest extends AppTestBase {

    @Test
    public void openedPushPlaysItsChannelAndOpensSearch() {
        PushManager.onMessage(new PushManager.PushMessage("103", "", ""), true);
        launchLive();
        assertEquals("103", ChannelNavigator.activeChannel.getId());
        assertTrue(screen(), app.pages().contains("ChannelListFragment"));
    }
}
