/*
 * Walks the exit flow from the live page. BACK opens the exit page, whose QR URL, poster pager and
 * focus are checked; the keep-watching button returns to the live page, and a second BACK followed
 * by OK finishes the activity. A second test builds a TvRecyclerView off screen, scrolls it and
 * focuses a child, then checks through reflection that the drawing order puts that child last.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dami.tv.R;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.base.widget.TvRecyclerView;
import com.quavinia.galaxy.widget.LiveModView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * BACK on the live page opens the exit page with the backend's QR code, tip, app row and VOD
 * posters; "继续观看" returns to the live page, "退出" leaves the app. In a scrolled row the focused
 * item is drawn last.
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
        // The QR URL is the backend image path with its size, 346 by 346, appended as query
        // parameters.
        assertEquals(backend.getBaseUrl() + "/img/exit-qr.png?w=346&h=346", ExitDataManager.getInstance().getQrUrl());
        assertTrue(((ImageView) app.activity.findViewById(R.id.ivQRCode)).getDrawable() != null);
        ViewPager posters = (ViewPager) app.activity.findViewById(R.id.rvModPager);
        // The pager's first page is itself a RecyclerView, and it holds three posters from the
        // exit data.
        assertEquals(3, ((RecyclerView) posters.getChildAt(0)).getAdapter().getItemCount());
        // New exit data (another version) replaces the pages instead of adding to them.
        LiveModView mods = app.activity.findViewById(R.id.liveModView);
        // The same list is passed under a different version key; a page count above one would mean
        // the new pages were appended to the old ones.
        mods.setData("next", ExitDataManager.getInstance().getExitData().getList());
        assertEquals(1, posters.getAdapter().getCount());

        // Focus starts on 退出, so UP moves it to 继续观看 before OK.
        press("UP", "OK");
        assertFalse(screen(), app.pages().contains("ExitFragment"));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        assertFalse(app.activity.isFinishing());

        // On the reopened exit page the focus is on 退出 again, so OK leaves the app.
        press("BACK", "OK");
        assertTrue(screen(), app.activity.isFinishing());
    }

    @Test
    public void focusedItemOfAScrolledRowIsDrawnLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TvRecyclerView row = new TvRecyclerView(context);
        row.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        row.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(context);
                item.setFocusableInTouchMode(true);
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        // Two measure, layout and scroll passes are made: the layout in the second pass applies
        // the scroll to position 20, so the row is really scrolled when it is drawn.
        for (int pass = 0; pass < 2; pass++) {
            row.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            row.layout(0, 0, 500, 100);
            row.scrollToPosition(20);
        }
        // This is child index 1 among the laid-out children, not adapter position 1; in a scrolled
        // row the two differ.
        assertTrue(row.getChildAt(1).requestFocus());
        row.draw(new Canvas(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888)));
        Method order = TvRecyclerView.class.getDeclaredMethod("getChildDrawingOrder", int.class, int.class);
        order.setAccessible(true);
        // getChildDrawingOrder is protected, hence the reflection. The last drawing slot,
        // childCount - 1, must map to child index 1, the focused one.
        assertEquals(1, order.invoke(row, row.getChildCount(), row.getChildCount() - 1));
    }
}
