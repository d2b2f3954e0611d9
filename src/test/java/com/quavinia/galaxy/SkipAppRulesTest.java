/*
 * Exercises SkipAppManager directly under Robolectric, with no app UI. Each SkipApp is built from
 * JSON with Gson, and each installed app is put into the shadow PackageManager with a chosen
 * versionCode. The tests then assert the manager's answers. The manager is a singleton, so it is
 * released after every test.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.galaxy.hepler.SkipAppManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** SkipAppManager's rules: when an app counts as installed, and how an app's intent values are read. */
@RunWith(RobolectricTestRunner.class)
public class SkipAppRulesTest {

    @BeforeClass
    public static void noBackend() {
        // Runs once, before any manager is made, so the API base points at a loopback address and
        // no real server is contacted.
        System.setProperty("apiurls.test.base", "http://127.0.0.1:9");
    }

    @After
    public void release() {
        SkipAppManager.getInstance().release();
    }

    private static SkipApp app(String json) {
        return new Gson().fromJson(json, SkipApp.class);
    }

    /**
     * Adds a package with the given versionCode to the shadow PackageManager, where isAppInstalled
     * can see it.
     */
    private static void installed(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void appMissingFromDeviceIsNotInstalled() {
        assertFalse(SkipAppManager.getInstance().isAppInstalled(app("{\"package\":\"com.example.none\",\"version_code\":1}")));
    }

    @Test
    public void forcedAppOlderThanRequiredCountsAsNotInstalled() {
        // Device version 2, required 3, forced: not installed; required 2: installed, so an equal
        // version is enough.
        installed("com.example.old", 2);
        assertFalse(SkipAppManager.getInstance().isAppInstalled(app("{\"package\":\"com.example.old\",\"version_code\":3,\"force\":1}")));
        assertTrue(SkipAppManager.getInstance().isAppInstalled(app("{\"package\":\"com.example.old\",\"version_code\":2,\"force\":1}")));
    }

    @Test
    public void unforcedOlderAppStillOpens() {
        installed("com.example.any", 1);
        // With force 0, device version 1 against a required 5 still counts as installed.
        assertTrue(SkipAppManager.getInstance().isAppInstalled(app("{\"package\":\"com.example.any\",\"version_code\":5,\"force\":0}")));
    }

    @Test
    public void installedAppWithoutItsDetailPageDoesNotCrash() {
        installed("com.qiyivideo.bsw", 1);
        // As on a device: an intent that no activity takes throws ActivityNotFoundException.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The test has no assertion: it passes as long as the click returns without throwing.
        SkipAppManager.getInstance().onSkipClick(1, app("{\"package\":\"com.qiyivideo.bsw\",\"version_code\":1,\"type\":2}"));
    }

    @Test
    public void intentValueSkipsIncompleteEntriesAndConvertsItsType() {
        // Three entries: "id" with no value, "other", then "id" with value "42" and type int. The
        // result 42 is an Integer, so the valueless first "id" is passed over and the string is
        // converted. A key found nowhere gives "".
        SkipApp skipApp = app("{\"package\":\"p\",\"parameter\":[{\"key\":\"id\",\"type\":\"int\"},"
                + "{\"key\":\"other\",\"type\":\"string\",\"value\":\"x\"},{\"key\":\"id\",\"type\":\"int\",\"value\":\"42\"}]}");
        assertEquals(42, SkipAppManager.getInstance().getIntentDataValue(skipApp.getIntentDataList(), "id"));
        assertEquals("", SkipAppManager.getInstance().getIntentDataValue(skipApp.getIntentDataList(), "missing"));
    }
}
