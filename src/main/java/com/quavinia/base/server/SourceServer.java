package com.quavinia.base.server;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.source.AnhuiSource;
import com.quavinia.base.source.BilibiliSource;
import com.quavinia.base.source.CcSource;
import com.quavinia.base.source.ChannelListResolver;
import com.quavinia.base.source.ChannelSourceResolver;
import com.quavinia.base.source.ChannelUrlResolver;
import com.quavinia.base.source.CditvStreamSource;
import com.quavinia.base.source.CjyunSourceResolver;
import com.quavinia.base.source.CutvSource;
import com.quavinia.base.source.DltvSource;
import com.quavinia.base.source.FjtvStreamSource;
import com.quavinia.base.source.GstvStreamSource;
import com.quavinia.base.source.GuizhouSource;
import com.quavinia.base.source.GxtvSource;
import com.quavinia.base.source.HljtvSource;
import com.quavinia.base.source.HnntvSource;
import com.quavinia.base.source.HntvSourceResolver;
import com.quavinia.base.source.HshanSource;
import com.quavinia.base.source.HuyaSource;
import com.quavinia.base.source.JlntvSource;
import com.quavinia.base.source.JxtvSource;
import com.quavinia.base.source.LiveSourceResolver;
import com.quavinia.base.source.MgtvSourceResolver;
import com.quavinia.base.source.MultiSiteSource;
import com.quavinia.base.source.NxtvUrlResolver;
import com.quavinia.base.source.QhbSource;
import com.quavinia.base.source.QqNowUrlResolver;
import com.quavinia.base.source.StreamSourceResolver;
import com.quavinia.base.source.SxsztvCutvStreamSource;
import com.quavinia.base.source.WasuSourceResolver;
import com.quavinia.base.source.XjtvSource;
import com.quavinia.base.source.YySource;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.Logger;

import fi.iki.elonen.NanoHTTPD;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class SourceServer extends LocalServerHandler {
    
    public static String SOURCE_PATH = "/source.m3u8";
    
    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String a = parms.get("a");
        String b = parms.get("b");
        String h = parms.get("h");
        if (!TextUtils.isEmpty(h)) {
            h = URLDecoder.decode(CryptoUtils.decodeBase64ToString(h.getBytes()));
        }
        if (TextUtils.isEmpty(a)) return null;

        // Drop the request headers that must not be forwarded upstream
        Map<String, String> headers = session.getHeaders();
        if (headers != null) {
            headers.remove("http-client-ip");
            headers.remove("remote-addr");
            headers.remove("host");
            headers.remove("connection");
            headers.remove("range");
            headers.remove("accept");
            headers.remove("icy-metadata");
        }
        String url = CryptoUtils.decodeBase64ToString(a.getBytes());
        Log.i("test_source", "path:" + url);
        String[] aArr = url.split("/");
        Log.i("test_source", aArr[0] + "   " + aArr[1]);
        if (aArr.length == 0) return null;
        boolean isLocal = false;
        String[] urls = null;
        if ("jxntv2".equals(aArr[0])) {
            
            urls = new JxtvSource().getStreamUrls(url, aArr[1], headers);
            isLocal = true;
        } else if ("gzdst".equals(aArr[0])) {
            urls = new GuizhouSource().resolveGzstvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("qguiyang".equals(aArr[0])) {
            urls = new GuizhouSource().resolveQguiyangStream(url, aArr[1], aArr[2], headers);
            isLocal = true;
        } else if ("xigo".equals(aArr[0])) {
            urls = new MultiSiteSource().resolveXigoStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("hztv".equals(aArr[0])) {
            urls = new MultiSiteSource().resolveHooloStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("jiaxingren".equals(aArr[0])) {
            urls = new MultiSiteSource().resolveJiaxingrenStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("cztv".equals(aArr[0])) {
            urls = new MultiSiteSource().resolveCztvStream(url, aArr[1], aArr[2], headers);
            isLocal = true;
        } else if ("sxtv".equals(aArr[0])) {
            urls = new MultiSiteSource().resolveSxtvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("guangzhou".equals(aArr[0])) {
            urls = new StreamSourceResolver().getStandardUrlStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("sztv".equals(aArr[0])) {
            urls = new StreamSourceResolver().getSztvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("ngdtv".equals(aArr[0])) {
            urls = new StreamSourceResolver().getGdtvM3u8Stream(url, aArr[1], headers);
            isLocal = true;
        } else if ("ngdtv3".equals(aArr[0])) {
            urls = new StreamSourceResolver().getItouchtvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("jyrtv".equals(aArr[0])) {
            urls = new StreamSourceResolver().getSobeyStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("dltv".equals(aArr[0])) {
            urls = new DltvSource().getHlsUrls(url, aArr[1], aArr[2], headers);
            isLocal = true;
        } else if ("hljtv2".equals(aArr[0])) {
            urls = new HljtvSource().getStreamUrls(url, aArr[1], headers);
            isLocal = true;
        } else if ("sjzntv".equals(aArr[0])) {
            urls = new ChannelListResolver().resolveM3u8Playlist(url, aArr[1], headers);
            isLocal = true;
        } else if ("qhdcm".equals(aArr[0])) {
            urls = new ChannelListResolver().resolveAuthPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("mgtv2".equals(aArr[0])) {
            urls = new MgtvSourceResolver().resolveMgtvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("y21tv".equals(aArr[0])) {
            urls = new MgtvSourceResolver().resolveYtvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("jlntv".equals(aArr[0])) {
            urls = new JlntvSource().getStreamUrls(url, aArr[1], headers);
            isLocal = true;
        } else if ("jscztv".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveCztvSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("qhbtv".equals(aArr[0])) {
            urls = new QhbSource().resolveQhb(url, aArr[1], headers);
            isLocal = true;
        } else if ("habctv".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveHabctvSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("mytaizhou".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveMytaizhouSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("thmz".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveThmzSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("jstv".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveJstvSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("kan0512".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveKan0512Source(url, aArr[1], headers);
            isLocal = true;
        } else if ("huaihai".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolveHuaihaiSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("yctv".equals(aArr[0])) {
            urls = new ChannelSourceResolver().resolve0515ycSource(url, aArr[1], headers);
            isLocal = true;
        } else if ("fjtv".equals(aArr[0])) {
            urls = new FjtvStreamSource().resolvePlayUrl(url, aArr[1], headers);
            isLocal = true;
        } else if ("ptbtv".equals(aArr[0])) {
            urls = new FjtvStreamSource().resolveBackupPlayUrl(url, aArr[1], headers);
            isLocal = true;
        } else if ("gstv".equals(aArr[0])) {
            urls = new GstvStreamSource().resolvePlayUrl(url, aArr[1], headers);

            isLocal = true;
        } else if ("nntv".equals(aArr[0])) {
            urls = new GxtvSource().resolveM3u8Playlist(url, aArr[1], headers);

            isLocal = true;
        } else if ("cfrtv".equals(aArr[0])) {
            urls = new ChannelUrlResolver().resolveCfrtvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("nmtv".equals(aArr[0])) {
            urls = new ChannelUrlResolver().resolveNmtvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("nxtv".equals(aArr[0])) {
            urls = new NxtvUrlResolver().resolveNxtvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("qhbtv".equals(aArr[0])) {
            urls = new QhbSource().resolveQhb(url, aArr[1], headers);
            isLocal = true;
        } else if ("sxsztv".equals(aArr[0])) {
            urls = new SxsztvCutvStreamSource().resolvePlayUrl(url, aArr[1], headers);
            isLocal = true;
        } else if ("hshan".equals(aArr[0])) {
            urls = new HshanSource().resolveHshan(url, aArr[1], headers);
            isLocal = true;
        } else if ("hntv".equals(aArr[0])) {
            urls = new HntvSourceResolver().resolveHntvPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("yytv".equals(aArr[0])) {
            urls = new CditvStreamSource().resolvePlayUrl(url, aArr[1], headers);
            isLocal = true;
        } else if ("xjtvs".equals(aArr[0])) {
            urls = new XjtvSource().resolveXjtvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("hnntv".equals(aArr[0])) {
            urls = new HnntvSource().resolveHnntvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("hznet".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveHznetStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("ijntv".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveIjntvStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("rzw".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveRzwStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("iqilutv".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveKsdStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("qingk".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveQingkStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("liaozhai".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveLiaozhaiStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("qdtv2".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolve91kdsStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("hy".equals(aArr[0])) {
            urls = new HuyaSource().getStreamUrls(url, aArr[1], headers);
            isLocal = true;
        } else if ("bll".equals(aArr[0])) {
            urls = new BilibiliSource().resolveBilibili(url, aArr[1], headers);
            isLocal = true;
        } else if ("wasu".equals(aArr[0])) {
            urls = new WasuSourceResolver().resolveWasuPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("iqilu".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveIqiluStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("cutv".equals(aArr[0])) {
            urls = new CutvSource().resolveCutv(url, aArr[1], headers);
            isLocal = true;
        } else if ("hfbtv".equals(aArr[0])) {
            urls = new AnhuiSource().resolveAnhui(url, aArr[1], headers);
            isLocal = true;
        } else if ("hfbtv2".equals(aArr[0])) {
            urls = new AnhuiSource().resolveHfbtv(url, aArr[1], headers);
            isLocal = true;
        } else if ("hycom2".equals(aArr[0])) {
            urls = new HuyaSource().getHlsUrls(url, aArr[1], aArr[2], aArr[3], headers);
            isLocal = true;
        } else if ("qdtv3".equals(aArr[0])) {
            urls = new LiveSourceResolver().resolveQingdaoStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("gcable".equals(aArr[0])) {
            urls = new StreamSourceResolver().getGcableStream(url, aArr[1], aArr[2], headers);
            isLocal = true;
        } else if ("nowqq".equals(aArr[0])) {
            urls = new QqNowUrlResolver().resolveQqPlaylist(url, aArr[1], aArr[2], headers);
            isLocal = true;
        } else if ("hbtv".equals(aArr[0])) {
            urls = new CjyunSourceResolver().resolveCjyunPlaylist(url, aArr[1], headers);
            isLocal = true;
        } else if ("tycutv".equals(aArr[0])) {
            urls = new SxsztvCutvStreamSource().resolveHlsPlayUrl(url, aArr[1], headers);
            isLocal = true;
        } else if ("yy".equals(aArr[0])) {
            urls = new YySource().resolveYyStream(url, aArr[1], headers);
            isLocal = true;
        } else if ("ccl163".equals(aArr[0])) {
            urls = new CcSource().resolveCc(url, aArr[1], headers);
            isLocal = true;
        }
        
        StringBuilder sb = new StringBuilder();
        // urls holds the playlist url and the playlist text
        if (urls != null && urls.length == 2 && !TextUtils.isEmpty(urls[0]) && !TextUtils.isEmpty(urls[1])) {
            Logger.info("test_source", "本地破解");
            String m3u8Url = urls[0];
            String m3u8 = urls[1];
            String targetDuration = null;
            try {
                targetDuration = m3u8.replace(" ", "").substring(m3u8.indexOf("#EXTINF:"));
                targetDuration = targetDuration.substring(0, targetDuration.indexOf(",")).replace("#EXTINF:", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String[] lines = m3u8.split("\\n|\\r|\\r\\n");
            String basePath = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (!TextUtils.isEmpty(line)) {
                    line = line.replace("../../", "");
                    line = line.replace("../", "");
                }
                if (line.contains(".ts") || line.contains(".m3u8")) {
                    // https segments are fetched through the local ts download server
                    if (line.startsWith("https://")) {
                        sb.append(TsDownloadServer.buildTsUrl(line)).append("\n");
                    } else if (line.startsWith("http://")) {
                        sb.append(line).append("\n");
                    } else {
                        String tsPath = basePath + (line.startsWith("/") ? "" : "/") + line;
                        if (tsPath.startsWith("https://")) {
                            sb.append(TsDownloadServer.buildTsUrl(tsPath)).append(i == lines.length - 1 ? "" : "\n");
                        } else {
                            sb.append(tsPath).append(i == lines.length - 1 ? "" : "\n");
                        }
                    }
                } else if (!TextUtils.isEmpty(targetDuration) && line.contains("EXT-X-TARGETDURATION") && targetDuration.length() < 6) {
                    sb.append("#EXT-X-TARGETDURATION:" + targetDuration);
                    sb.append("\n");
                } else {
                    sb.append(line).append("\n");
                }
            }
        } else if (!isLocal) {
            Logger.info("test_source", "服务器破解");
            String str = new com.quavinia.base.source.SourceServer().fetchPlaylist(b, h);
            if (!TextUtils.isEmpty(str)) sb.append(str);
        }
        logMessage("返回链接：" + sb.toString());
        NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", sb.toString());
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Cache-Control", "no-cache");
        return resp;
    }
    
    private void logMessage(String msg) {
        Logger.info("SourceServer", msg);
    }
    
    public static String buildSourceUrl(String a, String b, String h) {
        String aUrl = CryptoUtils.encodeBase64(a.getBytes());
        aUrl = URLEncoder.encode(aUrl);
        String bUrl = CryptoUtils.encodeBase64(b.getBytes());
        bUrl = URLEncoder.encode(bUrl);
        String hUrl = CryptoUtils.encodeBase64(h.getBytes());
        hUrl = URLEncoder.encode(hUrl);
        return ServerManager.getInstance().getBaseUrl() + SOURCE_PATH + "?a=" + aUrl + "&b=" + bUrl + "&h=" + hUrl;
    }
}
