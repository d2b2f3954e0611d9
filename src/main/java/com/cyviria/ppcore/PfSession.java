/*
 * Thread serving one local socket. It reads the request, lets a new PfBridge turn it into a file
 * ID, starts a PfClient to fetch that file, then waits for the socket to close. PfClient calls
 * onResponse, stop and release from its own thread, and each passes through the bridge and flushes
 * its output to the socket.
 */
package com.cyviria.ppcore;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

class PfSession extends Thread {

    private static final String TAG = "PfSession";

    private Socket mSocket;
    private PfBridge mBridge;
    String mFileID;

    boolean mAbort = false;


    public PfSession(Socket socket) {
        mSocket = socket;
    }

    /**
     * Writes whatever the bridge has pending to the socket; a null means nothing to send, and
     * write errors are only printed.
     */
    private void flush() {

        byte[] data;
        if ((data = mBridge.getData()) == null) {
            return;
        }

        try {
            mSocket.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void onResponse(byte[] data, int size) {

        mBridge.onResponse(data, size);
        flush();
    }

    void release() {

        mBridge.release();

        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try {

            InputStream input;
            byte[] data;
            int size;

            Log.i(TAG, "【已连接】");

            input = mSocket.getInputStream();
            data = new byte[1024];
            // A single read of up to 1024 bytes is taken as the whole request.
            size = input.read(data);

            if (size <= 0) {
                Log.e(TAG, "【接收失败】:" + size);
                return;
            }

            Log.i(TAG, "【收到请求】:" + size);

            mBridge = new PfBridge();
            mFileID = mBridge.onRequest(data, size);

            // A null file ID means the bridge rejected the request; any reply it prepared is still
            // flushed before closing.
            if (mFileID == null) {

                Log.e(TAG, "【请求无效】");

                flush();
                release();
                return;
            }

            Log.i(TAG, "【处理请求】:" + mFileID);

            new PfClient(this).start();

            // 阻塞直到客户端断开连接
            size = input.read(data);
            Log.w(TAG, "【断开连接】:" + size);

            // Setting mAbort makes the PfClient loop stop at its next check.
            mAbort = true;
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    void stop(int code) {

        mBridge.stop(code);
        flush();
        release();
    }

}
