/*
 * Drives the live page's menu by key presses to check two settings end to end. Toggling autostart
 * stores it and makes a boot broadcast start MainActivity; toggling the channel direction stores
 * it and makes DOWN move to channel 2. Each press relies on menu focus staying where the step
 * before left it.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.util.DataStore;
import com.quavinia.galaxy.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Menu row 2 turns autostart on (kept; the boot broadcast then starts the app), row 4 turns
 * the up/down direction round (kept; DOWN then plays the next channel).
 */
public class MenuSettingsTest extends AppTestBase {

    @Test
    public void autostartAndDirectionAreKeptAndUsed() {
        launchLive();
        // From the first row, two DOWNs reach row 2, and OK flips autostart; the flag is checked
        // both in the manager and in the stored preference.
        press("MENU", "DOWN", "DOWN", "OK");
        assertTrue(AppConfigManager.getInstance().isAutoStart());
        assertEquals(Boolean.TRUE, DataStore.getPref("config_auto_start", false));

        ShadowApplication system = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Each call removes one queued activity start, so after this loop the queue holds only
        // what the boot broadcast causes.
        while (system.getNextStartedActivity() != null) {
            // earlier starts are not the boot's
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.settle(1);
        Intent started = system.getNextStartedActivity();
        assertNotNull("nothing started on boot", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Focus is still on row 2, so two more DOWNs reach row 4.
        press("DOWN", "DOWN", "OK");
        assertTrue(screen(), app.texts().contains("反向换台"));
        assertEquals(Boolean.FALSE, DataStore.getPref("config_top_switch", true));
        press("BACK", "DOWN");
        assertTrue(screen(), awaitText("2  体育台", 3));
    }
}
