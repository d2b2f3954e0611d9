/*
 * Holds a versioned list of prefix-based decryption rules and the time of the last key request,
 * both persisted through DataStore. decryptUrl removes the first matching rule prefix from a URL
 * and decrypts the rest with that rule's AES key and IV in CBC mode. Upgrade and patch URLs use
 * the static key in ECB mode. isWithinInterval compares the stored request time with the
 * server-configured interval. setKeyList replaces the rules, saves them asynchronously and may
 * post a KeyEvent.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.event.KeyEvent;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class KeyCacheManager {
    public static String key = "1234567890123456";
    public static String iv = "1234567890123456";
    public static String shortKey = "12345678";

    /**
     * Read from preferences at construction and zeroed by resetLastRequestTime;
     * saveLastRequestTime writes only the preference and leaves this field as it is.
     */
    private long lastRequestTime = 0;
    private volatile KeyList keyList;
    private boolean timeSynced = false;
    /**
     * Clock value captured when the request time was loaded; it is used in place of the current
     * time until setTimeSynced(true) is called.
     */
    private long loadTime;

    private KeyCacheManager() {
        loadLastRequestTime();
        loadKeyList();
    }

    private static KeyCacheManager instance;

    public static KeyCacheManager getInstance() {
        if (instance == null) {
            synchronized (KeyCacheManager.class) {
                if (instance == null) {
                    instance = new KeyCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存缓存
     */
    private void saveKeyListAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("keys_list", keyList);
                Log.i("test_cache", "存储缓存成功");
            }
        });
    }

    public long getKeyListVersion() {
        if (keyList == null) {
            return 0;
        }
        return keyList.getVersion();
    }

    /**
     * 是否存在密钥列表
     */
    public boolean hasKeys(){
        return keyList!=null && keyList.getRules()!=null && !keyList.getRules().isEmpty();
    }
    /**
     * 计算间隔时间是否小于间隔时间
     */
    public boolean isWithinInterval() {
        // True when the elapsed time is at most the configured interval. For example, with an
        // interval of 600, a last request at 1000 and a current time of 1500, the elapsed 500
        // gives true. After a reset to 0, the elapsed time equals the whole clock value.
        if (timeSynced) {
            return TimeUtil.currentTime() - lastRequestTime > ServerConfigManager.getInstance().getEnterLiveInterval()?false:true;
        } else {
            return loadTime - lastRequestTime > ServerConfigManager.getInstance().getEnterLiveInterval()?false:true;
        }
    }

    /**
     * 读取密钥列表
     */
    public void loadKeyList() {
        // A stored list replaces the in-memory one only when none is held or its version is
        // strictly higher. Nothing stored leaves the current list.
        KeyList temp = (KeyList) DataStore.load("keys_list");
        if (temp == null) {
            return;
        }
        if (keyList == null || keyList.getVersion() < temp.getVersion()) {
            keyList = temp;
        }
    }

    /**
     * 读取上次请求时间
     */
    public void loadLastRequestTime() {
        try {
            loadTime = TimeUtil.currentTime();
            lastRequestTime = (Long) DataStore.getPref("key_lastRequestTime", 0l);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetLastRequestTime() {
        lastRequestTime = 0;
    }

    /**
     * 发送密钥事件
     */
    public void postKeyEvent() {
        if (RequestTimeManager.getInstance().hasRequestTimeList()) {
            EventBus.getDefault().post(new KeyEvent());
        }
    }

    /**
     * 解密Url
     */
    public String decryptUrl(String requestUrl, String url) {
        // requestUrl must be non-null, since contains is called before the emptiness check below.
        if (requestUrl.contains(ApiUrls.getUpgradeUrl()) || requestUrl.contains(ApiUrls.getPatchUrl())) {
            return CryptoUtils.decryptAesEcbBase64(url, key);
        }
        if (!TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(url) && keyList != null && keyList.getRules() != null && !keyList.getRules().isEmpty()) {
            for (DecryptRule rule : keyList.getRules()) {
                if (rule == null || TextUtils.isEmpty(rule.getPrefix())) {
                    continue;
                }
                // With prefix "ab", a URL "abXYZ" decrypts "XYZ". When rules exist but no prefix
                // matches, the result is an empty string. When there are no rules or either string
                // is empty, the URL is returned unchanged.
                if (url.startsWith(rule.getPrefix())) {
                    return CryptoUtils.decryptAesCbcBase64(url.substring(rule.getPrefix().length()), rule.getKey(), rule.getIv());
                }
            }
            return "";
        } else {
            return url;
        }
    }

    public void setTimeSynced(boolean timeSynced) {
        this.timeSynced = timeSynced;
    }

    /**
     * 重置
     */
    public void clearKeys() {
        resetLastRequestTime();
        keyList = null;
    }

    /**
     * 保存请求时间
     */
    public void saveLastRequestTime(long time) {
        try {
            DataStore.putPref("key_lastRequestTime", time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored. The event is posted only for a nonzero version with rules, and
     * postKeyEvent also requires RequestTimeManager to have its list. The save is queued in every
     * case.
     */
    public void setKeyList(KeyList keyList) {
        if (keyList == null) {
            return;
        }
        this.keyList = keyList;
        if (keyList.getVersion() != 0 && keyList.getRules() != null && !keyList.getRules().isEmpty()) {
            postKeyEvent();
        }
        saveKeyListAsync();
    }

    public static class DecryptRule {
        private String prefix;
        private String key;
        private String iv;

        public String getPrefix() {
            return prefix;
        }

        public String getKey() {
            return key;
        }

        public String getIv() {
            return iv;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setIv(String iv) {
            this.iv = iv;
        }
    }

    public static class KeyList {
        private long version;
        private List<DecryptRule> rules;

        public void setVersion(long version) {
            this.version = version;
        }

        public long getVersion() {
            return version;
        }

        public List<DecryptRule> getRules() {
            return rules;
        }

        public void setRules(List<DecryptRule> rules) {
            this.rules = rules;
        }
    }
}
