/*
 * Restarts the app on request. A start command whose "type" extra is 1 waits 1.5 seconds, launches
 * the app's open action inside its own package and then kills the current process, so the
 * relaunched activity comes up in a fresh process.
 */
package com.quavinia.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class RestartService extends Service {

    /**
     * Bound to the looper of the thread that creates the service, which is where the delayed
     * restart runs.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other type value, a missing extra or a null intent schedules nothing and only
        // returns the default result.
        if (intent != null && intent.hasExtra("type") && intent.getIntExtra("type", 999) == 1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.dami.tv.APP_OPEN");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                    // The kill comes after startActivity, so the launch request has already been
                    // sent when this process ends.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1500);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
