package com.quavinia.base.util;

import android.util.Log;

/**
 * App log over android.util.Log. A stored switch ("log_enabled", on by default) turns it off.
 */
public class Logger {

    private static final String PREF_ENABLED = "log_enabled";

    private static volatile boolean enabled = true;

    /**
     * Reads the stored switch; needs DataStore.init first.
     */
    public static void loadEnabledState() {
        Object stored = DataStore.getPref(PREF_ENABLED, enabled);
        if (stored instanceof Boolean) {
            enabled = (Boolean) stored;
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }
}
