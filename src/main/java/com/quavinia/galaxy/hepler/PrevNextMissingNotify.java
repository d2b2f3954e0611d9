/*
 * Reports null to PrevNextEpgTask's callback when the class programme data could not be loaded or
 * is empty.
 */
package com.quavinia.galaxy.hepler;

class PrevNextMissingNotify implements Runnable {
    final PrevNextEpgTask task;


    PrevNextMissingNotify(PrevNextEpgTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.epgCallback.onEpgResult(this.task.channelId, null);
    }
}
