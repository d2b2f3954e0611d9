/*
 * Reports null to PrevNextEpgTask's callback when the class data holds no entry for the requested
 * channel and date.
 */
package com.quavinia.galaxy.hepler;

class PrevNextEmptyNotify implements Runnable {
    final PrevNextEpgTask task;


    PrevNextEmptyNotify(PrevNextEpgTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.epgCallback.onEpgResult(this.task.channelId, null);
    }
}
