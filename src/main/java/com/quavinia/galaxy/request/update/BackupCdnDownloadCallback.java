/*
 * Handles the retry from getUrl() for a download that handleVersion started, after
 * CdnDownloadCallback saw the alternate URL fail. Progress is forwarded only when the version is
 * flagged to show it. On completion the success is reported and the update dialog opens with the
 * downloaded path. On error the failure is reported and nothing else is tried.
 */
package com.quavinia.galaxy.request.update;

import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.HWInfoHelper;

class BackupCdnDownloadCallback implements DownloadManager.DownloadListener {

    final CdnDownloadCallback cdnCallback;

    BackupCdnDownloadCallback(CdnDownloadCallback cdnDownloadCallback) {
        this.cdnCallback = cdnDownloadCallback;
    }


    @Override
    public void onDownloadStatus(DownloadManager.DownloadInfo info) {
        if (cdnCallback.updateManager.released) {
            return;
        }

        AppVersion version = cdnCallback.version;
        if (version != null && version.isShowProgress()) {
            cdnCallback.updateManager.showDownloadProgress(info);
        }

        if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
            ///上报 下载成功
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    cdnCallback.version.getVersion(),
                    "阿里cdn",
                    "成功");
            // auto comes from CdnDownloadCallback and is true, so confirming in the dialog
            // installs this file instead of downloading again.
            cdnCallback.updateManager.showUpdateDialog(cdnCallback.auto, cdnCallback.version, info.getPath());

        } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
            ///再次下载失败 ，所有的更新方式 已经走完
            ///下载失败 数据上报
            UMHelper.reportUpdateDownload(HWInfoHelper.getInstance().getVersion(),
                    cdnCallback.version.getVersion(),
                    "阿里cdn",
                    "失败");
        }
    }
}
