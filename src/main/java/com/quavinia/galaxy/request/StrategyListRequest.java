/*
 * Requests the list of playback strategies for the current network and app, and falls back to a
 * built-in list when a request fails and none is held. startRequest() returns quietly while
 * KeyCacheManager is within its interval and otherwise calls requestStrategyList(). That method
 * either posts delayed message 0, when usable data exists and RequestTimeManager disallows
 * requests, or enqueues a GET. onMessage re-enters startRequest(). The callbacks update
 * StrategyManager and PlayReportManager but post no message, so after a reply the next request
 * comes only from another outside call.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavinia.base.bean.StrategyList;
import com.quavinia.base.manager.ApiRequestCache;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.StrategyManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.NetInfoHolder;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.base.util.TimeUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class StrategyListRequest extends SafeHandler implements RequestCallback {

    private boolean stopped = false;

    public StrategyListRequest(Context context) {
        super(context);
    }

    /**
     * 开始请求，KeyCacheManager 处于间隔内时不请求
     */
    public void startRequest() {
        stopped = false;
        // Nothing is scheduled inside the interval either, so a message 0 that arrives then ends
        // the deferral loop until the next outside call.
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            return;
        }

        requestStrategyList();
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) return;
        startRequest();
    }

    /**
     * Stop service thread work.
     */
    public void stop() {
        stopped = true;
        cancelMessages(0);
    }

    @Override
    public void onSuccess(Object obj) {
        // Both callbacks clear the stop flag, so a reply that arrives after stop() lets later
        // calls to requestStrategyList() go ahead again.
        stopped = false;
        // Only a StrategyList result is reported as code 200 and passed to StrategyManager, but
        // the request time under "StrategyRequest" is recorded whatever the result.
        if (null != obj && obj instanceof StrategyList) {
            PlayReportManager.getInstance().setLastStrategyCode(200);
            PlayReportManager.getInstance().setLastStrategyTime(TimeUtil.currentTime());
            StrategyManager.getInstance().update(200, (StrategyList) obj);
        }

        //请求完成，记录请求时间
        ApiRequestCache.getInstance().recordRequestTime("StrategyRequest",
                TimeUtil.currentTime());
    }

    /**
     * 请求适合当前环境的播放源列表
     */
    public void requestStrategyList() {
        // Returns at once while stopped, including when called directly from outside the class.
        if (stopped) return;
        // 有数据缓存，并且不允许请求的时候，则重新设定下次请求时间
        if (StrategyManager.getInstance().isUsable() &&
                !RequestTimeManager.getInstance().isRequestAllowed()) {
            // Deferral uses getStrategyForeach() as the delay and cancels first, so only one
            // message 0 stays pending; the next round checks both the interval and this condition
            // again.
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getStrategyForeach());
            return;
        }
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getStrategyUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        // isp and area come from NetInfoHolder and the version param is the app version, while the
        // version header carries the stored strategy version.
        params.put("isp", NetInfoHolder.getIsp());
        params.put("area", NetInfoHolder.getArea());
        params.put("version", HWInfoHelper.getInstance().getAppVersion());
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        params.put("mode", HWInfoHelper.getInstance().getMode());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("version", StrategyManager.getInstance().getVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(StrategyList.class, this);
    }

    @Override
    public void onError(int errorCode, String message) {
        stopped = false;

        // Only 204 records the request time; every other error code leaves the last recorded time
        // unchanged.
        if (errorCode == 204) {
            //服务器返回没有变化，请求时间也要更新
            ApiRequestCache.getInstance().recordRequestTime("StrategyRequest",
                    TimeUtil.currentTime());
        }
        // The code is stored in StrategyManager and reported before the fallback check, so it is
        // kept even when existing strategies stay in use.
        StrategyManager.getInstance().setCode(errorCode);
        PlayReportManager.getInstance().setLastStrategyCode(errorCode);
        PlayReportManager.getInstance().setLastStrategyTime(TimeUtil.currentTime());
        // If strategies are already held, the error leaves them in place; the defaults are used
        // only when none exist.
        if (StrategyManager.getInstance().hasStrategies()) return;

        // 提供默认的源
        Type listType = new TypeToken<List<StrategyList.Strategy>>() {
        }.getType();
        // The TypeToken keeps the generic element type that Java erases at run time, so Gson
        // builds a List of StrategyList.Strategy rather than a list of raw maps.
        List<StrategyList.Strategy> defaultStrategy = new Gson().fromJson(defaultStrategies, listType);
        StrategyList strategyList = new StrategyList();
        // The fallback list carries version 0, and update() receives the error code rather than
        // the 200 that onSuccess passes.
        strategyList.setVersion(0);
        strategyList.setSrcList(defaultStrategy);
        StrategyManager.getInstance().update(errorCode, strategyList);
    }

    /**
     * Built-in JSON array used only by onError. Each entry has the string fields name,
     * prioritytime and status; every status is "1", and only the first five entries have a
     * non-zero prioritytime, ranging from 500 to 3000.
     */
    private static String defaultStrategies = "[\n" +
            "    {\n" +
            "        \"name\": \"SHOP\",\n" +
            "        \"prioritytime\": \"3000\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"IQIYI\",\n" +
            "        \"prioritytime\": \"1500\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"CCTV-Phone\",\n" +
            "        \"prioritytime\": \"500\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"CCTV-Web\",\n" +
            "        \"prioritytime\": \"500\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"CCTV-OT\",\n" +
            "        \"prioritytime\": \"1000\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"Offical\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"cntv5\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"MiGu-Web\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"PXP\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"CUTV\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"QQ\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"WASU\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"HaoQu\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"BUPT\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"PPTV\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"name\": \"OTPJ\",\n" +
            "        \"prioritytime\": \"0\",\n" +
             "        \"status\": \"1\"\n" +
           "    },\n" +
             "    {\n" +
            "        \"name\": \"M3U8\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
             "    {\n" +
            "        \"name\": \"FLV\",\n" +
            "        \"prioritytime\": \"0\",\n" +
            "        \"status\": \"1\"\n" +
            "    },\n" +
             "    {\n" +
            "        \"name\": \"RTMP\",\n" +
            "        \"prioritytime\": \"0\",\n" +
           "        \"status\": \"1\"\n" +
           "    },\n" +
             "    {\n" +
            "        \"name\": \"TS\",\n" +
             "        \"prioritytime\": \"0\",\n" +
             "        \"status\": \"1\"\n" +
            "    }\n" +
            "]";
}
