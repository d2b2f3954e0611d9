/*
 * Tests parts of the update flow on their own under Robolectric, with no backend. Upgrade pages
 * are added to a bare Activity so the "later" button can be read. The download folder's POSIX
 * permissions are read from disk. A progress update is posted, and the manager is released before
 * the main looper runs it. DownloadUtil's fallback gets URLs none of which is http, with a
 * callback that fails on any download.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dami.tv.R;
import com.google.gson.Gson;
import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.FileUtils;
import com.quavinia.galaxy.fragment.ProgressFragment;
import com.quavinia.galaxy.fragment.UpdatePageFragment;
import com.quavinia.galaxy.hepler.DownloadUtil;
import com.quavinia.galaxy.request.update.AppUpdateManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

/**
 * The update's rules: the upgrade page of a forced update has no "later", the download's URL fallback, a progress
 * update that arrives after release, the download folder's rights.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @BeforeClass
    public static void noBackend() {
        // Points the API base at a loopback address before any test, so nothing reaches a real
        // server.
        System.setProperty("apiurls.test.base", "http://127.0.0.1:9");
    }

    private static View upgradePage(int force) {
        // force is spliced into the JSON: 1 gives a forced update, 0 an optional one.
        AppVersion version = new Gson().fromJson("{\"version\":\"2\",\"detail\":\"d\",\"url\":\"http://127.0.0.1:9/a.apk\","
                + "\"force\":" + force + "}", AppVersion.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdatePageFragment page = UpdatePageFragment.newInstance(version);
        // commitNow attaches the fragment at once, so getView already returns its view.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView();
    }

    @Test
    public void forcedUpdateHidesLater() {
        assertEquals(View.GONE, upgradePage(1).findViewById(R.id.btnLater).getVisibility());
    }

    @Test
    public void optionalUpdateOffersLater() {
        assertEquals(View.VISIBLE, upgradePage(0).findViewById(R.id.btnLater).getVisibility());
    }

    @Test
    public void downloadFolderIsNotWritableByOthers() throws Exception {
        File dir = new File(FileUtils.getDownloadDirPath(RuntimeEnvironment.getApplication()));
        Thread.sleep(1000); // chmod runs as a process of its own
        // Only the others' write bit is asserted; owner and group rights are not checked.
        assertFalse(Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void progressPostedBeforeReleaseIsDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressFragment progress = ProgressFragment.create(activity, android.R.id.content);
        progress.show();
        // Runs the pending main-looper work, so the progress page is showing before the manager is
        // given it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AppUpdateManager manager = AppUpdateManager.getInstance();
        manager.attachDialogs(null, progress);
        // showDownloadProgress is private, so it is called by reflection; an exception inside it
        // reaches the test wrapped in InvocationTargetException and fails it.
        Method show = AppUpdateManager.class.getDeclaredMethod("showDownloadProgress", DownloadManager.DownloadInfo.class);
        show.setAccessible(true);
        show.invoke(manager, DownloadManager.DownloadInfo.waiting("http://127.0.0.1:9/a.apk", ""));
        // The screen stops before the posted update runs.
        manager.release();
        // There is no assertion: the test passes if the update queued before release runs now
        // without throwing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fallbackWithoutAnyHttpUrlDownloadsNothing() {
        // The callback throws an AssertionError if any download is started, so the test fails as
        // soon as one begins.
        int code = DownloadUtil.downloadWithFallback(0, Arrays.asList("", "ftp://127.0.0.1/a.apk"), "",
                info -> { throw new AssertionError("no download expected: " + info); });
        // The first entry is skipped on to the last, which is no http URL either: nothing is downloaded.
        assertEquals(-97, code);
    }
}
