/*
 * Fixes getMethod to 0 for every GET-style subclass of BaseRequest.
 */
package com.quavinia.base.request;

public abstract class GetRequest extends BaseRequest {

    @Override
    public int getMethod() {
        return 0;
    }
}
