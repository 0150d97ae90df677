/*
 * Android service that builds a ServiceWorkerImpl around itself in onCreate, calls its start on
 * every start request and shuts it down in onDestroy; onBind returns null, so clients cannot bind
 * to it.
 */
package com.tallatix.vposzmc.starticon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.ServiceWorker;
import unnamed.ServiceWorkerImpl;

public class MyService extends Service {

    public ServiceWorker worker = null;

    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new ServiceWorkerImpl(this);
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            worker.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android runs onCreate before any onStartCommand, so worker is already set here.
        worker.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
