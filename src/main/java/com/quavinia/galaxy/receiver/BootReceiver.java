package com.quavinia.galaxy.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.galaxy.activity.MainActivity;

/**
 * Starts the app when the device has booted and the menu's autostart setting is on. Declared in
 * the manifest for android.intent.action.BOOT_COMPLETED.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        boolean autoStart = AppConfigManager.getInstance().isAutoStart();
        ErrorLogManager.getInstance().logAutoStart("收到开机广播 自启动:" + autoStart);
        if (!autoStart) {
            return;
        }
        try {
            Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogManager.getInstance().logAutoStart("开机启动失败:" + e);
        }
    }

    /**
     * Called once the first channel plays: makes sure the receiver component is enabled, so the
     * next boot reaches it, and notes it in the autostart log.
     */
    public static void start(Context context) {
        try {
            ComponentName component = new ComponentName(context, BootReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            ErrorLogManager.getInstance().logAutoStart("开机广播已启用 自启动:" + AppConfigManager.getInstance().isAutoStart());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
