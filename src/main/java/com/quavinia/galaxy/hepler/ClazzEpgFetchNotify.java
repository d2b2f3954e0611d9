/*
 * Passes the list fetched by ClazzEpgFetchTask to that task's callback as it is, under the task's
 * channel id.
 */
package com.quavinia.galaxy.hepler;

import java.util.List;

class ClazzEpgFetchNotify implements Runnable {
    final List epgList;
    final ClazzEpgFetchTask task;


    ClazzEpgFetchNotify(ClazzEpgFetchTask task, List list) {
        this.task = task;
        this.epgList = list;
    }

    @Override
    public void run() {
        this.task.epgCallback.onEpgResult(this.task.channelId, this.epgList);
    }
}
