package com.quavinia.base.util;

import com.orhanobut.hawk.DefaultHawkFacade;
import com.orhanobut.hawk.HawkBuilder;
import com.orhanobut.hawk.HawkFacade;

/**
 * The cache store: a second Hawk store (besides the Hawk repository) built from DataStore's
 * cache builder. Until initCache it holds nothing.
 */
public class CacheUtils {

    private static volatile HawkFacade cache;

    public static void initCache(HawkBuilder builder) {
        cache = new DefaultHawkFacade(builder);
    }

    public static boolean put(String key, Object value) {
        HawkFacade c = cache;
        return c != null && c.put(key, value);
    }

    public static <T> T get(String key) {
        HawkFacade c = cache;
        return c == null ? null : c.<T>get(key);
    }

    public static boolean contains(String key) {
        HawkFacade c = cache;
        return c != null && c.contains(key);
    }

    public static boolean remove(String key) {
        HawkFacade c = cache;
        return c != null && c.delete(key);
    }
}
