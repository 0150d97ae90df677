/*
 * Holds one set of values as a plain mutable record: every field is a public String except
 * goods_detail, which is a Gson JsonArray. Each field has a getter and a setter that read or write
 * it directly, with no checks, conversion or defaults. Because the fields are public, code may use
 * either the fields or the accessors, and both reach the same state. Nothing requires any order of
 * calls, and a field that is never set stays null.
 */
package com.tallatix.vposzmc.trans;

import com.google.gson.JsonArray;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding,
 * removing or renaming a field changes it and stops instances serialized before the change from
 * being read back.
 */
public class ICBC_IN_DATA implements Serializable {

    /**
     * Each field starts as null, and no constructor or setter supplies a default, so readers must
     * allow null for anything the caller has not set.
     */
    public String oper_id;
    public String sp_flag;
    public String mer_id;
    public String cust_id;
    public String sub_app_id;
    public String app_id;
    public String reject_no;
    public String reject_amt;
    public String order_id;
    public String out_trade_no;
    /**
     * Amounts, dates and times are kept as text exactly as given; nothing here parses them, checks
     * their format or compares them, so a malformed number passes through unchanged.
     */
    public String order_amt;
    public String trade_date;
    public String trade_time;
    public String qr_code;
    public String timestamp;
    public String format;
    public String charset;
    public String encrypt_type;
    public String msg_id;
    public String store_code;
    public String tporder_create_ip;
    /**
     * The only field that is not a String; it holds the caller's JsonArray by reference.
     */
    public JsonArray goods_detail;
    public String attach;
    public String merattach;
    public String notify_url;
    public String notify_flag;
    public String pay_expire;
    public String sign_type;
    public String sign;
    public String biz_content;

    public String getOper_id() {
        return oper_id;
    }

    public String getSp_flag() {
        return sp_flag;
    }

    public String getMer_id() {
        return mer_id;
    }

    public String getCust_id() {
        return cust_id;
    }

    public String getSub_app_id() {
        return sub_app_id;
    }

    /**
     * The accessors for app_id are named getAppid and setAppid, so JavaBeans introspection reports
     * a property called appid, while anything that reads fields directly sees app_id.
     */
    public String getAppid() {
        return app_id;
    }

    public String getReject_no() {
        return reject_no;
    }

    public String getReject_amt() {
        return reject_amt;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getOrder_amt() {
        return order_amt;
    }

    public String getTrade_date() {
        return trade_date;
    }

    public String getTrade_time() {
        return trade_time;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getFormat() {
        return format;
    }

    public String getCharset() {
        return charset;
    }

    public String getEncrypt_type() {
        return encrypt_type;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public String getStore_code() {
        return store_code;
    }

    public String getTporder_create_ip() {
        return tporder_create_ip;
    }

    /**
     * Returns the stored array itself rather than a copy, so adding elements to the result or
     * removing them changes this object's goods_detail.
     */
    public JsonArray getGoods_detail() {
        return goods_detail;
    }

    public String getAttach() {
        return attach;
    }

    public String getMerattach() {
        return merattach;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getNotify_flag() {
        return notify_flag;
    }

    public String getPay_expire() {
        return pay_expire;
    }

    public String getSign_type() {
        return sign_type;
    }

    public String getSign() {
        return sign;
    }

    public String getBiz_content() {
        return biz_content;
    }

    /**
     * Setters assign the argument as given, null included, and return void, so calls cannot be
     * chained; a later call overwrites an earlier one.
     */
    public void setOper_id(String oper_id) {
        this.oper_id = oper_id;
    }

    public void setSp_flag(String sp_flag) {
        this.sp_flag = sp_flag;
    }

    public void setMer_id(String mer_id) {
        this.mer_id = mer_id;
    }

    public void setCust_id(String cust_id) {
        this.cust_id = cust_id;
    }

    public void setSub_app_id(String sub_app_id) {
        this.sub_app_id = sub_app_id;
    }

    public void setAppid(String app_id) {
        this.app_id = app_id;
    }

    public void setReject_no(String reject_no) {
        this.reject_no = reject_no;
    }

    public void setReject_amt(String reject_amt) {
        this.reject_amt = reject_amt;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public void setOrder_amt(String order_amt) {
        this.order_amt = order_amt;
    }

    public void setTrade_date(String trade_date) {
        this.trade_date = trade_date;
    }

    public void setTrade_time(String trade_time) {
        this.trade_time = trade_time;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setEncrypt_type(String encrypt_type) {
        this.encrypt_type = encrypt_type;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public void setStore_code(String store_code) {
        this.store_code = store_code;
    }

    public void setTporder_create_ip(String tporder_create_ip) {
        this.tporder_create_ip = tporder_create_ip;
    }

    /**
     * Keeps the caller's reference, so changes the caller later makes to that array appear here
     * too.
     */
    public void setGoods_detail(JsonArray goods_detail) {
        this.goods_detail = goods_detail;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setMerattach(String merattach) {
        this.merattach = merattach;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public void setNotify_flag(String notify_flag) {
        this.notify_flag = notify_flag;
    }

    public void setPay_expire(String pay_expire) {
        this.pay_expire = pay_expire;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * biz_content is stored apart from the other fields: setting it does not rebuild them and
     * setting them does not update it, so keeping it consistent with them is left to the caller.
     */
    public void setBiz_content(String biz_content) {
        this.biz_content = biz_content;
    }

}
