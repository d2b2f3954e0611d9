/*
 * Application delegate for Tinker hot patching: when the base context attaches, it installs
 * MultiDex, registers itself as Tinker's logger and installs Tinker through TinkerManager.
 * onCreate stores the instance in INSTANCE, and the static getters for thread pools, handler and
 * context all go through it, so they throw NullPointerException if called before onCreate.
 * Tinker's log calls are routed to android.util.Log under one fixed tag.
 */
package com.quavinia.base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.quavinia.base.manager.TinkerManager;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base Application
 * <p>
 * 实现tinker日志接口, 替换tinker的标准输出
 */
public class BaseApplication extends DefaultApplicationLike implements TinkerLog.TinkerLogImp {
    private final String TAG = "tinker";
    /**
     * TinkerService reads this when a forced patch lands, to choose between posting an update
     * event and killing the process.
     */
    public static boolean isForeground = false;
    public static BaseApplication INSTANCE;
    /**
     * The cached pool creates threads on demand for parallel work; the single pool below runs
     * tasks one at a time in submission order.
     */
    private ExecutorService mCacheThreadPool = Executors.newCachedThreadPool();
    private ExecutorService mSingleThreadPool = Executors.newSingleThreadExecutor();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     */
    private Handler handler = new Handler();

    public BaseApplication(Application application, int tinkerFlags,
                           boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                           long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime,
                tinkerResultIntent);
    }

    // 静态方法
    public static ExecutorService getCacheThreadPool() {
        return INSTANCE.mCacheThreadPool;
    }

    public static ExecutorService getSingleThreadPool() {
        return INSTANCE.mSingleThreadPool;
    }

    public static Context getContext() {
        return INSTANCE.getApplication().getApplicationContext();
    }

    public static Handler getHandler() {
        return INSTANCE.handler;
    }

    public static String getAppVersionName(Context context) {
        // The version name stays empty if the package lookup throws.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getApplicationContext()
                    .getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks lifeCall) {
        getApplication().registerActivityLifecycleCallbacks(lifeCall);
    }

    // 覆写Tinker实现
    public void v(String tag, String msg, Object... objects) {
        // The tag passed in and the format arguments are dropped, and msg is logged as given under
        // TAG; the other level methods below do the same.
        Log.v(TAG, msg);
    }

    @Override
    public void i(String tag, String msg, Object... objects) {
        Log.i(TAG, msg);
    }

    public void d(String tag, String msg, Object... objects) {
        Log.d(TAG, msg);
    }

    @Override
    public void w(String tag, String msg, Object... objects) {
        Log.w(TAG, msg);
    }

    @Override
    public void e(String tag, String msg, Object... objects) {
        Log.e(TAG, msg);
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... objects) {
        // Only the throwable's toString is logged, not its stack frames or the format message.
        if (tr != null) {
            Log.e(TAG, tr.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);

        // MultiDex is installed first so classes in secondary dex files can load during the Tinker
        // setup that follows. The logger is set before install so that installation messages
        // already go through this class.
        MultiDex.install(base);
        TinkerManager.setApplicationLike(this);
        TinkerManager.setEnabled(true);
        TinkerInstaller.setLogIml(this);
        TinkerManager.install(this);
        Tinker.with(getApplication());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }

    public String getCurProcessName(Context context) {
        // Scans the running app processes for the one whose pid matches this process and returns
        // its name, or null if none matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }
}
