package android_serialport_api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.kivvi.jni.PrinterInterface;

/**
 * Stand-in for android-serialport-api's SerialPort (a JNI class that opens a tty). This one opens the
 * device file as it is, so a pseudo-terminal in raw mode (e.g. made by socat) serves as the port; the
 * baud rate belongs to the tty. A device that this host lacks (the customer display / receipt printer
 * /dev/CSCREEN) is the stand-in printer: what is written is printed as the built-in printer stand-in
 * prints it (com.kivvi.jni.PrinterInterface, on the paper file), reads give nothing.
 */
public class SerialPort {
    private final InputStream in;
    private final OutputStream out;

    /**
     * Both baudrate and flags go unused here, unlike the library's SerialPort, which passes them
     * to its native tty open.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (device.exists()) {
            in = new FileInputStream(device);
            out = new FileOutputStream(device);
        } else {
            in = new ByteArrayInputStream(new byte[0]);
            out = new OutputStream() {
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) {
                    byte[] data = new byte[len];
                    System.arraycopy(b, off, data, 0, len);
                    synchronized (PrinterInterface.class) {
                        if (PrinterInterface.open() == 0) {
                            PrinterInterface.write(data, len);
                            PrinterInterface.end();
                            PrinterInterface.close();
                        }
                    }
                }
            };
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
