package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallatix.vposzmc.trans.MIS_OUT_DATA;
import com.tallatix.vposzmc.util.TransDTO;

import java.util.List;

import org.junit.Test;

public class ReceiptBuilderTest {

    static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the end still counts. split
        // takes a regex, so parts must hold no metacharacters.
        return text.split(part, -1).length - 1;
    }

    List<String> copies(int n) throws Exception {
        TransDTO cfg = new TransDTO();
        cfg.setPrintCount(n);
        cfg.setPrintType("4");
        cfg.setMerchantName("Shop");
        cfg.setTradeMsg("000111222333");
        MIS_OUT_DATA data = new MIS_OUT_DATA();
        // The amount is in fen: "1234" prints as 12.34. Channel "92" prints as 支付宝.
        data.setTrans_amount("1234");
        data.setTrans_channle("92");
        data.setTrans_date("20240105");
        data.setTrans_time("093015");
        data.setTrans_bankno("88880000111122223333");
        return new ReceiptBuilder().buildReceipts(cfg, data, "二维码消费");
    }

    @Test
    public void oneStringPerCopyAndOneForAllBankCopies() throws Exception {
        List<String> one = copies(1);
        assertEquals(1, one.size());
        String merchant = one.get(0);
        assertTrue(merchant, merchant.contains("商户存根\n商户名：Shop\n商户号：000111222333\n交易类型：二维码消费\n交易渠道：支付宝\n"));
        assertTrue(merchant, merchant.contains("时  间：2024-01-05 09:30:15\n") && merchant.contains("订单金额：(RMB)12.34\n"));

        List<String> two = copies(2);
        assertEquals(2, two.size());
        assertTrue(two.get(1).contains("持卡人存根"));

        List<String> four = copies(4);
        // Four copies give three strings: merchant, cardholder, and one string holding both bank
        // copies.
        assertEquals(3, four.size());
        assertEquals(2, count(four.get(2), "银行存根"));
        assertEquals(0, count(four.get(1), "银行存根"));
    }

    /** Bank-card slips from the terminal's reply, whose field 907 holds the card type before "908". */
    List<String> bankSlips(int n, String fields) throws Exception {
        TransDTO trans = new TransDTO();
        trans.setPrintCount(n);
        trans.setPrintType("4");
        trans.setTransType("01");
        trans.setCutPaperHex("");
        // Each field is "|", a three-digit tag and a value: 013 date, 012 time, 004 amount.
        return new ReceiptFormatter().buildReceipts(("|01320240105|012093015|004000000001234" + fields + "|").getBytes("GBK"), trans);
    }

    @Test
    public void bankSlipsCutTheCardTypeOnACharacterAndTakeShortOrBlankCardTypes() throws Exception {
        // The card type is shortened to whole GBK characters, never half of a two-byte one.
        assertTrue(bankSlips(1, "|9070工银借记卡 908消费").get(0).contains("卡类型：工银借记\n"));
        // A card type that is empty or a single byte prints blank instead of failing.
        assertTrue(bankSlips(1, "|907908查余额").get(0).contains("卡类型：\n"));
        assertTrue(bankSlips(2, "|9070908查余额").get(1).contains("卡类型：\n"));
        // A reply with no 907 field still yields one slip per copy.
        assertEquals(3, bankSlips(3, "|950 ").size());
    }
}
