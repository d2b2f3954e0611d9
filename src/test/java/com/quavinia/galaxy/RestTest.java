package com.quavinia.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * After long viewing without a key the rest tip shows; OK closes it; a key press starts the
 * count again. The device's clock is moved on instead of waiting hours.
 */
public class RestTest extends AppTestBase {

    private static final String REST_TIP = "您已经连续观看很久了 请休息一下，注意保护眼睛";

    private void passTime(Duration time) {
        ShadowSystemClock.advanceBy(time);
        app.settle(1);
    }

    @Test
    public void restTipAfterLongViewingOkClosesKeyResets() {
        launchLive();
        passTime(Duration.ofHours(4).plusMinutes(2));
        assertTrue(screen(), app.pages().contains("RestTipFragment"));
        assertTrue(screen(), app.texts().contains(REST_TIP));
        press("OK");
        assertFalse(screen(), app.pages().contains("RestTipFragment"));

        passTime(Duration.ofHours(3));
        press("UP");
        passTime(Duration.ofHours(2));
        assertFalse(screen(), app.pages().contains("RestTipFragment"));
        passTime(Duration.ofHours(2).plusMinutes(2));
        assertTrue(screen(), app.pages().contains("RestTipFragment"));
    }
}
