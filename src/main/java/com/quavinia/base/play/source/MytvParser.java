package com.quavinia.base.play.source;

import android.os.SystemClock;
import android.text.TextUtils;

import com.quavinia.base.manager.TvBusManager;

/**
 * mytv://...: a TVBus channel (tvbus://...). Starts it in TvBusManager and waits for the local
 * play URL the engine prepares.
 */
public class MytvParser extends UrlResolver {

    private static final long TIMEOUT_MS = 20 * 1000;

    @Override
    public String resolve(String url) {
        String channelId = "tvbus://" + stripScheme(url, "mytv://");
        TvBusManager manager = TvBusManager.getInstance();
        // elapsedRealtime keeps counting regardless of wall-clock changes, so setting the clock
        // neither stretches nor cuts the wait.
        long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        // Guards startPlayback so it runs once per resolve while the loop keeps polling.
        boolean started = false;
        while (!cancelled && SystemClock.elapsedRealtime() < deadline) {
            if (!started && manager.isInitialized()) {
                manager.startPlayback(channelId);
                started = true;
            }
            if (started) {
                String playUrl = manager.getUrlForChannel(channelId);
                if (!TextUtils.isEmpty(playUrl)) {
                    return playUrl;
                }
            }
            SystemClock.sleep(200);
        }
        // Code 1 means the engine never initialized, 2 that it started but gave no URL; a
        // cancelled resolve returns empty without a report.
        if (!cancelled) reportError(started ? 2 : 1, started ? "TVBus未返回播放地址" : "TVBus未初始化", url, "");
        return "";
    }
}
