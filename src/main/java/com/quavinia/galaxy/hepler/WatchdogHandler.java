/*
 * Restarts the app when the thread behind this handler stops processing messages. While running,
 * the handler zeroes idleSeconds on each of its own messages and reposts one a second later. A
 * separate thread adds one to the count each second, so a blocked handler thread lets the count
 * reach 30, after which the process is killed; the app is relaunched first unless it is in the
 * background.
 */
package com.quavinia.galaxy.hepler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.util.ProcessHelper;

public class WatchdogHandler extends Handler {
    private static final int kNotifyMessageID = 54;
    /**
     * Zeroed on the handler's thread and incremented on the watchdog thread.
     */
    public static long idleSeconds = 0L;
    private Context context;
    private volatile boolean running = false;
    private volatile WatchdogThread thread;

    public WatchdogHandler(Context context, int watchdogTimeout) {
        this.context = context;

    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == kNotifyMessageID) {
            idleSeconds = 0L;
            // Once stopWatchdog clears the flag, a message already being handled does not schedule
            // the next one.
            if (this.running) {
                sendEmptyMessageDelayed(kNotifyMessageID, 1000L);
            }
        }
    }

    public void startWatchdog() {
        this.running = true;
        sendEmptyMessage(kNotifyMessageID);
        thread = new WatchdogThread();
        thread.start();
    }

    public void stopWatchdog() {
        this.running = false;
        removeMessages(kNotifyMessageID);
    }

    private class WatchdogThread extends Thread {
        private WatchdogThread() {
        }

        /**
         * Relaunches only from the foreground; the process is killed either way.
         */
        private void restartApp() {
            try {
                ErrorLogManager.getInstance().logError("检测到应用卡死，重启应用");
                if (!ProcessHelper.isAppInBackground(WatchdogHandler.this.context)) {
                    ProcessHelper.restartApp(WatchdogHandler.this.context);
                }
                Process.killProcess(Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while (true) {
                // stopWatchdog ends this thread within about a second. Each startWatchdog starts a
                // new thread, which also ends the one before it.
                if (WatchdogHandler.this.running && WatchdogHandler.this.thread == this) {
                    WatchdogHandler.idleSeconds += 1L;
                    // Fires after about 30 one-second steps without a handled message, as the
                    // count runs 1, 2, up to 30 while the handler's thread is blocked.
                    if (WatchdogHandler.idleSeconds >= 30L) {
                        restartApp();
                    }
                    try {
                        sleep(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }

        }
    }
}
