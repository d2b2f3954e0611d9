/*
 * Drives BootReceiver directly under Robolectric, with no real broadcast. A single helper sets the
 * autostart flag on the shared AppConfigManager, drains the application's queue of recorded
 * activity starts, and hands one intent to a fresh receiver. Each test then expects that no
 * activity start was queued.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.galaxy.receiver.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** BootReceiver's gate: the app starts on boot only when autostart is on, and only for BOOT_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class BootStartRulesTest {

    /**
     * Returns the first activity start queued after the broadcast, or null when the receiver
     * started nothing.
     */
    private static Intent startedAfter(boolean autoStart, String action) {
        Application app = RuntimeEnvironment.getApplication();
        AppConfigManager.getInstance().setAutoStart(autoStart);
        // Each call pops one recorded start, so the loop empties the queue and an earlier start
        // cannot be read as this broadcast's result.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        new BootReceiver().onReceive(app, new Intent(action));
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void autostartOffStartsNothingOnBoot() {
        assertNull(startedAfter(false, Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void otherBroadcastStartsNothing() {
        assertNull(startedAfter(true, Intent.ACTION_SCREEN_ON));
    }
}
