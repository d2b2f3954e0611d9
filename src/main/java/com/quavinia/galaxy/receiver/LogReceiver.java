package com.quavinia.galaxy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.widget.CustomToast;

/**
 * Log channel opened by the debug code (UIEvent "open log"). Once started, the broadcast
 * ACTION_LOG uploads one of the local logs through PlayReportManager.uploadLog; the int extra
 * "type" picks it (1 play exceptions, 2 autostart, 3 errors; 1 by default).
 */
public class LogReceiver extends BroadcastReceiver {

    public static final String ACTION_LOG = "com.quavinia.action.log";

    private static LogReceiver receiver;

    /**
     * Registers the receiver on the application context; later calls only repeat the toast.
     */
    public static void start(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LogReceiver.class) {
            if (receiver == null) {
                receiver = new LogReceiver();
                app.registerReceiver(receiver, new IntentFilter(ACTION_LOG));
            }
        }
        CustomToast.makeText(app, "日志通道已开启", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || !ACTION_LOG.equals(intent.getAction())) {
            return;
        }
        int type = intent.getIntExtra("type", 1);
        PlayReportManager.getInstance().uploadLog("日志上报", type, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                CustomToast.makeText(context.getApplicationContext(), "日志上报成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String msg) {
                CustomToast.makeText(context.getApplicationContext(), "日志上报失败:" + code, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
