/*
 * Checks RestReminder's timing by counting RestTipEvent posts on the default EventBus while the
 * Robolectric main looper's clock is moved on, so hours pass at once. Each test calls
 * startRequests, advances the looper in steps and compares the count after each step. Teardown
 * stops the singleton reminder before unregistering the counter, so a tip still pending cannot
 * reach a later test.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.quavinia.base.event.RestTipEvent;
import com.quavinia.galaxy.hepler.RestReminder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** RestReminder's rules: the tip after REST_MILLIS without a key, a key restarts the count, stop ends it. */
@RunWith(RobolectricTestRunner.class)
public class RestReminderRulesTest {

    public static class Tips {
        int count;

        @Subscribe
        public void onRestTip(RestTipEvent event) {
            count++;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test starts its count at zero.
     */
    private final Tips tips = new Tips();

    @Before
    public void listen() {
        EventBus.getDefault().register(tips);
    }

    @After
    public void stop() {
        RestReminder.getInstance().stopRequests();
        EventBus.getDefault().unregister(tips);
    }

    private static void pass(Duration time) {
        // idleFor runs every main-looper task that falls due within the given time and moves the
        // shadow clock on by that much.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void tipOnceAfterRestTimeWithoutKey() {
        RestReminder.getInstance().startRequests();
        // Two minutes short of REST_MILLIS no tip is due; three more minutes puts the clock one
        // minute past it.
        pass(Duration.ofMillis(RestReminder.REST_MILLIS).minusMinutes(2));
        assertEquals(0, tips.count);
        pass(Duration.ofMinutes(3));
        assertEquals(1, tips.count);
        // A further full REST_MILLIS must not bring a second tip: once shown, the tip does not
        // repeat by itself.
        pass(Duration.ofMillis(RestReminder.REST_MILLIS));
        assertEquals(1, tips.count);
    }

    @Test
    public void keyPressStartsTheCountAgain() {
        RestReminder.getInstance().startRequests();
        pass(Duration.ofMillis(RestReminder.REST_MILLIS).minusMinutes(30));
        // Reset at REST_MILLIS minus 30 minutes; 60 minutes later the first deadline has passed,
        // but only 60 minutes have run since the reset, so still no tip.
        RestReminder.getInstance().resetActivity();
        pass(Duration.ofMinutes(60));
        assertEquals(0, tips.count);
        pass(Duration.ofMillis(RestReminder.REST_MILLIS));
        assertEquals(1, tips.count);
    }

    @Test
    public void stoppedReminderNeverTips() {
        RestReminder.getInstance().startRequests();
        RestReminder.getInstance().stopRequests();
        // Twice the rest time passes after stop, and no tip arrives.
        pass(Duration.ofMillis(RestReminder.REST_MILLIS * 2));
        assertEquals(0, tips.count);
    }
}
