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
            String aBase64Url = parms.get("a");
            String a = decodeParam(aBase64Url);
            String bBase64Url = parms.get("b");
            String b = decodeParam(bBase64Url);
            String cBase64Url = parms.get("c");
            String c = decodeParam(cBase64Url);

            if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return null;

            String m3u8Data = LivePlaylistManager.getInstance().getPlaylist(a, b, c);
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

    public static String buildPptvUrl(String a, String b,String c) {

        String aBase64Url = CryptoUtils.encodeBase64UrlEncoded(a);

        String bBase64Url = CryptoUtils.encodeBase64UrlEncoded(b);

        String cBase64Url = CryptoUtils.encodeBase64UrlEncoded(c);
        String m3u8Url = ServerManager.getInstance().getBaseUrl() + "/pptv/playlist.m3u8?a=" + aBase64Url+ "&b=" + bBase64Url + "&c=" + cBase64Url;
        return m3u8Url;
    }
}
