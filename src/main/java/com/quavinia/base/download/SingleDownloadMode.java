/*
 * Drives a single StreamDownloader for the first source given to addSources. startDownload resets
 * the per-run flags, creates and starts the downloader, and begins a 100 ms tick loop through
 * ModeHandler. Each tick checks the timeout, reports parse status once when the downloader's parse
 * is ready, and waits for prepare to return true. It then watches progress, reporting success at
 * 30 and otherwise scheduling another tick. A progress gain of more than 3 restarts the timeout
 * clock, so the timeout measures a stall rather than the total time.
 */
package com.quavinia.base.download;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.quavinia.base.bean.LiveChannelSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SingleDownloadMode extends DownloadMode {
    private List<StreamDownloader> tasks;
    private StreamDownloader task;
    private boolean running = false;
    private boolean finished = false;
    private int lastProgress = 0;
    private boolean firstRun = true;
    /**
     * A Handler built with the no-argument constructor delivers on the Looper of the thread that
     * creates this mode.
     */
    private ModeHandler handler = new ModeHandler(this);
    private void scheduleTick() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private LiveChannelSource source;

    /**
     * Message 1 runs tick on the referenced mode only while the WeakReference still returns it.
     */
    class ModeHandler extends Handler {
        WeakReference<SingleDownloadMode> ref;
        public ModeHandler(SingleDownloadMode mode){
            ref = new WeakReference<>(mode);
        }
        @Override
        public void handleMessage(Message message) {
            if (ref != null && ref.get() != null){
                if (message.what == 1)
                    ref.get().tick();
            }
        }
    }
    private void tick() {
        if (!running) return;
        // 检查超时
        if (getElapsed() > getTimeout()) {
            notifyError("下载器,下载超时");
            stopDownload();
            return;
        }
        // 检查准备完毕
        if (task.isParseReady() && firstRun){
            firstRun = false;
            notifyStatus(task.getParseInfo(),
                    task.getParseStatus(),
                    task.getCurrentTask(),
                    task.getParseMessage());
        }
        if (!finished) {
            // Once prepare returns true it is not called again during this run.
            finished = task.prepare();
            if (!finished) {
                scheduleTick();
                return;
            }
        }
        int progress = task.getProgress();
        // Example: lastProgress 0 and progress 5 is a gain of 5, so the clock restarts and
        // lastProgress becomes 5; progress 7 on the next tick gains only 2 and leaves both
        // unchanged.
        if (progress - lastProgress > 3) {
            recordStartTime();// 进度增加超过3时重置开始时间
            lastProgress = progress;
        }
        // 判断进度是否完成
        if (progress >= 30) {
            // 准备完成
            notifySuccess(source,task.getPlayUrl());
        } else {
            // 不超时就继续
            scheduleTick();
        }
    }

    @Override
    public StreamDownloader getCurrentTask() {
        return task;
    }

    @Override
    public int getProgress() {
        if (task == null) return 0;
        return  task.getDuration();
    }

    @Override
    public int getSpeed() {
        if (task == null) return 0;
        return task.getRate();
    }

    @Override
    public void stopDownload() {
        // 停止当前的定时检查
        running = false;
        // 停止下载
        if (task != null)
        task.release();
        // Removing the queued tick stops any further tick from firing after a stop.
        handler.removeMessages(1);
    }

    @Override
    public void startDownload() {
        // The flags are reset so the same instance can be started again.
        recordStartTime();
        running = true;
        finished = false;
        firstRun = true;
        lastProgress = 0;
        task = new StreamDownloader(source, getTimeShift());
        String realUrl = task.getRealPlayUrl();
        // The 15000 ms timeout applies only to URLs with a p2p or tvbus prefix; once set it stays
        // in place for later runs of this instance.
        if (realUrl.startsWith("p2p") || realUrl.startsWith("tvbus"))
        setTimeout(15000);
        task.start();
        // 调度检测
        scheduleTick();
    }

    public long getElapsed() {
        return SystemClock.elapsedRealtime() - getStartTime();
    }

    @Override
    public void addSources(List<LiveChannelSource> sources) {
        if (sources != null && !sources.isEmpty()){
            setSources(sources);
            // Only the first entry is downloaded; the full list is kept only through setSources.
            source = sources.get(0);
        }
    }

    @Override
    public List<StreamDownloader> getTasks() {
        // The one-element list is built on the first call and then cached, so it holds whichever
        // task existed at that moment, or null if startDownload had not yet run.
        if (tasks == null){
            tasks = new ArrayList<>();
            tasks.add(task);
        }
        return tasks;
    }
}
