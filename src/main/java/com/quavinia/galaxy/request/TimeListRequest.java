/*
 * Fetches the request time list once per call, with no handler loop or rescheduling, and hands the
 * result to RequestTimeManager, whose isRequestAllowed() the polling classes consult. The call is
 * skipped while KeyCacheManager is within its interval. Otherwise a GET is enqueued with response
 * caching and logging turned off, carrying the key list version as a param and the stored time
 * list version as a header.
 */
package com.quavinia.galaxy.request;

import com.quavinia.base.bean.RequestTimeList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;

import java.util.HashMap;

/**
 * 从服务器获取最新版本的请求时间列表
 */
public class TimeListRequest implements RequestCallback {

    /**
     * 检查更新并应用最新的请求时间列表
     */
    public void requestTimeList() {
        if (KeyCacheManager.getInstance().isWithinInterval()) return;
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getRequestTimeUrl();
            }
        };
        request.setCacheEnabled(false);
        request.setLogEnabled(false);
        // keyversion tells the backend which key list the reply must be encrypted with.
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("version", RequestTimeManager.getInstance().getVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(RequestTimeList.class, this);
    }

    @Override
    public void onSuccess(Object obj) {
        // Any other result type leaves the stored list unchanged.
        if (obj instanceof RequestTimeList) {
            RequestTimeManager.getInstance().setRequestTimeList((RequestTimeList) obj);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // Every error path calls setRequestTimeList. For 204, or any code other than 205, a list
        // already held is set again. Code 205, or any error when no list is held, installs new
        // RequestTimeList(0); for example, error 500 with no list stored yields
        // RequestTimeList(0).
        if (errorCode == 204 && RequestTimeManager.getInstance().getRequestTimeList() != null) {
            RequestTimeManager.getInstance().setRequestTimeList(RequestTimeManager.getInstance().getRequestTimeList());
        } else if (errorCode == 205) {
            RequestTimeManager.getInstance().setRequestTimeList(new RequestTimeList(0));
        } else if (RequestTimeManager.getInstance().getRequestTimeList() != null) {
            RequestTimeManager.getInstance().setRequestTimeList(RequestTimeManager.getInstance().getRequestTimeList());
        } else {
            RequestTimeManager.getInstance().setRequestTimeList(new RequestTimeList(0));
        }
    }
}
