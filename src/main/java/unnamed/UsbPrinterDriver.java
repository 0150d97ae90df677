/*
 * Drives a USB printer. findDevice scans attached devices, picks one, asks for permission, opens
 * it and claims interface 0 with its OUT endpoint. printText then sends bytes to that endpoint.
 * The fields findDevice sets (device, usbInterface, endpoint, connection) are shared state that
 * printText and releaseUsb depend on, so findDevice must return SUCCESS first. printText runs
 * bulkWrite on a one-thread executor, waits for it, and maps the outcome to 0 or -100.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UsbPrinterDriver
{
    public Context context;
    public UsbManager usbManager;
    public UsbDevice device;
    public UsbInterface usbInterface;
    public PendingIntent permissionIntent;
    public UsbEndpoint endpoint;
    public UsbDeviceConnection connection;

    public UsbPrinterDriver(Context context)
    {
        usbManager = null;
        device = null;
        permissionIntent = null;
        this.context = context;
        // Permission results are broadcast with this action; the intent is immutable.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.google.android.DemoKit.action.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
    }

    public void releaseUsb()
    {
        // Acts only after findDevice has set both the connection and the interface.
        if (connection != null && usbInterface != null)
        {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    public int printText(final byte data[])
    {
        boolean success = false;
        int ret = 0;
        // A fresh one-thread executor per call, shut down after the wait.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Callable<String> call = new Callable<String>() {
            public String call() throws Exception {
                int nRet = bulkWrite(data);
                // bulkWrite returns the byte count or -5, so a negative means a short write; empty
                // data gives 0 and counts as success.
                if (nRet >= 0)
                {
                    return "true";
                } else {
                    return "false";
                }
            }
        };
        Future<String> future = executor.submit(call);
        try {
            // future.get() waits until bulkWrite has ended: a receipt sent one byte per transfer
            // can take longer than a second, and bulkWrite stops at the first transfer that fails.
            String rs = future.get();
            success = Boolean.parseBoolean(rs);
            System.out.println("the return value from call is :" + rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        // -100 covers both a failed write and an exception while waiting; success returns 0.
        if (!success)
            ret = -100;

        return ret;
    }

    public CardInfo findDevice(boolean devFlag)
    {
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> devIterator = deviceList.values().iterator();
        UsbDevice extraDevice = null;
        UsbDevice basicDevice = null;
        while (devIterator.hasNext())
        {
            UsbDevice usbDevice = devIterator.next();

            // Printer-class devices and listed pairs become extra candidates, and listed pairs
            // skip the basic check. A later match overwrites an earlier one, so with several
            // matches the HashMap iteration order decides.
            if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
            {
                extraDevice =  usbDevice;
            }
            if (isSupportedDevice(usbDevice))
            {
                extraDevice = usbDevice;
                continue;
            }
            if (isPrinterDevice(usbDevice, false))
            {
                basicDevice = usbDevice;
            }
        }
        UsbDevice selectedDevice = null;
        // An extra candidate wins over a basic one.
        if (extraDevice != null)
        {
            selectedDevice = extraDevice;
        }
        else if (basicDevice != null)
        {
            selectedDevice = basicDevice;
        }
        if (selectedDevice != null)
        {
            // requestPermission returns before the user answers; the thread then sleeps 100 ms.
            usbManager.requestPermission(selectedDevice, permissionIntent);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // When nothing matches, device keeps its value from an earlier call, so a previous
            // choice is reused.
            device = selectedDevice;
        }
        if (device != null)
        {
            //with at most one endpoint, fall back to the basic printer
            if ((device.getInterface(0).getEndpointCount() <= 1) && basicDevice != null)
            {
                usbManager.requestPermission(basicDevice, permissionIntent);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                device = basicDevice;
            }
        }

        if (device == null)
        {
            return CardInfo.FAILURE;
        }
        if (!usbManager.hasPermission(device))
        {
            usbManager.requestPermission(device, permissionIntent);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The user answers the permission dialog later; until it is granted the device is not
        // opened, and a later call finds it granted.
        if (!usbManager.hasPermission(device))
        {
            return CardInfo.FAILURE;
        }
        usbInterface = device.getInterface(0);
        // Interface 0 needs two endpoints; a single-endpoint interface returns FAILURE here even
        // with permission.
        if (usbInterface.getEndpointCount() <= 1)
        {
            return CardInfo.FAILURE;
        }
        endpoint = usbInterface.getEndpoint(1);
        if (endpoint == null)
        {
            return CardInfo.FAILURE;
        }
        // The data goes to the OUT endpoint, which can be the first of the two.
        if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
        {
            endpoint = usbInterface.getEndpoint(0);
        }
        connection = usbManager.openDevice(device);
        if (connection == null)
        {
            return CardInfo.FAILURE;
        }
        // force=true lets the claim detach a kernel driver bound to the interface.
        if (connection.claimInterface(usbInterface, true))
        {
            return CardInfo.SUCCESS;
        } else
        {
            return CardInfo.FAILURE;
        }
    }

    public final boolean isSupportedDevice(UsbDevice usbDevice)
    {
        // Matches a fixed list of eight vendor and product ID pairs; vendor 26728 matches products
        // 256, 512, 768, 1024 and 1280.
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        if (vendorId == 34918 && productId == 256)
            return true;
        if (vendorId == 1137 && productId == 85)
            return true;
        if (vendorId == 6790 && productId == 30084)
            return true;
        if (vendorId == 26728 && productId == 256)
            return true;
        if (vendorId == 26728 && productId == 512)
            return true;
        if (vendorId == 26728 && productId == 768)
            return true;
        if (vendorId == 26728 && productId == 1024)
            return true;
        return vendorId == 26728 && productId == 1280;
    }

    public boolean isPrinterDevice(UsbDevice usbDevice, boolean onlyBasic)
    {
        if (usbDevice == null)
        {
            return false;
        }
        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        // onlyBasic adds the 1137/85 pair to the four shared rules, and vendor 1317 matches any
        // product; findDevice passes false.
        if (onlyBasic)
        {
            if (vendorId == 7358 && productId == 3)
                return true;
            if (vendorId == 1317)
                return true;
            if (vendorId == 10473 && productId == 22546)
                return true;
            if (vendorId == 1411 && productId == 22336)
                return true;
            if (vendorId == 1137 && productId == 85)
                return true;
        } else
        {
            if (vendorId == 7358 && productId == 3)
                return true;
            if (vendorId == 1317) return true;
            if (vendorId == 10473 && productId == 22546)
                return true;
            if (vendorId == 1411 && productId == 22336)
                return true;
        }
        return false;
    }

    public final int bulkWrite(byte data[])
    {
        // Sends one byte per bulk transfer, each with a 10000 ms timeout, and counts only positive
        // results.
        int transferred = 0;
        byte pBuf[] = new byte[1];
        for (int i = 0; i < data.length; i++)
        {
            pBuf[0] = data[i];
            int ret = connection.bulkTransfer(endpoint, pBuf, 1, 10000);
            if (ret > 0)
            {
                transferred += ret;
            }

            // A negative result ends the loop, but a zero result neither counts nor stops it, so
            // it also leaves the total short.
            if ( ret < 0) {
                break;
            }
        }
        // Any shortfall becomes -5; e.g. 3 bytes with the second transfer failing gives 1, which
        // is reported as -5.
        if (transferred != data.length)
        {
            transferred = -5;
        }
        return transferred;
    }
}
