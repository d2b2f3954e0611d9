/*
 * Listens to the first download that handleVersion starts when the package is fetched before the
 * dialog. Progress goes to the progress dialog only if the version was flagged with
 * setShowProgress(true). On completion the update dialog opens with the downloaded path. On error
 * the failure is reported and, if the alternate URL was used, BackupCdnDownloadCallback handles a
 * retry from getUrl(). That backup callback reads the fields here.
 */
package com.quavinia.galaxy.request.update;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.HWInfoHelper;

class CdnDownloadCallback implements DownloadManager.DownloadListener {

    final AppUpdateManager updateManager;
    final AppVersion version;
    /**
     * Always true, because handleVersion only creates this callback when showProgress is set. When
     * passed to showUpdateDialog, it makes the dialog's confirm install the downloaded file.
     */
    final boolean auto;

    CdnDownloadCallback(AppUpdateManager updateManager, AppVersion appVersion, boolean showProgress) {
        this.updateManager = updateManager;
        this.version = appVersion;
        this.auto = showProgress;
    }

    @Override
    public void onDownloadStatus(DownloadManager.DownloadInfo info) {
        if (updateManager.released) {
            return;
        }

        if (version != null && version.isShowProgress()) {
            updateManager.showDownloadProgress(info);
        }

        ///自动更新 下载逻辑
        if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
            ///弹出更新对话框
            updateManager.showUpdateDialog(auto, version, info.getPath());

            ///上报 下载成功
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    version.getVersion(),
                    !TextUtils.isEmpty(version.getOtherUrl()) ? "第三方" : "阿里cdn",
                    "成功");

        } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
            ///下载失败 数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    version.getVersion(),
                    !TextUtils.isEmpty(version.getOtherUrl()) ? "第三方" : "阿里cdn",
                    "失败");

            ///cdn 地址下载更新包失败 , 从服务器下载更新包
            if (!TextUtils.isEmpty(version.getOtherUrl())) {
                // Example: with otherUrl set, the first attempt used otherUrl, so this second
                // attempt uses getUrl(). With an empty otherUrl, getUrl() has already failed and
                // no retry is made.
                String secUrl = version.getUrl();
                Log.i("test_down", "secUrl:" + secUrl);
                DownloadManager.getInstance().downloadFile(secUrl
                        , version.getMd5(),
                        new BackupCdnDownloadCallback(this)
                );
            }
        }


    }
}
