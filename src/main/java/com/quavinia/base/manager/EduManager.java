/*
 * Resolves an education channel's daily program schedule and the play address of the program
 * airing at a given time. loadChannel reads the schedule from a DataStore entry keyed by channel
 * and date. When that entry is missing, it asks the play API for a JSON path, downloads and parses
 * the schedule, and caches it asynchronously. getPlayUrl picks the current program, keeps it and
 * its channel as shared state, and starts a background EpgWatcher that posts a PlaySourceEvent
 * once the clock leaves that program's window. reset, which loadChannel runs first, clears that
 * state and stops the watcher, so any schedule load also ends the current watch.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.EduChannel;
import com.quavinia.base.bean.EduData;
import com.quavinia.base.bean.EduEpg;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.PlaySourceEvent;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.ResultData;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class EduManager {
    private static EduManager instance;

    public static EduManager getInstance() {
        if (instance == null) {
            synchronized (EduManager.class) {
                if (instance == null) {
                    instance = new EduManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set by getPlayUrl and read by the watcher thread, getProgramOffset, isEpgUnavailable and
     * extendCurrentEpg; null means no program is being tracked.
     */
    private EduChannel currentChannel;
    private EduEpg currentEpg;
    /**
     * Zero means live playback; any other value makes getProgramOffset measure from timeShift
     * instead of the clock.
     */
    private int offset;
    /**
     * Set through setTimeShift, and set back to 0 whenever getProgramOffset runs in live mode.
     */
    private long timeShift;


    private EduManager() {

    }

    /**
     * Clears the old watcher's running flag before starting a new thread, so the old loop exits at
     * its next check.
     */
    private void startWatcher(){
        if(watcher != null){
            watcher.running = false;
            watcher = null;
        }
        watcher = new EpgWatcher();
        watcher.running = true;
        new Thread(watcher).start();
    }

    private void stopWatcher(){
        if(watcher != null){
            watcher.running = false;
            watcher = null;
        }
    }

    private EpgWatcher watcher ;
    private class EpgWatcher implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            try {
                // Polls once per second. When reset nulls the current channel or program, the loop
                // ends on its next pass.
                while (running) {
                    if(currentChannel == null || currentEpg == null){
                        running = false;
                        return;
                    }
                    // The times are read on every pass, so an extendCurrentEpg call while the
                    // watcher runs pushes back the switch.
                    long startTime = currentEpg.getStartTime2();
                    long endTime = currentEpg.getEndTime2();
                    long curTime = TimeUtil.currentTime();
                    Logger.info("test_edu", "curTime:" + curTime + "  startTime:" + startTime + "  endTime:" + endTime);
                    // Inside the window the thread sleeps. Example: with start 1000 and end 5000
                    // it keeps waiting at any time from 1001 through 5000 and posts at 5001.
                    if(curTime > startTime && curTime <= endTime){
                        try{
                            Thread.sleep(1000);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        Logger.info("test_edu", "发送消息");
                        // Tells listeners to pick a new play source, then the watcher ends itself;
                        // a new watcher starts only from another getPlayUrl.
                        EventBus.getDefault().post(new PlaySourceEvent(0));
                        running = false;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns how far into the current program playback is. In live mode it is now minus the
     * program start; for example, now 10500 and start 10000 give 500. In time-shifted mode it is
     * timeShift minus the program start. Any exception, or having no program in live mode, gives
     * 0.
     */
    public long getProgramOffset(){

        try {
            if (offset == 0) {
                Logger.info("test_edu", "直播时间");
                timeShift = 0;
                if(currentEpg == null){
                    return 0;
                }
                return TimeUtil.currentTime() - currentEpg.getStartTime2();
            } else {
                Log.i("test_edu", "时移时间:" + timeShift + "   节目开始时间:" + currentEpg.getStartTime2());
                return timeShift - currentEpg.getStartTime2();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;

    }

    public boolean isEpgUnavailable() {
        //判断当前时间段的节目数据是否有问题或者没有
        if (currentEpg == null || "课间休息".equals(currentEpg.getName()) || TextUtils.isEmpty(currentEpg.getPlayUrl())) {
            return true;
        }
        return false;
    }

    public void reset() {
        currentChannel = null;
        currentEpg = null;
        stopWatcher();
    }

    public EduChannel getCurrentChannel() {
        return currentChannel;
    }

    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
    }

    /**
     * Runs reset first. Returns null when channelId is empty, when the request fails, and when the
     * API reports no data. Codes 204 and 205 cache an empty EduChannel, so a later call for the
     * same channel and date finds that cached channel and returns it without contacting the API.
     */
    public EduChannel loadChannel(final String channelId, String sourceId, String queryDate) {
        try {
            reset();

            if (TextUtils.isEmpty(channelId)) {
                return null;
            }
            EduChannel eduChannel = loadCachedChannel(channelId, queryDate);
            Logger.info("test_edu", "缓存数据:" + eduChannel);
            if (eduChannel == null) {
                // An anonymous request whose only change is the endpoint taken from ApiUrls.
                BaseRequest eduRequest = new GetRequest() {
                    @Override
                    public String getUrl() {
                        return ApiUrls.getPlayYunUrl();
                    }
                };
                HashMap<String, Object> map = new HashMap<>();
                long version = KeyCacheManager.getInstance().getKeyListVersion();
                map.put("keyversion", version);
                eduRequest.setPublicParams(map);
                HashMap<String, Object> privateMap = new HashMap<>();
                privateMap.put("source_id", sourceId);
                privateMap.put("date", queryDate);
                eduRequest.setMaxRetries(0);
                eduRequest.setPrivateParams(privateMap);
                eduRequest.setRetryOnFailure(true);
                ResultData resultData = eduRequest.execute(EduData.class);
                if (resultData != null && resultData.getCode() == 200 && resultData.getData() != null) {
                    // The API returns only a path; the schedule itself is fetched from that path
                    // as JSON and mapped by Gson onto EduChannel.
                    String url = ((EduData) resultData.getData()).getPath();
                    String jsonData = HttpUtils.fetchText(url, null);
                    eduChannel = new Gson().fromJson(jsonData, EduChannel.class);
                    if (eduChannel == null) {
                        return null;
                    }
                    saveChannel(channelId, queryDate, eduChannel);
                    Logger.info("test_edu", "接口数据:" + eduChannel);

                } else if(resultData != null && (resultData.getCode() == 205 || resultData.getCode() == 204)){
                    saveChannel(channelId, queryDate, new EduChannel());
                }
            }

            if (eduChannel == null) {
                Logger.info("test_edu","没有节目单信息");
                return null;
            }

            return eduChannel;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public EduEpg getCurrentEpg() {
        return currentEpg;
    }


    /**
     * Unlike getEpgs, this may go to the network through loadChannel. Because loadChannel resets,
     * it also clears the current program and stops the watcher.
     */
    public List<LiveEpg> getEpgList(String channelId, String sourceId, String queryDate) {
        List<LiveEpg> data = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(queryDate)) {
                return data;
            }

            EduChannel channel = loadChannel(channelId, sourceId, queryDate);
            if (channel != null) {
                List<EduEpg> eduEpgList = channel.getList();
                if (eduEpgList != null && !eduEpgList.isEmpty()) {
                    for (EduEpg epg : eduEpgList) {
                        data.add(epg.formatLiveEpg());
                    }
                }
            }
            Logger.info("test_epg", "getLiveEpg:  size：" + data.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Builds the key from queryDate as passed, without removing dashes as loadCachedChannel and
     * saveChannel do, so it matches their entries only for dates passed without dashes.
     */
    public boolean hasCachedChannel(String channelId, String queryDate) {
        String fileName = "edu_channel_" + channelId + "_" + queryDate;
        return DataStore.contains(fileName, fileName);
    }

    /**
     * Reads only the cache and leaves the current program state untouched; returns an empty list
     * when nothing is cached.
     */
    public List<LiveEpg> getEpgs(String channelId, String date) {
        List<LiveEpg> data = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(date)) {
                return data;
            }
            Logger.info("test_epg", "getLiveEpg2:  channelId：" + channelId + "  date:" + date);
            EduChannel channel = loadCachedChannel(channelId, date);
            if (channel != null) {
                List<EduEpg> eduEpgList = channel.getList();
                if (eduEpgList != null && !eduEpgList.isEmpty()) {
                    for (EduEpg epg : eduEpgList) {
                        data.add(epg.formatLiveEpg());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("test_epg", "getLiveEpg2:  size：" + data.size());
        return data;
    }


    /**
     * Sets the program end to start plus leastTime, so the watcher keeps waiting until that new
     * end; for example, start 2000 and leastTime 600 give end 2600.
     */
    public void extendCurrentEpg(long leastTime) {
        try {
            if (currentEpg == null) {
                return;
            }

            currentEpg.setEndTime2(currentEpg.getStartTime2() + leastTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Selects the first program with start <= curTime < end. Returns null when there is no channel
     * or no match, or when the match is the break entry. The watcher starts as soon as a program
     * is found, before its address is resolved.
     */
    public String getPlayUrl(String channelId, String sourceId, String queryDate, long curTime, HashMap<String, String> headers) {
        try {
            reset();
            currentChannel = loadChannel(channelId, sourceId, queryDate);

            if (currentChannel == null) {
                return null;
            }
            List<EduEpg> eduEpgList = currentChannel.getList();

            for (EduEpg epg : eduEpgList) {
                Logger.info("test_edu", "getStartTime2:" + epg.getStartTime2() + "  getEndTime2:" + epg.getEndTime2() + "  curTime:" + curTime);
                if (epg.getStartTime2() <= curTime && curTime < epg.getEndTime2()) {
                    currentEpg = epg;
                    break;
                }
            }

            Logger.info("test_edu", "sourceId:" + currentChannel.getSourceId() + "  节目信息:" + currentEpg);

            if (currentEpg == null || "课间休息".equals(currentEpg.getName())) {
                return null;
            } else {
                startWatcher();

                //ln_、jx2_、ln2_开头的源先请求节目地址，再从返回的json中取出真实播放地址
                if(!TextUtils.isEmpty(currentChannel.getSourceId()) && (currentChannel.getSourceId().startsWith("ln_") || currentChannel.getSourceId().startsWith("jx2_") || currentChannel.getSourceId().startsWith("ln2_"))){
                    String url = currentEpg.getPlayUrl();
                    if (!TextUtils.isEmpty(url)) {
                        Logger.info("test_edu", "url111111:" + url);
                        String jsonData = HttpUtils.fetchText(url, headers);
                        try {
                            Logger.info("test_edu", "jsonData:" + jsonData);
                            JSONObject jsonObject = new JSONObject(jsonData);
                            JSONObject info = jsonObject.getJSONObject("info");
                            return info.getString("playurl");
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    } else {
                        return null;
                    }
                }

                return currentEpg.getPlayUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private EduChannel loadCachedChannel(final String channelId, String date) {

        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(date)) {
            return null;
        }

        // Dashes are stripped, so a date written with or without them maps to the same entry.
        String fileName = "edu_channel_" + channelId + "_" + date.replace("-", "");
        Logger.info("test_edu", "读取数据:" + fileName);
        return DataStore.load(fileName);
    }

    private void saveChannel(final String channelId, final String date, final EduChannel data) {
        if (data != null) {
            // Written on the cache thread pool, so a read made right after this call may still
            // find nothing.
            BaseApplication.getCacheThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    String fileName = "edu_channel_" + channelId + "_" + date.replace("-", "");
                    Logger.info("test_edu", "存储数据名字:" + fileName);
                    DataStore.putData(fileName, data);
                }
            });
        }
    }

    public void setOffset(int offset){
        this.offset = offset;
    }

}
