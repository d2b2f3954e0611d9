/*
 * Polls the server config in a loop keyed by message 503, with rounds spaced by
 * ServerConfigManager.getParamForeach(). start() requests at once unless KeyCacheManager is within
 * its interval, in which case it only schedules. Every reply, success or error, records a status
 * code and time in PlayReportManager and schedules the next round, and onMessage turns a 503
 * message into the next request. stop() sets the flag and cancels message 503; because each step
 * checks the flag, a reply that arrives afterwards schedules nothing.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.base.util.TimeUtil;

import java.util.HashMap;

public class ServerConfigRequest extends SafeHandler implements RequestCallback {

    private boolean stopped = false;

    public ServerConfigRequest(Context context) {
        super(context);
    }

    private void scheduleServerConfig() {
        if (stopped) {
            return;
        }
        cancelMessages(503);
        // The delay is read again at each scheduling, and onSuccess stores the new config before
        // it calls here.
        sendDelayedMessage(503, ServerConfigManager.getInstance()
                .getParamForeach());
    }

    private void requestServerConfig() {
        if (stopped) {
            return;
        }
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getServerConfigUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        params.put("version", HWInfoHelper.getInstance().getAppVersion());
        request.setPublicParams(params);
        HashMap<String, Object> headers = new HashMap<>();
        // The header carries the stored config version, while the version param above is the app
        // version from HWInfoHelper.
        headers.put("version", ServerConfigManager.getInstance().getConfigVersion());
        request.setHeaders(headers);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(ServerConfigManager.Config.class, this);
    }

    /**
     * start scheduler
     */
    public void start() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            scheduleServerConfig();
        } else {
            requestServerConfig();
        }
    }

    /**
     * Stop service thread work.
     */
    public void stop() {
        stopped = true;
        cancelMessages(503);
    }


    @Override
    public void onSuccess(Object obj) {
        if (obj instanceof ServerConfigManager.Config) {
            // Code 200 is reported only when the result is a Config; any other object stores
            // nothing but still reschedules.
            PlayReportManager.getInstance().setLastServerConfigCode(200);
            PlayReportManager.getInstance().setLastServerConfigTime(TimeUtil.currentTime());
            ServerConfigManager.getInstance().setConfig((ServerConfigManager.Config) obj);
        }
        scheduleServerConfig();
    }

    @Override
    public void onError(int errorCode, String message) {
        PlayReportManager.getInstance().setLastServerConfigCode(errorCode);
        PlayReportManager.getInstance().setLastServerConfigTime(TimeUtil.currentTime());
        scheduleServerConfig();
    }

    @Override
    protected void onMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (503 == msg.what && !stopped) {
            requestServerConfig();
        }
    }

}
