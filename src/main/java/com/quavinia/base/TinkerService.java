/*
 * Handles the result of a Tinker patch attempt in its own service. On success it deletes the raw
 * patch file, and if checkIfNeedKill says a restart is needed, it reports the install and restarts
 * now or later. A forced patch posts an UpdatePatchEvent while the app is in the foreground and
 * kills the process otherwise. A non-forced patch is checked once a second on the main looper
 * until the app is in the background, and then the process is killed. Failures are only reported
 * and logged.
 */
package com.quavinia.base;

import android.os.Handler;
import android.os.Looper;

import com.quavinia.base.event.UpdatePatchEvent;
import com.quavinia.base.manager.PatchManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.ProcessHelper;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Tinker自动重启和补丁回调
 */
public class TinkerService extends DefaultTinkerResultService implements Runnable {
    private Handler mainHandler;

    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            Logger.error("tinker", "result null");
            return;
        }
        // Stops the separate patch process whether or not patching succeeded.
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        if (result.isSuccess) {
            Logger.info("tinker", "patch----------------> success!");
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            // 查看是否已有新的补丁
            if (!checkIfNeedKill(result)) {
                Logger.info("tinker", "patch has exist");
                return;
            }

            // 判断是否应该重启应用
            boolean isForceUpdate = PatchManager.getInstance().isForceUpdate(result.rawPatchFilePath);
            String version = PatchManager.getInstance().getPatchVersion(result.rawPatchFilePath);
            UMHelper.reportPatchInstall(version, true, "");
            if (isForceUpdate) {
                if (BaseApplication.isForeground) {
                    postPatchEvent(version);
                } else {
                    // 应用在后台，直接Kill Process
                    ProcessHelper.killCurrentProcess();
                }
            } else {
                // 等待应用进入后台后重启
                postMainCheck();
            }
        } else {
            // Falls back to "unknown" when no exception is attached.
            String msg = result.e != null ? result.e.toString() : "unknown";
            UMHelper.reportPatchInstall(result.patchVersion, false, msg);
            Logger.info("tinker", "patch----------------------> faild!, resion:" + msg);
        }
    }

    @Override
    public void run() {
        // While the app is in the foreground, run posts itself again after 1000 ms, so the check
        // repeats until the app goes to the background.
        boolean isInBack = ProcessHelper.isAppInBackground(getApplicationContext());
        if (isInBack) {
            Logger.info("tinker", "app is in background, kill process");
            mainHandler.removeCallbacks(this);
            killApp();
        } else {
            Logger.info("tinker", "wait app into background and kill process");
            mainHandler.postDelayed(this, 1000L);
        }
    }

    private void postMainCheck() {
        // The handler is created only here, so run can use mainHandler only after this has been
        // called.
        mainHandler = new Handler(Looper.getMainLooper());
        // 1秒检测一次应用程序是否在前台
        mainHandler.post(this);
    }

    private void postPatchEvent(String version) {
        UpdatePatchEvent updatePatchEvent = new UpdatePatchEvent(version);
        EventBus.getDefault().post(updatePatchEvent);
    }

    private void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
