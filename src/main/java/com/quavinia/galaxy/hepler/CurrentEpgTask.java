/*
 * Picks the programme on air now for one channel from the stored class programme data and reports
 * it through CurrentEpgNotify on the application handler. It runs on a pool thread started by
 * EpgCache.fetchClazzEpg and shares EpgCache.currentClazzEpg with PrevNextEpgTask, reloading it
 * only when the class id or date differs. Absent or empty class data, or no entry for the channel
 * and date, ends the task without any callback.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CurrentEpgTask implements Runnable {
    final String clazzId;
    final String localDate;
    final String key;
    final String keyNew;
    final String channelId;
    final EpgCache.EpgCallback epgCallback;
    final EpgCache epgCache;


    CurrentEpgTask(EpgCache cache, String clazzId, String localDate, String key, String keyNew, String channelId, EpgCache.EpgCallback epgCallback) {
        this.epgCache = cache;
        this.clazzId = clazzId;
        this.localDate = localDate;
        this.key = key;
        this.keyNew = keyNew;
        this.channelId = channelId;
        this.epgCallback = epgCallback;
    }

    @Override
    public void run() {
        final List<LiveEpg> epgList = new ArrayList<>();
        //根据本地缓存获取数据
        if (this.epgCache.currentClazzEpg == null || !this.clazzId.equals(this.epgCache.currentClazzEpg.getClazzId()) || !this.localDate.equals(this.epgCache.currentClazzEpg.getDate())) {
            // This replaces the shared field even with null, and a null result ends the task at
            // the next check.
            this.epgCache.currentClazzEpg = this.epgCache.loadClazzEpgList(this.key, this.keyNew);
        }
        if (this.epgCache.currentClazzEpg == null || this.epgCache.currentClazzEpg.getList() == null) {
            return;
        }
        if (this.epgCache.currentClazzEpg.getList().isEmpty()) {
            return;
        }
        List<ChannelEpgList> channelEpgs = this.epgCache.currentClazzEpg.getList();  //只保存了 一个班级内数据
        if (channelEpgs == null || channelEpgs.isEmpty()) {
            return;
        }
        Iterator<ChannelEpgList> iterator = channelEpgs.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return;
            }
            ChannelEpgList epg = iterator.next();
            //判空
            if (epg == null || epg.getList() == null || epg.getList().isEmpty() || !this.channelId.equals(epg.getChannelId()) || !this.localDate.equals(epg.getDate())) {
                //其他通道或日期的不予处理
            } else {
                //同一天的处理epg信息内容
                long currentTime = TimeUtil.getSecondOfDay();  //当前时间处于一天中的时间
                List<LiveEpg> programmes = epg.getList();   //节目列表
                LiveEpg currentEpg = null;
                // With programmes in start order, the last one starting at or before now is kept
                // and the first later one ends the scan; for example, starts 0, 3600 and 7200 at
                // second 5000 keep the 3600 entry.
                for (LiveEpg liveEpg : programmes) {
                    if (liveEpg == null) {
                    } else if (liveEpg.getStartTimeIndex() <= currentTime) {  //开始的点小于 当前的点
                        currentEpg = liveEpg;
                    } else if (liveEpg.getStartTimeIndex() > currentTime) { //当前节目开始超过 本机当前时间
                        break;
                    }
                }
                //获取当前的epg 内容
                if (currentEpg != null) {
                    epgList.add(currentEpg);
                }
                //回调
                BaseApplication.getHandler().post(new CurrentEpgNotify(this, epgList));
                // Only the first entry matching both channel and date is used; the callback has
                // been posted by now, with an empty list if nothing had started yet.
                return;
            }
        }
    }
}
