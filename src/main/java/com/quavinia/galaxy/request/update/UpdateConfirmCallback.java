/*
 * Reacts to the buttons of the update dialog that UpdateShowTask opens. If the package was already
 * downloaded (auto), confirming installs it and reports the install. Otherwise confirming shows a
 * waiting state in the progress dialog and starts the download, alternate URL first, with
 * ApkDownloadCallback receiving its statuses. Choosing later does nothing.
 */
package com.quavinia.galaxy.request.update;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.galaxy.fragment.UpdateFragment;

import java.io.File;

class UpdateConfirmCallback implements UpdateFragment.UpdateListener {

    final UpdateShowTask showTask;

    UpdateConfirmCallback(UpdateShowTask updateShowTask) {
        this.showTask = updateShowTask;
    }

    @Override
    public void onUpdate() {
        // auto is true only for dialogs opened after a finished download, so apkPath then names
        // the file. A dialog opened without a download carries an empty path and takes the else
        // branch.
        if (showTask.auto) {///升级按钮点击事件
            ///安装apk
            ApkInstaller.install(BaseApplication.getContext(), new File(showTask.apkPath));
            UMHelper.reportUpdateInstall(HWInfoHelper.getInstance().getVersion(), showTask.version.getVersion());
        } else {///立即更新点击事件
            ///下载进度展示
            showTask.updateManager.showDownloadProgress(DownloadManager.DownloadInfo.waiting(showTask.version.getUrl(), ""));
            ///先从第三方下载，再从我们自己服务器下载
            String firstUrl;
            // A waiting status is pushed first, so the progress dialog opens before any real
            // status arrives. The URL is then chosen as in handleVersion.
            if (TextUtils.isEmpty(showTask.version.getOtherUrl())) {
                firstUrl = showTask.version.getUrl();
            } else {
                firstUrl = showTask.version.getOtherUrl();
            }

            Log.i("test_down", "firstUrl:" + firstUrl);
            ///下载更新包
            DownloadManager.getInstance().
                    downloadFile(firstUrl, showTask.version.getMd5(),
                            new ApkDownloadCallback(this)
                    );
        }
    }

    /**
     * Nothing is reset or reported when the user postpones.
     */
    @Override
    public void onLater() {

    }

}
