/*
 * Hosts a live-stream player inside a RelativeLayout, stacking a surface view, a BaseVideoView
 * fixed at 1920x1080 and a hidden exo player view, all handed to one lazily created
 * LiveMediaPlayer. setPlayUrl is the entry point: it resets tracking state, configures or restarts
 * the player, starts async preparation and arms a 500 ms polling handler, and onPrepared then
 * starts playback. The player's info callbacks update the buffering flag, the last info code and a
 * 30 s window of buffering starts, which the polling handler reads through checkStartTimeout. When
 * start-up takes too long, a buffer stalls or buffering repeats too often, the listener gets
 * onRetry(3); release and onDetachedFromWindow tear the player down.
 */
package com.quavinia.galaxy.hepler;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavinia.base.bean.EduEpg;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.callback.OnVideoSizeChangedListener;
import com.quavinia.base.download.StreamDownloader;
import com.quavinia.base.manager.EduManager;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.TvBusManager;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.StallDetector;
import com.quavinia.base.widget.TvExoPlayerView;
import com.quavinia.base.widget.TvSurfaceView;
import com.quavinia.galaxy.widget.LiveMediaPlayer;
import com.pptv.ottplayer.base.BaseVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoView extends RelativeLayout implements com.quavinia.base.callback.OnErrorListener, OnVideoSizeChangedListener,
        com.quavinia.base.callback.OnCompletionListener, com.quavinia.base.callback.OnInfoListener, com.quavinia.base.callback.OnPreparedListener, SurfaceHolder.Callback {

    /**
     * Recreated by initSurface; its holder reaches the player in setPlayUrl and in the surface
     * callbacks.
     */
    private TvSurfaceView surfaceView;
    private TvExoPlayerView exoPlayerView;
    private SurfaceHolder surfaceHolder;
    /**
     * Created on the first setPlayUrl and nulled by release or detach; most public methods do
     * nothing while it is null.
     */
    private LiveMediaPlayer mediaPlayer = null;
    /**
     * Last size from onVideoSizeChanged or surfaceChanged, reapplied by updateLayoutRatio.
     */
    private int videoWidth, videoHeight;
    private BaseVideoView baseVideoView;
    private PlayerListener listener;
    private String playUrl;

    // 用于判断当前是否正在缓冲
    private boolean buffering = false;

    /**
     * Created in init, reset each time a source is set, and queried on every poll with the last
     * info code.
     */
    private StallDetector bufferTracker;
    /**
     * Set only after prepareAsync succeeds; while false the poll loop keeps rescheduling itself
     * without running any checks. Cleared by resetState.
     */
    private boolean sourceReady = false;
    private Handler handler;

    /**
     * Last rendering-start, buffering-start or buffering-end code seen in onInfo; -1 until one
     * arrives.
     */
    private int lastInfoWhat = -1;

    /**
     * Drives the 500 ms poll loop on message 1, holding the view through a WeakReference so queued
     * messages do not keep it reachable.
     */
    static class PlayHandler extends Handler {
        private final WeakReference<VideoView> videoRef;

        public PlayHandler(VideoView videoView) {
            this.videoRef = new WeakReference<>(videoView);
        }


        @Override
        public void handleMessage(Message msg) {

            if (videoRef.get() == null) {
                return;
            }
            // This branch re-sends message 1 whatever msg.what was, so the loop stays alive until
            // a source is ready.
            if (!videoRef.get().sourceReady) {// 播放源未更新，延时500ms
                removeMessages(1);
                sendEmptyMessageDelayed(1, 500);
                return;
            }
            // Removing before re-sending keeps at most one message 1 pending, so the loop never
            // multiplies.
            if (msg.what == 1) {
                videoRef.get().checkStartTimeout();
                removeMessages(1);
                sendEmptyMessageDelayed(1, 500);
            }

        }
    }

    /**
     * Timestamps of recent buffering starts, pruned to the last 30 s.
     */
    private List<Long> bufferStartTimes = new ArrayList<>();

    /**
     * Wall-clock time of the last setDataSource; 0 means no start is being timed, which turns the
     * start timeout off.
     */
    private long playStartTime = 0;

    private EduEpg eduEpg = null;


    /**
     * Records a buffering start and drops entries older than 30000 ms; the index steps back after
     * each removal so the element shifted into that slot is not skipped. Example: ten starts one
     * second apart all fall within 30 s, size reaches 10 and retry type 3 is requested; every
     * further start while the count stays at 10 or more requests it again.
     */
    private void checkBufferFrequency() {
        bufferStartTimes.add(System.currentTimeMillis());
        long curTime = System.currentTimeMillis();
        for (int i = 0; i < bufferStartTimes.size(); i++) {
            if (curTime - bufferStartTimes.get(i) > 30000) {
                bufferStartTimes.remove(i);
                i--;
            }
        }
        if (bufferStartTimes.size() >= 10) {
            if (listener != null) {
                Logger.info("VideoView", "换源 时间内：" + 30000 + "  出现缓冲:" + bufferStartTimes.size());
                listener.onRetry(3);
            }
        }
    }

    /**
     * True after a source is set or resume; false after pause or resetState. Gates listener
     * callbacks and timeout retries.
     */
    private boolean playRequested = false; // 标志是否手动暂停播放

    public VideoView(Context context) {
        this(context, null);
    }

    /**
     * Passed to the player on each setPlayUrl; its edu source and isZalneRa() also change how
     * sources and timeouts are handled.
     */
    private LiveChannel liveChannel;

    /**
     * 判断播放启动是否超时及缓冲是否卡住
     **/
    private void checkStartTimeout() {
        // Channels for which isZalneRa() returns true are never checked for timeouts.
        if (liveChannel != null && liveChannel.isZalneRa()) {
            return;
        }
        // Default limit comes from StallDetector.timeoutMs; a player reporting isIjkPlayer gets
        // 6000 ms instead.
        long timeout = StallDetector.timeoutMs;
        if (mediaPlayer != null && mediaPlayer.isIjkPlayer()) {
            timeout = 6000;
        }
        // Start timeout needs playback requested, a player that is not playing, and more than the
        // limit since setDataSource. Example: with 6000 ms, a source set at t=0 and still not
        // playing at the poll at t=6500 triggers retry type 3 and returns before the stall check.
        if (mediaPlayer != null && playRequested && !mediaPlayer.isPlaying()) {
            if (playStartTime != 0 && System.currentTimeMillis() - playStartTime > timeout) {
                listener.onRetry(3);
                ErrorLogManager.getInstance().logException("设置源后5s内未进行播放");
                Logger.info("VideoView", "设置源后5s内未进行播放");
                return;
            }
        }

        // Stall detection is delegated to bufferTracker with the last info code; a retry fires
        // only while playback is requested.
        if (bufferTracker.checkStall(lastInfoWhat)) {
            if (playRequested) {

                if (listener != null && playRequested) {
                    Logger.info("VideoView", "701 5s内未重新启动播放");
                    ErrorLogManager.getInstance().logException("701 5s内未重新启动播放");
                    listener.onRetry(3);
                }
            }
        }
    }

    /**
     * BaseVideoView gets a fixed 1920x1080 pixel layout instead of matching the parent.
     */
    private void initVideoView() {
        baseVideoView = new BaseVideoView(getContext());

        LayoutParams layoutParams = new LayoutParams(1920, 1080);
        this.addView(baseVideoView, layoutParams);
    }

    public boolean isBuffering() {
        return buffering;
    }

    /**
     * Clearing playRequested keeps the poll loop from treating the paused player as a failed start
     * and suppresses listener callbacks.
     */
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        playRequested = false;
        mediaPlayer.pause();
    }

    /**
     * Stops the external playback helpers as well as the local player; if stop, release or reset
     * throws, the exception is printed and mediaPlayer stays set.
     */
    public void release() {
        playStartTime = 0;
        eduEpg = null;
        TvBusManager.getInstance().stopPlayback();
        OttPlayerHelper.getInstance().stopPlayer();
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer.reset();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removing message 1 ends the poll loop until the next setPlayUrl arms it again.
        handler.removeMessages(1);
        clearPlayUrl();
    }

    /**
     * Added hidden at full size; this class never changes its visibility, only its layout ratio.
     */
    public void initExoPlayer() {
        exoPlayerView = new TvExoPlayerView(getContext());
        exoPlayerView.setVisibility(View.GONE);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(exoPlayerView, layoutParams);
    }

    /**
     * A previous surface is first unregistered and removed, so callbacks from the discarded
     * surface no longer reach this view. Called from init and from setPlayUrl for device models
     * listed in server config.
     */
    public void initSurface() {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            removeView(surfaceView);
            surfaceView = null;
        }
        surfaceView = new TvSurfaceView(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(surfaceView, layoutParams);
        surfaceHolder = surfaceView.getHolder();
        // setType is ignored on Android 3.0 and later, where the type is set automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
    }

    /**
     * Returns the tracker's count, or 0 if it does not exist yet.
     */
    public int getBufferTime() {
        if (bufferTracker == null) {
            return 0;
        }
        return bufferTracker.getCount();
    }

    /**
     * Returns -1 when no player exists or the call throws.
     */
    public int getCurrentPosition() {
        if (null != mediaPlayer) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when no player exists or the call throws; the exception is printed.
     */
    public int getDuration() {
        try {
            if (null != mediaPlayer) {
                return mediaPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }

    /**
     * Also clears buffering, so isBuffering reports false until the next buffering-start info.
     */
    public void resume() {
        if (mediaPlayer == null) {
            return;
        }
        playRequested = true;
        buffering = false;
        mediaPlayer.start();
    }

    /**
     * Marks playback as requested without touching the player; setPlayUrl calls it once a source
     * is prepared.
     */
    public void allowPlayback() {
        playRequested = true;
    }

    /**
     * Zeroing playStartTime turns the start timeout off, while playRequested keeps its value.
     */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();

        playStartTime = 0;
    }

    /**
     * Afterwards the poll loop only reschedules itself and listener callbacks stay suppressed
     * until the next setPlayUrl.
     */
    public void resetState() {
        sourceReady = false;
        playRequested = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TvBusManager.getInstance().release();
        OttPlayerHelper.getInstance().stopPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Resumes PlaybackTimer, as a buffering start does, reports to the listener only while
     * playback is requested, and returns false.
     */
    @Override
    public boolean onError(int what, int extra) {
        Logger.debug("VideoView", "VideoView onError:  what:" + what + "  extra:" + extra);
        ErrorLogManager.getInstance().logException("播放器异常 what:" + what + "  extra:" + extra);
        PlaybackTimer.getInstance().resume();
        if (listener != null && playRequested) {
            listener.onPlayerError(what, extra);
        }
        return false;
    }

    /**
     * Every info code goes to the listener while playback is requested; only the three framework
     * rendering and buffering codes change local state.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        Logger.debug("VideoView", "VideoView onInfo:   what: " + what + "  extra: " + extra);
        if (listener != null && playRequested) {
            listener.onPlayerInfo(what);
        }

        // First frame or buffering end clears buffering, pauses PlaybackTimer and becomes
        // lastInfoWhat for the stall check.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            ErrorLogManager.getInstance().logException("播放器信息  what:" + what);
            lastInfoWhat = what;
            // 首帧或缓冲结束，停止缓冲
            buffering = false;
            PlaybackTimer.getInstance().pause();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            ErrorLogManager.getInstance().logException("播放器信息  what:" + what);
            lastInfoWhat = what;
            checkBufferFrequency();
            buffering = true;
            PlaybackTimer.getInstance().resume();
        }
        return false;
    }

    /**
     * Completion triggers nothing here.
     */
    @Override
    public void onCompletion() {
    }

    /**
     * Starts playback as soon as the async preparation begun in setPlayUrl finishes.
     */
    @Override
    public void onPrepared() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * The ratio is applied to both views only when the surface view exists.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        Logger.debug("VideoView", "width:" + width + "  height:" + height);
        videoWidth = width;
        videoHeight = height;
        if (surfaceView != null) {
            surfaceView.setLayoutRatio(width, height);
            exoPlayerView.setLayoutRatio(videoWidth, videoHeight);
        }


    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void clearPlayUrl() {
        this.playUrl = null;
    }

    /**
     * For a channel with an edu source, when the saved epg matches EduManager's current epg, the
     * offset is nonzero and a player exists, the source is reused by seeking and the method
     * returns early; otherwise the current epg is saved and a full source switch follows.
     */
    public void setPlayUrl(String playUrl, StreamDownloader streamDownloader) {

        if (liveChannel != null && liveChannel.hasEduSource()) {
            if (eduEpg != null && EduManager.getInstance().getOffset() != 0 && eduEpg.isEquObj(EduManager.getInstance().getCurrentEpg()) && mediaPlayer != null) {
                Logger.info("test_edu", "复用源");
                mediaPlayer.seekToEduPos();
                eduEpg = EduManager.getInstance().getCurrentEpg();
                return;
            }
            Logger.info("test_edu", "换源");
        }
        eduEpg = EduManager.getInstance().getCurrentEpg();

        // Cancelling the poll loop and clearing buffer history first stops checks for the previous
        // source from firing during the switch.
        handler.removeMessages(1);
        bufferStartTimes.clear();
        clearPlayUrl();
        this.playUrl = playUrl;

        // The first call creates the player and registers this view as every listener; later calls
        // restart the existing player with the start timer zeroed.
        if (mediaPlayer == null) {
            mediaPlayer = new LiveMediaPlayer(getContext());
            mediaPlayer.setSurfaceView(surfaceView);
            mediaPlayer.setBaseVideoView(baseVideoView);
            mediaPlayer.setTvExoPlayerView(exoPlayerView);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        } else {
            try {
                playStartTime = 0;
                mediaPlayer.restartPlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The device model is matched as a substring of the configured string; matching
            // devices get a new surface on every source change.
            String model = ServerConfigManager.getInstance().getChangeSurfaceModel();
            if (model.contains(HWInfoHelper.getInstance().getModel())) {
                initSurface();
            }
            mediaPlayer.setLiveChannel(liveChannel);
            mediaPlayer.setSurfaceHolder(surfaceHolder);
            // The timer starts before setDataSource, so the start timeout also covers preparation.
            playStartTime = System.currentTimeMillis();
            // Without a downloader, type 1 and empty headers are passed.
            mediaPlayer.setDataSource(this.playUrl,
                    streamDownloader == null ? 1 : streamDownloader.getType(),
                    streamDownloader == null ? new HashMap<String, String>() : streamDownloader.getHeaders());
            mediaPlayer.prepareAsync();
            // Only after prepareAsync succeeds is the source marked ready, the stall tracker reset
            // and the poll armed 500 ms out.
            sourceReady = true;
            bufferTracker.reset();
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 500);
            allowPlayback();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        // allowPlayback has just set playRequested, so on success onSourceSet fires whenever a
        // listener is set.
        if (listener != null && playRequested) {
            listener.onSourceSet();
        }
    }

    public void setLiveChannel(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    /**
     * Stores the surface size into videoWidth and videoHeight, so a later updateLayoutRatio uses
     * it; the holder is kept for the next setPlayUrl.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("VideoView", "surfaceChanged");
        videoWidth = width;
        videoHeight = height;

        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setSurfaceHolder(holder);
        }
    }

    /**
     * The translucent format is set inside a try so a failure there does not break surface
     * creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("VideoView", "surfaceCreated:" + holder);
        if (mediaPlayer != null) {
            mediaPlayer.setSurfaceHolder(holder);
        }
        try {
            holder.setFormat(PixelFormat.TRANSLUCENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only logs; the player keeps the holder it was last given.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("VideoView", "surfaceDestroyed");
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so init runs once per instance.
     */
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * In this class onRetry is always called with 3.
     */
    public interface PlayerListener {
        void onSourceSet();

        void onPlayerError(int what, int extra);

        void onRetry(int type);

        void onPlayerInfo(int what);
    }

    /**
     * The surface is added first; later RelativeLayout children draw over earlier ones, so
     * BaseVideoView and the exo view sit above it. The handler is created last, after the tracker
     * it polls.
     */
    private void init(Context context) {
        bufferTracker = new StallDetector();
        initSurface();
        initVideoView();
        initExoPlayer();
        handler = new PlayHandler(this);
    }

    /**
     * Reapplies the stored size to both views and requests a layout pass; does nothing without a
     * surface view.
     */
    public void updateLayoutRatio() {
        if (surfaceView != null) {
            surfaceView.setLayoutRatio(videoWidth, videoHeight);
            exoPlayerView.setLayoutRatio(videoWidth, videoHeight);
            requestLayout();
        }
    }
}
