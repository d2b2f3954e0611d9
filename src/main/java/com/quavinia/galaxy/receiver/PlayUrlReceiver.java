/*
 * Handles the "com.quavinia.action.playurl" broadcast, which carries an int "type" plus
 * "channelId" and "url" extras. For type 2 the channel id and URL go to the live ChannelPlayParser
 * instance. When no instance exists, the current plugin is passed to PluginManager instead. Any
 * exception is printed and swallowed.
 */
package com.quavinia.galaxy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavinia.base.manager.PluginManager;
import com.quavinia.base.play.source.ChannelPlayParser;

public class PlayUrlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("test_plugin", "接收到广播");
            if ("com.quavinia.action.playurl".equals(intent.getAction())) {
                int type = intent.getIntExtra("type", -1);
                // -1 is the default when the intent has no "type" extra, so such broadcasts are
                // dropped before any extra is read.
                if (type == -1) {
                    return;
                }
                Log.i("test_plugin", "类型:" + type);

                String channelId = intent.getStringExtra("channelId");
                String playUrl = intent.getStringExtra("url");
                if (type == 1) {

                } else if (type == 2) {
                    if (ChannelPlayParser.instance != null) {
                        ChannelPlayParser.instance.onChannelPlayUrl(channelId, playUrl);
                    } else {
                        PluginManager.getInstance().notifyPluginType3(PluginManager.currentPlugin);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
