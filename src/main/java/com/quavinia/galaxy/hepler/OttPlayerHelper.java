package com.quavinia.galaxy.hepler;

import android.text.TextUtils;

import com.pptv.ottplayer.base.BaseVideoView;
import com.quavinia.base.util.Logger;

/**
 * Drives the PPTV player view for channels of download type 88 (LiveMediaPlayer's pp backend). One
 * view at a time, the one given last to initPlayer; nothing plays before initSdk.
 */
public class OttPlayerHelper {
    private static OttPlayerHelper instance;
    private boolean sdkReady = false;
    private BaseVideoView videoView;

    private OttPlayerHelper() {
    }

    public static OttPlayerHelper getInstance() {
        if (instance == null) {
            synchronized (OttPlayerHelper.class) {
                if (instance == null) {
                    instance = new OttPlayerHelper();
                }
            }
        }
        return instance;
    }

    public void initSdk() {
        sdkReady = true;
    }

    public void initPlayer(BaseVideoView view) {
        if (videoView != null && videoView != view) {
            videoView.stop();
        }
        videoView = view;
    }

    public void playChannel(String ppChannelId) {
        if (!sdkReady || videoView == null || TextUtils.isEmpty(ppChannelId)) {
            Logger.info("OttPlayerHelper", "pp播放跳过: " + ppChannelId + " sdk:" + sdkReady);
            return;
        }
        videoView.play(ppChannelId);
    }

    public void stopPlayer() {
        if (videoView != null) {
            videoView.stop();
        }
    }
}
