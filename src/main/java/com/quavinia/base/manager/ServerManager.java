/*
 * Runs one NanoHTTPD server on the loopback interface and hands each request to a newly created
 * handler chosen by the request path. Any path that is not listed goes to LocalServerHandler.
 * startServer probes ports upward from 5040, and getBaseUrl reports the port field, so it only
 * names a running server after a successful start. initManagers resets the shared state of several
 * handler classes.
 */
package com.quavinia.base.manager;

import com.quavinia.base.server.HljLiveHandler;
import com.quavinia.base.server.IqiyiHandler;
import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.server.M3u8Handler;
import com.quavinia.base.server.MiguServer;
import com.quavinia.base.server.PptvServer;
import com.quavinia.base.server.ProxyPlaylistServer;
import com.quavinia.base.server.ShopServer;
import com.quavinia.base.server.SourceServer;
import com.quavinia.base.server.TimeshiftHandler;
import com.quavinia.base.server.TsDecryptHandler;
import com.quavinia.base.server.TsDownloadServer;
import com.quavinia.base.util.Logger;

import fi.iki.elonen.NanoHTTPD;

public class ServerManager {
    private static ServerManager instance;

    public static ServerManager getInstance() {
        if (instance == null) {
            synchronized (ServerManager.class) {
                if (instance == null) {
                    instance = new ServerManager();
                }
            }
        }
        return instance;
    }

    private LocalHttpServer server;

    private String host = "http://127.0.0.1";
    /**
     * Not reset by stopServer, so a later startServer begins at the last port used.
     */
    private int port = 5040; //从5040开始尝试，端口被占用时递增，上限10000

    public String getBaseUrl() {
        return host + ":" + port;
    }

    private ServerManager(){
    }

    public void initManagers() {
        M3u8Handler.reset();
        HljLiveHandler.reset();
        LivePlaylistManager.getInstance().reset();
        ProxyPlaylistServer.reset();
    }

    public void startServer() {
        // A call while a server is already held does nothing.
        if (server != null) {
            return;
        }
       // Tries ports 5040 to 9999 in order. Any exception from constructing the server or from
       // start() moves on to the next port, and getBaseUrl reports whichever port the loop stopped on.
       while (port < 10000){
           try {
               server = new LocalHttpServer(port);
               server.start();
               Logger.info("ServerManager","start_server port:" + port);
               break;
           }catch (Exception e) {
               server = null;
               port++;
               e.printStackTrace();
           }
       }
    }

    /**
     * server is cleared only after stop() returns. If stop throws, server stays set and
     * startServer will not start a new one.
     */
    public void stopServer() {
        try {
            if (server != null) {
                server.stop();
                server = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class LocalHttpServer extends NanoHTTPD {

        public LocalHttpServer(int port) {
            super("127.0.0.1", port);
        }

        /**
         * A fresh handler serves each request, so handler instance fields do not carry over
         * between requests. Paths are compared by exact string equality, and the first match in
         * this chain wins.
         */
        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            return (M3u8Handler.path.equals(path) ? new M3u8Handler()
                    : TsDecryptHandler.path.equals(path) ? new TsDecryptHandler()
                    : SourceServer.SOURCE_PATH.equals(path) ? new SourceServer()
                    : "/pptv/playlist.m3u8".equals(path) ? new PptvServer()
                    : "/shop/playlist.m3u8".equals(path) ? new ShopServer()
                    : TimeshiftHandler.path.equals(path) ? new TimeshiftHandler()
                    : "/migu/playlist.m3u8".equals(path) ? new MiguServer()
                    : HljLiveHandler.path.equals(path) ? new HljLiveHandler()
                    : "/proxy/playlist.m3u8".equals(path) ? new ProxyPlaylistServer()
                    : IqiyiHandler.path.equals(path) ? new IqiyiHandler()
                    : "/tsdownload".equals(path) ? new TsDownloadServer()
                    : new LocalServerHandler()).serve(session);

        }
    }

}
