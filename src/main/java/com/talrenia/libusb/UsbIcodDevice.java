/*
 * Serializable record of a USB device's name strings, vendor and product ids, class, protocol and
 * max size, with every field printed by toString.
 */
package com.talrenia.libusb;

import java.io.Serializable;

public class UsbIcodDevice implements Serializable {
    public String productName;
    public String manufacturer;
    public String serialNumber;
    public int vendorId;
    public int productId;
    public int deviceClass;
    public int protocol;
    public int maxSize;

    @Override
    public String toString() {
        // The labels use m-prefixed names and mClass for deviceClass, so the logged text differs
        // from the field names.
        return "UsbIcodDevice{" +
                "mProductName='" + productName + '\'' +
                ", mManufacturer='" + manufacturer + '\'' +
                ", mSerialNumber='" + serialNumber + '\'' +
                ", mVendorId=" + vendorId +
                ", mProductId=" + productId +
                ", mClass=" + deviceClass +
                ", mProtocol=" + protocol +
                ", maxSize=" + maxSize +
                '}';
    }
}
