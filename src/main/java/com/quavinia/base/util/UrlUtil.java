/*
 * String helpers for URLs. They read the host or one query parameter with java.net.URL, put a
 * different base before the path, and rewrite one query parameter. On failure each prints the
 * error and returns an empty string or the input.
 */
package com.quavinia.base.util;

import android.text.TextUtils;
import android.util.Log;

import java.net.URL;

public class UrlUtil {
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            URL u = new URL(url);
            return u.getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String replaceHost(String url, String hostBackup) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(hostBackup)) {
            return url;
        }
        try {
            int pathStart = url.indexOf("/", 8);
            String path = url.substring(pathStart);
            return hostBackup + path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getQueryParam(String url, String key) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            URL u = new URL(url);
            // A URL without a query makes getQuery return null, which ends in the catch and an
            // empty result. Otherwise the first parameter starting with key= wins.
            String[] params = u.getQuery().split("&");
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param.startsWith(key + "=")) {
                    Log.i("test_url", param + "  result:" + param.replace(key + "=", ""));
                    return param.replace(key + "=", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String replaceQueryParam(String url, String key, String newValue) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return "";
        }
        try {


            StringBuilder sb = new StringBuilder();
            // Each parameter containing key= becomes key=newValue, and the rest are copied in
            // order. A URL with no ? throws and comes back unchanged.
            String start = url.substring(0, url.indexOf("?"));
            String[] params = url.substring(url.indexOf("?") + 1).split("&");
            sb.append(start);
            for (int i = 0; i < params.length; i++) {
                String param = params[i];

                if (param.contains(key + "=")) {
                    sb.append((sb.indexOf("?") >= 0 ? "&" : "?") + key + "=" + newValue);
                } else {

                    sb.append((sb.indexOf("?") >= 0 ? "&" : "?") + param);
                }
            }

            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
