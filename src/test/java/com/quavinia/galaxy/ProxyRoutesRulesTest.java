/*
 * Runs the local proxy's route handlers directly, outside the HTTP server, by feeding each one a
 * fake NanoHTTPD session built from a URL. A test backend started once for the class serves the
 * playlists and segments. Responses are read whole into bytes or text, and a null response is how
 * a failing route answers. Two cases use live state instead: one binds the real proxy and probes
 * it from another loopback address, and the other advances the main looper's clock so a shop
 * stream moves on.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.manager.ShopLiveManager;
import com.quavinia.base.server.M3u8Handler;
import com.quavinia.base.server.ProxyPlaylistServer;
import com.quavinia.base.server.SourceServer;
import com.quavinia.base.server.TsDecryptHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD;

/**
 * The local proxy's playlist rules: M3u8Handler takes the AES-128 key out of a playlist and
 * hands each segment to TsDecryptHandler, which answers it decrypted; SourceServer rewrites a
 * station's playlist; the /proxy route's link carries the whole source URL; and the error paths
 * answer nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyRoutesRulesTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 lets the backend take a free port; its base URL is published as a system property
        // before any test runs.
        backend = Backend.start(0);
        System.setProperty("apiurls.test.base", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void encryptedPlaylistIsDecryptedSegmentBySegment() throws Exception {
        String playlist = text(new M3u8Handler().serve(session(
                M3u8Handler.buildUrl(backend.getBaseUrl() + "/stream/secure.m3u8", null))));
        assertFalse(playlist, playlist.contains("#EXT-X-KEY"));
        String segment = null;
        for (String line : playlist.split("\n")) {
            if (!line.startsWith("#")) {
                // Every segment line must point at the local proxy's TsDecryptHandler route, so
                // segments are fetched through it; the first one is kept for decrypting.
                assertTrue(line, line.startsWith(ServerManager.getInstance().getBaseUrl() + TsDecryptHandler.path + "?"));
                segment = segment == null ? line : segment;
            }
        }
        assertNotNull(playlist, segment);
        byte[] ts = bytes(new TsDecryptHandler().serve(session(segment)));
        // Decrypted data must be whole MPEG-TS packets: a length that is a multiple of 188 bytes,
        // with the first and second packets each opening with the sync byte 0x47.
        assertEquals(0, ts.length % 188);
        assertEquals(0x47, ts[0] & 0xFF);
        assertEquals(0x47, ts[188] & 0xFF);
    }

    @Test
    public void missingPlaylistAnswersNothing() {
        assertNull(new M3u8Handler().serve(session(M3u8Handler.buildUrl(backend.getBaseUrl() + "/stream/offline.m3u8", null))));
    }

    @Test
    public void segmentWithoutAUsableKeyAnswersNothing() {
        // The key is to be read through the offline playlist URL, so no key can be had and the
        // handler answers null.
        String url = TsDecryptHandler.buildUrl(backend.getBaseUrl() + "/stream/secure/1.ts",
                backend.getBaseUrl() + "/stream/offline.m3u8", "0x1", null);
        assertNull(new TsDecryptHandler().serve(session(url)));
    }

    @Test
    public void stationPlaylistIsRewrittenWithAbsoluteSegments() throws Exception {
        String playlist = text(new SourceServer().serve(session(SourceServer.buildSourceUrl("jxntv2/sports", "source://jxntv2/sports", ""))));
        assertTrue(playlist, playlist.startsWith("#EXTM3U"));
        assertTrue(playlist, playlist.contains("#EXT-X-TARGETDURATION:6"));
        int segments = 0;
        for (String line : playlist.split("\n")) {
            // After rewriting, each segment line must be an absolute http URL, and at least one
            // must be present.
            if (line.contains(".ts")) {
                assertTrue(line, line.startsWith("http://"));
                segments++;
            }
        }
        assertTrue(playlist, segments > 0);
    }

    @Test
    public void proxyListensOnLoopbackOnly() throws Exception {
        ServerManager.getInstance().startServer();
        int port = Integer.parseInt(ServerManager.getInstance().getBaseUrl().replaceFirst(".*:", ""));
        // Bound to every interface, the proxy would answer 127.0.0.2 too, as it would another device.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.2", port), 1000);
            fail("reached on 127.0.0.2");
        } catch (IOException refused) {
            // what another device gets
        } finally {
            // Stops the server on every path, so its port does not stay bound for other tests.
            ServerManager.getInstance().stopServer();
        }
    }

    @Test
    public void resumedShopChannelPastItsBlockStartsAtSequenceZero() {
        String live = backend.getBaseUrl() + "/shoplive/301";
        ShopLiveManager shop = ShopLiveManager.getInstance();
        shop.play(live, "301");
        // Eight 5 s steps: the saved position (11) passes the end of the 10-segment block.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        // The second play on the same channel starts again after this stop, with the position
        // already past the block.
        shop.stop();
        shop.play(live, "301");
        String playlist = shop.getPlaylist();
        shop.stop();
        assertTrue(playlist, playlist.contains("#EXT-X-MEDIA-SEQUENCE:0\r\n"));
    }

    @Test
    public void proxyRouteGetsTheWholeSourceUrl() {
        String source = "proxy://movie?a=1&b=2";
        // The source's own ? and & must be escaped in the proxy link; otherwise the decoded a
        // parameter would be cut short at the first & instead of returning the whole source.
        assertEquals(source, session(ProxyPlaylistServer.buildProxyUrl(new HashMap<>(), source)).getParms().get("a"));
    }

    /** A request to the local proxy for url, its query as NanoHTTPD hands it to a route. */
    private static NanoHTTPD.IHTTPSession session(String url) {
        Map<String, String> parms = new HashMap<>();
        // The url must contain a ?, or the substring for the URI throws; a pair without = makes
        // its substring throw, and that is rethrown as IllegalStateException.
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            try {
                parms.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, String> headers = new HashMap<>();
        // The route sees only the path, with the scheme and host stripped.
        String uri = url.substring(0, query).replaceFirst("^http://[^/]+", "");
        return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(ProxyRoutesRulesTest.class.getClassLoader(),
                new Class[]{NanoHTTPD.IHTTPSession.class}, (proxy, method, args) -> {
                    // Only these four calls give values; any other call on the session returns
                    // null.
                    switch (method.getName()) {
                        case "getParms": return parms;
                        case "getHeaders": return headers;
                        case "getUri": return uri;
                        case "getMethod": return NanoHTTPD.Method.GET;
                        default: return null;
                    }
                });
    }

    private static byte[] bytes(NanoHTTPD.Response response) throws Exception {
        assertNotNull(response);
        // Fails on a null response, or on any status other than OK, before reading.
        assertEquals(NanoHTTPD.Response.Status.OK, response.getStatus());
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String text(NanoHTTPD.Response response) throws Exception {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }
}
