/*
 * Passes PrevNextEpgTask's list to its callback as it is: the current and next programme, or an
 * empty list when no pair was found.
 */
package com.quavinia.galaxy.hepler;

import java.util.List;

class PrevNextResultNotify implements Runnable {
    final List epgList;
    final PrevNextEpgTask task;


    PrevNextResultNotify(PrevNextEpgTask task, List list) {
        this.task = task;
        this.epgList = list;
    }

    @Override
    public void run() {
        this.task.epgCallback.onEpgResult(this.task.channelId, this.epgList);
    }
}
