/*
 * Wraps four playback backends (the platform MediaPlayer, IjkMediaPlayer, an exo-based LivePlayer
 * and a pp BaseVideoView driven through OttPlayerHelper) behind one control surface for live
 * channels. setDataSource picks a backend from the channel's player type and the configured decode
 * mode, records it in curPlayer, shows that backend's view, hides the others and loads the URL.
 * For the platform and ijk players, callers then call prepareAsync and, once the prepared callback
 * arrives, start. The exo player is loaded and marked usable inside setDataSource itself. Most
 * control methods switch on curPlayer so only the active backend is driven, while stop, reset and
 * release act on every backend that is non-null. Each backend's callbacks pass through a private
 * listener that drops events unless that backend is current, and forwards the rest to the single
 * set of listeners registered on this wrapper.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.callback.OnCompletionListener;
import com.quavinia.base.callback.OnErrorListener;
import com.quavinia.base.callback.OnInfoListener;
import com.quavinia.base.callback.OnPreparedListener;
import com.quavinia.base.callback.OnVideoSizeChangedListener;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.EduManager;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.widget.LivePlayer;
import com.quavinia.base.widget.TvExoPlayerView;
import com.quavinia.base.widget.TvSurfaceView;
import com.quavinia.galaxy.hepler.OttPlayerHelper;
import com.pptv.ottplayer.base.BaseVideoView;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 封装播放器
 */
public class LiveMediaPlayer {

    public  static  String CONTENTID = "2820180516001" ;

    /**
     * These values are stored in curPlayer. resolveDecodeMode also uses PLAYER_ANDROID and
     * PLAYER_EXO as the bounds 1 and 5 of its pass-through range, so they double as channel
     * player-type codes.
     */
    private static final int PLAYER_ANDROID = 1;
    private static final int PLAYER_IJK = 3;
    private static final int PLAYER_PPSPORT = 4; //pp播放器
    private static final int PLAYER_EXO = 5; //exo播放器

    private Context mContext;

    /**
     * Only the backend named by curPlayer is driven, but the others can stay allocated after a
     * switch. For example, the exo player created for one channel is kept when the next channel
     * selects the platform player, and it is torn down only by release.
     */
    private MediaPlayer mAndroidPlayer;
    private IjkMediaPlayer mIjkMediaPlayer;
    private LivePlayer mLiveExoPlayer; //exo播放器
    private BaseVideoView mBaseVideoView; // pp播放器

    /**
     * Handed to setDisplay in start for the platform and ijk players. release clears it, so it
     * must be set again before the next start.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * One listener per event kind, filled by the public setters. Events from the current backend
     * are forwarded here, and a null listener simply receives nothing.
     */
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * 0 means no backend has been selected yet. Until setDataSource assigns one, the switch
     * statements match no case, and isPlaying falls through to the platform-player check.
     */
    private int curPlayer = 0;
    /**
     * Read only when createAndroidPlayer builds a new platform player, so a change made afterwards
     * does not reach a player that already exists.
     */
    private boolean mScreenOn = true;

    /**
     * Set true by start, and by the exo path in setDataSource and prepareAsync. Set false by
     * prepareAsync for the platform and ijk players, and by stop, reset and release.
     * getCurrentPosition and getDuration return 0 while it is false.
     */
    private boolean isValidStatus = false;//播放相关的方法要生效至少需要达到prepare的状态

    /**
     * Read by start and seekToEduPos for the EDU seek, and by the pp branch of setDataSource for
     * the channel id. It must therefore be set before those calls.
     */
    private LiveChannel mLiveChannel;
    /**
     * Shows exo output, while surfaceView shows platform and ijk output. setDataSource and start
     * toggle their visibility so only the active backend's view is shown.
     */
    private TvExoPlayerView mTvExoplayerView;
    private SurfaceView surfaceView;

    private boolean isLoadSo = false;

    /**
     * Each create method replaces the matching listener with a new instance that is bound to the
     * player it just built.
     */
    private ExoPlayerListener mExoListener;
    private AndroidPlayerListener mAndroidPlayerListener;
    private IjkPlayerListener mIjkPLayerListener;


    /**
     * The context is used to build the exo player and as the ijk data-source context. The platform
     * player's header overload uses the application context instead.
     */
    public LiveMediaPlayer(Context context) {
        mContext = context;
    }

    /**
     * Stored as a plain SurfaceView because it is only shown, hidden or given media-overlay Z
     * order. The drawing surface itself comes from setSurfaceHolder.
     */
    public void setSurfaceView(TvSurfaceView surface) {
        surfaceView = surface;
    }

    /**
     * 创建原生播放器
     */
    private MediaPlayer createAndroidPlayer() {
        // A single AndroidPlayerListener receives all five callback kinds, and the screen-on flag
        // is applied once, at creation.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(mScreenOn);
        mAndroidPlayerListener = new AndroidPlayerListener();
        mediaPlayer.setOnPreparedListener(mAndroidPlayerListener);
        mediaPlayer.setOnCompletionListener(mAndroidPlayerListener);
        mediaPlayer.setOnInfoListener(mAndroidPlayerListener);
        mediaPlayer.setOnErrorListener(mAndroidPlayerListener);
        mediaPlayer.setOnVideoSizeChangedListener(mAndroidPlayerListener);
        return mediaPlayer;
    }

    /**
     * 创建exo播放器
     */
    private LivePlayer createExoPlayer() {
        // Also assigns mLiveExoPlayer directly, and setDataSource stores the return value in the
        // same field.
        mLiveExoPlayer = new LivePlayer(mContext);
        mExoListener = new ExoPlayerListener();
        mLiveExoPlayer.setInfoListener(mExoListener);
        mLiveExoPlayer.setErrorListener(mExoListener);
        mLiveExoPlayer.setPreparedListener(mExoListener);
        mLiveExoPlayer.setVideoSizeListener(mExoListener);
        mLiveExoPlayer.setCompletionListener(mExoListener);
        return mLiveExoPlayer;
    }

    /**
     * Builds a fresh ijk player with all options set before any data source, because ijk reads its
     * options when the source is opened. setDataSource releases the previous instance on every
     * call, so these options always match the URL being loaded.
     */
    private IjkMediaPlayer createIjkPlayer(boolean isRtsp,String ua) {
        // The native libraries must be loaded before the first IjkMediaPlayer is constructed.
        if (!isLoadSo) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
        IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook," +
                "ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data,rtsp,mmsh,mmst,mms,rtmp");
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop",1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        // With start-on-prepared at 0, playback does not begin on its own when preparation ends.
        // The caller must call start after the prepared callback.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        // Packet buffering is turned off only when both conditions hold. For example, an RTSP URL
        // on a model listed in the server config gets 0, the same URL on an unlisted model gets 1,
        // and an http URL always gets 1.
        if(isRtsp && ServerConfigManager.getInstance().getRtspNoBufferModels().contains(HWInfoHelper.getInstance().getModel())) {
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        } else {
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        }

        // Forces RTSP streams to use TCP transport rather than UDP.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");

        // The user agent is set only when the caller's headers carried a non-empty User-Agent.
        // Otherwise ijk keeps its own default.
        if (!TextUtils.isEmpty(ua)) {
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent",ua);
        }

        mIjkPLayerListener = new IjkPlayerListener();
        mediaPlayer.setOnPreparedListener(mIjkPLayerListener);
        mediaPlayer.setOnCompletionListener(mIjkPLayerListener);
        mediaPlayer.setOnInfoListener(mIjkPLayerListener);
        mediaPlayer.setOnErrorListener(mIjkPLayerListener);
        mediaPlayer.setOnVideoSizeChangedListener(mIjkPLayerListener);

        return mediaPlayer;
    }



    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    public boolean isIjkPlayer() {
        return curPlayer == PLAYER_IJK;
    }

    /**
     * 获取是否在播放
     */
    public boolean isPlaying() {
        // Exo and ijk are checked explicitly, and any other curPlayer value, including pp and 0,
        // falls back to the platform player. An exception is logged and reported as not playing.
        try {
            if (curPlayer == PLAYER_EXO) {
                return mLiveExoPlayer != null && mLiveExoPlayer.isPlaying();
            }
            if (curPlayer == PLAYER_IJK) {
                return mIjkMediaPlayer != null && mIjkMediaPlayer.isPlaying();
            }

            return mAndroidPlayer != null && mAndroidPlayer.isPlaying();

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogManager.getInstance().logException("播放器异常\n" + Log.getStackTraceString(e));
            return false;
        }

    }


    /**
     * The pp backend has no pause. It is hidden and stopped instead, and because start has no pp
     * case, pp playback resumes only through a new setDataSource.
     */
    public void pause() {
        switch (curPlayer) {
            case PLAYER_EXO: {
                // The isPlaying check keeps pause from being sent to a player that is not
                // currently playing.
                if (mLiveExoPlayer != null && mLiveExoPlayer.isPlaying()) {
                    mLiveExoPlayer.pause();
                }
                break;
            }
            case PLAYER_PPSPORT:
                if(mBaseVideoView != null){
                    mBaseVideoView.setVisibility(View.GONE);
                    mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                    OttPlayerHelper.getInstance().stopPlayer();
                }
                break;
            case PLAYER_IJK: {
                if (mIjkMediaPlayer != null && mIjkMediaPlayer.isPlaying()) {
                    mIjkMediaPlayer.pause();
                }
                break;
            }
            case PLAYER_ANDROID: {
                if (mAndroidPlayer != null && mAndroidPlayer.isPlaying()) {
                    mAndroidPlayer.pause();
                }
                break;
            }
        }
    }

    /**
     * 准备播放
     */
    public void prepareAsync() {

        // Records a partner tag for the selected backend in HWInfoHelper before preparing. If
        // curPlayer is 0, no tag is set.
        if (curPlayer == PLAYER_ANDROID){
            HWInfoHelper.getInstance().setPartner("系统");
        }else if (curPlayer == PLAYER_IJK){
            HWInfoHelper.getInstance().setPartner("ijk");
        }else if (curPlayer == PLAYER_EXO){
            HWInfoHelper.getInstance().setPartner("exo");
        }else if (curPlayer == PLAYER_PPSPORT){
            HWInfoHelper.getInstance().setPartner("pp");
        }

        switch (curPlayer) {
            // The exo player was already loaded by playUrl in setDataSource, so no prepare call is
            // made here. The player is only marked valid.
            case PLAYER_EXO: {
                try {
                    if (mLiveExoPlayer != null) {
                        isValidStatus = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case PLAYER_IJK: {
                try {
                    if (mIjkMediaPlayer != null) {
                        // Position and duration read as 0 from here until start runs after the
                        // prepared callback.
                        isValidStatus = false;
                        mIjkMediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    // On failure the ijk player is discarded and the field is set to null, so
                    // start does nothing until setDataSource creates a new player.
                    if (mIjkMediaPlayer != null) {
                        mIjkMediaPlayer.setDisplay(null);
                        mIjkMediaPlayer.release();
                        mIjkMediaPlayer.reset();
                        mIjkMediaPlayer = null;
                        ErrorLogManager.getInstance().logException("ijk播放器2,异常\n" + Log.getStackTraceString(e));
                    }
                    e.printStackTrace();
                }
                break;
            }
            case PLAYER_ANDROID: {
                try {
                    if (mAndroidPlayer != null) {
                        isValidStatus = false;
                        mAndroidPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    // On failure the platform player is released and set to null, so the next
                    // platform setDataSource goes through createAndroidPlayer.
                    mAndroidPlayer.setDisplay(null);
                    mAndroidPlayer.reset();
                    mAndroidPlayer.release();
                    mAndroidPlayer = null;
                    e.printStackTrace();
                    ErrorLogManager.getInstance().logException("原生播放器2,异常\n" + Log.getStackTraceString(e));
                }
                break;
            }

        }
    }

    /**
     * 释放播放器资源
     */
    public void release() {
        // Tears down every backend that exists, not only the current one, and nulls each player
        // field so the next setDataSource recreates them. The pp view is hidden and stopped but
        // its reference is kept. An exception from any step is logged, and the steps after it do
        // not run.
        try {
            isValidStatus = false;

            if (mAndroidPlayer != null) {
                mAndroidPlayer.stop();
                // The display is detached before release only on API levels below 29.
                if (Build.VERSION.SDK_INT < 29) {
                    mAndroidPlayer.setDisplay(null);
                }

                mAndroidPlayer.release();
                mAndroidPlayer = null;
            }
            if (mIjkMediaPlayer != null) {
                mIjkMediaPlayer.stop();
                mIjkMediaPlayer.setDisplay(null);
                mIjkMediaPlayer.release();
                mIjkMediaPlayer = null;
            }
            if (mLiveExoPlayer != null) {
                mLiveExoPlayer.stop();
                // The player view is unbound before the exo player is released.
                mLiveExoPlayer.bindPlayerView(null);
                mLiveExoPlayer.release();
                mLiveExoPlayer = null;
            }
            if (mBaseVideoView != null) {
                mBaseVideoView.setVisibility(View.GONE);
                mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                OttPlayerHelper.getInstance().stopPlayer();
            }

            mSurfaceHolder = null;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogManager.getInstance().logException("释放播放器，异常\n" + Log.getStackTraceString(e));
        }


    }

    /**
     * 重置状态
     */
    public void reset() {
        // Returns the platform and ijk players to their idle state without freeing them. The exo
        // and pp backends are left as they are. After a reset, the platform player can take a new
        // setDataSource, which reuses that instance.
        isValidStatus = false;

        if (mAndroidPlayer != null) {
            mAndroidPlayer.reset();
        }
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.reset();
        }

    }

    /**
     * 停止--初始化
     */
    public void stop() {
        // Stops every backend that exists but releases none of them, so the player objects stay
        // allocated. A stopped platform player needs reset or restartPlayer before it can take a
        // new source.
        isValidStatus = false;

        if (mAndroidPlayer != null) {
            mAndroidPlayer.stop();
        }
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.stop();
        }
        if (mLiveExoPlayer != null) {
            mLiveExoPlayer.stop();
        }
        if (mBaseVideoView != null) {
            mBaseVideoView.setVisibility(View.GONE);
            mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
            OttPlayerHelper.getInstance().stopPlayer();
        }

    }

    /**
     * 重新播放
     */
    public void restartPlayer() {
        // Acts only on the current backend. Exo is stopped and unbound but kept, ijk is released
        // and set to null, and the platform player is stopped and reset to idle so setDataSource
        // can reuse it. pp has no case here.
        switch (curPlayer) {
            case PLAYER_EXO: {
                if (mLiveExoPlayer != null) {
                    mLiveExoPlayer.stop();
                    mLiveExoPlayer.bindPlayerView(null);
                }
                break;
            }
            case PLAYER_IJK: {
                if (mIjkMediaPlayer != null) {
                    mIjkMediaPlayer.stop();
                    if (Build.VERSION.SDK_INT < 29) {
                        mIjkMediaPlayer.setDisplay(null);
                    }
                    mIjkMediaPlayer.release();
                    mIjkMediaPlayer.reset();
                    mIjkMediaPlayer = null;
                }
                break;
            }
            case PLAYER_ANDROID: {
                if (mAndroidPlayer != null) {
                    mAndroidPlayer.stop();
                    if (Build.VERSION.SDK_INT < 29) {
                        mAndroidPlayer.setDisplay(null);
                    }
                    mAndroidPlayer.reset();
                }
                break;
            }
        }

    }

    public void setLiveChannel(LiveChannel liveChannel) {
        mLiveChannel = liveChannel;
    }

    /**
     * 开始播放，
     */
    public void start() {
        // For each backend this hides the other views, attaches output, begins playback, marks the
        // status valid and then applies the EDU seek. Exo uses bindPlayerView and resume instead
        // of setDisplay and start. pp has no case. Exceptions are logged per backend.
        switch (curPlayer) {
            case PLAYER_EXO: {
                if (mLiveExoPlayer != null) {
                    try {
                        if (mBaseVideoView != null) {
                            mBaseVideoView.setVisibility(View.GONE);
                            mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                            OttPlayerHelper.getInstance().stopPlayer();
                        }

                        if (surfaceView != null) {
                            surfaceView.setVisibility(View.GONE);
                        }
                        isValidStatus = true;
                        // The view is rebound here because restartPlayer unbinds it.
                        mLiveExoPlayer.bindPlayerView(mTvExoplayerView);
                        mLiveExoPlayer.resume();

                        // The EDU offset is applied only when it lies in (0, duration]. Any other
                        // value restarts from 0. Example: offset 90000 with duration 3600000 seeks
                        // to 90000 ms on every backend.
                        if (mLiveChannel != null && mLiveChannel.hasEduSource()) {
                            long duration = mLiveExoPlayer.getDuration();
                            EduManager.getInstance().extendCurrentEpg(mLiveExoPlayer.getDuration());
                            long shiftTime = EduManager.getInstance().getProgramOffset();
                            Logger.info("test_edu", "shiftTime:" + shiftTime + "  duration:" + duration);
                            if (shiftTime > 0 && shiftTime <= duration) {
                                mLiveExoPlayer.seekTo(shiftTime);
                            } else {
                                mLiveExoPlayer.seekTo(0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogManager.getInstance().logException("exo播放器1 start 异常\n" + Log.getStackTraceString(e));
                    }

                }

                break;
            }
            case PLAYER_IJK: {
                if (mIjkMediaPlayer != null) {
                    try {
                        if (mBaseVideoView != null) {
                            mBaseVideoView.setVisibility(View.GONE);
                            mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                            OttPlayerHelper.getInstance().stopPlayer();
                        }
                        if (mTvExoplayerView != null) {
                            mTvExoplayerView.setVisibility(View.GONE);
                        }

                        if (surfaceView != null) {
                            surfaceView.setVisibility(View.VISIBLE);
                        }

                        // The holder is attached before start so decoded frames go to the visible
                        // surface.
                        mIjkMediaPlayer.setDisplay(mSurfaceHolder);
                        mIjkMediaPlayer.start();
                        isValidStatus = true;

                        if (mLiveChannel != null && mLiveChannel.hasEduSource()) {
                            long duration = mIjkMediaPlayer.getDuration();
                            EduManager.getInstance().extendCurrentEpg(mIjkMediaPlayer.getDuration());
                            long shiftTime = EduManager.getInstance().getProgramOffset();
                            if (shiftTime > 0 && shiftTime <= duration) {
                                mIjkMediaPlayer.seekTo(shiftTime);
                            } else {
                                mIjkMediaPlayer.seekTo(0);
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogManager.getInstance().logException("ijk播放器1 start 异常\n" + Log.getStackTraceString(e));
                    }
                }
                break;
            }
            case PLAYER_ANDROID: {
                if (mAndroidPlayer != null) {

                    try {

                        if (mBaseVideoView != null) {
                            mBaseVideoView.setVisibility(View.GONE);
                            mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                            OttPlayerHelper.getInstance().stopPlayer();
                        }
                        if (mTvExoplayerView != null) {
                            mTvExoplayerView.setVisibility(View.GONE);
                        }

                        if (surfaceView != null) {
                            surfaceView.setVisibility(View.VISIBLE);
                        }
                        mAndroidPlayer.setDisplay(mSurfaceHolder);
                        mAndroidPlayer.start();
                        isValidStatus = true;

                        if (mLiveChannel != null && mLiveChannel.hasEduSource()) {
                            long duration = mAndroidPlayer.getDuration();
                            EduManager.getInstance().extendCurrentEpg(mAndroidPlayer.getDuration());
                            long shiftTime = EduManager.getInstance().getProgramOffset();
                            Logger.info("test_edu", "shiftTime:" + shiftTime + "  duration:" + duration);
                            if (shiftTime > 0 && shiftTime <= duration) {
                                // The platform seekTo takes an int. Because duration comes from an
                                // int getDuration and shiftTime must not exceed it, the cast
                                // cannot lose value.
                                mAndroidPlayer.seekTo((int) shiftTime);
                            } else {
                                mAndroidPlayer.seekTo(0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogManager.getInstance().logException("原生播放器1 start 异常\n" + Log.getStackTraceString(e));
                    }

                }
                break;
            }

        }

    }


    /**
     * Maps a channel's player type to a decode mode. Types 1 to 5 and unknown types keep the
     * configured decodeMode, so the user setting wins. Types 6, 7 and 8 force system, software and
     * fast. 88 is passed through as the pp marker. Example: resolveDecodeMode(7, MODE_FAST) gives
     * MODE_SOFTWARE, while resolveDecodeMode(3, MODE_FAST) gives MODE_FAST.
     */
    public int resolveDecodeMode(int playerType, int decodeMode) {

        if (playerType >= PLAYER_ANDROID && playerType <= PLAYER_EXO) {
            return decodeMode;
        } else if (playerType == 8) {
            return AppConfigManager.MODE_FAST;
        } else if (playerType == 88){
            return 88;
        } else if (playerType == 6) {
            return AppConfigManager.MODE_SYSTEM;
        } else if (playerType == 7) {
            return AppConfigManager.MODE_SOFTWARE;
        } else {
            return decodeMode;
        }

    }

    public void setTvExoPlayerView(TvExoPlayerView tvExoPlayerView) {
        mTvExoplayerView = tvExoPlayerView;
    }

    /**
     * Repeats the EDU seek from start without calling extendCurrentEpg or starting playback, and
     * only for the current platform, ijk or exo player. It does nothing for pp or when no backend
     * is selected, and exceptions are swallowed.
     */
    public void seekToEduPos() {
        try {
            if (mAndroidPlayer != null && curPlayer == PLAYER_ANDROID) {
                long duration = mAndroidPlayer.getDuration();
                long shiftTime = EduManager.getInstance().getProgramOffset();
                Logger.info("test_edu", "直接时移 shiftTime:" + shiftTime + "  duration:" + duration);
                if (shiftTime > 0 && shiftTime <= duration) {
                    mAndroidPlayer.seekTo((int) shiftTime);
                } else {
                    mAndroidPlayer.seekTo(0);
                }
            } else if (mIjkMediaPlayer != null && curPlayer == PLAYER_IJK) {
                long duration = mIjkMediaPlayer.getDuration();
                long shiftTime = EduManager.getInstance().getProgramOffset();
                Logger.info("test_edu", "直接时移 shiftTime:" + shiftTime + "  duration:" + duration);
                if (shiftTime > 0 && shiftTime <= duration) {
                    mIjkMediaPlayer.seekTo(shiftTime);
                } else {
                    mIjkMediaPlayer.seekTo(0);
                }
            } else if (mLiveExoPlayer != null && curPlayer == PLAYER_EXO) {
                long duration = mLiveExoPlayer.getDuration();
                long shiftTime = EduManager.getInstance().getProgramOffset();
                Logger.info("test_edu", "直接时移 shiftTime:" + shiftTime + "  duration:" + duration);
                if (shiftTime > 0 && shiftTime <= duration) {
                    mLiveExoPlayer.seekTo(shiftTime);
                } else {
                    mLiveExoPlayer.seekTo(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also hands the view to OttPlayerHelper.initPlayer, so it must be set before a pp channel is
     * played.
     */
    public void setBaseVideoView(BaseVideoView baseVideoView) {
        mBaseVideoView = baseVideoView;
        OttPlayerHelper.getInstance().initPlayer(mBaseVideoView);
    }

    /**
     * 设置数据源
     *
     * @param videoUrl 播放地址
     * @param headers  播放的请求头
     */
    public void setDataSource(String videoUrl, int playerType, Map<String, String> headers) {
        // An empty or null URL returns before any state changes, so curPlayer and view visibility
        // stay as they were.
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        try {
            Log.i("test_player", "使用播放器:" + playerType + "   url:" + videoUrl+"  使用播放器方式: "+AppConfigManager.getInstance().getEffectiveDecodeMode());

            /** 使用exo播放器 **/
            if (resolveDecodeMode(playerType, AppConfigManager.getInstance().getEffectiveDecodeMode())== AppConfigManager.MODE_FAST) {
                Log.i("test_log","使用exo播放器");

                curPlayer = PLAYER_EXO;
                // The exo player is reused across calls and is created only when missing, that is,
                // on the first exo source or after release.
                if (mLiveExoPlayer == null) {
                    mLiveExoPlayer = createExoPlayer();
                }

                if (mBaseVideoView != null) {
                    OttPlayerHelper.getInstance().stopPlayer();
                    mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                }

                if (surfaceView != null) {
                    surfaceView.setVisibility(View.GONE);
                }

                // setTvExoPlayerView must have been called before an exo source is set.
                mTvExoplayerView.setVisibility(View.VISIBLE);
                mLiveExoPlayer.bindPlayerView(mTvExoplayerView);
                mLiveExoPlayer.playUrl(videoUrl,headers);
                // Marked valid at once, because playUrl starts loading without a separate prepare
                // step.
                isValidStatus = true;
            } else if(playerType == 88) {

                Log.i("test_log","使用pp播放器");
                curPlayer = PLAYER_PPSPORT;
                if(surfaceView != null){
                    surfaceView.setVisibility(View.GONE);
                }

                if(mTvExoplayerView != null){
                    mTvExoplayerView.setVisibility(View.GONE);
                }

                if (mBaseVideoView != null) {
                    mBaseVideoView.setVisibility(View.VISIBLE);
                    ((SurfaceView)mBaseVideoView.getPlayerView()).setZOrderMediaOverlay(true);
                    mBaseVideoView.getPlayerView().getView().setVisibility(View.VISIBLE);
                }

                // The pp player is driven by the channel id from mLiveChannel, not by videoUrl,
                // and headers are not used. setLiveChannel must come first.
                OttPlayerHelper.getInstance().playChannel(mLiveChannel.getPpChannelId());
            }

            /** 使用android 系统播放器 **/
            else if (resolveDecodeMode(playerType, AppConfigManager.getInstance().getEffectiveDecodeMode()) == AppConfigManager.MODE_SYSTEM) {
                Log.i("test_log","使用系统播放器");
                curPlayer = PLAYER_ANDROID;

                if (mBaseVideoView != null) {
                    mBaseVideoView.setVisibility(View.GONE);
                    mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                    OttPlayerHelper.getInstance().stopPlayer();
                }

                if (mTvExoplayerView != null) {
                    mTvExoplayerView.setVisibility(View.GONE);
                }

                if (surfaceView != null) {
                    surfaceView.setZOrderMediaOverlay(true);
                    surfaceView.setVisibility(View.VISIBLE);
                }

                // An existing platform player is reused, so it must be idle at this point. An
                // empty header map uses the plain URL overload, and a non-empty one uses the
                // context, Uri and headers overload. headers must be non-null, because a null map
                // throws inside the try and is only logged.
                if (mAndroidPlayer != null) {
                    if (headers.isEmpty()) {
                        mAndroidPlayer.setDataSource(videoUrl);
                    } else {
                        mAndroidPlayer.setDataSource(BaseApplication.getContext(), Uri.parse(videoUrl), headers);
                    }
                } else {
                    mAndroidPlayer = createAndroidPlayer();
                    if (headers.isEmpty()) {
                        mAndroidPlayer.setDataSource(videoUrl);
                    } else {
                        mAndroidPlayer.setDataSource(BaseApplication.getContext(), Uri.parse(videoUrl), headers);
                    }
                }

            }

            /**  使用ijk播放器 **/
            else if (resolveDecodeMode(playerType, AppConfigManager.getInstance().getEffectiveDecodeMode()) == AppConfigManager.MODE_SOFTWARE) {
                Log.i("test_log","使用Ijk");
                curPlayer = PLAYER_IJK;


                if (mBaseVideoView != null) {
                    mBaseVideoView.setVisibility(View.GONE);
                    mBaseVideoView.getPlayerView().getView().setVisibility(View.GONE);
                    OttPlayerHelper.getInstance().stopPlayer();
                }

                if (mTvExoplayerView != null) {
                    mTvExoplayerView.setVisibility(View.GONE);
                }

                if (surfaceView != null) {
                    surfaceView.setZOrderMediaOverlay(true);
                    surfaceView.setVisibility(View.VISIBLE);
                }
                // Releasing the previous instance on every call means each ijk source gets a
                // player whose options reflect this URL and user agent.
                if (mIjkMediaPlayer != null) {  //每次依次释放播放器
                    mIjkMediaPlayer.stop();
                    mIjkMediaPlayer.setDisplay(null);
                    mIjkMediaPlayer.release();
                    mIjkMediaPlayer = null;
                }
                // Moves the user agent out of the caller's map, which is modified in place, into
                // ijk's user_agent option. For example, {User-Agent: X, Referer: Y} gives ua X and
                // passes {Referer: Y} as headers.
                String ua = headers.remove("User-Agent");

                // The prefix test is case-sensitive, so only URLs starting with lowercase rtsp
                // count as RTSP for the packet-buffering choice.
                boolean isRtsp = videoUrl.startsWith("rtsp");
                mIjkMediaPlayer = createIjkPlayer(isRtsp,ua);
                mIjkMediaPlayer.setDataSource(mContext, Uri.parse(videoUrl), headers);

            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogManager.getInstance().logException("设置源异常\n" + Log.getStackTraceString(e));
        }
    }


    /**
     * Each setter holds one listener per kind. A later call replaces the earlier one, and null
     * stops forwarding for that kind.
     */
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    public void setOnInfoListener(OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }


    /**
     * 获取当前播放的位置
     *
     * @return 当前播放位置
     */
    public int getCurrentPosition() {
        // Returns 0 while the status is invalid, when no backend is selected, and for pp. The ijk
        // long position is cast to int.
        if (!isValidStatus) {
            return 0;
        }
        switch (curPlayer) {
            case PLAYER_EXO:
                if (mLiveExoPlayer != null) {
                    return mLiveExoPlayer.getCurrentPosition();
                }
                break;

            case PLAYER_IJK:
                if (mIjkMediaPlayer != null) {
                    return (int) mIjkMediaPlayer.getCurrentPosition();
                }
                break;

            case PLAYER_ANDROID:
                if (mAndroidPlayer != null) {
                    return mAndroidPlayer.getCurrentPosition();
                }
                break;
        }

        return 0;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOn = screenOn;
    }

    /**
     * Same gating as getCurrentPosition. The ijk long duration is cast to int.
     */
    public int getDuration() {
        if (!isValidStatus) {
            return 0;
        }
        switch (curPlayer) {
            case PLAYER_EXO: {
                if (mLiveExoPlayer != null) {
                    return mLiveExoPlayer.getDuration();
                }
                break;
            }
            case PLAYER_IJK: {
                if (mIjkMediaPlayer != null) {
                    return (int) mIjkMediaPlayer.getDuration();
                }
                break;
            }
            case PLAYER_ANDROID: {
                if (mAndroidPlayer != null) {
                    return mAndroidPlayer.getDuration();
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Each callback first checks that ijk is still the current backend. This drops late events
     * from a player left behind after setDataSource switched to another backend, then forwards to
     * the wrapper's listener.
     */
    private class IjkPlayerListener implements IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {

        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {

            if (curPlayer != PLAYER_IJK) {
                return;
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }

        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {

            if (curPlayer != PLAYER_IJK) {
                return false;
            }

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(what, extra);
            }
            // Returning false marks the error as not handled by this listener.
            return false;
        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            if (curPlayer != PLAYER_IJK) {
                return false;
            }
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(what, extra);
            }
            return false;
        }

        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {

            if (curPlayer != PLAYER_IJK) {
                return;
            }

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }

        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
            if (curPlayer != PLAYER_IJK) {
                return;
            }

            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        }
    }

    /**
     * Adapts the exo player's callbacks to the wrapper's listeners. Events arriving while another
     * backend is current are dropped, because the exo player can stay alive after a switch.
     */
    private class ExoPlayerListener implements OnInfoListener, OnErrorListener, OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener {
        public void onVideoSizeChanged(int width, int height) {

            if (curPlayer != PLAYER_EXO) {
                return;
            }

            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        }

        public void onPrepared() {

            if (curPlayer != PLAYER_EXO) {
                return;
            }

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        }

        public boolean onInfo(int what, int extra) {

            if (curPlayer != PLAYER_EXO) {
                return false;
            }
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(what, extra);
            }
            return false;
        }

        @Override
        public boolean onError(int what, int code) {

            if (curPlayer != PLAYER_EXO) {
                return false;
            }

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(what, code);
            }
            return false;
        }

        @Override
        public void onCompletion() {

            if (curPlayer != PLAYER_EXO) {
                return;
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        }
    }

    /**
     * Adapts platform MediaPlayer callbacks, dropping them unless the platform player is current.
     * The same instance is registered for all five callback kinds in createAndroidPlayer.
     */
    private class AndroidPlayerListener implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            if (curPlayer != PLAYER_ANDROID) {
                return;
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }

        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (curPlayer != PLAYER_ANDROID) {
                return false;
            }
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(what, extra);
            }
            // Returning false tells MediaPlayer the error was not handled, so MediaPlayer then
            // calls onCompletion, and that also reaches mOnCompletionListener while the platform
            // player is current.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

            if (curPlayer != PLAYER_ANDROID) {
                return false;
            }

            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(what, extra);
            }

            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {

            if (curPlayer != PLAYER_ANDROID) {
                return;
            }

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }


        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            if (curPlayer != PLAYER_ANDROID) {
                return;
            }
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        }
    }

}
