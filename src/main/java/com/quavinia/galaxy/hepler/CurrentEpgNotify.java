/*
 * Passes CurrentEpgTask's list, holding the current programme or nothing, to that task's callback
 * as it is, without turning empty into null.
 */
package com.quavinia.galaxy.hepler;

import java.util.List;

class CurrentEpgNotify implements Runnable {
    final List epgList;
    final CurrentEpgTask task;


    CurrentEpgNotify(CurrentEpgTask task, List list) {
        this.task = task;
        this.epgList = list;
    }

    @Override
    public void run() {
        this.task.epgCallback.onEpgResult(this.task.channelId, this.epgList);
    }
}
