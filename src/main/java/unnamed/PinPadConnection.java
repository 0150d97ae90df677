/*
 * Reads option.properties on every call, opens a new serial port (deviceType 2) or TCP socket to
 * the configured PIN pad, writes the optional GBK prefix and then the request, and returns the
 * first frame PosDevice.readFrame finds before the timeout. The opened link stays in socket or
 * serialPort until close is called.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import android_serialport_api.SerialPort;

/**
 * 密码键盘连接: one request and its reply on the PIN pad link of option.properties (deviceType 2 the serial
 * port datackh at databtl baud, otherwise the socket datackh:datajpcs). The prefix goes out before the
 * request; timeout is in seconds.
 */
public class PinPadConnection {
    public String prefix = "";
    public int deviceType;
    public int timeout = 30;
    public Socket socket;
    public SerialPort serialPort;

    public byte[] sendAndReceive(byte[] request) throws Exception {
        Properties prop = new Properties();
        // The file is read again on each call, so edited settings take effect on the next request
        // without a restart.
        InputStream file = new FileInputStream(PathConfig.keyDir + "option.properties");
        try {
            prop.load(file);
        } finally {
            file.close();
        }
        String address = prop.getProperty("datackh", "").trim();
        InputStream in;
        OutputStream out;
        if (deviceType == 2) {
            serialPort = new SerialPort(new java.io.File(address), Integer.parseInt(prop.getProperty("databtl", "9600").trim()), 0);
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
        } else {
            socket = new Socket();
            // Connect and read share the timeout in seconds; with the default 30 the connect waits
            // at most 30000 ms.
            socket.connect(new InetSocketAddress(address, Integer.parseInt(prop.getProperty("datajpcs", "1200").trim())), timeout * 1000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        if (StringUtils.isNotEmpty(prefix)) {
            out.write(prefix.getBytes("GBK"));
        }
        out.write(request);
        out.flush();
        // A null frame means no STX byte arrived before the deadline, and it becomes the timeout
        // IOException below.
        byte[] reply = PosDevice.readFrame(in, System.currentTimeMillis() + timeout * 1000L);
        if (reply == null) {
            throw new IOException("连接密码键盘超时！");
        }
        return reply;
    }

    /**
     * Closes only the link of the most recent call, because each sendAndReceive overwrites socket
     * or serialPort.
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (serialPort != null) {
            serialPort.close();
        }
    }
}
