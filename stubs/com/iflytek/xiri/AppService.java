// Stand-in for the iFlytek Xiri SDK's AppService (obfuscated names as the app calls them), which is
// not served here: the Service base class through which the voice assistant host talks to the app.
// The host side is onStartCommand: the assistant's command comes as the "command" extra
// ("number" with int extra "number", "name" with extra "name", "next", "prev", "open", "channel",
// "sync") and goes to the registered listeners. What the app hands back (channel list, now
// playing) is logged under the tag "Xiri".
package com.iflytek.xiri;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.iflytek.xiri.video.channel.ChannelItem;

import java.util.List;

public class AppService extends Service {

    /** Voice commands for a TV-channel app. */
    public interface f {
        /** Play channel number {@code number}. */
        void a(int number, int direction);

        /** Play the channel named {@code name}. */
        void a(String name, String silentData, int h);

        /** Open the app. */
        void b(int direction);

        /** Next channel. */
        void c(int direction);

        /** Previous channel. */
        void a(int direction);
    }

    /** The assistant opens the app's channel page. */
    public interface b_2 {
        void a(Intent intent);
    }

    private f commandListener;
    private b_2 channelListener;

    protected void a(f listener) {
        commandListener = listener;
    }

    protected void a(b_2 listener) {
        channelListener = listener;
    }

    /** The host asks for the channel list. */
    protected void a() {
    }

    /** Hands the channel list to the assistant. */
    public void a(Context context, List<ChannelItem> channels) {
        Log.i("Xiri", "channels: " + channels.size());
        for (ChannelItem item : channels) {
            Log.i("Xiri", "channel " + item.number + " " + item.name);
        }
    }

    /** Tells the assistant what is playing; playing false clears it. */
    public void a(Context context, String channelName, boolean playing) {
        Log.i("Xiri", "playing: " + (playing ? channelName : ""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra("command");
        if (command != null) {
            if ("sync".equals(command)) {
                a();
            } else if ("channel".equals(command)) {
                if (channelListener != null) {
                    channelListener.a(intent);
                }
            } else if (commandListener != null) {
                if ("number".equals(command)) {
                    commandListener.a(intent.getIntExtra("number", 0), 0);
                } else if ("name".equals(command)) {
                    commandListener.a(intent.getStringExtra("name"), null, 0);
                } else if ("next".equals(command)) {
                    commandListener.c(0);
                } else if ("prev".equals(command)) {
                    commandListener.a(0);
                } else if ("open".equals(command)) {
                    commandListener.b(0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
