/*
 * Builds diagnostic uploads and sends them through BlsLogReporter. Other code records the time and
 * result code of the latest load of live data, strategy, shop ads, server config and channel skip
 * data through the setters, and appends play records with addPlayData into a list capped at 500.
 * uploadReport copies those values, adds device, network and version details and the current
 * versions from other managers, builds a JSONObject, Base64-encodes its UTF-8 text and pushes it
 * with type "report". uploadLog reads one of three ErrorLogManager logs chosen by type and pushes
 * it with type "log". Both gather data on the cache thread pool and post the callback to the
 * application handler.
 */
package com.quavinia.base.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.bean.ReportPlayData;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.NetInfoHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 播放上报管理器
 * 负责上报播放数据、各类数据的加载状态以及错误日志到服务端
 */
public class PlayReportManager {

    /**
     * Each time and code pair stays 0 until its setter is called and is sent as it stands in every
     * report.
     */
    private long lastLiveDataTime = 0;
    private long lastStrategyTime = 0;
    private long lastShopAdTime = 0;
    private long lastServerConfigTime = 0;
    private long lastChannelSkipTime = 0;
    private int lastLiveDataCode = 0;
    private int lastStrategyCode = 0;
    private int lastShopAdCode = 0;
    private int lastServerConfigCode = 0;
    private int lastChannelSkipCode = 0;

    /**
     * Guarded by its own monitor in addPlayData and while uploadReport serialises it. It holds at
     * most 500 records, and the oldest is dropped first.
     */
    private List<ReportPlayData> playDataList = new ArrayList<>();
    private static PlayReportManager instance = null;

    /**
     * Double-checked lazy creation; the constructor sets no state beyond the field defaults.
     */
    public static PlayReportManager getInstance() {
        if (instance == null) {
            synchronized (PlayReportManager.class) {
                if (instance == null) {
                    instance = new PlayReportManager();
                }
            }
        }
        return instance;
    }

    private PlayReportManager() {
    }

    public void setLastLiveDataCode(int lastLiveDataCode) {
        this.lastLiveDataCode = lastLiveDataCode;
    }

    public void setLastShopAdTime(long lastShopAdTime) {
        this.lastShopAdTime = lastShopAdTime;
    }

    public void setLastStrategyTime(long lastStrategyTime) {
        this.lastStrategyTime = lastStrategyTime;
    }

    public void setLastStrategyCode(int lastStrategyCode) {
        this.lastStrategyCode = lastStrategyCode;
    }

    public void setLastServerConfigTime(long lastServerConfigTime) {
        this.lastServerConfigTime = lastServerConfigTime;
    }

    public void setLastServerConfigCode(int lastServerConfigCode) {
        this.lastServerConfigCode = lastServerConfigCode;
    }

    public void setLastShopAdCode(int lastShopAdCode) {
        this.lastShopAdCode = lastShopAdCode;
    }

    public void setLastChannelSkipTime(long lastChannelSkipTime) {
        this.lastChannelSkipTime = lastChannelSkipTime;
    }

    public void setLastLiveDataTime(long lastLiveDataTime) {
        this.lastLiveDataTime = lastLiveDataTime;
    }

    public void setLastChannelSkipCode(int lastChannelSkipCode) {
        this.lastChannelSkipCode = lastChannelSkipCode;
    }

    /**
     * 上报播放数据到服务端
     * 收集设备信息、网络信息、版本信息、播放列表等，编码后上传
     * @param issue 问题描述
     * @param liveChannel 直播频道
     * @param callback 上报结果回调
     */
    public void uploadReport(final String issue, final String liveChannel, final RequestCallback callback) {
        // Everything below runs on a pool thread, so the getters of the other managers are called
        // off the main thread.
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long curStrategyVer;
                    long curShopAdVer;
                    String serverConfigData;

                    // 获取设备信息
                    String model = HWInfoHelper.getInstance().getModel();
                    String channel = HWInfoHelper.getInstance().getSerial();
                    String ip = NetInfoHolder.getIp();

                    // 获取网络信息
                    String area = NetInfoHolder.getRegion();
                    String isp = NetInfoHolder.getIsp();

                    // 获取版本信息
                    String appVersion = HWInfoHelper.getInstance().getVersion();
                    String patchVersion = HWInfoHelper.getInstance().getChannel();
                    String mac = HWInfoHelper.getInstance().getDeviceMac();
                    String ukey = HWInfoHelper.getInstance().getOrCreateId();

                    // 获取最后一次直播数据信息
                    long lastLiveDataTime = PlayReportManager.this.lastLiveDataTime;
                    int lastLiveDataCode = PlayReportManager.this.lastLiveDataCode;
                    String curLiveDataVer = ChannelManager.getInstance().getVersion();
                    String curClazzData = ChannelManager.getInstance().getClazzVersionSummary();

                    // 获取策略数据信息
                    String strategyData = StrategyManager.getInstance().getStrategyJson();
                    // The plain strategy JSON is replaced by the output of
                    // CryptoUtils.encryptAesEcbBase64 with KeyCacheManager.key, so only that
                    // output goes into "strategyData".
                    strategyData = CryptoUtils.encryptAesEcbBase64(strategyData, KeyCacheManager.key);
                    long lastStrategyTime = PlayReportManager.this.lastStrategyTime;
                    long lastStrategyCode = PlayReportManager.this.lastStrategyCode;
                    curStrategyVer = StrategyManager.getInstance().getVersion();

                    // 获取商铺广告数据信息
                    long lastShopAdTime = PlayReportManager.this.lastShopAdTime;
                    long lastShopAdCode = PlayReportManager.this.lastShopAdCode;
                    curShopAdVer = ShopAdManager.getInstance().getVersion();

                    // 获取服务器配置数据信息
                    serverConfigData = ServerConfigManager.getInstance().toJson();
                    // Server config JSON is treated the same way as the strategy data before being
                    // put under "serverConfigData".
                    serverConfigData = CryptoUtils.encryptAesEcbBase64(serverConfigData, KeyCacheManager.key);
                    long curServerConfigVer = ServerConfigManager.getInstance().getVersion();
                    long lastServerConfigTime = PlayReportManager.this.lastServerConfigTime;
                    long lastServerConfigCode = PlayReportManager.this.lastServerConfigCode;

                    // 获取频道跳过数据信息
                    long curChannelSkipVer = ChannelSkipManager.getInstance().getVersion();
                    long lastChannelSkipTime = PlayReportManager.this.lastChannelSkipTime;
                    long lastChannelSkipCode = PlayReportManager.this.lastChannelSkipCode;
                    String playDataListStr;
                    // The lock keeps addPlayData from changing the list during serialisation. The
                    // list is not cleared afterwards, so later reports send the same records
                    // again.
                    synchronized (playDataList) {
                        playDataListStr = new Gson().toJson(playDataList);
                    }

                    // 构建上报数据JSON
                    JSONObject jb = new JSONObject();
                    jb.put("liveChannel", liveChannel);
                    jb.put("model", model);
                    jb.put("channel", channel);
                    jb.put("ip", ip);
                    jb.put("area", area);
                    jb.put("isp", isp);
                    jb.put("appVersion", appVersion);
                    jb.put("patchVersion", patchVersion);
                    jb.put("ukey", ukey);
                    jb.put("mac", mac);
                    jb.put("issue", issue);

                    jb.put("lastLiveDataTime", lastLiveDataTime);
                    jb.put("lastLiveDataCode", lastLiveDataCode);
                    jb.put("curLiveDataVer", curLiveDataVer);
                    jb.put("curClazzData", curClazzData);

                    jb.put("lastStrategyTime", lastStrategyTime);
                    jb.put("lastStrategyCode", lastStrategyCode);
                    jb.put("curStrategyVer", curStrategyVer);
                    jb.put("strategyData", strategyData);

                    jb.put("lastShopAdTime", lastShopAdTime);
                    jb.put("lastShopAdCode", lastShopAdCode);
                    jb.put("curShopAdVer", curShopAdVer);

                    jb.put("serverConfigData", serverConfigData);
                    jb.put("curServerConfigVer", curServerConfigVer);
                    jb.put("lastServerConfigTime", lastServerConfigTime);
                    jb.put("lastServerConfigCode", lastServerConfigCode);

                    jb.put("channelSkipVer", curChannelSkipVer);
                    jb.put("lastChannelSkipTime", lastChannelSkipTime);
                    jb.put("lastChannelSkipCode", lastChannelSkipCode);
                    jb.put("p2pRequestCode", ActiveManager.getInstance().getStatusCode());

                    // The play list goes in as a string, so in the final JSON it appears as a
                    // quoted JSON string, not as a nested array.
                    jb.put("playlist", playDataListStr);

                    String reportJson = jb.toString();
                    // The whole report is sent as Base64 of its UTF-8 bytes.
                    String encoded = CryptoUtils.encodeBase64(reportJson.getBytes("utf-8"));

                    // BLS日志上报
                    BlsLogReporter.getInstance().pushLog(ip, issue, ukey, "report", encoded, new BlsLogReporter.ReportCallback() {
                        @Override
                        public void onSuccess() {
                            // The callback always runs on the application handler, never on the
                            // pool or reporter thread.
                            BaseApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess("1");
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int responseCode) {
                            BaseApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the caller's onError throws, it is called once more with
                                    // -100. For example, a failure code of 500 first gives
                                    // onError(500, "2"), and if that throws, onError(-100, "2")
                                    // follows.
                                    try {
                                        callback.onError(responseCode, "2");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onError(-100, "2");
                                    }
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // An exception while gathering or encoding ends the task before pushLog, and
                    // the callback is not invoked.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上传错误日志到服务端
     * 用于上报应用异常日志
     * @param issue 问题描述
     * @param type 日志类型（1=异常日志，2=自启动日志，3=错误日志）
     * @param callback 上报结果回调
     */
    public void uploadLog(final String issue, final int type, final RequestCallback callback) {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A type other than 1, 2 or 3 leaves content as "", so an empty body is still
                    // pushed.
                    String content = "";
                    if (type == 1) {
                        content = ErrorLogManager.getInstance().readException();
                    } else if (type == 2) {
                        content = ErrorLogManager.getInstance().readAutoStart();
                    } else if (type == 3) {
                        content = ErrorLogManager.getInstance().readError();
                    }
                    // The IP here comes from HWInfoHelper.getIpAddress, not from
                    // NetInfoHolder.getIp as in uploadReport.
                    String ip = HWInfoHelper.getInstance().getIpAddress();
                    String ukey = HWInfoHelper.getInstance().getOrCreateId();
                    Log.i("test_error", "" + content);
                    // The log text is sent as Base64 of its UTF-8 bytes, tagged "log" below.
                    String encoded = CryptoUtils.encodeBase64(content.getBytes("utf-8"));

                    // BLS日志上报
                    BlsLogReporter.getInstance().pushLog(ip, issue, ukey, "log", encoded, new BlsLogReporter.ReportCallback() {
                        @Override
                        public void onSuccess() {
                            BaseApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess("1");
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int responseCode) {
                            BaseApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same retry rule as in uploadReport: a throwing onError is
                                    // called again with -100.
                                    try {
                                        callback.onError(responseCode, "2");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onError(-100, "2");
                                    }
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // Failures before pushLog are only printed, and the callback is not invoked.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加播放数据到播放列表
     * 最多保存500条记录
     * @param playData 播放数据
     */
    public void addPlayData(ReportPlayData playData) {
        // With 500 records held, index 0 (the oldest) is removed before adding, so the size stays
        // at 500. With 499 held, the record is just appended, making 500.
        synchronized (playDataList) {
            if (playDataList.size() < 500) {
                playDataList.add(playData);
            } else {
                playDataList.remove(0);
                playDataList.add(playData);
            }
        }
    }
}
