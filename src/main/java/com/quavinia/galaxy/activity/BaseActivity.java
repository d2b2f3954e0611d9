/*
 * Gives subclasses a network-change hook and analytics reporting tied to the activity lifecycle.
 * onStart registers a receiver for CONNECTIVITY_ACTION and onStop unregisters it, so the hook is
 * called only between those two calls. onPause and onResume forward to MobclickAgent after calling
 * the superclass. An int mode is kept for subclasses to set and read.
 */
package com.quavinia.galaxy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;

import com.quavinia.base.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Base activity that reports network changes to onNetworkChanged while started and reports pause
 * and resume to MobclickAgent.
 */
public class BaseActivity extends AppCompatActivity {
    private int mode;
    private ConnectivityReceiver receiver;

    /**
     * Builds a fresh receiver on each call and listens only for CONNECTIVITY_ACTION. Exceptions
     * are printed rather than thrown, so onStart always completes.
     */
    private void registerNetReceiver() {
        try {
            receiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field after unregistering makes a second call do nothing, as does a call with
     * no earlier register.
     */
    private void unregisterNetReceiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook for subclasses to override. It runs on the main thread for every connectivity
     * broadcast while the activity is started, with no filtering of repeated values.
     */
    public void onNetworkChanged(boolean connected) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int getMode() {
        return mode;
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onStart() {
        super.onStart();
        registerNetReceiver();
    }

    protected void onStop() {
        super.onStop();
        unregisterNetReceiver();
    }

    // Hands every connectivity change to onNetworkChanged
    private class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        /**
         * Tells onNetworkChanged whether the network is connected on each connectivity broadcast.
         */
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged(NetworkUtils.isConnected(getApplicationContext()));
        }
    }

}
