/*
 * Fixes getMethod to 1 for every POST-style subclass of BaseRequest.
 */
package com.quavinia.base.request;

/**
 * Post请求
 */
public abstract class PostRequest extends BaseRequest {

    @Override
    public int getMethod() {
        return 1;
    }
}
