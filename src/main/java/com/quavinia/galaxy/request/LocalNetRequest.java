/*
 * Looks up the device's public IP, region, city and ISP on the cache thread pool and publishes the
 * result with NetInfoHolder.setNetInfo. Three services are tried in order, each in its own try
 * block, so a failure only moves on to the next. The second and third services return as soon as
 * they produce a result, but the first does not, so a later success overwrites its values.
 * splitRegion supports the third service by splitting a combined province-and-city string.
 */
package com.quavinia.galaxy.request;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LocalNetInfo;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.NetInfoHolder;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class LocalNetRequest {

    public void fetchLocalNetInfo() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Queries several public IP lookup services in turn
                try {
                    HashMap<String, String> header = new HashMap<>();
                    // A desktop browser User-Agent is sent to this service only; the other two
                    // lookups pass no headers.
                    header.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
                    String result = HttpUtils.fetchText("http://ip-api.com/json/?lang=zh-CN", header);
                    // getString throws if "query", "regionName", "city" or "isp" is missing, which
                    // abandons this service and falls through to the next.
                    JSONObject json = new JSONObject(result);
                    String ip = json.getString("query");
                    String region = json.getString("regionName");
                    String city = json.getString("city");
                    String isp = json.getString("isp");

                    // The ISP name is reduced by substring match to one of three Chinese carrier
                    // labels, or to "其他" when none matches; the raw name is not kept.
                    if (isp.contains("Chinanet")) {
                        isp = "电信";
                    } else if (isp.contains("UNICOM")) {
                        isp = "联通";
                    } else if (isp.contains("Mobile")) {
                        isp = "移动";
                    } else {
                        isp = "其他";
                    }

                    LocalNetInfo netInfo = new LocalNetInfo();
                    netInfo.setRegion(region);
                    netInfo.setCity(city);
                    netInfo.setIsp(isp);
                    netInfo.setIp(ip);

                    // No return follows, so the next two services are still queried and may
                    // replace this info.
                    NetInfoHolder.setNetInfo(netInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String result = HttpUtils.fetchText("http://g3.letv.com/r?format=1", null);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        String ip = json.getString("host");
                        String desc = json.getString("desc");
                        // "desc" is split on dashes. Four parts are read as country, region, city
                        // and ISP, and three parts as country, city and ISP with an empty region.
                        // Any other count stores nothing and falls through to the next service.
                        String[] items = desc.split("-");

                        if (items.length == 4) {
                            String country = items[0];
                            // Every "省" character is removed from the region, so "广东省" becomes
                            // "广东".
                            String region = items[1].replace("省", "");
                            String city = items[2];
                            String isp = items[3];

                            LocalNetInfo netInfo = new LocalNetInfo();
                            netInfo.setCountry(country);
                            netInfo.setArea("");
                            netInfo.setRegion(region);
                            netInfo.setCity(city);
                            netInfo.setIsp(isp);
                            netInfo.setIp(ip);

                            NetInfoHolder.setNetInfo(netInfo);
                            return;
                        } else if (items.length == 3) {
                            String country = items[0];
                            String city = items[1];
                            String isp = items[2];

                            LocalNetInfo netInfo = new LocalNetInfo();
                            netInfo.setCountry(country);
                            netInfo.setArea("");
                            netInfo.setRegion("");
                            netInfo.setCity(city);
                            netInfo.setIsp(isp);
                            netInfo.setIp(ip);

                            NetInfoHolder.setNetInfo(netInfo);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String result = HttpUtils.fetchText("http://ip.360.cn/IPShare/info", null);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        String ip = json.getString("ip");
                        String location = json.getString("location");
                        // The location is split on a tab into the place and the ISP; only exactly
                        // two parts are used, and any other count falls through.
                        String[] items = location.split("\\t");

                        if (items.length == 2) {
                            String[] zone = splitRegion(items[0]);
                            String region = zone[0];
                            String city = zone[1];
                            String isp = items[1];

                            LocalNetInfo netInfo = new LocalNetInfo();
                            // This service gives no country or area, so both are set to empty
                            // strings.
                            netInfo.setCountry("");
                            netInfo.setArea("");
                            netInfo.setRegion(region);
                            netInfo.setCity(city);
                            netInfo.setIsp(isp);
                            netInfo.setIp(ip);

                            NetInfoHolder.setNetInfo(netInfo);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Splits a combined province-and-city name. Most names are cut after two characters, so "江苏南京"
     * gives "江苏" and "南京". The two three-character provinces checked here are cut after three, so
     * "黑龙江哈尔滨" gives "黑龙江" and "哈尔滨". An empty or null input returns an array of two nulls.
     */
    private String[] splitRegion(String regionCity) {
        String[] items = new String[2];
        if (TextUtils.isEmpty(regionCity)) {
            return items;
        }

        if (regionCity.startsWith("黑龙江")) {
            items[0] = "黑龙江";
            items[1] = regionCity.substring(3);
        } else if (regionCity.startsWith("内蒙古")) {
            items[0] = "内蒙古";
            items[1] = regionCity.substring(3);
        } else {
            items[0] = regionCity.substring(0, 2);
            items[1] = regionCity.substring(2);

        }

        return items;
    }

    class ResponseData implements Serializable {
        private String code;
        private LocalNetInfo data;

        @Override
        public String toString() {
            return "ResponseData{" +
                    "code='" + code + '\'' +
                    ", data=" + data +
                    '}';
        }
    }
}
