/*
 * Stand-in for the QR payment gateway (the bank's open API) that NewTransActivity and
 * UTransListView call over HTTPS. It listens on 127.0.0.1 only.
 *
 *   java -cp gson.jar QrGateway.java DIR [PORT]
 *
 * DIR holds option.properties (its bsurl, zsurl, cxurl, tkurl and tkcxurl name the paths served)
 * and merchant_pub.pem, the merchant's RSA public key (PEM "PUBLIC KEY", the public half of the
 * app's private_key.pem). The gateway keeps its own key and certificate in DIR/gateway.p12 (made
 * with keytool on the first start) and prints the two settings the app needs:
 *   zjip=127.0.0.1:PORT
 *   zjpubkey=<its public key, Base64>
 *
 * Every request is a form post (app_id, biz_content, charset, format, msg_id, sign, sign_type,
 * timestamp); its sign is checked over "path?sorted query without sign" with the merchant's key
 * (SHA256withRSA for sign_type RSA2, else SHA1withRSA). The reply is
 * {"response_biz_content":{...},"sign":"..."}, signed SHA1withRSA with the gateway's key over the
 * exact text of response_biz_content. Orders live in memory:
 *   bsurl   pay by the customer's code: the code's prefix names the wallet (10-15 WeChat 91, 25-30
 *           Alipay 92, 62 UnionPay 93, 01 digital yuan 94); another code is refused. An amount over
 *           50000 (fen) waits for the customer's password (pay_status 0) until the wallet confirms.
 *   zsurl   merchant QR: a new order whose qrcode is the wallet link https://HOST/wallet?order=ID;
 *           unpaid after pay_expire seconds it has failed.
 *   cxurl   query by order_id or out_trade_no: pay_status 0 paying, 1 paid, 2 failed or expired,
 *           5 fully refunded, 6 partly refunded.
 *   tkurl   refund of a paid order, up to what is left; a repeated reject_no gives the same refund.
 *   tkcxurl refund query by the refund's reject_no or out_trade_no, else the order's last refund.
 *   /wallet?order=ID (order_id or out_trade_no) is the customer's side: it pays a waiting order.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QrGateway {

    static class Order {
        String orderId, outTradeNo, merId, amount, channel, cardNo, payTime, traceNo, status;
        long expires;
        List<Map<String, String>> refunds = new ArrayList<>();
    }

    static final char[] PASS = "gateway".toCharArray();
    static final AtomicInteger SEQ = new AtomicInteger();
    static final List<Order> ORDERS = new ArrayList<>();
    static PrivateKey gatewayKey;
    static PublicKey merchantKey;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        Properties options = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "option.properties"))) {
            options.load(in);
        }
        String pem = new String(Files.readAllBytes(new File(dir, "merchant_pub.pem").toPath()), StandardCharsets.US_ASCII);
        merchantKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        File store = new File(dir, "gateway.p12");
        if (!store.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "gateway", "-keypass", "gateway")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        gatewayKey = (PrivateKey) ks.getKey("gateway", PASS);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (String job : new String[]{"bsurl", "zsurl", "cxurl", "tkurl", "tkcxurl"}) {
            String path = options.getProperty(job, "").trim();
            if (!path.isEmpty()) server.createContext(path, ex -> api(ex, job));
        }
        server.createContext("/wallet", QrGateway::wallet);
        server.start();
        System.out.println("zjip=127.0.0.1:" + server.getAddress().getPort());
        System.out.println("zjpubkey=" + Base64.getEncoder().encodeToString(
                ks.getCertificate("gateway").getPublicKey().getEncoded()));
        System.out.flush();
    }

    static void api(HttpExchange ex, String job) {
        Map<String, String> reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new TreeMap<>();
            StringBuilder signed = new StringBuilder(ex.getRequestURI().getPath()).append('?');
            boolean first = true;
            // The signed text is the body without its sign pair, with the values decoded.
            for (String pair : body.split("&", -1)) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!k.isEmpty()) form.put(k, v);
                if (k.equals("sign")) continue;
                if (!first) signed.append('&');
                first = false;
                if (!k.isEmpty()) signed.append(k).append('=').append(v);
            }
            Signature check = Signature.getInstance("RSA2".equals(form.get("sign_type")) ? "SHA256withRSA" : "SHA1withRSA");
            check.initVerify(merchantKey);
            check.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            boolean good;
            try {
                good = check.verify(Base64.getMimeDecoder().decode(form.getOrDefault("sign", "")));
            } catch (Exception e) {
                good = false;
            }
            if (!good) {
                reply = fail("400017", "签名验证失败");
            } else {
                JsonObject biz = JsonParser.parseString(form.get("biz_content")).getAsJsonObject();
                synchronized (ORDERS) {
                    reply = handle(job, biz, ex.getRequestHeaders().getFirst("Host"));
                }
            }
        } catch (Exception e) {
            reply = fail("500", "系统错误：" + e);
        }
        try {
            String text = json(reply);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(gatewayKey);
            sig.update(text.getBytes(StandardCharsets.UTF_8));
            send(ex, "{\"response_biz_content\":" + text + ",\"sign\":\""
                    + Base64.getEncoder().encodeToString(sig.sign()) + "\"}");
        } catch (Exception e) {
            ex.close();
        }
    }

    static Map<String, String> handle(String job, JsonObject biz, String host) {
        if (job.equals("bsurl") || job.equals("zsurl")) {
            String outTradeNo = str(biz, "out_trade_no");
            if (find(null, outTradeNo) != null) return fail("1001", "商户订单号重复");
            Order o = new Order();
            o.orderId = new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%09d", SEQ.incrementAndGet());
            o.outTradeNo = outTradeNo;
            o.merId = str(biz, "mer_id");
            o.amount = str(biz, "order_amt");
            if (job.equals("zsurl")) {
                o.status = "0";
                o.channel = "99";
                o.expires = System.currentTimeMillis() + 1000L * Long.parseLong(
                        str(biz, "pay_expire").isEmpty() ? "120" : str(biz, "pay_expire"));
                ORDERS.add(o);
                Map<String, String> r = ok();
                r.put("qrcode", "https://" + host + "/wallet?order=" + o.orderId);
                r.put("order_id", o.orderId);
                r.put("out_trade_no", o.outTradeNo);
                return r;
            }
            String code = str(biz, "qr_code");
            o.channel = !code.matches("\\d{16,24}") ? null : code.matches("1[0-5]\\d{16}") ? "91"
                    : code.matches("(2[5-9]|30)\\d+") ? "92" : code.matches("62\\d{17}") ? "93"
                    : code.matches("01\\d{17}") ? "94" : null;
            if (o.channel == null) return fail("2001", "付款码无效");
            o.cardNo = code.substring(0, 6) + "******" + code.substring(code.length() - 4);
            o.status = "0";
            o.expires = Long.MAX_VALUE;
            ORDERS.add(o);
            if (Long.parseLong(o.amount) <= 50000) pay(o);
            return order(o, "0".equals(o.status) ? "等待用户输入密码" : "支付成功");
        }
        Order o = find(str(biz, "order_id"), str(biz, "out_trade_no"));
        if (o == null && job.equals("tkcxurl")) o = refunded(str(biz, "out_trade_no"));
        if (o == null) return fail("3001", "订单不存在");
        if (job.equals("cxurl")) return order(o, "查询成功");
        if (job.equals("tkcxurl")) {
            Map<String, String> refund = o.refunds.isEmpty() ? null : o.refunds.get(o.refunds.size() - 1);
            for (Map<String, String> r : o.refunds)
                if (r.get("reject_no").equals(str(biz, "reject_no")) || r.get("out_trade_no").equals(str(biz, "out_trade_no")))
                    refund = r;
            if (refund == null) return fail("4002", "退款不存在");
            Map<String, String> r = ok();
            r.putAll(refund);
            return r;
        }
        for (Map<String, String> r : o.refunds)
            if (r.get("reject_no").equals(str(biz, "reject_no"))) {
                Map<String, String> again = ok();
                again.putAll(r);
                return again;
            }
        if (!"1".equals(o.status) && !"6".equals(o.status)) return fail("4001", "订单状态不允许退款");
        long left = Long.parseLong(o.amount);
        for (Map<String, String> r : o.refunds) left -= Long.parseLong(r.get("real_reject_amt"));
        long amt = Long.parseLong(str(biz, "reject_amt"));
        if (amt <= 0 || amt > left) return fail("4003", "退款金额超过可退金额");
        Map<String, String> refund = new LinkedHashMap<>();
        refund.put("card_no", o.cardNo == null ? "" : o.cardNo);
        refund.put("order_id", o.orderId);
        refund.put("out_trade_no", str(biz, "out_trade_no"));
        refund.put("reject_no", str(biz, "reject_no"));
        refund.put("real_reject_amt", String.valueOf(amt));
        refund.put("reject_total_disc_amt", "0");
        refund.put("order_channel", o.channel);
        refund.put("trace_no", String.format("%012d", SEQ.incrementAndGet()));
        o.refunds.add(refund);
        o.status = amt == left ? "5" : "6";
        Map<String, String> r = ok();
        r.putAll(refund);
        return r;
    }

    static void wallet(HttpExchange ex) {
        String id = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery().replaceFirst("^order=", "");
        String text;
        synchronized (ORDERS) {
            Order o = find(id, id);
            if (o == null) text = "订单不存在";
            else if (!"0".equals(o.status) || System.currentTimeMillis() > o.expires) text = "订单不可支付";
            else {
                if (o.cardNo == null) o.cardNo = "6222****" + String.format("%04d", SEQ.incrementAndGet() % 10000);
                pay(o);
                text = "支付成功";
            }
        }
        try {
            send(ex, text);
        } catch (Exception e) {
            ex.close();
        }
    }

    static void pay(Order o) {
        o.status = "1";
        o.payTime = new SimpleDateFormat("yyyyMMdd").format(new Date());
        o.traceNo = String.format("%012d", SEQ.incrementAndGet());
    }

    static Order find(String orderId, String outTradeNo) {
        for (Order o : ORDERS)
            if ((orderId != null && orderId.equals(o.orderId)) || (outTradeNo != null && !outTradeNo.isEmpty()
                    && outTradeNo.equals(o.outTradeNo))) return o;
        return null;
    }

    /** The order refunded by a refund request that carried this out_trade_no. */
    static Order refunded(String outTradeNo) {
        for (Order o : ORDERS)
            for (Map<String, String> r : o.refunds)
                if (!outTradeNo.isEmpty() && outTradeNo.equals(r.get("out_trade_no"))) return o;
        return null;
    }

    static Map<String, String> order(Order o, String msg) {
        if ("0".equals(o.status) && System.currentTimeMillis() > o.expires) o.status = "2";
        Map<String, String> r = ok();
        r.put("return_msg", msg);
        r.put("pay_status", o.status);
        r.put("order_id", o.orderId);
        r.put("out_trade_no", o.outTradeNo);
        r.put("total_amt", o.amount);
        if (o.payTime != null) {
            r.put("card_no", o.cardNo);
            r.put("payment_amt", o.amount);
            r.put("total_disc_amt", "0");
            r.put("pay_time", o.payTime);
            r.put("channel", o.channel);
            r.put("trx_ser_no", o.traceNo);
        }
        return r;
    }

    static Map<String, String> ok() {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("return_code", "0");
        r.put("return_msg", "成功");
        return r;
    }

    static Map<String, String> fail(String code, String msg) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("return_code", code);
        r.put("return_msg", msg);
        return r;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Flat JSON of strings, escaped as org.json writes them except that '/' stays as it is. */
    static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': case '\\': sb.append('\\').append(c); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
