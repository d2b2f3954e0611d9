/*
 * A Handler that holds its owner only through a weak reference and passes each message to
 * onMessage with that owner. Messages are dropped once the owner has been collected.
 */
package com.quavinia.base.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> ref;

    public WeakHandler(T owner) {
        ref = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        if (ref != null && ref.get() != null) {
            onMessage(ref.get(), msg);
        }
    }

    public abstract void onMessage(T owner, Message msg);

}
