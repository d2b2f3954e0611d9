/*
 * Carries a failed request's code and message and, when run, hands them to that request's callback
 * through onError.
 */
package com.quavinia.base.request;

class FailureCallback implements Runnable {
    final RequestTask task;
    final int code;
    final String msg;

    FailureCallback(RequestTask task, int code, String msg) {
        this.task = task;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        task.request.getCallback().onError(code, msg);
    }
}
