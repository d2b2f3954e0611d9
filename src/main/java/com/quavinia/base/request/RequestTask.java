/*
 * Performs one asynchronous attempt of a request on a pool thread and schedules what follows on
 * the application handler. A parsed 200 body is posted as a SuccessCallback. Otherwise the finally
 * block either posts a RetryTask after an exponential delay, which resubmits the request as a new
 * task, or posts a FailureCallback with the last code and message. The retry count lives on the
 * request, so each new task continues from where the previous one stopped.
 */
package com.quavinia.base.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.NetInfoHolder;

import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求任务
 */
class RequestTask implements Runnable {

    final HttpRequestManager manager;
    final BaseRequest request;

    RequestTask(HttpRequestManager manager, BaseRequest request) {
        this.manager = manager;
        this.request = request;
    }

    /**
     * A single attempt with no loop; retries happen only by resubmission through RetryTask.
     */
    @Override
    public void run() {
        boolean shouldReq = true;
        int code = -1;
        String msg = "";
        String encryptData = "";
        Object result = null;
        try {
            OkHttpClient client = manager.buildClient(request.isHttps());
            Request httpRequest = request.createRequest();
            Response response = client.newCall(httpRequest).execute();
            code = response.code();
            msg = "";
            if (code == 200) {
                encryptData = response.body().string();

                Type type = request.getResponseType();
                Class<?> clazz = request.getResponseClass();
                //解密数据
                boolean hasError = false;
                // This is the same decrypt step as in executeSync: when isRetryOnFailure is set,
                // an empty decrypted body means code 600.
                if (request.isRetryOnFailure()) {
                    encryptData = KeyCacheManager.getInstance().decryptUrl(request.getUrl(), encryptData);
                    if (TextUtils.isEmpty(encryptData)) {
                        hasError = true;
                    }
                }
                result = encryptData;
                if (!hasError) {
                    if (type != null) {
                        result = new Gson().fromJson(encryptData, type);
                    } else if (clazz != null && !clazz.getName().equals("java.lang.String")) {
                        result = new Gson().fromJson(encryptData, clazz);
                    }
                    // Only null is rejected, so a raw String result counts as success even when it
                    // is empty.
                    if (result != null) {
                        // from here on the result counts as delivered and the request is not retried
                        shouldReq = false;
                        BaseApplication.getHandler().post(new SuccessCallback(this, result));
                    }
                }
                // Unlike executeSync, codes 600 and 601 here leave shouldReq true, so the finally
                // block retries them.
                if (hasError || result == null) {
                    if (!hasError) {
                        code = 601;
                        if (request.isEncrypted())
                            UMHelper.reportError(request.getUrl(), encryptData, "数据为空-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp()); //数据为null
                    } else {
                        code = 600; //解密失败
                        if (request.isEncrypted())
                            UMHelper.reportError(request.getUrl(), encryptData, "解密失败-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());
                    }
                } else {
                    code = response.code();
                }
            } else {
                msg = response.message();
                // Setting maxRetries to -1 makes the retry check in finally fail, so a
                // FailureCallback with this message is posted; 5xx statuses stay retryable.
                if (code < 500) {
                    request.setMaxRetries(-1);
                    msg = "无更新数据";

                }
                if (request.isEncrypted() && code != 204)
                    UMHelper.reportError(request.getUrl(), "", "请求接口失败-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());
            }
        } catch (Exception e) {
            // A JsonSyntaxException from parsing a 200 body lands here as 602 and is retried,
            // since shouldReq is still true.
            code = manager.resolveErrorCode(e);
            e.printStackTrace();
            msg = e.toString();
            if (request.isEncrypted())
                UMHelper.reportError(request.getUrl(), e.toString(), "异常-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());
        } finally {
            // After a posted success, the finally block must return before any retry or failure is
            // scheduled.
            if (!shouldReq) {
                return;
            }
            // Example: with currentRetry 0 and maxRetries 2, the first failure stores 1 and waits
            // 2000 ms. The second stores 2 and waits 4000 ms. The third finds 3 > 2 and posts the
            // failure.
            int currentRetryCount = request.getCurrentRetry() + 1;
            if (currentRetryCount <= request.getMaxRetries()) {
                request.setCurrentRetry(currentRetryCount);
                // May switch the URL to the fixed address after a 604, before the retried task
                // rebuilds the request.
                manager.handleStatusCode(code, request);
                int delay = (int) Math.pow(2, currentRetryCount) * 1000;
                Logger.info("HttpRequestManager", "request error " + msg);
                Logger.info("HttpRequestManager", "retry request after " + delay);
                // The delay runs on the handler, not on this pool thread; RetryTask then submits a
                // fresh RequestTask.
                BaseApplication.getHandler().postDelayed(new RetryTask(RequestTask.this), delay);
                return;
            }
            BaseApplication.getHandler().post(new FailureCallback(this, code, msg));
        }
    }
}
