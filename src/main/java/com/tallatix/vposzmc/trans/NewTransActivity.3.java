package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;

import com.example.sdk.oi.RsaSign;
import com.google.gson.Gson;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkHelper;
import unnamed.BizContentDecoder;
import unnamed.StringUtils;
import unnamed.InputDialog;
import unnamed.DateUtil;

/**
 * Holds the state of one QR-code transaction: the input data, transaction DTO, retry counter and
 * polling flags. The status query runs on queryTask and reports back only through resultHandler
 * messages.
 */
public class NewTransActivity extends Activity {
    public Context baseContext;
    public Context appContext;
    public TransDTO transDto = new TransDTO();
    public int retryCounter;
    public List<String> titleArray = new ArrayList();
    public MIS_IN_DATA inData;
    public int pollCount = 0;
    public String orderId;
    public boolean polling = true;
    public String statusText = "";
    public InputDialog dialog;
    public TextView messageView;
    public TextView statusText2;

    // Queries the payment status of the current QR code order and reports the result to the handler
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // The device name is refreshed on every query run, before the request is built.
            NewTransActivity.setDeviceName(NewTransActivity.this, DateUtil.getDeviceName());
            // Builds "year-month-day time" from DateUtil. The same string is signed unencoded and
            // sent encoded as the timestamp parameter.
            String mch_create_ip = DateUtil.year() + "-"
                    + DateUtil.month() + "-"
                    + DateUtil.day() + " "
                    + DateUtil.time();
            ICBC_IN_DATA dataObj = new ICBC_IN_DATA();
            dataObj.setMer_id(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg());
            // Order and trade numbers are set only when non-empty. Otherwise they stay null, and
            // Gson leaves null fields out of biz_content by default.
            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo())) {
                dataObj.setOrder_id(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo());// 二维码串
            }

            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo())) {
                dataObj.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());// 订单号
            }
            // When the input carries no transaction date, the current time from DateUtil.now() is
            // stored instead, so this field is never left empty by this step.
            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getTrans_date())) {
                NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(NewTransActivity.getInData(NewTransActivity.this).getTrans_date());
            } else {
                NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(DateUtil.now());
            }
            Gson gson = new Gson();
            String bizObj;
            bizObj = gson.toJson(dataObj);

            HttpsURLConnection conn = null;
            // 作头信息设置
            Map<String, String> properties = new HashMap<String, String>();

            Map<String, String> params = null;
            try {
                params = new HashMap<>();

                // The network check runs before any connection is opened. Whatever it throws is
                // handled by the shared catch as code 27.
                NetworkHelper.checkNetwork();

                // The endpoint comes from reserve field 3 of the transaction data. A malformed or
                // non-HTTPS URL throws here or at the cast and is reported as code 27.
                URL console = new URL(NewTransActivity.getTransData(NewTransActivity.this).getReserveField3());

                conn = (HttpsURLConnection) console.openConnection();
                conn.setRequestMethod("POST");

                // Both timeouts are 20 * 1000 = 20000 ms. A slow server therefore fails by
                // exception here and reaches the catch as code 27.
                conn.setReadTimeout(20 * 1000);
                conn.setConnectTimeout(20 * 1000);
                // 设置请求头传入参数
                for (String key : properties.keySet()) {
                    conn.setRequestProperty(key, properties.get(key));
                }

                conn.connect();

                params.put("app_id", NewTransActivity.getBankNo(NewTransActivity.this));
                String msgId = "msgId";
                params.put("msg_id", msgId);
                params.put("format", "json");
                params.put("charset", "UTF-8");
                // sign_type and the last argument to Rsa_sign are chosen together. RSA2 goes with
                // 1 and RSA goes with 0. Changing one without the other makes the declared type
                // disagree with how the signature was made.
                if (true == NewTransActivity.getTransData(NewTransActivity.this).isNeedConfirm()) {

                    NewTransActivity.setRetryCounter(NewTransActivity.this, 1);

                    params.put("sign_type", "RSA2");
                } else {

                    NewTransActivity.setRetryCounter(NewTransActivity.this, 0);
                    params.put("sign_type", "RSA");
                }
                params.put("biz_content", bizObj);
                params.put("timestamp", mch_create_ip);

                String body = StringUtils.buildQuery(params);

                String Mapbody = "Mapbody==" + body;

                byte[] signature = null;

                // The prefix is added only to the signed string. The body actually written to the
                // connection is rebuilt from params below and carries no prefix.
                body = NewTransActivity.getCardNo(NewTransActivity.this) + "?" + body;


                // The signature covers the card-number prefix, "?", and the query built from the
                // raw biz_content and timestamp. The values are URL-encoded only afterwards, so
                // the receiver must rebuild the unencoded string to verify it. Moving the encoding
                // above this call changes the signed bytes.
                signature = RsaSign.Rsa_sign(NewTransActivity.getOrderNo(NewTransActivity.this).getBytes(),
                        NewTransActivity.getOrderNo(NewTransActivity.this).length(),
                        NewTransActivity.getTraceNo(NewTransActivity.this).getBytes(),
                        NewTransActivity.getTraceNo(NewTransActivity.this).length(), body.getBytes(),
                        body.length(), NewTransActivity.getRetryCounter(NewTransActivity.this));

                // An empty signature is reported to the handler as code 3 with a signing-failure
                // message under jylx "codequery".
                if (signature.length == 0) {
                    Message msg = new Message();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("errmsg", "交易失败：签名失败");
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
                // These three entries overwrite the plain values used for signing. Only this
                // encoded form is sent, so biz_content and timestamp travel URL-encoded.
                params.put("biz_content", URLEncoder.encode(bizObj, "UTF-8"));
                params.put("timestamp", URLEncoder.encode(mch_create_ip, "UTF-8"));
                // Base64.DEFAULT may insert line breaks into the encoded signature. URLEncoder
                // then turns those breaks into escape sequences along with '+', '/' and '='.
                params.put("sign", URLEncoder.encode(Base64.encodeToString(signature, Base64.DEFAULT), "UTF-8"));


                body = StringUtils.buildQuery(params);

                String Mapbodynew = "Mapbodynew==" + body;

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                writer.write(body);
                writer.close();


                int respCode = conn.getResponseCode();

                //返回数据 处理
                if (respCode == 200) {
                    String response;
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads in 1 KB chunks until end of stream. The whole reply is buffered in
                    // memory before it is decoded as UTF-8.
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.flush();
                    is.close();
                    response = new String(baos.toByteArray(), "utf-8");
                    baos.close();
                    JSONObject reslut = new JSONObject(response);

                    // The business content is decoded first and then checked against "sign" with
                    // the embedded public key. It is parsed as JSON only after verification
                    // succeeds. A missing "response_biz_content" or "sign" key makes get() throw,
                    // which lands in the catch below as result 27.
                    String rspdata = reslut.get("response_biz_content").toString();
                    rspdata = BizContentDecoder.decode(rspdata);

                    String sign = reslut.get("sign").toString();

                    String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB";

                    Boolean verifyResult = NewTransActivity.verifySignatureFor(NewTransActivity.this, rspdata, sign, publicKey, "utf-8");
                    if (verifyResult) {// 验签
                        JSONObject rsponJSON;
                        rsponJSON = new JSONObject(rspdata);

                        // get() returns an Object, so equals("0") matches only a string value. A
                        // numeric 0 in the response fails this test and falls through to result
                        // 27.
                        if (rsponJSON.get("return_code").equals("0")) {

                            // pay_status maps to handler codes as follows: "0" gives 19, "1" to
                            // "7" give 20 to 26, and anything else gives 27. Status "0" is the
                            // only branch that skips cancelPrint, so printing state is left alone
                            // while payment is still pending.
                            if (rsponJSON.get("pay_status").equals("0")) {

                                Message msg = Message.obtain();
                                msg.what = 19;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                System.out.println("支付中");
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("1")) {// 成功
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                System.out.println("支付成功");
                                Message msg = Message.obtain();
                                msg.what = 20;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("2")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 21;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("3")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 22;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("4")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 23;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("5")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 24;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("6")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 25;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("7")) {
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 26;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else {// 其他
                                NewTransActivity.cancelPrint(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 27;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            }
                        } else {
                            NewTransActivity.cancelPrint(NewTransActivity.this);
                            Message msg = Message.obtain();
                            msg.what = 27;
                            Bundle bundle = new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", String.valueOf(rsponJSON));
                            msg.setData(bundle);
                            resultHandler.sendMessage(msg);
                        }

                    } else {

                        // A failed verification reports code 3 with an errmsg string rather than
                        // rspdata. It uses jylx "bscode", unlike every other message from this
                        // task.
                        Message msg = new Message();
                        msg.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putString("jylx", "bscode");
                        bundle.putString("errmsg", "交易失败：验签失败");
                        msg.setData(bundle);
                        resultHandler.sendMessage(msg);
                    }
                } else {// 通信失败

                    JSONObject rsponJSON = new JSONObject();

                    rsponJSON.put("return_msg", "交易失败：response=null或非200");

                    Message msg = new Message();
                    msg.what = 27;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("rspdata", String.valueOf(rsponJSON));
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Building the error JSON can itself throw. The inner handler retries with the
                // second exception's message, so the handler still gets exactly one code 27
                // message even if the message text cannot be stored.
                try {
                    e.printStackTrace();

                    JSONObject rsponJSON = new JSONObject();

                    rsponJSON.put("return_msg", "交易失败：" + e.getMessage());

                    Message msg = new Message();
                    msg.what = 27;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("rspdata", String.valueOf(rsponJSON));
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                } catch (Exception e1) {
                    e1.printStackTrace();

                    JSONObject rsponJSON = new JSONObject();
                    try {
                        // If even this put fails, rspdata is sent as an empty JSON object "{}".
                        rsponJSON.put("return_msg", "交易失败：" + e1.getMessage());
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    Message msg = new Message();
                    msg.what = 27;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("rspdata", String.valueOf(rsponJSON));
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
            }

        }
    };
}
