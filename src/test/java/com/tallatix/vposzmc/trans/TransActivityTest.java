/*
 * End-to-end Robolectric tests of TransActivity. A PinPadHost serves on a local port that the
 * options give as datajpcs. Before each launch, start writes the current options to
 * option.properties in the temporary key directory. The activity is then started with the exact
 * intent that MenuApp builds for the request. answer pumps the main looper until the activity
 * finishes and returns its "out" extra, which is either JSON parsed into MIS_OUT_DATA or a
 * fixed-width string. Receipts land in the file named by the vpos.paper property, and records()
 * reads the trans table. Most tests send a sign-in ("20") before any trade.
 */
package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallatix.vposzmc.MenuApp;
import com.tallatix.vposzmc.R;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import pinpad.PinPadHost;
import unnamed.LogWriter;
import unnamed.PathConfig;
import unnamed.TransactionDbHelper;

/** Bank-card trades from MenuApp's intent through PosDevice against the PIN pad / POS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransActivityTest {
    /**
     * The card is registered in setUp with balance 50000, the value "2912" that later appears
     * after "=" in track 2, and PIN 123456.
     */
    static final String CARD = "6222020200112233445";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PinPadHost host;
    File paper;
    /**
     * These options are written to disk at every start, so a test can change them between runs.
     */
    Properties options = new Properties();
    TransActivity activity;

    @Before
    public void setUp() throws Exception {
        String dir = tmp.getRoot().getAbsolutePath() + "/";
        PathConfig.keyDir = PathConfig.logDir = PathConfig.outDir = PathConfig.defaultDir = dir;
        LogWriter.keyDir = LogWriter.logDir = LogWriter.outDir = dir;
        paper = new File(dir, "paper.txt");
        // The receipt printer writes to this file. tearDown clears the property.
        System.setProperty("vpos.paper", paper.getPath());
        host = new PinPadHost();
        host.addCard(CARD, 50000, "2912", "123456");
        options.setProperty("txfs", "1");
        options.setProperty("datackh", "127.0.0.1");
        // start(0) returns the port that the host listens on, and the activity connects to it at
        // 127.0.0.1.
        options.setProperty("datajpcs", String.valueOf(host.start(0)));
        // The timeout tests lower this to 1 and delay the host's replies.
        options.setProperty("databtl", "5");
        options.setProperty("printType", "5");
        options.setProperty("printnum", "1");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing both properties keeps a failing-printer setting from reaching the next test.
        host.stop();
        System.clearProperty("vpos.paper");
        System.clearProperty("vpos.printer.status");
    }

    /** Starts TransActivity through MenuApp and runs it to its answer; 确定 on the merchant check warning. */
    String run(String in) throws Exception {
        start(in);
        return answer();
    }

    void start(String in) throws Exception {
        try (FileOutputStream out = new FileOutputStream(PathConfig.keyDir + "option.properties")) {
            options.store(out, null);
        }
        // Deleting the paper file means paperText shows only what this run printed.
        if (paper.exists()) paper.delete();
        activity = Robolectric.buildActivity(TransActivity.class, viaMenuApp(in, TransActivity.class)).setup().get();
    }

    /** The intent with which MenuApp, given this request, starts the trade screen (it sets the launch token). */
    static Intent viaMenuApp(String in, Class<?> screen) {
        // MenuApp is only created, not started. Its next started activity is the intent it builds,
        // launch token included, and the assert checks that it targets the expected screen.
        Intent next = shadowOf(Robolectric.buildActivity(MenuApp.class, new Intent().putExtra("in", in)).create().get())
                .getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    String answer() throws Exception {
        // Runs at most 1000 rounds of idle, each including a 20 ms sleep, so this waits at least
        // 20 s. In each round it confirms the merchant-number warning if that dialog is showing,
        // because the trade waits for it.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            AlertDialog d = dialog();
            if (d != null && String.valueOf(shadowOf(d).getMessage()).startsWith("商户号校验错误")) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
        }
        assertTrue("no answer", activity.isFinishing());
        // The result code is not checked here. out() checks for -1, and the failure tests check
        // for 1.
        return shadowOf(activity).getResultIntent().getStringExtra("out");
    }

    long longestIdle; // ms, the longest that the main thread was busy at once

    void idle() throws InterruptedException {
        long t = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Records the longest single looper drain. The serial receipt test requires it to stay
        // under 3000 ms.
        longestIdle = Math.max(longestIdle, System.currentTimeMillis() - t);
        // The sleep gives worker threads time to post work between drains.
        Thread.sleep(20);
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so dismissed dialogs are ignored.
        return d != null && d.isShowing() ? d : null;
    }

    AlertDialog awaitDialog(String message) throws InterruptedException {
        // Waits at least 500 × 20 ms, about 10 s, for a dialog whose message starts with the given
        // text.
        for (int i = 0; i < 500; i++) {
            AlertDialog d = dialog();
            if (d != null && String.valueOf(shadowOf(d).getMessage()).startsWith(message)) return d;
            idle();
        }
        throw new AssertionError("no dialog " + message);
    }

    /**
     * Builds a flat JSON object without escaping; more holds key/value pairs and must have even
     * length. Example: json("05","1234","mis_operno","007") gives
     * {"trans_type":"05","trans_amount":"1234","mis_operno":"007"}.
     */
    static String json(String type, String amount, String... more) {
        StringBuilder s = new StringBuilder("{\"trans_type\":\"" + type + "\"");
        if (amount != null) s.append(",\"trans_amount\":\"").append(amount).append('"');
        for (int i = 0; i < more.length; i += 2) s.append(",\"").append(more[i]).append("\":\"").append(more[i + 1]).append('"');
        return s.append('}').toString();
    }

    MIS_OUT_DATA out(String in) throws Exception {
        String out = run(in);
        // -1 is Activity.RESULT_OK. The raw out text is the assert message, so a failure shows the
        // reply.
        assertEquals(out, -1, shadowOf(activity).getResultCode());
        return new Gson().fromJson(out, MIS_OUT_DATA.class);
    }

    String paperText() throws Exception {
        return paper.exists() ? new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Rows of table trans: transtype|amount|transrrn|transstatus|bankorderno. */
    String records() {
        StringBuilder s = new StringBuilder();
        // Opens the database by the same name and at version 3, so it reads the rows the activity
        // stored.
        SQLiteDatabase db = new TransactionDbHelper(RuntimeEnvironment.getApplication(), "dbtrans.db", null, 3).getReadableDatabase();
        try (Cursor c = db.rawQuery("select transtype, amount, transrrn, transstatus, bankorderno from trans order by id", null)) {
            while (c.moveToNext()) {
                s.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|')
                        .append(c.getInt(3)).append('|').append(c.getString(4)).append('\n');
            }
        }
        db.close();
        return s.toString();
    }

    @Test
    public void signInConsumeBalanceVoidRefundReprintAndSettle() throws Exception {
        MIS_OUT_DATA o = out(json("20", null));
        assertEquals("00", o.getRspcode());
        assertEquals("09", o.getTrans_type());
        o = out(json("05", "1234", "mis_operno", "007", "mis_ticketno", "T1"));
        assertEquals("00", o.getRspcode());
        // The reply pads the amount to 12 digits.
        assertEquals("000000001234", o.getTrans_amount());
        assertEquals(CARD, o.getTrans_cardno());
        assertEquals("消费", o.getTrans_name());
        String ref = o.getTrans_referno();
        String slip = paperText();
        assertTrue(slip, slip.contains("商户名：测试商户") && slip.contains("卡类型：工银借记卡") && slip.contains("金  额：(RMB)12.34")
                && slip.contains("检索号：" + ref) && slip.contains("收银员：007") && slip.contains("小票号：T1"));
        // Status 2 marks the stored consume that the settlement below counts.
        assertTrue(records(), records().contains("消费|000000001234|" + ref + "|2|"));

        o = out(json("09", "1200", "installment_num", "6"));
        assertEquals("分期消费", o.getTrans_name());
        assertEquals("06000000000200000000000200", o.getField54());
        // Voids the installment trade with the reference from its own reply.
        out(json("07", "1200", "trans_referno", o.getTrans_referno()));

        o = out(json("06", null));
        // The installment of 1200 was voided, so only the first consume remains: the balance is
        // 50000 - 1234 = 48766, padded to 12 digits.
        assertEquals(String.format("%012d", 50000 - 1234), o.getTrans_amount());

        // void and refund with the 12-digit reference of the answer, as the menu's dialogs take it
        o = out(json("07", "1234", "trans_referno", ref));
        assertEquals("撤销", o.getTrans_name());

        // This 3000 consume is then partly refunded, by 1000, through its reference.
        String ref2 = out(json("05", "3000")).getTrans_referno();
        o = out(json("08", "1000", "trans_referno", ref2, "trans_date", "20260101", "trans_termno", "001",
                "Trans_Orgcardno", "6210000000000000", "Trans_Orgcardexp", "2404"));
        assertEquals("退货", o.getTrans_name());

        // The reprint passes the reference only from its fifth character on, and the slip still
        // shows the full ref2.
        o = out(json("21", null, "trans_referno", ref2.substring(4)));
        assertTrue(paperText(), paperText().contains("*** 重 印 ***") && paperText().contains("检索号：" + ref2));

        o = out(json("52", null, "start_date", "20260101", "end_date", "20260102"));
        assertEquals("00", o.getRspcode());
        slip = paperText();
        // Consumes: 1234 + 1200 + 3000 = 5434 fen, which prints as 54.34 over 3 trades. Voids:
        // 1200 + 1234 = 2434, which prints as -24.34 over 2 trades.
        assertTrue(slip, slip.contains("结算单") && slip.contains("结算日期：20260101-20260102")
                && slip.contains("消费:笔数:3 金额:54.34") && slip.contains("撤销:笔数:2 金额:-24.34"));
    }

    @Test
    public void refusalIsAnsweredNotSavedNorPrinted() throws Exception {
        out(json("20", null));
        // 60000 is more than the 50000 balance, so the host refuses with code "51".
        MIS_OUT_DATA o = out(json("05", "60000"));
        assertEquals("51", o.getRspcode());
        assertEquals("余额不足", o.getRspcode_txt());
        // Removing the sign-in rows shows that the refused trade stored nothing.
        assertEquals("", records().replaceAll("签到.*\n", ""));
        assertEquals("", paperText());
    }

    @Test
    public void timeoutIsReconfirmedAfterTheUserChecksThePos() throws Exception {
        out(json("20", null));
        // A link setting of 1 with a 2500 ms host delay makes the activity ask the user to check
        // the POS. The trade is confirmed afterwards, and the balance proves it was debited once.
        options.setProperty("databtl", "1");
        host.delayMs = 2500;
        start(json("05", "1234"));
        AlertDialog d = awaitDialog("请确认金额：12.34(元)的这笔交易已经打单");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MIS_OUT_DATA o = new Gson().fromJson(answer(), MIS_OUT_DATA.class);
        assertEquals("00", o.getRspcode());
        assertEquals(50000 - 1234, host.balance(CARD)); // done once, not twice
        assertTrue(records(), records().contains("消费|000000001234|" + o.getTrans_referno() + "|2|"));
    }

    @Test
    public void terminalThatNeverAnswersEndsWithTheTimeoutError() throws Exception {
        out(json("20", null));
        options.setProperty("databtl", "1");
        // With a 15 s delay the reconfirmation also fails, so the answer is the timeout error with
        // result code 1.
        host.delayMs = 15000;
        start(json("05", "1234"));
        awaitDialog("请确认金额").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("交易处理失败：连接密码键盘超时！", answer());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAsksFirstAndCancels() throws Exception {
        out(json("20", null));
        host.delayMs = 15000;
        start(json("05", "1234"));
        idle();
        // Back needs both the down and up events before the exit question appears.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The screen must not finish until the user confirms the exit.
        AlertDialog d = awaitDialog("确定退出?");
        assertFalse(activity.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("用户取消！", answer());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void fixedWidthRequestGetsTheFixedWidthReply() throws Exception {
        options.setProperty("printType", "6");
        run("20");
        // The fixed-width request is "05", a 12-digit amount, an 8-character POS id, an
        // 8-character operator and a 20-character ticket. The reply starts with "00", the amount,
        // the card number and the reference "000000000001".
        String out = run("05000000001234" + "POS00001" + "OPER0007" + String.format("%-20s", "TICKET9"));
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(out, out.startsWith("00" + "000000001234" + CARD + "000000000001"));
        assertTrue(records(), records().contains("消费|000000001234|000000000001|2|"));
        assertTrue(paperText(), paperText().contains("金  额：(RMB)12.34") && paperText().contains("收银员：OPER0007"));
    }

    @Test
    public void serialReceiptCopiesLeaveTheScreenFree() throws Exception {
        // printType 2 with printnum 2 prints a merchant copy and a cardholder copy.
        options.setProperty("printType", "2");
        options.setProperty("printnum", "2");
        out(json("20", null));
        start(json("05", "1234"));
        longestIdle = 0;
        assertEquals("00", new Gson().fromJson(answer(), MIS_OUT_DATA.class).getRspcode());
        assertTrue(longestIdle + " ms", longestIdle < 3000); // the 6 s between the copies pass off the main thread
        assertTrue(paperText(), paperText().contains("商户存根") && paperText().contains("持卡人存根"));
    }

    @Test
    public void tradeIsAnsweredWhenTheUsbPrinterDoesNotConnect() throws Exception {
        out(json("20", null));
        // Status 1 makes the USB printer fail to open. The trade still answers "00" and nothing is
        // printed.
        System.setProperty("vpos.printer.status", "1");
        assertEquals("00", out(json("05", "1234")).getRspcode());
        assertEquals("", paperText());
    }

    @Test
    public void brokenJsonIsAnsweredWithAnError() throws Exception {
        // Truncated JSON ends with the MIS data error and result code 1.
        assertTrue(run("{\"trans_type\":").startsWith("处理MIS数据出错"));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void cardRowOfTheDetailListIsReprinted() throws Exception {
        out(json("20", null));
        String ref = out(json("05", "1234")).getTrans_referno();
        // The detail list is opened with "0". Clicking row 0 and confirming starts a reprint, and
        // the "in" of that reprint is fed back through out().
        DetailtListView list = Robolectric.buildActivity(DetailtListView.class, new Intent().putExtra("in", "0")).setup().get();
        ((ListView) list.findViewById(R.id.detaillist_list_view)).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MIS_OUT_DATA o = out(shadowOf(list).getNextStartedActivity().getStringExtra("in"));
        assertEquals(ref, o.getTrans_referno());
        assertTrue(paperText(), paperText().contains("*** 重 印 ***") && paperText().contains("检索号：" + ref));
    }

    @Test
    public void qrTradesGoThroughTheTerminalWhenIsApiIsOff() throws Exception {
        // isAPI 0 sends QR trades through the terminal instead of the API.
        options.setProperty("isAPI", "0");
        out(json("20", null));
        String code = "134567890123456789";
        MIS_OUT_DATA o = out(json("27", "500", "QRTrans_QrNo", code));
        assertEquals("00", o.getRspcode());
        String order = o.getTrans_bankno();
        assertTrue(paperText(), paperText().contains("交易渠道：微信支付") && paperText().contains("交  易：二维码消费"));
        assertEquals("二维码支付查询", out(json("30", "500", "QRTrans_QrNo", order)).getTrans_name());
        o = out(json("29", "200", "QRTrans_QrNo", order));
        assertEquals("二维码退货", o.getTrans_name());
        // Both QR rows share the bank order number and take references 1 and 2 in order, ordered
        // by id.
        assertEquals("二维码消费|000000000500|000000000001|2|" + order + "\n二维码退货|000000000200|000000000002|2|" + order + "\n",
                records().replaceAll("签到.*\n", ""));
        // the fixed-width form carries the pay code at offsets 93 to 123
        String fixed = "27000000000300" + String.format("%36s", "") + "000000000000" + "00000000" + "000000000000000"
                + "000000" + "00" + String.format("%-30s", "284567890123456789");
        assertTrue(run(fixed).startsWith("00000000000300"));
        // The refund keeps characters 14 to 93 of the request above, changes the type and amount,
        // and puts the order number in the code field.
        assertTrue(run("29000000000100" + fixed.substring(14, 93) + String.format("%-30s", order)).startsWith("00000000000100"));
    }

    @Test
    public void deviceOperationsReadTheCardInTheReader() throws Exception {
        MIS_OUT_DATA o = out(json("C9", null));
        // A device operation runs with a fully transparent window.
        assertEquals(0f, activity.getWindow().getAttributes().alpha, 0f);
        assertTrue(o.getTrack_2(), o.getTrack_2().startsWith(CARD + "=2912"));
        assertEquals("06123656EEDDCCBB", o.getPin_block()); // ISO 9564 format 0 of PIN 123456
        o = out(json("CA", null, "card_sector", "1", "card_block", "2", "card_keya", "FFFFFFFFFFFF"));
        assertEquals("0102" + CARD + "000000000", o.getM1_content0());
        // Device operations store no rows, and this test does no sign-in.
        assertEquals("", records());
    }

    @Test
    public void printRequestsGoWhereTheSettingsSay() throws Exception {
        // In GBK each "商品 1.00\n" is 10 bytes, so the 90 lines alone make 900 bytes.
        String text = "收银小票\n" + "商品 1.00\n".repeat(90) + "合计：12.34\n"; // over 800 bytes: two blocks
        // The fixed fields take 127 characters, 34 spaces included. A 4-digit GBK byte length and
        // the text follow.
        String head = "C3" + "000000000000" + String.format("%36s", "") + "000000000000" + "00000000"
                + "000000000000000" + "000000" + "00" + String.format("%34s", "")
                + String.format("%04d", text.getBytes("GBK").length) + text;
        options.setProperty("printType", "1");
        assertEquals("00", run(head));
        assertTrue(paperText(), paperText().contains("收银小票\n" + "商品 1.00\n".repeat(90) + "合计：12.34"));
        System.setProperty("vpos.printer.status", "1"); // the printer does not open
        // A failed printer returns its error text with result code 1.
        assertEquals("打印失败打印机打开失败", run(head));
        assertEquals(1, shadowOf(activity).getResultCode());
        System.clearProperty("vpos.printer.status");
        // a JSON print request carries the same text in print_data
        java.util.Map<String, String> c3 = java.util.Map.of("trans_type", "C3", "print_data", "JSON小票\n合计：5.00\n",
                "print_data_len", String.valueOf("JSON小票\n合计：5.00\n".getBytes("GBK").length));
        assertEquals("00", run(new Gson().toJson(c3)));
        assertTrue(paperText(), paperText().contains("JSON小票\n合计：5.00"));
        // bill_printType 2 sends the C4 request, with the same body, to the paper file.
        options.setProperty("bill_printType", "2");
        assertEquals("00", run("C4" + head.substring(2)));
        assertTrue(paperText(), paperText().contains("合计：12.34"));
        options.setProperty("printType", "3");
        // printType 3 prints on the terminal, which writes GBK text to host.paperFile.
        host.paperFile = tmp.getRoot() + "/terminal.txt";
        assertTrue(run(head).startsWith("00"));
        assertTrue(new String(Files.readAllBytes(new File(host.paperFile).toPath()), "GBK").contains("合计：12.34"));
    }

    @Test
    public void tradeChoiceWithTypedPayCode() throws Exception {
        out(json("20", null));
        // terid 1 with isSMFS 1 shows a list of trades to choose from.
        options.setProperty("terid", "1");
        options.setProperty("isSMFS", "1");
        start(json("05", "800"));
        shadowOf(dialog()).clickOnItem(4); // 二维码消费
        idle();
        ((EditText) activity.dialog.findViewById(R.id.dialog_editText1)).setText("284567890123456789");
        activity.dialog.findViewById(R.id.dialog_button2).performClick();
        MIS_OUT_DATA o = new Gson().fromJson(answer(), MIS_OUT_DATA.class);
        assertEquals("00", o.getRspcode());
        assertEquals("92", o.getTrans_channle());
        assertTrue(records(), records().contains("二维码消费|000000000800|"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tradeChoiceWithScannedPayCode() throws Exception {
        String code = "624567890123456789";
        options.setProperty("isAPI", "0");
        out(json("20", null));
        // A 900 QR consume is made first; it is refunded below by a scanned code.
        out(json("27", "900", "QRTrans_QrNo", code));
        // Draws the code as a 200×200 QR bitmap and saves it as a PNG. Real pixels need the native
        // graphics mode set on this test.
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File png = tmp.newFile("code.png");
        try (FileOutputStream f = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        // scanimage makes the scanner read the code from this PNG.
        options.setProperty("scanimage", png.getPath());
        options.setProperty("terid", "1");
        start(json("07", "900"));
        shadowOf(dialog()).clickOnItem(1); // 二维码退货
        // The activity's scan request is run in a CaptureActivity, and that screen's result is
        // handed back to the activity.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        shadowOf(activity).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        MIS_OUT_DATA o = new Gson().fromJson(answer(), MIS_OUT_DATA.class);
        assertEquals("二维码退货", o.getTrans_name());
        assertTrue(records(), records().contains("二维码退货|000000000900|"));
    }

    @Test
    public void serialLinkThroughAPseudoTerminal() throws Exception {
        String tty = tmp.getRoot() + "/ttyPOS";
        // socat links a pseudo-terminal to the host's TCP port, so the serial link reaches the
        // same host. socat must be installed.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty,
                "tcp:127.0.0.1:" + options.getProperty("datajpcs")).start();
        try {
            // Waits up to 5 s for socat to create the link.
            for (int i = 0; i < 100 && !new File(tty).exists(); i++) Thread.sleep(50);
            options.setProperty("txfs", "2");
            options.setProperty("datackh", tty);
            options.setProperty("databtl", "9600");
            options.setProperty("datajpcs", "5");
            assertEquals("00", out(json("20", null)).getRspcode());
            assertEquals("00", out(json("05", "100")).getRspcode());
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void sslLinkToATerminalBehindTls() throws Exception {
        // Runs the host source in a child JVM with TLS. Its first output line ends with the port,
        // which is read after the last colon.
        Process tls = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/pinpad/src/pinpad/PinPadHost.java",
                "--port", "0", "--card", CARD + "=50000", "--tls", "stubs/tls-frontend/server.p12:frontend")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(tls.getInputStream())).readLine();
            options.setProperty("datajpcs", line.substring(line.lastIndexOf(':') + 1));
            options.setProperty("isSSL", "1");
            assertEquals("00", out(json("20", null)).getRspcode());
            MIS_OUT_DATA o = out(json("05", "100"));
            assertEquals("00", o.getRspcode());
            assertEquals(CARD, o.getTrans_cardno());
        } finally {
            tls.destroy();
        }
    }

    @Test
    public void bluetoothLinkToThePinPad() throws Exception {
        options.setProperty("txfs", "0");
        options.setProperty("datackh", "00:11:22:33:44:55");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        start(json("20", null));
        // Waits for PosDevice to open its Bluetooth socket.
        for (int i = 0; i < 100 && activity.posDevice.link == null; i++) idle();
        android.bluetooth.BluetoothSocket bt = (android.bluetooth.BluetoothSocket) activity.posDevice.link;
        java.net.Socket tcp = new java.net.Socket("127.0.0.1", Integer.parseInt(options.getProperty("datajpcs")));
        java.io.InputStream sink = shadowOf(bt).getOutputStreamSink();
        java.io.OutputStream feed = shadowOf(bt).getInputStreamFeeder();
        // These two threads copy each direction between the shadow Bluetooth socket and a TCP
        // connection to the host.
        new Thread(() -> { try { sink.transferTo(tcp.getOutputStream()); } catch (Exception e) { } }).start();
        new Thread(() -> { try { tcp.getInputStream().transferTo(feed); } catch (Exception e) { } }).start();
        assertEquals("00", new Gson().fromJson(answer(), MIS_OUT_DATA.class).getRspcode());
    }
}
