package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalOrderStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LocalOrderStore store = new LocalOrderStore(RuntimeEnvironment.getApplication());

    private OrderRecord save(String type, String amount, int status, String date, String time, String channel, int isApi) {
        OrderRecord r = new OrderRecord();
        r.setTransType(type);
        r.setCardNo("6222");
        r.setAmount(amount);
        r.setOrderNo("order" + date + time);
        r.setTransStatus(status);
        r.setTransDate(date);
        r.setTransTime(time);
        r.setBankOrderNo("bank" + date + time);
        r.setTransChannel(channel);
        r.setIsApi(isApi);
        store.insert(r);
        return r;
    }

    private static List<String> orderNos(List<OrderRecord> records) {
        List<String> out = new ArrayList<String>();
        for (OrderRecord r : records) {
            out.add(r.getOrderNo());
        }
        return out;
    }

    @Test
    public void insertedPaymentIsFoundByBankOrderAndDate() {
        OrderRecord paid = save("二维码消费", "100", AppConfig.STATUS_PENDING, "20240105", "101010", "91", 1);
        assertTrue(store.existsPayment(paid));

        OrderRecord otherDay = new OrderRecord();
        otherDay.setBankOrderNo(paid.getBankOrderNo());
        otherDay.setTransDate("20240106");
        assertFalse(store.existsPayment(otherDay));
        // Only a row named 二维码消费 counts as the payment.
        OrderRecord refund = save("二维码退货", "100", AppConfig.STATUS_SUCCESS, "20240108", "101010", "91", 1);
        assertFalse(store.existsPayment(refund));
    }

    @Test
    public void dateRangeListsSuccessfulTradesOnly() {
        save("消费", "1234", AppConfig.STATUS_SUCCESS, "20240102", "120000", "91", 0);
        save("退货", "5", AppConfig.STATUS_SUCCESS, "20240103", "090000", "92", 1);
        save("消费", "100", AppConfig.STATUS_FAILURE, "20240102", "130000", "91", 0);
        save("签到", "0", AppConfig.STATUS_SUCCESS, "20240102", "080000", "", 0);
        save("结算", "0", AppConfig.STATUS_SUCCESS, "20240102", "085000", "", 0);
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240104", "070000", "91", 0);

        List<OrderRecord> list = store.queryByDateRange("20240102", "20240103");
        assertEquals(orderNos(list).toString(), 2, list.size());
        // ordered by transtime; amounts come back in yuan
        assertEquals("order20240103090000", list.get(0).getOrderNo());
        assertEquals("0.05", list.get(0).getAmount());
        assertEquals(1, list.get(0).getIsApi());
        assertEquals("12.34", list.get(1).getAmount());
        assertEquals("91", list.get(1).getTransChannel());
    }

    @Test
    public void summaryGroupsByTypeAndChannel() {
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240102", "100000", "91", 0);
        save("消费", "250", AppConfig.STATUS_SUCCESS, "20240103", "110000", "91", 0);
        save("消费", "700", AppConfig.STATUS_SUCCESS, "20240103", "120000", "92", 0);
        save("消费", "900", AppConfig.STATUS_PENDING, "20240103", "130000", "92", 0);
        save("签到", "0", AppConfig.STATUS_SUCCESS, "20240103", "140000", "91", 0);

        List<OrderRecord> sums = store.summarizeByType("20240101", "20240131");
        assertEquals(2, sums.size());
        for (OrderRecord sum : sums) {
            assertEquals("消费", sum.getTransType());
            if ("91".equals(sum.getTransChannel())) {
                assertEquals("2", sum.getCardNo());
                assertEquals("3.5", sum.getAmount());
            } else {
                assertEquals("92", sum.getTransChannel());
                assertEquals("1", sum.getCardNo());
                assertEquals("7", sum.getAmount());
            }
        }
    }

    @Test
    public void pendingListHoldsOpenGatewayTradesOfYesterdayAndToday() {
        String today = DateUtil.getDate();
        String yesterday = DateUtil.getPastDate(1);
        save("二维码消费", "100", AppConfig.STATUS_PENDING, today, "100000", "91", 1);
        save("二维码退货", "100", AppConfig.STATUS_FAILURE, yesterday, "110000", "92", 1);
        save("二维码消费", "100", AppConfig.STATUS_SUCCESS, today, "120000", "91", 1);
        save("消费", "100", AppConfig.STATUS_PENDING, today, "130000", "91", 0);
        save("二维码消费", "100", AppConfig.STATUS_PENDING, DateUtil.getPastDate(2), "140000", "91", 1);

        List<OrderRecord> pending = store.queryPendingApi();
        assertEquals(2, pending.size());
        assertEquals("order" + yesterday + "110000", pending.get(0).getOrderNo());
        assertEquals(AppConfig.STATUS_FAILURE, pending.get(0).getTransStatus());
        assertEquals("order" + today + "100000", pending.get(1).getOrderNo());
    }

    @Test
    public void lastTradeOfTheDaySkipsBalanceQueriesAndOpenTrades() {
        assertNull(store.findLastByDate("20240102"));
        save("消费", "1234", AppConfig.STATUS_SUCCESS, "20240102", "100000", "91", 0);
        save("二维码消费", "500", AppConfig.STATUS_SUCCESS, "20240102", "110000", "92", 1);
        save("查余额", "0", AppConfig.STATUS_SUCCESS, "20240102", "120000", "", 0);
        save("消费", "100", AppConfig.STATUS_PENDING, "20240102", "130000", "91", 0);
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240103", "140000", "91", 0);

        OrderRecord last = store.findLastByDate("20240102");
        assertEquals("二维码消费", last.getTransType());
        assertEquals("500", last.getAmount());
        assertEquals(1, last.getIsApi());
        assertEquals(AppConfig.STATUS_SUCCESS, last.getTransStatus());
    }

    @Test
    public void deleteBeforeRemovesTheCutoffDayAndEarlier() {
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240101", "100000", "91", 0);
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240102", "100000", "91", 0);
        save("消费", "100", AppConfig.STATUS_SUCCESS, "20240103", "100000", "91", 0);

        store.deleteBefore("20240102");
        assertEquals("[order20240103100000]", orderNos(store.queryByDateRange("20240101", "20240131")).toString());
    }

    @Test
    public void logWriterReadsTheKeyFiles() throws Exception {
        File dir = folder.newFolder("def");
        String saved = LogWriter.keyDir;
        LogWriter.keyDir = dir.getPath() + "/";
        try {
            write(new File(dir, "private_key.pem"), "-----BEGIN PRIVATE KEY-----\nMIIBVQ==\n-----END PRIVATE KEY-----\n");
            write(new File(dir, "aestext.txt"), "0123456789abcdef");
            assertEquals("-----BEGIN PRIVATE KEY-----\nMIIBVQ==\n-----END PRIVATE KEY-----\n", LogWriter.readPrivateKey());
            assertEquals("0123456789abcdef", LogWriter.readAesText());
        } finally {
            LogWriter.keyDir = saved;
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
