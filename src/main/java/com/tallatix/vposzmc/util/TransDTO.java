/*
 * Carries one transaction's data as public fields with bean-style getters and setters, and turns a
 * subset of them into pipe-delimited text. buildHeader and buildBody each emit segments made of a
 * tag string from the static TAG_ constants, the field value and a "|". The segments come out in a
 * fixed order that does not depend on the order the fields were set. A field that fails
 * StringUtils.isNotEmpty is left out, as is retryCount or langFlag when not above 0, so callers
 * set fields before building. buildBody also rewrites amount in place, and several setters take an
 * argument and keep nothing.
 */
package com.tallatix.vposzmc.util;

import android.content.res.AssetManager;

import java.io.Serializable;

import unnamed.StringUtils;

public class TransDTO implements Serializable {

    /**
     * Tag texts written in front of values in the built segments. They are public, static and not
     * final, so any code can replace one, and every later build writes the replacement.
     */
    public static String TAG_TERMINAL_NO = "041";
    public static String TAG_TRANS_TIME = "012";
    public static String TAG_TRANS_DATE = "013";
    public static String TAG_CARD_TYPE = "907";
    public static String TAG_MERCHANT_ID = "001";
    public static String TAG_TRACE_NO = "902";
    public static String TAG_RESP_CODE = "039";
    public static String TAG_PHONE = "757";
    public static String TAG_RESP_TEXT = "999";
    public static String TAG_REF_NO = "037";
    public static String TAG_AMOUNT = "004";
    public static String TAG_SETTLE_FLAG = "005";
    public static String TAG_CARD_SEQ = "904";
    public static String TAG_ECASH_BALANCE = "702";
    public static String TAG_ICC_DATA = "055";
    public static String TAG_MERCHANT_NAME = "901";
    public static String TAG_REMARK = "906";
    public static String TAG_DEVICE_NO = "011";
    public static String TAG_CARD_NO = "002";
    public static String TAG_TRACK2 = "035";
    public static String TAG_TRACK3 = "036";
    public static String TAG_SETTLE = "930";
    public static String TAG_MERCHANT_NO = "042";
    public static String TAG_AUTH_CODE = "038";
    public static String TAG_TXN_TYPE = "800";
    public static String TAG_TXN_AMOUNT = "620";
    public static String TAG_FLAG = "915";

    /**
     * The second group of tags, some beginning with a letter. From this group buildBody writes
     * TAG_ORDER_NO, TAG_EXPIRY_DATE, TAG_PRINT_DATA, TAG_DEVICE_MODEL, TAG_RETRY_COUNT,
     * TAG_ISSUER, TAG_ACQUIRER, TAG_ROUTE_INFO and TAG_FIELD54.
     */
    public static String TAG_ORDER_NO = "059";
    public static String TAG_CARD_OR_WALLET_NO = "911";
    public static String TAG_BATCH_NO = "903";
    public static String TAG_EXPIRY_DATE = "014";
    public static String TAG_PRINT_DATA = "C02";
    public static String TAG_ORDER_ID = "C10";
    public static String TAG_QR_ORDER_NO = "C11";
    public static String TAG_MODE = "C01";
    public static String TAG_PIN_BLOCK = "052";
    public static String TAG_RESERVED = "950";
    public static String TAG_DEVICE_MODEL = "C22";
    public static String TAG_SETTLE_TOTALS = "990";
    public static String TAG_CHANNEL_CODE = "701";
    public static String TAG_RETRY_COUNT = "C23";
    public static String TAG_ISSUER = "C16";
    public static String TAG_ACQUIRER = "C17";
    public static String TAG_CLASS = "C18";
    public static String TAG_ROUTE_INFO = "C24";
    public static String TAG_SIGN_TYPE = "C20";
    public static String TAG_PIN_TYPE = "C25";
    public static String TAG_FIELD54 = "054";
    public static String TAG_EXT_FLAG = "954";

    /**
     * Amount as digit text. buildBody replaces it with its 12-character zero-padded form, so reads
     * after a build see the padded value.
     */
    public String amount;

    public String reqMessage;

    public String respMessage;

    public String merchantId;

    public String transType;

    public String routeCode;

    public String merchantName;

    public String cardNo;

    public String batchNo;

    /**
     * Assigned through the field itself; buildBody writes it under TAG_TRACK2.
     */
    public String refNo;

    public String traceNo;

    /**
     * Assigned through the field itself; buildBody writes it under TAG_TRACK3.
     */
    public String settleDate;

    public String stanNo;

    public String transCode;

    public String keyId;

    /**
     * Assigned through the field itself; buildBody writes it under TAG_TXN_TYPE, ahead of
     * cardHolderId, which uses the same tag.
     */
    public String authId;

    /**
     * Starts as empty text, like every field given "" here, so its getter returns "" rather than
     * null until it is set.
     */
    public String tradeMsg = "";

    public String orderId;

    public String cardType;

    public String tradeStatus = "";

    public String extraInfo;

    public boolean success = false;

    public String respCode;

    public boolean needConfirm = false;

    public boolean offline = false;

    public String operatorName = "";

    public String transTime;

    public String transDate;

    public String signData;

    public String transAmount = "";

    public String serialPrinterPort = "";

    public String posSerial = "";

    public String deviceSerial = "";

    public String balance = "";

    public String cardHolderName = "";

    public String printType;

    public String bankName = "";

    public String issueDate = "";

    public String mobileNo = "";

    public String signFlag;

    public String langCode;

    public String deviceModel;

    public String channelId = "";

    public String operatorId = "";

    public String cutPaperHex = "";

    public String transName = "";

    public String tradeSeq = "";

    public String settleStatus;

    public String ordersNo;

    public String reserveField = "";

    public String reserveField2 = "";

    public String reserveField3 = "";

    public String reserveField4 = "";

    public String reserveField5 = "";

    public String keyVersion;

    public String phoneNo;

    public String cardHolderId;

    public String cardAccount;

    public String issuerName;

    public String acquirerId;

    public String issuerCode;

    /**
     * Assigned through the field itself; buildBody writes it under TAG_AUTH_CODE, after stanNo,
     * which uses the same tag.
     */
    public String authMode;

    /**
     * setPacket stores the caller's array itself and getPacket returns it, so a change made
     * through either reference is seen through both.
     */
    public byte[] packet;

    public String cardNoMask;

    public int pageSize;

    public int printCount;

    public int pageIndex;

    public int pinRetry;

    public int flagIndex;

    public String pinInfo;

    public int cardSeq;

    public int termState;

    public String sessionKey;

    public String sessionRandom;

    public int langFlag;

    public int sequenceNo;

    public int batchSeq;

    public byte[] responseBytes;

    public AssetManager assetManager;

    public boolean flagOk;

    public int retryCount;

    /**
     * Kept apart from retryCount; buildBody reads only retryCount.
     */
    public int retryTimes = 0;
    /**
     * 收银员 (mis_operno)
     */
    public String cashier;
    /**
     * 商户号 setting merid (TransActivity; tradeMsg there is the save-and-print flag)
     */
    public String merId;
    /**
     * setting isPosversion: "0" keeps the original card expiry as given
     */
    public String posVersion;
    /**
     * 分期 periods for the device
     */
    public String installmentNum;
    /**
     * Trans_PrintData segments, each prefixed with its index and length, for the device
     */
    public String printData;
    /**
     * remark for the device
     */
    public String remark;
    public String cardSector;
    public String cardBlock;
    /**
     * M1 card sector, block and key A for the CA read
     */
    public String cardKeyA;

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public boolean isFlagOk() {
        return this.flagOk;
    }

    public void setFlagOk(boolean flagOk) {
        this.flagOk = flagOk;
    }

    public int getSequenceNo() {
        return this.sequenceNo;
    }

    public String getOrdersNo() {
        return this.ordersNo;
    }

    public String getPrintType() {
        return this.printType;
    }

    public String getTradeSeq() {
        return this.tradeSeq;
    }

    public int getBatchSeq() {
        return this.batchSeq;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * tkcxurl; like setUpdatePort, nothing keeps the value.
     */
    public void setRefundQueryUrl(String refundQueryUrl) {
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    /**
     * isshowwindow; like setUpdatePort, nothing keeps the value.
     */
    public void setShowWindow(boolean showWindow) {
    }

    public String getRespCode() {
        return this.respCode;
    }

    public String getTransDate() {
        return this.transDate;
    }

    public String getRouteCode() {
        return this.routeCode;
    }

    public void setTradeMsg(String tradeMsg) {
        this.tradeMsg = tradeMsg;
    }

    /**
     * Ignores its argument; no field changes.
     */
    public void setTransferUnused(String transfer) {
    }

    public String getTransTime() {
        return this.transTime;
    }

    /**
     * Returns the padded 12-character form once buildBody has run with a non-empty amount, and the
     * value as set before that.
     */
    public String getAmount() {
        return this.amount;
    }

    public void setTermState(int termState) {
        this.termState = termState;
    }

    public void setFlagIndex(int flagIndex) {
        this.flagIndex = flagIndex;
    }

    /**
     * updateport; nothing keeps the value.
     */
    public void setUpdatePort(String updatePort) {
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public int getRetryTimes() {
        return this.retryTimes;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public int getPrintCount() {
        return this.printCount;
    }

    public void setCardNoMask(String cardNoMask) {
        this.cardNoMask = cardNoMask;
    }

    public String getPosSerial() {
        return this.posSerial;
    }

    public String getTransAmount() {
        return this.transAmount;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Stores the given array itself, so a later change by the caller shows through
     * getResponseBytes.
     */
    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    public String getRespMessage() {
        return this.respMessage;
    }

    public int getFlagIndex() {
        return this.flagIndex;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getReserveField4() {
        return this.reserveField4;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public void setOrdersNo(String ordersNo) {
        this.ordersNo = ordersNo;
    }

    public String getIssueDate() {
        return this.issueDate;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setBatchSeq(int batchSeq) {
        this.batchSeq = batchSeq;
    }

    public String getSerialPrinterPort() {
        return this.serialPrinterPort;
    }

    public void setSerialPrinterPort(String serialPrinterPort) {
        this.serialPrinterPort = serialPrinterPort;
    }

    public void setReqMessage(String reqMessage) {
        this.reqMessage = reqMessage;
    }

    public String getTradeMsg() {
        return this.tradeMsg;
    }

    public String getReserveField2() {
        return this.reserveField2;
    }

    public void setReserveField2(String reserveField2) {
        this.reserveField2 = reserveField2;
    }

    /**
     * buildBody writes this under TAG_MERCHANT_ID, right after the amount and card number
     * segments.
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setPosSerial(String posSerial) {
        this.posSerial = posSerial;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public String getBatchNo() {
        return this.batchNo;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getTradeStatus() {
        return this.tradeStatus;
    }

    public void setCardSeq(int cardSeq) {
        this.cardSeq = cardSeq;
    }

    public byte[] getPacket() {
        return this.packet;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    /**
     * buildBody writes this only while langFlag is above 0, under TAG_PRINT_DATA.
     */
    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getChannelId() {
        return this.channelId;
    }

    /**
     * Read by buildBody only when transCode is "14", as the segment after the session key.
     */
    public void setSessionRandom(String sessionRandom) {
        this.sessionRandom = sessionRandom;
    }

    public String getLangCode() {
        return this.langCode;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public AssetManager getAssetManager() {
        return this.assetManager;
    }

    public String getSettleStatus() {
        return this.settleStatus;
    }

    public int getLangFlag() {
        return this.langFlag;
    }

    public String getReserveField5() {
        return this.reserveField5;
    }

    public void setReserveField5(String reserveField5) {
        this.reserveField5 = reserveField5;
    }

    public String getKeyId() {
        return this.keyId;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isNeedConfirm() {
        return this.needConfirm;
    }

    /**
     * buildBody writes this under TAG_PHONE, after the fixed flag segment.
     */
    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * buildBody writes this only when it is above 0, as decimal text: 3 becomes "C233|" while
     * TAG_RETRY_COUNT is unchanged.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Feeds both buildHeader and buildBody, and each writes it under TAG_DEVICE_NO.
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * buildBody writes this under TAG_EXPIRY_DATE.
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getTermState() {
        return this.termState;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransName() {
        return this.transName;
    }

    public int getCardSeq() {
        return this.cardSeq;
    }

    public String getTransCode() {
        return this.transCode;
    }

    public String getTraceNo() {
        return this.traceNo;
    }

    /**
     * buildBody writes this under TAG_ORDER_NO.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPacket(byte[] packet) {
        this.packet = packet;
    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Any value above 0 makes buildBody write langCode; 0 or below leaves that segment out,
     * whatever langCode holds.
     */
    public void setLangFlag(int langFlag) {
        this.langFlag = langFlag;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getBalance() {
        return this.balance;
    }

    /**
     * buildBody writes this under TAG_TXN_TYPE, the same tag as authId, so one body can carry that
     * tag twice, with authId first.
     */
    public void setCardHolderId(String cardHolderId) {
        this.cardHolderId = cardHolderId;
    }

    public String getTransType() {
        return this.transType;
    }

    public String getCardNoMask() {
        return this.cardNoMask;
    }

    public byte[] getResponseBytes() {
        return this.responseBytes;
    }

    public void setPinRetry(int pinRetry) {
        this.pinRetry = pinRetry;
    }

    /**
     * buildBody writes this under TAG_FIELD54.
     */
    public void setSignFlag(String signFlag) {
        this.signFlag = signFlag;
    }

    public void setSettleStatus(String settleStatus) {
        this.settleStatus = settleStatus;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSessionRandom() {
        return this.sessionRandom;
    }

    /**
     * Read by buildBody only when transCode is "14"; it goes out after the "991" prefix.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getPinRetry() {
        return this.pinRetry;
    }

    public String getKeyVersion() {
        return this.keyVersion;
    }

    /**
     * Ignores its argument; the request text comes from buildHeader and buildBody, not from this
     * call.
     */
    public void setReqPackage(String reqPackage) {
    }

    /**
     * Always starts with "16|" and adds the card number segment when cardNo passes the check. E.g.
     * cardNo "6222" gives "16|0116222|" while TAG_DEVICE_NO is unchanged.
     */
    public String buildHeader() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("16");
        buffer.append("|");
        if (StringUtils.isNotEmpty(this.cardNo)) {
            buffer.append(TAG_DEVICE_NO);
            buffer.append(this.cardNo);
            buffer.append("|");
        }

        return buffer.toString();
    }

    public String getSignData() {
        return this.signData;
    }

    /**
     * Concatenates tag, value and "|" segments in the order below. E.g. if only transCode "02",
     * amount "1234" and merchantId "M1" pass their checks, the text begins
     * "02|004000000001234|001M1|". Because the amount is rewritten in place, calling this also
     * changes the amount field.
     */
    public String buildBody() {
        StringBuffer buffer = new StringBuffer();
        // transCode is written bare, with no tag in front of it.
        if (StringUtils.isNotEmpty(this.transCode)) {
            buffer.append(this.transCode);
            buffer.append("|");
            // When transCode is "14", the session key and random segments follow directly. A null
            // value is appended as the text "null".
            if ("14".equals(this.transCode)) {
                buffer.append("991");
                buffer.append(this.sessionKey);
                buffer.append("|");
                buffer.append("992");
                buffer.append(this.sessionRandom);
                buffer.append("|");
            }
        }

        if (StringUtils.isNotEmpty(this.amount)) {
            // left-pad to 12 digits with zeros
            String padding = "000000000000";
            // Left-pads to 12 characters. For example, "1234" becomes "000000001234". The padded
            // value is written back into amount, so a second call sees it already at 12. An amount longer
            // than 12 makes substring throw.
            this.amount = padding.substring(this.amount.length()) + this.amount;
            buffer.append(TAG_AMOUNT);
            buffer.append(this.amount);
            buffer.append("|");
        }

        // This is the same segment buildHeader writes from cardNo.
        if (StringUtils.isNotEmpty(this.cardNo)) {
            buffer.append(TAG_DEVICE_NO);
            buffer.append(this.cardNo);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.merchantId)) {
            buffer.append(TAG_MERCHANT_ID);
            buffer.append(this.merchantId);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.batchNo)) {
            buffer.append(TAG_CARD_NO);
            buffer.append(this.batchNo);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.refNo)) {
            buffer.append(TAG_TRACK2);
            buffer.append(this.refNo);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.settleDate)) {
            buffer.append(TAG_TRACK3);
            buffer.append(this.settleDate);
            buffer.append("|");
        }

        // stanNo and authMode both use TAG_AUTH_CODE, so the body can hold that tag twice, with
        // stanNo first.
        if (StringUtils.isNotEmpty(this.stanNo)) {
            buffer.append(TAG_AUTH_CODE);
            buffer.append(this.stanNo);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.authId)) {
            buffer.append(TAG_TXN_TYPE);
            buffer.append(this.authId);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.keyId)) {
            buffer.append(TAG_TXN_AMOUNT);
            buffer.append(this.keyId);
            buffer.append("|");
        }

        // The check is on the literal "1", not on a field, so this segment does not depend on
        // object state.
        if (StringUtils.isNotEmpty("1")) {
            buffer.append(TAG_FLAG);
            buffer.append("1");
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.phoneNo)) {
            buffer.append(TAG_PHONE);
            buffer.append(this.phoneNo);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.orderId)) {
            buffer.append(TAG_ORDER_NO);
            buffer.append(this.orderId);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.cardType)) {
            buffer.append(TAG_EXPIRY_DATE);
            buffer.append(this.cardType);
            buffer.append("|");
        }

        // signData is also left out when StringUtils.isZeroString returns true for it.
        if (StringUtils.isNotEmpty(this.signData) && !StringUtils.isZeroString(this.signData)) {
            buffer.append(TAG_REF_NO);
            buffer.append(this.signData);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.cardHolderId)) {
            buffer.append(TAG_TXN_TYPE);
            buffer.append(this.cardHolderId);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.cardAccount)) {
            buffer.append(TAG_TERMINAL_NO);
            buffer.append(this.cardAccount);
            buffer.append("|");
        }

        if (this.retryCount > 0) {
            buffer.append(TAG_RETRY_COUNT);
            buffer.append(this.retryCount);
            buffer.append("|");
        }

        // The value written is langCode, not langFlag; a null langCode is appended as the text
        // "null".
        if (this.langFlag > 0) {
            buffer.append(TAG_PRINT_DATA);
            buffer.append(this.langCode);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.authMode)) {
            buffer.append(TAG_AUTH_CODE);
            buffer.append(this.authMode);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.signFlag)) {
            buffer.append(TAG_FIELD54);
            buffer.append(this.signFlag);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.deviceModel)) {
            buffer.append(TAG_DEVICE_MODEL);
            buffer.append(this.deviceModel);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.issuerName)) {
            buffer.append(TAG_ISSUER);
            buffer.append(this.issuerName);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.acquirerId)) {
            buffer.append(TAG_ACQUIRER);
            buffer.append(this.acquirerId);
            buffer.append("|");
        }

        if (StringUtils.isNotEmpty(this.issuerCode)) {
            buffer.append(TAG_ROUTE_INFO);
            buffer.append(this.issuerCode);
            buffer.append("|");
        }

        // Every segment ends in "|", so a non-empty result ends with "|".
        return buffer.toString();
    }

    public String getReserveField3() {
        return this.reserveField3;
    }

    public void setReserveField3(String reserveField3) {
        this.reserveField3 = reserveField3;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Stores the value as given; padding to 12 characters happens only inside buildBody.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getReserveField() {
        return this.reserveField;
    }

    public String getMobileNo() {
        return this.mobileNo;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void setRespMessage(String respMessage) {
        this.respMessage = respMessage;
    }

    public String getOperatorId() {
        return this.operatorId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    /**
     * The value "14" makes buildBody add the session key and random segments right after this one.
     */
    public void setTransCode(String transCode) {
        this.transCode = transCode;
    }

    /**
     * buildBody writes this under TAG_TERMINAL_NO.
     */
    public void setCardAccount(String cardAccount) {
        this.cardAccount = cardAccount;
    }

    public String getReqMessage() {
        return this.reqMessage;
    }

    public String getCardNo() {
        return this.cardNo;
    }

    public void setReserveField(String reserveField) {
        this.reserveField = reserveField;
    }

    public String getBankName() {
        return this.bankName;
    }

    /**
     * buildBody writes this under TAG_CARD_NO.
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /**
     * buildBody writes this under TAG_TXN_AMOUNT.
     */
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * buildBody writes this under TAG_AUTH_CODE, before authMode, which uses the same tag.
     */
    public void setStanNo(String stanNo) {
        this.stanNo = stanNo;
    }

    public void setReserveField4(String reserveField4) {
        this.reserveField4 = reserveField4;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * buildBody writes this under TAG_ROUTE_INFO, as the last segment of the body.
     */
    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getOperatorName() {
        return this.operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setTradeSeq(String tradeSeq) {
        this.tradeSeq = tradeSeq;
    }

    public void setCutPaperHex(String cutPaperHex) {
        this.cutPaperHex = cutPaperHex;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    /**
     * buildBody writes this under TAG_DEVICE_MODEL.
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getCutPaperHex() {
        return this.cutPaperHex;
    }

    /**
     * buildBody writes this under TAG_REF_NO, subject to both of its checks.
     */
    public void setSignData(String signData) {
        this.signData = signData;
    }

    public void setPinInfo(String pinInfo) {
        this.pinInfo = pinInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getPinInfo() {
        return this.pinInfo;
    }

    /**
     * buildBody writes this under TAG_ACQUIRER, after the issuer name.
     */
    public void setAcquirerId(String acquirerId) {
        this.acquirerId = acquirerId;
    }

    /**
     * buildBody writes this under TAG_ISSUER.
     */
    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    /**
     * Neither builder reads cashier, merId, posVersion, installmentNum, printData or remark; these
     * travel only through their accessors.
     */
    public String getCashier() {
        return this.cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getMerId() {
        return this.merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getPosVersion() {
        return this.posVersion;
    }

    public void setPosVersion(String posVersion) {
        this.posVersion = posVersion;
    }

    public String getInstallmentNum() {
        return this.installmentNum;
    }

    public void setInstallmentNum(String installmentNum) {
        this.installmentNum = installmentNum;
    }

    public String getPrintData() {
        return this.printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * cardSector, cardBlock and cardKeyA are kept as given and never read by either builder.
     */
    public String getCardSector() {
        return this.cardSector;
    }

    public void setCardSector(String cardSector) {
        this.cardSector = cardSector;
    }

    public String getCardBlock() {
        return this.cardBlock;
    }

    public void setCardBlock(String cardBlock) {
        this.cardBlock = cardBlock;
    }

    public String getCardKeyA() {
        return this.cardKeyA;
    }

    public void setCardKeyA(String cardKeyA) {
        this.cardKeyA = cardKeyA;
    }

    /**
     * zjip; like setUpdatePort, nothing keeps the value.
     */
    public void setGatewayAddress(String gatewayAddress) {
    }

    /**
     * updateip; like setUpdatePort, nothing keeps the value.
     */
    public void setUpdateIp(String updateIp) {
    }
}
