/*
 * Runs blocking GETs through one shared OkHttp client. Every public method builds its request with
 * buildRequest. The two text fetchers go through fetchBody and then joinLines, while the byte
 * fetcher and fetchFollowRedirect read the response themselves. Each path closes the response in a
 * finally block once the body has been read.
 */
package com.quavinia.base.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP GETs for the local servers and source resolvers (call them off the main thread).
 * Redirects are followed. Failures give "" (text), an empty array (bytes) or null (ResData).
 */
public class HttpUtils {

    /**
     * One client serves every method here, so these timeouts and redirect settings apply to all
     * calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /** Result of fetchFollowRedirect: status code, body text, and the final URL when redirected. */
    public static class ResData {
        private int code;
        private String data;
        private String redirHost;

        public ResData(int code, String data, String redirHost) {
            this.code = code;
            this.data = data;
            this.redirHost = redirHost;
        }

        public int getCode() {
            return code;
        }

        public String getData() {
            return data;
        }

        /** The URL the redirects ended at; "" when the request was not redirected. */
        public String getRedirHost() {
            return redirHost;
        }
    }

    /**
     * A null map means no extra headers. Entries with a null key or value are skipped instead of
     * being passed to the builder.
     */
    private static Request buildRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    /**
     * A status outside 2xx and a missing body both count as failure and give "". Exceptions from
     * the call or from reading are logged and also give "".
     */
    private static String fetchBody(OkHttpClient httpClient, String url, Map<String, String> headers) {
        try {
            Response response = httpClient.newCall(buildRequest(url, headers)).execute();
            try {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Logger.info("HttpUtils", "code " + response.code() + " for " + url);
                    return "";
                }
                // The whole body is read into a string here, before the finally closes the
                // response.
                return body.string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Logger.info("HttpUtils", url + " : " + e);
        }
        return "";
    }

    /** The body with its line breaks removed. */
    public static String fetchText(String url, Map<String, String> headers) {
        // With an empty separator the lines run together, for example "a\r\nb\n" becomes "ab".
        return joinLines(fetchBody(client, url, headers), "");
    }

    /** The body with "\n" line breaks (playlists). */
    public static String fetchTextWithNewlines(String url, Map<String, String> headers) {
        // Every line, the last one included, gets a trailing "\n", for example "a\r\nb" becomes
        // "a\nb\n".
        return joinLines(fetchBody(client, url, headers), "\n");
    }

    /** The body's bytes; an empty array on any failure. */
    public static byte[] fetchBytesOrEmptyCopy(String url, Map<String, String> headers) {
        try {
            Response response = client.newCall(buildRequest(url, headers)).execute();
            try {
                ResponseBody body = response.body();
                // Unlike fetchBody, a failed status falls through to the empty array without
                // logging.
                if (response.isSuccessful() && body != null) {
                    return body.bytes();
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Logger.info("HttpUtils", url + " : " + e);
        }
        return new byte[0];
    }

    /** Code, text (with "\n" line breaks) and final URL; null when no response came. */
    public static ResData fetchFollowRedirect(String url, Map<String, String> headers) {
        try {
            Response response = client.newCall(buildRequest(url, headers)).execute();
            try {
                ResponseBody body = response.body();
                // The body is read whatever the status code, so a 404 still returns a ResData
                // carrying its code and text.
                String text = body == null ? "" : joinLines(body.string(), "\n");
                // response.request() is the last request made after any redirects, so its URL is
                // where the chain ended.
                String finalUrl = response.request().url().toString();
                // The strings are compared exactly, so any difference between the input and
                // OkHttp's printed form of the URL is reported as a redirect.
                String redirHost = finalUrl.equals(url) ? "" : finalUrl;
                return new ResData(response.code(), text, redirHost);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Logger.info("HttpUtils", url + " : " + e);
        }
        return null;
    }

    /**
     * Null or empty text gives "". readLine splits on "\n", "\r" or "\r\n" and drops the break,
     * and the separator is appended after each line. If reading fails, the raw text is returned
     * unchanged.
     */
    private static String joinLines(String text, String separator) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(separator);
            }
        } catch (Exception e) {
            return text;
        }
        return sb.toString();
    }
}
