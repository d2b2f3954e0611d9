package com.quavinia.base.manager;

import com.quavinia.base.util.DataStore;

/**
 * Records when each backend request last completed (a reply or "unchanged"), by request name, in
 * the DataStore preferences under "api_request_time_" + name.
 */
public class ApiRequestCache {
    private static ApiRequestCache instance;

    public static ApiRequestCache getInstance() {
        if (instance == null) {
            synchronized (ApiRequestCache.class) {
                if (instance == null) {
                    instance = new ApiRequestCache();
                }
            }
        }
        return instance;
    }

    private ApiRequestCache() {
    }

    public void recordRequestTime(String name, long time) {
        if (name == null) return;
        DataStore.putPref("api_request_time_" + name, time);
    }
}
