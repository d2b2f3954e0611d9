/*
 * Polls the shop ad list in a handler loop keyed by message 421, with rounds spaced by
 * ServerConfigManager.getShopAdForeach(). start() schedules when KeyCacheManager is within its
 * interval and requests otherwise. A request is deferred to the next round when ShopAdManager has
 * a cache and RequestTimeManager disallows requests. Every reply records a code and time in
 * PlayReportManager and reschedules, and onMessage starts the next request. stop() sets the flag,
 * which every step checks, and cancels message 421.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.ShopADList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.ShopAdManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.base.util.TimeUtil;

import java.util.HashMap;

public class ShopADListRequest extends SafeHandler implements RequestCallback {

    private boolean stopped = false;

    public ShopADListRequest(Context context) {
        super(context);
    }

    private void scheduleShopAD() {
        if (stopped) {
            return;
        }

        // Cancelling before posting leaves one pending 421 message even when start() and a reply
        // overlap.
        cancelMessages(421);
        sendDelayedMessage(421, ServerConfigManager.getInstance()
                .getShopAdForeach());
    }

    private void requestShopAD() {
        if (stopped) {
            return;
        }

        // With no cache, the fetch goes ahead whatever the request window says.
        if (ShopAdManager.getInstance().hasCache() && !RequestTimeManager.getInstance().isRequestAllowed()) {
            scheduleShopAD();
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getShopAdUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("version", ShopAdManager.getInstance().getVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(ShopADList.class, this);
    }

    /**
     * start scheduler
     */
    public void start() {
        stopped = false;

        if (KeyCacheManager.getInstance().isWithinInterval()) {
             scheduleShopAD();
        } else {
             requestShopAD();
        }
    }

    /**
     * Stop service thread work.
     */
    public void stop() {
        stopped = true;
        cancelMessages(421);
    }

    @Override
    public void onSuccess(Object obj) {
        // A non-ShopADList result reports nothing and updates nothing, but the loop still
        // reschedules.
        if (obj instanceof ShopADList) {
            PlayReportManager.getInstance().setLastShopAdCode(200);
            PlayReportManager.getInstance().setLastShopAdTime(TimeUtil.currentTime());
            ShopAdManager.getInstance().updateShopList((ShopADList) obj);
        }
        scheduleShopAD();
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) return;
        requestShopAD();
    }

    @Override
    public void onError(int errorCode, String message) {
        // Error 205 drops the cached ads before the code is reported; every other error code
        // leaves the cache as it is.
        if (errorCode == 205) {
            ShopAdManager.getInstance().clearCache();
        }
        PlayReportManager.getInstance().setLastShopAdCode(errorCode);
        PlayReportManager.getInstance().setLastShopAdTime(TimeUtil.currentTime());
        scheduleShopAD();
    }
}
