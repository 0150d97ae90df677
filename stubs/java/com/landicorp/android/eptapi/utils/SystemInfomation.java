package com.landicorp.android.eptapi.utils;

import android.os.Build;

/**
 * Stand-in for the Landi EPT SDK's SystemInfomation (a device SDK that no registry serves). Only the members
 * the app calls, under the SDK's own short names: a() gives the instance, g() the terminal's serial number.
 * With no terminal behind it, the serial number is the system property vpos.serial, else Build.SERIAL.
 */
public class SystemInfomation {

    private static final SystemInfomation INSTANCE = new SystemInfomation();

    public static SystemInfomation a() {
        return INSTANCE;
    }

    public String g() {
        return System.getProperty("vpos.serial", Build.SERIAL);
    }
}
