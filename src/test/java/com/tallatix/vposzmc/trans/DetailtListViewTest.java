/*
 * Robolectric tests of DetailtListView in its two modes, chosen by the "in" extra: "0" lists
 * single records and "1" shows one totals row per trade type and channel. setUp points the static
 * directories of PathConfig and LogWriter at a per-test temporary folder, writes option.properties
 * there and stores four records through LocalOrderStore, so each activity started afterwards reads
 * from that folder. Tests then press the query or print button, or click a row and confirm the
 * reprint dialog. The outcome is read from the adapter, from the receipt files (toprint.txt on
 * route 4, paper.txt on the other routes used here) or from the JSON the activity returns under
 * "out".
 */
package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatix.vposzmc.MenuApp;
import com.tallatix.vposzmc.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Paper;
import unnamed.AppSettings;
import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.PathConfig;
import unnamed.ReportAdapter;

@RunWith(RobolectricTestRunner.class)
public class DetailtListViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with ReportListViewTest and in yyyyMMdd form, which the slicing into yyyy-MM-dd below
     * relies on; three of the four records carry it, which is why the list opens with three rows.
     */
    static final String TODAY = ReportListViewTest.TODAY;
    /**
     * Twenty digits; the card filter matches on the last 15 and the receipt prints the same last
     * 15, substring(5), "000111122223333".
     */
    static final String WX_BANKNO = "88880000111122223333";

    File dir;

    /** Settings in a folder of the test's own; receipts go to the text file (route 4). */
    @Before
    public void setUp() throws Exception {
        // JUnit makes a new folder for each test, so files written by one test never reach the
        // next.
        dir = tmp.getRoot();
        String path = dir.getPath() + "/";
        // These directories are static fields and each class keeps its own copy, so both are set;
        // they outlive the test, so every test must set them before starting an activity.
        PathConfig.keyDir = PathConfig.logDir = PathConfig.outDir = path;
        LogWriter.keyDir = LogWriter.logDir = LogWriter.outDir = path;
        // Route 4 sends receipts to toprint.txt, which paper() reads.
        options("4");
        // Amounts are stored in fen: 1234 and 1000 are today's two channel-91 QR trades (12.34 and
        // 10.00), 500 is today's card sale whose last field is the reference number later sent to
        // MenuApp, and 700 is a card sale dated outside today's range.
        LocalOrderStore store = new LocalOrderStore(RuntimeEnvironment.getApplication());
        store.insert(ReportListViewTest.record("二维码消费", "1234", TODAY, "101010", WX_BANKNO, "91", 1, "R1"));
        store.insert(ReportListViewTest.record("二维码消费", "1000", TODAY, "111111", "88880000999999999999", "91", 1, "R2"));
        store.insert(ReportListViewTest.record("消费", "500", TODAY, "121212", "", "", 0, "000123456789"));
        store.insert(ReportListViewTest.record("消费", "700", "20200101", "090000", "", "", 0, "R4"));
    }

    /**
     * Rewrites the whole file, so any key not given here is dropped; a test needing another route
     * calls this before the activity is built.
     */
    void options(String route) throws Exception {
        Files.write(new File(dir, "option.properties").toPath(),
                ("bill_printType=" + route + "\ncodeprintnum=1\nmername=Shop\nmerid=000111222333\n").getBytes());
    }

    /**
     * setup() takes the activity through create, start and resume, so the list is already filled
     * when this returns.
     */
    DetailtListView start(String in) {
        Intent intent = new Intent().putExtra("in", in);
        return Robolectric.buildActivity(DetailtListView.class, intent).setup().get();
    }

    /**
     * Dates are typed as yyyy-MM-dd; the click reruns the query, so the list adapter must be read
     * again afterwards.
     */
    static void query(DetailtListView a, String start, String end, String card) {
        a.startDateEdit.setText(start);
        a.endDateEdit.setText(end);
        a.bankNoEdit.setText(card);
        a.findViewById(R.id.detaillist_btn_query).performClick();
    }

    String paper() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "toprint.txt").toPath()));
    }

    /**
     * Throws if the activity has set no result, or if the "out" extra is missing or is not a JSON
     * object.
     */
    static JsonObject out(Activity a) {
        return JsonParser.parseString(shadowOf(a).getResultIntent().getStringExtra("out")).getAsJsonObject();
    }

    @Test
    public void detailListShowsTheRecordsOfTheRangeAndFiltersByCard() {
        DetailtListView a = start("0");
        ListView list = a.findViewById(R.id.detaillist_list_view);
        assertEquals("明细浏览", a.getTitle().toString());
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the 1234 fen record, shown in yuan with two decimals.
        TextView amount = list.getAdapter().getView(0, null, list).findViewById(R.id.detaillist_item_text_amount);
        assertEquals("12.34", amount.getText().toString());

        // Both ends of the range are inclusive: a one-day range on the older record's day yields
        // just that record, and a range before every record yields none.
        query(a, "2020-01-01", "2020-01-01", "");
        assertEquals(1, list.getAdapter().getCount());
        query(a, "2019-01-01", "2019-12-31", "");
        assertEquals(0, list.getAdapter().getCount());

        // the last 15 characters of the typed number, spaces around it ignored
        String today = TODAY.substring(0, 4) + "-" + TODAY.substring(4, 6) + "-" + TODAY.substring(6);
        // R2 differs in its last 15 digits and the card sales carry no bank number, so only R1
        // matches.
        query(a, today, today, " " + WX_BANKNO + " ");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(WX_BANKNO, a.transList.get(0).getBankOrderNo());
    }

    @Test
    public void totalsTableHasOneRowPerTypeAndChannel() {
        // Input "1" opens totals for today: row 0 is the header and rows 1 and 2 hold the two
        // trade types.
        DetailtListView a = start("1");
        assertEquals("汇总统计", a.getTitle().toString());
        ReportAdapter adapter = (ReportAdapter) ((ListView) a.findViewById(R.id.detaillist_list_view)).getAdapter();
        assertEquals(3, adapter.getCount());
        // Cells are read by index: 1 is the type label, 2 the count and 3 the amount in yuan.
        ReportAdapter.Cell[] wx = adapter.rows.get(1).cells, card = adapter.rows.get(2).cells;
        assertEquals("微信消费", wx[1].value);
        // Two channel-91 trades, 12.34 + 10.00 = 22.34, merged under one label.
        assertEquals("2", wx[2].value);
        assertEquals("22.34", wx[3].value);
        assertEquals("消费", card[1].value);
        // Only today's 500 fen sale counts, since the 700 fen one falls outside the range, so the
        // total is 5.
        assertEquals("5", card[3].value);
        // Totals mode hides the card number field.
        assertEquals(android.view.View.GONE, a.bankNoEdit.getVisibility());
    }

    @Test
    public void qrRowReprintsItsReceiptOnTheUsbPrinter() throws Exception {
        // Route 5 is the USB printer, whose output lands in paper.txt.
        options("5");
        ActivityController<DetailtListView> screen = Robolectric.buildActivity(DetailtListView.class, new Intent().putExtra("in", "0")).setup();
        DetailtListView a = screen.get();
        ((ListView) a.findViewById(R.id.detaillist_list_view)).performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        synchronized (Paper.class) { // the receipt waits for the paper until the screen is gone
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.destroy();
        }
        // The row click opened a confirm dialog whose positive button starts printThread; this
        // join waits for it after the lock above is released.
        a.printThread.join();
        // After the receipt the printer connection is closed again.
        assertFalse(AppSettings.getInstance().isConnected());

        String paper = new String(Files.readAllBytes(new File(dir, "paper.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(paper, paper.contains("商户存根") && paper.contains("商户名：Shop") && paper.contains("交易渠道：微信"));
        // The bracketed line holds the last 15 digits of the bank number, the same slice the card
        // filter uses.
        assertTrue(paper, paper.contains("订单金额：(RMB)12.34") && paper.contains("*** 重 印 ***") && paper.contains("[" + WX_BANKNO.substring(5) + "]\n"));
        // The answer is set even though the screen was destroyed while the receipt was still
        // waiting.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("重打印成功", out(a).get("rspcode_txt").getAsString());
    }

    @Test
    public void aShortBankNumberIsReprintedWithoutItsBarcode() throws Exception {
        options("5");
        // A fifth record of today with a 5-digit bank number, too short for the 15-character
        // slice; it becomes row 3, after the three records from setUp.
        new LocalOrderStore(RuntimeEnvironment.getApplication())
                .insert(ReportListViewTest.record("二维码消费", "300", TODAY, "131313", "12345", "91", 1, "R5"));
        DetailtListView a = start("0");
        ((ListView) a.findViewById(R.id.detaillist_list_view)).performItemClick(null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.printThread.join();

        String paper = new String(Files.readAllBytes(new File(dir, "paper.txt").toPath()), StandardCharsets.UTF_8);
        // Reaching the closing confirmation line shows the receipt printed to its end without that
        // number's line.
        assertTrue(paper, paper.contains("订单金额：(RMB)3") && paper.contains("本人确认以上交易"));
        assertFalse(AppSettings.getInstance().isConnected());
    }

    @Test
    public void serialCopiesPrintWhileTheScreenAnswers() throws Exception {
        // Route 2 is the serial printer with two copies; the file is written directly because
        // options() always sets one copy.
        Files.write(new File(dir, "option.properties").toPath(), "bill_printType=2\ncodeprintnum=2\nmername=Shop\n".getBytes());
        DetailtListView a = start("0");
        ((ListView) a.findViewById(R.id.detaillist_list_view)).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("重打印成功", out(a).get("rspcode_txt").getAsString());
        // the screen has answered before the second copy, 6 s after the first
        assertFalse(QrPaymentsTest.text(new File(dir, "paper.txt")).contains("持卡人存根"));
        // Polls up to 200 times at 100 ms, about 20 s, for the second copy to appear.
        for (int i = 0; i < 200 && !QrPaymentsTest.text(new File(dir, "paper.txt")).contains("持卡人存根"); i++) {
            Thread.sleep(100);
        }
        String paper = QrPaymentsTest.text(new File(dir, "paper.txt"));
        assertTrue(paper, paper.contains("商户存根") && paper.contains("持卡人存根"));
    }

    @Test
    public void cardRowIsSentToMenuAppAsAReprint() {
        // Row 2 is today's card sale, which is not printed here but handed to MenuApp.
        DetailtListView a = start("0");
        ((ListView) a.findViewById(R.id.detaillist_list_view)).performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuApp.class.getName(), next.getComponent().getClassName());
        JsonObject in = JsonParser.parseString(next.getStringExtra("in")).getAsJsonObject();
        // "21" is the reprint type in the MenuApp payload, sent with the record's reference number
        // from setUp.
        assertEquals("21", in.get("trans_type").getAsString());
        assertEquals("000123456789", in.get("trans_referno").getAsString());

        // MenuApp's answer is handed back unchanged
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("out", "{\"rspcode\":\"00\"}"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("00", out(a).get("rspcode").getAsString());
    }

    @Test
    public void printsTheListAndTheTotals() throws Exception {
        DetailtListView a = start("0");
        // With input "0" the button prints a header and then one line per record: date|time|type
        // label|amount|bank number.
        a.findViewById(R.id.detaillist_btn_print).performClick();
        // The stored QR type on channel 91 prints under its channel label, the same label the
        // totals table shows.
        assertTrue(paper().startsWith("交易明细:\n日期|时间|交易类型|金额|订单号:\n" + TODAY + "|101010|微信消费|12.34|" + WX_BANKNO + "\n"));
        assertEquals("打印明细/汇总成功", out(a).get("rspcode_txt").getAsString());

        // A second activity in totals mode prints to the same file; its body has one line per row:
        // label|count|amount.
        a = start("1");
        a.findViewById(R.id.detaillist_btn_print).performClick();
        assertTrue(paper(), paper().contains("交易类型|笔数|金额 :\n微信消费|2|22.34\n消费|1|5\n"));
    }
}
