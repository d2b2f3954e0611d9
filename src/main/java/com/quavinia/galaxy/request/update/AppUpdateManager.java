/*
 * Asks the upgrade endpoint for the latest app version and drives what follows: an update dialog
 * and progress for the package download. Each check enqueues a request from createRequest with the
 * versionParams() map. The silent check only stores the answer, while the check with progress
 * passes it to handleVersion, which shows the dialog or starts a download whose callbacks come
 * back to showUpdateDialog and showDownloadProgress. Dialogs must be attached before anything can
 * be shown. release() marks this object so that pending callbacks stop, and clears the singleton.
 */
package com.quavinia.galaxy.request.update;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.galaxy.fragment.ProgressFragment;
import com.quavinia.galaxy.fragment.UpdateFragment;

import java.util.HashMap;

/**
 * 静默更新 和 手动 更新的 逻辑处理
 */
public class AppUpdateManager {
    /**
     * Holds the last version the server returned, and is null until a check succeeds. Outside
     * callers read it through getLatestVersion().
     */
    @Nullable
    private AppVersion latestVersion;
    UpdateFragment dialog;
    private ProgressFragment progressDialog;
    /**
     * Set by release() and cleared again by attachDialogs. Download callbacks hold this object and
     * read the flag to stop work still in flight.
     */
    boolean released = false;

    private static AppUpdateManager instance;
    /**
     * Becomes true when the silent check ends with either success or error, so it does not mean a
     * version was found. release() resets it.
     */
    private boolean requestFinished = false;
    /**
     * While true, getLatestVersion() returns null but latestVersion itself is kept.
     */
    private boolean versionHidden = false;

    private AppUpdateManager() {
    }

    /**
     * After release() the field is null again, so the next call builds a new manager with no
     * dialogs attached.
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }

    private GetRequest createRequest() {
        return new GetRequest() {

            @Override
            public String getUrl() {
                return ApiUrls.getUpgradeUrl();
            }
        };
    }

    /**
     * Flags the version fetched earlier, if any, so that download callbacks forward their statuses
     * to the progress dialog. The request runs once with no retries.
     */
    public void checkUpdateWithProgress(UpdateListener listener) {
        if (latestVersion != null) {
            latestVersion.setShowProgress(true);
        }

        BaseRequest request = createRequest();
        request.setPublicParams(versionParams());
        request.setMaxRetries(0);
        request.enqueue(AppVersion.class, new RequestCallback() {
            @Override
            public void onError(int code, String msg) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onSuccess(Object data) {
                if (data instanceof AppVersion) {
                    handleVersion(false, (AppVersion) data);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    // A response of any other type goes through onError, so the listener gets
                    // onFailure.
                    onError(-1, "数据格式不正确");
                }
            }
        });
    }

    public void setVersionHidden(boolean isHidden){
        this.versionHidden = isHidden;
    }

    public void attachDialogs(UpdateFragment dialog,
                              ProgressFragment progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
        released = false;
    }

    public interface UpdateListener {

        void onSuccess();

        void onFailure();
    }

    public @Nullable
    AppVersion getLatestVersion() {
        if(versionHidden){
            return null;
        }
        return latestVersion;
    }

    /**
     * 版本 静默检测
     *
     * @param listener
     */
    public void checkUpdateSilently(UpdateListener listener) {
        ///创建对象
        BaseRequest request = createRequest();
        request.setPublicParams(versionParams());
        // One retry is allowed here, while the check with progress allows none.
        request.setMaxRetries(1);
        request.enqueue(AppVersion.class, new RequestCallback() {
            @Override
            public void onError(int code, String msg) {
                requestFinished = true;
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onSuccess(Object data) {
                requestFinished = true;
                if (data instanceof AppVersion) {
                    // The answer is only stored; the silent check starts no dialog or download.
                    latestVersion = (AppVersion) data;
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        });
    }

    /**
     * With showProgress the package is downloaded first, and CdnDownloadCallback opens the dialog
     * once the file is complete. Without it the dialog opens at once with an empty apkPath, and
     * confirming it starts the download.
     */
    private void handleVersion(boolean showProgress, AppVersion appVersion) {
        if(appVersion == null){
            return;
        }

        latestVersion = appVersion;
        if (showProgress) {
            ///先从第三方cdn下载，下载不成功再从 我们自己服务器下载
            String firstUrl;
            // Example: with an empty otherUrl, firstUrl is getUrl() and no retry follows. With
            // otherUrl set, firstUrl is otherUrl, and a failure retries getUrl().
            if (TextUtils.isEmpty(appVersion.getOtherUrl())) {
                firstUrl = appVersion.getUrl();
            } else {
                firstUrl = appVersion.getOtherUrl();
            }

            Log.i("test_down", "firstUrl:" + firstUrl);

            DownloadManager.getInstance().downloadFile(firstUrl
                    , appVersion.getMd5(), new CdnDownloadCallback(this, appVersion, showProgress)
            );
        } else {
            appVersion.setType(0);
            showUpdateDialog(false, appVersion, "");
        }
    }

    final void showUpdateDialog(final boolean showProgress,
                                final AppVersion appVersion,
                                final String apkPath) {
        // Nothing is shown before attachDialogs or after release(). The work is posted to the
        // application handler, so the dialog opens from that handler's thread even when a download
        // callback calls this.
        if (dialog == null || released) {
            return;
        }

        BaseApplication.getHandler().post(new UpdateShowTask(this, showProgress, appVersion, apkPath));
    }

    void showDownloadProgress(final DownloadManager.DownloadInfo info) {
        if (progressDialog == null || released) {
            return;
        }

        // The same checks run again inside the Runnable, because release() may run between posting
        // and execution.
        BaseApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || released) {
                    return;
                }
                // The first status opens the progress dialog, and later ones only update it.
                if (!progressDialog.isVisible()) {
                    progressDialog.show();
                }
                progressDialog.updateProgress(info);
            }
        });
    }

    /**
     * Returns true only when both dialogs are attached; neither one's visibility is checked.
     */
    public boolean isDialogShowing() {
        if (dialog == null) {
            return false;
        }
        return progressDialog != null;
    }

    public boolean isRequestFinished() {
        return requestFinished;
    }

    public void release() {
        released = true;
        requestFinished = false;
        // Each dialog is hidden and cleared only if it is visible. An attached dialog that is not
        // visible stays referenced.
        if (dialog != null && dialog.isVisible()) {
            dialog.hideUpdateTip();
            dialog = null;
        }
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.hide();
            progressDialog = null;
        }
        // Callbacks that still hold this object see released as true, while getInstance() will
        // create a new manager.
        instance = null;
    }

    /**
     * Consumes the key only while the update dialog is visible. If the dialog throws, the stack
     * trace is printed and the key counts as not handled.
     */
    public boolean dispatchKeyEvent(int keyCode, KeyEvent keyEvent) {
        try {
            if (dialog != null && dialog.isVisible()) {
                dialog.handleKey(keyCode, keyEvent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The device and version parameters of the upgrade and patch checks.
     */
    public static HashMap<String, Object> versionParams() {
        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("uuid", HWInfoHelper.getInstance().getUuid());
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        paramsPublic.put("version", HWInfoHelper.getInstance().getVersionCode());
        paramsPublic.put("package", BaseApplication.getContext().getPackageName());
        paramsPublic.put("patchversion", HWInfoHelper.getInstance().getChannel());
        paramsPublic.put("mac", HWInfoHelper.getInstance().getDeviceMac());
        paramsPublic.put("mode", HWInfoHelper.getInstance().getModel());
        paramsPublic.put("duuid", HWInfoHelper.getInstance().getProductUuid());
        return paramsPublic;
    }
}
