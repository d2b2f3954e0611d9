package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavinia.base.util.Md5Util;

import org.junit.Test;

/**
 * MENU six times, each within 3 s of the last, opens the third-party app disclaimer; OK
 * downloads the app the server config names and opens the installer on it.
 */
public class HiddenInstallerTest extends AppTestBase {

    @Test
    public void sixMenuPressesOpenDisclaimerAndOkInstalls() throws Exception {
        launchLive();
        press("MENU", "MENU", "MENU", "MENU", "MENU", "MENU");
        assertTrue(screen(), app.texts().stream().anyMatch(t -> t.startsWith("请谨慎安装即将下载的第三方应用")));
        press("OK");
        Intent installer = StartedActivities.await(app, StartedActivities::isInstaller, 20);
        assertNotNull(screen(), installer);
        assertEquals(Md5Util.md5(backend.getBaseUrl() + "/files/helper-app.apk"), installer.getData().getLastPathSegment());
    }
}
