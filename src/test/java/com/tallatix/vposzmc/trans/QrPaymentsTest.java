/*
 * Runs NewTransActivity, UTransListView and Other_Trans end to end against a gateway that runs as
 * a separate Java process, started once for the class. startGateway writes a merchant RSA key pair
 * and option.properties into a class-wide temporary folder, launches
 * stubs/qr-gateway/QrGateway.java with Gson on its class path, and reads the gateway's address and
 * public key from its output. Each test fills options in setUp and may change them. start() stores
 * them before building the activity from TransActivityTest.viaMenuApp, and answer() idles the main
 * looper until the activity finishes and returns its "out" JSON. Assertions check that answer, the
 * transstatus of the row in the trans table, and receipt text in toprint.txt or paper.txt; the
 * folder and its database are shared, so records from earlier tests stay.
 */
package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tallatix.vposzmc.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import stubs.Paper;
import unnamed.AppSettings;
import unnamed.ConnectionManager;
import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.NetworkHelper;
import unnamed.OrderRecord;
import unnamed.PathConfig;

/**
 * QR payments (NewTransActivity, UTransListView) started with MenuApp's intent against the payment
 * gateway stand-in (stubs/qr-gateway), which runs as its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentsTest {
    /**
     * A customer payment code the gateway accepts; "999999" is one it refuses.
     */
    static final String WECHAT_CODE = "134567890123456789";
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in startGateway and read by every test; zjip has the form host:port, the same form
     * closedAddress produces.
     */
    static Process gateway;
    static String dir, zjip, zjpubkey, merchantKey;
    /**
     * JUnit builds a new instance for each test, so each test starts from the values setUp puts
     * here.
     */
    Properties options = new Properties();
    ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startGateway() throws Exception {
        dir = tmp.getRoot().getAbsolutePath() + "/";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair merchant = generator.generateKeyPair();
        // getEncoded gives PKCS#8 for the private key and X.509 for the public key, matching the
        // PEM labels used.
        write("private_key.pem", pem("PRIVATE KEY", merchant.getPrivate().getEncoded()));
        write("merchant_pub.pem", pem("PUBLIC KEY", merchant.getPublic().getEncoded()));
        // The merchant's own public key in Base64; set as zjpubkey, it makes the app check the
        // gateway's replies against the wrong key.
        merchantKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
        // option.properties with the API paths exists before the gateway starts, which receives
        // the folder as its argument.
        store(paths(new Properties()));
        // For a jar, the resource path reads file:/…/gson.jar!/com/google/gson/Gson.class;
        // dropping the "file:" prefix and everything from "!" leaves the jar path for -cp.
        String gson = Gson.class.getResource("Gson.class").getPath().replaceFirst("^file:", "").replaceFirst("!.*", "");
        // The java launcher runs a single .java file from source; stderr is merged into stdout, so
        // one reader sees all output.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", gson,
                "stubs/qr-gateway/QrGateway.java", dir).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8));
        // Reads until both keys are seen or the output ends; the prefixes are 5 and 9 characters
        // long, hence the substring offsets.
        for (String line; (zjip == null || zjpubkey == null) && (line = out.readLine()) != null; ) {
            if (line.startsWith("zjip=")) zjip = line.substring(5);
            if (line.startsWith("zjpubkey=")) zjpubkey = line.substring(9);
        }
        // Null when the process ended before it printed its key.
        assertNotNull("gateway did not start", zjpubkey);
    }

    @AfterClass
    public static void stopGateway() {
        // Without this the gateway process would keep running after the tests.
        gateway.destroy();
    }

    /**
     * The same paths go into the gateway's startup file and into each test's options.
     */
    static Properties paths(Properties p) {
        p.setProperty("bsurl", "/api/qrcode/pay");
        p.setProperty("zsurl", "/api/qrcode/create");
        p.setProperty("cxurl", "/api/qrcode/query");
        p.setProperty("tkurl", "/api/qrcode/refund");
        p.setProperty("tkcxurl", "/api/qrcode/refundquery");
        return p;
    }

    static void store(Properties p) throws Exception {
        try (FileOutputStream out = new FileOutputStream(dir + "option.properties")) {
            p.store(out, null);
        }
    }

    /** An address on 127.0.0.1 where nothing listens. */
    static String closedAddress() throws Exception {
        // Port 0 takes a free ephemeral port; the socket closes on return, so nothing listens at
        // the returned address.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    static String pem(String type, byte[] der) {
        // The PEM body is Base64 in 64-character lines separated by \n.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(dir + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() {
        // Every directory, defaultDir included, points at the shared folder.
        PathConfig.keyDir = PathConfig.logDir = PathConfig.outDir = PathConfig.defaultDir = dir;
        LogWriter.keyDir = LogWriter.logDir = LogWriter.outDir = dir;
        paths(options);
        options.setProperty("zjip", zjip);
        options.setProperty("zjpubkey", zjpubkey);
        // In seconds; unknownTradesRequeried lowers it to 2 so the app stops waiting.
        options.setProperty("zjtimeout", "60");
        options.setProperty("merappid", "10000000000000001");
        options.setProperty("merid", "020001");
        options.setProperty("terid", "T0001");
        options.setProperty("mername", "测试商户");
        // Route 4 writes toprint.txt; bill_printType and codeprintnum serve the trade screens,
        // while printType and printnum are the keys the unknown-trades tests change.
        options.setProperty("bill_printType", "4");
        options.setProperty("printType", "4");
        options.setProperty("codeprintnum", "1");
        options.setProperty("printnum", "1");
    }

    /** Starts NewTransActivity through MenuApp and runs it to its answer. */
    JsonObject run(String in) throws Exception {
        start(in);
        return new Gson().fromJson(answer(), JsonObject.class);
    }

    void start(String in) throws Exception {
        // Options are stored first so the activity reads this test's values, and the old receipt
        // is removed so receipt() sees only this run.
        store(options);
        new File(dir + "toprint.txt").delete();
        controller = Robolectric.buildActivity(NewTransActivity.class, TransActivityTest.viaMenuApp(in, NewTransActivity.class)).setup();
    }

    String answer() throws Exception {
        Activity activity = controller.get();
        // Up to 1500 rounds of idle(), each sleeping 20 ms, so at least 30 s pass before the
        // assertion fails.
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) idle();
        assertTrue("no answer", activity.isFinishing());
        // Ends the activity's lifecycle before the test builds its next one.
        controller.destroy();
        return shadowOf(activity).getResultIntent().getStringExtra("out");
    }

    static void idle() throws InterruptedException {
        // Runs the work posted to the main looper, then sleeps so background threads can move on.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    static String in(String type, String amount, String qrNo, String name) {
        JsonObject in = new JsonObject();
        in.addProperty("trans_type", type);
        in.addProperty("trans_amount", amount);
        in.addProperty("QRTrans_QrNo", qrNo);
        in.addProperty("trxname", name);
        in.addProperty("mis_operno", "01");
        return in.toString();
    }

    /**
     * A missing file reads as empty, so polls may start before the printer writes it.
     */
    static String text(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static String receipt() throws Exception {
        return text(new File(dir + "toprint.txt"));
    }

    /** transstatus of the record with this orderno (2 paid, 1 pending, 3 failed). */
    static int status(String orderNo) {
        // Opens the app's database through LocalOrderStore's helper; -1 means no row has this
        // orderno.
        SQLiteDatabase db = new LocalOrderStore(RuntimeEnvironment.getApplication()).dbHelper.getReadableDatabase();
        try (Cursor c = db.rawQuery("select transstatus from trans where orderno=?", new String[]{orderNo})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    /**
     * Acts as the customer's wallet: an HTTPS GET to the gateway pays the order and returns the
     * gateway's text.
     */
    static String wallet(String order) throws Exception {
        NetworkHelper.initSsl();
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + zjip + "/wallet?order=" + order).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Type 27 is a payment by the customer's code; the helper fails the test unless rspcode is 00.
     */
    JsonObject pay(String amount) throws Exception {
        JsonObject out = run(in("27", amount, WECHAT_CODE, "二维码消费"));
        assertEquals(out.toString(), "00", out.get("rspcode").getAsString());
        return out;
    }

    @Test
    public void payByCustomerCode() throws Exception {
        // Route 6 prints to paper.txt, so the old file is removed first.
        options.setProperty("bill_printType", "6"); // the Hisense terminal's printer
        new File(dir + "paper.txt").delete();
        JsonObject out = pay("1234");
        assertEquals("支付成功", out.get("rspcode_txt").getAsString());
        assertEquals("91", out.get("trans_channle").getAsString());
        assertEquals("1234", out.get("trans_amount").getAsString());
        // The bank order number in the answer is 15 characters long.
        assertEquals(15, out.get("trans_bankno").getAsString().length());
        String orderNo = out.get("trans_orderno").getAsString();
        assertEquals(2, status(orderNo));
        String paper = text(new File(dir + "paper.txt"));
        assertTrue(paper, paper.contains("交易类型：二维码消费") && paper.contains("交易渠道：微信"));
        assertTrue(paper, paper.contains(out.get("trans_bankno").getAsString()) && paper.contains(orderNo));
    }

    @Test
    public void refusedUnverifiedAndUnansweredPayments() throws Exception {
        // Three refusals, each leaving transstatus 3: first the gateway rejects the code "999999"
        // with rspcode -1.
        JsonObject out = run(in("27", "500", "999999", "二维码消费"));
        assertEquals("-1", out.get("rspcode").getAsString());
        assertEquals("付款码无效", out.get("rspcode_txt").getAsString());
        assertEquals(3, status(out.get("trans_orderno").getAsString()));

        // Next the reply's signature is checked against the merchant's own key, so verification
        // fails.
        options.setProperty("zjpubkey", merchantKey);
        out = run(in("27", "500", WECHAT_CODE, "二维码消费"));
        assertEquals("交易失败：验签失败", out.get("rspcode_txt").getAsString());
        assertEquals(3, status(out.get("trans_orderno").getAsString()));

        // Last, nothing listens at the address, so the request fails and the text starts with the
        // failure prefix.
        options.setProperty("zjip", closedAddress());
        out = run(in("27", "500", WECHAT_CODE, "二维码消费"));
        assertEquals("-1", out.get("rspcode").getAsString());
        assertTrue(out.toString(), out.get("rspcode_txt").getAsString().startsWith("交易失败："));
        assertEquals(3, status(out.get("trans_orderno").getAsString()));
    }

    /**
     * Polls up to 1500 rounds for a showing ConnectionManager, the dialog that carries the
     * merchant QR code.
     */
    ConnectionManager qrDialog() throws Exception {
        for (int i = 0; i < 1500; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof ConnectionManager && d.isShowing()) return (ConnectionManager) d;
            idle();
        }
        throw new AssertionError("no QR dialog");
    }

    @Test
    public void merchantQrShownWithCountdownAndPaid() throws Exception {
        // Type 28 shows a merchant QR code, so no customer code is given.
        start(in("28", "2500", null, "二维码消费"));
        ConnectionManager dialog = qrDialog();
        String tip = ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString();
        assertTrue(tip, tip.startsWith("支付剩余时间: "));
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageViewQ)).getDrawable()).getBitmap();
        // The bitmap's pixels feed ZXing's decoder, which yields the link encoded in the QR image.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(link, link.startsWith("https://" + zjip + "/wallet?order="));
        // The order id after '=' is paid through the wallet, after which the activity's polling
        // sees the payment and answers.
        assertEquals("支付成功", wallet(link.substring(link.indexOf('=') + 1)));
        JsonObject out = new Gson().fromJson(answer(), JsonObject.class);
        assertEquals("00", out.get("rspcode").getAsString());
        // This route reports channel 99.
        assertEquals("99", out.get("trans_channle").getAsString());
        assertFalse("QR dialog left open", dialog.isShowing());
        assertEquals(2, status(out.get("trans_orderno").getAsString()));
        assertTrue(receipt().contains("交易渠道：工银二维码"));
    }

    @Test
    public void merchantQrExpires() throws Exception {
        // Five seconds to pay before the code expires.
        options.setProperty("pay_expire", "5");
        start(in("28", "2500", null, "二维码消费"));
        ConnectionManager dialog = qrDialog();
        // Advances the looper's clock by 6 s, past the 5 s expiry, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        JsonObject out = new Gson().fromJson(answer(), JsonObject.class);
        assertEquals("二维码已到期", out.get("rspcode_txt").getAsString());
        assertFalse("QR dialog left open", dialog.isShowing());
        assertEquals(3, status(out.get("trans_orderno").getAsString()));
    }

    @Test
    public void refundAfterPreQuery() throws Exception {
        // The paid trade's trans_bankno names the order to refund (type 29) and is sent as
        // QRTrans_QrNo.
        String orderId = pay("1000").get("trans_bankno").getAsString();
        JsonObject out = run(in("29", "1000", orderId, "二维码退货"));
        assertEquals(out.toString(), "00", out.get("rspcode").getAsString());
        assertEquals("退款成功", out.get("rspcode_txt").getAsString());
        // The whole 1000 is refunded.
        assertEquals("1000", out.get("trans_settleamount").getAsString());
        assertEquals(2, status(out.get("trans_orderno").getAsString()));
        assertTrue(receipt().contains("交易类型：二维码退货"));
    }

    @Test
    public void queryPaidOrder() throws Exception {
        JsonObject paid = pay("800");
        // Removed so the receipt checked below comes from the query alone.
        new File(dir + "toprint.txt").delete();
        // Type 30 queries by the bank order number and carries no amount.
        JsonObject out = run(in("30", null, paid.get("trans_bankno").getAsString(), null));
        assertEquals("支付成功", out.get("rspcode_txt").getAsString());
        assertEquals(paid.get("trans_orderno").getAsString(), out.get("trans_orderno").getAsString());
        assertTrue(receipt().contains(paid.get("trans_bankno").getAsString()));
    }

    @Test
    public void reprintAndPrintTest() throws Exception {
        String bankNo = pay("700").get("trans_bankno").getAsString();
        // cell 1 of the other functions reprints today's last trade, a QR one through NewTransActivity
        Other_Trans other = Robolectric.buildActivity(Other_Trans.class,
                new Intent().putExtra("in", "{\"trans_type\":\"ff\",\"mis_posno\":\"123456\"}")).setup().get();
        ((GridView) other.findViewById(R.id.other_trans_gridview)).performItemClick(null, 0, 0);
        // The intent that cell 1 started is used as is to build NewTransActivity.
        controller = Robolectric.buildActivity(NewTransActivity.class, shadowOf(other).getNextStartedActivity()).setup();
        JsonObject out = new Gson().fromJson(answer(), JsonObject.class);
        assertEquals("重打印成功", out.get("rspcode_txt").getAsString());
        // The reprint is of today's last trade, the payment made at the start of this test.
        assertEquals(bankNo, out.get("trans_bankno").getAsString());
        assertTrue(receipt().contains("*** 重 印 ***"));

        // Route 5 prints to paper.txt from a background thread, hence the poll below.
        options.setProperty("bill_printType", "5");
        File paper = new File(dir + "paper.txt");
        paper.delete();
        // Type D1 is the print test; its sample lines are checked on the paper.
        out = run(in("D1", null, null, null));
        assertEquals("打印成功", out.get("rspcode_txt").getAsString());
        // Up to 500 idle rounds, at least 10 s.
        for (int i = 0; i < 500 && !text(paper).contains("1234567890"); i++) idle();
        assertTrue(text(paper), text(paper).contains("你好\ntest\n1234567890"));
    }

    @Test
    public void chineseRemarkSignedWhole() throws Exception {
        JsonObject in = new Gson().fromJson(in("27", "900", WECHAT_CODE, "二维码消费"), JsonObject.class);
        // A multi-byte remark goes on both the payment and its refund, and each must still come
        // back successful.
        in.addProperty("QRTrans_Remark", "午餐两份");
        JsonObject out = run(in.toString());
        assertEquals(out.toString(), "00", out.get("rspcode").getAsString());
        in = new Gson().fromJson(in("29", "900", out.get("trans_bankno").getAsString(), "二维码退货"), JsonObject.class);
        in.addProperty("QRTrans_Remark", "退一份");
        out = run(in.toString());
        assertEquals(out.toString(), "退款成功", out.get("rspcode_txt").getAsString());
    }

    @Test
    public void answeredWhenTradesCannotBeRecorded() throws Exception {
        SQLiteDatabase db = new LocalOrderStore(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase();
        // The replacement table has a single column, so inserts and lookups fail while dropping
        // and creating the table still work.
        db.execSQL("drop table trans");
        db.execSQL("create table trans(transdate varchar(8))"); // inserts and lookups fail, clean-up works
        db.close();
        // Both the payment and the later query still answer although the store fails.
        JsonObject paid = pay("800");
        JsonObject out = run(in("30", null, paid.get("trans_bankno").getAsString(), null));
        assertEquals("支付成功", out.get("rspcode_txt").getAsString());
    }

    static int copies(File paper) throws Exception {
        // Counts receipts by their trade-type labels; limit -1 keeps trailing empty pieces, so
        // "x交易类型y交易类型" splits into 3 and gives 2.
        return text(paper).split("交易类型", -1).length - 1;
    }

    @Test
    public void serialCopiesPrintedAfterTheAnswer() throws Exception {
        options.setProperty("bill_printType", "2");
        options.setProperty("datackh", dir + "ttyNone"); // a port this host lacks prints on the paper
        // Two copies on the serial route.
        options.setProperty("codeprintnum", "2");
        File paper = new File(dir + "paper.txt");
        paper.delete();
        pay("600");
        // Right after the answer at most one copy is there; the second follows after a pause.
        assertTrue("the answer waited for the pause between copies", copies(paper) < 2);
        // Up to 500 sleeps of 20 ms, about 10 s.
        for (int i = 0; i < 500 && copies(paper) < 2; i++) Thread.sleep(20);
        assertEquals(text(paper), 2, copies(paper));
    }

    @Test
    public void backKeyAsksFirst() throws Exception {
        start(in("30", null, null, null)); // waits in its code dialog
        Activity activity = controller.get();
        // Down and up together make one full press; the screen shows an exit dialog instead of
        // finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse("left past the exit dialog", activity.isFinishing());
        // Confirming the exit finishes the screen with the cancel text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("用户取消！", answer());
    }

    @Test
    public void shortOrderIdKeptWholeAndPrintedToItsEndAfterTheScreenCloses() throws Exception {
        options.setProperty("bill_printType", "5");
        File paper = new File(dir + "paper.txt");
        paper.delete();
        // Type 30 with no code waits in its dialog, so the reply below is the only one the
        // activity gets.
        start(in("30", null, null, null));
        JsonObject reply = new JsonObject();
        // A paid reply in the gateway's form; order_id has 10 digits, fewer than the 15 that the
        // bank number has in the other tests.
        reply.addProperty("return_code", "0");
        reply.addProperty("pay_status", "1");
        reply.addProperty("order_id", "2412010001");
        reply.addProperty("total_amt", "300");
        reply.addProperty("channel", "91");
        reply.addProperty("pay_time", "20241201");
        Message msg = Message.obtain();
        // what 1 with jylx "bscode" routes the message to the pay reply's handling.
        msg.what = 1;
        msg.getData().putString("jylx", "bscode");
        msg.getData().putString("rspdata", reply.toString());
        NewTransActivity activity = (NewTransActivity) controller.get();
        NewTransActivity.setTradeTime(activity, "101500"); // the trade time, as the request thread sets it
        activity.resultHandler.sendMessage(msg); // the gateway's pay reply
        synchronized (Paper.class) { // the receipt waits for the paper until the screen has closed
            assertEquals("2412010001", new Gson().fromJson(answer(), JsonObject.class).get("trans_bankno").getAsString());
        }
        // Waits up to 200 × 100 ms, until the signature line is printed and the printer connection
        // is closed.
        for (int i = 0; i < 200 && (!text(paper).contains("持卡人签名") || AppSettings.getInstance().isConnected()); i++) Thread.sleep(100);
        assertTrue(text(paper), text(paper).contains("[2412010001]") && text(paper).contains("持卡人签名"));
    }

    @Test
    public void requeriedShortOrderIdKeptWhole() throws Exception {
        store(options);
        // UTransListView is built with no intent.
        controller = Robolectric.buildActivity(UTransListView.class).setup();
        Message msg = Message.obtain();
        msg.what = 8; // the gateway's answer "still paying" to a status query
        msg.getData().putString("jylx", "codequery");
        msg.getData().putString("rspdata", "{\"return_code\":\"0\",\"pay_status\":\"0\",\"order_id\":\"2412010001\"}");
        ((UTransListView) controller.get()).messageHandler.sendMessage(msg);
        // The short order_id comes back whole even though the status is still "paying".
        assertEquals("2412010001", new Gson().fromJson(answer(), JsonObject.class).get("trans_bankno").getAsString());
    }

    /** Opens the unknown-trades list, re-queries the row of this order and returns the answer. */
    JsonObject requery(String orderNo) throws Exception {
        store(options);
        // A fresh list each time, so it reflects the current transstatus values.
        controller = Robolectric.buildActivity(UTransListView.class).setup();
        ListView list = controller.get().findViewById(R.id.trans_list);
        // Robolectric fills the list's item views so rows can be read and clicked.
        shadowOf(list).populateItems();
        int row = -1;
        // The last matching row wins; -1 means the order is not listed.
        for (int i = 0; i < list.getCount(); i++)
            if (orderNo.equals(((OrderRecord) list.getItemAtPosition(i)).getOrderNo())) row = i;
        assertTrue(orderNo + " not listed", row >= 0);
        // The click asks for confirmation, and the positive button starts the query.
        shadowOf(list).performItemClick(row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return new Gson().fromJson(answer(), JsonObject.class);
    }

    @Test
    public void unknownTradesRequeried() throws Exception {
        // A payment still waiting for the customer's password when the app stops waiting.
        options.setProperty("zjtimeout", "2");
        JsonObject in = new Gson().fromJson(in("27", "60000", WECHAT_CODE, "二维码消费"), JsonObject.class);
        // A unique QRTrans_OrderNo taken from the clock lets status() find this payment.
        in.addProperty("QRTrans_OrderNo", "U" + System.currentTimeMillis());
        String payNo = in.get("QRTrans_OrderNo").getAsString();
        start(in.toString());
        // Waits until the record is stored as pending (1).
        for (int i = 0; i < 1500 && status(payNo) != 1; i++) idle();
        // Moves the looper's clock 3 s, past the 2 s zjtimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("二维码消费查询超时", new Gson().fromJson(answer(), JsonObject.class).get("rspcode_txt").getAsString());
        // The record stays pending; the wallet then pays it at the gateway, so the requery below
        // finds it paid.
        assertEquals(1, status(payNo));
        assertEquals("支付成功", wallet(payNo));
        // A refund whose answer never reached the app.
        options.setProperty("zjtimeout", "60");
        String orderId = pay("1234").get("trans_bankno").getAsString();
        // The refund's orderno is kept and its status set to 0, so it is listed among the unknown
        // trades.
        String refundNo = run(in("29", "1234", orderId, "二维码退货")).get("trans_orderno").getAsString();
        SQLiteDatabase db = new LocalOrderStore(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase();
        db.execSQL("update trans set transstatus=0 where orderno=?", new Object[]{refundNo});
        db.close();

        new File(dir + "toprint.txt").delete();
        // Requerying the timed-out payment finds it paid, stores 2 and prints a receipt with its
        // order number.
        JsonObject out = requery(payNo);
        assertEquals("支付成功", out.get("rspcode_txt").getAsString());
        assertEquals(2, status(payNo));
        assertTrue(receipt().contains(payNo));

        // With nothing listening the requery fails and the status stays 0, so the row remains
        // listed for a retry.
        options.setProperty("zjip", closedAddress());
        out = requery(refundNo);
        assertEquals("-1", out.get("rspcode").getAsString());
        assertEquals(0, status(refundNo));
        options.setProperty("zjip", zjip);
        // Back on the gateway the retry succeeds, reports 1234 refunded and stores 2.
        out = requery(refundNo);
        assertEquals("退款成功", out.get("rspcode_txt").getAsString());
        assertEquals("1234", out.get("trans_amount").getAsString());
        assertEquals(2, status(refundNo));
        assertTrue(receipt().contains("退货"));
    }

    /** Marks an order as one whose answer the app lost: it is listed again among the unknown trades. */
    static String unknown(String orderNo) {
        SQLiteDatabase db = new LocalOrderStore(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase();
        db.execSQL("update trans set transstatus=0 where orderno=?", new Object[]{orderNo});
        db.close();
        return orderNo;
    }

    static int copies(String part) throws Exception {
        // Counts how often part appears in paper.txt, by the same split as copies(File).
        return text(new File(dir + "paper.txt")).split(part, -1).length - 1;
    }

    @Test
    public void requeriedSerialCopiesPrintWhileTheListAnswers() throws Exception {
        // One paid order and one refund, both marked unknown.
        String payNo = unknown(pay("900").get("trans_orderno").getAsString());
        String orderId = pay("800").get("trans_bankno").getAsString();
        String refundNo = unknown(run(in("29", "800", orderId, "二维码退货")).get("trans_orderno").getAsString());
        // The list's receipts use printType and printnum: the serial route with two copies.
        options.setProperty("printType", "2");
        options.setProperty("printnum", "2");
        new File(dir + "paper.txt").delete();
        // each list answers before its second copy, which follows the first after 6 s
        assertEquals("支付成功", requery(payNo).get("rspcode_txt").getAsString());
        // The answer comes before the second copy, so no cardholder copy is printed yet.
        assertEquals(0, copies("持卡人存根"));
        assertEquals("退款成功", requery(refundNo).get("rspcode_txt").getAsString());
        // When the second list answers, some second copies are still outstanding, so the
        // cardholder copies trail the merchant ones.
        assertTrue(copies("持卡人存根") < copies("商户存根"));
        // Waits up to about 20 s for both cardholder copies.
        for (int i = 0; i < 200 && copies("持卡人存根") < 2; i++) Thread.sleep(100);
        assertEquals(2, copies("商户存根"));
        assertEquals(2, copies("持卡人存根"));
    }

    @Test
    public void requeriedUsbReceiptPrintsToItsEndAfterTheListCloses() throws Exception {
        String orderNo = unknown(pay("950").get("trans_orderno").getAsString());
        // USB route for the list's receipt.
        options.setProperty("printType", "5");
        File paper = new File(dir + "paper.txt");
        paper.delete();
        synchronized (Paper.class) { // the receipt waits for the paper until the list has closed
            assertEquals("支付成功", requery(orderNo).get("rspcode_txt").getAsString());
        }
        // Waits up to about 20 s for the end of the receipt and for the printer connection to
        // close.
        for (int i = 0; i < 200 && (!text(paper).contains("本人确认以上交易") || AppSettings.getInstance().isConnected()); i++) {
            Thread.sleep(100);
        }
        assertTrue(text(paper), text(paper).contains(orderNo) && text(paper).contains("本人确认以上交易"));
        assertFalse(AppSettings.getInstance().isConnected());
    }
}
