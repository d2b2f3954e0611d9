/*
 * Delivers CurrentChannelEpgTask's result to its callback on the handler thread. The task always
 * posts a non-null list, and an empty one is reported as null.
 */
package com.quavinia.galaxy.hepler;

import java.util.List;

class CurrentChannelEpgNotify implements Runnable {
    final List epgList;
    final CurrentChannelEpgTask task;


    CurrentChannelEpgNotify(CurrentChannelEpgTask task, List list) {
        this.task = task;
        this.epgList = list;
    }

    @Override
    public void run() {
        if (this.epgList.isEmpty()) {
            this.task.epgCallback.onEpgResult(this.task.channelId, null);
        } else {
            this.task.epgCallback.onEpgResult(this.task.channelId, this.epgList);
        }
    }
}
