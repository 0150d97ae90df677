/*
 * Runs as a threaded loopback server whose state sits in one instance: start opens the listening
 * socket (plain, or TLS if useTls was called first) and a daemon thread that hands each accepted
 * socket to its own thread running serve, which reads a request with readFrame, answers it through
 * handle and wraps the answer with frame, pausing delayMs first. The card map, trade list,
 * inserted card, batch flag and the batch, trace and reference counters are touched only by handle
 * and the other synchronized methods, so requests from different connections are served one at a
 * time. Sign-in and the device operations are answered before the open-batch check, while every
 * other code needs a batch opened by a prior sign-in. Each trade that succeeds is stored through
 * trade, which also advances the counters, and its finished reply body is kept on the Trade, where
 * reprint, QR query and re-confirmation take it from; refusals are not stored.
 */
package pinpad;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PIN pad / POS terminal together with its bank host. A TCP server on 127.0.0.1 that
 * speaks the frame of unnamed.PinPadClient (STX, length, length1, '1', body, ETX, LRC; the body is the
 * trade code and "TAGvalue|" fields in GBK) and does the work: sign-in opens a batch, consume, instalment,
 * refund and void move money on its card accounts and give trace and reference numbers, void and refund
 * find the original by reference, balance reports, reprint repeats a slip, settle totals the batch and
 * closes it, QR trades (89) pay, refund and query by pay code / order number, and the device operations
 * C1 C2 C9 C7 CA C3 read the card that lies in the reader. An unknown card, pay code or amount gives a
 * refusal code. A request with C23 (retry count) is a re-confirmation: it gets the reply of the trade with
 * the same 011 trace again. With --tls each frame travels behind a 2-byte length over TLS, one per
 * connection (unnamed.SslConnection).
 *
 * java stubs/pinpad/src/pinpad/PinPadHost.java [--port 1200] [--card PAN=FEN[:YYMM[:PIN]]]... [--delay MS]
 *      [--scan TEXT] [--paper FILE] [--tls KEYSTORE.p12:PASSWORD]
 */
public class PinPadHost {
    static final Charset GBK = Charset.forName("GBK");

    public static class Card {
        public final String pan, exp, pin;
        public long balance;
        Card(String pan, long balance, String exp, String pin) {
            this.pan = pan; this.balance = balance; this.exp = exp; this.pin = pin;
        }
    }

    static class Trade {
        String code, name, card, rrn, trace, auth, date, time, batch, orderNo, channel, reqTrace, body;
        long amount, refunded;
        boolean voided;
    }

    public String merchantNo = "102100099990001", terminalNo = "10000001", merchantName = "测试商户";
    public String scanText = "", paperFile = null;
    public volatile long delayMs = 0;
    final Map<String, Card> cards = new LinkedHashMap<>();
    final List<Trade> trades = new ArrayList<>();
    String inserted;
    int batchNo = 0, traceNo = 0, rrnNo = 0;
    boolean batchOpen = false;
    ServerSocket server;
    SSLContext tls;

    public synchronized void addCard(String pan, long balanceFen, String exp, String pin) {
        cards.put(pan, new Card(pan, balanceFen, exp, pin));
        if (inserted == null) inserted = pan;
    }

    /** The card that lies in the reader for the next card trade. */
    public synchronized void insertCard(String pan) { inserted = pan; }

    public synchronized long balance(String pan) { return cards.get(pan).balance; }

    public void useTls(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = tls == null ? new ServerSocket(port, 50, lo) : tls.getServerSocketFactory().createServerSocket(port, 50, lo);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pinpad-host");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException { server.close(); }

    void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                if (tls != null) in.readUnsignedShort();
                byte[] req = readFrame(in);
                if (req == null) return;
                byte[] rep = frame(handle(req));
                if (delayMs > 0) Thread.sleep(delayMs);
                if (tls != null) out.write(new byte[] {(byte) (rep.length >> 8), (byte) rep.length});
                out.write(rep);
                out.flush();
                if (tls != null) return;
            }
        } catch (Exception e) {
            // the link went away
        }
    }

    /** Reads STX, 2-byte length L, L bytes, ETX, LRC; null at the end of the stream. */
    public static byte[] readFrame(InputStream in) throws IOException {
        int stx = in.read();
        while (stx != -1 && stx != 2) stx = in.read();
        if (stx == -1) return null;
        int hi = in.read(), lo = in.read();
        if (lo < 0) return null;
        byte[] f = new byte[hi * 256 + lo + 5];
        f[0] = 2; f[1] = (byte) hi; f[2] = (byte) lo;
        new DataInputStream(in).readFully(f, 3, f.length - 3);
        return f;
    }

    /** The frame PinPadClient.buildRequest writes around a body. */
    public static byte[] frame(String body) {
        byte[] b = body.getBytes(GBK);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int len = b.length + 3, len1 = b.length + 1;
        o.write(2); o.write(len / 256); o.write(len % 256); o.write(len1 / 256); o.write(len1 % 256); o.write('1');
        o.write(b, 0, b.length);
        o.write(3);
        byte[] f = o.toByteArray();
        byte lrc = f[1];
        for (int i = 2; i < f.length; i++) lrc ^= f[i];
        o.write(lrc);
        return o.toByteArray();
    }

    /** Trade code and "TAGvalue" fields of a request frame. */
    static Map<String, String> parse(byte[] f) {
        String body = new String(f, 6, f.length - 8, GBK);
        Map<String, String> m = new LinkedHashMap<>();
        String[] parts = body.split("\\|");
        m.put("code", parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].length() >= 3 && !m.containsKey(parts[i].substring(0, 3))) m.put(parts[i].substring(0, 3), parts[i].substring(3));
        }
        return m;
    }

    /** "A1=...,I1=...," of tag 757 as a map. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String p : s.split(",")) if (p.indexOf('=') > 0) m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        return m;
    }

    synchronized String handle(byte[] f) {
        Map<String, String> q = parse(f);
        String code = q.get("code");
        if (q.containsKey("C23")) {
            for (int i = trades.size() - 1; i >= 0; i--) {
                if (trades.get(i).reqTrace != null && trades.get(i).reqTrace.equals(q.get("011"))) return trades.get(i).body;
            }
        }
        boolean reconfirm = q.containsKey("C23");
        Map<String, String> r = new LinkedHashMap<>();
        r.put("039", "00");
        r.put("999", "交易成功");
        r.put("042", merchantNo);
        r.put("041", terminalNo);
        r.put("901", merchantName);
        Date now = new Date();
        r.put("013", new SimpleDateFormat("yyyyMMdd").format(now));
        r.put("012", new SimpleDateFormat("HHmmss").format(now));
        if (reconfirm) return refuse(code, r, "25", "找不到原始交易");
        Card card = cards.get(inserted);
        String[] refusal = null;
        switch (code) {
            case "09":
                batchNo++;
                batchOpen = true;
                r.put("903", String.format("%06d", batchNo));
                return body(code, r);
            case "C1": case "C2": case "C9": case "CA":
                if (card == null) return refuse(code, r, "14", "无效卡号");
                if (!"C2".equals(code)) {
                    r.put("035", card.pan + "=" + card.exp + "2010000000000");
                    r.put("036", "99" + card.pan + "=156156000000000000000300000000" + card.exp);
                }
                if (!"C1".equals(code) && !"CA".equals(code)) r.put("052", pinBlock(card));
                if ("CA".equals(code)) {
                    if (!"FFFFFFFFFFFF".equalsIgnoreCase(q.getOrDefault("C08", "FFFFFFFFFFFF"))) return refuse(code, r, "55", "密钥错误");
                    int sector = Integer.parseInt(q.getOrDefault("C06", "0")), block = Integer.parseInt(q.getOrDefault("C07", "0"));
                    r.put("C12", m1Block(card, sector, block));
                    r.put("C13", m1Block(card, sector, block + 1));
                }
                return body(code, r);
            case "C7":
                if (scanText.isEmpty()) return refuse(code, r, "Q1", "未扫到条码");
                r.put("C14", scanText);
                return body(code, r);
            case "C3":
                if (paperFile != null) {
                    try (FileOutputStream o = new FileOutputStream(paperFile, true)) {
                        o.write(q.getOrDefault("C02", "").getBytes(GBK));
                    } catch (IOException e) {
                        return refuse(code, r, "P1", "打印失败");
                    }
                }
                return body(code, r);
        }
        if (!batchOpen) return refuse(code, r, "77", "请先签到");
        long amount = q.containsKey("004") ? Long.parseLong(q.get("004")) : 0;
        Map<String, String> p = params(q.get("757"));
        if ("89".equals(code) && p.containsKey("A1")) amount = Long.parseLong(p.get("A1"));
        if ("89".equals(code) && p.containsKey("AMT1")) amount = Long.parseLong(p.get("AMT1"));
        String kind = "89".equals(code) ? "89/" + q.get("001") : code;
        Trade t = null;
        switch (kind) {
            case "10":
                if (card == null) return refuse(code, r, "14", "无效卡号");
                r.put("002", card.pan);
                r.put("004", String.format("%012d", card.balance));
                r.put("907", "0工银借记卡  908查余额");
                return body(code, r);
            case "13":
                for (int i = trades.size() - 1; i >= 0 && t == null; i--) {
                    if (!q.containsKey("037") || trades.get(i).rrn.endsWith(q.get("037"))) t = trades.get(i);
                }
                return t == null ? refuse(code, r, "25", "找不到原始交易") : t.body.replaceFirst("^[^|]*", "13");
            case "14": {
                long[] sum = new long[6];
                Map<String, long[]> qr = new LinkedHashMap<>();
                for (Trade x : trades) {
                    if (!x.batch.equals(String.format("%06d", batchNo))) continue;
                    int k = "撤销".equals(x.name) ? 4 : x.name.endsWith("退货") ? 2 : 0;
                    long[] to = sum;
                    if (x.channel != null) {
                        to = qr.computeIfAbsent("91".equals(x.channel) ? "3" : "92".equals(x.channel) ? "4" : "2", c -> new long[6]);
                        k = Math.min(k, 2);
                    }
                    to[k] += x.amount;
                    to[k + 1]++;
                }
                String qrTotals = "";
                long[] all = new long[4];
                for (Map.Entry<String, long[]> e : qr.entrySet()) {
                    long[] v = e.getValue();
                    qrTotals += ",{\"qr_type\":\"" + e.getKey() + "\",\"qr_amt\":\"" + v[0] + "\",\"qr_cnt\":\"" + v[1]
                            + "\",\"qr_refund_amt\":\"" + v[2] + "\",\"qr_refund_cnt\":\"" + v[3] + "\"}";
                    for (int i = 0; i < 4; i++) all[i] += v[i];
                }
                if (!qr.isEmpty()) {
                    qrTotals = ",\"qrcode\":[{\"qr_type\":\"0\",\"qr_amt\":\"" + all[0] + "\",\"qr_cnt\":\"" + all[1]
                            + "\",\"qr_refund_amt\":\"" + all[2] + "\",\"qr_refund_cnt\":\"" + all[3] + "\"}" + qrTotals + "]";
                }
                r.put("903", String.format("%06d", batchNo));
                r.put("990", "{\"org\":[{\"trans\":[{\"trans_name\":\"PURCHASE\",\"trans_amt\":\"" + sum[0] + "\",\"trans_cnt\":\"" + sum[1]
                        + "\"},{\"trans_name\":\"REFUND\",\"trans_amt\":\"" + sum[2] + "\",\"trans_cnt\":\"" + sum[3]
                        + "\"},{\"trans_name\":\"POS_VOID\",\"trans_amt\":\"" + sum[4] + "\",\"trans_cnt\":\"" + sum[5]
                        + "\"}],\"org_amt\":\"" + (sum[0] - sum[2] - sum[4]) + "\",\"org_cnt\":\"" + (sum[1] + sum[3] + sum[5]) + "\"}]" + qrTotals + "}");
                r.put("991", q.getOrDefault("991", ""));
                r.put("992", q.getOrDefault("992", ""));
                batchOpen = false;
                return body(code, r);
            }
            case "05": case "12": case "21": case "89/3004":
                if (card == null) return refuse(code, r, "14", "无效卡号");
                if (amount <= 0) return refuse(code, r, "13", "无效金额");
                if (card.balance < amount) return refuse(code, r, "51", "余额不足");
                if ("12".equals(code)) {
                    int n = Integer.parseInt(q.getOrDefault("C03", "0"));
                    if (n != 3 && n != 6 && n != 12 && n != 24) return refuse(code, r, "13", "无效分期期数");
                    r.put("054", String.format("%02d%012d%012d", n, amount / n, amount / n + amount % n));
                }
                card.balance -= amount;
                t = trade(code, "12".equals(code) ? "分期消费" : "89".equals(code) ? "积分消费" : "消费", card.pan, amount);
                break;
            case "04": {
                Trade o = null;
                for (Trade x : trades) {
                    if (q.containsKey("037") && x.rrn.endsWith(q.get("037")) && (x.code.equals("05") || x.code.equals("12"))) o = x;
                }
                if (o == null) return refuse(code, r, "25", "找不到原始交易");
                Card oc = cards.get(o.card);
                if (!q.containsKey("054")) { // void: same batch, whole amount, once
                    if (o.voided || !o.batch.equals(String.format("%06d", batchNo))) return refuse(code, r, "12", "原交易不能撤销");
                    if (amount != 0 && amount != o.amount) return refuse(code, r, "13", "无效金额");
                    o.voided = true;
                    oc.balance += o.amount;
                    t = trade(code, "撤销", o.card, o.amount);
                } else {
                    if (amount <= 0 || o.voided || amount > o.amount - o.refunded) return refuse(code, r, "13", "无效金额");
                    o.refunded += amount;
                    oc.balance += amount;
                    t = trade(code, "退货", o.card, amount);
                }
                break;
            }
            case "89/1053": {
                String payCode = p.getOrDefault("I1", "");
                String channel = qrChannel(payCode);
                if (channel == null) return refuse(code, r, "14", "无效付款码");
                if (amount <= 0) return refuse(code, r, "13", "无效金额");
                t = trade(code, "二维码消费", payCode, amount);
                t.channel = channel;
                t.orderNo = r.get("013") + r.get("012") + t.trace;
                break;
            }
            case "89/1054": case "89/2024": {
                Trade o = null;
                for (Trade x : trades) {
                    if ("二维码消费".equals(x.name) && (x.orderNo.equals(p.get("I1")) || x.card.equals(p.get("I1")))) o = x;
                }
                if (o == null) return refuse(code, r, "25", "找不到原始交易");
                if ("89/2024".equals(kind)) return o.body.replaceFirst("908二维码消费", "908二维码支付查询");
                if (amount <= 0 || amount > o.amount - o.refunded) return refuse(code, r, "13", "无效金额");
                o.refunded += amount;
                t = trade(code, "二维码退货", o.card, amount);
                t.channel = o.channel;
                t.orderNo = o.orderNo;
                break;
            }
            default:
                return refuse(code, r, "12", "无效交易");
        }
        t.reqTrace = q.get("011");
        r.put("002", t.card);
        if (!"89".equals(code)) r.put("014", cards.get(t.card).exp);
        r.put("004", String.format("%012d", t.amount));
        r.put("037", t.rrn);
        r.put("038", t.auth);
        r.put("902", t.trace);
        r.put("903", t.batch);
        if (t.channel != null) {
            r.put("907", ("91".equals(t.channel) ? "微信支付" : "92".equals(t.channel) ? "支付宝" : "银联二维码") + "   908" + t.name);
            r.put("C11", t.orderNo);
            r.put("C21", t.channel);
        } else {
            r.put("907", "0工银借记卡  908" + t.name);
        }
        t.body = body(code, r);
        return t.body;
    }

    Trade trade(String code, String name, String card, long amount) {
        Trade t = new Trade();
        t.code = code; t.name = name; t.card = card; t.amount = amount;
        t.trace = String.format("%06d", ++traceNo);
        t.rrn = String.format("%012d", ++rrnNo);
        t.auth = String.format("%06d", (card.hashCode() & 0x7fffffff) % 1000000 ^ traceNo);
        t.batch = String.format("%06d", batchNo);
        trades.add(t);
        return t;
    }

    static String qrChannel(String payCode) {
        if (!payCode.matches("\\d{16,24}")) return null;
        int p = Integer.parseInt(payCode.substring(0, 2));
        return p >= 10 && p <= 15 ? "91" : p >= 25 && p <= 30 ? "92" : p == 62 ? "93" : null;
    }

    /** ISO 9564 format 0 PIN block of the card's PIN (clear, the stand-in holds no keys). */
    static String pinBlock(Card c) {
        String a = String.format("%02d%s", c.pin.length(), c.pin) + "FFFFFFFFFFFFFF".substring(0, 14 - c.pin.length());
        String b = "0000" + c.pan.substring(c.pan.length() - 13, c.pan.length() - 1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) s.append(Integer.toHexString(Character.digit(a.charAt(i), 16) ^ Character.digit(b.charAt(i), 16)).toUpperCase());
        return s.toString();
    }

    /** 16 bytes of the card's M1 memory: sector, block and the PAN digits. */
    static String m1Block(Card c, int sector, int block) {
        String s = String.format("%02X%02X", sector, block) + c.pan;
        return (s + "00000000000000000000000000000000").substring(0, 32);
    }

    static String refuse(String code, Map<String, String> r, String rsp, String text) {
        r.put("039", rsp);
        r.put("999", text);
        return body(code, r);
    }

    static String body(String code, Map<String, String> r) {
        StringBuilder b = new StringBuilder(code).append('|');
        for (Map.Entry<String, String> e : r.entrySet()) b.append(e.getKey()).append(e.getValue()).append('|');
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        PinPadHost h = new PinPadHost();
        int port = 1200;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--delay": h.delayMs = Long.parseLong(args[i + 1]); break;
                case "--scan": h.scanText = args[i + 1]; break;
                case "--paper": h.paperFile = args[i + 1]; break;
                case "--tls": h.useTls(args[i + 1].split(":")[0], args[i + 1].split(":")[1]); break;
                case "--card": {
                    String[] c = args[i + 1].split("[=:]");
                    h.addCard(c[0], Long.parseLong(c[1]), c.length > 2 ? c[2] : "2912", c.length > 3 ? c[3] : "123456");
                    break;
                }
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        if (h.cards.isEmpty()) h.addCard("6222020200112233445", 1000000, "2912", "123456");
        System.out.println("PIN pad / POS stand-in on 127.0.0.1:" + h.start(port));
        Thread.currentThread().join();
    }
}
