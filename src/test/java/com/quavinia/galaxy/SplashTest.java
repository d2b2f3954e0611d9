package com.quavinia.galaxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With a boot ad from the backend the splash shows the ad with its countdown, then the live
 * page. The host's TV has been on for a while (BootManager shows the ad only when the app last
 * left the screen more than five minutes ago, measured on the device's uptime clock).
 */
public class SplashTest extends AppTestBase {

    @Test
    public void splashShowsBootAdCountdownThenLivePage() {
        launch();
        press("RIGHT", "OK");
        assertTrue(screen(), app.pages().contains("SplashFragment"));
        boolean counting = false;
        for (int i = 0; i < 10 && !counting; i++) {
            for (String text : app.texts()) {
                counting |= text.matches("[0-5]");
            }
            app.settle(0.5);
        }
        assertTrue(screen(), counting);
        assertTrue(screen(), awaitText("1  新闻台", 12));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
    }
}
