/*
 * Detects the Home key by listening for the system broadcast that closes system dialogs and
 * calling the supplied listener when its "reason" extra is "homekey". Callers pair register() with
 * unregister(). The registered flag makes unregister a no-op when nothing is registered, and a
 * null context turns both methods into no-ops.
 */
package com.quavinia.galaxy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听是否点击了Home键将客户端推到后台
 */
public class HomeReceiver extends BroadcastReceiver {
    private Context context;
    private IntentFilter filter;
    /**
     * Set by register and cleared by unregister, so a second unregister returns early instead of
     * asking the context to drop a receiver it no longer holds.
     */
    private boolean registered = false;
    private HomeListener listener;

    public interface HomeListener {
        void run();
    }

    public HomeReceiver(Context context, HomeListener listener) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.listener = listener;
    }

    public void register() {
        if (context == null) {
            return;
        }

        try {
            registered = true;
            context.registerReceiver(this, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {
        if (context == null) {
            return;
        }

        if (!registered) {
            return;
        }

        try {
            registered = false;
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onReceive(Context context, Intent intent) {
        // The same action is broadcast for other reasons too, so only the "homekey" reason reaches
        // the listener.
        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            if (reason != null) {
                if (reason.equals("homekey")) {
                    if (listener != null) {
                        listener.run();
                    }
                }
            }
        }
    }
}
