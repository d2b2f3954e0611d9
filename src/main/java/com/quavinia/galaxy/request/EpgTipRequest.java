/*
 * Periodically refreshes the tip list held by EpgTipManager. resume() requests at once unless
 * KeyCacheManager reports it is within its interval, in which case it only schedules.
 * scheduleRefresh posts message 0 after the content-ad interval, and onMessage issues the next
 * request. Both callbacks reschedule, so polling continues until pause() sets the stopped flag and
 * cancels the message.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.EpgTipList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.galaxy.hepler.EpgTipManager;

import java.util.HashMap;

public class EpgTipRequest extends SafeHandler implements RequestCallback {
    private boolean stopped = false;

    public EpgTipRequest(Context context) {
        super(context);
    }

    private void scheduleRefresh() {
        if (stopped) {
            return;
        }

        // Cancelling first means repeated callbacks replace the pending poll instead of adding
        // another.
        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
    }

    private void request() {
        if (stopped) {
            return;
        }

        // When a tip list is already held and RequestTimeManager refuses requests, the network
        // call is skipped for this round.
        if (EpgTipManager.getInstance().hasTipList() && !RequestTimeManager.getInstance().isRequestAllowed()) {
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getContentAdForeachMillis());
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getRecommendUrl();
            }
        };

        HashMap<String, Object> paramsPublic = new HashMap<>();

        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());

        request.setPublicParams(paramsPublic);

        // The version of the list already held is sent as "version"; no retry count is set here,
        // unlike the boot-ad and skip-list polls.
        HashMap<String, Object> paramsPrivte = new HashMap<>();

        paramsPrivte.put("version", EpgTipManager.getInstance().getVersion());

        request.setPrivateParams(paramsPrivte);
        request.enqueue(EpgTipList.class, this);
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
        if (result != null && result instanceof EpgTipList) {
            EpgTipManager.getInstance().setTipList((EpgTipList) result);
        }

        scheduleRefresh();
    }

    @Override
    public void onError(int code, String desc) {
        // A 205 error clears the stored tips; other codes keep them and only reschedule.
        if (code == 205) {
            EpgTipManager.getInstance().clearTipList();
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
