package com.quavinia.base.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.util.DataStore;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the server config that ServerConfigRequest fetches. Until one arrives (or after
 * resetConfig) every getter answers the defaults of {@link Config}. The config is kept in DataStore
 * and read back when the singleton is built.
 */
public class ServerConfigManager {
    private static ServerConfigManager instance;

    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }
        return instance;
    }

    private volatile Config config;

    private ServerConfigManager() {
        loadConfig();
    }

    private void loadConfig() {
        Object cached = DataStore.load("server_config");
        if (cached instanceof Config) {
            config = (Config) cached;
        }
    }

    private Config current() {
        Config c = config;
        return c == null ? Config.DEFAULT : c;
    }

    /**
     * A null config is ignored. The stored copy is written on the cache pool.
     */
    public void setConfig(final Config config) {
        if (config == null) return;
        this.config = config;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("server_config", config);
            }
        });
    }

    /**
     * Drops the held and the stored config, so the defaults apply and the next request asks with
     * version 0.
     */
    public void resetConfig() {
        config = null;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.remove("server_config", "server_config");
            }
        });
    }

    public long getVersion() {
        Config c = config;
        return c == null ? 0 : c.version;
    }

    /** Sent as the "version" header of the config request. */
    public long getConfigVersion() {
        return getVersion();
    }

    /** The config as JSON (the defaults when none is held). */
    public String toJson() {
        return new Gson().toJson(current());
    }

    public int getInterfaceRetry() {
        return Math.max(0, current().interfaceRetry);
    }

    public long getParamForeach() {
        return seconds(current().paramForeach);
    }

    public long getOtherForeach() {
        return seconds(current().otherForeach);
    }

    public long getContentAdForeachMillis() {
        return seconds(current().contentAdForeach);
    }

    public long getStrategyForeach() {
        return seconds(current().strategyForeach);
    }

    public long getShopAdForeach() {
        return seconds(current().shopAdForeach);
    }

    /** Start-up requests are skipped while the last one is younger than this (ms). */
    public long getEnterLiveInterval() {
        return seconds(current().enterLiveInterval);
    }

    /** ';'-separated URL prefixes of sources that can time-shift; never null. */
    public String getTimeShiftSource() {
        return nonNull(current().timeShiftSource);
    }

    /** ';'-separated URL prefixes of sources that can play back past programmes; never null. */
    public String getPlayBackSource() {
        return nonNull(current().playBackSource);
    }

    /** Days that time-shift reaches back. */
    public int getTimeShiftMax() {
        return current().timeShiftMax;
    }

    /** Start time given to a pinned first source. */
    public int getFirstSourceTime() {
        return current().firstSourceTime;
    }

    /** Download URL of the app offered by the hidden installer; may be empty. */
    public String getAppUrl() {
        return nonNull(current().appUrl);
    }

    /** Device models that rebuild the surface on each play, as one string; never null. */
    public String getChangeSurfaceModel() {
        return nonNull(current().changeSurfaceModel);
    }

    /** Device models that play RTSP without buffering; never null. */
    public List<String> getRtspNoBufferModels() {
        return nonNull(current().rtspNoBufferModels);
    }

    /** Whether the shop ad is shifted on this device model. */
    public boolean containsShiftViewModel(String model) {
        return !TextUtils.isEmpty(model) && nonNull(current().shiftViewModels).contains(model);
    }

    private static long seconds(long s) {
        return Math.max(0, s) * 1000L;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static List<String> nonNull(List<String> list) {
        return list == null ? java.util.Collections.<String>emptyList() : list;
    }

    /**
     * The backend's config. Intervals are in seconds; fields missing from the JSON keep these
     * defaults.
     */
    public static class Config implements Serializable {
        private static final long serialVersionUID = 1L;

        static final Config DEFAULT = new Config();

        private long version = 0;
        private int interfaceRetry = 2;
        private long paramForeach = 1800;
        private long otherForeach = 1800;
        private long contentAdForeach = 1800;
        private long strategyForeach = 600;
        private long shopAdForeach = 1800;
        private long enterLiveInterval = 300;
        private String timeShiftSource = "";
        private String playBackSource = "";
        private int timeShiftMax = 1;
        private int firstSourceTime = 0;
        private String appUrl = "";
        private String changeSurfaceModel = "";
        private List<String> rtspNoBufferModels;
        private List<String> shiftViewModels;
    }
}
