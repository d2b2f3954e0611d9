/*
 * Each test fixes a screen through Robolectric qualifiers, initialises the shared ScreenScaler
 * with the design size and checks the scale factor it reports.
 */
package com.quavinia.base.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pages are laid out for 1920x1080 and scaled to the screen by ScreenScaler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenScalerTest {

    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    public void landscapeScalesByWidth() {
        ScreenScaler.getInstance().init(RuntimeEnvironment.getApplication(), 1920, 1080);
        // The expected scale is 1280/1920; the height ratio 720/1080 is also two thirds here.
        assertEquals(1280 / 1920f, ScreenScaler.getInstance().getScale(), 0.001f);
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-mdpi")
    public void portraitScalesByHeight() {
        ScreenScaler.getInstance().init(RuntimeEnvironment.getApplication(), 1920, 1080);
        // The ratios differ here: 540/1920 is about 0.28 and 960/1080 is about 0.89, and the
        // expected scale is the height ratio.
        assertEquals(960 / 1080f, ScreenScaler.getInstance().getScale(), 0.001f);
    }
}
