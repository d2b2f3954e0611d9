package com.quavinia.galaxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.AppHost;

/**
 * Without network at the start the offline page shows; when the network is back the app
 * starts over (update offer, splash, live page); losing the network on the live page brings the
 * offline page back.
 */
public class OfflineTest extends AppTestBase {

    private static final String OFFLINE_TIP = "网络连接已断开 请检查网络设置，网络恢复后将自动进入直播";

    @Test
    public void offlinePageUntilNetworkBackThenStartOver() throws Exception {
        AppHost.Session.setNetwork(false);
        app = AppHost.Session.launch();
        app.settle(3);
        assertTrue(screen(), app.pages().contains("NetworkFragment"));
        assertTrue(screen(), app.texts().contains(OFFLINE_TIP));
        press("ONLINE", "WAIT3");
        assertTrue(screen(), app.pages().contains("UpdatePageFragment"));
        press("RIGHT", "OK");
        assertTrue(screen(), awaitText("1  新闻台", 12));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        press("OFFLINE");
        assertTrue(screen(), app.pages().contains("NetworkFragment"));
        assertTrue(screen(), app.texts().contains(OFFLINE_TIP));
    }
}
