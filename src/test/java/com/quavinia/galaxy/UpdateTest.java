/*
 * Drives the running app by key presses against the stub backend: it opens the menu, moves down
 * eight rows to the update check, confirms the offered update and waits for the installer. The
 * downloaded file is named by the MD5 of its URL. That name is the last path segment of the
 * installer's data and is also found on disk.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavinia.base.util.FileUtils;
import com.quavinia.base.util.Md5Util;

import org.junit.Test;

import java.io.File;

/** MENU row 8 finds the backend's update; OK downloads it (MD5 checked) and opens the installer on the file. */
public class UpdateTest extends AppTestBase {

    @Test
    public void menuCheckDownloadsUpdateAndOpensInstaller() {
        launchLive();
        press("MENU");
        for (int i = 0; i < 8; i++) {
            press("DOWN");
        }
        assertTrue(screen(), app.texts().contains("检查更新"));
        press("OK");
        assertTrue(screen(), awaitText("立即更新", 10));
        assertTrue(screen(), app.pages().contains("UpdateFragment"));
        // The "later" button is shown, so the backend's update is an optional one.
        assertTrue(screen(), app.texts().contains("稍后更新"));

        press("OK");
        // Waits up to 20 seconds for the download to finish and the installer to be started.
        Intent installer = StartedActivities.await(app, StartedActivities::isInstaller, 20);
        assertNotNull(screen(), installer);
        String url = backend.getBaseUrl() + "/files/app-2.apk";
        assertEquals(Md5Util.md5(url), installer.getData().getLastPathSegment());
        assertTrue(new File(FileUtils.getDownloadFilePath(app.activity, url)).isFile());
        // Once the installer is started, the update page has closed.
        assertFalse(screen(), app.pages().contains("UpdateFragment"));
    }
}
