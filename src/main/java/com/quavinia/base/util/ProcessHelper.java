/*
 * Inspects and restarts the app's own process. isAppInBackground scans the running processes for
 * the entry named after the package. restartApp either kills the process or relaunches it through
 * ProcessPhoenix, and killCurrentProcess ends the calling process at once.
 */
package com.quavinia.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.List;

public class ProcessHelper {

    /**
     * 判断应用是否在后台运行
     */
    public static boolean isAppInBackground(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    // Only FOREGROUND and VISIBLE importance count as not being in the background.
                    // Any other importance, a null context or no matching process entry all return
                    // true.
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    continue;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    public static void restartApp(Context context) {
        boolean isBox805 = HWInfoHelper.getInstance().isBox805();
        /**
         * 获取启动Intent
         */
        if (isBox805) {
            // When isBox805 reports true, the process is only killed, and no relaunch is started
            // from this method.
            killCurrentProcess();
        } else {
            // The intent is limited to this package, and ProcessPhoenix.triggerRebirth starts it
            // in a fresh process and ends the current one.
            Intent intent = new Intent("com.dami.tv.APP_OPEN");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(context.getPackageName());
            ProcessPhoenix.triggerRebirth(context, intent);
        }
    }

    /**
     * 退出自己所在的进程
     */
    public static void killCurrentProcess() {
        android.os.Process
                .killProcess(android.os.Process.myPid());
    }
}
