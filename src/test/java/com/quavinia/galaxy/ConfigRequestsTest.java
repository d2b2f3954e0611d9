/*
 * Runs the app's request classes, or anonymous GetRequest subclasses with URLs from ApiUrls,
 * against the backend started by AppTestBase. Requests run asynchronously (start, startRequest,
 * enqueue) or synchronously (execute). For the asynchronous ones, await pumps the main looper
 * until a singleton manager shows the expected version or code. The managers are process-wide, so
 * each test resets the one it reads first. Test c installs the key list in KeyCacheManager, and
 * test d relies on it still being held.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.bean.RequestTimeList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.StrategyManager;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.request.ResultData;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.LiveSourceSorter;
import com.quavinia.galaxy.request.ServerConfigRequest;
import com.quavinia.galaxy.request.StrategyListRequest;
import com.quavinia.galaxy.request.TimeListRequest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

/**
 * The config family against the backend stand-in, through the request classes as the app runs
 * them: server config, strategies (and the source order they give), 204 keeping the held data,
 * replies encrypted with the key list, the request-time list and the upgrade reply (AES-ECB), an
 * empty reply (an error, not data) and a refused request (answered without a retry's wait).
 * Methods run in name order: the key list is fetched only in the later ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigRequestsTest extends AppTestBase {

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each time (about 10 s of
     * sleep), and stops early on success or on an interrupt.
     */
    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Runs whatever was posted to the main looper, so results handed over there reach the
            // managers and callbacks.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Rechecks once more, so a timeout fails with the given label.
        assertTrue(what, done.getAsBoolean());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void a_serverConfigReachesGetters() {
        ServerConfigManager config = ServerConfigManager.getInstance();
        // Cleared first, so version 3 can only come from this request.
        config.resetConfig();
        ServerConfigRequest request = new ServerConfigRequest(context());
        request.start();
        await("server config", () -> config.getVersion() == 3);
        request.stop();
        assertEquals("timeshift://", config.getTimeShiftSource());
        assertEquals(300000L, config.getEnterLiveInterval());
        assertEquals(2, config.getInterfaceRetry());
        assertEquals(backend.getBaseUrl() + "/files/helper-app.apk", config.getAppUrl());
    }

    @Test
    public void b_strategiesOrderSourcesAndUnchangedReplyKeepsThem() {
        StrategyManager strategies = StrategyManager.getInstance();
        // Cleared so that version 4 with code 200 proves a fresh load.
        strategies.clearStrategy();
        StrategyListRequest request = new StrategyListRequest(context());
        request.startRequest();
        await("strategies", () -> strategies.getVersion() == 4 && strategies.getCode() == 200);
        assertTrue(strategies.isUsable());

        LiveChannel channel = new LiveChannel();
        List<LiveChannelSource> sources = new ArrayList<>(Arrays.asList(
                new LiveChannelSource("tvbus://1", "tvbus"), new LiveChannelSource("ftp://x", "unknown"),
                new LiveChannelSource("http://a/proxy", "proxy"), new LiveChannelSource("http://a/hls", "HLS")));
        // Worked case: of the four sources, the one typed "unknown" is expected to drop out, HLS
        // and proxy come before tvbus, and the start times 10, 10 and 15 are expected to come from
        // the loaded strategies.
        List<LiveChannelSource> sorted = LiveSourceSorter.sortByStrategy(channel, sources);
        List<String> types = new ArrayList<>();
        for (LiveChannelSource s : sorted) {
            types.add(s.getSourceType() + "@" + s.getStartTime());
        }
        assertEquals(Arrays.asList("HLS@10", "proxy@10", "tvbus@15"), types);

        // The held version goes in the header: the stand-in answers 204 and the list stays.
        request.startRequest();
        // Only the code changes; the version and the usable list are expected to stay as they
        // were.
        await("204", () -> strategies.getCode() == 204);
        request.stop();
        assertEquals(4, strategies.getVersion());
        assertTrue(strategies.isUsable());
    }

    @Test
    public void c_repliesEncryptedWithKeyListDecrypt() {
        GetRequest keys = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getKeyListUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        // Sends the key-list version held now, so the reply can carry a newer list.
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        keys.setPublicParams(params);
        ResultData keyReply = keys.execute(KeyCacheManager.KeyList.class);
        // Installs the fetched list in the shared cache, which the rest of this test and test d
        // use.
        KeyCacheManager.getInstance().setKeyList((KeyCacheManager.KeyList) keyReply.getData());
        assertEquals(3, KeyCacheManager.getInstance().getKeyListVersion());

        // What the stand-in sends now is the key list's rule prefix and cipher text ...
        GetRequest raw = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getServerConfigUrl();
            }
        };
        HashMap<String, Object> rawParams = new HashMap<>();
        rawParams.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        raw.setPublicParams(rawParams);
        // With retry-on-failure off, the text returned is expected to still carry the prefix.
        raw.setRetryOnFailure(false);
        assertTrue(String.valueOf(raw.execute(String.class).getData()).startsWith("QVK3:"));
        // ... which a request read as text gets decrypted ...
        raw.setRetryOnFailure(true);
        // The same request with retry-on-failure back on is expected to return JSON text.
        assertTrue(String.valueOf(raw.execute(String.class).getData()).startsWith("{"));

        // ... and the app's request decrypts it into the config.
        ServerConfigManager.getInstance().resetConfig();
        ServerConfigRequest request = new ServerConfigRequest(context());
        request.start();
        await("encrypted server config", () -> ServerConfigManager.getInstance().getVersion() == 3);
        request.stop();
        assertEquals("timeshift://", ServerConfigManager.getInstance().getTimeShiftSource());
    }

    @Test
    public void d_requestTimeListReadWhileKeysHeld() {
        assertTrue(KeyCacheManager.getInstance().hasKeys());
        // Version 0 makes the version-2 reply count as new.
        RequestTimeManager.getInstance().setRequestTimeList(new RequestTimeList(0));
        new TimeListRequest().requestTimeList();
        await("request time list", () -> RequestTimeManager.getInstance().getVersion() == 2);
        assertEquals("23:59", RequestTimeManager.getInstance().getRequestTimeList().getList().get(0).getEnd());
    }

    @Test
    public void e_upgradeReplyDecryptsWithAesEcb() {
        GetRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getUpgradeUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("version", HWInfoHelper.getInstance().getVersionCode());
        params.put("package", context().getPackageName());
        request.setPublicParams(params);
        // With no retries, a failure returns at once and the reply shows in the assertion message.
        request.setMaxRetries(0);
        ResultData reply = request.execute(AppVersion.class);
        assertTrue(String.valueOf(reply), reply.getData() instanceof AppVersion);
        AppVersion version = (AppVersion) reply.getData();
        assertEquals("2", version.getVersion());
        assertEquals(backend.getBaseUrl() + "/files/app-2.apk", version.getUrl());
    }

    @Test
    public void f_emptyReplyIsAnErrorNotData() throws Exception {
        // Port 0 lets the server pick a free port; every request gets status 200 with an empty
        // body.
        NanoHTTPD empty = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return new Response(Response.Status.OK, "application/json", "");
            }
        };
        empty.start();
        GetRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return "http://127.0.0.1:" + empty.getListeningPort() + "/api/serverconfig";
            }
        };
        // Retries off, so the callback fires once and without a retry's delay.
        request.setRetryOnFailure(false);
        request.setMaxRetries(0);
        // A one-element array, because the anonymous callback can only capture effectively final
        // variables.
        String[] answer = {null};
        request.enqueue(ServerConfigManager.Config.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                answer[0] = "data " + result;
            }

            @Override
            public void onError(int code, String msg) {
                answer[0] = "error " + code;
            }
        });
        await("reply", () -> answer[0] != null);
        empty.stop();
        // The empty body is expected to reach onError with code 601, not onSuccess.
        assertEquals("error 601", answer[0]);
    }

    @Test
    public void g_refusedRequestReturnsWithoutWaiting() {
        GetRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                // A path the backend does not serve, answered with 404.
                return backend.getBaseUrl() + "/api/none";
            }
        };
        request.setMaxRetries(0);
        long start = System.currentTimeMillis();
        assertEquals(404, request.execute(String.class).getCode());
        // The whole call, with retries at 0, must return in under 2000 ms.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
