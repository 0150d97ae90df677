/*
 * Robolectric tests of the ReportListView report screen. setUp points every output directory at a
 * fresh temporary folder and stores two QR-code orders dated today, one of them with no card
 * number. start launches the screen the way an outside app would, by its exported component name
 * with only the "in" extra. The tests then read the rows of the ReportAdapter on the list and the
 * toprint.txt file that the export button writes.
 */
package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.tallatix.vposzmc.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.OrderRecord;
import unnamed.PathConfig;
import unnamed.ReportAdapter;

@RunWith(RobolectricTestRunner.class)
public class ReportListViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both seeded records carry this date, so they count as today's trades.
     */
    static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Builds a record with a fixed card number, order number "ORD" plus the time, and status 2.
     * The amount is given in fen as a string, so "1234" appears in the detail table as "12.34".
     */
    static OrderRecord record(String type, String fen, String date, String time, String bankNo, String channel, int isApi, String rrn) {
        OrderRecord r = new OrderRecord();
        r.setTransType(type);
        r.setCardNo("6222000011112222");
        r.setAmount(fen);
        r.setOrderNo("ORD" + time);
        r.setTransDate(date);
        r.setTransTime(time);
        r.setBankOrderNo(bankNo);
        r.setTransChannel(channel);
        r.setIsApi(isApi);
        r.setTransRrn(rrn);
        r.setTransStatus(2);
        return r;
    }

    @Before
    public void setUp() {
        String path = tmp.getRoot().getPath() + "/";
        // The chained assignment gives all three directories the same path, with a trailing slash,
        // so the export lands in the temporary root where the export test reads toprint.txt.
        PathConfig.keyDir = PathConfig.logDir = PathConfig.outDir = path;
        LogWriter.keyDir = LogWriter.logDir = LogWriter.outDir = path;
        LocalOrderStore store = new LocalOrderStore(RuntimeEnvironment.getApplication());
        store.insert(record("二维码消费", "1234", TODAY, "101010", "88880000111122223333", "92", 1, "R1"));
        // a trade that stores no card number
        OrderRecord noCard = record("二维码退货", "200", TODAY, "111111", "88880000999999999999", "99", 1, "R2");
        // The null card number checks that the export still writes this row, with a blank card
        // column.
        noCard.setCardNo(null);
        store.insert(noCard);
    }

    /** Starts the report as a calling app does: by its exported component name, with "in" alone. */
    ReportListView start(String in) throws Exception {
        ComponentName name = new ComponentName("com.tallatix.vposzmc", "com.tallatix.vposzmc.trans.ReportListView");
        // getActivityInfo throws NameNotFoundException when the component is not declared. That is
        // why start throws Exception.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        // setup() runs create, start and resume, so the adapter is filled before the method
        // returns.
        return Robolectric.buildActivity(ReportListView.class, new Intent().setComponent(name).putExtra("in", in)).setup().get();
    }

    @Test
    public void detailAndTotalsTables() throws Exception {
        ReportListView a = start("0");
        ReportAdapter adapter = (ReportAdapter) ((ListView) a.findViewById(R.id.resultListView)).getAdapter();
        // Two records give three rows. Index 1 holds the first record: its serial is "0001", its
        // amount "1234" fen shows as "12.34", and cell 7 names its channel.
        assertEquals(3, adapter.getCount());
        ReportAdapter.Cell[] row = adapter.rows.get(1).cells;
        assertEquals(9, row.length);
        assertEquals("0001", row[0].value);
        assertEquals("12.34", row[3].value);
        assertEquals("支付宝", row[7].value);

        // A second launch with "1" shows the totals view, which has its own title and five-column
        // rows.
        a = start("1");
        adapter = (ReportAdapter) ((ListView) a.findViewById(R.id.resultListView)).getAdapter();
        assertEquals("报表统计-总计浏览", a.getTitle().toString());
        assertEquals(5, adapter.rows.get(0).cells.length);
        assertEquals("工银二维码", adapter.rows.get(2).cells[4].value);
    }

    @Test
    public void exportWritesTheReportFile() throws Exception {
        ReportListView a = start("0");
        // Export writes the file and also finishes with RESULT_OK and an "out" extra reporting
        // success.
        a.findViewById(R.id.export).performClick();
        String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "toprint.txt").toPath()));
        assertTrue(text, text.startsWith("交易明细:\n序号 交易 卡号 金额 检索号:\n"));
        // In the file the serial starts at 0 and is right-aligned in four characters, while the
        // table shows 0001. The card column is padded to 19 characters: 16 digits plus 3 spaces.
        assertTrue(text, text.contains("   0|二维码消费|6222000011112222   \n       12.34|"));
        // The record with no card number prints 19 spaces in the card column.
        assertTrue(text, text.contains("   1|二维码退货|                   \n"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("out").contains("生成文件成功"));
    }
}
