/*
 * Carries one set of result values as a mutable record of public fields, all Strings except
 * promotion_detail, which is a Gson JsonArray. Each field has a getter and a setter that pass the
 * value straight through, so filling it through the fields or through the accessors gives the same
 * state. No method reads more than one field, so totals, statuses and messages are not checked
 * against one another here. Fields that are never set remain null.
 */
package com.tallatix.vposzmc.trans;

import com.google.gson.JsonArray;

import java.io.Serializable;

/**
 * As with any Serializable class lacking a declared serialVersionUID, the stream identifier is
 * computed from the fields, so editing this field list changes it and makes older serialized
 * instances unreadable.
 */
public class ICBC_OUT_DATA implements Serializable {

    /**
     * return_code and return_msg are plain text; no method here tests the code or maps it to an
     * outcome, so callers decide what counts as success.
     */
    public String return_code;
    public String return_msg;
    /**
     * reject_amt and real_reject_amt are separate fields, each set on its own; no method copies
     * one into the other or checks that they agree.
     */
    public String reject_amt;
    public String total_amt;
    public String cust_id;
    public String msg_id;
    public String out_trade_no;
    public String tp_order_id;
    public String order_id;
    public String real_reject_amt;
    public String trace_no;
    public String channel;
    public String sub_open_id;
    public String buyer_logon_id;
    public String card_no;
    public String qrcode;
    /**
     * pay_status is an unparsed String, so any list of allowed status values is kept outside this
     * class.
     */
    public String pay_status;
    public String bank_name;
    public String pay_time;
    public String tp_cust_id;
    public String trx_ser_no;
    public String reject_no;
    /**
     * The discount amounts are independent strings: storing bank_disc_amt "1.00" and mer_disc_amt
     * "2.00" leaves total_disc_amt as null or whatever its own setter was given, not "3.00".
     */
    public String coupon_amt;
    public String ecoupon_amt;
    public String point_amt;
    public String bank_disc_amt;
    public String mer_disc_amt;
    public String total_disc_amt;
    /**
     * payment_amt is not derived either: with total_amt "10.00" and total_disc_amt "3.00", it
     * still holds only its own set value, not "7.00".
     */
    public String payment_amt;
    public String bank_type;
    /**
     * Each reject-side amount is stored apart from the matching payment-side amount above, and no
     * method relates the two.
     */
    public String reject_ecoupon;
    public String reject_point;
    public String reject_bank_disc_amt;
    public String reject_mer_disc_amt;
    public String reject_total_disc_amt;
    public String attach;
    /**
     * Holds the caller's JsonArray by reference, so it is shared with the caller and not copied.
     */
    public JsonArray promotion_detail;

    /**
     * Getters return the field unchanged; a field that was never set comes back as null, not as an
     * empty string.
     */
    public String getReturn_code() {
        return return_code;
    }

    public String getReturn_msg() {
        return return_msg;
    }

    public String getReject_amt() {
        return reject_amt;
    }

    public String getTotal_amt() {
        return total_amt;
    }

    public String getCust_id() {
        return cust_id;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getTp_order_id() {
        return tp_order_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getReal_reject_amt() {
        return real_reject_amt;
    }

    public String getTrace_no() {
        return trace_no;
    }

    public String getChannel() {
        return channel;
    }

    public String getSub_open_id() {
        return sub_open_id;
    }

    public String getBuyer_logon_id() {
        return buyer_logon_id;
    }

    public String getCard_no() {
        return card_no;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getPay_status() {
        return pay_status;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getPay_time() {
        return pay_time;
    }

    public String getTp_cust_id() {
        return tp_cust_id;
    }

    public String getTrx_ser_no() {
        return trx_ser_no;
    }

    public String getReject_no() {
        return reject_no;
    }

    public String getCoupon_amt() {
        return coupon_amt;
    }

    public String getEcoupon_amt() {
        return ecoupon_amt;
    }

    public String getPoint_amt() {
        return point_amt;
    }

    public String getBank_disc_amt() {
        return bank_disc_amt;
    }

    public String getMer_disc_amt() {
        return mer_disc_amt;
    }

    public String getTotal_disc_amt() {
        return total_disc_amt;
    }

    public String getPayment_amt() {
        return payment_amt;
    }

    public String getBank_type() {
        return bank_type;
    }

    public String getReject_ecoupon() {
        return reject_ecoupon;
    }

    public String getReject_point() {
        return reject_point;
    }

    public String getReject_bank_disc_amt() {
        return reject_bank_disc_amt;
    }

    public String getReject_mer_disc_amt() {
        return reject_mer_disc_amt;
    }

    public String getReject_total_disc_amt() {
        return reject_total_disc_amt;
    }

    public String getAttach() {
        return attach;
    }

    /**
     * Returns the live array, so changing the result changes this object's promotion_detail.
     */
    public JsonArray getPromotion_detail() {
        return promotion_detail;
    }

    /**
     * Setters store the argument as given, null included, and return void; each call replaces the
     * previous value.
     */
    public void setReturn_code(String return_code) {
        this.return_code = return_code;
    }

    public void setReturn_msg(String return_msg) {
        this.return_msg = return_msg;
    }

    public void setReject_amt(String reject_amt) {
        this.reject_amt = reject_amt;
    }

    public void setTotal_amt(String total_amt) {
        this.total_amt = total_amt;
    }

    public void setCust_id(String cust_id) {
        this.cust_id = cust_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public void setTp_order_id(String tp_order_id) {
        this.tp_order_id = tp_order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setReal_reject_amt(String real_reject_amt) {
        this.real_reject_amt = real_reject_amt;
    }

    public void setTrace_no(String trace_no) {
        this.trace_no = trace_no;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSub_open_id(String sub_open_id) {
        this.sub_open_id = sub_open_id;
    }

    public void setBuyer_logon_id(String buyer_logon_id) {
        this.buyer_logon_id = buyer_logon_id;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public void setPay_status(String pay_status) {
        this.pay_status = pay_status;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public void setTp_cust_id(String tp_cust_id) {
        this.tp_cust_id = tp_cust_id;
    }

    public void setTrx_ser_no(String trx_ser_no) {
        this.trx_ser_no = trx_ser_no;
    }

    public void setReject_no(String reject_no) {
        this.reject_no = reject_no;
    }

    public void setCoupon_amt(String coupon_amt) {
        this.coupon_amt = coupon_amt;
    }

    public void setEcoupon_amt(String ecoupon_amt) {
        this.ecoupon_amt = ecoupon_amt;
    }

    public void setPoint_amt(String point_amt) {
        this.point_amt = point_amt;
    }

    public void setBank_disc_amt(String bank_disc_amt) {
        this.bank_disc_amt = bank_disc_amt;
    }

    public void setMer_disc_amt(String mer_disc_amt) {
        this.mer_disc_amt = mer_disc_amt;
    }

    /**
     * Setting the total does not recompute or check it against bank_disc_amt, mer_disc_amt or the
     * other discount fields.
     */
    public void setTotal_disc_amt(String total_disc_amt) {
        this.total_disc_amt = total_disc_amt;
    }

    public void setPayment_amt(String payment_amt) {
        this.payment_amt = payment_amt;
    }

    public void setBank_type(String bank_type) {
        this.bank_type = bank_type;
    }

    public void setReject_ecoupon(String reject_ecoupon) {
        this.reject_ecoupon = reject_ecoupon;
    }

    public void setReject_point(String reject_point) {
        this.reject_point = reject_point;
    }

    public void setReject_bank_disc_amt(String reject_bank_disc_amt) {
        this.reject_bank_disc_amt = reject_bank_disc_amt;
    }

    public void setReject_mer_disc_amt(String reject_mer_disc_amt) {
        this.reject_mer_disc_amt = reject_mer_disc_amt;
    }

    public void setReject_total_disc_amt(String reject_total_disc_amt) {
        this.reject_total_disc_amt = reject_total_disc_amt;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    /**
     * Keeps the caller's reference, so later edits the caller makes to that array show up in this
     * object.
     */
    public void setPromotion_detail(JsonArray promotion_detail) {
        this.promotion_detail = promotion_detail;
    }

}
