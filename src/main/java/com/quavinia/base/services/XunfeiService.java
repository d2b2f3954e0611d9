/*
 * Bridges AppService callbacks to the player app. Each command becomes an explicit activity intent
 * for a fixed target package, carrying a channel number or name, or asking for the next or
 * previous channel. The channel list is rebuilt and handed to the base class when data loads or
 * when the no-argument a() is called, and a stored version keeps it from being resent while
 * unchanged. Bus events for play start and stop pass the current channel name, or an empty one, to
 * the base class. onCreate registers the listeners and the bus subscription, and onDestroy removes
 * the subscription.
 */
package com.quavinia.base.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.xiri.AppService;
import com.iflytek.xiri.video.channel.ChannelItem;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.event.DataLoadEvent;
import com.quavinia.base.event.PlayStartEvent;
import com.quavinia.base.event.PlayStopEvent;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.util.DataStore;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XunfeiService extends AppService implements AppService.f {


    /**
     * Opens the target package only when another app is in front, so a callback that arrives while
     * this app is on top does not relaunch it.
     */
    private AppService.b_2 channelListener  = new b_2() {
        @Override
        public void a(Intent intent) {
            if (!getPackageName().equals(getTopPackageName(getBaseContext()))) {
                final Intent intent1 = new Intent("com.dami.tv.APP_OPEN");
                intent1.setPackage("com.dami.tv");
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        a(this);
        a(channelListener);
        // Pairs with the unregister in onDestroy; without it the default bus keeps a reference to
        // the destroyed service and keeps delivering events to it.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoadEvent(DataLoadEvent event){
        if (event == null) return;
        syncChannelList();

    }

    /**
     * Runs the same sync as a data-load event; the version check keeps repeated calls from
     * resending an unchanged list.
     */
    @Override
    protected void a() {
        syncChannelList();
    }

    @Override
    public void a(int type, int direction) {
        // Only type is used, and it is sent as the "number" extra; direction is ignored.
        Intent intent = new Intent("com.dami.tv.APP_OPEN");
        intent.setPackage("com.dami.tv");
        intent.putExtra("number", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static String getTopPackageName(Context context)
    {
        // "activity" is the value of Context.ACTIVITY_SERVICE. The list is limited to one entry,
        // the most recent task, and the package of that task's top activity is returned.
        ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        return runningTaskInfo.topActivity.getPackageName();
    }

    @Override
    public void a(String cmd, String silentData, int h) {
        // cmd becomes the "name" extra; silentData and h are not used.
        Intent intent = new Intent("com.dami.tv.APP_OPEN");
        intent.setPackage("com.dami.tv");
        intent.putExtra("name", cmd);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void b(int direction) {
        if (!getPackageName().equals(getTopPackageName(getBaseContext()))) {
            final Intent intent = new Intent("com.dami.tv.APP_OPEN");
            intent.setPackage("com.dami.tv");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void c(int direction) {
        // Asks for the next channel, and a(int) below asks for the previous one; neither uses
        // direction.
        Intent intent = new Intent("com.dami.tv.CHANNEL_NEXT_CHANNEL");
        intent.setPackage("com.dami.tv");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void a(int direction) {
        Intent intent = new Intent("com.dami.tv.CHANNEL_PREV_CHANNEL");
        intent.setPackage("com.dami.tv");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the list only when the version stored under "xunfei_channel_version" differs from the
     * manager's current version, so an unchanged version skips all work.
     */
    void syncChannelList(){
        try{
            String version = ChannelManager.getInstance().getVersion();
            ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
            String prevVersion = (String)DataStore.getPref("xunfei_channel_version", "0");
            if (TextUtils.isEmpty(prevVersion) || !prevVersion.equals(version)){
                List<LiveChannel> liveChannelList = ChannelManager.getInstance().getAllChannels();
                // A null or empty channel list returns at once without saving the version, so the
                // next call tries again.
                if (liveChannelList != null && !liveChannelList.isEmpty()){
                    for (LiveChannel channel: liveChannelList){
                        if (channel != null && !TextUtils.isEmpty(channel.getName())){
                            ChannelItem item = new ChannelItem();
                            // Separators and spaces are stripped, so "News · 2 - HD" becomes
                            // "News2HD"; the number becomes a string, so 7 becomes "7".
                            item.name = channel.getName().replace("·", "").replace(" ", "").replace("-", "");
                            item.number = channel.getNumber()+"";
                            list.add(item);
                        }
                    }
                }else return;

                // The version is saved only after a non-empty list has been handed over; if every
                // channel was skipped, nothing is stored and the sync runs again next time.
                if (!list.isEmpty()){
                    a(getBaseContext(), list);
                    DataStore.putPref("xunfei_channel_version", version);
                }
            }
        }catch (Exception e){
            // An exception thrown before putPref leaves the old version stored, so the list is
            // rebuilt on the next call.
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayStartEvent(PlayStartEvent event){
        // Only events with a channel that has a non-empty name are passed on.
        if (event != null && event.getLiveChannel() != null && !TextUtils.isEmpty(event.getLiveChannel().getName())){
            notifyPlayChannel(event.getLiveChannel().getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayStopEvent(PlayStopEvent event){
        // A stop passes an empty name with false, the counterpart of the name with true sent on
        // start.
        a(this, "", false);
    }

    void notifyPlayChannel(String channelName){
        // Failures are logged here so that the event handler never throws back into the bus.
        try{
            a(getBaseContext(), channelName, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
