/*
 * Finds the programme on air now and the one after it for a channel, using the class programme
 * data cached in EpgCache. It runs on a pool thread started by EpgCache.fetchChannelEpg and
 * reloads the shared currentClazzEpg only when the class id or date differs. It always posts
 * exactly one notify to the application handler: PrevNextMissingNotify when no class data loads,
 * PrevNextEmptyNotify when the channel and date are absent, and PrevNextResultNotify otherwise.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PrevNextEpgTask implements Runnable {
    final String clazzId;
    final EpgCache.EpgCallback epgCallback;
    final String key;
    final String keyNew;
    final String localDate;
    final EpgCache epgCache;
    final String channelId;


    PrevNextEpgTask(EpgCache cache, String clazzId, String localDate, String key, String keyNew, String channelId, EpgCache.EpgCallback epgCallback) {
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
        //根据本地缓存获得数据
        if (this.epgCache.currentClazzEpg == null || !this.clazzId.equals(this.epgCache.currentClazzEpg.getClazzId()) || !this.localDate.equals(this.epgCache.currentClazzEpg.getDate())) {
            // The field is shared with CurrentEpgTask, so a load here also serves that task for
            // the same class and date.
            this.epgCache.currentClazzEpg = this.epgCache.loadClazzEpgList(this.key, this.keyNew);
        }
        if (this.epgCache.currentClazzEpg == null || this.epgCache.currentClazzEpg.getList() == null || this.epgCache.currentClazzEpg.getList().isEmpty()) {
            BaseApplication.getHandler().post(new PrevNextMissingNotify(this));
            return;
        }
        //epg信息
        List<ChannelEpgList> epgs = this.epgCache.currentClazzEpg.getList();
        if (epgs != null && !epgs.isEmpty()) {
            Iterator<ChannelEpgList> iterator = epgs.iterator();
            while (iterator.hasNext()) {
                ChannelEpgList epg = iterator.next();
                //判空
                if (epg == null || epg.getList() == null || epg.getList().isEmpty() || !this.channelId.equals(epg.getChannelId()) || !this.localDate.equals(epg.getDate())) {
                    //其他通道或日期不处理
                } else {
                    long currentTime = TimeUtil.getSecondOfDay();
                    List<LiveEpg> programmes = epg.getList();
                    // count is raised before the checks, so when the loop breaks, count - 1 is the
                    // index of the first programme starting after now.
                    int count = 0;
                    boolean find = false;
                    //当前 和下一个
                    LiveEpg prevEpg = null;
                    LiveEpg nextEpg = null;
                    for (LiveEpg liveEpg : programmes) {
                        count++;
                        if (liveEpg == null) {
                        } else if (liveEpg.getStartTimeIndex() <= currentTime) {
                            prevEpg = liveEpg;
                        } else if (liveEpg.getStartTimeIndex() > currentTime) {
                            find = true;
                            break;
                        }
                    }
                    // After a break the index test always holds; for example, starts 0, 3600 and
                    // 7200 at second 5000 break at count 3, so nextEpg is index 2, the 7200 entry,
                    // and prevEpg is the 3600 one.
                    if (find && count - 1 >= 0 && programmes.size() > count - 1) {
                        nextEpg = programmes.get(count - 1);  //下一个
                    }
                    // A pair is reported only when something has started and something follows;
                    // before the first start or after the last one, the callback gets an empty
                    // list, not null.
                    if (prevEpg != null && find) {
                        //添加到里面  说明当前含有节目
                        epgList.add(prevEpg);
                        epgList.add(nextEpg);
                    }
                    BaseApplication.getHandler().post(new PrevNextResultNotify(this, epgList));
                    return;
                }
            }
        }
        BaseApplication.getHandler().post(new PrevNextEmptyNotify(this));
    }
}
