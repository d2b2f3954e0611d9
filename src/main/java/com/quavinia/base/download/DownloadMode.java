/*
 * Shared state and callback plumbing for the single-source and multi-source download strategies.
 * It holds the source list, a per-attempt timeout, start and end timestamps from the
 * elapsed-realtime clock, a time-shift offset and the listener. Subclasses call recordStartTime
 * when a download begins or when its timeout window should restart. They report results through
 * notifySuccess, notifyError and notifyStatus. Success is posted to the application Handler and
 * also stamps endTime, so getDuration measures from the last recordStartTime to the success call.
 */
package com.quavinia.base.download;

import android.os.SystemClock;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.util.Logger;

import java.util.List;

public class DownloadMode {
    /** 单次超时时间 */
    private long  timeout = 4000;

    /** 开始下载时间 */
    private long startTime;

    /** 下载完成时间 */
    private long endTime;

    /** The played time of a time-shift or look-back (PlaybackTimer); 0 for live. */
    private long timeShift;

    private DownloadListener  listener;

    public void startDownload(){throw null;}

    public void stopDownload(){throw null;}

    public int getProgress(){throw null;}

    public int getSpeed(){throw null;}

    public StreamDownloader getCurrentTask(){throw null;}

    public List<StreamDownloader> getTasks(){throw null;}

    public void addSources(List<LiveChannelSource> sources){throw null;}

    private List<LiveChannelSource>  sources;

    public void setSources(List<LiveChannelSource> sources) {
        this.sources = sources;
    }

    public List<LiveChannelSource> getSources() {
        return sources;
    }

    /**
     * Meaningful only after notifySuccess has set endTime; before that endTime is still 0 and the
     * result comes out as minus startTime.
     */
    public long getDuration(){
        return endTime- startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getTimeShift() {
        return timeShift;
    }

    /**
     * The monotonic elapsed-realtime clock keeps wall-clock changes from affecting timeouts;
     * SingleDownloadMode calls this again when progress advances, which slides its timeout window
     * forward.
     */
    public void recordStartTime(){
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void notifySuccess(final LiveChannelSource source , final String  playUrl){
        // endTime is set on the calling thread before posting, so getDuration is already correct
        // when the posted callback runs; the listener field is read only when the Runnable
        // executes.
        endTime = SystemClock.elapsedRealtime();
        //通过应用的 Handler 回调
        BaseApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSuccess(source,playUrl);
            }
        });
    }

    public void notifyError(String error){
        // Logs and calls the listener synchronously on the current thread, unlike notifySuccess.
        Logger.info("BaseDownloadMode","下载异常：" +error);
        if (listener != null)
        listener.onError(error);
    }

    public void notifyStatus(String info, int status, String result, String message) {
        if (listener != null)
            listener.onStatus(info,status,result, message);
    }
}
