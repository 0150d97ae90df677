/*
 * Holds one set of input values as a mutable record of public fields: mostly Strings, plus
 * curr_trxtype as an int and goods_detail as a Gson JsonArray. Each field has a getter and a
 * setter that read or write it directly, with no validation or conversion. Field names mix
 * lower-case and capitalised forms, and setters for the capitalised ones assign without this.
 * because their parameters differ only in case. No call order is required; String fields left
 * unset stay null, while curr_trxtype starts at 0.
 */
package com.tallatix.vposzmc.trans;

import com.google.gson.JsonArray;

import java.io.Serializable;

/**
 * Because no serialVersionUID is declared, one is computed from the class structure, so changing
 * the fields breaks reading back instances serialized before the change.
 */
public class MIS_IN_DATA implements Serializable {

    /**
     * trans_type is kept as text and curr_trxtype as a number; they are stored separately, and
     * nothing here keeps one in step with the other.
     */
    public String trans_type;
    /**
     * The only primitive field, so its default is 0 rather than null, and a reader cannot tell
     * "unset" from an explicit 0.
     */
    public int curr_trxtype;
    public String trxname;
    public String mis_posno;
    public String mis_operno;
    public String mis_ticketno;
    public String QRTrans_CardNo;
    public String QRTrans_OrderNo;
    public String QRTrans_QrNo;
    public String QRTrans_Remark;
    public String trans_date;
    public String trans_referno;
    public String trans_authno;
    /**
     * The amount is stored as text, unparsed, so any formatting or range rules are enforced
     * elsewhere or not at all.
     */
    public String trans_amount;
    public String trans_termno;
    public String installment_num;
    public String card_sector;
    public String card_keya;
    public String card_block;
    public String Tag_620;
    /**
     * start_date and end_date are independent strings; nothing checks that one comes before the
     * other or that either is a valid date.
     */
    public String start_date;
    public String end_date;

    /**
     * Capitalised field; its setter assigns it directly, and this works only because the parameter
     * name sure_Traceno differs in case.
     */
    public String Sure_Traceno;
    public String reject_no;
    public String qr_code;
    public String bar_code;
    /**
     * Holds the caller's JsonArray by reference, and the getter returns that same object.
     */
    public JsonArray goods_detail;
    public String Trans_PrintData;
    public String Trans_Orgcardno;
    public String Trans_Orgcardexp;
    /**
     * print_data_len is not derived from print_data: storing print_data "ABC" leaves
     * print_data_len at its old value or null, not "3".
     */
    public String print_data_len;
    public String print_data;

    public String getTrans_type() {
        return trans_type;
    }

    public String getTrxname() {
        return trxname;
    }

    public String getMis_posno() {
        return mis_posno;
    }

    public String getMis_operno() {
        return mis_operno;
    }

    public String getMis_ticketno() {
        return mis_ticketno;
    }

    public String getTrans_date() {
        return trans_date;
    }

    public String getTrans_referno() {
        return trans_referno;
    }

    public String getTrans_authno() {
        return trans_authno;
    }

    public String getTrans_amount() {
        return trans_amount;
    }

    public String getInstallment_num() {
        return installment_num;
    }

    public String getCard_sector() {
        return card_sector;
    }

    public String getCard_keya() {
        return card_keya;
    }

    public String getCard_block() {
        return card_block;
    }

    public String getTag_620() {
        return Tag_620;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getSure_Traceno() {
        return Sure_Traceno;
    }

    public String getReject_no() {
        return reject_no;
    }

    public String getBar_code() {
        return bar_code;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getTrans_Orgcardno() {
        return Trans_Orgcardno;
    }

    public String getTrans_Orgcardexp() {
        return Trans_Orgcardexp;
    }

    public JsonArray getGoods_detail() {
        return goods_detail;
    }

    public String getTrans_PrintData() {
        return Trans_PrintData;
    }

    public String getPrint_data_len() {
        return print_data_len;
    }

    public String getPrint_data() {
        return print_data;
    }

    /**
     * Returns 0 when setCurr_trxtype was never called.
     */
    public int getCurr_trxtype() {
        return curr_trxtype;
    }

    public String getTrans_termno() {
        return trans_termno;
    }

    public String getQRTrans_CardNo() {
        return QRTrans_CardNo;
    }

    public String getQRTrans_OrderNo() {
        return QRTrans_OrderNo;
    }

    public String getQRTrans_QrNo() {
        return QRTrans_QrNo;
    }

    public String getQRTrans_Remark() {
        return QRTrans_Remark;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    public void setTrxname(String trxname) {
        this.trxname = trxname;
    }

    public void setMis_posno(String mis_posno) {
        this.mis_posno = mis_posno;
    }

    public void setMis_operno(String mis_operno) {
        this.mis_operno = mis_operno;
    }

    public void setMis_ticketno(String mis_ticketno) {
        this.mis_ticketno = mis_ticketno;
    }

    public void setTrans_date(String trans_date) {
        this.trans_date = trans_date;
    }

    public void setTrans_referno(String trans_referno) {
        this.trans_referno = trans_referno;
    }

    public void setTrans_authno(String trans_authno) {
        this.trans_authno = trans_authno;
    }

    public void setTrans_amount(String trans_amount) {
        this.trans_amount = trans_amount;
    }

    public void setInstallment_num(String installment_num) {
        this.installment_num = installment_num;
    }

    public void setCard_sector(String card_sector) {
        this.card_sector = card_sector;
    }

    public void setCard_keya(String card_keya) {
        this.card_keya = card_keya;
    }

    public void setCard_block(String card_block) {
        this.card_block = card_block;
    }

    /**
     * The parameter tag_620 differs from the field Tag_620 only in case, so the bare assignment
     * targets the field; if the parameter took the field's exact name, this line would assign the
     * parameter to itself and leave the field unchanged.
     */
    public void setTag_620(String tag_620) {
        Tag_620 = tag_620;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public void setSure_Traceno(String sure_Traceno) {
        Sure_Traceno = sure_Traceno;
    }

    public void setReject_no(String reject_no) {
        this.reject_no = reject_no;
    }

    public void setBar_code(String bar_code) {
        this.bar_code = bar_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public void setTrans_Orgcardno(String trans_Orgcardno) {
        Trans_Orgcardno = trans_Orgcardno;
    }

    public void setTrans_Orgcardexp(String trans_Orgcardexp) {
        Trans_Orgcardexp = trans_Orgcardexp;
    }

    public void setGoods_detail(JsonArray goods_detail) {
        this.goods_detail = goods_detail;
    }

    public void setTrans_PrintData(String trans_PrintData) {
        Trans_PrintData = trans_PrintData;
    }

    /**
     * Sets only the length text and does not look at print_data or Trans_PrintData.
     */
    public void setPrint_data_len(String print_data_len) {
        this.print_data_len = print_data_len;
    }

    public void setPrint_data(String print_data) {
        this.print_data = print_data;
    }

    /**
     * Accepts any int, including negatives, since no range is checked here.
     */
    public void setCurr_trxtype(int curr_trxtype) {
        this.curr_trxtype = curr_trxtype;
    }

    public void setTrans_termno(String trans_termno) {
        this.trans_termno = trans_termno;
    }

    /**
     * Like the other capitalised setters, this writes the field without this. and relies on the
     * lower-case parameter name so that the field is not shadowed.
     */
    public void setQRTrans_CardNo(String qrTrans_CardNo) {
        QRTrans_CardNo = qrTrans_CardNo;
    }

    public void setQRTrans_OrderNo(String qrTrans_OrderNo) {
        QRTrans_OrderNo = qrTrans_OrderNo;
    }

    public void setQRTrans_QrNo(String qrTrans_QrNo) {
        QRTrans_QrNo = qrTrans_QrNo;
    }

    public void setQRTrans_Remark(String qrTrans_Remark) {
        QRTrans_Remark = qrTrans_Remark;
    }

}
