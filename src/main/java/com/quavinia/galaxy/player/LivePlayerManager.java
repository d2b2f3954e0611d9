/*
 * Drives live, time-shift and playback streams for one video view: it picks a download mode for
 * the current channel's ordered sources, starts it, and hands the URL the mode reports back to the
 * view. Channel, source, time-shift and playback requests arrive as main-thread EventBus events or
 * direct calls and lead into switchPlayer, which tears down the old mode, resets shared managers
 * and starts the next one; download and player failures call back into it. The fields sources,
 * currentChannel, player and playMode are shared across these paths, and setVideoView must come
 * before any switch since switchPlayer uses the view directly. Open, close, play, buffer and error
 * records are queued through the report helpers, while a self-repeating handler refreshes the
 * debug panel.
 */
package com.quavinia.galaxy.player;

import android.media.MediaPlayer;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quavinia.base.download.DownloadListener;
import com.quavinia.base.download.DownloadMode;
import com.quavinia.base.download.DownloadModeChooser;
import com.quavinia.base.download.MultiDownloadMode;
import com.quavinia.base.download.SingleDownloadMode;
import com.quavinia.base.download.StreamDownloader;
import com.quavinia.base.bean.DebugDownloadInfo;
import com.quavinia.base.bean.DebugInfo;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.bean.ReportPlayData;
import com.quavinia.base.event.ChannelSwitchEvent;
import com.quavinia.base.event.EduEpgEvent;
import com.quavinia.base.event.ModifyFirstSourceEvent;
import com.quavinia.base.event.NextChannelEvent;
import com.quavinia.base.event.PlayBufferStartEvent;
import com.quavinia.base.event.PlaySourceEvent;
import com.quavinia.base.event.PlaySourceSelectEvent;
import com.quavinia.base.event.PlayStartEvent;
import com.quavinia.base.event.PlayStopEvent;
import com.quavinia.base.event.PlayVideoEvent;
import com.quavinia.base.event.PlaybackEvent;
import com.quavinia.base.event.StartDownloadEvent;
import com.quavinia.base.event.TimeShiftEvent;
import com.quavinia.base.event.UpdateSourceEvent;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.LiveSourceSorter;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.base.util.WeakHandler;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ChannelSkipManager;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.EduManager;
import com.quavinia.base.manager.FirstChannelManager;
import com.quavinia.base.manager.LivePlaylistManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.manager.ShopLiveManager;
import com.quavinia.base.manager.TvBusManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.galaxy.hepler.VideoView;
import com.quavinia.galaxy.widget.ModeDebugView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播播放逻辑
 */

public class LivePlayerManager implements VideoView.PlayerListener, DownloadListener {

    //调试信息面板
    private ModeDebugView debugView;

    /**
     * Set to wall-clock millis on every switchPlayer and sent with every report record, so records
     * from one attempt share this key.
     */
    private long sessionStartTime = 0; // 播放会话开始时间（切台时更新）

    /**
     * Elapsed-realtime of the last counted channel change, time-shift or playback start; channel
     * reports send the gap since it.
     */
    private long lastSwitchTime = 0; //上次换台时间
    /**
     * Zero until onSuccess starts a source and cleared by every switchPlayer; while zero, the
     * debug panel shows zero elapsed duration.
     */
    private long sourceStartTime = 0; //源的开始播放时间.
    private long playStartTime; //开始播放时间
    /**
     * Start point for the time-to-play value in play events: a play event 1800 ms after
     * switchPlayer ran reports 1800.
     */
    private long switchStartTime = 0; // 切源/切台开始时间（用于计算切换耗时）

    /**
     * Set only by onPlayChannelEvent, onTimeShiftEvent and startPlayback; modes 1 and 2 suppress
     * PlayStartEvent in switchPlayer and make isPlayingState return true.
     */
    private int playMode = 0; //播放模式: 0直播， 1时移， 2回看

    private PlaybackTimer playbackController;

    /**
     * After a switch this refers to the same mode as player; the next switchPlayer uses it to
     * report a close and stop that download.
     */
    private DownloadMode previousPlayer; //上一个播放器
    private DownloadMode player; //当前播放源
    private VideoView videoView; //播放控件
    /**
     * Set once any sub-download's max progress passes 30, after which the per-download debug list
     * stops updating until switchPlayer clears it.
     */
    private boolean downloadSlow = false; //是否下载速率太慢

    private int retryCount; // 当前源播放重试次数（切源时重置）

    private List<LiveChannelSource> sources = new ArrayList<>(); //当前播放源列表
    private LiveChannel currentChannel;

    private int debugMessageWhat = 1;
    private int debugIntervalMs = 200;

    /**
     * The message re-posts itself every 200 ms whether or not the panel is shown. The loop started
     * in the constructor therefore keeps running until release(), and only the panel update depends
     * on visibility.
     */
    private WeakHandler debugHandler = new WeakHandler<LivePlayerManager>(this) {
        @Override
        public void onMessage(LivePlayerManager manager, Message msg) {
            if (msg.what == debugMessageWhat) {
                if (debugView != null && debugView.isShown()) {
                    //如果开了debug模式，则每间隔一段时间触发一下
                    updateDebugInfo();
                }
            }
            //无论是否Shown， 都需要触发该消息
            debugHandler.sendEmptyMessageDelayed(debugMessageWhat, debugIntervalMs);
        }
    };

    //模式选择器
    private DownloadModeChooser modeChooser = new DownloadModeChooser();

    /**
     * Starts the local server and the debug loop; release is the shown method that stops both.
     */
    public LivePlayerManager() {
        //启动本地服务
        ServerManager.getInstance().startServer();
        playbackController = PlaybackTimer.getInstance();
        debugHandler.sendEmptyMessageDelayed(debugMessageWhat, debugIntervalMs);
    }

    /**
     * Elapsed and remaining values both come from the view's current position: remaining is the
     * mode's progress minus that position, so progress 9000 at position 6000 gives 3000.
     * Exceptions are printed and swallowed, so the handler still re-posts its next message.
     */
    private void updateDebugInfo() {
        try {
            if (debugView != null && debugView.isShown()) {
                if (player == null) {
                    return;
                }
                DebugInfo debugInfo = new DebugInfo();
                //直播or时移
                debugInfo.setPlayMode(player instanceof MultiDownloadMode ? "multi" : "single");
                long allDuration = videoView != null ? videoView.getCurrentPosition() : 0;
                long allRestDuration = videoView != null ? videoView.getCurrentPosition() : 0;
                debugInfo.setAllDuration(sourceStartTime == 0 ? 0 : allDuration);
                debugInfo.setRestDuration(player != null ? player.getProgress() - allRestDuration : 0);
                //下载速率
                debugInfo.setDowloadRate(player.getSpeed());
                //播放器缓冲
                debugInfo.setPlayBuffer(videoView != null ? videoView.getBufferTime() : 0);
                debugView.updateDebugInfo(debugInfo);

                if (downloadSlow) {
                    return;
                }

                //多源下载进度
                List<StreamDownloader> subs = player.getTasks();
                if (subs == null || subs.isEmpty()) {
                    return;
                }
                int maxProgress = 0;
                List<DebugDownloadInfo> dinfos = new ArrayList<>();
                for (StreamDownloader downloader : subs) {
                    DebugDownloadInfo info = new DebugDownloadInfo();
                    info.setUrl(downloader.getRealPlayUrl());
                    info.setProgress(downloader.getMaxProgress());
                    dinfos.add(info);
                    if (maxProgress < downloader.getMaxProgress()) {
                        maxProgress = downloader.getMaxProgress();
                    }
                }
                if (maxProgress > 30) {
                    downloadSlow = true;
                }
                debugView.updateDownloadList(dinfos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayerInfo(int what) {
        // retryCount counts buffering starts on the current source and is reset in switchPlayer.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { // 缓冲开始
            retryCount++;
            reportBufferEvent(); // 上报缓冲事件
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { // 缓冲结束（已播放）
            // The end of buffering is recorded as a play event for the current task's URL.
            if (player != null) reportPlayEvent(player.getCurrentTask().getRealPlayUrl()); // 上报播放事件
        }
    }

    @Override
    public void onPlayerError(int what, int extra) {
        // Errors with what code -38 are ignored entirely: no report and no source switch.
        if (what == -38) {
            return;
        }

        if (player != null && player.getCurrentTask() != null) {
            reportErrorEvent("播放器错误", player.getCurrentTask().getRealPlayUrl(), -1,
                    "what:" + what + "  extra:" + extra, TimeUtil.currentTime());
        }
        // Any other error is recorded against the current task's URL, then switches with reason 4,
        // which the close report names a player error.
        switchPlayer(4);
    }

    @Override
    public void onRetry(int retry) {
        // A stalled picture is recorded, announced as a buffering start, and handled as a switch
        // with reason 3, which the close report names a buffering timeout.
        if (player != null && player.getCurrentTask() != null) {
            reportErrorEvent("画面静止", player.getCurrentTask().getRealPlayUrl(), -1, "", TimeUtil.currentTime());
        }
        EventBus.getDefault().post(new PlayBufferStartEvent());
        switchPlayer(3);
    }

    @Override
    public void onSuccess(LiveChannelSource source, String url) {
        // Looks up the started source by URL in sources without breaking, so with duplicate URLs
        // the last match wins; an unmatched URL leaves -1, giving chooser index -1 and displayed
        // position 0.
        int position = -1;
        int size = sources.size();
        for (int i = 0; i < size; i++) {
            LiveChannelSource entry = sources.get(i);
            if (source.getUrl().equals(entry.getUrl())) {
                position = i;
            }
        }
        if (!TextUtils.isEmpty(source.getUrl()) && !source.getUrl().contains("mytv://")) {
            TvBusManager.getInstance().stopPlayback();
        }

        sourceStartTime = SystemClock.elapsedRealtime();

        updateDebugChannel(currentChannel, position + 1, sources.size());
        updateDebugSource(player);
        modeChooser.setSourceIndex(position);
        ChannelManager.getInstance().setSelectedNumber(position);
        reportPlayEvent(source.getRealPlayUrl()); // 上报播放事件
        // The URL played is the one from the callback, handed to the view together with the
        // current task of player.
        playUrl(url, player.getCurrentTask());
        FirstChannelManager.getInstance().setFirstChannel(currentChannel); //更新启动频道
        EventBus.getDefault().post(new PlaySourceSelectEvent(position + 1, sources.size()));
    }


    /**
     * 下载失败时切源
     */
    @Override
    public void onError(String error) {
        // Channels with an edu source ignore download errors and keep the current mode; others
        // switch with reason 2, closed as a Muti or Single timeout by the old mode's type.
        if (currentChannel != null && currentChannel.hasEduSource()) {
            //点播源失败，不影响播放状态
            return;
        }
        Logger.info("LivePlayerManager", "下载失败: " + error);
        switchPlayer(2);
    }

    /**
     * 上报错误事件
     */
    @Override
    public void onStatus(String msg, int errorCode, String url, String detail) {
        // Records only while a mode with a current task exists, but the URL recorded is the one
        // passed in.
        if (player != null && player.getCurrentTask() != null) {
            reportErrorEvent(msg, url, errorCode, detail, TimeUtil.currentTime());
        }
    }

    @Override
    public void onSourceSet() {
    }

    /**
     * 注册该事件.
     */
    public void register() {
        EventBus.getDefault().register(this);
    }

    /**
     * 注销该事件.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 切台事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayChannelEvent(ChannelSwitchEvent event) {
        LiveChannel channel = event.getLiveChannel();

        if (channel == null) {
            //无效的频道
            return;
        }

        ErrorLogManager.getInstance().logException("换台事件， 来源:" + event.getFrom());

        // Old channel details are captured before currentChannel is replaced, so one report pairs
        // the old and new channel.
        String oldName = currentChannel != null ? currentChannel.getName() : "";
        int oldNumber = currentChannel != null ? currentChannel.getNumber() : -1;
        String oldBelongNewsgroup = currentChannel != null ? currentChannel.getParentClazzName() : "";
        String oldChannelNumberStr = currentChannel != null ? currentChannel.getLabel() : "";

        // Sources 107 and 108 skip the report and leave lastSwitchTime alone, so the next report's
        // gap also spans those changes.
        if (event.getFrom() != 107 && event.getFrom() != 108) {
            // 记录播放频道/换台更新时间
            UMHelper.reportPlayChannel(event.getFrom(),
                    channel.getName(),
                    channel.getNumber(),
                    channel.getParentClazzName(),
                    oldName,
                    oldNumber,
                    oldBelongNewsgroup,
                    SystemClock.elapsedRealtime() - lastSwitchTime,
                    channel.getLabel(), oldChannelNumberStr);
            lastSwitchTime = SystemClock.elapsedRealtime();
        }

        currentChannel = channel;
        videoView.setLiveChannel(currentChannel);

        sources = LiveSourceSorter.sortByStrategy(currentChannel, currentChannel.getStreams());

        // An empty source list jumps to the next channel before switchPlayer, so the old mode
        // keeps running while currentChannel already points at the new channel.
        if (sources.isEmpty()) {
            ErrorLogManager.getInstance().logException("没有源跳台");
            // 抛出自动跳转下一台事件
            EventBus.getDefault().post(new NextChannelEvent());
            return;
        }

        // The chooser is prepared and the timer reset before switchPlayer reads them through
        // chooseMode and getPlayedTime; reason 0 is reported as app start on the first open and as
        // channel change afterwards.
        modeChooser.prepare(currentChannel, sources);
        playMode = 0;
        playbackController.reset(); // 切台重置同步基准
        switchPlayer(0);
        updateDebugChannel(currentChannel, 0, sources.size());

        EventBus.getDefault().post(new PlaySourceSelectEvent(0, sources.size()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayStopEvent(PlayStopEvent event) {
        // Reports leaving the current channel with source 101 and no new channel, then stops the
        // shop stream and both download modes; the view itself is left as is.
        String oldName = currentChannel != null ? currentChannel.getName() : "";
        int oldNumber = currentChannel != null ? currentChannel.getNumber() : -1;
        String oldBelongNewsgroup = currentChannel != null ? currentChannel.getParentClazzName() : "";
        String oldChannelNumberStr = currentChannel != null ? currentChannel.getLabel() : "";
        // 记录播放频道/换台更新时间
        UMHelper.reportPlayChannel(101,
                oldName,
                oldNumber,
                oldBelongNewsgroup,
                "",
                -1,
                "",
                SystemClock.elapsedRealtime() - lastSwitchTime,
                oldChannelNumberStr, "");
        ShopLiveManager.getInstance().stop();
        stopPlayers();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEduEpgEvent(EduEpgEvent event) {
        if (videoView != null) {
            videoView.stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaySourceEvent(PlaySourceEvent event) {
        if (event == null) {
            return;
        }

        int sourceIndex = event.getPositon();
        // Out-of-range indexes are ignored; a valid one is set before switching with reason 9,
        // closed as a source change.
        if (sourceIndex < 0 || sourceIndex >= sources.size()) {
            return;
        }

        modeChooser.setSourceIndex(sourceIndex);
        switchPlayer(9);
    }

    /**
     * 切源
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModifyFirstSourceEvent(ModifyFirstSourceEvent event) {
        try {
            // Re-sorts sources but keeps the same stream selected: the current source is taken by
            // index before sorting and found again by URL afterwards, defaulting to 0. If it moves
            // from index 2 to 0, the chooser index becomes 0 and the posted position 1. The
            // running mode is not restarted, and any exception is printed and dropped.
            LiveChannelSource currentSource = sources.get(modeChooser.getSourceIndex());
            //重新排序
            sources = LiveSourceSorter.sortByStrategy(currentChannel, currentChannel.getStreams());
            if (currentSource != null) {
                int size = sources.size();
                int select = 0;
                for (int i = 0; i < size; i++) {
                    LiveChannelSource s = sources.get(i);
                    if (s != null && !TextUtils.isEmpty(s.getUrl())
                            && s.getUrl().equals(currentSource.getUrl())) {
                        //找到之前的源了
                        select = i;
                        break;
                    }
                }
                modeChooser.prepare(currentChannel, sources);
                modeChooser.setSourceIndex(select);
                EventBus.getDefault().post(new UpdateSourceEvent(sources, select + 1, sources.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeShiftEvent(TimeShiftEvent event) {
        // Sources are filtered rather than sorted, the timer takes the event time as its base, and
        // reason 7 both skips PlayStartEvent and stays on this channel when no mode can be chosen.
        playMode = 1; // 时移播放
        lastSwitchTime = SystemClock.elapsedRealtime();
        playbackController.reset(); // 重置缓存
        playbackController.setBaseTime(event.getTime()); // 设置时移起点
        sources = LiveSourceSorter.filterByPrefix(currentChannel, currentChannel.getStreams());
        modeChooser.prepare(currentChannel, sources);
        switchPlayer(7);
        updateDebugChannel(currentChannel, 0, sources.size());
        EventBus.getDefault().post(new PlaySourceSelectEvent(0, sources.size()));
    }

    /**
     * 选择格式化后的源链接，开始下载.
     */
    private void switchPlayer(int what) {
        EduManager.getInstance().reset();
        retryCount = 0; // 换源/切台重置重试计数
        boolean isFirst = true;
        // previousPlayer is null only on the first open or after stopPlayers, which is what
        // isFirst records. Its listener is removed before stopping, so later callbacks from the
        // old mode do not reach this object.
        if (previousPlayer != null) {
            reportCloseEvent(what); // 上报关闭事件
            isFirst = false;
            previousPlayer.setListener(null);
            previousPlayer.stopDownload();
            previousPlayer = null;
        }
        sessionStartTime = System.currentTimeMillis(); // 每次切源/切台更新会话时间
        switchStartTime = SystemClock.elapsedRealtime(); // 记录播放器重置耗时起点

        // Shop stream, playlist and server managers are reset on every switch, before the new mode
        // is chosen.
        ShopLiveManager.getInstance().stop();
        LivePlaylistManager.getInstance().reset();
        ServerManager.getInstance().initManagers();

        sourceStartTime = 0L;
        downloadSlow = false;
        videoView.resetState(); //重置播放器状态
        //更新频道的源列表.
        ChannelManager.getInstance().setChannelSources(sources);
        player = modeChooser.chooseMode(what);

        // With no mode left, channel and source failures post NextChannelEvent; time-shift (7) and
        // playback (8) just stop here on the same channel.
        if (player == null) {
            //不是时移或回看导致的失败， 则跳转到下一台
            if (8 != what && 7 != what) {
                //发布消息
                EventBus.getDefault().post(new NextChannelEvent());
            }
            return;
        }

        // A single-source channel in single mode gets a 15000 ms timeout.
        if (player instanceof SingleDownloadMode) {
            if (sources.size() == 1) {
                //调整超时时间
                player.setTimeout(15 * 1000);
            }
        }

        //没有频道跳转数据时才开始下载
        if (ChannelSkipManager.getInstance().findSkipData(currentChannel) == null) {
            player.setTimeShift(playbackController.getPlayedTime());
            player.setListener(this);
            player.startDownload();
        } else {
            videoView.stop();
        }

        // 上报打开事件
        previousPlayer = player;
        reportOpenEvent(isFirst, what, previousPlayer instanceof MultiDownloadMode, TimeUtil.currentTime());

        updateDebugChannel(currentChannel, modeChooser.getSourceIndex() + 1, modeChooser.getSourceCount());

        //同步模式获取偏移
        EduManager.getInstance().setOffset(playMode);

        // PlayStartEvent is posted only for live play; reason 7 or modes 1 and 2 skip it.
        if (what != 7 &&
                playMode != 1 && playMode != 2) {
            //如果是处于点播的模式， 则不需要抛出Start
            EventBus.getDefault().post(new PlayStartEvent(currentChannel));
        }

        EventBus.getDefault().post(new PlaySourceSelectEvent(modeChooser.getSourceIndex() + 1, modeChooser.getSourceCount()));
        EventBus.getDefault().post(new StartDownloadEvent()); //广播消息
    }

    /**
     * Makes this the view's listener; passing null only clears the field.
     */
    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
        if (this.videoView != null) {
            this.videoView.setListener(this);
        }
    }

    /**
     * 播放url.
     */
    private void playUrl(final String url, final StreamDownloader subStreamTask) {
        playStartTime = 0;
        videoView.setPlayUrl(url, subStreamTask);
        EventBus.getDefault().post(new PlayVideoEvent());
    }

    /**
     * False when there is no channel or it has no sources; otherwise the sorter checks the streams
     * against the configured time-shift source.
     */
    public boolean hasSources() {
        boolean isHas = false;
        if (currentChannel != null && currentChannel.getSourceSize() > 0) {
            isHas = LiveSourceSorter.hasPrefixSource(currentChannel, currentChannel.getStreams(), ServerConfigManager.getInstance().getTimeShiftSource());
        }
        return isHas;
    }

    /**
     * 判断当前是否处于时移或回看的正常播放状态（未在缓冲）.
     */
    public boolean isPlayingState() {
        if (videoView == null || videoView.isBuffering()) {
            return false;
        }

        if (playMode == 1 || playMode == 2) {
            return true;
        }

        return false;
    }

    /**
     * 播放回看
     */
    public void startPlayback(final PlaybackEvent event) {
        // Same flow as time-shift with mode 2 and reason 8, but currentChannel comes from the
        // event and the timer gets the start, current and end times with the programme entry.
        UMHelper.reportTimeBackAction(4);
        playMode = 2; // 回看模式
        currentChannel = event.getLiveChannel();
        lastSwitchTime = SystemClock.elapsedRealtime();
        playbackController.reset(); // 重置缓存
        playbackController.setPlayback(event.getStartTime(), event.getTime(), event.getEndTime(), event.getLiveChannel(), event.getLiveEpg());
        sources = LiveSourceSorter.filterByPrefix(currentChannel, currentChannel.getStreams());
        modeChooser.prepare(currentChannel, sources);
        switchPlayer(8); // 创建播放器
        updateDebugChannel(currentChannel, 0, sources.size());
        EventBus.getDefault().post(new PlaySourceSelectEvent(0, sources.size()));
    }

    //释放资源.
    public void release() {
        // Stops downloads, resets and drops the view and panel, ends the debug loop and stops the
        // local server; EventBus registration is left to unregister.
        stopPlayers();
        if (videoView != null) {
            videoView.resetState();
        }
        videoView = null;
        debugView = null;
        debugHandler.removeMessages(debugMessageWhat);
        ServerManager.getInstance().stopServer();
    }

    public void stop() {
        // Unlike release, keeps the view, server and debug loop, so a later switch can play again.
        stopPlayers();
        if (videoView != null) {
            videoView.stop();
            videoView.resetState();
        }
    }

    //停止所有播放器.
    public void stopPlayers() {
        // Clearing previousPlayer means the next switchPlayer treats its open as a first one, with
        // no close record.
        if (previousPlayer != null) {
            previousPlayer.setListener(null);
            previousPlayer.stopDownload();
            previousPlayer = null;
        }

        if (player != null) {
            player.setListener(null);
            player.stopDownload();
            player = null;
        }
    }

    public void reloadSource() {
        //重新加载当前源
        switchPlayer(111);
    }

    public void switchSource(int what) {
        switchPlayer(what);
    }

    public void pause() {
        playStartTime = 0;
        videoView.pause();
        PlaybackTimer.getInstance().resume();
    }

    public void resume() {
        playStartTime = SystemClock.elapsedRealtime();
        videoView.resume();
        PlaybackTimer.getInstance().pause();
    }

    public void setDebugView(ModeDebugView debugView) {
        this.debugView = debugView;
    }

    //更新DebugView的频道信息.
    private void updateDebugChannel(LiveChannel channel, int select, int total) {
        if (debugView != null && debugView.isShown()) {
            debugView.updateTitle(channel.getName(), select, total);
        }
    }

    //更新DebugView的源信息.
    private void updateDebugSource(DownloadMode player) {
        if (debugView != null && debugView.isShown()) {
            debugView.updateCostTime(player.getDuration());
        }
    }

    /**
     * 播放事件（无独立多源事件 — 多源和单源都用此事件）
     */
    private void reportPlayEvent(String url) {
        // The rate is divided by 1024 with integer division, so 150000 gives 146KB/s; the switch
        // delay is measured from switchStartTime.
        if (player != null && player.getCurrentTask() != null) {
            int cacheBuffer = player.getCurrentTask().getProgress();
            String speed = player.getCurrentTask().getRate() / 1024 + "KB/s";
            ErrorLogManager.getInstance().logException("选中源：" + url + "  速率:" + speed);
            PlayReportManager.getInstance().addPlayData(ReportPlayData.playEvent(
                    sessionStartTime,
                    currentChannel != null ? currentChannel.getName() : "",
                    cacheBuffer,
                    speed,
                    url,
                    SystemClock.elapsedRealtime() - switchStartTime,
                    TimeUtil.currentTime()));
        }
    }

    /**
     * 缓冲事件
     */
    private void reportBufferEvent() {
        if (player != null && player.getCurrentTask() != null && videoView != null) {
            // A rate under 50 after division is labelled a poor network, otherwise too little
            // downloaded; the cache value is the mode's progress minus the view position, sent
            // with this source's buffering count.
            int rate = player.getCurrentTask().getRate() / 1024;
            String bufferDesc = rate < 50 ? "网络差" : "下载量不足";
            int cacheR = player.getProgress() - videoView.getCurrentPosition();
            PlayReportManager.getInstance().addPlayData(ReportPlayData.bufferEvent(
                    sessionStartTime,
                    currentChannel != null ? currentChannel.getName() : "",
                    retryCount,
                    bufferDesc,
                    rate + "KB/s",
                    cacheR,
                    TimeUtil.currentTime()));
        }
    }

    /**
     * 关闭事件
     */
    private void reportCloseEvent(int what) {
        String reason;
        // Reason codes 1 and 5 to 9 give a source change, 2 a timeout named by mode type, 3 a
        // buffering timeout, 4 a player error, and 0 or any other code a channel change.
        switch (what) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                reason = "换源";
                break;
            case 2:
                // previousPlayer is still the old mode here, since switchPlayer reports the close
                // before clearing it.
                if (previousPlayer instanceof MultiDownloadMode) {
                    reason = "Muti超时";
                } else {
                    reason = "Single超时";
                }
                break;
            case 3:
                reason = "缓冲超时";
                break;
            case 4:
                reason = "播放器错误";
                break;
            default:
                reason = "换台";
                break;
        }
        PlayReportManager.getInstance().addPlayData(ReportPlayData.closeEvent(
                sessionStartTime,
                currentChannel != null ? currentChannel.getName() : "",
                reason,
                TimeUtil.currentTime()));
    }

    /**
     * 错误事件
     */
    private void reportErrorEvent(String msg, String url, int code, String detail, long when) {
        PlayReportManager.getInstance().addPlayData(ReportPlayData.errorEvent(
                sessionStartTime,
                currentChannel != null ? currentChannel.getName() : "",
                msg, url, code, detail, when));
    }

    /**
     * 打开事件
     */
    private void reportOpenEvent(boolean isFirst, int what, boolean multi, long when) {
        String reason;
        // Only reason 0 looks at isFirst: the first channel event gives app start, later ones
        // channel change; 7 and 8 give time-shift and playback, anything else a source change.
        if (what == 0 && isFirst) {
            reason = "启动应用";
        } else if (what == 0) {
            reason = "换台";
        } else if (what == 7) {
            reason = "时移";
        } else if (what == 8) {
            reason = "回看";
        } else {
            reason = "换源";
        }
        // Joins every non-null source URL of the chosen mode, each followed by a semicolon, so
        // sources a and b give a;b;.
        StringBuilder buffer = new StringBuilder();
        if (player != null && player.getSources() != null && !player.getSources().isEmpty()) {
            for (LiveChannelSource s : player.getSources()) {
                if (s == null) {
                    continue;
                }
                buffer.append(s.getUrl()).append(";");
            }
        }
        PlayReportManager.getInstance().addPlayData(ReportPlayData.openEvent(
                sessionStartTime,
                currentChannel != null ? currentChannel.getName() : "",
                reason,
                multi ? "Muti" : "Single",
                buffer.toString(),
                when));
    }
}
