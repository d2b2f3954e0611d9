/*
 * Wraps the FileDownloader library to fetch files by URL into paths chosen by FileUtils. It skips
 * the network when an existing file already matches the expected checksum. init must run first,
 * because it keeps the Context used for paths and configures the library. downloadFile starts a
 * task and tracks it in taskIds by URL. Its TaskListener removes that entry when the task ends,
 * re-checks the checksum on completion, and turns each library callback into a DownloadInfo for
 * the caller's DownloadListener. cancelAll pauses every task, which callers see as
 * STATUS_CANCELED.
 */
package com.quavinia.base.request;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.database.FileDownloadDatabase;
import com.liulishuo.filedownloader.database.NoDatabaseImpl;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.quavinia.base.util.FileUtils;
import com.quavinia.base.util.Logger;

import java.util.HashMap;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;
    private Context context;
    /**
     * Maps a URL to the id of the first task started for it. Entries are removed on completion,
     * error or pause, and all are cleared by cancelAll.
     */
    private HashMap<String, Integer> taskIds = new HashMap<>();
    /**
     * Checked only by cancelAll; downloadFile and getCompletedFile do not look at it.
     */
    private boolean initialized = false;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (null == instance) {
            synchronized (DownloadManager.class) {
                if (null == instance) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        // Settings made on this builder take effect only when commit is called below.
        DownloadMgrInitialParams.InitCustomMaker builder = FileDownloader.setupOnApplicationOnCreate(app);
        FileDownloadUrlConnection.Configuration connection = new FileDownloadUrlConnection.Configuration();
        // Connect timeout 15 s and read timeout 30 s, given in milliseconds.
        connection.connectTimeout(15000);
        connection.readTimeout(30000);
        builder.connectionCreator(new FileDownloadUrlConnection.Creator(connection));
        // NoDatabaseImpl keeps no task records in the library's database.
        builder.database(new FileDownloadHelper.DatabaseCustomMaker() {
            @Override
            public FileDownloadDatabase customMake() {
                return new NoDatabaseImpl();
            }
        });
        builder.commit();
        // Callbacks posted to the UI thread are grouped at a 250 ms interval.
        FileDownloader.setGlobalPost2UIInterval(250);
        // One network thread, so tasks download one after another.
        FileDownloader.getImpl().setMaxNetworkThreadCount(1);
        initialized = true;
    }

    /**
     * Before init it returns at once; any exception thrown by the library is swallowed.
     */
    public void cancelAll() {
        try {
            if (!initialized) {
                return;
            }
            taskIds.clear();
            // Pausing fires each task's paused callback, which removes its entry and reports
            // STATUS_CANCELED.
            FileDownloader.getImpl().pauseAll();
        } catch (Exception ex) {

        }
    }

    /**
     * Same as downloadFile with an empty checksum.
     */
    public int download(String url, DownloadListener listener) {
        return downloadFile(url, "", listener);
    }

    /***
     * 检查是否已经下载
     * @param url
     * @param checkSum
     * @return 已下载，则返回文件的路径，否则返回null
     */
    public String getCompletedFile(String url, String checkSum) {
        // Uses the same URL-to-path mapping as downloadFile, so it finds files a download placed
        // there.
        String path = FileUtils.getDownloadFilePath(context, url);
        if (FileUtils.isFileChecksumMatch(path, checkSum)) {
            return path;
        }
        return null;
    }

    /**
     * Returns -1 for an empty URL. It returns 0 when the file on disk already matches the
     * checksum; the listener then hears STATUS_COMPLETE before this returns and no task starts.
     * Otherwise it returns the id of the task it started.
     */
    public int downloadFile(String url, String checkSum, DownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        String path = FileUtils.getDownloadFilePath(context, url);
        if (FileUtils.isFileChecksumMatch(path, checkSum)) {
            // The listener is called directly here on the caller's thread, so it must not be null
            // on this path.
            listener.onDownloadStatus(DownloadInfo.completed(url, path));
            return 0;
        }
        // A mismatching file is deleted only when no task for this URL is tracked; while one is,
        // the file stays in place.
        if (!taskIds.containsKey(url)) {
            Logger.info(TAG, "文件不匹配，删除文件");
            FileUtils.deleteFile(path);
        }

        Logger.info(TAG, "是否连接服务器:" + FileDownloader.getImpl().isServiceConnected());

        BaseDownloadTask task = FileDownloader.getImpl().create(url);
        // One automatic retry, which reaches the listener through retry() as STATUS_RETRY.
        task.setAutoRetryTimes(1);
        task.setPath(path);
        task.setListener(new TaskListener(checkSum, listener));
        int taskId = task.start();
        // Only the first task id per URL is kept; a second call for the same URL still starts and
        // returns its own new task id.
        if (!taskIds.containsKey(url)) {
            taskIds.put(url, taskId);
        }
        Logger.info(TAG, "444:" + url);
        return taskId;
    }

    public interface DownloadListener {
        void onDownloadStatus(DownloadInfo downloadInfo);
    }

    /**
     * Adapts one task's library callbacks into DownloadInfo objects; each report is skipped when
     * no listener was given.
     */
    private class TaskListener extends FileDownloadListener {
        private String expectedMd5 = "";
        private DownloadListener listener;

        public TaskListener(String expectedMd5, DownloadListener listener) {
            this.expectedMd5 = expectedMd5;
            this.listener = listener;
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {
            if (listener != null) {
                listener.onDownloadStatus(DownloadInfo.retrying(
                        task.getUrl(), task.getPath(),
                        e.toString(), retryingTimes));
            }
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (listener != null) {
                listener.onDownloadStatus(DownloadInfo.waiting(
                        task.getUrl(), task.getPath()));
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (listener != null) {
                // Progress is a percentage with the total fixed at 100; for example, 512 of 2048
                // bytes gives (int)(0.25 × 100) = 25.
                listener.onDownloadStatus(DownloadInfo.downloading(
                        task.getUrl(), (int) (soFarBytes * 1.0f / totalBytes * 100),
                        100, task.getPath()));
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.info(TAG, "cancel 任务取消");
            // Untracking the URL lets the next downloadFile for it delete the leftover file before
            // starting again.
            taskIds.remove(task.getUrl());
            if (listener != null) {
                listener.onDownloadStatus(DownloadInfo.cancelled(task.getUrl(), task.getPath()));
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Removed before the checksum check, so the URL stops being tracked whether or not the
            // file is valid.
            taskIds.remove(task.getUrl());
            //完成
            if (listener != null) {
                // The checksum is checked only when a listener is set. A file that fails it is
                // left on disk, reported as STATUS_ERROR, and deleted by the next downloadFile for
                // that URL.
                boolean isValid = FileUtils.isFileChecksumMatch(task.getPath(), expectedMd5);
                if (isValid) {
                    listener.onDownloadStatus(DownloadInfo.completed(task.getUrl(), task.getPath()));

                    Logger.info(TAG, "下载完成,"
                            + "文件路径：" + task.getPath());
                } else {
                    Logger.info(TAG, "error: md5 不匹配，后台md5:" + expectedMd5);
                    listener.onDownloadStatus(DownloadInfo.failed(
                            task.getUrl(), task.getPath(),
                            "下载文件后md5不匹配"));
                }
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Logger.info(TAG, "error: " + e.toString());
            String message = "下载失败:" + e.toString();
            // Running out of storage replaces the exception text with a fixed user-facing message.
            if (e instanceof FileDownloadOutOfSpaceException) {
                Logger.info(TAG, "存储空间不足");
                message = "下载失败\n建议恢复出厂设置后重试";
            }
            taskIds.remove(task.getUrl());
            if (listener != null) {
                listener.onDownloadStatus(DownloadInfo.failed(task.getUrl(), task.getPath(), message));
            }
        }
    }


    /**
     * Status snapshot passed to DownloadListener; status is one of the STATUS_ constants, and
     * progress and total are set only for STATUS_DOWNLOADING, as a percent out of 100.
     */
    public static class DownloadInfo {
        public static final int STATUS_PENDING = 0;
        public static final int STATUS_DOWNLOADING = 1;
        public static final int STATUS_COMPLETE = 2;
        public static final int STATUS_ERROR = 3;
        public static final int STATUS_RETRY = 4;
        public static final int STATUS_CANCELED = 5;

        private int status;
        private String url;
        private int progress;
        private int total;
        private String path;
        private String message;
        private int retryTime;

        public DownloadInfo(int status, String url, String path) {
            this.status = status;
            this.url = url;
            this.path = path;
        }

        public static DownloadInfo waiting(String url, String path) {
            return new DownloadInfo(STATUS_PENDING, url, path);
        }

        public static DownloadInfo downloading(String url, int progress, int all, String path) {
            DownloadInfo info = new DownloadInfo(STATUS_DOWNLOADING, url, path);
            info.setProgress(progress);
            info.setTotal(all);
            return info;
        }

        /**
         * Private, yet reachable from TaskListener because both are nested in DownloadManager.
         */
        private static DownloadInfo cancelled(String url, String path) {
            return new DownloadInfo(STATUS_CANCELED, url, path);
        }

        public static DownloadInfo completed(String url, String path) {
            return new DownloadInfo(STATUS_COMPLETE, url, path);
        }

        public static DownloadInfo failed(String url, String path, String msg) {
            DownloadInfo info = new DownloadInfo(STATUS_ERROR, url, path);
            info.setMessage(msg);
            return info;
        }

        public static DownloadInfo retrying(String url, String path, String msg, int retryingTimes) {
            DownloadInfo info = new DownloadInfo(STATUS_RETRY, url, path);
            info.setRetryTime(retryingTimes);
            info.setMessage(msg);
            return info;
        }

        public int getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRetryTime(int retryTime) {
            this.retryTime = retryTime;
        }

        @Override
        public String toString() {
            return "DownloadInfo{" +
                    "status=" + status +
                    ", url='" + url + '\'' +
                    ", progress=" + progress +
                    ", all=" + total +
                    ", path='" + path + '\'' +
                    ", msg='" + message + '\'' +
                    ", retryTime=" + retryTime +
                    '}';
        }
    }
}
