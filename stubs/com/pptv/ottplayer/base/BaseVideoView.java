// Stand-in for the PPTV OTT player SDK's BaseVideoView, which is not served here. Without the
// PPTV service a channel id can't be resolved: an http(s) id is played through
// android.media.MediaPlayer on the view's surface, any other id plays nothing. Only the members
// the app calls.
package com.pptv.ottplayer.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class BaseVideoView extends FrameLayout {

    /** The SDK's video surface. */
    public static class PlayerView extends SurfaceView {
        public PlayerView(Context context) {
            super(context);
        }

        public View getView() {
            return this;
        }
    }

    private final PlayerView playerView;
    private MediaPlayer player;

    public BaseVideoView(Context context) {
        super(context);
        playerView = new PlayerView(context);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public void play(String channelId) {
        stop();
        if (channelId == null || !(channelId.startsWith("http://") || channelId.startsWith("https://"))) {
            Log.i("BaseVideoView", "no PPTV service for channel " + channelId);
            return;
        }
        try {
            player = new MediaPlayer();
            SurfaceHolder holder = playerView.getHolder();
            player.setDisplay(holder);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setDataSource(channelId);
            player.prepareAsync();
        } catch (Exception e) {
            Log.i("BaseVideoView", "play failed: " + e);
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
