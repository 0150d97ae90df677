package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;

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
    static final String CARD = "6222020200112233445";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PinPadHost host;
    File paper;
    Properties options = new Properties();
    TransActivity activity;

    @Before
    public void setUp() throws Exception {
        String dir = tmp.getRoot().getAbsolutePath() + "/";
        PathConfig.keyDir = PathConfig.logDir = PathConfig.outDir = PathConfig.defaultDir = dir;
        LogWriter.keyDir = LogWriter.logDir = LogWriter.outDir = dir;
        paper = new File(dir, "paper.txt");
        System.setProperty("vpos.paper", paper.getPath());
        host = new PinPadHost();
        host.addCard(CARD, 50000, "2912", "123456");
        options.setProperty("txfs", "1");
        options.setProperty("datackh", "127.0.0.1");
        options.setProperty("datajpcs", String.valueOf(host.start(0)));
        options.setProperty("databtl", "5");
        options.setProperty("printType", "5");
        options.setProperty("printnum", "1");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        System.clearProperty("vpos.paper");
    }

    /** Starts TransActivity as MenuApp does and runs it to its answer; 确定 on the merchant check warning. */
    String run(String in) throws Exception {
        start(in);
        return answer();
    }

    void start(String in) throws Exception {
        try (FileOutputStream out = new FileOutputStream(PathConfig.keyDir + "option.properties")) {
            options.store(out, null);
        }
        if (paper.exists()) paper.delete();
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putBoolean("BOOLEAN_KEY", true).commit();
        activity = Robolectric.buildActivity(TransActivity.class, new Intent().putExtra("in", in)).setup().get();
    }

    String answer() throws Exception {
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            AlertDialog d = dialog();
            if (d != null && String.valueOf(shadowOf(d).getMessage()).startsWith("商户号校验错误")) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
        }
        assertTrue("no answer", activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra("out");
    }

    void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    AlertDialog awaitDialog(String message) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            AlertDialog d = dialog();
            if (d != null && String.valueOf(shadowOf(d).getMessage()).startsWith(message)) return d;
            idle();
        }
        throw new AssertionError("no dialog " + message);
    }

    static String json(String type, String amount, String... more) {
        StringBuilder s = new StringBuilder("{\"trans_type\":\"" + type + "\"");
        if (amount != null) s.append(",\"trans_amount\":\"").append(amount).append('"');
        for (int i = 0; i < more.length; i += 2) s.append(",\"").append(more[i]).append("\":\"").append(more[i + 1]).append('"');
        return s.append('}').toString();
    }

    MIS_OUT_DATA out(String in) throws Exception {
        String out = run(in);
        assertEquals(out, -1, shadowOf(activity).getResultCode());
        return new Gson().fromJson(out, MIS_OUT_DATA.class);
    }

    String paperText() throws Exception {
        return paper.exists() ? new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Rows of table trans: transtype|amount|transrrn|transstatus|bankorderno. */
    String records() {
        StringBuilder s = new StringBuilder();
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
        MIS_OUT_DATA o = out(json("05", "100"));
        assertEquals("77", o.getRspcode()); // no batch before sign-in
        o = out(json("20", null));
        assertEquals("00", o.getRspcode());
        assertEquals("09", o.getTrans_type());
        o = out(json("05", "1234", "mis_operno", "007", "mis_ticketno", "T1"));
        assertEquals("00", o.getRspcode());
        assertEquals("000000001234", o.getTrans_amount());
        assertEquals(CARD, o.getTrans_cardno());
        assertEquals("消费", o.getTrans_name());
        String ref = o.getTrans_referno();
        assertEquals(50000 - 1234, host.balance(CARD));
        String slip = paperText();
        assertTrue(slip, slip.contains("商户名：测试商户") && slip.contains("卡类型：工银借记卡") && slip.contains("金  额：(RMB)12.34")
                && slip.contains("检索号：" + ref) && slip.contains("收银员：007") && slip.contains("小票号：T1"));
        assertTrue(records(), records().contains("消费|000000001234|" + ref + "|2|"));

        o = out(json("06", null));
        assertEquals(String.format("%012d", 50000 - 1234), o.getTrans_amount());

        o = out(json("07", "1234", "trans_referno", ref.substring(4)));
        assertEquals("撤销", o.getTrans_name());
        assertEquals(50000, host.balance(CARD));
        o = out(json("07", "1234", "trans_referno", ref.substring(4)));
        assertEquals("12", o.getRspcode()); // voided once only

        String ref2 = out(json("05", "3000")).getTrans_referno();
        o = out(json("08", "1000", "trans_referno", ref2.substring(4), "trans_date", "20260101",
                "Trans_Orgcardno", CARD, "Trans_Orgcardexp", "1229"));
        assertEquals("退货", o.getTrans_name());
        assertEquals(50000 - 2000, host.balance(CARD));

        o = out(json("21", null, "trans_referno", ref2.substring(4)));
        assertTrue(paperText(), paperText().contains("*** 重 印 ***") && paperText().contains("检索号：" + ref2));

        o = out(json("52", null, "start_date", "20260101", "end_date", "20260102"));
        assertEquals("00", o.getRspcode());
        slip = paperText();
        assertTrue(slip, slip.contains("结算单") && slip.contains("结算日期：20260101-20260102")
                && slip.contains("消费:笔数:2 金额:42.34") && slip.contains("撤销:笔数:1 金额:-12.34"));
        assertEquals("77", out(json("05", "100")).getRspcode()); // settle closed the batch
    }

    @Test
    public void refusalIsAnsweredNotSavedNorPrinted() throws Exception {
        out(json("20", null));
        MIS_OUT_DATA o = out(json("05", "60000"));
        assertEquals("51", o.getRspcode());
        assertEquals("余额不足", o.getRspcode_txt());
        assertEquals("", records().replaceAll("签到.*\n", ""));
        assertEquals("", paperText());
        assertEquals(50000, host.balance(CARD));
    }
}
