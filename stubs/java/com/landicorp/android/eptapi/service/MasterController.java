package com.landicorp.android.eptapi.service;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import unnamed.BinderStub;
import unnamed.RemoteEventBinder;

/**
 * Stand-in for the Landi EPT SDK's MasterController (a device SDK that no registry serves), the client side
 * of the terminal's device service. Only the members the app calls. There is no device service behind it:
 * listeners go into the RemoteEventBinder that the service transacts its events into, and requests stay
 * open (by the listener's event code, as IdRegistry keeps them) until they are cancelled.
 */
public class MasterController {

    public enum RunMode { NORMAL, UNSATISFIED }

    private static final MasterController INSTANCE = new MasterController();

    /** The binder the device service calls back into. */
    public final RemoteEventBinder binder = new RemoteEventBinder();
    /** Open requests: event code of the listener -> "device/request code". */
    public final Map<Integer, String> requests = new HashMap<>();
    public RunMode runMode = RunMode.NORMAL;

    public static MasterController getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return ActivityThread.currentApplication();
    }

    public void setRunMode(RunMode mode) {
        runMode = mode;
    }

    public void registerListener(String deviceName, BinderStub listener) {
        binder.addListener(listener);
    }

    public void unregisterListener(String deviceName, BinderStub listener) {
        binder.removeListener(listener);
    }

    public void request(String deviceName, int code, Parcel data, BinderStub listener) {
        request(deviceName, code, data, null, listener);
    }

    public void request(String deviceName, int code, Parcel data, Parcel reply, BinderStub listener) {
        synchronized (requests) {
            requests.put(listener.getEventCode(), deviceName + "/" + code);
        }
    }

    public void cancelRequest(String deviceName, int id) {
        synchronized (requests) {
            requests.remove(id);
        }
    }
}
