/*
 * Sends named analytics events through the Umeng SDK (MobclickAgent) and writes each one to the
 * app log. init must run first: it stores the Context and fills a shared map of device fields.
 * Each reportX method except reportError builds a new map of event fields and merges the shared
 * fields into it through addCommonParams. It then sends that map under a fixed event id with
 * onEventObject and passes the same merged map to logEvent. Several methods turn int or boolean
 * codes into fixed Chinese labels, and a few skip reporting when a required name is empty;
 * reportError instead sends one formatted text block without the shared fields.
 */
package com.quavinia.base.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the process has one Context and one shared parameter map. init must
 * run before any report call so that context is set and the four device fields exist in
 * commonParams.
 */
public class UMHelper {
    /**
     * Set only by init and passed unchanged to every MobclickAgent call; as a static field it is
     * null until init runs.
     */
    public static Context context;
    /**
     * Device-level fields written by init and copied into every event map by addCommonParams.
     * Before init the map is empty, so events sent earlier carry only their own fields.
     */
    public static HashMap<String, Object> commonParams = new HashMap<>();

    /**
     * Configures the SDK for a box device type and the normal scenario, then reads model, app
     * version, uuid and device id once from HWInfoHelper. A second call overwrites the same four
     * keys rather than adding more.
     */
    public static void init(Context context) {
        UMHelper.context = context;
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_BOX, "YOUR_UMENG_APPKEY");
        Log.i("version", "友盟版本:8.1.3");
        // 设置友盟，统计场景类型
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // These four keys are merged into each event map after its own fields. An event field that
        // reused one of these names would therefore be replaced by the device value.
        commonParams.put("model", HWInfoHelper.getInstance().getModel());
        commonParams.put("APP Version", HWInfoHelper.getInstance().getVersion());
        commonParams.put("uuid", HWInfoHelper.getInstance().getUuid());
        commonParams.put("ukey", HWInfoHelper.getInstance().getDeviceId());
    }

    /**
     * The boolean is sent as a Chinese yes/no label ("是"/"否") rather than true/false, as other
     * boolean fields in this class are labelled.
     */
    public static void reportOpenLive(boolean isFirst) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("isFirst", isFirst ? "是" : "否");

        // addCommonParams writes the device fields into this same map object, so the logEvent call
        // below prints the event fields together with model, version, uuid and ukey.
        MobclickAgent.onEventObject(context, "openLive", addCommonParams(params));

        logEvent("openLive", params);
    }

    /**
     * An event with no fields of its own still carries the four device fields, because the empty
     * map is filled by addCommonParams.
     */
    public static void reportCheckUpdate() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        MobclickAgent.onEventObject(context, "checkUpdate", addCommonParams(params));

        logEvent("checkUpdate", params);
    }

    public static void reportPatchTips(String version) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", version);

        MobclickAgent.onEventObject(context, "patchTips", addCommonParams(params));

        logEvent("patchTips", params);
    }

    public static void reportPatchTipsClick(String version) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", version);

        MobclickAgent.onEventObject(context, "patchTipsClick", addCommonParams(params));

        logEvent("patchTipsClick", params);
    }

    public static void reportQuestionPost(String exceptionType, String exceptionDetail) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("exceptionType", exceptionType);
        params.put("exceptionDetail", exceptionDetail);

        MobclickAgent.onEventObject(context, "questionPost", addCommonParams(params));

        logEvent("questionPost", params);
    }

    public static void reportChooseChannel(String className, String channelName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("className", className);
        params.put("channelName", channelName);

        MobclickAgent.onEventObject(context, "chooseChannel", addCommonParams(params));

        logEvent("chooseChannel", params);
    }

    public static void reportClickOk(String channelName, String source) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);
        params.put("source", source);

        MobclickAgent.onEventObject(context, "clickOk", addCommonParams(params));

        logEvent("clickOk", params);
    }

    /**
     * A null or empty channel name ends the call before anything is sent or logged;
     * TextUtils.isEmpty treats both cases alike.
     */
    public static void reportTimeShiftIn(String channelName) {
        if (TextUtils.isEmpty(channelName)) return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);

        MobclickAgent.onEventObject(context, "timeShiftIn", addCommonParams(params));

        logEvent("timeShiftIn", params);
    }

    public static void reportUpdateInstall(String nowVersion, String updateVersion) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("nowVersion", nowVersion);
        params.put("updateVersion", updateVersion);

        MobclickAgent.onEventObject(context, "updateInstall", addCommonParams(params));

        logEvent("updateInstall", params);
    }

    public static void reportChooseDecoder(String mode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mode", mode);

        MobclickAgent.onEventObject(context, "chooseDecoder", addCommonParams(params));

        logEvent("chooseDecoder", params);
    }

    public static void reportInPage(String page) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);

        MobclickAgent.onEventObject(context, "inPage", addCommonParams(params));

        logEvent("inPage", params);
    }

    public static void reportClickAppChannel(String className, String appName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("className", className);
        params.put("appName", appName);

        MobclickAgent.onEventObject(context, "clickAppChannel", addCommonParams(params));

        logEvent("clickAppChannel", params);
    }

    public static void reportClickEpgBook(String channelName, String program) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);
        params.put("program", program);

        // The event id is spelled "clickEPGBook" although the method name uses Epg; the string
        // here is what the SDK receives.
        MobclickAgent.onEventObject(context, "clickEPGBook", addCommonParams(params));

        logEvent("clickEPGBook", params);
    }

    public static void reportShowCornerAd(String cornerName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cornerName", cornerName);

        MobclickAgent.onEventObject(context, "showCornerAd", addCommonParams(params));

        logEvent("showCornerAd", params);
    }

    /**
     * None of the three values is checked, so each is stored exactly as the caller passes it, null
     * included.
     */
    public static void reportShowExitIntercept(String interceptName, String QRCode, String describe) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("interceptName", interceptName);
        params.put("QRCode", QRCode);
        params.put("describe", describe);

        MobclickAgent.onEventObject(context, "showExitIntercept", addCommonParams(params));

        logEvent("showExitIntercept", params);
    }

    public static void reportShowOpenPhoto(String photoName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("photoName", photoName);

        MobclickAgent.onEventObject(context, "showOpenPhoto", addCommonParams(params));

        logEvent("showOpenPhoto", params);
    }

    /**
     * Reports only when both channelName and epg are non-empty. If either is missing the call does
     * nothing, not even a log line.
     */
    public static void reportTimeBackIn(String channelName, String epg) {
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(epg)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("channelName", channelName);
            params.put("epg", epg);

            MobclickAgent.onEventObject(context, "timeBackIn", addCommonParams(params));

            logEvent("timeBackIn", params);
        }
    }

    public static void reportClickSourcePit(String pitName, String appName, String mode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pitName", pitName);
        params.put("appName", appName);
        params.put("mode", mode);

        MobclickAgent.onEventObject(context, "clickSourcePit", addCommonParams(params));

        logEvent("clickSourcePit", params);
    }

    /**
     * Merges commonParams into the caller's map in place and returns that same map, so the
     * caller's map is changed. Example: {"mode":"x"} becomes {"mode":"x","model":…,"APP
     * Version":…,"uuid":…,"ukey":…}. With null it returns the shared commonParams object itself,
     * so any change a caller then made to the result would show up in every later event.
     */
    public static HashMap<String, Object> addCommonParams(HashMap<String, Object> params) {
        if (params == null) return commonParams;

        // putAll runs after the event fields were set, so on a key clash the device value replaces
        // the event value.
        params.putAll(commonParams);

        return params;
    }

    public static void reportClearCache() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        MobclickAgent.onEventObject(context, "clearCache", addCommonParams(params));

        logEvent("clearCache", params);
    }

    /**
     * Sends the same three fields as reportOpenItemRecommend and reportShowItemRecommend; only the
     * event id tells the three apart.
     */
    public static void reportExitItemRecommend(String itemName, String channelName, String itemTime) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("itemName", itemName);
        params.put("channelName", channelName);
        params.put("itemTime", itemTime);

        MobclickAgent.onEventObject(context, "exitItemRecommend", addCommonParams(params));

        logEvent("exitItemRecommend", params);
    }

    public static void reportOpenItemRecommend(String itemName, String channelName, String itemTime) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("itemName", itemName);
        params.put("channelName", channelName);
        params.put("itemTime", itemTime);

        MobclickAgent.onEventObject(context, "openItemRecommend", addCommonParams(params));

        logEvent("openItemRecommend", params);
    }

    public static void reportShowChannelBan(String banName, String banId, String banChannel) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("banName", banName);
        params.put("banChannel", banChannel);
        params.put("banId", banId);

        MobclickAgent.onEventObject(context, "showChannelBan", addCommonParams(params));

        logEvent("showChannelBan", params);
    }

    public static void reportShowItemRecommend(String itemName, String channelName, String itemTime) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("itemName", itemName);
        params.put("channelName", channelName);
        params.put("itemTime", itemTime);

        MobclickAgent.onEventObject(context, "showItemRecommend", addCommonParams(params));

        logEvent("showItemRecommend", params);
    }


    /**
     * Sends two events per call. playChannel carries the first set of channel arguments
     * (channelName, channelNum, className, channel). playChannelEnd carries the new* arguments,
     * newChannel and the duration. Both get the same source label.
     */
    public static void reportPlayChannel(int action, String channelName, int channelNum, String className
            , String newChannelName, int newChannelNum, String newClassName, long duration, String channel, String newChannel) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("className", className);
        // Channel numbers become strings by concatenation, e.g. 12 becomes "12".
        params.put("channelNum", channelNum + "");
        params.put("channelName", channelName);

        HashMap<String, Object> newParams = new HashMap<String, Object>();
        newParams.put("className", newClassName);
        newParams.put("channelNum", newChannelNum + "");
        newParams.put("channelName", newChannelName);

        // The action code picks the source label for both events, and code 100 also forces the
        // duration to 0. Codes without a case, such as 106 or 108, keep the default label of 100
        // but keep the duration passed in. Trace: action 102 with duration 5000 gives source
        // "上下换台" and newDuration 5000. Action 100 with duration 5000 gives "启动" and newDuration 0.
        String source = "启动";
        switch (action) {
            case 100:
                source = "启动";
                duration = 0;
                break;
            case 101:
                source = "退出";
                break;
            case 102:
                source = "上下换台";
                break;
            case 103:
                source = "数字选台";
                break;
            case 104:
                source = "菜单选台";
                break;
            case 105:
                source = "语音助手";
                break;
            case 107:
                source = "时移";
                break;
            case 109:
                source = "启动策略";
                break;
            case 110:
                source = "友盟推送";
                break;
            case 112:
                source = "预约";
                break;
        }

        params.put("source", source);
        // Concatenating with "" turns a null channel into the text "null" instead of a missing
        // value.
        params.put("channelLabel", channel + "");
        // params and newParams are separate maps, and each gets its own merge of the device
        // fields. The first event's fields therefore never appear in the second.
        MobclickAgent.onEventObject(context, "playChannel", addCommonParams(params));
        logEvent("playChannel", params);

        newParams.put("source", source);
        // Unlike most fields in this class, the duration is stored as a boxed Long, not as a
        // string.
        newParams.put("newDuration", duration);
        newParams.put("channelLabel", newChannel + "");
        MobclickAgent.onEventObject(context, "playChannelEnd", addCommonParams(newParams));
        logEvent("playChannelEnd", newParams);
    }

    public static void reportClickOpenPhoto(String photoName, String mode, String appName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("photoName", photoName);
        params.put("mode", mode);
        params.put("appName", appName);

        MobclickAgent.onEventObject(context, "clickOpenPhoto", addCommonParams(params));

        logEvent("clickOpenPhoto", params);
    }

    public static void reportShowEPGBook(String environment) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("environment", environment);

        MobclickAgent.onEventObject(context, "showEPGBook", addCommonParams(params));

        logEvent("showEPGBook", params);
    }

    /**
     * mode and both version strings are sent exactly as given. reportUpdateInstall and
     * reportUpdateDownload reuse the nowVersion and updateVersion keys.
     */
    public static void reportShowUpdate(String mode, String nowVersion, String updateVersion) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mode", mode);
        params.put("nowVersion", nowVersion);
        params.put("updateVersion", updateVersion);

        MobclickAgent.onEventObject(context, "showUpdate", addCommonParams(params));

        logEvent("showUpdate", params);
    }

    public static void reportCancelEpgBook(String channelName, String program) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);
        params.put("program", program);

        MobclickAgent.onEventObject(context, "cancelEPGBook", addCommonParams(params));

        logEvent("cancelEPGBook", params);
    }

    /**
     * Codes 1 to 5 each select a label. Any other code falls back to the label of 1, because the
     * default set before the switch is that same string. result becomes "成功" or "失败". Example:
     * source 3 with result false gives {"source":"应用分类","result":"失败",…}.
     */
    public static void reportAppInstall(int source, boolean result, String appName, String packageName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String sourceLabel = "开机画面";
        switch (source) {
            case 1:
                sourceLabel = "开机画面";
                break;
            case 2:
                sourceLabel = "角标广告";
                break;
            case 3:
                sourceLabel = "应用分类";
                break;
            case 4:
                sourceLabel = "拦截坑位";
                break;
            case 5:
                sourceLabel = "频道屏蔽";
                break;
        }
        params.put("source", sourceLabel);
        params.put("result", result ? "成功" : "失败");
        params.put("appName", appName);
        params.put("packageName", packageName);

        MobclickAgent.onEventObject(context, "appInstall", addCommonParams(params));

        logEvent("appInstall", params);
    }

    public static void reportUpdateDownload(String nowVersion, String updateVersion, String source, String result) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("nowVersion", nowVersion);
        params.put("updateVersion", updateVersion);
        params.put("source", source);
        params.put("result", result);

        MobclickAgent.onEventObject(context, "updateDownload", addCommonParams(params));

        logEvent("updateDownload", params);
    }

    public static void reportClickMenu() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        MobclickAgent.onEventObject(context, "clickMenu", addCommonParams(params));

        logEvent("clickMenu", params);
    }

    /**
     * Does nothing when clazz is null or its name is empty; only the class name is sent, no other
     * LiveClazz data.
     */
    public static void reportChannelListInClass(LiveClazz clazz) {

        if (clazz != null && !TextUtils.isEmpty(clazz.getName())) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("className", clazz.getName());

            MobclickAgent.onEventObject(context, "channelListInClass", addCommonParams(params));

            logEvent("channelListInClass", params);
        }

    }

    public static void reportBookCheckIn(String channelName, String program) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);
        params.put("program", program);

        MobclickAgent.onEventObject(context, "bookCheckIn", addCommonParams(params));

        logEvent("bookCheckIn", params);
    }


    /**
     * The size is sent under the key "total" as a string, e.g. 3 becomes "3".
     */
    public static void reportChooseSource(String channelName, int size) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);
        params.put("total", size + "");

        MobclickAgent.onEventObject(context, "chooseSource", addCommonParams(params));

        logEvent("chooseSource", params);
    }

    /**
     * true maps to "加入" and false to "取消" under the key "mode".
     */
    public static void reportCollection(boolean mode, String channelName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mode", mode ? "加入" : "取消");
        params.put("channelName", channelName);

        MobclickAgent.onEventObject(context, "collection", addCommonParams(params));

        logEvent("collection", params);
    }

    /**
     * The boolean is sent under "action" as "开启" or "关闭".
     */
    public static void reportBootStart(boolean isOpen) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", isOpen ? "开启" : "关闭");

        MobclickAgent.onEventObject(context, "bootStart", addCommonParams(params));

        logEvent("bootStart", params);
    }

    /**
     * Types 0 and 1 have their own labels, and every other value, negatives included, maps to
     * "退出页". The duration goes under "newDuration" as a Long, the same key and type playChannelEnd
     * uses.
     */
    public static void reportExitLive(int type, long duration) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("newDuration", duration);
        if (type == 0) {
            params.put("mode", "其它方式");
        } else if (type == 1) {
            params.put("mode", "Home键");
        } else {
            params.put("mode", "退出页");
        }
        MobclickAgent.onEventObject(context, "exitLive", addCommonParams(params));

        logEvent("exitLive", params);
    }

    /**
     * Actions 0 and 1 get their own labels, and any other value is labelled "加载". The time is sent
     * as a decimal string.
     */
    public static void reportTimeShiftAction(String channelName, int action, long time) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        String actionS = "暂停";
        if (action == 0) {
            actionS = "暂停";
        } else if (action == 1) {
            actionS = "播放";
        } else {
            actionS = "加载";
        }

        params.put("channelName", channelName);
        params.put("action", actionS);
        params.put("time", time + "");

        MobclickAgent.onEventObject(context, "timeShiftAction", addCommonParams(params));

        logEvent("timeShiftAction", params);
    }

    /**
     * Codes 0 to 5 each have a label. A code outside that range keeps the default, which equals
     * the label for 0, so for example 9 is reported the same as 0.
     */
    public static void reportTimeBackAction(int action) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String actionS = "快退";
        if (action == 0) {
            actionS = "快退";
        } else if (action == 1) {
            actionS = "暂停";
        } else if (action == 2) {
            actionS = "快进";
        } else if (action == 3) {
            actionS = "续播";
        } else if (action == 4) {
            actionS = "加载";
        } else if (action == 5) {
            actionS = "播放";
        }

        params.put("action", actionS + "");

        MobclickAgent.onEventObject(context, "timeBackAction", addCommonParams(params));

        logEvent("timeBackAction", params);
    }

    /**
     * Skips reporting entirely when the channel name is null or empty, just as reportTimeShiftIn
     * does.
     */
    public static void reportEpgIn(String channelName) {
        if (TextUtils.isEmpty(channelName)) return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channelName", channelName);

        MobclickAgent.onEventObject(context, "epgIn", addCommonParams(params));

        logEvent("epgIn", params);
    }

    /**
     * success is sent as "成功" or "失败" under "status". reportPatchInstall uses the same key and
     * labels and adds a free-text "reason".
     */
    public static void reportPatchDown(String version, boolean success) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", version);
        params.put("status", success ? "成功" : "失败");

        MobclickAgent.onEventObject(context, "patchDown", addCommonParams(params));

        logEvent("patchDown", params);
    }

    public static void reportPatchInstall(String version, boolean success, String result) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", version);
        params.put("status", success ? "成功" : "失败");
        params.put("reason", result);

        MobclickAgent.onEventObject(context, "patchInstall", addCommonParams(params));

        logEvent("patchInstall", params);
    }

    /**
     * The same five-way source table appears in reportAppInstall and reportAppJump. Labels stay
     * identical across the three events only as long as the three switches match.
     */
    public static void reportAppDownload(int source, boolean result, String appName, String packageName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String sourceLabel = "开机画面";
        switch (source) {
            case 1:
                sourceLabel = "开机画面";
                break;
            case 2:
                sourceLabel = "角标广告";
                break;
            case 3:
                sourceLabel = "应用分类";
                break;
            case 4:
                sourceLabel = "拦截坑位";
                break;
            case 5:
                sourceLabel = "频道屏蔽";
                break;
        }
        params.put("source", sourceLabel);
        params.put("result", result ? "成功" : "失败");
        params.put("appName", appName);
        params.put("packageName", packageName);

        MobclickAgent.onEventObject(context, "appDownload", addCommonParams(params));

        logEvent("appDownload", params);
    }

    public static void reportAppJump(int source, String appName, String packageName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        String sourceLabel = "开机画面";
        switch (source) {
            case 1:
                sourceLabel = "开机画面";
                break;
            case 2:
                sourceLabel = "角标广告";
                break;
            case 3:
                sourceLabel = "应用分类";
                break;
            case 4:
                sourceLabel = "拦截坑位";
                break;
            case 5:
                sourceLabel = "频道屏蔽";
                break;
        }
        params.put("source", sourceLabel);
        params.put("appName", appName);
        params.put("packageName", packageName);

        MobclickAgent.onEventObject(context, "appJump", addCommonParams(params));

        logEvent("appJump", params);
    }


    /**
     * Skips addCommonParams, so device fields are not attached. The six values are joined into one
     * newline-separated text, e.g. "url:…\ndata:…\n状态码:404\n…", and a null argument appears as
     * "null". The text is then sent through MobclickAgent.reportError.
     */
    public static void reportError(String url, String param, String errorMsg, int retCode, String operator, String server) {
        String report = "url:" + url + "\n"
                + "data:" + param + "\n"
                + "状态码:" + retCode + "\n"
                + "地区运营商:" + operator + "\n"
                + "ip:" + server + "\n"
                + "errorMsg:" + errorMsg + "\n";
        // The full report text is written to the log under the UMHelper tag before it is handed to
        // the SDK.
        Logger.info("UMHelper", "上报自定义错误：" + report);
        MobclickAgent.reportError(context, report);
    }

    public static void reportClickCornerAd(String cornerName, String mode, String appName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cornerName", cornerName);
        params.put("mode", mode);
        params.put("appName", appName);

        MobclickAgent.onEventObject(context, "clickCornerAd", addCommonParams(params));

        logEvent("clickCornerAd", params);
    }

    /**
     * Uses the same banId and banChannel keys as reportShowChannelBan, plus the mode and appName
     * of the click.
     */
    public static void reportClickChannelBan(String banId, String banChannel, String mode, String appName) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("banChannel", banChannel);
        params.put("banId", banId);
        params.put("mode", mode);
        params.put("appName", appName);

        MobclickAgent.onEventObject(context, "clickChannelBan", addCommonParams(params));

        logEvent("clickChannelBan", params);
    }

    public static void reportAppChannelIn(String className, String appName) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("className", className);
        params.put("appName", appName);

        MobclickAgent.onEventObject(context, "appChannelIn", addCommonParams(params));

        logEvent("appChannelIn", params);
    }


    /**
     * Formats the event as "eventId: [key:value] [key:value]" and writes it with Logger.info under
     * the UMHelper tag. HashMap iteration order is undefined, so field order in the log can differ
     * between events and runs. A null map logs just "eventId:".
     */
    public static void logEvent(String eventId, HashMap<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(eventId).append(":");
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Keys and values are appended in their string form, so a null value shows as
                // "null" and a Long duration as plain digits.
                sb.append(" [").append(key).append(":").append(value).append("]");
            }
        }
        Logger.info("UMHelper", sb.toString());
    }
}
