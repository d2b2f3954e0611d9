/*
 * Listens to the download that starts when the user confirms an update from a dialog that had no
 * package yet. Each status goes to the manager's progress dialog. On completion the APK goes to
 * the installer and both the download and the install are reported. On error a failure is
 * reported, and if the first attempt used the alternate URL, the download restarts from getUrl()
 * with BackupApkDownloadCallback. The manager and the version are reached through the confirm
 * callback's show task.
 */
package com.quavinia.galaxy.request.update;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.base.util.HWInfoHelper;

import java.io.File;

class ApkDownloadCallback implements DownloadManager.DownloadListener {

    final UpdateConfirmCallback confirmCallback;

    ApkDownloadCallback(UpdateConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onDownloadStatus(DownloadManager.DownloadInfo info) {
        // After release() this download's statuses are dropped, so nothing is shown, installed,
        // reported or retried.
        if (confirmCallback.showTask.updateManager.released) {
            return;
        }

        ///下载进度
        confirmCallback.showTask.updateManager.showDownloadProgress(info);
        // The source label in each report is chosen the same way as the first URL: a non-empty
        // otherUrl means the download came from it.
        if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
            ///打开安装界面
            ApkInstaller.install(BaseApplication.getContext(), new File(info.getPath()));

            ///下载成功数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    confirmCallback.showTask.version.getVersion(),
                    !TextUtils.isEmpty(confirmCallback.showTask.version.getOtherUrl()) ? "第三方" : "阿里cdn",
                    "成功");

            ///安装apk 数据上报
            UMHelper.reportUpdateInstall(HWInfoHelper.getInstance().getVersion(),
                    confirmCallback.showTask.version.getVersion());

        } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
            ///下载失败 数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    confirmCallback.showTask.version.getVersion(),
                    !TextUtils.isEmpty(confirmCallback.showTask.version.getOtherUrl()) ? "第三方" : "阿里cdn",
                    "失败");

            ///cdn 地址下载更新包失败 , 从服务器下载更新包
            if (!TextUtils.isEmpty(confirmCallback.showTask.version.getOtherUrl())) {
                // This branch is only reached when otherUrl was set, so the retry goes to
                // getUrl(). With an empty otherUrl, getUrl() has already failed and nothing more
                // is tried.
                String secUrl = confirmCallback.showTask.version.getUrl();
                Log.i("test_down", "secUrl:" + secUrl);
                DownloadManager.getInstance().downloadFile(secUrl
                        , confirmCallback.showTask.version.getMd5(),
                        new BackupApkDownloadCallback(this));
            }
        }
    }
}
