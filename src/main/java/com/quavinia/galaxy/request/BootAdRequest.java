/*
 * Polls the server for the boot advertisement and stores it through BootManager. resume() sends a
 * request, and each success or error re-posts message 0 after the content-ad interval. onMessage
 * then sends the next request, so the loop runs until pause() sets the stopped flag and cancels
 * the pending message. The locally held version goes with each request, and a 205 error code
 * clears the cached ad.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.BootAd;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.BootManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;

import java.util.HashMap;

public class BootAdRequest extends SafeHandler implements RequestCallback {
    /**
     * Checked at every entry point so a response or message arriving after pause() does not
     * restart the polling loop.
     */
    private boolean stopped = false;

    public BootAdRequest(Context context) {
        super(context);
    }

    private void request() {
        if (stopped) {
            return;
        }

        // When an ad is already cached and RequestTimeManager refuses requests, the network call
        // is skipped and only the next poll is scheduled.
        if (BootManager.getInstance().hasCachedBootAd() && !RequestTimeManager.getInstance().isRequestAllowed()) {
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getBackgroundUrl();
            }
        };

        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> params = new HashMap<>();
        params.put("version", BootManager.getInstance().getVersion());

        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.setPrivateParams(params);
        request.enqueue(BootAd.class, this);
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) {
            return;
        }

        request();
    }

    @Override
    public void onSuccess(Object result) {
        if (result instanceof BootAd) {
            BootManager.getInstance().updateBootAd((BootAd) result);
        }

        // Cancelling before posting keeps a single pending poll even if a callback arrives while
        // another message is still queued.
        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
    }

    @Override
    public void onError(int code, String desc) {
        if (code == 205) {
            BootManager.getInstance().clearBootAd();
        }

        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
    }

    public void pause() {
        stopped = true;
        cancelMessages(0);
    }

    public void resume() {
        stopped = false;
        request();
    }
}
