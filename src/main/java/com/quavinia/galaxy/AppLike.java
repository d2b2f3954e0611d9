/*
 * Runs application start-up under Tinker. onCreate installs a crash handler and pre-initialises
 * Umeng and push in every process, then stops in any process whose name contains a colon. In the
 * main process it stores static references to itself and the Application, sets up screen scaling
 * for a 1920x1080 design, runs initTools and creates the key cache. lazyInit creates the remaining
 * managers and starts activation and channel cache loading; onCreate does not call it. Any
 * uncaught exception ends the process after its stack trace is logged.
 */
package com.quavinia.galaxy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.compont.OkHttpDns;
import com.quavinia.base.manager.PushManager;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.BlsLogReporter;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.FavoriteManager;
import com.quavinia.base.manager.FirstChannelManager;
import com.quavinia.base.manager.FirstSourceManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.ShopAdManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.manager.UkeyManager;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.NetInfoHolder;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.DownloadUtil;
import com.quavinia.galaxy.hepler.EpgTipManager;
import com.umeng.commonsdk.UMConfigure;

/**
 * Acts as its own default uncaught-exception handler, so a crash on any thread goes through
 * uncaughtException below.
 */
public class AppLike extends BaseApplication implements Thread.UncaughtExceptionHandler {
    private final String TAG = "AppLike";
    /**
     * mInstance and mApplication are assigned only in the main process, after the colon check in
     * onCreate, so they stay null in any other process.
     */
    public static AppLike mInstance;
    public static Application mApplication;

    public AppLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    /**
     * All steps share one try block, so an exception in any step skips every step after it and is
     * only printed; start-up then goes on with the later tools uninitialised. The app key, channel
     * and serial given to HWInfoHelper are fixed literals.
     */
    public void initTools() {
        try {
            DataStore.init(getApplication());
            OkHttpDns.getInstance();
            TimeUtil.syncTimeFromServer();
            HWInfoHelper.getInstance().setVersion(BaseApplication.getAppVersionName(BaseApplication.getContext()));
            HWInfoHelper.getInstance().setAppKey("4.00.00");
            HWInfoHelper.getInstance().setChannel("40000");
            HWInfoHelper.getInstance().setSerial("common");
            // 日志
            Logger.loadEnabledState();
            // 读取测试开关配置
            ApiUrls.loadTestMode();
            // ukey
            UkeyManager.getInstance();
            // 友盟
            UMHelper.init(getApplication());
            // 图片加载容器
            ImageLoader.getInstance().init(getApplication());
            // 下载工具
            DownloadUtil.init(getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so an exception from any manager goes to the caller and the end log line
     * is not written.
     */
    public void lazyInit() {
        Logger.info(TAG, "lazyInit start");
        // 收藏
        FavoriteManager.getInstance();

        //频道预加载
        ChannelManager.getInstance().loadCacheAsync();

        //广告缓存
        ShopAdManager.getInstance();

        FirstChannelManager.getInstance();

        //激活
        ActiveManager.getInstance().activate();

        //首频道
        FirstSourceManager.getInstance();

        // 网络信息收集
        NetInfoHolder.init();

        // 启动上报
        BlsLogReporter.getInstance();

        // epg
        EpgTipManager.getInstance();

        Logger.info(TAG, "lazyInit end");
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate start");
        // Installed first so that crashes during the rest of start-up also reach
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);

        Context context = BaseApplication.getContext();
        String curProcessName = getCurProcessName(context);

        //友盟预初始化
        UMConfigure.preInit(context, "YOUR_UMENG_APP_KEY", "common");

        PushManager.init(getApplication());

        // A process whose name contains a colon gets only the Umeng pre-init and push set-up
        // above.
        if (curProcessName.contains(":")) {
            return;
        }

        mInstance = this;
        mApplication = getApplication();

        ScreenScaler.getInstance().init(getApplication(), 1920, 1080);
        initTools();

        KeyCacheManager.getInstance();
        Logger.info(TAG, "onCreate end");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the stack trace to logcat and to ErrorLogManager, then exits with status 0 instead
        // of returning to the crashed thread.
        String log = Log.getStackTraceString(e);
        Log.e("error-->", log);
        ErrorLogManager.getInstance().logError(log);
        System.exit(0);
    }
}
