/*
 * A Runnable that AppUpdateManager posts to the application handler to open the update dialog.
 * When it runs, it posts a ShowUpdateEvent on the default EventBus and reports the display with a
 * label chosen by auto. It then hands the version to the attached dialog together with an
 * UpdateConfirmCallback that keeps this task for later button clicks. The dialog field is read
 * when the task runs; showUpdateDialog checked it for null when the task was posted.
 */
package com.quavinia.galaxy.request.update;

import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.event.ShowUpdateEvent;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.HWInfoHelper;

import org.greenrobot.eventbus.EventBus;

class UpdateShowTask implements Runnable {
    final AppVersion version;
    final AppUpdateManager updateManager;
    final String apkPath;
    final boolean auto;

    UpdateShowTask(AppUpdateManager updateManager, boolean showProgress,
                   AppVersion appVersion,
                   String apkPath) {
        this.updateManager = updateManager;
        this.auto = showProgress;
        this.version = appVersion;
        this.apkPath = apkPath;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new ShowUpdateEvent());
        UMHelper.reportShowUpdate(auto ? "自动" : "手动",
                HWInfoHelper.getInstance().getVersion(),
                version.getVersion());
        ///弹出更新对话框
        updateManager.dialog.showUpdate(version, new UpdateConfirmCallback(this));
    }
}
