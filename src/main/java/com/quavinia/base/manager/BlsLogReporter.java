/*
 * Builds one form POST per call and sends it through a single shared OkHttp client, then reports
 * the outcome through an optional callback. The target URL is read from ApiUrls on every call, so
 * a test-mode toggle affects the next report.
 */
package com.quavinia.base.manager;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends play reports and logs to the backend's log service (ApiUrls.getLogUrl) as a form POST:
 * ip, issue, ukey, type ("report" or "log"), content (Base64) and the client time in ms.
 */
public class BlsLogReporter {

    /**
     * When a callback is given, exactly one of its two methods runs for each pushed entry.
     */
    public interface ReportCallback {
        void onSuccess();

        /** The HTTP status, or -1 when no reply came. */
        void onFailure(int responseCode);
    }

    private static BlsLogReporter instance;

    public static BlsLogReporter getInstance() {
        if (instance == null) {
            synchronized (BlsLogReporter.class) {
                if (instance == null) {
                    instance = new BlsLogReporter();
                }
            }
        }
        return instance;
    }

    private final OkHttpClient client;

    /**
     * Connects time out after 10 s, and writes and reads after 20 s each; a timeout arrives as
     * onFailure(-1).
     */
    private BlsLogReporter() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Posts one entry asynchronously; the callback runs on OkHttp's thread.
     */
    public void pushLog(String ip, String issue, String ukey, String type, String content,
                        final ReportCallback callback) {
        // Null arguments are sent as empty strings because FormBody.Builder.add rejects null
        // values. The time field is the moment the body is built, not when it is sent.
        FormBody body = new FormBody.Builder()
                .add("ip", ip == null ? "" : ip)
                .add("issue", issue == null ? "" : issue)
                .add("ukey", ukey == null ? "" : ukey)
                .add("type", type == null ? "" : type)
                .add("content", content == null ? "" : content)
                .add("time", String.valueOf(System.currentTimeMillis()))
                .build();
        Request request = new Request.Builder().url(ApiUrls.getLogUrl()).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("BlsLogReporter", "push failed: " + e);
                if (callback != null) callback.onFailure(-1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                // The response is closed before the callback runs, which frees the connection even
                // if the callback throws. The status was read first, and isSuccessful looks only
                // at it, so both stay valid.
                response.close();
                if (callback == null) return;
                // Only 2xx statuses count as success; any other status, for example 500, reaches
                // onFailure with that code.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(code);
                }
            }
        });
    }
}
