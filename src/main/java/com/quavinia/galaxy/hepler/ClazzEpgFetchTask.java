/*
 * Asks EduManager for one channel's programmes for a class and date on a pool thread, then posts
 * the list to the application handler through ClazzEpgFetchNotify.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.EduManager;

import java.util.List;

class ClazzEpgFetchTask implements Runnable {
    final String channelId;
    final String classId;
    final String date;
    final EpgCache.EpgCallback epgCallback;


    ClazzEpgFetchTask(EpgCache cache, String channelId, String classId, String date, EpgCache.EpgCallback epgCallback) {
        this.channelId = channelId;
        this.classId = classId;
        this.date = date;
        this.epgCallback = epgCallback;
    }

    @Override
    public void run() {
        // Started from fetchEpgWithCache when isQuick is set, so this call takes the place of the
        // DataStore lookup used on the other paths.
        List<LiveEpg> epgList = EduManager.getInstance().getEpgList(this.channelId, this.classId, this.date);
        BaseApplication.getHandler().post(new ClazzEpgFetchNotify(this, epgList));
    }
}
