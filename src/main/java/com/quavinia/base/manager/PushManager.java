package com.quavinia.base.manager;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * Holds the push message for the next start: the channel it names is played first
 * (ChannelNavigator.playInitialChannel), and a message whose notification opened the app also
 * opens the search page once playing starts. The push service hands messages in through
 * onMessage; its SDK is not part of this build, so no message arrives unless onMessage is
 * called. clearMessages() drops the messages once the page has stopped.
 */
public class PushManager {

    public static class PushMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        private String channelId;
        private String title;
        private String text;

        public PushMessage(String channelId, String title, String text) {
            this.channelId = channelId;
            this.title = title;
            this.text = text;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }

    private static volatile PushMessage pushMessage;
    private static volatile PushMessage openMessage;

    private PushManager() {
    }

    /** Process start: the push service's set-up; there is none without its SDK. */
    public static void init(Application application) {
        Log.i("PushManager", "no push service in this build");
    }

    /** The main page is up; logs whether a message is waiting. */
    public static void initPush(Context context) {
        Log.i("PushManager", "pending push:" + (pushMessage != null ? pushMessage.getChannelId() : null));
    }

    /** The main page stopped: the messages of this start are used up. */
    public static void clearMessages() {
        pushMessage = null;
        openMessage = null;
    }

    /**
     * A message from the push service; opened is true when the user opened it from its
     * notification.
     */
    public static void onMessage(PushMessage message, boolean opened) {
        if (message == null) return;
        pushMessage = message;
        if (opened) {
            openMessage = message;
        }
    }

    public static PushMessage getPushMessage() {
        return pushMessage;
    }

    public static PushMessage getOpenMessage() {
        return openMessage;
    }
}
