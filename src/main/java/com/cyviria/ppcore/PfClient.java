/*
 * Worker thread that fetches one file over HTTP for a PfSession and streams it back. PfSession
 * starts it only after the bridge has produced mFileID. It gets the CDN URL for that ID from
 * PfServer's shared interface and reports request, success, failure and abort events to the
 * interface. Each received chunk goes to session.onResponse, and the session ends with a PfBridge
 * code.
 */
package com.cyviria.ppcore;

import android.text.TextUtils;

import com.quavinia.base.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PfClient extends Thread {

    private static final String TAG = "PfClient";
    private PfSession mSession;

    public PfClient(PfSession session) {

        mSession = session;
    }

    @Override
    public void run() {

        try {

            String url;
            int state;
            int length;

            // An empty URL ends the thread without stopping or releasing the session.
            url = PfServer.mPfInterface.getCdnUrl(mSession.mFileID);

            if (TextUtils.isEmpty(url)) {
                Logger.info(TAG, "【请求URL为空】:" + url);
                return;
            } else {
                Logger.info(TAG, "【发起请求】:" + url);
            }

            PfServer.mPfInterface.request(mSession.mFileID);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            // With one-second connect and read timeouts, a stalled read throws into the catch,
            // which stops the session with pfcTerminate.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.addRequestProperty("Connection", "Close");

            state = connection.getResponseCode();
            length = connection.getContentLength();

            // Only a 200 with a known length is streamed; a length of -1 (unknown) takes the
            // failure branch.
            if (state == 200 && length >= 0) {

                PfServer.mPfInterface.requestSuccess(mSession.mFileID, 0L, length);
                Logger.info(TAG, "【连接成功】:" + length + " 耗时：");

                int size;
                int total = 0;
                byte[] data = new byte[4096];
                InputStream input = connection.getInputStream();


                while (true) {

                    // The session's own thread sets mAbort when the local client disconnects, and
                    // it is checked before each read.
                    if (mSession.mAbort) {
                        Logger.info(TAG, "【主动断开】:" + total + " 耗时：");
                        PfServer.mPfInterface.autoStop(mSession.mFileID, 0L, length, total);
                        break;
                    }

                    size = input.read(data, 0, data.length);

                    if (size > 0) {

                        total += size;
                        mSession.onResponse(data, size);
                        continue;
                    }

                    // Completion compares the bytes received with the content length: 10000 of
                    // 10000 finishes, while 6000 of 10000 reports termination.
                    if (total == length) {
                        Logger.info(TAG, "【传输完成】:" + total + " 耗时：");
                        mSession.stop(PfBridge.pfcFinish);
                    } else {
                        Logger.info(TAG, "【传输中断】:" + total + " 耗时：");
                        mSession.stop(PfBridge.pfcTerminate);
                    }
                    break;
                }

                connection.disconnect();
                mSession.release();
            } else {
                Logger.error(TAG, "【请求失败】:  code:" + state + "  length: " + length + " 耗时：" + 0);
                mSession.stop(PfBridge.pfcNotFound);
                PfServer.mPfInterface.requestFail(mSession.mFileID, state, 0L, length);
            }
        } catch (Exception e) {

            e.printStackTrace();
            Logger.info(TAG, "【发生异常】:" + e.toString());
            mSession.stop(PfBridge.pfcTerminate);
        }
    }
}
