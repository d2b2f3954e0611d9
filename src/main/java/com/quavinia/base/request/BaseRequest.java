/*
 * Base for HTTP requests: subclasses give the method code and URL, and this class turns parameter
 * maps, headers and flags into an OkHttp Request. enqueue and execute both run prepare, which
 * records the response class and callback and builds the request. They then hand the object to
 * HttpRequestManager, asynchronously or synchronously. Parameter maps become JSON, are encrypted
 * with KeyCacheManager.key and are URL-encoded into query parameters. Retry counts and the retry,
 * encryption and log flags are only stored here, for the code that runs the request to read.
 */
package com.quavinia.base.request;

import android.text.TextUtils;

import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.Logger;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class BaseRequest {
    private Type responseType;
    private Class responseClass;
    /**
     * Read through getMaxRetries; currentRetry is only changed from outside, through
     * setCurrentRetry.
     */
    private int maxRetries = 3;//重试3次
    private int currentRetry = 0;
    private RequestCallback callback;

    private Request.Builder requestBuilder;

    private boolean includePublicParams = true;
    private boolean retryOnFailure = true;
    private boolean encrypted = false;
    private boolean cacheEnabled = false;
    private boolean logEnabled = true;

    /**
     * Builds a JSON object from publicParams and logs it when logging is on. It then encrypts it
     * with CryptoUtils under KeyCacheManager.key and URL-encodes the result as UTF-8. A null or
     * empty map, or any exception along the way, gives an empty string.
     */
    private String encodePublicParams() {
        String encoded = "";
        try {
            if (publicParams == null || publicParams.size() == 0) {
                return encoded;
            }
            JSONObject json = new JSONObject();
            for (String key : publicParams.keySet()) {
                json.put(key, publicParams.get(key));
            }
            if (logEnabled) Logger.info("BaseRequest", "public:\n" + json.toString());
            encoded = CryptoUtils.encryptAesEcbBase64(json.toString(), KeyCacheManager.key);
            return URLEncoder.encode(encoded, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private String encodePrivateParams() {
        String encoded = "";
        try {
            if (privateParams == null || privateParams.size() == 0) {
                return encoded;
            }
            JSONObject json = new JSONObject();
            for (String key : privateParams.keySet()) {
                json.put(key, privateParams.get(key));
            }
            if (logEnabled) Logger.info("BaseRequest","private:\n" + json.toString());
            encoded = CryptoUtils.encryptAesEcbBase64(json.toString(), KeyCacheManager.key);
            return URLEncoder.encode(encoded, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void setIncludePublicParams(boolean includePublicParams) {
        this.includePublicParams = includePublicParams;
    }

    public void setHeaders(HashMap<String, Object> headers) {
        this.headers = headers;
    }

    public void setPrivateParams(HashMap<String, Object> privateParams) {
        this.privateParams = privateParams;
    }

    private HashMap<String, Object> privateParams;
    /**
     * Shared empty body with no media type, used for POST, which OkHttp refuses without a body,
     * and for OPTIONS.
     */
    private RequestBody requestBody = RequestBody.create(null, new byte[0]);
    private HashMap<String, Object> headers;

    public int getCurrentRetry() {
        return currentRetry;
    }

    /***
     * 获取最大重试次数
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    public abstract int getMethod();

    public abstract String getUrl();

    private HashMap<String, Object> publicParams;

    /***
     * 创建request对象
     */
    public Request createRequest() {
        return requestBuilder.build();
    }

    /***
     * 是否需要https请求
     */
    public boolean isHttps() {
        if (TextUtils.isEmpty(getUrl())) {
            return false;
        }
        if (getUrl().startsWith("https://")) {
            return true;
        }
        return false;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setPublicParams(HashMap<String, Object> publicParams) {
        this.publicParams = publicParams;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /** Off by default: the request then asks for no caching (Cache-Control: no-store). */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /** Turns off LoggingInterceptor's log of this request. */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setCurrentRetry(int currentRetry) {
        this.currentRetry = currentRetry;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public Class getResponseClass() {
        return responseClass;
    }

    /**
     * Each call makes a fresh builder, replacing any earlier one and encoding the parameters
     * again.
     */
    private void buildRequest(String url) {
        if (includePublicParams) {
            url += ((url.contains("?") ? "&" : "?") + "a=" + encodePublicParams());
        }
        // The private part is added only for a non-empty map.
        if (!TextUtils.isEmpty(url) && privateParams != null && privateParams.size() > 0) {
            url += ((url.contains("?") ? "&" : "?") + "b=" + encodePrivateParams());
        }
        // The tag lets code holding the OkHttp Request get this BaseRequest back with
        // tag(BaseRequest.class).
        requestBuilder = new Request.Builder().url(url).tag(BaseRequest.class, this);
        // 0:GET 1:POST 2:OPTIONS
        switch (getMethod()) {
            // A method code other than 0, 1 or 2 matches no case, so the builder keeps OkHttp's
            // default GET, without the custom headers.
            case 1:
                requestBuilder.post(requestBody);
                break;
            case 0:
                requestBuilder.get();
                // Headers from setHeaders are copied only in the GET branch; values are
                // stringified, with null becoming an empty string.
                if (headers != null && headers.size() > 0) {
                    for (String key : headers.keySet()) {
                        Object value = headers.get(key);
                        requestBuilder.addHeader(key, value == null ? "" : value.toString());
                    }
                }
                break;
            case 2:
                requestBuilder.method("OPTIONS", requestBody);
                break;
        }
        // Added after the switch so every method gets it; Connection: close is added
        // unconditionally.
        if (!cacheEnabled) {
            requestBuilder.addHeader("Cache-Control", "no-store");
        }
        requestBuilder.addHeader("Connection", "close");
    }

    /***
     * 异步提交请求
     *
     * @param responseClass 响应类型
     * @param callback      回调，异步回调
     */
    public void enqueue(Class responseClass, RequestCallback callback) {
        // Without a callback the request is neither built nor submitted.
        if (callback == null) {
            return;
        }
        prepare(null, responseClass, callback);
        HttpRequestManager.getInstance().submit(this);
    }

    /***
     * 同步提交请求
     *
     * @param responseClass 响应类型
     */
    public ResultData execute(Class responseClass) {
        // Stores a null callback; the result comes back as the return value of executeSync.
        prepare(null, responseClass, null);
        return HttpRequestManager.getInstance().executeSync(this);
    }

    /**
     * Both callers shown pass a null type, so only the class is recorded.
     */
    private void prepare(Type type, Class clazz, RequestCallback callback) {
        responseType = type;
        responseClass = clazz;
        this.callback = callback;
        buildRequest(getUrl());
    }

    /**
     * Rebuilds for the given URL instead of getUrl(), keeping the callback and response class
     * already stored by prepare.
     */
    public void buildRequestFor(String url) {
        buildRequest(url);
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public Type getResponseType() {
        return responseType;
    }
}
