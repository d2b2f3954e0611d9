package com.quavinia.base.compont;

import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the backend requests through Logger: BASIC the request line and the reply's code and time,
 * ALL also the headers and the start of the reply body. Requests whose BaseRequest turned logging
 * off are passed through unlogged.
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, ALL
    }

    private static final String TAG = "HttpLog";
    private static final long MAX_BODY = 4096;

    private volatile Level level = Level.BASIC;

    public void setLevel(Level level) {
        this.level = level == null ? Level.NONE : level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        BaseRequest owner = request.tag(BaseRequest.class);
        Level current = level;
        if (current == Level.NONE || (owner != null && !owner.isLogEnabled())) {
            return chain.proceed(request);
        }
        Logger.info(TAG, "--> " + request.method() + " " + request.url());
        if (current == Level.ALL) {
            Logger.info(TAG, request.headers().toString());
        }
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Logger.info(TAG, "<-- failed " + request.url() + " : " + e);
            throw e;
        }
        long ms = (System.nanoTime() - start) / 1000000L;
        Logger.info(TAG, "<-- " + response.code() + " " + request.url() + " (" + ms + " ms)");
        if (current == Level.ALL) {
            Logger.info(TAG, response.headers().toString());
            Logger.info(TAG, response.peekBody(MAX_BODY).string());
        }
        return response;
    }
}
