package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.quavinia.base.util.Md5Util;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * J18: OK on a VOD poster of the exit page that names an app: not installed, the app's APK
 * downloads and the installer opens on it; installed, the app itself opens.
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

        install(PACKAGE, 3);
        press("OK");
        Intent open = StartedActivities.await(app, intent -> intent.getComponent() != null
                && PACKAGE.equals(intent.getComponent().getPackageName()), 5);
        assertNotNull(screen(), open);
    }

    /** The device gets the app with a launcher activity, as the installer leaves it. */
    private void install(String packageName, int versionCode) throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(app.activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
