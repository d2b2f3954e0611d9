/*
 * Keeps the player strategy current by polling the server in a handler loop driven by message 0.
 * start() either waits one getOtherForeach() delay, when KeyCacheManager is within its interval,
 * or requests at once. The success and error callbacks each post the next delayed message, and
 * onMessage fires the next request. Every entry point checks the stopped flag, and stop() also
 * cancels message 0, so a reply still in flight reaches scheduleRequest, which then does nothing.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.PlayerStrategyData;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PlayerStrategyManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;

import java.util.HashMap;

public class PlayerStrategyRequest extends SafeHandler implements RequestCallback {

    private boolean stopped = false;

    public PlayerStrategyRequest(Context context) {
        super(context);
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) return;
        requestPlayerStrategy();
    }

    /**
     * 开始服务线程的任务，如果允许请求则立即向服务器请求
     * 不允许的话则等待到可以请求的时候再请求
     */
    public void start() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            scheduleRequest();
        } else {
            requestPlayerStrategy();
        }
    }

    /**
     * 停止服务线程的任务
     */
    public void stop() {
        stopped = true;
        cancelMessages(0);
    }

    private void requestPlayerStrategy() {
        if (stopped) return;
        // 有缓存，但是不允许请求，则延迟执行
        if (!"0".equals(PlayerStrategyManager.getInstance().getVersion()) && !RequestTimeManager.getInstance().isRequestAllowed()) {
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getOtherForeach());
            return;
        }
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getPlayerStrategyUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", HWInfoHelper.getInstance().getMode());
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("version", PlayerStrategyManager.getInstance().getVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(PlayerStrategyData.class, this);
    }

    @Override
    public void onSuccess(Object obj) {
        // A null or non-PlayerStrategyData result leaves the stored strategy untouched, but the
        // loop still reschedules.
        if (null != obj && obj instanceof PlayerStrategyData) {
            PlayerStrategyManager.getInstance().setStrategy((PlayerStrategyData) obj);
        }

        scheduleRequest();
    }

    @Override
    public void onError(int errorCode, String message) {
        scheduleRequest();
    }

    /**
     * 延迟执行一个请求
     */
    public void scheduleRequest() {
        if (stopped) return;
        // Cancelling first keeps at most one pending message 0, even when a reply and a timer
        // round overlap.
        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getOtherForeach());
    }

}
