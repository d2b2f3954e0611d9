/*
 * Builds requests, replies and settings directly against the base library's classes under
 * Robolectric, with no server involved. Requests are checked by decrypting their a and b query
 * parameters with the app key. decryptUrl is driven through its branches by setting and clearing
 * KeyCacheManager's key list, which its singleton keeps between tests. Settings are checked by
 * resetting AppConfigManager's singleton and reading them back.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.PostRequest;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

/**
 * The rules the request side rests on: the a/b encoding of a request, KeyCacheManager.decryptUrl's
 * branches (upgrade ECB, key-list CBC by prefix, no key list, unknown prefix, bad cipher text),
 * a POST's body, durations, the server config's parsing and the settings kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * Encrypts text the way a reply under a key-list rule is encrypted: AES-CBC with PKCS5
     * padding, key and IV taken as UTF-8 bytes, then Base64. The key must be 16, 24 or 32 bytes
     * and the IV 16 bytes, or init throws.
     */
    private static String cbc(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"),
                new IvParameterSpec(iv.getBytes("utf-8")));
        return CryptoUtils.encodeBase64(cipher.doFinal(text.getBytes("utf-8")));
    }

    @Test
    public void requestCarriesPublicAndPrivateParamsEncrypted() throws Exception {
        GetRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return "http://127.0.0.1:1/api/epg/channel";
            }
        };
        HashMap<String, Object> publicParams = new HashMap<>();
        publicParams.put("keyversion", 3L);
        HashMap<String, Object> privateParams = new HashMap<>();
        privateParams.put("channel_id", "101");
        privateParams.put("time", "2026-12-17");
        request.setPublicParams(publicParams);
        request.setPrivateParams(privateParams);
        // buildRequestFor has to run before createRequest. The resulting URL carries the public
        // params in a and the private ones in b, each as AES-ECB Base64 JSON under the app key.
        request.buildRequestFor(request.getUrl());
        HttpUrl url = request.createRequest().url();
        // A Base64 '+' must survive the query's decoding.
        JSONObject pub = new JSONObject(CryptoUtils.decryptAesEcbBase64(url.queryParameter("a"), KeyCacheManager.key));
        JSONObject priv = new JSONObject(CryptoUtils.decryptAesEcbBase64(url.queryParameter("b"), KeyCacheManager.key));
        assertEquals(3, pub.getInt("keyversion"));
        assertEquals("101", priv.getString("channel_id"));
        assertEquals("2026-12-17", priv.getString("time"));
        assertEquals("GET", request.createRequest().method());
    }

    @Test
    public void postRequestBuildsWithABody() {
        PostRequest request = new PostRequest() {
            @Override
            public String getUrl() {
                return "http://127.0.0.1:1/api/log";
            }
        };
        // With no params set, the request still builds, and createRequest gives a POST.
        request.buildRequestFor(request.getUrl());
        assertEquals("POST", request.createRequest().method());
    }

    @Test
    public void decryptUrlFollowsTheRequestAndTheKeyList() throws Exception {
        KeyCacheManager keys = KeyCacheManager.getInstance();
        // Starts from no key list, since the singleton may still hold one from another test.
        keys.clearKeys();
        String json = "{\"version\":2,\"name\":\"频道\"}";
        // Upgrade replies: AES-ECB with the app key, whatever the key list holds.
        String ecb = CryptoUtils.encryptAesEcbBase64(json, KeyCacheManager.key);
        // The upgrade URL takes the ECB branch even with a query appended.
        assertEquals(json, keys.decryptUrl(ApiUrls.getUpgradeUrl() + "?a=x", ecb));
        // No key list: replies are plain.
        assertEquals(json, keys.decryptUrl(ApiUrls.getStrategyUrl(), json));

        KeyCacheManager.DecryptRule rule = new KeyCacheManager.DecryptRule();
        rule.setPrefix("QVK3:");
        rule.setKey("QuaviniaKey2026!");
        rule.setIv("QuaviniaIv2026!!");
        KeyCacheManager.KeyList list = new KeyCacheManager.KeyList();
        list.setVersion(3);
        list.setRules(Collections.singletonList(rule));
        keys.setKeyList(list);
        // A reply that starts with the rule's prefix is decrypted with that rule's key and IV,
        // applied to the text after the prefix.
        assertEquals(json, keys.decryptUrl(ApiUrls.getStrategyUrl(), "QVK3:" + cbc(json, rule.getKey(), rule.getIv())));
        // With a key list, an unknown prefix or bad cipher text reads as nothing (the request fails with 600).
        assertEquals("", keys.decryptUrl(ApiUrls.getStrategyUrl(), json));
        assertEquals("", keys.decryptUrl(ApiUrls.getStrategyUrl(), "QVK3:bm90IGNpcGhlcg=="));
        assertEquals("", CryptoUtils.decryptAesEcbBase64("bm90IGNpcGhlcg==", KeyCacheManager.key));
        // Leaves the singleton without a key list for the tests that follow.
        keys.clearKeys();
    }

    @Test
    public void durationsReadAndWrite() {
        // Three fields add up as hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723. Two fields
        // read as minutes and seconds, so 01:05 gives 65. A field that is not a number, or no
        // colon at all, gives 0.
        assertEquals(3723, TimeUtil.parseDuration("1:02:03"));
        assertEquals(65, TimeUtil.parseDuration("01:05"));
        assertEquals(0, TimeUtil.parseDuration("1:x:03"));
        assertEquals(0, TimeUtil.parseDuration("90"));
        // formatDuration takes milliseconds: 3723000 ms is 1:02:03. Under an hour it writes
        // two-digit minutes and seconds, so 65000 ms is 01:05.
        assertEquals("1:02:03", TimeUtil.formatDuration(3723000));
        assertEquals("01:05", TimeUtil.formatDuration(65000));
    }

    @Test
    public void serverConfigKeepsDefaultsForMissingFields() {
        ServerConfigManager.Config config = new Gson().fromJson(
                "{\"version\":7,\"otherForeach\":60,\"enterLiveInterval\":-5,\"shiftViewModels\":[\"MiBOX3\"]}",
                ServerConfigManager.Config.class);
        ServerConfigManager manager = ServerConfigManager.getInstance();
        // The manager derives its values from the parsed fields. otherForeach 60 reads back as
        // 60000, and the negative enterLiveInterval reads as 0. Fields missing from the JSON give
        // defaults: 1800000, 2, an empty time-shift source and an empty RTSP model list.
        manager.setConfig(config);
        assertEquals(7, manager.getVersion());
        assertEquals(60000, manager.getOtherForeach());
        assertEquals(1800000, manager.getParamForeach());
        assertEquals(0, manager.getEnterLiveInterval());
        assertEquals(2, manager.getInterfaceRetry());
        assertEquals("", manager.getTimeShiftSource());
        assertTrue(manager.containsShiftViewModel("MiBOX3"));
        assertFalse(manager.containsShiftViewModel("other"));
        assertTrue(manager.getRtspNoBufferModels().isEmpty());
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        AppConfigManager settings = AppConfigManager.getInstance();
        settings.setDecodeMode(AppConfigManager.MODE_SOFTWARE);
        // A mode out of range is not kept; after the restart, the software mode set just before is
        // what is read back.
        settings.setDecodeMode(9);
        settings.setTopSwitch(false);
        settings.setAutoStart(true);
        settings.nextScreenType();
        settings.nextScreenType();
        settings.nextScreenType();
        // Four steps bring the screen type back to the first one, as read after the restart.
        settings.nextScreenType();
        // A new process reads what was stored.
        Field instance = AppConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new manager from stored
        // values, as a new process would.
        instance.set(null, null);
        AppConfigManager again = AppConfigManager.getInstance();
        assertTrue(again != settings);
        assertEquals(AppConfigManager.MODE_SOFTWARE, again.getDecodeMode());
        assertEquals(AppConfigManager.PLAYER_TYPE_IJK, again.getPlayerType());
        assertFalse(again.isTopSwitch());
        assertTrue(again.isAutoStart());
        assertEquals(AppConfigManager.SCREEN_TYPE_FIRST, again.getScreenType());
    }
}
