// Stand-in for the TVBus P2P engine (com.tvbus.engine.TVCore, native), which is not served here.
// It needs no service process: it reports itself ready ({"tvcore":0}) as soon as a listener is
// set, and start(channel) reports the channel's play URL at once. There is no P2P network, so an
// http(s) address is handed on as it is, and any other scheme (tvbus://host/path) is fetched over
// HTTP from the same host and path. Only the members the app calls.
package com.tvbus.engine;

import org.json.JSONObject;

public class TVCore {
    private static TVCore instance;
    private TVListener listener;

    private TVCore() {
    }

    public static synchronized TVCore getInstance() {
        if (instance == null) {
            instance = new TVCore();
        }
        return instance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onInited("{\"tvcore\":0}");
        }
    }

    public void start(String channel) {
        if (listener == null || channel == null) {
            return;
        }
        String url = channel;
        int index = channel.indexOf("://");
        if (index > 0 && !channel.startsWith("http://") && !channel.startsWith("https://")) {
            url = "http://" + channel.substring(index + 3);
        }
        try {
            listener.onStart(new JSONObject().put("channel", channel).toString());
            listener.onPrepared(new JSONObject().put("http", url).put("hls", url).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (listener != null) {
            listener.onStop("{}");
        }
    }
}
