/*
 * Hands a delivered result to the request's callback through onSuccess; RequestTask posts it to
 * the application handler.
 */
package com.quavinia.base.request;

class SuccessCallback implements Runnable {
    final RequestTask task;
    final Object data;

    SuccessCallback(RequestTask task, Object data) {
        this.task = task;
        this.data = data;
    }

    @Override
    public void run() {
        task.request.getCallback().onSuccess(data);
    }
}
