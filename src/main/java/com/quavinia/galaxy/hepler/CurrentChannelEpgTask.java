/*
 * Finds the first programme in a channel's stored list that starts after a given time and gives it
 * an end time. It runs on a pool thread started by EpgCache.fetchCurrentEpg and posts a list of
 * zero or one programme to the application handler through CurrentChannelEpgNotify.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

class CurrentChannelEpgTask implements Runnable {
    final String key;
    final String keyNew;
    final String time;
    final EpgCache.EpgCallback epgCallback;
    final String channelId;
    final EpgCache epgCache;


    CurrentChannelEpgTask(EpgCache cache, String key, String keyNew, String time, EpgCache.EpgCallback epgCallback, String channelId) {
        this.epgCache = cache;
        this.key = key;
        this.keyNew = keyNew;
        this.time = time;
        this.epgCallback = epgCallback;
        this.channelId = channelId;
    }

    @Override
    public void run() {
        List<LiveEpg> epgList = new ArrayList<>();
        ChannelEpgList channelEpgs = this.epgCache.loadChannelEpgList(this.key, this.keyNew);
        //本地缓存是否存在数据
        if (!(channelEpgs == null || channelEpgs.getList() == null || channelEpgs.getList().isEmpty())) {
            // Both sides of the comparison go through TimeUtil.parseDuration, so they are like
            // values.
            long time = TimeUtil.parseDuration(this.time);
            int i = 0;
            List<LiveEpg> programmes = channelEpgs.getList();
            for (LiveEpg epg : programmes) {
                // i is raised before the checks, so programmes.get(i) is the entry after epg; when
                // the third entry matches, i is 3 and index 3 holds the fourth.
                i++;
                if (epg == null) {
                } else if (time < TimeUtil.parseDuration(epg.getStartTime())) {
                    if (programmes.size() > i) {
                        LiveEpg nextEpg = programmes.get(i);
                        if (nextEpg != null) {
                            // The last entry, or one followed by a null entry, keeps its own end
                            // time.
                            epg.setEndTime(nextEpg.getStartTime());
                        }
                    }
                    epgList.add(epg);
                    break;
                }
            }
        }
        BaseApplication.getHandler().post(new CurrentChannelEpgNotify(this, epgList));
    }
}
