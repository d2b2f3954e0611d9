/*
 * Passes the live url from parameter a, after decodeParam, and the channel id from parameter b to
 * ShopLiveManager.play, then returns the playlist the manager holds as text/plain. buildShopUrl
 * builds the matching local url, encoding only the live url.
 */
package com.quavinia.base.server;

import android.util.Log;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.manager.ShopLiveManager;
import com.quavinia.base.util.CryptoUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class ShopServer extends LocalServerHandler {

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String liveUrl = decodeParam(parms.get("a"));
            String channelId = parms.get("b");
            // play runs before getPlaylist on every request, and the playlist text is sent without
            // an emptiness check.
            ShopLiveManager.getInstance().play(liveUrl, channelId);
            String m3u8Data = ShopLiveManager.getInstance().getPlaylist();
            Log.i("test_m3u8", "m3u8Data:\n" + m3u8Data);
            NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", m3u8Data);
            resp.addHeader("Access-Control-Allow-Origin", "*");
            resp.addHeader("Cache-Control", "no-cache");
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildShopUrl(String liveUrl, String channelId) {
        return ServerManager.getInstance().getBaseUrl() + "/shop/playlist.m3u8?a=" + CryptoUtils.encodeBase64UrlEncoded(liveUrl) + "&b=" + channelId;
    }
}
