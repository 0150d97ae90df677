/*
 * Reads and writes payment order rows in the SQLite table trans through a TransactionDbHelper.
 * Every method takes a database from the helper, runs one statement, and closes the cursor and
 * then the database before returning. Most reads keep only rows with transstatus 2. The list
 * queries divide the stored amount by 100 into a decimal string, while the single-row lookups copy
 * it unchanged. Records are found by date range, by the last 15 characters of bankorderno, or by
 * exact bank order, type, date and time.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地订单记录操作帮助类
 */
public class LocalOrderStore {
    /**
     * The store's only state. Each method obtains its database from this helper and closes it
     * again.
     */
    public TransactionDbHelper dbHelper; // SQLite帮助类

    public LocalOrderStore(Context context) {
        // Uses the database file dbtrans.db at schema version 3 with no custom cursor factory.
        dbHelper = new TransactionDbHelper(context, "dbtrans.db", null, 3);
    }

    /**
     * 删除指定日期前的订单记录
     *
     * @param day 截止日期
     */
    public void deleteBefore(String day) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The comparison is <=, so rows dated on day itself are removed as well. The date is bound
        // as a parameter.
        db.execSQL("delete from trans where transdate<=? ", new String[]{day});
        db.close();
    }

    /**
     * 查询交易是否存在
     *
     * @param record 交易记录
     * @return true表示存在，false表示不存在
     */
    public boolean existsPayment(OrderRecord record) {
        boolean exist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The transaction type is fixed to a single literal, so only rows of that type with the
        // record's bank order number and date count. transstatus is not checked.
        Cursor cursor = db.rawQuery("select * from trans where bankorderno=? and transtype=? and transdate=?", new String[]{record.getBankOrderNo(), "二维码消费", record.getTransDate()});
        // Only whether a first row exists matters, so duplicate rows give the same answer.
        if (cursor.moveToFirst()) {
            exist = true;
        }
        cursor.close();
        db.close();
        return exist;
    }

    /**
     * 查询日期范围内的成功订单
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 订单列表
     */
    public List<OrderRecord> queryByDateRange(String startDate, String endDate) {
        List<OrderRecord> lists = new ArrayList<OrderRecord>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // BETWEEN includes both end dates. Status must be 2, the five transaction types listed in
        // the query are left out, and rows come back in transtime order.
        Cursor cursor = db.rawQuery("select *" + " from trans where transdate between ? and ? and transstatus=2 and transtype not in('签到','重打印','结算','刷卡','输密码') order by transtime ", new String[]{startDate, endDate});
        while (cursor.moveToNext()) {
            OrderRecord record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            String storedAmount = cursor.getString(cursor.getColumnIndex("amount"));
            // The amount is divided by 100 exactly: "1250" becomes "12.5" and "100" becomes "1",
            // because BigDecimal keeps the smallest exact scale. A null column gives "0.00", and
            // non-numeric text throws NumberFormatException.
            String amount = storedAmount != null ? new BigDecimal(storedAmount).divide(new BigDecimal("100")).toString() : "0.00";
            record.setAmount(amount);
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setTransRrn(cursor.getString(cursor.getColumnIndex("transrrn")));
            record.setRealAmount(cursor.getString(cursor.getColumnIndex("real_amount")));
            record.setDisAmount(cursor.getString(cursor.getColumnIndex("dis_amount")));
            // isapi is read as an int, unlike the text columns around it.
            record.setIsApi(cursor.getInt(cursor.getColumnIndex("isapi")));
            record.setMerNo(cursor.getString(cursor.getColumnIndex("merno")));
            record.setTerNo(cursor.getString(cursor.getColumnIndex("terno")));

            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));

            lists.add(record);
        }

        cursor.close();
        db.close();
        return lists;
    }

    /**
     * 查询isapi=1且transstatus为0、1、3、4的订单
     */
    public List<OrderRecord> queryPendingApi() {
        List<OrderRecord> lists = new ArrayList<OrderRecord>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The window runs from DateUtil.getPastDate(1) to DateUtil.getDate(), and both ends are
        // included because the query uses BETWEEN.
        String endDate = DateUtil.getDate();
        String startDate = DateUtil.getPastDate(1);

        // Picks rows with isapi=1 whose status is 0, 1, 3 or 4, so status 2 is left out. They must
        // fall between the two DateUtil dates and come back sorted by date. Each record is filled
        // with fewer fields than queryByDateRange fills.
        Cursor cursor = db.rawQuery("select *" + " from trans where transdate between'" + startDate + "' and '" + endDate + "' and transstatus in(0,1,3,4) and isapi=1" + " order by transdate ", null);
        while (cursor.moveToNext()) {
            OrderRecord record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            String storedAmount = cursor.getString(cursor.getColumnIndex("amount"));
            // Same conversion as in queryByDateRange: "1250" becomes "12.5", and null becomes
            // "0.00".
            String amount = storedAmount != null ? new BigDecimal(storedAmount).divide(new BigDecimal("100")).toString() : "0.00";
            record.setAmount(amount);
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            // Status is copied here because four different values can match, whereas
            // queryByDateRange leaves it unset.
            record.setTransStatus(cursor.getInt(cursor.getColumnIndex("transstatus")));

            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));

            lists.add(record);
        }
        cursor.close();
        db.close();
        return lists;
    }

    /**
     * 按交易类型汇总
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 汇总列表
     */
    public List<OrderRecord> summarizeByType(String startDate, String endDate) {
        List<OrderRecord> lists = new ArrayList<OrderRecord>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are grouped by the pair (transtype, transchannel), so one type paid through two
        // channels yields two records. The date, status and type filters match queryByDateRange.
        Cursor cursor = db.rawQuery("select transtype,count(*) nums,sum(amount) amounts, transchannel" + " from trans where transdate between ? and ? and transstatus=2 and transtype not in('签到','重打印','结算','刷卡','输密码') group by transtype,transchannel ", new String[]{startDate, endDate});
        while (cursor.moveToNext()) {
            OrderRecord record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            // The group's row count is carried as text in the cardNo field, and the group total
            // goes into amount.
            record.setCardNo(cursor.getString(cursor.getColumnIndex("nums")));
            String storedAmount = cursor.getString(cursor.getColumnIndex("amounts"));
            // A group total of 1250 becomes "12.5". A group whose amounts are all null sums to
            // null and gives "0.00".
            String amount = storedAmount != null ? new BigDecimal(storedAmount).divide(new BigDecimal("100")).toString() : "0.00";
            record.setAmount(amount);
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            lists.add(record);
        }

        cursor.close();
        db.close();
        return lists;
    }

    /**
     * 按日期和后缀查询
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param suffix    订单号后缀
     * @return 订单列表
     */
    public List<OrderRecord> queryByDateAndSuffix(String startDate, String endDate, String suffix) {
        List<OrderRecord> lists = new ArrayList<OrderRecord>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select *"
                + " from trans where transdate between ? and ? and transstatus=2 and SUBSTR(bankorderno, -15)=?"
                + " order by transtime ";
        Cursor cursor = db.rawQuery(sql, new String[]{startDate, endDate, suffix});

        while (cursor.moveToNext()) {
            OrderRecord record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            String storedAmount = cursor.getString(cursor.getColumnIndex("amount"));
            String amount = storedAmount != null ? new BigDecimal(storedAmount).divide(new BigDecimal("100")).toString() : "0.00";

            record.setAmount(amount);
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));

            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));
            // The record gets isapi but no status, real or discount amounts.
            record.setIsApi(cursor.getInt(cursor.getColumnIndex("isapi")));

            lists.add(record);
        }

        cursor.close();
        db.close();
        return lists;
    }

    /**
     * 根据后缀和日期来查询
     *
     * @param suffix 订单号后缀
     * @param day    交易日期
     */
    public OrderRecord findBySuffixAndDate(String suffix, String day) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Descending transtime puts the latest matching row first, and only that row is read. The
        // method returns null when nothing matches.
        String sql = "select * from trans where SUBSTR(bankorderno, -15)=? and transstatus=2 and transdate=? order by transtime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{suffix, day});
        OrderRecord record = null;

        if (cursor.moveToFirst()) {
            record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            // The amount is copied as stored, without the division by 100 done in the list
            // queries.
            record.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setMisTickNo(cursor.getString(cursor.getColumnIndex("mis_tickno")));
            record.setOperNo(cursor.getString(cursor.getColumnIndex("operno")));
            record.setPosNo(cursor.getString(cursor.getColumnIndex("posno")));
            record.setRealAmount(cursor.getString(cursor.getColumnIndex("real_amount")));
            record.setDisAmount(cursor.getString(cursor.getColumnIndex("dis_amount")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));
        }

        cursor.close();
        db.close();
        return record;
    }


    /**
     * 根据银行订单号、交易类型、日期和时间来查询
     *
     * @param bankOrderNo 银行订单号
     * @param transType   交易类型
     * @param day         交易日期
     * @param time        交易时间
     */
    public OrderRecord findByBankOrderAndTime(String bankOrderNo, String transType, String day, String time) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // All four values must match exactly, along with status 2. Only the first row is read, and
        // null means no match.
        String sql = "select * from trans where bankorderno=? and transtype=? and transstatus=2 and transdate=? and transtime=? order by transtime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{bankOrderNo, transType, day, time});
        OrderRecord record = null;

        if (cursor.moveToFirst()) {
            record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            record.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setMisTickNo(cursor.getString(cursor.getColumnIndex("mis_tickno")));
            record.setOperNo(cursor.getString(cursor.getColumnIndex("operno")));
            record.setPosNo(cursor.getString(cursor.getColumnIndex("posno")));
            record.setRealAmount(cursor.getString(cursor.getColumnIndex("real_amount")));
            record.setDisAmount(cursor.getString(cursor.getColumnIndex("dis_amount")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));
        }

        cursor.close();
        db.close();
        return record;
    }

    /**
     * 根据日期查询上一笔交易
     *
     * @param day 交易日期
     */
    public OrderRecord findLastByDate(String day) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The exclusion list has six types, one more than the range queries exclude. Descending
        // transtime makes the first row the day's latest remaining status-2 transaction.
        String sql = "select * from trans where transstatus=2 and transdate=? and transtype not in('签到','查余额','结算','重打印','刷卡','输密码') order by transtime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{day});
        OrderRecord record = null;

        if (cursor.moveToFirst()) {
            record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            record.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setMisTickNo(cursor.getString(cursor.getColumnIndex("mis_tickno")));
            record.setOperNo(cursor.getString(cursor.getColumnIndex("operno")));
            record.setPosNo(cursor.getString(cursor.getColumnIndex("posno")));
            record.setRealAmount(cursor.getString(cursor.getColumnIndex("real_amount")));
            record.setDisAmount(cursor.getString(cursor.getColumnIndex("dis_amount")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setIsApi(cursor.getInt(cursor.getColumnIndex("isapi")));
            // Both isapi and transstatus are copied, unlike the other single-row lookups.
            record.setTransStatus(cursor.getInt(cursor.getColumnIndex("transstatus")));
            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));
        }

        cursor.close();
        db.close();
        return record;
    }

    /**
     * 根据后缀来查询
     *
     * @param suffix 订单号后缀
     */
    public boolean existsBySuffix(String suffix) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Unlike the other suffix lookups, this one has no date filter, so a match on any day
        // counts.
        String sql = "select * from trans where SUBSTR(bankorderno, -15)=? and transstatus=2 order by transtime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{suffix});
        OrderRecord record = null;

        if (cursor.moveToFirst()) {
            record = new OrderRecord();
            record.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
            record.setCardNo(cursor.getString(cursor.getColumnIndex("cardno")));
            record.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
            record.setOrderNo(cursor.getString(cursor.getColumnIndex("orderno")));
            record.setTransDate(cursor.getString(cursor.getColumnIndex("transdate")));
            record.setTransTime(cursor.getString(cursor.getColumnIndex("transtime")));
            record.setTransChannel(cursor.getString(cursor.getColumnIndex("transchannel")));
            record.setMisTickNo(cursor.getString(cursor.getColumnIndex("mis_tickno")));
            record.setOperNo(cursor.getString(cursor.getColumnIndex("operno")));
            record.setPosNo(cursor.getString(cursor.getColumnIndex("posno")));
            record.setRealAmount(cursor.getString(cursor.getColumnIndex("real_amount")));
            record.setDisAmount(cursor.getString(cursor.getColumnIndex("dis_amount")));
            record.setBankOrderNo(cursor.getString(cursor.getColumnIndex("bankorderno")));
            record.setPrintData(cursor.getString(cursor.getColumnIndex("printdata")));
        }

        cursor.close();
        db.close();
        // The result is true exactly when the cursor had a first row; the filled record is not
        // returned.
        return record != null;
    }

    /**
     * 插入订单
     */
    public void insert(OrderRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The twenty column names and twenty placeholders pair up by position with the array
        // below, so an added column needs its value at the same index. The amount is stored
        // exactly as the record holds it.
        db.execSQL("insert into trans (transtype,cardno,amount,orderno,operno,posno,mis_tickno,transstatus,transdate,transtime,bankorderno,transchannel" +
                        ",real_amount,dis_amount,transrrn" +
                        ",isapi,merno,terno,printdata,rejectno) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?)",
                new Object[]{record.getTransType(), record.getCardNo(), record.getAmount(), record.getOrderNo(), record.getOperNo(), record.getPosNo(), record.getMisTickNo(), record.getTransStatus(), record.getTransDate(), record.getTransTime(), record.getBankOrderNo(), record.getTransChannel()
                        , record.getRealAmount(), record.getDisAmount(), record.getTransRrn()
                        , record.getIsApi(), record.getMerNo(), record.getTerNo(), record.getPrintData(), record.getRejectNo()});

        db.close();
    }

    /**
     * 更新订单
     */
    public void update(OrderRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every row whose orderno equals the record's gets these ten columns overwritten. Columns
        // not listed, such as amount, transtype and isapi, keep their stored values. No row
        // changes if the order number is absent.
        db.execSQL("update trans set cardno=?,transdate=?,transtime=?,bankorderno=?,transstatus=?,transchannel=?,real_amount=?,dis_amount=?,transrrn=?" +
                        ", merno=? where orderno=?",
                new Object[]{record.getCardNo(), record.getTransDate(), record.getTransTime(), record.getBankOrderNo(), record.getTransStatus(), record.getTransChannel(), record.getRealAmount(), record.getDisAmount(), record.getTransRrn(), record.getMerNo(), record.getOrderNo()});
        db.close();
    }
}
