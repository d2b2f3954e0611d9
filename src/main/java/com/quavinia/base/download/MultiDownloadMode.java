/*
 * Races several sources in parallel and keeps the first one that becomes ready. startDownload
 * launches the first queued source and starts a 100 ms tick loop. Each tick polls every started
 * StreamDownloader; the first whose progress reaches 30 becomes currentTask, is reported through
 * notifySuccess, and the other tasks are released. Otherwise the tick starts at most one more
 * queued source, and holds it back while the last started task has a different source type and has
 * not passed its own source start time. The 20000 ms timeout is checked only once the queue is
 * empty.
 */
package com.quavinia.base.download;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.WeakHandler;

import java.util.ArrayList;
import java.util.List;

public class MultiDownloadMode extends DownloadMode {
    // 下载成功而选中的任务
    private StreamDownloader currentTask;

    private List<LiveChannelSource> pendingSources;
    private List<StreamDownloader> tasks;

    private boolean running = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new WeakHandler<MultiDownloadMode>(this) {
        @Override
        public void onMessage(MultiDownloadMode mode, Message msg) {
            if (msg.what == 1)
                mode.tick();
        }
    };

    public MultiDownloadMode() {
        setTimeout(20000);
        pendingSources = new ArrayList<>();
        tasks = new ArrayList<>();
    }

    private void scheduleTick() {
        // Removing any pending message 1 first keeps at most one tick queued, so repeated
        // scheduling never doubles the poll rate.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private void tick() {
        // A stop that happens between posting and delivery ends the loop here.
        if (!running) return;
        // 检查全部超时
        if (pendingSources.isEmpty() && getElapsed() > getTimeout()) {
            notifyError("下载器,下载超时");
            stopDownload();
            return;
        }
        int count = tasks.size();
        // 轮询所有的任务，若找到成功的，则返回即可
        for (int i=0; i<count; i++) {
            StreamDownloader task = tasks.get(i);
            // prepare is called on each task every tick before its progress is read; 30 is the
            // readiness threshold, the same one SingleDownloadMode uses.
            task.prepare();
            if (task.getProgress() >= 30) {
                currentTask = task;
                // 当前的任务完成
                notifySuccess(task.getSource(),task.getPlayUrl());
                // Returning without scheduleTick ends the loop; no further tick is posted.
                stopOtherTasks();
                return;
            }
        }

        // 添加新任务
        if (!pendingSources.isEmpty()) {
            boolean canStart = true;
            // 判断当前的任务是否可以添加
            int index = tasks.size() - 1;// 判断最后一个即可
            if (index >= 0) {
                StreamDownloader task = tasks.get(index);
                LiveChannelSource source = pendingSources.get(0);
                // Example: if the last task has type A and the next queued source has type B, B
                // waits until that task's elapsed time exceeds its source start time; a same-type
                // source starts on the next tick, so at most one task is added every 100 ms.
                if (!task.getSourceType().equalsIgnoreCase(source.getSourceType())){
                    if (task.getElapsedTime() <= task.getSourceStartTime()) canStart = false;
                }
            }
            if (canStart) {
                LiveChannelSource source = pendingSources.remove(0);
                startTask(source);
            }
            // 最后一个
            if (pendingSources.isEmpty())
                recordStartTime();
        }

        scheduleTick();// 继续下一次tick
    }

    private void stopOtherTasks(){
        for (StreamDownloader task : tasks) {
            // Keeps currentTask alive; because stopDownload sets currentTask to null first, a stop
            // releases every task.
            if (task != null && task != currentTask )
            task.release();
        }
    }

    @Override
    public StreamDownloader getCurrentTask() {
        return currentTask;
    }

    @Override
    public int getProgress() {
        if (currentTask == null) return 0;
        return currentTask.getDuration();
    }

    @Override
    public int getSpeed() {
        if (currentTask == null) return 0;
        return currentTask.getRate();
    }

    @Override
    public void stopDownload() {
        running = false;
        // The queued handler message is not removed; a tick that is already pending sees running
        // false and returns.
        currentTask = null;
        // 停止所有任务
        stopOtherTasks();
    }

    @Override
    public void startDownload() {
        running = true;
        // With an empty queue the error is reported synchronously and no tick is scheduled.
        recordStartTime();
        // 任务列表为空
        if (pendingSources == null || pendingSources.isEmpty()){
            // 返回错误
            notifyError("没有播放源");
            return;
        }
        // 取第一个任务启动即可
        LiveChannelSource source = pendingSources.remove(0);
        startTask(source);
        scheduleTick();
    }

    public long getElapsed() {
        return SystemClock.elapsedRealtime() - getStartTime();
    }

    private void startTask(LiveChannelSource source){
        // 已经停止了
        if (!running){
            Logger.info("MultiDownloadMode","no running");
            return;
        }
        StreamDownloader task = new StreamDownloader(source, getTimeShift());
        task.start();
        tasks.add(task);
    }

    @Override
    public void addSources(List<LiveChannelSource> sources) {
        // Appends rather than replaces, so repeated calls grow the queue, while setSources keeps
        // only the latest list.
        if (sources != null && !sources.isEmpty()){
            setSources(sources);
            pendingSources.addAll(sources);
        }
    }

    @Override
    public List<StreamDownloader> getTasks() {
        return tasks;
    }
}
