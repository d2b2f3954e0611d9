/*
 * Serves a live playlist for a slash-separated path sent Base64-encoded in parameter a. The first
 * path segment picks one of many resolvers. When a resolver returns a playlist url and its text,
 * that text is rewritten here: relative segment paths become absolute and https segments are
 * routed through TsDownloadServer. When no segment matches, the encoded source in b and the
 * decoded header from h go to the SourceServer class in the source package, and its playlist text
 * is returned instead. buildSourceUrl creates the matching local url.
 */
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
    
    /**
     * Path of the local endpoint; buildSourceUrl joins it to the server's base url.
     */
    public static String SOURCE_PATH = "/source.m3u8";
    
    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String encodedPath = parms.get("a");
        String encodedSource = parms.get("b");
        // h carries the header text; it is Base64-decoded and then URL-decoded, and it is only
        // used by the fallback path.
        String header = parms.get("h");
        if (!TextUtils.isEmpty(header)) {
            header = URLDecoder.decode(CryptoUtils.decodeBase64ToString(header.getBytes()));
        }
        if (TextUtils.isEmpty(encodedPath)) return null;

        // Drop the request headers that must not be forwarded upstream
        Map<String, String> headers = session.getHeaders();
        // The same map is later given to each resolver, so these removals decide which request
        // headers they receive; a null map is passed on as null.
        if (headers != null) {
            headers.remove("http-client-ip");
            headers.remove("remote-addr");
            headers.remove("host");
            headers.remove("connection");
            headers.remove("range");
            headers.remove("accept");
            headers.remove("icy-metadata");
        }
        // The decoded path is split on slashes: for key/123/hd, parts[0] is the key and parts[1]
        // and parts[2] are its arguments.
        String url = CryptoUtils.decodeBase64ToString(encodedPath.getBytes());
        Log.i("test_source", "path:" + url);
        String[] parts = url.split("/");
        Log.i("test_source", parts[0] + "   " + parts[1]);
        if (parts.length == 0) return null;
        // Set by every matching branch, so a key whose resolver returns nothing yields an empty
        // reply instead of the fallback.
        boolean isLocal = false;
        String[] urls = null;
        // Keys are compared one after another and the first equal one wins; each branch passes the
        // full path, parts[1] and the filtered headers to its resolver.
        if ("jxntv2".equals(parts[0])) {
            
            urls = new JxtvSource().getStreamUrls(url, parts[1], headers);
            isLocal = true;
        } else if ("gzdst".equals(parts[0])) {
            urls = new GuizhouSource().resolveGzstvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("qguiyang".equals(parts[0])) {
            // This key also passes parts[2], so its path needs at least three segments.
            urls = new GuizhouSource().resolveQguiyangStream(url, parts[1], parts[2], headers);
            isLocal = true;
        } else if ("xigo".equals(parts[0])) {
            urls = new MultiSiteSource().resolveXigoStream(url, parts[1], headers);
            isLocal = true;
        } else if ("hztv".equals(parts[0])) {
            urls = new MultiSiteSource().resolveHooloStream(url, parts[1], headers);
            isLocal = true;
        } else if ("jiaxingren".equals(parts[0])) {
            urls = new MultiSiteSource().resolveJiaxingrenStream(url, parts[1], headers);
            isLocal = true;
        } else if ("cztv".equals(parts[0])) {
            // Also passes parts[2], so the path needs three segments.
            urls = new MultiSiteSource().resolveCztvStream(url, parts[1], parts[2], headers);
            isLocal = true;
        } else if ("sxtv".equals(parts[0])) {
            urls = new MultiSiteSource().resolveSxtvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("guangzhou".equals(parts[0])) {
            urls = new StreamSourceResolver().getStandardUrlStream(url, parts[1], headers);
            isLocal = true;
        } else if ("sztv".equals(parts[0])) {
            urls = new StreamSourceResolver().getSztvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("ngdtv".equals(parts[0])) {
            urls = new StreamSourceResolver().getGdtvM3u8Stream(url, parts[1], headers);
            isLocal = true;
        } else if ("ngdtv3".equals(parts[0])) {
            urls = new StreamSourceResolver().getItouchtvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("jyrtv".equals(parts[0])) {
            urls = new StreamSourceResolver().getSobeyStream(url, parts[1], headers);
            isLocal = true;
        } else if ("dltv".equals(parts[0])) {
            // Reads parts[2] as well, so the path needs three segments.
            urls = new DltvSource().getHlsUrls(url, parts[1], parts[2], headers);
            isLocal = true;
        } else if ("hljtv2".equals(parts[0])) {
            urls = new HljtvSource().getStreamUrls(url, parts[1], headers);
            isLocal = true;
        } else if ("sjzntv".equals(parts[0])) {
            urls = new ChannelListResolver().resolveM3u8Playlist(url, parts[1], headers);
            isLocal = true;
        } else if ("qhdcm".equals(parts[0])) {
            urls = new ChannelListResolver().resolveAuthPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("mgtv2".equals(parts[0])) {
            urls = new MgtvSourceResolver().resolveMgtvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("y21tv".equals(parts[0])) {
            urls = new MgtvSourceResolver().resolveYtvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("jlntv".equals(parts[0])) {
            urls = new JlntvSource().getStreamUrls(url, parts[1], headers);
            isLocal = true;
        } else if ("jscztv".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveCztvSource(url, parts[1], headers);
            isLocal = true;
        } else if ("qhbtv".equals(parts[0])) {
            urls = new QhbSource().resolveQhb(url, parts[1], headers);
            isLocal = true;
        } else if ("habctv".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveHabctvSource(url, parts[1], headers);
            isLocal = true;
        } else if ("mytaizhou".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveMytaizhouSource(url, parts[1], headers);
            isLocal = true;
        } else if ("thmz".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveThmzSource(url, parts[1], headers);
            isLocal = true;
        } else if ("jstv".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveJstvSource(url, parts[1], headers);
            isLocal = true;
        } else if ("kan0512".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveKan0512Source(url, parts[1], headers);
            isLocal = true;
        } else if ("huaihai".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolveHuaihaiSource(url, parts[1], headers);
            isLocal = true;
        } else if ("yctv".equals(parts[0])) {
            urls = new ChannelSourceResolver().resolve0515ycSource(url, parts[1], headers);
            isLocal = true;
        } else if ("fjtv".equals(parts[0])) {
            urls = new FjtvStreamSource().resolvePlayUrl(url, parts[1], headers);
            isLocal = true;
        } else if ("ptbtv".equals(parts[0])) {
            urls = new FjtvStreamSource().resolveBackupPlayUrl(url, parts[1], headers);
            isLocal = true;
        } else if ("gstv".equals(parts[0])) {
            urls = new GstvStreamSource().resolvePlayUrl(url, parts[1], headers);

            isLocal = true;
        } else if ("nntv".equals(parts[0])) {
            urls = new GxtvSource().resolveM3u8Playlist(url, parts[1], headers);

            isLocal = true;
        } else if ("cfrtv".equals(parts[0])) {
            urls = new ChannelUrlResolver().resolveCfrtvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("nmtv".equals(parts[0])) {
            urls = new ChannelUrlResolver().resolveNmtvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("nxtv".equals(parts[0])) {
            urls = new NxtvUrlResolver().resolveNxtvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("qhbtv".equals(parts[0])) {
            urls = new QhbSource().resolveQhb(url, parts[1], headers);
            isLocal = true;
        } else if ("sxsztv".equals(parts[0])) {
            urls = new SxsztvCutvStreamSource().resolvePlayUrl(url, parts[1], headers);
            isLocal = true;
        } else if ("hshan".equals(parts[0])) {
            urls = new HshanSource().resolveHshan(url, parts[1], headers);
            isLocal = true;
        } else if ("hntv".equals(parts[0])) {
            urls = new HntvSourceResolver().resolveHntvPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("yytv".equals(parts[0])) {
            urls = new CditvStreamSource().resolvePlayUrl(url, parts[1], headers);
            isLocal = true;
        } else if ("xjtvs".equals(parts[0])) {
            urls = new XjtvSource().resolveXjtvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("hnntv".equals(parts[0])) {
            urls = new HnntvSource().resolveHnntvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("hznet".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveHznetStream(url, parts[1], headers);
            isLocal = true;
        } else if ("ijntv".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveIjntvStream(url, parts[1], headers);
            isLocal = true;
        } else if ("rzw".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveRzwStream(url, parts[1], headers);
            isLocal = true;
        } else if ("iqilutv".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveKsdStream(url, parts[1], headers);
            isLocal = true;
        } else if ("qingk".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveQingkStream(url, parts[1], headers);
            isLocal = true;
        } else if ("liaozhai".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveLiaozhaiStream(url, parts[1], headers);
            isLocal = true;
        } else if ("qdtv2".equals(parts[0])) {
            urls = new LiveSourceResolver().resolve91kdsStream(url, parts[1], headers);
            isLocal = true;
        } else if ("hy".equals(parts[0])) {
            urls = new HuyaSource().getStreamUrls(url, parts[1], headers);
            isLocal = true;
        } else if ("bll".equals(parts[0])) {
            urls = new BilibiliSource().resolveBilibili(url, parts[1], headers);
            isLocal = true;
        } else if ("wasu".equals(parts[0])) {
            urls = new WasuSourceResolver().resolveWasuPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("iqilu".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveIqiluStream(url, parts[1], headers);
            isLocal = true;
        } else if ("cutv".equals(parts[0])) {
            urls = new CutvSource().resolveCutv(url, parts[1], headers);
            isLocal = true;
        } else if ("hfbtv".equals(parts[0])) {
            urls = new AnhuiSource().resolveAnhui(url, parts[1], headers);
            isLocal = true;
        } else if ("hfbtv2".equals(parts[0])) {
            urls = new AnhuiSource().resolveHfbtv(url, parts[1], headers);
            isLocal = true;
        } else if ("hycom2".equals(parts[0])) {
            // Reads parts[1] through parts[3], so the path needs four segments.
            urls = new HuyaSource().getHlsUrls(url, parts[1], parts[2], parts[3], headers);
            isLocal = true;
        } else if ("qdtv3".equals(parts[0])) {
            urls = new LiveSourceResolver().resolveQingdaoStream(url, parts[1], headers);
            isLocal = true;
        } else if ("gcable".equals(parts[0])) {
            // Also passes parts[2], so this key and the next one need three segments.
            urls = new StreamSourceResolver().getGcableStream(url, parts[1], parts[2], headers);
            isLocal = true;
        } else if ("nowqq".equals(parts[0])) {
            urls = new QqNowUrlResolver().resolveQqPlaylist(url, parts[1], parts[2], headers);
            isLocal = true;
        } else if ("hbtv".equals(parts[0])) {
            urls = new CjyunSourceResolver().resolveCjyunPlaylist(url, parts[1], headers);
            isLocal = true;
        } else if ("tycutv".equals(parts[0])) {
            urls = new SxsztvCutvStreamSource().resolveHlsPlayUrl(url, parts[1], headers);
            isLocal = true;
        } else if ("yy".equals(parts[0])) {
            urls = new YySource().resolveYyStream(url, parts[1], headers);
            isLocal = true;
        } else if ("ccl163".equals(parts[0])) {
            urls = new CcSource().resolveCc(url, parts[1], headers);
            isLocal = true;
        }
        
        StringBuilder sb = new StringBuilder();
        // urls holds the playlist url and the playlist text
        if (urls != null && urls.length == 2 && !TextUtils.isEmpty(urls[0]) && !TextUtils.isEmpty(urls[1])) {
            Logger.info("test_source", "本地破解");
            // Any other array shape, or an empty entry, skips rewriting altogether.
            String m3u8Url = urls[0];
            String m3u8 = urls[1];
            // The value of the first #EXTINF tag: for #EXTINF:6.0, it becomes 6.0. Without that
            // tag the first substring throws and the value stays null; without a comma it keeps
            // the text from the tag onward, which the length check below rejects.
            String targetDuration = null;
            try {
                targetDuration = m3u8.replace(" ", "").substring(m3u8.indexOf("#EXTINF:"));
                targetDuration = targetDuration.substring(0, targetDuration.indexOf(",")).replace("#EXTINF:", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A \r\n pair splits into two pieces with an empty string between; empty pieces fall
            // through to the last branch and come out as blank lines.
            String[] lines = m3u8.split("\\n|\\r|\\r\\n");
            // Directory of the playlist url without its trailing slash, used to turn relative
            // lines into absolute ones.
            String basePath = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (!TextUtils.isEmpty(line)) {
                    // Every ../../ and ../ is removed instead of resolved, so ../seg.ts is treated
                    // as seg.ts under basePath.
                    line = line.replace("../../", "");
                    line = line.replace("../", "");
                }
                // A substring test, so the extension may sit anywhere in the line, for example
                // before a query string.
                if (line.contains(".ts") || line.contains(".m3u8")) {
                    // https segments are fetched through the local ts download server
                    if (line.startsWith("https://")) {
                        // buildTsUrl wraps the url into a local /tsdownload address; http lines
                        // below are kept as they are.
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
            // Fallback when no key matched. b is passed still Base64-encoded, and header is the
            // decoded h, or h unchanged when it was empty. The other class is named with its full
            // package because it shares this class's simple name.
            Logger.info("test_source", "服务器破解");
            String playlist = new com.quavinia.base.source.SourceServer().fetchPlaylist(encodedSource, header);
            if (!TextUtils.isEmpty(playlist)) sb.append(playlist);
        }
        logMessage("返回链接：" + sb.toString());
        // An empty body is still answered with status OK.
        NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", sb.toString());
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Cache-Control", "no-cache");
        return resp;
    }
    
    private void logMessage(String msg) {
        Logger.info("SourceServer", msg);
    }
    
    /**
     * Each value is Base64-encoded and then URL-encoded into a, b and h; path, sourceUrl and
     * header must all be non-null, since getBytes is called on each.
     */
    public static String buildSourceUrl(String path, String sourceUrl, String header) {
        String aUrl = CryptoUtils.encodeBase64(path.getBytes());
        aUrl = URLEncoder.encode(aUrl);
        String bUrl = CryptoUtils.encodeBase64(sourceUrl.getBytes());
        bUrl = URLEncoder.encode(bUrl);
        String hUrl = CryptoUtils.encodeBase64(header.getBytes());
        hUrl = URLEncoder.encode(hUrl);
        return ServerManager.getInstance().getBaseUrl() + SOURCE_PATH + "?a=" + aUrl + "&b=" + bUrl + "&h=" + hUrl;
    }
}
