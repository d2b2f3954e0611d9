/*
 * Reads one channel's stored programme list on a pool thread, then posts a ChannelEpgLoadNotify to
 * the application handler, so the callback gets the result there rather than on the pool thread.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;

class ChannelEpgLoadTask implements Runnable {
    final String key;
    final String keyNew;
    final EpgCache.EpgCallback epgCallback;
    final String channelId;
    final EpgCache epgCache;


    ChannelEpgLoadTask(EpgCache cache, String key, String keyNew, EpgCache.EpgCallback epgCallback, String channelId) {
        this.epgCache = cache;
        this.key = key;
        this.keyNew = keyNew;
        this.epgCallback = epgCallback;
        this.channelId = channelId;
    }

    @Override
    public void run() {
        ChannelEpgList channelEpgs = this.epgCache.loadChannelEpgList(this.key, this.keyNew);
        // The loaded value may be null; the notify step passes that on as a null list.
        BaseApplication.getHandler().post(new ChannelEpgLoadNotify(this, channelEpgs));
    }
}
