/*
 * Holds the startup channel choice: a single saved LiveChannel, read synchronously at
 * construction, and a schedule list of FirstChannelInfo entries loaded in the background. Both are
 * persisted through DataStore on the cache thread pool. pickCurrentInfo filters the schedule by
 * today's date and time of day. It then chooses between the first "99999" entry and the first
 * other entry, depending on how recently recordExitTime was called.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.FirstChannelList;
import com.quavinia.base.bean.FirstChannelList.FirstChannelInfo;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FirstChannelManager {
    private static FirstChannelManager instance;
    /**
     * Stays 0 until recordExitTime runs, so before any recorded exit the elapsed time is huge and
     * pickCurrentInfo takes the not-recent branch.
     */
    static public long lastExitTime = 0;
    /**
     * Threshold in milliseconds separating a recent exit from an older one in pickCurrentInfo.
     */
    static public long minIntervalMillis = 1000l;
    public static void recordExitTime() {
        lastExitTime = System.currentTimeMillis();
    }

    private LiveChannel firstChannel;
    private FirstChannelList channelList;
    private FirstChannelManager() {
        firstChannel = DataStore.get("first_channel","first_channel_new");
        loadChannelListAsync();
    }
    public static FirstChannelManager getInstance() {
        if (instance == null) {
            synchronized (FirstChannelManager.class) {
                if (instance == null) {
                    instance = new FirstChannelManager();
                }
            }
        }
        return instance;
    }
    private void loadChannelListAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Until this task finishes, channelList is null and pickCurrentInfo returns null.
                channelList = DataStore.get("first_channel_list","first_channel_list_new");
            }
        });
    }

    public void setChannelList(FirstChannelList channelList) {
        this.channelList = channelList;
        saveChannelList(channelList);
    }

    @Nullable
    public LiveChannel getFirstChannel() {
        return firstChannel;
    }

    /**
     * Falls back to "0" when no list is loaded or the list has an empty version.
     */
    public String getChannelListVersion(){
        if(channelList!=null && !TextUtils.isEmpty(channelList.getVersion())){
            return channelList.getVersion();
        }
        return "0";
    }
    /**
     * Checks the persisted store rather than the in-memory field, so it can be true before the
     * background load has set channelList.
     */
    public boolean hasChannelListCache(){
        return DataStore.contains("first_channel_list","first_channel_list_new");
    }
    /**
     * The in-memory field changes at once, while persistence is queued; a null channel is also
     * written, which is how clearFirstChannel erases it.
     */
    public void setFirstChannel(LiveChannel channel) {
        firstChannel = channel;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("first_channel","first_channel_new",channel);
            }
        });
    }

    /**
     * Returns null when no list is loaded, no entry is in its window, or any exception is thrown.
     */
    public FirstChannelInfo pickCurrentInfo(){
        try{
            if(channelList==null || channelList.getList()==null || channelList.getList().isEmpty()){
                Logger.info("FirstChannelManager","数据为空");
                return null;
            }

            Logger.info("FirstChannelManager","上次退出时间："+lastExitTime+"  当前时间："+System.currentTimeMillis()
            +"  间隔时间:"+(System.currentTimeMillis()-lastExitTime));
            // Both the date range and the time-of-day range are inclusive. For example, dates 10
            // to 12 accept a current date of 12 and skip 13, and seconds 3600 to 7200 accept 7200.
            int curDate = TimeUtil.getDateInt();
            long curTime = TimeUtil.getSecondOfDay();
            List<FirstChannelInfo> originList = channelList.getList();
            List<FirstChannelInfo> resultList = new ArrayList<>();
            for(FirstChannelInfo channelInfo : originList){
                if(channelInfo==null){
                    Logger.info("FirstChannelManager","数据非法1");
                    continue;
                }

                long startDate = channelInfo.getStartDateInt();
                long endDate = channelInfo.getEndDateInt();
                if(curDate<startDate || endDate<curDate){
                    Logger.info("FirstChannelManager","数据非法2 startDate:"+startDate+"  endDate:"+endDate+"  curDate:"+curDate);
                    continue;
                }
                long startTime = channelInfo.getStartSecondOfDay();
                long endTime = channelInfo.getEndSecondOfDay();

                if(curTime<startTime || endTime<curTime){
                    Logger.info("FirstChannelManager","数据非法3： "+startTime+"  curTime:"+curTime+"  endTime:"+endTime);
                    continue;
                }
                resultList.add(channelInfo);
            }
            if(resultList.isEmpty()){
                return null;
            }
            FirstChannelInfo liveChannelInfo = null;
            FirstChannelInfo ppInfo = null;
            // Takes the first "99999" entry and the first other entry in list order, and stops
            // scanning once both are found.
            for(FirstChannelInfo info : resultList){
                if("99999".equals(info.getChannelId())){
                    if(ppInfo==null){
                        ppInfo = info;
                    }
                }else{
                    if(liveChannelInfo==null){
                        liveChannelInfo = info;
                    }
                }
                if(liveChannelInfo!=null && ppInfo!=null){
                    break;
                }
            }
            Logger.info("FirstChannelManager","liveChannelInfo："+liveChannelInfo);
            Logger.info("FirstChannelManager","ppInfo："+ppInfo);
            // Within the interval after the last exit, only the "99999" entry can be returned and
            // otherwise null. After that, the other entry wins and "99999" is the fallback. For
            // example, an exit at 10000 ms and a current time of 10500 ms gives 500, which is
            // below 1000.
            if(System.currentTimeMillis()-lastExitTime<minIntervalMillis){
                if(liveChannelInfo!=null && ppInfo!=null){
                    return ppInfo;
                }else if(ppInfo!=null){
                    return ppInfo;
                }else if(liveChannelInfo!=null){
                    return null;
                }else{
                    return null;
                }
            }else{
                if(liveChannelInfo!=null && ppInfo!=null){
                    return liveChannelInfo;
                }else if(liveChannelInfo!=null){
                    return liveChannelInfo;
                }else if(ppInfo!=null){
                    return ppInfo;
                }else{
                    return null;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Assigns the field and queues a DataStore write of the same list; setChannelList relies on
     * this method for persistence.
     */
    public void saveChannelList(FirstChannelList channelList) {
        this.channelList = channelList;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("first_channel_list","first_channel_list_new",channelList);
            }
        });
    }

    /**
     * Clears the field and also queues writing null to the store, so the cleared state survives a
     * restart.
     */
    public void clearFirstChannel(){
       firstChannel = null;
       setFirstChannel(null);
    }


}
