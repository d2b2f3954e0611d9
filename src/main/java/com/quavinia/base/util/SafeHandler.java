/*
 * Wraps a Handler on the main looper that reaches its owner only through a WeakReference, so
 * pending messages do not keep the owner reachable. Subclasses override onMessage, while
 * sendDelayedMessage and cancelMessages post or remove empty messages by their what code.
 */
package com.quavinia.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler {

    protected Handler handler = null;

    public SafeHandler(Context context) {
        // Prepares a Looper on a thread that lacks one. WeakHandler is always bound to the main
        // looper, so onMessage runs on the main thread whichever thread built this object.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        handler = new WeakHandler(this);
    }

    protected void onMessage(Message message) {

    }


    public void cancelMessages(int what) {
        handler.removeMessages(what);
    }

    public void sendDelayedMessage(int what, long delayMillis) {
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    private static class WeakHandler extends Handler {
        private final WeakReference<SafeHandler> target;

        public WeakHandler(final SafeHandler target) {
            super(Looper.getMainLooper());
            this.target = new WeakReference<SafeHandler>(target);
        }

        public WeakReference<SafeHandler> getTarget() {
            return target;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once the owner has been garbage-collected, get() returns null and the message is
            // dropped without a callback.
            if (getTarget() != null && getTarget().get() != null) {
                getTarget().get().onMessage(msg);
            }
        }
    }
}
