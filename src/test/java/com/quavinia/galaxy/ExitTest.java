package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.dami.tv.R;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.galaxy.widget.LiveModView;

import org.junit.Test;

/**
 * J17: BACK on the live page opens the exit page with the backend's QR code, tip, app row and VOD
 * posters; "继续观看" returns to the live page, "退出" leaves the app.
 */
public class ExitTest extends AppTestBase {

    @Test
    public void backShowsExitPageKeepReturnsExitLeaves() {
        launchLive();
        // Channel 4 has no corner ad, which BACK would close first.
        press("4", "WAIT3");
        press("BACK", "WAIT2");
        assertTrue(screen(), app.pages().contains("ExitFragment"));
        assertTrue(screen(), app.texts().contains("精彩节目马上开始，确定要退出吗？"));
        assertTrue(screen(), app.texts().contains("示例应用"));
        assertTrue(app.focus(), app.focus().contains("退出"));
        assertEquals(backend.getBaseUrl() + "/img/exit-qr.png?w=346&h=346", ExitDataManager.getInstance().getQrUrl());
        assertTrue(((ImageView) app.activity.findViewById(R.id.ivQRCode)).getDrawable() != null);
        ViewPager posters = (ViewPager) app.activity.findViewById(R.id.rvModPager);
        assertEquals(3, ((RecyclerView) posters.getChildAt(0)).getAdapter().getItemCount());
        // New exit data (another version) replaces the pages instead of adding to them.
        LiveModView mods = app.activity.findViewById(R.id.liveModView);
        mods.setData("next", ExitDataManager.getInstance().getExitData().getList());
        assertEquals(1, posters.getAdapter().getCount());

        press("UP", "OK");
        assertFalse(screen(), app.pages().contains("ExitFragment"));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        assertFalse(app.activity.isFinishing());

        press("BACK", "OK");
        assertTrue(screen(), app.activity.isFinishing());
    }
}
