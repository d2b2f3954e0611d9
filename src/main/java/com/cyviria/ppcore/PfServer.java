/*
 * Thread that listens on a local port and starts a PfSession thread for each accepted connection.
 * The interface given to the constructor goes into a static field that PfClient reads.
 */
package com.cyviria.ppcore;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class PfServer extends Thread {

    private static final String TAG = "PfServer";
    protected static PfInterface mPfInterface;
    public static short mPort = 4433;

    public PfServer(PfInterface pi) {
        mPfInterface = pi;
    }

    @Override
    public void run() {

        Log.i(TAG, "Server: Start...");

        ServerSocket ss = null;
        // Tries ports upward from mPort until one binds, for example 4433 busy and then 4434
        // bound; mPort keeps the bound port, and reaching 5000 ends the thread.
        while (mPort < 5000) {
            try {
                ss = new ServerSocket(mPort);
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPort +=1;
        }

        if (ss==null)return;

        while (true) {
            try {

                Socket socket = ss.accept();
                PfSession session = new PfSession(socket);
                session.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
