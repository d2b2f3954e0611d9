/*
 * Sends commands to an external player app through explicit service intents, whose extras carry a
 * numeric type, the caller's package name and, for playback, a channel id. selectInstalledPlugin
 * picks among three fixed package definitions by installed version code and stores a copy in the
 * static currentPlugin. playChannel, startCurrentPlugin and launchInstalledPlugin then target that
 * copy. Version codes come from PackageManager, with 0 standing for not installed.
 */
package com.quavinia.base.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.AppPluginInfo;


public class PluginManager implements ServiceConnection {

    //平台版本
    public static int currentVersion = 1;
    //当前插件
    public static AppPluginInfo currentPlugin = new AppPluginInfo("tvbus","","com.quavinia.tvbus",1,"");
    //主插件
    public static AppPluginInfo primaryPlugin = new AppPluginInfo("tvbus","http://download.example/uploads/AppPlugin-tvbus1-release1","com.elinkway.tvlive2",1,"com.tvbus.engine.TvBusService");
    //副插件
    public static AppPluginInfo secondaryPlugin = new AppPluginInfo("tvbus","http://download.example/uploads/AppPlugin-tvbus2-release1","com.dianshijia.newlive",1,"com.tvbus.engine.TvBusService");
    //第三插件
    public static AppPluginInfo tertiaryPlugin = new AppPluginInfo("tvbus","http://download.example/uploads/AppPlugin-tvbus3-release1","com.fasthdtv.com",1,"com.tvbus.engine.TvBusService");

    /**
     * Any exception from building or sending the intent is caught and printed, so callers get no
     * failure signal.
     */
    public void notifyPluginType4(AppPluginInfo appPluginInfo) {
        try {
            Intent intent = new Intent();
            intent.setClassName(appPluginInfo.getPkg(),appPluginInfo.getService());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type",4);
            intent.putExtra("pkgName", context.getPackageName());
            context.startService(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as notifyPluginType4 but with type 3.
     */
    public void notifyPluginType3(AppPluginInfo appPluginInfo) {
        try {
            Intent intent = new Intent();
            intent.setClassName(appPluginInfo.getPkg(),appPluginInfo.getService());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type",3);
            intent.putExtra("pkgName", context.getPackageName());
            context.startService(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playChannel(AppPluginInfo appPluginInfo, String channelId) {
        try {
            if (TextUtils.isEmpty(channelId)) {
                return;
            }
            // Play requests go only to these four packages. The intent targets the plugin that
            // selectInstalledPlugin picks (currentPlugin), whichever of them was passed in.
            if ("com.quavinia.tvbus".equals(appPluginInfo.getPkg()) || primaryPlugin.getPkg().equals(appPluginInfo.getPkg()) || secondaryPlugin.getPkg().equals(appPluginInfo.getPkg()) || tertiaryPlugin.getPkg().equals(appPluginInfo.getPkg())) {
                if(selectInstalledPlugin()) {
                    Intent intent = new Intent();
                    intent.setClassName(currentPlugin.getPkg(),currentPlugin.getService());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type",2);
                    intent.putExtra("pkgName", context.getPackageName());
                    intent.putExtra("channelId", channelId);
                    context.startService(intent);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the package has no launch activity, getLaunchIntentForPackage returns null and the
     * resulting exception is caught like any other. The pkgName extra uses this manager's own
     * context, not the one passed in.
     */
    private void launchApp(Context context, String pkgName) {
        try {
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            Log.i("test_plugin", "打开应用:" + pkgName);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            intent.putExtra("pkgName", this.context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not call selectInstalledPlugin first, so before any selection it targets the default
     * currentPlugin entry.
     */
    public void startCurrentPlugin() {
        notifyPluginType4(currentPlugin);
    }

    private static PluginManager instance;

    public static PluginManager getInstance() {
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Taken from BaseApplication when getInstance first constructs the singleton.
     */
    private Context context = BaseApplication.getContext();

    private PluginManager() {
    }

    public boolean isVersionMatch(String pkg, int version) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        int code = getVersionCode(pkg);
        // Zero covers both a package that is not installed and an installed version code of 0.
        if (code == 0) {
            return false;
        }
        // Also accepts a code equal to the platform version currentVersion (1). Example: expected
        // 1 with installed 1 matches; expected 2 with installed 3 does not.
        return currentVersion == code || version == code;
    }

    public boolean isVersionAtLeast(String pkg, int version) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        int code = getVersionCode(pkg);
        if (code == 0) {
            return false;
        }
        // Example: expected 2 with installed 3 passes; with installed 1 it fails.
        return version <= code;
    }

    private int getVersionCode(String pkg) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(pkg,0);
            versionCode = packageInfo.versionCode;
        } catch ( PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i("test_plugin", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.i("test_plugin", "onServiceDisconnected");
    }

    /**
     * Tries the primary, secondary and tertiary candidates in that order. The first one that
     * matches becomes currentPlugin and its isVersionAtLeast result is returned, so later
     * candidates are never tried once an earlier one matched. When none match, currentPlugin keeps
     * its previous value and false is returned. With each shown version at 1, a match means an
     * installed code of 1, which also passes the at-least check.
     */
    public boolean selectInstalledPlugin() {

        if (isVersionMatch(primaryPlugin.getPkg(),primaryPlugin.getVersion())) {
            currentPlugin = AppPluginInfo.copy(primaryPlugin);
            if (isVersionAtLeast(primaryPlugin.getPkg(),primaryPlugin.getVersion())) {
                return true;
            }else
                return false;
        }
        if (isVersionMatch(secondaryPlugin.getPkg(),secondaryPlugin.getVersion())) {
            currentPlugin = AppPluginInfo.copy(secondaryPlugin);
            if (isVersionAtLeast(secondaryPlugin.getPkg(),secondaryPlugin.getVersion())) {
                return true;
            }else
                return false;
        }
        if (isVersionMatch(tertiaryPlugin.getPkg(),tertiaryPlugin.getVersion())) {
            currentPlugin = AppPluginInfo.copy(tertiaryPlugin);
            if (isVersionAtLeast(tertiaryPlugin.getPkg(),tertiaryPlugin.getVersion())) {
                return true;
            }
        }
        return false;
    }

    public void launchInstalledPlugin(String pkgName) {
        if (currentPlugin == null || TextUtils.isEmpty(pkgName)) {
            return;
        }
        // Acts only when pkgName equals currentPlugin's package before reselection. Reselection
        // may then move currentPlugin to another candidate, and that package is the one launched.
        if (pkgName.equals(currentPlugin.getPkg())) {
            if(selectInstalledPlugin()) {
                launchApp(context,currentPlugin.getPkg());
            }
        }

    }

}
