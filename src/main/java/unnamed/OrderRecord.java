/*
 * Plain holder for one trans row: each column has a public field with a getter and a setter that
 * only read or write it, with no check or conversion, so null or any text is kept as given. Most
 * columns are text, even the amounts and channel codes; only transStatus and isApi are int, and
 * they read 0 until set.
 */
package unnamed;

/**
 * One row of table trans (TransactionDbHelper), as LocalOrderStore reads and writes it.
 */
public class OrderRecord {
    /** transtype: trade name, e.g. 消费, 二维码消费 */
    public String transType;
    /** cardno (summarizeByType: the row count of the group) */
    public String cardNo;
    /** amount in fen (the list queries return yuan) */
    public String amount;
    /** orderno: merchant order no. */
    public String orderNo;
    /** operno: cashier */
    public String operNo;
    /** posno: counter */
    public String posNo;
    /** mis_tickno: ticket no. */
    public String misTickNo;
    /** transstatus: AppConfig.STATUS_* */
    public int transStatus;
    /** transdate: yyyyMMdd */
    public String transDate;
    /** transtime: HHmmss */
    public String transTime;
    /** bankorderno */
    public String bankOrderNo;
    /** transchannel: 91 WeChat, 92 Alipay, 93 UnionPay QR, 94 e-CNY, 99 ICBC QR */
    public String transChannel;
    /** real_amount */
    public String realAmount;
    /** dis_amount */
    public String disAmount;
    /** transrrn: reference no. */
    public String transRrn;
    /** isapi: 1 for a trade through the payment gateway */
    public int isApi;
    /** merno */
    public String merNo;
    /** terno */
    public String terNo;
    /** printdata: "|"-separated merchant receipt lines */
    public String printData;
    /** rejectno */
    public String rejectNo;

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    /**
     * After summarizeByType this is the group's row count, so it may hold a number such as "3"
     * instead of a card number.
     */
    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * The unit depends on which query filled the record, so convert only after knowing the source:
     * "1000" is ten yuan as fen but a thousand yuan from a list query.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOperNo() {
        return operNo;
    }

    public void setOperNo(String operNo) {
        this.operNo = operNo;
    }

    public String getPosNo() {
        return posNo;
    }

    public void setPosNo(String posNo) {
        this.posNo = posNo;
    }

    public String getMisTickNo() {
        return misTickNo;
    }

    public void setMisTickNo(String misTickNo) {
        this.misTickNo = misTickNo;
    }

    public int getTransStatus() {
        return transStatus;
    }

    public void setTransStatus(int transStatus) {
        this.transStatus = transStatus;
    }

    public String getTransDate() {
        return transDate;
    }

    /**
     * Takes yyyyMMdd text, as DateUtil.getDate writes it; being fixed-width digits, such dates
     * sort correctly as plain strings.
     */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    /**
     * Takes HHmmss text, the format DateUtil.getTradeTime gives, so "093005" is 09:30:05.
     */
    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getBankOrderNo() {
        return bankOrderNo;
    }

    public void setBankOrderNo(String bankOrderNo) {
        this.bankOrderNo = bankOrderNo;
    }

    public String getTransChannel() {
        return transChannel;
    }

    /**
     * Codes are kept as text, so compare with "91", not 91.
     */
    public void setTransChannel(String transChannel) {
        this.transChannel = transChannel;
    }

    public String getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(String realAmount) {
        this.realAmount = realAmount;
    }

    public String getDisAmount() {
        return disAmount;
    }

    public void setDisAmount(String disAmount) {
        this.disAmount = disAmount;
    }

    public String getTransRrn() {
        return transRrn;
    }

    public void setTransRrn(String transRrn) {
        this.transRrn = transRrn;
    }

    public int getIsApi() {
        return isApi;
    }

    /**
     * Only 1 marks a gateway trade; a record never given this value reads 0.
     */
    public void setIsApi(int isApi) {
        this.isApi = isApi;
    }

    public String getMerNo() {
        return merNo;
    }

    public void setMerNo(String merNo) {
        this.merNo = merNo;
    }

    public String getTerNo() {
        return terNo;
    }

    public void setTerNo(String terNo) {
        this.terNo = terNo;
    }

    /**
     * Split with split("\\|"), since split takes a regular expression and a bare "|" would split
     * between every character; "a|b" gives "a" and "b".
     */
    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public String getRejectNo() {
        return rejectNo;
    }

    public void setRejectNo(String rejectNo) {
        this.rejectNo = rejectNo;
    }
}
