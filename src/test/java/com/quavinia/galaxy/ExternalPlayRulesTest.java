/*
 * Exercises the plugin play path without the app UI. ChannelPlayParser.resolve blocks on a worker
 * thread while intents are delivered straight to PlayUrlReceiver.onReceive, so each test starts
 * resolving first, waits for the parser's static instance to appear, and only then broadcasts.
 * Further tests check that PluginManager starts the installed plugin's service with the channel
 * id, and that TvBusManager logs a stop when it is released.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.AppPluginInfo;
import com.quavinia.base.manager.PluginManager;
import com.quavinia.base.manager.TvBusManager;
import com.quavinia.base.play.source.ChannelPlayParser;
import com.quavinia.galaxy.receiver.PlayUrlReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A plugin source (ntvbus://) waits for the play URL the plugin broadcasts with
 * com.quavinia.action.playurl; PlayUrlReceiver hands it on, and an answer for another channel is
 * not taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExternalPlayRulesTest {

    /**
     * A single worker runs each resolve, because resolve blocks until a URL arrives or the parser
     * is cancelled.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // Each test gets a new BaseApplication.INSTANCE built on the Robolectric application.
        BaseApplication.INSTANCE = new BaseApplication(RuntimeEnvironment.getApplication(), 0, false, 0, 0, new Intent());
    }

    @Test
    public void broadcastPlayUrlIsWhatThePluginSourcePlays() throws Exception {
        Future<String> resolved = resolve("ntvbus://music");
        // The answer for channel "other" arrives first and must not end the wait for "music".
        broadcast("other", "http://127.0.0.1:1/wrong.m3u8");
        broadcast("music", "http://127.0.0.1:1/music.m3u8");
        assertEquals("http://127.0.0.1:1/music.m3u8", resolved.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void broadcastWithoutTypeIsIgnored() throws Exception {
        Future<String> resolved = resolve("ntvbus://music");
        Intent intent = new Intent("com.quavinia.action.playurl").putExtra("channelId", "music").putExtra("url", "http://x/y.m3u8");
        new PlayUrlReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // The pause gives the receiver time to hand on a URL; since the intent carries no type,
        // the future is still pending afterwards.
        Thread.sleep(300);
        assertTrue(!resolved.isDone());
        // Cancelling the waiting parser releases resolve, which then returns an empty string.
        ChannelPlayParser.instance.cancel();
        assertEquals("", resolved.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void playRequestGoesToTheInstalledPluginWhenGivenThePlaceholder() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.elinkway.tvlive2";
        plugin.versionCode = 1;
        // Registers the package with the shadow package manager, so the plugin counts as
        // installed.
        Shadows.shadowOf(app.getPackageManager()).installPackage(plugin);
        PluginManager.currentPlugin = new AppPluginInfo("tvbus", "", "com.quavinia.tvbus", 1, "");
        PluginManager.getInstance().playChannel(PluginManager.currentPlugin, "music");
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("com.elinkway.tvlive2/com.tvbus.engine.TvBusService", started.getComponent().flattenToString());
        assertEquals("music", started.getStringExtra("channelId"));
    }

    @Test
    public void releaseStopsTheCorePlaying() {
        TvBusManager.getInstance().startPlayback("http://127.0.0.1:1/music.m3u8");
        ShadowLog.clear();
        TvBusManager.getInstance().release();
        assertTrue(ShadowLog.getLogsForTag("TvBusManager").stream().anyMatch(item -> item.msg.startsWith("onStop")));
    }

    private Future<String> resolve(String url) throws Exception {
        Future<String> resolved = pool.submit(() -> new ChannelPlayParser().resolve(url));
        // Polls up to 50 times at 20 ms, about one second, for the parser to publish its static
        // instance, so the broadcasts that follow find a parser waiting; after that limit the
        // future is returned anyway.
        for (int i = 0; i < 50 && ChannelPlayParser.instance == null; i++) {
            Thread.sleep(20);
        }
        return resolved;
    }

    private static void broadcast(String channelId, String url) {
        // The extra "type" with value 2 is what the receiver needs; the second test shows that an
        // intent without it is ignored.
        Intent intent = new Intent("com.quavinia.action.playurl").putExtra("type", 2)
                .putExtra("channelId", channelId).putExtra("url", url);
        new PlayUrlReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }
}
