/*
 * Wraps the TVBus engine. The singleton registers itself as TVCore's listener, starts TVService,
 * and then reacts to the engine's JSON callbacks. Readiness arrives asynchronously: onInited sets
 * initialized, and startPlayback and stopPlayback do nothing until it is true. startPlayback
 * records the requested channel and clears playUrl; onPrepared later fills playUrl, and
 * getUrlForChannel hands it out only for the channel started last. release stops playback and the
 * service and clears the flag, so init can run again.
 */
package com.quavinia.base.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.util.HWInfoHelper;
import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVListener;
import com.tvbus.engine.TVService;

import org.json.JSONObject;

public class TvBusManager implements TVListener {

    private static TvBusManager instance;
    private TVCore tvCore;
    private boolean initialized = false;
    /**
     * The last id given to startPlayback, kept even when the engine was not ready to start it.
     */
    private String channelId;
    private String playUrl;
    private Context context;

    private TvBusManager(){
        context = BaseApplication.getContext();
        init();
    }

    public static TvBusManager getInstance() {
        if (instance == null) {
            synchronized (TvBusManager.class) {
                if (instance == null) {
                    instance = new TvBusManager();
                }
            }
        }
        return instance;
    }


    public void init(){
        try{
            // The flag becomes true only in onInited, so calls made before that callback repeat
            // the listener registration and the service start.
            if(initialized){
                return;
            }

            tvCore = TVCore.getInstance();


            String coreVersion = tvCore.getVersion();

            Log.i("TvBusManager", "启动so版本:" + coreVersion);
            tvCore.setTVListener(this);

            Intent intent = new Intent(context, TVService.class);
            intent.setPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void release(){
        try {
            stopPlayback();
            initialized = false;
            Intent intent = new Intent(context, TVService.class);
            intent.setPackage(context.getPackageName());
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback(){
        try {
            if (!initialized || tvCore  == null) {
                return;
            }
            tvCore.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInfo(String json) {
        Log.i("TvBusManager", "onInfo:" + json);
    }



    @Override
    public void onInited(String json) {
        Log.i("TvBusManager", "onInited:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "tvcore" field defaults to 1, so only an explicit 0 marks the engine
            // ready.
            int coreStatus = jsonObject.optInt("tvcore", 1);
            initialized = coreStatus == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onPrepared(String json) {
        Log.i("TvBusManager", "onPrepared:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // On special boxes "hls" is preferred. If that key is absent, the method returns
            // without trying "http"; an empty value falls through to the "http" checks.
            if(HWInfoHelper.getInstance().isSpecialBox()){
                if(!jsonObject.has("hls")){
                    return;
                }
                String url = jsonObject.getString("hls");
                if(!TextUtils.isEmpty(url)){
                    playUrl = url;
                    return;
                }
            }
            // Otherwise "http" wins. A missing key leaves playUrl unchanged, and an empty value
            // falls back to "hls".
            if(!jsonObject.has("http")){
                return;
            }
            String url = jsonObject.getString("http");
            if(!TextUtils.isEmpty(url)){
                playUrl = url;
                return;
            }
            String hlsUrl = jsonObject.has("hls") ? jsonObject.getString("hls") : "";
            if(!TextUtils.isEmpty(hlsUrl)){
                playUrl = hlsUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQuit(String json) {
        Log.i("TvBusManager", "onQuit:" + json);
    }

    @Override
    public void onStart(String json) {
        Log.i("TvBusManager", "onStart:" + json);
    }

    @Override
    public void onStop(String json) {
        Log.i("TvBusManager", "onStop:" + json);
    }

    public void startPlayback(String channelId) {
        try {
            // Cleared first, so getUrlForChannel returns "" rather than the previous channel's
            // address until onPrepared answers.
            playUrl = "";
            this.channelId = channelId;
            Log.i("TvBusManager", "startTvBus:  mChannelId" + this.channelId + "  isInitSucc:" + initialized + "  mTvCore:" + tvCore);
            if (!initialized || tvCore == null) {
                return;
            }
            tvCore.start(channelId);
        }catch (Exception e){
            Log.i("TvBusManager","exception:" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Returns null when either id is empty or the id differs from the one started last. Example:
     * after startPlayback("a") and before onPrepared, asking for "a" gives "" and asking for "b"
     * gives null.
     */
    public String getUrlForChannel(String channelId){

        try {
            if (TextUtils.isEmpty(this.channelId) || TextUtils.isEmpty(channelId)) {
                return null;
            }
            if (!this.channelId.equals(channelId)) {
                return null;
            }


            return playUrl;

        }catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }
}
