/*
 * Runs a self-repeating loop on a handler. Each round submits ActiveManager.fetchToken() to the
 * shared cache thread pool and then, unless stopped, posts message 421 to run again after 3600000.
 * start() clears the flag and runs a round at once; stop() sets the flag and cancels the pending
 * message.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.util.SafeHandler;

public class CacheRefreshRequest extends SafeHandler {
    private boolean stopped = false;

    public CacheRefreshRequest(Context context) {
        super(context);
    }

    private void scheduleCacheRefresh() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ActiveManager.getInstance().fetchToken();
            }
        });
        // The token fetch is queued before this check, so a round that races with stop() still
        // fetches once but posts no further message.
        if (stopped) {
            return;
        }
        sendDelayedMessage(421, 3600000L);
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) {
            return;
        }
        scheduleCacheRefresh();
    }

    /**
     * start scheduler
     */
    public void start() {
        stopped = false;
        scheduleCacheRefresh();
    }

    /**
     * Stop service thread work.
     */
    public void stop() {
        stopped = true;
        cancelMessages(421);
    }
}
