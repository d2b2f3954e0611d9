package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.manager.PluginManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ntvbus://&lt;channelId&gt;: asks the current plugin app to play the channel and waits for the
 * play URL it broadcasts back (PlayUrlReceiver hands it to the waiting instance).
 */
public class ChannelPlayParser extends UrlResolver {

    public static volatile ChannelPlayParser instance;

    private static final long TIMEOUT_SECONDS = 20;

    private final CountDownLatch latch = new CountDownLatch(1);
    private String channelId;
    private volatile String playUrl;

    @Override
    public String resolve(String url) {
        channelId = stripScheme(url, "ntvbus://");
        if (TextUtils.isEmpty(channelId)) {
            reportError(1, "插件频道ID为空", url, "");
            return "";
        }
        instance = this;
        try {
            // The request goes to the installed plugin that selectInstalledPlugin makes current.
            PluginManager.getInstance().selectInstalledPlugin();
            PluginManager.getInstance().playChannel(PluginManager.currentPlugin, channelId);
            latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (instance == this) instance = null;
        }
        if (TextUtils.isEmpty(playUrl)) {
            if (!cancelled) reportError(2, "插件未返回播放地址", url, "plugin:" + PluginManager.currentPlugin.getPkg());
            return "";
        }
        return playUrl;
    }

    /**
     * The plugin's answer; ignored when it is for another channel.
     */
    public void onChannelPlayUrl(String channelId, String playUrl) {
        if (TextUtils.isEmpty(playUrl) || (channelId != null && !channelId.equals(this.channelId))) {
            return;
        }
        this.playUrl = playUrl;
        latch.countDown();
    }

    @Override
    public void cancel() {
        super.cancel();
        latch.countDown();
    }
}
