package com.quavinia.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.quavinia.base.TinkerService;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The backend offers a (forced) patch at the start; PatchManager downloads it and hands it to
 * Tinker, whose patch service runs it and reports to TinkerService. The file served here is no
 * real Tinker patch, so Tinker refuses it (no tip); a patch Tinker applied makes TinkerService
 * post UpdatePatchEvent, and PatchTipFragment asks to restart.
 */
public class PatchTest extends AppTestBase {

    @Test
    public void patchIsHandedToTinkerAndAppliedPatchShowsRestartTip() throws Exception {
        launchLive();
        Application context = RuntimeEnvironment.getApplication();
        Intent patchRun = nextStartedService(TinkerPatchService.class.getName());
        assertNotNull("patch not handed to Tinker", patchRun);
        String path = TinkerPatchService.getPatchPathExtra(patchRun);
        assertTrue(path, new File(path).isFile());

        // The system runs Tinker's patch service; it reports its result to TinkerService.
        handle(Robolectric.buildService(TinkerPatchService.class, patchRun).create().get(), patchRun);
        Intent refused = nextStartedService(TinkerService.class.getName());
        assertNotNull("no result reported", refused);
        handle(Robolectric.buildService(TinkerService.class, refused).create().get(), refused);
        app.settle(1);
        assertFalse(screen(), app.pages().contains("PatchTipFragment"));

        // Tinker's report of a patch it applied, for the same downloaded file.
        PatchResult applied = new PatchResult();
        applied.isSuccess = true;
        applied.rawPatchFilePath = path;
        applied.patchVersion = "patch-md5";
        AbstractResultService.runResultService(context, applied, TinkerService.class.getName());
        Intent result = nextStartedService(TinkerService.class.getName());
        handle(Robolectric.buildService(TinkerService.class, result).create().get(), result);
        app.settle(1);
        assertTrue(screen(), app.pages().contains("PatchTipFragment"));
        assertTrue(screen(), app.texts().contains("后台已为您修复直播存在问题，请退 出后重新进入直播"));
    }

    private static Intent nextStartedService(String className) {
        ShadowApplication system = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = system.getNextStartedService(); intent != null; intent = system.getNextStartedService()) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }
}
