/*
 * Downloads a file by trying a list of URLs in order and moving to the next one when a URL is not
 * http-like or its download fails. A wrapper listener passes every status through to the caller's
 * listener except an error that still has later URLs to try. The return value only tells how the
 * call went before any download finished.
 */
package com.quavinia.galaxy.hepler;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.request.DownloadManager;

import java.util.List;

/**
 * 下载帮助类
 *
 * 提供下载回落
 *
 */

public class DownloadUtil {

    public static void init(Application application) {
        DownloadManager.getInstance().init(application);
    }

    /**
     * 下载支持回落
     *
     * @param index 下载url列表序号
     * @param urls 下载url列表
     * @param destPath 存放地址
     * @param listener 下载结果监听器
     */
    public static int downloadWithFallback(final int index, final List<String> urls, final String destPath, final DownloadManager.DownloadListener listener) {
        // -99 means no URLs, no listener, or an index past the end.
        if (urls == null || urls.isEmpty() || listener == null || index >= urls.size()) {
            return -99;
        } else {
            String url = urls.get(index);
            // Blank or non-http entries are skipped without being reported to the listener.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                if (index + 1 >= urls.size()) {
                    return -98;
                } else {
                    // The result of the call for the next URL is dropped; -97 just means an entry
                    // was skipped. For [bad, u1] from index 0, u1 starts and the outer call
                    // returns -97.
                    downloadWithFallback(index + 1, urls, destPath, listener);
                    return -97;
                }
            }
            Log.i("DownloadUtil", "下载：" + url);
            // DownloadManager, set up once through init, runs the download and sends each status
            // change to this wrapper.
            DownloadManager.getInstance().downloadFile(url, destPath, new DownloadManager.DownloadListener() {
                public void onDownloadStatus(DownloadManager.DownloadInfo downloadInfo) {
                    if (downloadInfo.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
                        // 请求回来，异常也回调
                        listener.onDownloadStatus(downloadInfo);
                    } else if (downloadInfo.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
                        // 下载回来，异常也回调
                        if (index >= urls.size() -1) {
                            // Only the last URL's error reaches the caller; earlier errors lead to
                            // the next URL. For [u0, u1], if u0 fails then u1 is tried, and the
                            // listener sees only u1's error.
                            listener.onDownloadStatus(downloadInfo);
                        } else {
                            // 尝试下一次
                            downloadWithFallback(index + 1, urls, destPath, listener);
                        }
                    } else if (downloadInfo.getStatus() == DownloadManager.DownloadInfo.STATUS_PENDING) {
                        // 下载开始回调
                        listener.onDownloadStatus(downloadInfo);
                    } else if (downloadInfo.getStatus() == DownloadManager.DownloadInfo.STATUS_CANCELED) {
                        // 下载成功回调
                        listener.onDownloadStatus(downloadInfo);
                    } else if (downloadInfo.getStatus() == DownloadManager.DownloadInfo.STATUS_DOWNLOADING) {
                        // 下载中回调
                        listener.onDownloadStatus(downloadInfo);
                    }
                }
            });
            // -96 means a download was started, not that it worked.
            return -96;
        }
    }

}
