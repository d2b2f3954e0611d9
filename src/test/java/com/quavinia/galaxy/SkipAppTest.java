package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavinia.base.util.Md5Util;

import org.junit.Test;

import host.AppHost;

/**
 * OK on a VOD poster of the exit page that names an app: not installed, the app's APK
 * downloads and the installer opens on it; once it is installed, the app itself opens.
 */
public class SkipAppTest extends AppTestBase {

    private static final String PACKAGE = "com.example.demoapp";

    @Test
    public void posterDownloadsAppThenOpensItOnceInstalled() throws Exception {
        launchLive();
        // Channel 4 has no corner ad, which BACK would close first.
        press("4", "WAIT3");
        press("BACK", "RIGHT");
        assertTrue(screen(), app.pages().contains("ExitFragment"));
        press("OK");
        Intent installer = StartedActivities.await(app, StartedActivities::isInstaller, 20);
        assertNotNull(screen(), installer);
        assertEquals(Md5Util.md5(backend.getBaseUrl() + "/files/demo-app.apk"), installer.getData().getLastPathSegment());

        // The installer puts the app on the device, which tells the apps: it opens with no further key.
        AppHost.Session.install(PACKAGE, 3);
        Intent open = StartedActivities.await(app, intent -> intent.getComponent() != null
                && PACKAGE.equals(intent.getComponent().getPackageName()), 5);
        assertNotNull(screen(), open);
    }
}
