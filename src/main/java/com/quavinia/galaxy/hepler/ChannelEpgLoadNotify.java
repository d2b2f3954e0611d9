/*
 * Hands a channel programme list loaded in the background back to the requesting task's callback,
 * on the thread served by the application handler.
 */
package com.quavinia.galaxy.hepler;

import com.quavinia.base.bean.ChannelEpgList;

class ChannelEpgLoadNotify implements Runnable {
    final ChannelEpgList channelEpgs;
    final ChannelEpgLoadTask task;


    ChannelEpgLoadNotify(ChannelEpgLoadTask task, ChannelEpgList channelEpgList) {
        this.task = task;
        this.channelEpgs = channelEpgList;
    }

    @Override
    public void run() {
        // A null load result is passed on as a null list.
        if (this.channelEpgs == null) {
            this.task.epgCallback.onEpgResult(this.task.channelId, null);
        } else {
            this.task.epgCallback.onEpgResult(this.task.channelId, this.channelEpgs.getList());
        }
    }
}
