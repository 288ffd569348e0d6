/*
 * A named thread that prepares an Android Looper for itself, publishes it under its own monitor
 * with notifyAll, applies mPriority and then loops until the Looper quits; mTid holds its thread
 * id only while it runs.
 */
package com.privavel.traffic.api.network;

import android.os.Looper;
import android.os.Process;

/**
 * Description:指令线程
 */

public class NetworkRequestThread extends Thread {

    int mTid = -1;
    int mPriority = 0;

    Looper mLooper;

    public NetworkRequestThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        mTid = Process.myTid();
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        Process.setThreadPriority(mPriority);
        onLooperPrepared();
        Looper.loop();
        mTid = -1;
    }

    protected void onLooperPrepared() {

    }

}
