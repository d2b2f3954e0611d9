/*
 * Calls TinkerService.onPatchResult directly on a service built by Robolectric. A subscriber
 * registered around each case counts UpdatePatchEvent posts on the default EventBus, and each case
 * expects none.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.TinkerService;
import com.quavinia.base.event.UpdatePatchEvent;
import com.tencent.tinker.lib.service.PatchResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * TinkerService's rules for Tinker's result: only a forced patch asks the user (UpdatePatchEvent);
 * a failed patch or one that is not forced (it waits for the app to leave the screen) does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchResultRulesTest {

    /**
     * Subscriber whose count grows by one for each UpdatePatchEvent delivered to it.
     */
    public static class Tips {
        int count;

        @Subscribe
        public void onPatch(UpdatePatchEvent event) {
            count++;
        }
    }

    private final Tips tips = new Tips();

    @Before
    public void listen() {
        // Marks the app as on screen before each case, so each result is judged with the app in
        // the foreground.
        BaseApplication.isForeground = true;
        EventBus.getDefault().register(tips);
    }

    @After
    public void stop() {
        // The default EventBus outlives each test, so without this the subscriber of a finished
        // case would stay registered.
        EventBus.getDefault().unregister(tips);
    }

    private static PatchResult result(boolean success) throws Exception {
        PatchResult result = new PatchResult();
        result.isSuccess = success;
        // A real temporary file, so the result names a patch path that exists on disk.
        result.rawPatchFilePath = File.createTempFile("patch", ".apk").getPath();
        result.patchVersion = "p1";
        return result;
    }

    @Test
    public void failedPatchAsksNothing() throws Exception {
        Robolectric.buildService(TinkerService.class).create().get().onPatchResult(result(false));
        assertEquals(0, tips.count);
    }

    @Test
    public void patchNotForcedAsksNothing() throws Exception {
        Robolectric.buildService(TinkerService.class).create().get().onPatchResult(result(true));
        assertEquals(0, tips.count);
    }
}
