/*
 * Handles the second download of an update the user confirmed, which ApkDownloadCallback starts
 * from getUrl() after the alternate URL failed. It forwards progress, installs the file and
 * reports both the download and the install when it completes. On error it reports the failure,
 * and no further attempt follows. The manager and the version are reached through apkCallback,
 * then confirmCallback, then showTask.
 */
package com.quavinia.galaxy.request.update;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.base.util.HWInfoHelper;

import java.io.File;

class BackupApkDownloadCallback implements DownloadManager.DownloadListener {

    final ApkDownloadCallback apkCallback;

    BackupApkDownloadCallback(ApkDownloadCallback apkCallback) {
        this.apkCallback = apkCallback;
    }

    @Override
    public void onDownloadStatus(DownloadManager.DownloadInfo info) {
        // After release() statuses are dropped, so the file is not installed even if this download
        // completes.
        if (apkCallback.confirmCallback.showTask.updateManager.released) {
            return;
        }

        ///下载进度展示
        apkCallback.confirmCallback.showTask.updateManager.showDownloadProgress(info);
        // The source label is fixed because this download always comes from getUrl().
        if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
            ///打开安装界面
            ApkInstaller.install(BaseApplication.getContext(), new File(info.getPath()));

            ///下载成功数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    apkCallback.confirmCallback.showTask.version.getVersion(),
                    "阿里cdn",
                    "成功");

            ///安装apk 数据上报
            UMHelper.reportUpdateInstall(HWInfoHelper.getInstance().getVersion(),
                    apkCallback.confirmCallback.showTask.version.getVersion());

        } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
            ///下载失败 数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    apkCallback.confirmCallback.showTask.version.getVersion(),
                    "阿里cdn",
                    "失败");
        }
    }
}
