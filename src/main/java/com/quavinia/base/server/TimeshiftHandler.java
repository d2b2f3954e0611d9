/*
 * Turns a provider's look-back window into a closed playlist. serve decodes source a and header h,
 * keeps t as text, and checks a one-entry cache keyed by source and time. On a miss, createRequest
 * picks the request class from the provider prefix, fetch runs it, and a result with segments
 * replaces the cache entry. The playlist is written with media sequence 0 and an end tag, so
 * playback starts at the first kept segment. buildUrl produces the URL serve expects.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.source2.BaseTimeshiftRequest;
import com.quavinia.base.source2.JlntvXmlSource;
import com.quavinia.base.source2.JxtvPlaybackSource;
import com.quavinia.base.source2.MiguPlaybackSource;
import com.quavinia.base.source2.MiguProgramSource;
import com.quavinia.base.source2.NmtvXmlSource;
import com.quavinia.base.source2.SegmentTemp;
import com.quavinia.base.source2.ShtvPlaybackSource;
import com.quavinia.base.source2.TimeShiftM3u8Source;
import com.quavinia.base.source2.TimeshiftResult;
import com.quavinia.base.source2.XjtvsPlaybackSource;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.util.Locale;
import java.util.Map;

/**
 * The /timeshift route: a = source path "&lt;provider&gt;/&lt;rest&gt;", t = time-shift start,
 * h = header lines. The provider's request (base/source2) finds the station's window and the
 * route answers it as a VOD playlist starting at the time-shift point. The last window is kept
 * for repeated requests of the same source and time.
 */
public class TimeshiftHandler extends LocalServerHandler {

    /** Ends in .m3u8: LivePlayer picks the HLS source by the path's extension. */
    public static String path = "/timeshift/playlist.m3u8";

    /**
     * Only one window is remembered, so any other source or time replaces it. Both fields are read
     * and written inside synchronized(TimeshiftHandler.class), so a key is never paired with
     * another request's result.
     */
    private static String lastKey;
    private static TimeshiftResult lastResult;

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String source = decodeParam(parms.get("a"));
            String t = parms.get("t");
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(t)) return null;
            Map<String, String> headers = parseHeaders(decodeParam(parms.get("h")));

            // For example, source "jxtv/5" with t "1234" gives the key "jxtv/5@1234".
            String key = source + "@" + t;
            TimeshiftResult result;
            synchronized (TimeshiftHandler.class) {
                result = key.equals(lastKey) ? lastResult : null;
            }
            // The lookup and the fetch are not under one lock. Concurrent misses each fetch, and
            // the last one to finish owns the cache.
            if (result == null) {
                // A non-numeric t makes parseLong throw, which the catch turns into null.
                BaseTimeshiftRequest request = createRequest(Long.parseLong(t), source, headers);
                if (request == null) return null;
                result = request.fetch();
                // An empty window is not cached, so the next request asks the station again.
                if (result == null || result.getSegments() == null || result.getSegments().isEmpty()) return null;
                synchronized (TimeshiftHandler.class) {
                    lastKey = key;
                    lastResult = result;
                }
            }
            Logger.info("TimeshiftHandler", source + " window " + result.getBeginTime() + "-" + result.getEndTime()
                    + " segments:" + result.getSegments().size());

            StringBuilder sb = new StringBuilder();
            sb.append("#EXTM3U\n#EXT-X-VERSION:3\n");
            // Clamped to at least 1 second even when the result reports 0.
            sb.append("#EXT-X-TARGETDURATION:").append(Math.max(1, result.getTargetDuration())).append("\n");
            sb.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (SegmentTemp segment : result.getSegments()) {
                // Locale.US keeps '.' as the decimal point, so a 6-second segment is written as
                // "#EXTINF:6.000,". A comma-decimal locale would write "6,000" instead.
                sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segment.getDuration()));
                sb.append(segment.getUrl()).append("\n");
            }
            sb.append("#EXT-X-ENDLIST\n");
            return playlistResponse(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BaseTimeshiftRequest createRequest(long timeShift, String source, Map<String, String> headers) {
        int sep = source.indexOf("/");
        // The provider is the text before the first '/', for example "shtv" from "shtv/abc/1".
        // With no slash, or with a leading one, the whole source is used and matches no provider.
        String provider = sep > 0 ? source.substring(0, sep) : source;
        if (JlntvXmlSource.providerName.equals(provider)) {
            return new JlntvXmlSource(timeShift, source, headers);
        } else if ("nmtv".equals(provider)) {
            return new NmtvXmlSource(timeShift, source, headers);
        } else if ("jxtv".equals(provider)) {
            return new JxtvPlaybackSource(timeShift, source, headers);
        } else if ("migu".equals(provider)) {
            return new MiguPlaybackSource(timeShift, source, headers);
        } else if ("mgot".equals(provider)) {
            return new MiguProgramSource(timeShift, source, headers);
        } else if ("shtv".equals(provider)) {
            return new ShtvPlaybackSource(timeShift, source, headers);
        } else if ("jstv".equals(provider)) {
            return new TimeShiftM3u8Source(timeShift, source, headers);
        } else if ("xjtvs".equals(provider)) {
            return new XjtvsPlaybackSource(timeShift, source, headers);
        }
        // An unknown provider is logged and answered with null.
        Logger.info("TimeshiftHandler", "no time-shift provider " + provider);
        return null;
    }

    /**
     * t is written as a plain decimal number, which serve reads back with Long.parseLong.
     */
    public static String buildUrl(String source, long timeShift, String header) {
        String url = ServerManager.getInstance().getBaseUrl() + path + "?a=" + CryptoUtils.encodeBase64UrlEncoded(source)
                + "&t=" + timeShift;
        if (!TextUtils.isEmpty(header)) {
            url += "&h=" + CryptoUtils.encodeBase64UrlEncoded(header);
        }
        return url;
    }
}
