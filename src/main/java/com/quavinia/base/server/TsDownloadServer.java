/*
 * Downloads one remote file, such as an https segment named in a rewritten playlist, and sends its
 * bytes back to the local player. buildTsUrl encodes the remote url into parameter a; serve passes
 * it through decodeParam and fetches it with an empty header map.
 */
package com.quavinia.base.server;

import android.util.Log;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class TsDownloadServer extends LocalServerHandler {

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String tsUrl = decodeParam(parms.get("a"));
            Log.i("test_source","tsUrl:"+tsUrl);
            byte[] fileData = HttpUtils.fetchBytesOrEmptyCopy(tsUrl, new HashMap<>());
            ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
            NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "*/*", bais);
            resp.addHeader("Access-Control-Allow-Origin", "*");
            resp.addHeader("Cache-Control", "no-cache");
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildTsUrl(String url) {
        return ServerManager.getInstance().getBaseUrl() + "/tsdownload?a=" + CryptoUtils.encodeBase64UrlEncoded(url);
    }
}
