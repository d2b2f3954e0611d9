package com.quavinia.base.activation;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.ResultData;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Licence activation. The backend (ApiUrls.getActivateUrl) grants a token for this device or
 * refuses; the app counts as activated only while it holds a granted token. A refusal drops the
 * activation, a request that gets no answer keeps the current state. Nothing is stored: each
 * start asks again, and CacheRefreshRequest asks every hour.
 */
public class ActiveManager {

    private static final String TAG = "ActiveManager";
    private static volatile ActiveManager instance;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean activated = false;
    private volatile String token;
    private volatile int statusCode = 0;

    private ActiveManager() {
    }

    public static ActiveManager getInstance() {
        if (instance == null) {
            synchronized (ActiveManager.class) {
                if (instance == null) {
                    instance = new ActiveManager();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the backend in the background unless already activated or asking.
     */
    public void activate() {
        if (activated || !running.compareAndSet(false, true)) {
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchToken();
                } finally {
                    running.set(false);
                }
            }
        });
    }

    /**
     * Blocking: asks the backend for the device's token and updates the activation.
     */
    public void fetchToken() {
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getActivateUrl();
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", HWInfoHelper.getInstance().getUuid());
        params.put("duuid", HWInfoHelper.getInstance().getProductUuid());
        params.put("mac", HWInfoHelper.getInstance().getDeviceMac());
        params.put("ukey", HWInfoHelper.getInstance().getDeviceId());
        params.put("channel", HWInfoHelper.getInstance().getSerial());
        params.put("version", HWInfoHelper.getInstance().getVersionCode());
        params.put("package", BaseApplication.getContext().getPackageName());
        params.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(params);
        // The reply is plain JSON, not passed through the key list.
        request.setRetryOnFailure(false);
        request.setMaxRetries(0);
        ResultData result = request.execute(Reply.class);
        int code = result == null ? 0 : result.getCode();
        statusCode = code;
        Object data = result == null ? null : result.getData();
        if (code == 200 && data instanceof Reply && !TextUtils.isEmpty(((Reply) data).getToken())) {
            token = ((Reply) data).getToken();
            activated = true;
        } else if (code == 200 || (code >= 400 && code < 500)) {
            // refused
            token = null;
            activated = false;
        }
        Logger.info(TAG, "activation code:" + code + " activated:" + activated);
    }

    public boolean isActivated() {
        return activated;
    }

    /** HTTP code (or the request layer's 6xx code) of the last answer; 0 before the first. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The backend's reply: {"token": "..."}; no token means refused. */
    public static class Reply {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
