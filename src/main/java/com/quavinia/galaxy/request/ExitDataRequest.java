/*
 * Keeps the ExitData held by ExitDataManager current by polling the intercepts endpoint.
 * scheduleRefresh posts message 0 after the content-ad interval, and onMessage issues request().
 * Each success or error calls scheduleRefresh again, so the loop runs until pause() sets stopped
 * and cancels the message. resume() starts with a request, or only schedules when KeyCacheManager
 * reports it is within its interval.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.ExitData;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;

import java.util.HashMap;

public class ExitDataRequest extends SafeHandler implements RequestCallback {
    private boolean stopped = false;

    public ExitDataRequest(Context context) {
        super(context);
    }

    /**
     * Returns early once stopped, which keeps a response arriving after pause() from re-arming the
     * timer.
     */
    private void scheduleRefresh() {
        if (stopped) {
            return;
        }

        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
    }

    private void request() {
        if (stopped) {
            return;
        }

        // When exit data is already held and RequestTimeManager refuses requests, this round is
        // skipped and the next one is scheduled.
        if (ExitDataManager.getInstance().hasExitData() && !RequestTimeManager.getInstance().isRequestAllowed()) {
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getInterceptsUrl();
            }
        };

        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> paramsPrivte = new HashMap<>();
        // The version of the data already held is sent with the request.
        paramsPrivte.put("version", ExitDataManager.getInstance().getVersion());
        request.setPrivateParams(paramsPrivte);
        request.enqueue(ExitData.class, this);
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
        if (result != null && result instanceof ExitData) {
            ExitDataManager.getInstance().setExitData((ExitData) result);
        }

        scheduleRefresh();
    }

    @Override
    public void onError(int code, String desc) {
        // Only code 205 clears the held data; any other error keeps it and just reschedules.
        if (code == 205) {
            ExitDataManager.getInstance().clearExitData();
        }

        scheduleRefresh();
    }

    public void pause() {
        stopped = true;
        cancelMessages(0);
    }

    public void resume() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            scheduleRefresh();
        } else {
            request();
        }
    }
}
