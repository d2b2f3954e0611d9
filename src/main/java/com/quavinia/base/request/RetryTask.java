/*
 * Resubmits its task's request to the manager's pool, which starts a fresh RequestTask attempt.
 */
package com.quavinia.base.request;

class RetryTask implements Runnable {
    final RequestTask task;

    RetryTask(RequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.submit(task.request);
    }
}
