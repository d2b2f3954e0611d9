/*
 * Fetches the shield list in a handler loop keyed by message 2025, with rounds spaced by
 * getOtherForeach(). start() schedules or requests depending on KeyCacheManager's interval. A
 * request is only rescheduled when a list is already stored in DataStore and RequestTimeManager
 * disallows requests; otherwise a GET is enqueued, and its reply, success or error, schedules the
 * next round. stop() sets the flag and cancels message 2025, so pending and in-flight rounds end
 * there.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.ShieldList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.ShieldManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;

import java.util.HashMap;

public class ShieldListRequest extends SafeHandler implements RequestCallback {

    private boolean stopped = false;

    public ShieldListRequest(Context context) {
        super(context);
    }

    private void scheduleShieldList() {
        if (stopped) {
            return;
        }
        // Cancelling before posting keeps a single pending 2025 message when start() and a reply
        // both schedule.
        cancelMessages(2025);
        sendDelayedMessage(2025, ServerConfigManager.getInstance().
                getOtherForeach());
    }

    private void requestShieldList() {
        if (stopped) {
            return;
        }
        // 有数据缓存，并且不允许请求的时候，则重新设定下次请求时间
        if (DataStore.contains("key_shield_list", "key_shield_list") && !RequestTimeManager.getInstance().isRequestAllowed()) {
            scheduleShieldList();
            return;
        }
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getShieldListUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        // Besides keyversion, the request sends the canal and duuid values from HWInfoHelper, and
        // the current shield version goes as a header.
        params.put("canal", HWInfoHelper.getInstance().getCanal());
        params.put("duuid", HWInfoHelper.getInstance().getDuuid());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("version", ShieldManager.getInstance().getShieldVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(ShieldList.class, this);
    }

    /**
     * start scheduler
     */
    public void start() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            scheduleShieldList();
        } else {
            requestShieldList();
        }
    }

    /**
     * Stop service thread work.
     */
    public void stop() {
        stopped = true;
        cancelMessages(2025);
    }

    @Override
    public void onSuccess(Object obj) {
        // The next round is queued before the list is applied, so it is rescheduled even for a
        // null or non-ShieldList result.
        scheduleShieldList();

        if (null != obj && obj instanceof ShieldList) {
            ShieldManager.getInstance().updateShieldList((ShieldList) obj);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        // Any what value triggers a request here, not only 2025.
        if (!stopped) {
            requestShieldList();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        scheduleShieldList();
    }
}
