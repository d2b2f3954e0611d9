/*
 * Polls the play-strategy endpoint and stores the returned DModeList with DModeManager. The loop
 * runs on message id 20252: scheduleRequest posts it after the configured interval, and onMessage
 * turns it into request(). Both callbacks schedule the next round whatever the outcome. resume()
 * either requests at once or, when KeyCacheManager reports it is within its interval, only
 * schedules; pause() cancels the message and stops the loop.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.DModeList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.DModeManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.SafeHandler;

import java.util.HashMap;

public class DModeRequest extends SafeHandler implements RequestCallback {
    private boolean stopped = false;

    public DModeRequest(Context context) {
        super(context);
    }

    private void scheduleRequest() {
        if (stopped) {
            return;
        }

        // Clearing the pending message first keeps only one scheduled poll at a time.
        cancelMessages(20252);
        sendDelayedMessage(20252, ServerConfigManager.getInstance().getOtherForeach());
    }

    private void request() {
        if (stopped) {
            return;
        }

        // A stored list is looked up in DataStore under "key_dmode_list". If one exists and
        // RequestTimeManager refuses requests, this round is skipped and the next one is
        // scheduled.
        if (DataStore.contains("key_dmode_list", "key_dmode_list") && !RequestTimeManager.getInstance().isRequestAllowed()) {
            scheduleRequest();
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getPlaystrategyUrl();
            }
        };

        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        // Unlike the other polls, this request also sends the app's package name along with the
        // serial and key version.
        paramsPublic.put("packagename", BaseApplication.getContext().getPackageName());
        paramsPublic.put("canal", HWInfoHelper.getInstance().getSerial());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> params = new HashMap<>();
        params.put("version", DModeManager.getInstance().getVersion());
        request.setPrivateParams(params);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(DModeList.class, this);
    }

    public void resume() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            scheduleRequest();
        } else {
            request();
        }
    }

    public void pause() {
        stopped = true;
        cancelMessages(20252);
    }

    @Override
    public void onSuccess(Object result) {
        // Scheduling comes before storing the result, so the next poll is already queued even if
        // setModeList throws.
        scheduleRequest();

        if (result != null && result instanceof DModeList) {
            DModeManager.getInstance().setModeList((DModeList) result);
        }
    }

    @Override
    public void onError(int code, String desc) {
        scheduleRequest();
    }

    @Override
    protected void onMessage(Message msg) {
        if (stopped) {
            return;
        }

        request();
    }
}
