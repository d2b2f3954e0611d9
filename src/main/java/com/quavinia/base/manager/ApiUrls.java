package com.quavinia.base.manager;

import android.util.Log;

import com.quavinia.base.util.DataStore;

/**
 * The backend's endpoints, all built on one base URL. A stored test switch replaces the production
 * base with a test base on this machine.
 * <p>
 * The test base is read from the system property {@code apiurls.test.base} (default
 * {@value #DEFAULT_TEST_BASE}). While no switch has been stored, test mode is on exactly when that
 * property is set, so a run that names a local backend talks to it from the first request.
 */
public class ApiUrls {

    /** Production base; a placeholder host that is never contacted by runs or tests. */
    public static final String PRODUCTION_BASE = "https://api.videoservice.example";
    public static final String DEFAULT_TEST_BASE = "http://127.0.0.1:8900";
    private static final String TEST_BASE_PROPERTY = "apiurls.test.base";
    private static final String PREF_TEST_MODE = "api_test_mode";

    private static volatile boolean testMode = System.getProperty(TEST_BASE_PROPERTY) != null;

    private ApiUrls() {
    }

    /**
     * Reads the stored test switch. Needs DataStore.init first; without a preference file the
     * current value stays.
     */
    public static void loadTestMode() {
        Object stored = DataStore.getPref(PREF_TEST_MODE, testMode);
        if (stored instanceof Boolean) {
            testMode = (Boolean) stored;
        }
        Log.i("ApiUrls", "test mode:" + testMode + " base:" + getBaseUrl());
    }

    /**
     * Flips the test switch and stores it. Requests made after this call use the other base.
     */
    public static void toggleTestMode() {
        testMode = !testMode;
        DataStore.putPref(PREF_TEST_MODE, testMode);
        Log.i("ApiUrls", "test mode:" + testMode + " base:" + getBaseUrl());
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static String getTestBaseUrl() {
        String base = System.getProperty(TEST_BASE_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return DEFAULT_TEST_BASE;
        }
        base = base.trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String getBaseUrl() {
        return testMode ? getTestBaseUrl() : PRODUCTION_BASE;
    }

    private static String api(String path) {
        return getBaseUrl() + "/api/" + path;
    }

    /** Boot ad (BootAd). */
    public static String getBackgroundUrl() {
        return api("background");
    }

    /** Channels skipped by region (ChannelSkipList). */
    public static String getShieldUrl() {
        return api("shield");
    }

    /** Download mode list (DModeList). */
    public static String getPlaystrategyUrl() {
        return api("playstrategy");
    }

    /** Programme tips (EpgTipList). */
    public static String getRecommendUrl() {
        return api("recommend");
    }

    /** Exit page data (ExitData). */
    public static String getInterceptsUrl() {
        return api("intercepts");
    }

    /** Guide of one channel for one day (ChannelEpgList). */
    public static String getEpgChannelUrl() {
        return api("epg/channel");
    }

    /** Guide of one category for one day (ClazzEpgList). */
    public static String getEpgClassUrl() {
        return api("epg/class");
    }

    /** Education channel guide (EduData). */
    public static String getPlayYunUrl() {
        return api("playyun");
    }

    /** App update check (AppVersion, encrypted). */
    public static String getUpgradeUrl() {
        return api("upgrade");
    }

    /** Hot patch check (encrypted like the upgrade). */
    public static String getPatchUrl() {
        return api("patch");
    }

    /** Device key (plain number). */
    public static String getUkeyUrl() {
        return api("ukey");
    }

    /** Server time in epoch ms (plain number). */
    public static String getMillisecondUrl() {
        return api("millisecond");
    }

    /** Server config (ServerConfigManager.Config). */
    public static String getServerConfigUrl() {
        return api("serverconfig");
    }

    /** Player strategy (PlayerStrategyData). */
    public static String getPlayerStrategyUrl() {
        return api("playerstrategy");
    }

    /** Region shield rules (ShieldList). */
    public static String getShieldListUrl() {
        return api("shieldlist");
    }

    /** Corner ads over live channels (LiveMarkADList). */
    public static String getMarkAdUrl() {
        return api("markad");
    }

    /** Shop tips beside channels in the channel list (LiveShopList). */
    public static String getLiveShopUrl() {
        return api("liveshop");
    }

    /** Shop ads (ShopADList). */
    public static String getShopAdUrl() {
        return api("shopad");
    }

    /** Source strategies (StrategyList). */
    public static String getStrategyUrl() {
        return api("strategy");
    }

    /** Request time windows (RequestTimeList). */
    public static String getRequestTimeUrl() {
        return api("requesttime");
    }

    /** Channel index: version, categories and host (LiveClazzWrapper). */
    public static String getChannelIndexUrl() {
        return api("channel");
    }

    /** Decryption key list (KeyCacheManager.KeyList). */
    public static String getKeyListUrl() {
        return api("keylist");
    }

    /** Scheduled first channels (FirstChannelList). */
    public static String getFirstChannelUrl() {
        return api("firstchannel");
    }

    /** Licence activation (ActiveManager). */
    public static String getActivateUrl() {
        return api("activate");
    }

    /** Play reports and logs (BlsLogReporter, POST). */
    public static String getLogUrl() {
        return api("log");
    }
}
