package com.landicorp.android.eptapi.utils;

/**
 * Stand-in for the Landi EPT SDK's CStruct (a device SDK that no registry serves): the cloneable base of its
 * EMV data structures. AmexRespData needs only that it can be cloned.
 */
public class CStruct implements Cloneable {

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
