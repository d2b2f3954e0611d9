/*
 * Opens the menu and moves down to the ratio row, then presses OK twice. After each press it
 * checks the row's label and the layout size of the video surface.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.quavinia.base.widget.TvSurfaceView;

import org.junit.Test;

/** Menu row 6 steps the video layout full screen → 4:3 → 16:9. */
public class AspectRatioTest extends AppTestBase {

    @Test
    public void menuRowSixStepsTheVideoLayout() throws Exception {
        launchLive();
        press("MENU", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        assertTrue(screen(), app.texts().contains("比例(全屏)"));
        press("OK");
        assertTrue(screen(), app.texts().contains("比例(4:3)"));
        ViewGroup.LayoutParams params = surface().getLayoutParams();
        // The check uses integer division; a width of 1280 must give a height of 960.
        assertEquals(params.width * 3 / 4, params.height);
        press("OK");
        assertTrue(screen(), app.texts().contains("比例(16:9)"));
        params = surface().getLayoutParams();
        assertEquals(params.width * 9 / 16, params.height);
    }

    private TvSurfaceView surface() throws Exception {
        // Reads the private surfaceView field of the page's VideoView through
        // SourcesFailoverTest's reflection helpers.
        return (TvSurfaceView) SourcesFailoverTest.field(
                SourcesFailoverTest.videoView(app.activity.getWindow().getDecorView()), "surfaceView");
    }
}
