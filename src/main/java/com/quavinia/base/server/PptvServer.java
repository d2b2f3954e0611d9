/*
 * Answers a local playlist request by taking the stream id, key and host from parameters a, b and
 * c, passing each through decodeParam and handing them to LivePlaylistManager, whose playlist text
 * is returned unchanged. buildPptvUrl puts the same three values into the url that serve later
 * reads.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.LivePlaylistManager;
import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class PptvServer extends LocalServerHandler {

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String streamId = decodeParam(parms.get("a"));
            String key = decodeParam(parms.get("b"));
            String host = decodeParam(parms.get("c"));

            // Host may be empty and is passed on as it is; a missing stream id or key returns
            // null.
            if (TextUtils.isEmpty(streamId) || TextUtils.isEmpty(key)) return null;

            String m3u8Data = LivePlaylistManager.getInstance().getPlaylist(streamId, key, host);
            Logger.info("PPTVServer","\n"+m3u8Data);
            if (TextUtils.isEmpty(m3u8Data)) return null;

            NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", m3u8Data);
            resp.addHeader("Access-Control-Allow-Origin", "*");
            resp.addHeader("Cache-Control", "no-cache");
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildPptvUrl(String streamId, String key,String host) {
        // All three values are encoded the same way and placed in the order a, b, c that serve
        // reads them back in.
        return ServerManager.getInstance().getBaseUrl() + "/pptv/playlist.m3u8?a=" + CryptoUtils.encodeBase64UrlEncoded(streamId)
                + "&b=" + CryptoUtils.encodeBase64UrlEncoded(key) + "&c=" + CryptoUtils.encodeBase64UrlEncoded(host);
    }
}
