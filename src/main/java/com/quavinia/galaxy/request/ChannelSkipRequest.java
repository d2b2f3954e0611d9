/*
 * Periodically downloads the channel skip list, installs it in ChannelSkipManager and records the
 * outcome code and time with PlayReportManager. resume() requests at once, or only schedules when
 * KeyCacheManager reports it is within its interval. refresh() posts message 0 after the
 * configured interval, and onMessage issues the next request. pause() sets the stopped flag and
 * cancels the pending message, which ends the loop.
 */
package com.quavinia.galaxy.request;

import android.content.Context;
import android.os.Message;

import com.quavinia.base.bean.ChannelSkipList;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.ChannelSkipManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.RequestTimeManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.NetInfoHolder;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.base.util.TimeUtil;

import java.util.HashMap;

public class ChannelSkipRequest extends SafeHandler implements RequestCallback {
    private boolean stopped = false;

    public ChannelSkipRequest(Context context) {
        super(context);
    }

    private void request() {
        if (stopped) {
            return;
        }

        // When a list is already cached and RequestTimeManager refuses requests, this round is
        // skipped and the next interval is awaited.
        if (ChannelSkipManager.getInstance().hasCache() && !RequestTimeManager.getInstance().isRequestAllowed()) {
            cancelMessages(0);
            sendDelayedMessage(0, ServerConfigManager.getInstance().getOtherForeach());
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getShieldUrl();
            }
        };

        // Besides the device serial and key version, the request carries region and city from
        // NetInfoHolder, which LocalNetRequest fills in; until that lookup stores a result, these
        // are whatever NetInfoHolder already holds.
        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        paramsPublic.put("region", NetInfoHolder.getRegion());
        paramsPublic.put("city", NetInfoHolder.getCity());
        paramsPublic.put("duuid", HWInfoHelper.getInstance().getProductUuid());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> params = new HashMap<>();
        params.put("version", ChannelSkipManager.getInstance().getVersion());
        request.setPrivateParams(params);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(ChannelSkipList.class, this);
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
        if (result != null && result instanceof ChannelSkipList) {
            ChannelSkipManager.getInstance().setSkipList((ChannelSkipList) result);
        }

        // Code 200 is recorded even when the result is not a ChannelSkipList and nothing was
        // installed.
        PlayReportManager.getInstance().setLastChannelSkipCode(200);
        PlayReportManager.getInstance().setLastChannelSkipTime(TimeUtil.currentTime());

        refresh();
    }

    @Override
    public void onError(int code, String desc) {
        // Only 204 is recorded for reporting; other error codes just reschedule. If the local
        // version is still 0, a 204 installs an empty list of version 0; otherwise the existing
        // list is kept.
        if (code == 204) {
            PlayReportManager.getInstance().setLastChannelSkipCode(204);
            PlayReportManager.getInstance().setLastChannelSkipTime(TimeUtil.currentTime());

            if (ChannelSkipManager.getInstance().getVersion() == 0) {
                ChannelSkipManager.getInstance().setSkipList(new ChannelSkipList(0));
            }
        }

        refresh();
    }

    public void pause() {
        stopped = true;
        cancelMessages(0);
    }

    public void resume() {
        stopped = false;
        if (KeyCacheManager.getInstance().isWithinInterval()) {
            refresh();
        } else {
            request();
        }
    }

    /**
     * Does nothing once paused, so callbacks that arrive after pause() cannot re-arm the timer.
     */
    public void refresh() {
        if (stopped) {
            return;
        }

        cancelMessages(0);
        sendDelayedMessage(0, ServerConfigManager.getInstance().getOtherForeach());
    }
}
