/*
 * Holds the last known local network details in one volatile field and answers lookups from it,
 * returning an empty string or a fixed default while nothing is set. init restores a copy saved by
 * an earlier run through DataStore.loadFile. setNetInfo replaces the field, posts an ISPEvent and
 * saves the value on the cache thread pool under the same local_info key, so the next start can
 * restore it.
 */
package com.quavinia.base.util;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ISPEvent;
import com.quavinia.base.bean.LocalNetInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * 本地信息
 */

public class NetInfoHolder {

    private static volatile LocalNetInfo netInfo;

    public static String getCityIsp() {
        if (netInfo == null) return "";
        else return netInfo.getCity() + "-" + netInfo.getIsp();
    }

    public static void setNetInfo(LocalNetInfo netInfo) {
        // A null argument still posts an ISPEvent, but it keeps the previous value and saves
        // nothing.
        if (netInfo == null) {
            EventBus.getDefault().post(new ISPEvent());
            return;
        }
        Log.i("test_city", "" + netInfo.toString());
        NetInfoHolder.netInfo = netInfo;
        EventBus.getDefault().post(new ISPEvent());
        cacheNetInfo(netInfo);
    }

    public static String getIsp() {
        if (netInfo == null) return "";
        else return netInfo.getIsp();
    }

    /**
     * telecom 电信 unicom 联通 mobile 移动 gdbd 广电宽带 gwbd 长城/鹏博士宽带 ttbd 铁通宽带 其余 unknown
     */
    public static String getCarrierCode() {
        // Missing info or an empty ISP name falls back to telecom. Otherwise the first substring
        // match in this order decides, and a name that matches none gives unknown.
        if (netInfo == null || TextUtils.isEmpty(netInfo.getIsp()))
            return "telecom";
        String isp = netInfo.getIsp();
        if (isp.contains("电信"))
            return "telecom";
        else if (isp.contains("联通"))
            return "unicom";
        else if (isp.contains("移动"))
            return "mobile";
        else if (isp.contains("广电"))
            return "gdbd";
        else if (isp.contains("长城") || isp.contains("鹏博士"))
            return "gwbd";
        else if (isp.contains("铁通"))
            return "ttbd";
        else return "unknown";
    }

    public static String getIp() {
        if (netInfo == null) return "";
        return netInfo.getIp();
    }

    public static String getRegionId() {
        // Missing info or an empty region id yields the fixed default id.
        if (netInfo == null || TextUtils.isEmpty(netInfo.getRegion_id())) return "440000";
        else return netInfo.getRegion_id();
    }

    public static String getRegion() {
        if (netInfo == null) return "";
        return netInfo.getRegion();
    }

    /** The region, as the requests send it under "area". */
    public static String getArea() {
        return getRegion();
    }

    public static void init() {
        restoreNetInfo();
    }

    private static void restoreNetInfo() {

        try {


            // A missing or unreadable file leaves the field unset and posts no event.
            LocalNetInfo local = (LocalNetInfo) DataStore.loadFile(BaseApplication.getContext(), "local_info");
            if (local != null) {
                NetInfoHolder.netInfo = local;
                EventBus.getDefault().post(new ISPEvent());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void cacheNetInfo(final LocalNetInfo info) {
        if (info == null) return;
        try {
            // The save runs off the calling thread. A rejected task is only printed.
            BaseApplication.getCacheThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    DataStore.saveFile(BaseApplication.getContext(), "local_info", info);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getCity() {
        if (netInfo == null) return "";
        return netInfo.getCity();
    }

}
