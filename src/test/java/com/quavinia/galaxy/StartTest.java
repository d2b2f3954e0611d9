package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start goes through the update offer and the splash to the live page playing channel 1. */
public class StartTest extends AppTestBase {

    @Test
    public void startReachesLivePageWithFirstChannel() {
        launch();
        assertEquals("[UpdatePageFragment]", app.pages().toString());
        press("RIGHT", "OK");
        assertTrue(screen(), app.pages().contains("SplashFragment"));
        assertTrue(screen(), awaitText("1  新闻台", 15));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
    }
}
