/*
 * Wraps an ExoPlayer SimpleExoPlayer behind a MediaPlayer-style API. playUrl picks a media source
 * from the URL's last path segment, prepares it, and starts playback as soon as it is ready.
 * onPlayerStateChanged then turns ExoPlayer states into info, prepared and completion callbacks,
 * while errors and video size go straight to their listeners. The control methods and those
 * callbacks share the playing and awaitingPrepare flags. After release the player field is null,
 * so the getters return defaults and pause, resume, seekTo and stop do nothing.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.quavinia.base.callback.OnCompletionListener;
import com.quavinia.base.callback.OnErrorListener;
import com.quavinia.base.callback.OnInfoListener;
import com.quavinia.base.callback.OnPreparedListener;
import com.quavinia.base.callback.OnVideoSizeChangedListener;

import java.util.Map;

public class LivePlayer implements Player.EventListener ,VideoListener {

    private SimpleExoPlayer player;
    private Context context;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private OnVideoSizeChangedListener videoSizeListener;
    private TvExoPlayerView playerView;
    /**
     * Follows STATE_READY, not playWhenReady. Cleared on buffering, end, pause, stop and release.
     */
    private boolean playing = false;
    /**
     * Set by each playUrl so the next STATE_READY fires onPrepared once; later READY states only
     * report buffering end.
     */
    private boolean awaitingPrepare = false;

    public LivePlayer(Context context) {
        this.context = context;
        // Extension decoders, where present, are preferred over the platform ones.
        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // Buffer memory comes in 64 KiB segments and is trimmed when the player resets.
        loadControlBuilder.setAllocator(new DefaultAllocator(true, 65536));
        // The arguments are a 2 s minimum buffer, a 15 s maximum, 1.5 s buffered before playback
        // starts, and nothing extra required to resume after a rebuffer.
        loadControlBuilder.setBufferDurationsMs(2000, 15000,
                1500,
                0);
        player = new SimpleExoPlayer.Builder(context, rendererFactory).setTrackSelector(trackSelector)
                .setLoadControl(loadControlBuilder.createDefaultLoadControl()).build();
        player.addVideoListener(this);
        player.addListener(this);
    }

    public void bindPlayerView(TvExoPlayerView playerView) {
        this.playerView = playerView;
        if (playerView != null) {
            // The built-in controller never shows; a null view only clears the field and leaves
            // any earlier view holding the player.
            playerView.setControllerAutoShow(false);
            playerView.setUseController(false);
            playerView.setKeepScreenOn(true); // 屏幕常亮
            playerView.setPlayer(player);
        }
    }

    public int getCurrentPosition() {
        // Milliseconds cast to int, which wraps past about 24.8 days; returns 0 after release.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 when ExoPlayer reports C.TIME_UNSET, and 0 after release.
        return player != null ? (player.getDuration() == C.TIME_UNSET ? -1 : (int) player.getDuration()) : 0;
    }

    public boolean isPlaying() {
        return player != null && playing;
    }

    public void playUrl(String url, Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            Log.i("LiveExoPlayer", "url 为空， 跳过");
            return;
        }
        awaitingPrepare = true;
        Log.i("LiveExoPlayer", "url:" + url);
        Uri uri = Uri.parse(url);
        // The type comes from the file name: index.m3u8 gives HLS, manifest.mpd gives DASH, a name
        // ending .ism gives SmoothStreaming, and anything else, such as movie.mp4, falls to
        // TYPE_OTHER and plays as a progressive stream.
        int contentType = Util.inferContentType(uri.getLastPathSegment());
        // header must be non-null, and this call changes it. User-Agent is removed from the
        // caller's map and becomes the factory's user agent, falling back to Util.getUserAgent's
        // default when it is absent or empty. Every remaining entry is sent as a request property.
        String userAgent = header.remove("User-Agent");
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(TextUtils.isEmpty(userAgent) ? Util.getUserAgent(context, "") : userAgent);
        dataSourceFactory.getDefaultRequestProperties().set(header);
        Log.i("LiveExoPlayer", "source type:" + contentType);
        BaseMediaSource videoSource = null;
        switch (contentType) {
            case C.TYPE_SS:
                DefaultSsChunkSource.Factory defaultSsChunkSourceFactory = new DefaultSsChunkSource.Factory(dataSourceFactory);
                videoSource =  new SsMediaSource.Factory(defaultSsChunkSourceFactory, dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_DASH:
                DefaultDashChunkSource.Factory defaultDashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
                videoSource =  new DashMediaSource.Factory(defaultDashChunkSourceFactory, dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                videoSource =  new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                videoSource =  new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            default:
                Log.i("LiveExoPlayer", "不支持该源");
                return;
        }
        player.prepare(videoSource);
        // Playback starts on its own once the source reaches STATE_READY.
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) {
            playing = false;
            player.setPlayWhenReady(false);
        }
    }

    public void release() {
        playing = false;
        if (player != null) {
            // The video surface is detached before release; the instance is not reusable
            // afterwards, since player stays null.
            player.setVideoSurface(null);
            player.release();
            player = null;
        }
    }

    public void resume() {
        if (player != null) {
            // playing is not set here; it turns true when the player next reports STATE_READY.
            player.setPlayWhenReady(true);
        }
    }

    public void seekTo(long time) {
        if (player != null) {
            // Position in milliseconds, passed straight to ExoPlayer.
            player.seekTo(time);
        }
    }

    public void stop() {
        if (player != null) {
            playing = false;
            // Unlike release, the player stays allocated, and playUrl can prepare a new source.
            player.stop();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.i("LiveExoPlayer", "播放器异常:" + error.toString());
        if (errorListener != null) {
            // The ExoPlaybackException type is passed as the what code, with extra always 0.
            errorListener.onError(error.type, 0);
        }
    }


    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, int playbackState) {
        Log.i("LiveExoPlayer", "playWhenReady:" + playWhenReady + "   playbackState:" + playbackState);
        // Every BUFFERING state reports MEDIA_INFO_BUFFERING_START, and every READY reports
        // MEDIA_INFO_BUFFERING_END even without a buffering start before it, as after resume. For
        // example, playUrl followed by BUFFERING then READY gives BUFFERING_START, then
        // onPrepared, then BUFFERING_END.
        if (playbackState == Player.STATE_BUFFERING) {
            playing = false;
            if (infoListener != null) {
                infoListener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            }
        } else if (playbackState == Player.STATE_READY) {
            playing = true;
            // awaitingPrepare is cleared only when a prepared listener exists, so a listener set
            // later still gets the next READY.
            if(awaitingPrepare && preparedListener != null) {
                awaitingPrepare = false;
                preparedListener.onPrepared();
            }
            if (infoListener != null) {
                infoListener.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        } else if (playbackState == Player.STATE_IDLE) {

        } else if (playbackState == Player.STATE_ENDED) {
            playing = false;
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackgroup, TrackSelectionArray trackArray) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only width and height are passed on; rotation and pixel aspect ratio are dropped.
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onSeekProcessed() {
    }

    /**
     * Each setter replaces the single listener of its kind; null stops that callback.
     */
    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setVideoSizeListener(OnVideoSizeChangedListener videoSizeListener) {
        this.videoSizeListener = videoSizeListener;
    }

    public void setCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }
}
