/*
 * Android service that starts one HandlerThread on create, returns a new PrinterServiceImpl2 built
 * on that thread's Looper on each bind, and quits the thread on destroy.
 */
package com.vellerel.print.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import unnamed.Logger;
import unnamed.PrinterServiceImpl2;

public class PrintService extends Service{

    public HandlerThread handlerThread=null;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("onBind:" + Binder.getCallingPid());
        // handlerThread is created in onCreate, which the platform runs before onBind, so its
        // looper is available here.
        return new PrinterServiceImpl2(this, handlerThread.getLooper());
    }

    @Override
    public void onCreate() {
        Logger.log("onCreate");
        super.onCreate();
        handlerThread = new HandlerThread("PrintService HandlerThread");
        handlerThread.start();
    }

    @Override
    public void onDestroy() {
        Logger.log( "onDestroy");
        // quit() returns false if the looper had already quit; the result is only logged.
        Logger.log( "handlerThread quit:"+handlerThread.quit());
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("onUnbind:" + Binder.getCallingPid());
        return super.onUnbind(intent);
    }

}
