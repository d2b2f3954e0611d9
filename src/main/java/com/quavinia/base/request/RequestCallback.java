/*
 * Receives a request's outcome: the parsed result on success, or an error code and message.
 */
package com.quavinia.base.request;

/**
 * 请求回调
 */
public interface RequestCallback {

    void onSuccess(Object result);

    void onError(int code, String msg);
}
