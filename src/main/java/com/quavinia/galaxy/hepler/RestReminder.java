package com.quavinia.galaxy.hepler;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quavinia.base.event.RestTipEvent;
import com.quavinia.base.manager.ErrorLogManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts viewing time without a key press. Once REST_MILLIS pass with no key, it posts a
 * RestTipEvent (MainActivity shows RestTipFragment) and stops counting until it is started again.
 * MainActivity resets it on every key; RequestManager starts and stops it with the other requests.
 */
public class RestReminder {

    /** Viewing time without a key press after which the rest tip is shown. */
    public static final long REST_MILLIS = 4 * 60 * 60 * 1000L;
    private static final long CHECK_MILLIS = 60 * 1000L;

    private static RestReminder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile long lastActiveTime = SystemClock.elapsedRealtime();
    private boolean running = false;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (SystemClock.elapsedRealtime() - lastActiveTime >= REST_MILLIS) {
                running = false;
                ErrorLogManager.getInstance().logException("长时间未操作，提示休息");
                EventBus.getDefault().post(new RestTipEvent());
            } else {
                handler.postDelayed(this, CHECK_MILLIS);
            }
        }
    };

    private RestReminder() {
    }

    public static RestReminder getInstance() {
        if (instance == null) {
            synchronized (RestReminder.class) {
                if (instance == null) {
                    instance = new RestReminder();
                }
            }
        }
        return instance;
    }

    /**
     * A key was pressed: the count starts again from now.
     */
    public void resetActivity() {
        lastActiveTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts counting from now.
     */
    public void startRequests() {
        resetActivity();
        pauseRequests();
    }

    /**
     * Back to waiting after the tip was answered: counting runs on from the last key press.
     */
    public void pauseRequests() {
        running = true;
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, CHECK_MILLIS);
    }

    /**
     * Stops counting, e.g. while the tip is shown or the app is in the background.
     */
    public void stopRequests() {
        running = false;
        handler.removeCallbacks(checkTask);
    }
}
