/*
 * Sends BaseRequest objects over OkHttp and turns each response into a parsed result or a numeric
 * error code. submit hands a request to the application's cached thread pool as a RequestTask,
 * which reports back through callbacks. executeSync runs the same steps on the calling thread:
 * fetch, optional decryption and Gson parsing, with blocking retries, and it returns a ResultData.
 * Both paths share buildClient, resolveErrorCode and handleStatusCode, and both keep the retry
 * count on the request itself. The singleton holds one logging interceptor and one TLS socket
 * factory, which every client it builds reuses.
 */
package com.quavinia.base.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.compont.LoggingInterceptor;
import com.quavinia.base.compont.OkHttpDns;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.NetInfoHolder;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求管理器
 */
public class HttpRequestManager implements X509TrustManager {

    /**
     * Stays null if creating the TLSSocketFactory throws; buildClient then leaves OkHttp's default
     * socket factory in place.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Shared by every client from buildClient; the constructor sets its level to ALL.
     */
    private LoggingInterceptor loggingInterceptor = new LoggingInterceptor();

    private static HttpRequestManager instance;

    private HttpRequestManager() {
        loggingInterceptor.setLevel(LoggingInterceptor.Level.ALL);
        // A construction failure is only printed, so the manager still works without the custom
        // factory.
        try {
            sslSocketFactory = new TLSSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy creation; the lock keeps two threads that both see null from each
     * building an instance.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null) {
            synchronized (HttpRequestManager.class) {
                if (instance == null) {
                    instance = new HttpRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Asynchronous entry: the RequestTask runs on the pool and delivers its outcome through the
     * request's callback, not through a return value.
     */
    void submit(BaseRequest request) {
        BaseApplication.getCacheThreadPool().execute(new RequestTask(this, request));
    }

    /**
     * Blocking entry that loops until a 200 response arrives or the retries run out. Counting
     * starts from the request's stored currentRetry, so with currentRetry 0 and maxRetries 2 there
     * are up to three attempts. Any 200 ends the loop, whether or not decryption and parsing
     * succeed.
     */
    ResultData executeSync(BaseRequest request) {
        int currentRetry = request.getCurrentRetry();
        int maxRetry = request.getMaxRetries();
        boolean shouldReq = true;
        int code = 0;
        String msg = null;
        Object result = null;
        Exception exception = null;
        String encryptData = "";
        while (currentRetry <= maxRetry) {
            try {
                // The client and the request are rebuilt on every attempt, so a URL switched by
                // handleStatusCode is used on the next try.
                OkHttpClient client = buildClient(request.isHttps());
                Request httpRequest = request.createRequest();
                Response response = client.newCall(httpRequest).execute();
                code = response.code();
                if (code == 200) {
                    // once a 200 response has arrived the request is not retried
                    shouldReq = false;
                    msg = "";
                    exception = null;
                    encryptData = response.body().string();

                    Type type = request.getResponseType();
                    Class<?> clazz = request.getResponseClass();
                    //解密数据
                    boolean hasError = false;
                    // When isRetryOnFailure is set, the body is decrypted for the request URL, and
                    // an empty result counts as a decryption failure (code 600).
                    if (request.isRetryOnFailure()) {
                        encryptData = KeyCacheManager.getInstance().decryptUrl(request.getUrl(), encryptData);
                        if (TextUtils.isEmpty(encryptData)) {
                            hasError = true;
                        }
                    }
                    // With no declared type, or when the class is String, the raw text is the
                    // result; a declared Type takes precedence over the class.
                    result = encryptData;
                    if (!hasError) {
                        if (type != null) {
                            result = new Gson().fromJson(encryptData, type);
                        } else if (clazz != null && !clazz.getName().equals("java.lang.String")) {
                            result = new Gson().fromJson(encryptData, clazz);
                        }
                    }
                    // Gson yields null, for example on empty text, which gives 601; a failed
                    // decryption gives 600. Both still return at once, because shouldReq is
                    // already false.
                    if (hasError || result == null) {
                        if (!hasError) {
                            code = 601;
                            if (request.isEncrypted())
                                UMHelper.reportError(request.getUrl(), encryptData, "数据为空-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp()); //数据为null
                        } else {
                            code = 600;
                            if (request.isEncrypted())
                                UMHelper.reportError(request.getUrl(), encryptData, "解密失败-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());//数据解密失败，
                        }
                    } else {
                        // Success keeps code 200 and leaves the loop for the final return.
                        code = response.code();
                        break;
                    }
                } else {
                    msg = response.message();
                    // A non-200 status below 500 stops further retries by pushing currentRetry
                    // past maxRetry and replaces the message; 5xx statuses keep retrying with the
                    // server's message.
                    if (code < 500) {
                        currentRetry = maxRetry + 1;
                        msg = "无更新数据";
                    }
                    if (request.isEncrypted() && code != 204)
                        UMHelper.reportError(request.getUrl(), encryptData, "请求接口失败-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());
                    result = null;
                }

            } catch (Exception e) {
                // Exceptions raised before a 200 are mapped to 602-606 and retried; a
                // JsonSyntaxException while parsing a 200 body returns 602 at once, since
                // shouldReq is already false.
                code = resolveErrorCode(e);
                msg = e.toString();
                e.printStackTrace();
                exception = e;
                result = null;
                if (request.isEncrypted())
                    UMHelper.reportError(request.getUrl(), e.toString(), "异常-秘钥版本:" + KeyCacheManager.getInstance().getKeyListVersion(), code, NetInfoHolder.getCityIsp(), NetInfoHolder.getIp());
            }

            // The incremented count is saved on the request, and handleStatusCode may rewrite its
            // URL before the next attempt. The wait doubles each time: after the first failure
            // currentRetry is 1 and the delay is 2^1*1000 = 2000 ms, then 4000 ms. There is no
            // wait when retries are exhausted or the code is 204 or 205.
            if (shouldReq) {
                currentRetry++;
                request.setCurrentRetry(currentRetry);
                handleStatusCode(code, request);
                if (code != 204 && code != 205 && currentRetry <= maxRetry) {
                    long delay = (long) Math.pow(2, currentRetry) * 1000L;
                    Logger.info("HttpRequestManager", "request error " + msg);
                    Logger.info("HttpRequestManager", "retry request after " + delay);
                    try {
                        // Sleeps on the calling thread; an interrupt is printed and the next
                        // attempt starts straight away.
                        Thread.sleep(delay);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                return new ResultData(code, msg, result, exception);
            }
        }
        // Reached after a success via break or when the attempts run out; it carries the last
        // attempt's code, message and exception.
        return new ResultData(code, msg, result, exception);
    }

    final void handleStatusCode(int code, BaseRequest request) {
        if (request == null) {
            return;
        }
        if (code == 604) {
            String url = request.getUrl();
            if (url.contains("api.videoservice.example") && request.isHttps()) {
                url = url.replace("api.videoservice.example", "203.0.113.10");
                request.buildRequestFor(url);
            }
        }
    }

    /**
     * Maps exception types to the app's own codes: 604 unknown host, 605 timeout, 606 TLS
     * handshake, 602 JSON syntax, and 603 for anything else.
     */
    int resolveErrorCode(Exception e) {
        if (e instanceof UnknownHostException) {
            return 604;
        } else if (e instanceof SocketTimeoutException) {
            return 605;
        } else if (e instanceof SSLHandshakeException) {
            return 606;
        } else if (e instanceof JsonSyntaxException) {
            return 602;
        }
        return 603;
    }

    /**
     * Builds a new OkHttpClient on each call, with the shared DNS resolver, 10/20/30-second
     * connect/write/read timeouts and the logging interceptor.
     */
    OkHttpClient buildClient(boolean https) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dns(OkHttpDns.getInstance())//Dns解析
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor);
        if (https) {
            if (null != sslSocketFactory) {
                builder.sslSocketFactory(sslSocketFactory);
            }
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    if ("203.0.113.10".equals(s)) {
                        return verifier.verify("api.videoservice.example", sslSession);
                    }
                    return verifier.verify(s, sslSession);
                }
            });
        }
        return builder.build();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
