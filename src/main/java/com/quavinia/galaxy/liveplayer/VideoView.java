/*
 * A layout that hosts a TvSurfaceView, a hidden TvExoPlayerView and a fixed-size BaseVideoView,
 * and drives one LivePlayer over them. setPlayUrl either reuses the current education-source
 * program or resets or creates the player, binds the surface holder and starts asynchronous
 * preparation; onPrepared then starts playback. Player callbacks update buffering state and log to
 * PlayLogManager and StallMonitor. They reach the PlayerListener only while mListenerEnabled is
 * set. A WeakVideoHandler repeats message 1 every 500 ms to run checkPlaybackTimeout, which, like
 * checkBufferFrequency, asks the listener to switch source with reason 3.
 */
package com.quavinia.galaxy.liveplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.quavinia.base.model.SourceInfo;
import com.quavinia.base.bean.EduEpg;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.callback.OnCompletionListener;
import com.quavinia.base.callback.OnErrorListener;
import com.quavinia.base.callback.OnInfoListener;
import com.quavinia.base.callback.OnPreparedListener;
import com.quavinia.base.callback.OnVideoSizeChangedListener;
import com.quavinia.base.util.BufferChecker;
import com.quavinia.base.util.DeviceUtil;
import com.quavinia.base.util.LogUtil;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.StallMonitor;
import com.quavinia.base.manager.PlaySessionManager;
import com.quavinia.base.manager.EduEpgManager;
import com.quavinia.base.manager.PlayLogManager;
import com.quavinia.base.widget.TvExoPlayerView;
import com.quavinia.base.widget.TvSurfaceView;
import com.quavinia.galaxy.manager.PlayTracker;
import com.pptv.ottplayer.base.BaseVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoView extends RelativeLayout implements SurfaceHolder.Callback, OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnVideoSizeChangedListener {

    /**
     * Sliding window for checkBufferFrequency: with the threshold below, ten buffering starts
     * within 30 s trigger a source switch. The list counts buffering starts, not errors.
     */
    private final int mErrorWindowMs = 30 * 1000;
    private final int mErrorThreshold = 10;
    private Context mContext;
    private TvSurfaceView mSurfaceView;
    private TvExoPlayerView mExoPlayerView;
    private BaseVideoView mBaseVideoView;
    private PlayerListener mListener;
    private com.quavinia.galaxy.widget.LivePlayer mPlayer = null;
    private int mVideoWidth;
    private int mVideoHeight;
    private Handler mHandler;
    private BufferChecker mBufferChecker;
    private boolean mBuffering = false;
    private boolean mStarted = false;
    /**
     * Stays -1 until the first buffering or render info, and is handed to BufferChecker.isTimeout
     * on each poll.
     */
    private int mLastInfoWhat = -1;
    /**
     * Gates both listener forwarding and the timeout checks. enableCallbacks and start set it;
     * pause and disableCallbacks clear it.
     */
    private boolean mListenerEnabled = false;
    private SurfaceHolder mSurfaceHolder;
    private String mPlayUrl;//播放地址
    private LiveChannel mLiveChannel;
    /**
     * Timestamps of buffering starts. checkBufferFrequency prunes entries older than the window,
     * and each new non-reused source clears the list.
     */
    private List<Long> mErrorTimes = new ArrayList<>();
    /**
     * Zero means no pending start, and checkPlaybackTimeout then skips its not-playing test. It is
     * set just before setDataSource and zeroed by reset, stop and releasePlayer.
     */
    private long mPlayStartTime = 0;
    /**
     * 教育源当前播放的节目信息
     */
    private EduEpg mEduEpg = null;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Children are added as surface view, then BaseVideoView, then Exo view, and ViewGroup draws
     * them in that order. The handler comes last, so no poll can run before the views exist.
     */
    private void init(Context context) {
        mContext = context;
        mBufferChecker = new BufferChecker();
        setupSurfaceView();
        setupBaseVideoView();
        setupPlayer();
        mHandler = new WeakVideoHandler(this);
    }

    public LiveChannel getLiveChannel() {
        return mLiveChannel;
    }

    public void setLiveChannel(LiveChannel mLiveChannel) {
        this.mLiveChannel = mLiveChannel;
    }

    /**
     * 创建视频播放渲染器
     */
    private void setupBaseVideoView() {
        mBaseVideoView = new BaseVideoView(getContext());
        // Fixed 1920x1080 pixels rather than matching the parent, unlike the other two views.
        LayoutParams layoutParams = new LayoutParams(1920, 1080);
        addView(mBaseVideoView, layoutParams);
    }

    /**
     * 创建视频播放渲染器
     */
    public void setupPlayer() {
        mExoPlayerView = new TvExoPlayerView(getContext());
        mExoPlayerView.setVisibility(GONE);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mExoPlayerView, layoutParams);
    }

    /**
     * 创建视频播放渲染器
     */
    public void setupSurfaceView() {
        // The callback is removed before the view goes away, so the old holder stops reaching
        // surfaceCreated and surfaceChanged here.
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
            removeView(mSurfaceView);
            mSurfaceView = null;
        }
        mSurfaceView = new TvSurfaceView(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSurfaceView, layoutParams);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(this);
    }

    /**
     * 设置播放url
     *
     * @param url
     */
    public void setPlayUrl(String url, SourceInfo sourceInfo) {
        //判断源是否可以复用
        if (mLiveChannel != null && mLiveChannel.hasEduSource()) {
            // Reuse needs all of these: an edu channel, a remembered program, a nonzero manager
            // state, the same current program, and an existing player. Reuse keeps the error
            // history, poll timer and start time untouched.
            if (mEduEpg != null && EduEpgManager.getInstance().getState() != 0 && mEduEpg.isEquObj(EduEpgManager.getInstance().getCurrentEpg()) && mPlayer != null) {
                LogUtil.info("test_edu", "复用源");
                mPlayer.reuseSource();
                mEduEpg = EduEpgManager.getInstance().getCurrentEpg();
                return;
            }
            LogUtil.info("test_edu", "换源");
        }
        mEduEpg = EduEpgManager.getInstance().getCurrentEpg();
        // From here a new source is set up: polling stops and buffering history is cleared, so old
        // stalls do not count against the new source.
        mHandler.removeMessages(1);
        mErrorTimes.clear();
        clearPlayUrl();
        mPlayUrl = url;
        // The first call creates the player and registers this view as every listener; later calls
        // only reset the existing player.
        if (null == mPlayer) {
            mPlayer = new com.quavinia.galaxy.widget.LivePlayer(getContext());
            mPlayer.setSurfaceView(mSurfaceView);
            mPlayer.setBaseVideoView(mBaseVideoView);
            mPlayer.setExoPlayerView(mExoPlayerView);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.setOnVideoSizeChangedListener(this);
        } else {
            try {
                // Clears the previous source's start time before reset, so a failing reset does
                // not leave the old value behind.
                mPlayStartTime = 0;
                mPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Device models listed in the server config get a fresh surface view per source.
            // setupSurfaceView replaces mSurfaceHolder, so setDisplay below uses the new holder.
            if (ServerConfigManager.getInstance().getSurfaceRecreateModels().contains(DeviceUtil.getInstance().getModel())) {
                setupSurfaceView();
            }
            mPlayer.setLiveChannel(mLiveChannel);
            mPlayer.setDisplay(mSurfaceHolder);
            // Recorded before setDataSource, so the playback timeout counts from the moment the
            // source is handed over.
            mPlayStartTime = System.currentTimeMillis();
            // Without sourceInfo, player type 1 and a null option are used.
            mPlayer.setDataSource(mPlayUrl, sourceInfo == null ? 1 : sourceInfo.getPlayerType(), sourceInfo == null ? null : sourceInfo.getPlayerOption());
            mPlayer.prepareAsync();

            // Reached only if nothing above threw. Polling then restarts 500 ms later and
            // callbacks are enabled for the new source.
            mStarted = true;
            mBufferChecker.reset();
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 500);
            enableCallbacks();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not the preparation block threw, as long as callbacks were already
        // enabled.
        if (null != mListener && mListenerEnabled) {
            mListener.onSourceReady();
        }
    }

    @Override
    public boolean onError(int what, int extra) {
        LogUtil.debug("VideoView", "VideoView onError:  what:" + what + "  extra:" + extra);
        PlayLogManager.getInstance().record("播放器异常 what:" + what + "  extra:" + extra);
        // A player error counts as the start of a stall. StallMonitor only sees it end on a later
        // buffering-end or render-start info.
        StallMonitor.getInstance().onStallStart();
        if (null != mListener && mListenerEnabled) {
            mListener.onPlayerError(what, extra);
        }
        return false;
    }

    public void enableCallbacks() {
        mListenerEnabled = true;
    }

    public void disableCallbacks() {
        // Clearing mStarted makes the handler keep rescheduling without running
        // checkPlaybackTimeout.
        mStarted = false;
        mListenerEnabled = false;
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onPrepared() {
        if (null != mPlayer) {
            mPlayer.start();
        }
    }

    @Override
    public boolean onInfo(int what, int extra) {
        LogUtil.debug("VideoView", "VideoView onInfo:   what: " + what + "  extra: " + extra);
        if (null != mListener && mListenerEnabled) {
            mListener.onPlayerInfo(what);
        }
        // 702: 缓冲结束，3: 开始渲染，701: 开始缓冲
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            PlayLogManager.getInstance().record("播放器信息  what:" + what);
            mLastInfoWhat = what;
            mBuffering = false;
            StallMonitor.getInstance().onStallEnd();

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            PlayLogManager.getInstance().record("播放器信息  what:" + what);
            mLastInfoWhat = what;
            // Runs before mBuffering is set, and its listener call is not gated by
            // mListenerEnabled.
            checkBufferFrequency();
            mBuffering = true;
            StallMonitor.getInstance().onStallStart();
        }
        return false;
    }

    /**
     * Adds now, drops entries older than 30 s, then switches if ten or more remain. Example:
     * starts at 0, 3, …, 27 s give ten entries and switch at 27 s. A start at 31 s drops the 0 s
     * entry but still leaves ten, so it switches again, since the list is cleared only by
     * setPlayUrl.
     */
    private void checkBufferFrequency() {
        mErrorTimes.add(System.currentTimeMillis());
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < mErrorTimes.size(); i++) {
            if (currentTime - mErrorTimes.get(i) > mErrorWindowMs) {
                mErrorTimes.remove(i);
                // Steps back after removal so the element shifted into index i is not skipped.
                i--;
            }
        }

        if (mErrorTimes.size() >= mErrorThreshold) {
            if (mListener != null) {
                LogUtil.info("VideoView", "换源 时间内：" + mErrorWindowMs + "  出现缓冲:" + mErrorTimes.size());
                mListener.onSwitchSource(3);
            }
        }
    }

    /**
     * 是否在缓冲
     *
     * @return true 正在缓冲中 false 缓冲结束
     */
    public boolean isBuffering() {
        return mBuffering;
    }

    public void pause() {
        if (null != mPlayer) {
            // Disabling callbacks first keeps a paused player from being reported as a playback
            // timeout.
            mListenerEnabled = false;
            mPlayer.pause();
        }
    }

    public void stop() {
        if (null != mPlayer) {
            mPlayer.stop();
            mPlayStartTime = 0;
        }
    }

    public void start() {
        if (null != mPlayer) {
            // Clears the buffering flag because no buffering-end info may arrive for a resumed
            // stall.
            mListenerEnabled = true;
            mBuffering = false;
            mPlayer.start();
        }
    }

    public int getDuration() {
        try {
            if (null != mPlayer) {
                return mPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 stands for no player or a getter that threw; getCurrentPosition below uses the same
        // value.
        return -1;
    }

    public int getCurrentPosition() {
        int result = -1;
        if (null != mPlayer) {
            try {
                result = mPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public void setListener(PlayerListener mListener) {
        this.mListener = mListener;
    }

    public void clearPlayUrl() {
        mPlayUrl = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.debug("VideoView", "surfaceCreated:" + holder);
        if (null != mPlayer) {
            mPlayer.setDisplay(holder);
        }
        try {
            // Requests a translucent pixel format; failures are only printed.
            holder.setFormat(PixelFormat.TRANSLUCENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.debug("VideoView", "surfaceChanged");
        // Surface dimensions overwrite the stored video size, so updateLayoutRatio uses the
        // surface size until the next onVideoSizeChanged.
        mVideoWidth = width;
        mVideoHeight = height;
        mSurfaceHolder = holder;
        if (null != mPlayer) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        LogUtil.debug("VideoView", "width:" + width + "  height:" + height);
        mVideoWidth = width;
        mVideoHeight = height;
        //设置视频播放比例
        if (mSurfaceView != null) {
            mSurfaceView.setLayoutRatio(mVideoWidth, mVideoHeight);
            mExoPlayerView.setLayoutRatio(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * 更新layout 以及surfaceView的ausSize
     */
    public void updateLayoutRatio() {
        if (mSurfaceView != null) {
            mSurfaceView.setLayoutRatio(mVideoWidth, mVideoHeight);
            mExoPlayerView.setLayoutRatio(mVideoWidth, mVideoHeight);
            requestLayout();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.debug("VideoView", "surfaceDestroyed");
    }

    /**
     * Runs every 500 ms while started. Example with the extended timeout: data source set at 10000
     * ms, still not playing at a 16500 ms poll, gives 6500 > 6000 and a switch. The start time is
     * not cleared by the switch, so later polls repeat it until a new source arrives.
     */
    private void checkPlaybackTimeout() {
        // PP直播不进行播放超时检测
        if (mLiveChannel == null || !mLiveChannel.isZalneRa()) {
            long timeout = BufferChecker.playTimeout;
            if (mPlayer != null && mPlayer.useExtendedTimeout()) {
                timeout = 6000;
            }

            if (mPlayer != null && mListenerEnabled && !mPlayer.isPlaying() && mPlayStartTime != 0 && System.currentTimeMillis() - mPlayStartTime > timeout) {
                if (mListener != null) {
                    mListener.onSwitchSource(3);
                }
                PlayLogManager.getInstance().record("设置源后5s内未进行播放");
                LogUtil.info("VideoView", "设置源后5s内未进行播放");
            } else if (mBufferChecker.isTimeout(mLastInfoWhat) && mListenerEnabled && mListener != null && mListenerEnabled) {
                LogUtil.info("VideoView", "701 5s内未重新启动播放");
                PlayLogManager.getInstance().record("701 5s内未重新启动播放");
                mListener.onSwitchSource(3);
            }
        }
    }

    /**
     * 释放播放器
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the session and tracker and releases the player. The null player makes later
        // control calls no-ops, while setPlayUrl would build a new one.
        PlaySessionManager.getInstance().releaseSession();
        PlayTracker.getInstance().stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public int getBufferTime() {
        return mBufferChecker == null ? 0 : mBufferChecker.getBufferTime();
    }

    public void releasePlayer() {
        mPlayStartTime = 0;
        mEduEpg = null;
        PlaySessionManager.getInstance().stopSession();
        PlayTracker.getInstance().stop();
        if (mPlayer != null) {
            // If stop, release or destroy throws, mPlayer is not set to null, but polling is still
            // stopped below.
            try {
                mPlayer.stop();
                mPlayer.release();
                mPlayer.destroy();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHandler.removeMessages(1);
        clearPlayUrl();
    }

    public interface PlayerListener {
        void onSourceReady();

        void onPlayerError(int what, int extra);

        void onPlayerInfo(int what);

        /**
         * Every call in this class passes reason 3.
         */
        void onSwitchSource(int reason);
    }

    static class WeakVideoHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a detached view alive; polling ends
         * once the view is collected.
         */
        private final WeakReference<VideoView> viewRef;

        public WeakVideoHandler(VideoView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (viewRef.get() != null) {
                // Not started means keep polling without checking. Only removeMessages(1) in
                // setPlayUrl or releasePlayer breaks this loop.
                if (!viewRef.get().mStarted) {
                    removeMessages(1);
                    sendEmptyMessageDelayed(1, 500);
                } else {
                    if (msg.what == 1) {
                        viewRef.get().checkPlaybackTimeout();
                        removeMessages(1);
                        sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        }
    }
}
