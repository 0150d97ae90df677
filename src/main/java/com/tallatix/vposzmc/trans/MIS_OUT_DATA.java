/*
 * Holds the outcome of one transaction as a flat record of strings, plus one Gson JsonArray for
 * promotion details, and can be passed through Java serialization. Every field is public and also
 * has a plain getter and setter, so direct writes and setter calls change the same state, and no
 * value is checked, converted or defaulted. Paired values, such as a data string and its length
 * field, are stored independently, and callers must keep them consistent. toString renders most
 * fields as one line of text.
 */
package com.tallatix.vposzmc.trans;

import com.google.gson.JsonArray;

import java.io.Serializable;

/**
 * Serializable with a JVM-computed version id, so adding, removing or retyping a field changes
 * that id, and instances stored or sent in the old shape then fail to deserialize.
 */
public class MIS_OUT_DATA implements Serializable {
    public String trans_type;		//交易类型
    public String rspcode;			//交易结果
    /**
     * Amounts are kept as text exactly as set, so any arithmetic or comparison needs the caller to
     * parse them first.
     */
    public String trans_amount;    //总金额
    /**
     * Stored separately from trans_amount, and nothing here derives one amount from the other or
     * the discount.
     */
    public String trans_settleamount;//交易金额
    public String trans_cardno;	//卡号
    public String trans_name;		//交易名称
    public String trans_referno;	//参考号
    public String trans_batchno;	//批次号
    public String trans_traceno;	//流水号
    public String trans_merchno;	//商户号
    public String trans_termno;	//终端号
    public String trans_date;		//日期
    public String trans_time;		//时间
    public String issuer;          //发卡行标识
    public String rspcode_txt;     //原交易信息
    public String track_2;         //二磁道
    public String track_3;         //三磁道

    /**
     * This length is set on its own and is never computed from scan_data, so the two can disagree
     * if only one is updated.
     */
    public String scan_data_len;   //二维码数据长度
    public String scan_data;       //二维码数据

    /**
     * Like scan_data_len, this length is kept apart from pin_block and is not recalculated when
     * pin_block changes.
     */
    public String pin_block_len;
    public String pin_block;

    public String trans_merchname; //商户名称
    public String Field54;         //金额信息
    public String Field59;         //附加金额信息
    public String Tag_6A;          //h5页面tag域

    public String m1_content0;
    public String m1_content1;

    public String trans_bankno;    //银行主键
    public String trans_orderno;   //交易订单单号
    public String trans_discountamount;    //优惠金额
    public String trans_channle;   //支付渠道
    public String card_type;
    public String Fhjb;
    /**
     * The only non-string field; it holds whatever Gson array reference it is given, and may be
     * null.
     */
    public JsonArray promotion_detail;

    /**
     * Each getter returns its field unchanged, so a field that was never set reads as null rather
     * than an empty string.
     */
    public String getCard_type() {
        return card_type;
    }

    public String getFhjb() {
        return Fhjb;
    }

    public String getField54() {
        return Field54;
    }

    public String getField59() {
        return Field59;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getM1_content0() {
        return m1_content0;
    }

    public String getM1_content1() {
        return m1_content1;
    }

    public String getPin_block() {
        return pin_block;
    }

    public String getPin_block_len() {
        return pin_block_len;
    }

    /**
     * Returns the same JsonArray instance that is stored, so changes a caller makes to it are seen
     * by this object too.
     */
    public JsonArray getPromotion_detail() {
        return promotion_detail;
    }

    public String getRspcode() {
        return rspcode;
    }

    public String getRspcode_txt() {
        return rspcode_txt;
    }

    public String getScan_data() {
        return scan_data;
    }

    public String getScan_data_len() {
        return scan_data_len;
    }

    public String getTag_6A() {
        return Tag_6A;
    }

    public String getTrack_2() {
        return track_2;
    }

    public String getTrack_3() {
        return track_3;
    }

    public String getTrans_amount() {
        return trans_amount;
    }

    public String getTrans_bankno() {
        return trans_bankno;
    }

    public String getTrans_batchno() {
        return trans_batchno;
    }

    public String getTrans_cardno() {
        return trans_cardno;
    }

    public String getTrans_channle() {
        return trans_channle;
    }

    public String getTrans_date() {
        return trans_date;
    }

    public String getTrans_discountamount() {
        return trans_discountamount;
    }

    public String getTrans_merchname() {
        return trans_merchname;
    }

    public String getTrans_merchno() {
        return trans_merchno;
    }

    public String getTrans_name() {
        return trans_name;
    }

    public String getTrans_orderno() {
        return trans_orderno;
    }

    public String getTrans_referno() {
        return trans_referno;
    }

    public String getTrans_settleamount() {
        return trans_settleamount;
    }

    public String getTrans_termno() {
        return trans_termno;
    }

    public String getTrans_time() {
        return trans_time;
    }

    public String getTrans_traceno() {
        return trans_traceno;
    }

    public String getTrans_type() {
        return trans_type;
    }

    /**
     * Setters assign without validation, so null, empty or malformed strings are accepted as is.
     */
    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    /**
     * The field name differs from the parameter only in case, which Java treats as distinct, so
     * the plain assignment targets the field; Field54, Field59 and Tag_6A follow the same pattern.
     */
    public void setFhjb(String fhjb) {
        Fhjb = fhjb;
    }

    public void setField54(String field54) {
        Field54 = field54;
    }

    public void setField59(String field59) {
        Field59 = field59;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setM1_content0(String m1_content0) {
        this.m1_content0 = m1_content0;
    }

    public void setM1_content1(String m1_content1) {
        this.m1_content1 = m1_content1;
    }

    /**
     * Setting the block leaves pin_block_len as it was, so set both when either changes.
     */
    public void setPin_block(String pin_block) {
        this.pin_block = pin_block;
    }

    public void setPin_block_len(String pin_block_len) {
        this.pin_block_len = pin_block_len;
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later edits through that reference
     * change this record.
     */
    public void setPromotion_detail(JsonArray promotion_detail) {
        this.promotion_detail = promotion_detail;
    }

    public void setRspcode(String rspcode) {
        this.rspcode = rspcode;
    }

    public void setRspcode_txt(String rspcode_txt) {
        this.rspcode_txt = rspcode_txt;
    }

    /**
     * Does not update scan_data_len, which must be set separately to match.
     */
    public void setScan_data(String scan_data) {
        this.scan_data = scan_data;
    }

    public void setScan_data_len(String scan_data_len) {
        this.scan_data_len = scan_data_len;
    }

    public void setTag_6A(String tag_6A) {
        Tag_6A = tag_6A;
    }

    public void setTrack_2(String track_2) {
        this.track_2 = track_2;
    }

    public void setTrack_3(String track_3) {
        this.track_3 = track_3;
    }

    /**
     * Any string is stored, so the amount's format depends entirely on whoever fills this record.
     */
    public void setTrans_amount(String trans_amount) {
        this.trans_amount = trans_amount;
    }

    public void setTrans_bankno(String trans_bankno) {
        this.trans_bankno = trans_bankno;
    }

    public void setTrans_batchno(String trans_batchno) {
        this.trans_batchno = trans_batchno;
    }

    public void setTrans_cardno(String trans_cardno) {
        this.trans_cardno = trans_cardno;
    }

    public void setTrans_channle(String trans_channle) {
        this.trans_channle = trans_channle;
    }

    public void setTrans_date(String trans_date) {
        this.trans_date = trans_date;
    }

    public void setTrans_discountamount(String trans_discountamount) {
        this.trans_discountamount = trans_discountamount;
    }

    public void setTrans_merchname(String trans_merchname) {
        this.trans_merchname = trans_merchname;
    }

    public void setTrans_merchno(String trans_merchno) {
        this.trans_merchno = trans_merchno;
    }

    public void setTrans_name(String trans_name) {
        this.trans_name = trans_name;
    }

    public void setTrans_orderno(String trans_orderno) {
        this.trans_orderno = trans_orderno;
    }

    public void setTrans_referno(String trans_referno) {
        this.trans_referno = trans_referno;
    }

    public void setTrans_settleamount(String trans_settleamount) {
        this.trans_settleamount = trans_settleamount;
    }

    public void setTrans_termno(String trans_termno) {
        this.trans_termno = trans_termno;
    }

    public void setTrans_time(String trans_time) {
        this.trans_time = trans_time;
    }

    public void setTrans_traceno(String trans_traceno) {
        this.trans_traceno = trans_traceno;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    /**
     * Builds the text from every field except card_type, Fhjb and promotion_detail, so those three
     * never appear in the output.
     */
    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and a null field prints as 'null', the same as
        // the literal string "null"; for example, trans_type "00" with rspcode unset gives
        // MIS_OUT_DATA{trans_type='00', rspcode='null', and so on.
        return "MIS_OUT_DATA{" +
                "trans_type='" + trans_type + '\'' +
                ", rspcode='" + rspcode + '\'' +
                ", trans_amount='" + trans_amount + '\'' +
                ", trans_settleamount='" + trans_settleamount + '\'' +
                ", trans_cardno='" + trans_cardno + '\'' +
                ", trans_name='" + trans_name + '\'' +
                ", trans_referno='" + trans_referno + '\'' +
                ", trans_batchno='" + trans_batchno + '\'' +
                ", trans_traceno='" + trans_traceno + '\'' +
                ", trans_merchno='" + trans_merchno + '\'' +
                ", trans_termno='" + trans_termno + '\'' +
                ", trans_date='" + trans_date + '\'' +
                ", trans_time='" + trans_time + '\'' +
                ", issuer='" + issuer + '\'' +
                ", rspcode_txt='" + rspcode_txt + '\'' +
                ", track_2='" + track_2 + '\'' +
                ", track_3='" + track_3 + '\'' +
                ", scan_data_len='" + scan_data_len + '\'' +
                ", scan_data='" + scan_data + '\'' +
                ", pin_block_len='" + pin_block_len + '\'' +
                ", pin_block='" + pin_block + '\'' +
                ", trans_merchname='" + trans_merchname + '\'' +
                ", Field54='" + Field54 + '\'' +
                ", Field59='" + Field59 + '\'' +
                ", Tag_6A='" + Tag_6A + '\'' +
                ", m1_content0='" + m1_content0 + '\'' +
                ", m1_content1='" + m1_content1 + '\'' +
                ", trans_bankno='" + trans_bankno + '\'' +
                ", trans_orderno='" + trans_orderno + '\'' +
                ", trans_discountamount='" + trans_discountamount + '\'' +
                ", trans_channle='" + trans_channle + '\'' +
                '}';
    }
}
