/*
 * Launches the live page and changes channel with number keys followed by waits. It then checks
 * the corner-ad container, the shop-ad container and the texts on screen. All steps share one
 * session, so each channel change starts from the state the previous one left.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dami.tv.R;
import com.quavinia.base.util.Md5Util;

import org.junit.Test;

/**
 * The backend's ads over the playing channel: the corner ad in its time window (OK opens its
 * app, BACK closes it), the shop ad at the bottom of the shop channel, the notice on a banned channel.
 */
public class AdsOverVideoTest extends AppTestBase {

    private ViewGroup view(int id) {
        return (ViewGroup) app.activity.findViewById(id);
    }

    private boolean cornerAdShown(double seconds) {
        // Polls every half second up to the given seconds, letting the app run between checks,
        // because the corner ad appears after a delay.
        for (double waited = 0; waited <= seconds; waited += 0.5) {
            ViewGroup corner = view(R.id.markADView);
            if (corner.getChildCount() > 0 && corner.getChildAt(0).getVisibility() == View.VISIBLE) {
                return true;
            }
            app.settle(0.5);
        }
        return false;
    }

    @Test
    public void cornerShopAndSkipNoticeOverChannels() {
        launchLive();
        press("2", "WAIT3");
        assertTrue(screen(), cornerAdShown(6));
        press("OK");
        // OK on the corner ad must start an installer within 20 s.
        Intent installer = StartedActivities.await(app, StartedActivities::isInstaller, 20);
        assertNotNull(screen(), installer);
        // The installer's file name must equal the MD5 of the APK's download URL, which ties the
        // install to the backend's demo file.
        assertEquals(Md5Util.md5(backend.getBaseUrl() + "/files/demo-app.apk"), installer.getData().getLastPathSegment());

        press("3", "WAIT3");
        assertTrue(screen(), cornerAdShown(6));
        press("BACK");
        // BACK removes the corner ad's views and is consumed there, so the exit page must not
        // open.
        assertEquals(0, view(R.id.markADView).getChildCount());
        assertFalse(screen(), app.pages().contains("ExitFragment"));

        press("6", "WAIT4");
        assertTrue(screen(), app.texts().contains("6  广东购物"));
        // Channel 6 shows exactly one child in the shop-ad container.
        assertEquals(1, view(R.id.shopAdView).getChildCount());

        press("7", "WAIT4");
        assertTrue(screen(), app.texts().contains("频道暂停播出 按OK键打开示例应用观看"));
        // Moving to channel 7 empties the shop-ad container again.
        assertEquals(0, view(R.id.shopAdView).getChildCount());
    }
}
