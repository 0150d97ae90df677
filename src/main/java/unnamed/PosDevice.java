/*
 * Drives one PIN pad transaction over a single link. A caller picks a constructor by link type,
 * sets handler and transDto, then queues connect, buildRequest with sendData, and startRead; a
 * re-confirmation repeats this with buildSignedRequest, sendData and finishTransaction or
 * completeTransaction. Every link step runs on the one worker thread, so tasks share in, out,
 * link, sslReply and sslError, and each runs only after the task queued before it has finished.
 * Results and failures reach the UI only as handler messages, which stop once cancel sets
 * cancelled. readFrame is static and is also used by PinPadConnection.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;

import android_serialport_api.SerialPort;

import com.google.gson.GsonBuilder;
import com.tallatix.vposzmc.trans.MIS_OUT_DATA;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 密码键盘 / POS 终端连接。The link that option txfs names (0 Bluetooth SPP, 1 TCP socket, through
 * SslConnection when isSSL is 1, 2 serial port, 3 USB) carries the frame of PinPadClient: requests are
 * built from TransDTO, replies are read with the link timeout and posted to TransActivity's workHandler:
 * 100 connecting (Bluetooth), 101 Bluetooth connected, 102 opening the port, 103 port open, 104 waiting for
 * the reply, 108 done with Bundle{"retdata","printdata"}, 9001 first timeout, 9002 timeout of a
 * re-confirmation, 9999 error ("error"). All link work runs in order on one worker thread.
 * Request tags beyond TransDTO.buildBody: C03 instalments, C02 print data, C05 remark, C06/C07/C08 M1 sector,
 * block and key A; C23 marks a re-confirmation. Reply tags: PinPadClient.parseResponse's, 999 response text,
 * 903 batch, 902 trace, 908 trade name, 901 merchant name, 035/036 tracks, 052 PIN block, 054 instalment
 * amounts, C11 QR order number, C21 QR channel, C12/C13 M1 blocks, C14 scanned code.
 */
public class PosDevice {
    /**
     * Standard Serial Port Profile service UUID, which the RFCOMM socket in open uses to reach a
     * serial-style Bluetooth device.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public boolean offline;
    public Context context;
    public Handler handler;
    public TransDTO transDto;
    /**
     * Replaced with a fresh TransDTO each time result parses a reply, so getResultDto returns only
     * the fields of the last reply.
     */
    public TransDTO resultDto = new TransDTO();
    /**
     * "0" is Bluetooth, "1" TCP and "2" serial; open sends any other value, null included, to
     * openUsb.
     */
    public String linkType;
    public String address;
    public int port;
    public int baudRate;
    /**
     * Seconds; used for the TCP connect, the read deadline, each USB transfer and the SSL
     * exchange.
     */
    public int timeout = 60;
    public boolean ssl;
    public String deviceSerial;
    public String transTime;
    public String settleStatus;
    public String transDate;
    public String respCode;
    public String barCode;
    public int pageSize;
    public int batchSeq;
    public InputStream in;
    public OutputStream out;
    /**
     * Non-null once a link is open, which makes open return without reconnecting; disconnect
     * closes it whatever the link type.
     */
    public Closeable link;
    /**
     * Passes the SSL reply, without its two-byte length prefix, from the sendData task to the
     * awaitReply task that follows it.
     */
    public byte[] sslReply;
    public String sslError;
    /**
     * Volatile because cancel sets it on the caller's thread while worker tasks read it inside
     * post.
     */
    public volatile boolean cancelled = false;
    /**
     * A single thread runs tasks in submission order, so a read queued after sendData starts only
     * after the frame is written or sslReply is set.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Bluetooth SPP to the PIN pad with this MAC address. */
    public PosDevice(String mac, String linkType, Context context) {
        this.address = mac;
        this.linkType = linkType;
        this.context = context;
    }

    /** TCP socket to ip:port; ssl "1" sends each frame through SslConnection. */
    public PosDevice(String ip, int port, int timeout, String ssl, Context context) {
        this.linkType = "1";
        this.address = ip;
        this.port = port;
        this.timeout = timeout;
        this.ssl = "1".equals(ssl);
        this.context = context;
    }

    /** Serial port com at baud. */
    public PosDevice(String com, int baud, int timeout, Context context) {
        this.linkType = "2";
        this.address = com;
        this.baudRate = baud;
        this.timeout = timeout;
        this.context = context;
    }

    /** The first USB device with a bulk in and out endpoint. */
    public PosDevice(Context context) {
        this.linkType = "3";
        this.context = context;
    }

    public void setHandler(Handler handler) { this.handler = handler; }
    public void setTransDto(TransDTO transDto) { this.transDto = transDto; }
    public void setDeviceSerial(String deviceSerial) { this.deviceSerial = deviceSerial; }
    public void setTransTime(String transTime) { this.transTime = transTime; }
    public void setSettleStatus(String settleStatus) { this.settleStatus = settleStatus; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public void setTransDate(String transDate) { this.transDate = transDate; }
    public void setRespCode(String respCode) { this.respCode = respCode; }
    public void setBarCode(String barCode) { this.barCode = barCode; }
    public TransDTO getResultDto() { return resultDto; }

    /** The PIN pad read timeout in seconds (datajpcs / databtl). */
    public void setBatchSeq(int batchSeq) {
        this.batchSeq = batchSeq;
        // Zero or negative values leave the timeout unchanged; 45, for example, makes every later
        // deadline 45 seconds.
        if (batchSeq > 0) this.timeout = batchSeq;
    }

    public void post(int what, Object obj) {
        // Messages are dropped without notice after cancel or while no handler is set.
        if (!cancelled && handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    public void postError(int what, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        post(what, bundle);
    }

    public void connectBluetooth() {
        connect(100, 101);
    }

    public void connectPort() {
        connect(102, 103);
    }

    /** Posts opening, opens the link on the worker, then posts opened or 9999. */
    public void connect(int opening, final int opened) {
        // Posted on the calling thread before the worker task runs, so the UI shows the opening
        // state at once.
        post(opening, null);
        worker.execute(new Runnable() {
            public void run() {
                try {
                    open();
                    post(opened, null);
                } catch (Exception e) {
                    postError(9999, "交易处理失败：连接密码键盘失败！" + e.getMessage());
                }
            }
        });
    }

    /** Opens the link once; the SSL link opens one connection per frame in sendData. */
    public void open() throws Exception {
        // With SSL each frame opens its own connection inside SslConnection, so nothing is kept
        // open here.
        if (link != null || ssl) return;
        if ("0".equals(linkType)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) throw new IOException("本机没有蓝牙");
            // Discovery is stopped first because an ongoing Bluetooth scan slows the RFCOMM
            // connect.
            adapter.cancelDiscovery();
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            link = socket;
        } else if ("1".equals(linkType)) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), timeout * 1000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            link = socket;
        } else if ("2".equals(linkType)) {
            final SerialPort serialPort = new SerialPort(new File(address), baudRate, 0);
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
            // The serial port is wrapped in a Closeable so disconnect can close every link type
            // the same way.
            link = new Closeable() {
                public void close() { serialPort.close(); }
            };
        } else {
            openUsb();
        }
    }

    public void openUsb() throws IOException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Devices and interfaces are scanned in order, and the first interface holding both a bulk
        // IN and a bulk OUT endpoint is used.
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint epIn = null, epOut = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // Any bulk endpoint that is not IN counts as OUT, and a later endpoint of the
                    // same direction replaces an earlier one.
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) epIn = ep; else epOut = ep;
                }
                if (epIn == null || epOut == null) continue;
                // A matching device without USB permission ends the search with an error instead
                // of moving on to the next device.
                if (!manager.hasPermission(device)) throw new IOException("USB密码键盘未授权");
                final UsbDeviceConnection connection = manager.openDevice(device);
                // Claiming with force true detaches any kernel driver holding the interface so
                // bulk transfers can reach it.
                if (connection == null || !connection.claimInterface(usbInterface, true)) throw new IOException("USB密码键盘打开失败");
                final UsbEndpoint bulkIn = epIn, bulkOut = epOut;
                in = new InputStream() {
                    // buf holds the last bulk packet received and pos indexes its next unread
                    // byte.
                    byte[] buf = new byte[0];
                    int pos = 0;
                    public int available() {
                        // The device is polled only once the buffer is used up, waiting at most
                        // 100 ms; a failed or empty transfer leaves an empty buffer, so this
                        // returns 0.
                        if (pos >= buf.length) {
                            byte[] b = new byte[bulkIn.getMaxPacketSize()];
                            int n = connection.bulkTransfer(bulkIn, b, b.length, 100);
                            buf = n > 0 ? java.util.Arrays.copyOf(b, n) : new byte[0];
                            pos = 0;
                        }
                        return buf.length - pos;
                    }
                    public int read() throws IOException {
                        // Keeps polling available until a byte arrives; after timeout seconds it
                        // throws SocketTimeoutException instead of returning -1.
                        long end = System.currentTimeMillis() + timeout * 1000L;
                        while (available() == 0) {
                            if (System.currentTimeMillis() > end) throw new SocketTimeoutException();
                        }
                        // Masking returns bytes 0x80 to 0xFF as 128 to 255 rather than negative
                        // values.
                        return buf[pos++] & 0xff;
                    }
                };
                out = new OutputStream() {
                    public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
                    public void write(byte[] b, int off, int len) throws IOException {
                        // The slice is copied because this bulkTransfer overload sends from index
                        // 0 of the array; a negative result means the transfer failed.
                        if (connection.bulkTransfer(bulkOut, java.util.Arrays.copyOfRange(b, off, off + len), len, timeout * 1000) < 0) {
                            throw new IOException("USB写入失败");
                        }
                    }
                };
                link = new Closeable() {
                    public void close() { connection.close(); }
                };
                return;
            }
        }
        // Reached only when no connected device has an interface with both bulk endpoints.
        throw new IOException("未找到USB密码键盘");
    }

    /** The request frame as ISO-8859-1 text (one char per byte), as sendData takes it. */
    public String buildRequest() throws UnsupportedEncodingException {
        // Optional tags are appended after buildBody through field, so any empty value leaves its
        // tag out of the frame.
        String body = transDto.buildBody();
        body += field("C03", transDto.getInstallmentNum());
        // Print data goes out as C02 only when langFlag is zero or less.
        if (transDto.getLangFlag() <= 0) {
            body += field("C02", transDto.getPrintData());
        }
        body += field("C05", transDto.getRemark());
        body += field("C06", transDto.getCardSector());
        body += field("C07", transDto.getCardBlock());
        body += field("C08", transDto.getCardKeyA());
        // ISO-8859-1 maps every byte 0 to 255 to exactly one char, so sendData's getBytes recovers
        // the identical frame bytes.
        return new String(PinPadClient.frame(body), "ISO-8859-1");
    }

    public static String field(String tag, String value) {
        // For example field("C03", "6") gives "C036|", while a null or empty value gives "".
        return StringUtils.isNotEmpty(value) ? tag + value + "|" : "";
    }

    /** 再确认: the same request again with C23 (retry count), so the terminal answers the trade it did. */
    public String buildSignedRequest() throws UnsupportedEncodingException {
        // The count is raised before the frame is built, so the first re-confirmation carries 1
        // and the second 2.
        transDto.setRetryCount(transDto.retryCount + 1);
        transDto.setNeedConfirm(true);
        return buildRequest();
    }

    public void sendData(String request) {
        final byte[] frame;
        try {
            frame = request.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees ISO-8859-1 on every platform, so this branch returns without queuing
            // anything only in theory.
            return;
        }
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // respCode "1" turns on hex logging of both the sent and the received frames.
                    if ("1".equals(respCode)) {
                        LogWriter.writeVposHexLog("SEND TO POS", frame);
                    }
                    if (ssl) {
                        // A two-byte big-endian length goes ahead of the frame; a 300-byte frame,
                        // for example, is prefixed with 0x01 0x2C.
                        byte[] sent = new byte[frame.length + 2];
                        sent[0] = (byte) (frame.length >> 8);
                        sent[1] = (byte) frame.length;
                        System.arraycopy(frame, 0, sent, 2, frame.length);
                        // Cleared before the exchange so an error from an earlier frame does not
                        // carry over to this reply.
                        sslError = null;
                        byte[] reply = new SslConnection().sendAndReceive(address, port, timeout, sent, transDto.getAssetManager());
                        // Drops the two-byte length prefix of the reply, mirroring the prefix
                        // added on the way out.
                        sslReply = java.util.Arrays.copyOfRange(reply, 2, reply.length);
                    } else {
                        // open does nothing while a link is open, so repeated sends reuse the same
                        // connection.
                        open();
                        out.write(frame);
                        out.flush();
                    }
                } catch (Exception e) {
                    sslReply = null;
                    // When the cause is a SocketTimeoutException both fields end up null, so the
                    // next awaitReply posts its timeout code rather than 9999.
                    sslError = e.getCause() instanceof SocketTimeoutException ? null : "交易处理失败：" + e.getMessage();
                    // On SSL the failure is reported by the awaitReply queued next, so nothing is
                    // posted from here.
                    if (!ssl) postError(9999, "交易处理失败：发送数据失败！" + e.getMessage());
                }
            }
        });
    }

    public void startRead() {
        // 104 is posted on the caller's thread right away; the read itself waits its turn on the
        // worker.
        post(104, null);
        awaitReply(9001);
    }

    /** Reads the answer to the re-confirmation sent on this link. */
    public void finishTransaction() {
        // Passes 9002 so the handler can tell a re-confirmation timeout from the first one (9001).
        awaitReply(9002);
    }

    /** Bluetooth: reads the answer to the re-confirmation. */
    public void completeTransaction() {
        awaitReply(9002);
    }

    /**
     * timeoutWhat is the message code posted when no reply comes before the deadline.
     */
    public void awaitReply(final int timeoutWhat) {
        worker.execute(new Runnable() {
            public void run() {
                byte[] frame;
                try {
                    if (ssl) {
                        if (sslError != null) throw new IOException(sslError);
                        frame = sslReply;
                        // The reply is consumed, so a second read without a new sendData finds
                        // null and reports a timeout.
                        sslReply = null;
                    } else {
                        // The deadline is taken when the task starts running, not when it was
                        // queued, so a slow send does not shorten the wait.
                        frame = readFrame(in, System.currentTimeMillis() + timeout * 1000L);
                    }
                    if (frame == null) {
                        postError(timeoutWhat, "交易处理失败：连接密码键盘超时！");
                        return;
                    }
                    if ("1".equals(respCode)) {
                        LogWriter.writeVposHexLog("RECEIVE FROM POS", frame);
                    }
                    post(108, result(frame));
                } catch (Exception e) {
                    // After cancel, the interrupt and the closed link make reads throw, and those
                    // errors are not reported.
                    if (!cancelled) postError(9999, "交易处理失败：" + e.getMessage());
                }
            }
        });
    }

    /** STX, 2-byte length L, L bytes, ETX, LRC; null when nothing came before the deadline. */
    public static byte[] readFrame(InputStream in, long deadline) throws IOException, InterruptedException {
        if (in == null) throw new IOException("密码键盘未连接");
        // Any start value other than 2 enters the loop; bytes read before an STX (0x02) are
        // discarded.
        int stx = -2;
        while (stx != 2) {
            while (in.available() == 0) {
                if (System.currentTimeMillis() > deadline) return null;
                // Polling every 20 ms avoids spinning, and the sleep throws InterruptedException
                // once the worker is shut down.
                Thread.sleep(20);
            }
            stx = in.read();
            // -1 means the stream ended, so the link has dropped.
            if (stx < 0) throw new IOException("密码键盘连接断开");
        }
        int hi = in.read(), lo = in.read();
        if (lo < 0) throw new IOException("密码键盘连接断开");
        // Size is L + 5 for STX, two length bytes, L data bytes, ETX and LRC; with hi 0 and lo 32
        // the array is 37 bytes and 34 are read after the header.
        byte[] frame = new byte[hi * 256 + lo + 5];
        frame[0] = 2;
        frame[1] = (byte) hi;
        frame[2] = (byte) lo;
        // readFully blocks until every remaining byte arrives or the stream ends; the deadline is
        // not applied to this part.
        new DataInputStream(in).readFully(frame, 3, frame.length - 3);
        return frame;
    }

    /** Checks the reply, fills resultDto and builds the Bundle of message 108. */
    public Bundle result(byte[] frame) throws Exception {
        // Frames shorter than 10 bytes give an empty code and fail the check below; bytes 6 and 7
        // hold the transaction code.
        String code = frame.length < 10 ? "" : new String(frame, 6, 2, "GBK");
        // Byte 5 must be '1' and the code must equal the request's transCode, so a reply to some
        // other request is rejected.
        if (code.length() == 0 || frame[5] != '1' || !code.equals(transDto.getTransCode())) {
            throw new IOException("密码键盘返回数据包交易类型错!");
        }
        ReceiptFormatter formatter = new ReceiptFormatter();
        PinPadClient pinPad = new PinPadClient();
        resultDto = new TransDTO();
        pinPad.setTransData(resultDto);
        String fixed = pinPad.parseResponse(frame);
        String rsp = formatter.getField(frame, TransDTO.TAG_RESP_CODE);
        // Codes that start with "C" never set tradeMsg and never produce receipts.
        boolean deviceOp = code.startsWith("C");
        transDto.setTradeMsg("00".equals(rsp) && !deviceOp ? "1" : "");
        ArrayList<String> printData = new ArrayList<String>();
        // Receipts are built only for approved ("00") replies outside the "C" codes and 09 and 10;
        // code 14 gets a settlement slip instead.
        if ("00".equals(rsp) && !deviceOp && !"09".equals(code) && !"10".equals(code)) {
            transDto.setTransType(code);
            List<String> slips = "14".equals(code) ? formatter.buildSettlementSlip(frame, transDto)
                    : formatter.buildReceipts(frame, transDto);
            printData.addAll(slips);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("printdata", printData);
        // DATA_FORMAT other than "1" (default "0") returns parseResponse's text, while "1" returns
        // the JSON built below.
        if (!"1".equals(context.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("DATA_FORMAT", "0"))) {
            bundle.putString("retdata", fixed);
            return bundle;
        }
        MIS_OUT_DATA data = new MIS_OUT_DATA();
        data.setTrans_type(code);
        data.setRspcode(rsp);
        data.setRspcode_txt(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_RESP_TEXT)));
        String amount = formatter.getField(frame, TransDTO.TAG_AMOUNT);
        data.setTrans_amount(nullIfEmpty(amount));
        data.setTrans_settleamount(nullIfEmpty(amount));
        String card = formatter.getField(frame, TransDTO.TAG_CARD_OR_WALLET_NO);
        data.setTrans_cardno(nullIfEmpty(StringUtils.isNotEmpty(card) ? card : formatter.getField(frame, TransDTO.TAG_CARD_NO)));
        data.setTrans_name(nullIfEmpty(formatter.getTradeName(frame)));
        data.setTrans_referno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_REF_NO)));
        data.setTrans_batchno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_BATCH_NO)));
        data.setTrans_traceno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TRACE_NO)));
        data.setTrans_merchno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_MERCHANT_NO)));
        data.setTrans_termno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TERMINAL_NO)));
        data.setTrans_merchname(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_MERCHANT_NAME)));
        data.setTrans_date(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TRANS_DATE)));
        data.setTrans_time(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TRANS_TIME)));
        String issuer = formatter.getField(frame, TransDTO.TAG_CARD_TYPE);
        // Keeps only the text before "908", trimmed; "VISA 908ABC" becomes "VISA".
        data.setIssuer(nullIfEmpty(issuer.contains("908") ? issuer.substring(0, issuer.indexOf("908")).trim() : issuer));
        data.setTrack_2(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TRACK2)));
        data.setTrack_3(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_TRACK3)));
        String pin = formatter.getField(frame, TransDTO.TAG_PIN_BLOCK);
        // The PIN block and its length are set only when present, so an empty field leaves both
        // unset.
        if (pin.length() > 0) {
            data.setPin_block(pin);
            data.setPin_block_len(String.valueOf(pin.length()));
        }
        data.setField54(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_FIELD54)));
        data.setM1_content0(nullIfEmpty(formatter.getField(frame, "C12")));
        data.setM1_content1(nullIfEmpty(formatter.getField(frame, "C13")));
        String scan = formatter.getField(frame, "C14");
        if (scan.length() > 0) {
            data.setScan_data(scan);
            data.setScan_data_len(String.valueOf(scan.length()));
        }
        data.setTrans_bankno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_QR_ORDER_NO)));
        data.setTrans_orderno(nullIfEmpty(formatter.getField(frame, TransDTO.TAG_QR_ORDER_NO)));
        data.setTrans_channle(nullIfEmpty(formatter.getField(frame, "C21")));
        // Gson leaves out null fields by default, so nullIfEmpty keeps empty fields out of the
        // JSON; disableHtmlEscaping writes characters such as < > & = as they are.
        bundle.putString("retdata", new GsonBuilder().disableHtmlEscaping().create().toJson(data));
        return bundle;
    }

    public static String nullIfEmpty(String value) {
        return StringUtils.isNotEmpty(value) ? value : null;
    }

    public void cancel() {
        // Set before disconnect so tasks interrupted by the shutdown post nothing.
        cancelled = true;
        disconnect();
    }

    public void disconnect() {
        // shutdownNow interrupts the running task and drops queued ones; afterwards execute throws
        // RejectedExecutionException, so this object cannot be reused.
        worker.shutdownNow();
        try {
            if (link != null) link.close();
        } catch (IOException e) {
        }
        // Cleared even when close fails, so open would not treat the old link as still open.
        link = null;
    }
}
