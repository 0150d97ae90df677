/*
 * Lists locally stored pending orders and, when one is tapped and confirmed, asks the payment
 * server for its present state, then returns the outcome to the calling app. A record whose type
 * contains 消费 runs queryTask and one containing 退货 runs refundTask, each on a new thread; each
 * signs a form with the keys read in onCreate, posts it over HTTPS, and sends messageHandler one
 * Message whose what code and bundle carry the outcome. On the main thread the handler fills a
 * MIS_OUT_DATA, may print and save the record, and finishes with its JSON as the "out" extra.
 * onCreate must run first.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialOperator;

import com.example.sdk.oi.RsaSign;
import com.google.gson.Gson;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ApiHolder;
import unnamed.AppSettings;
import unnamed.ByteUtil;
import unnamed.DateUtil;
import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.MerchantConfig;
import unnamed.NetworkHelper;
import unnamed.OrderRecord;
import unnamed.PathConfig;
import unnamed.PrinterConnection;
import unnamed.ReceiptBuilder;
import unnamed.StringUtils;
import unnamed.UsbPrinterDriver;

/**
 * 遍历本地离线交易查询补帐
 *
 */
public class UTransListView extends Activity {

    /**
     * Bound to a RecordAdapter in initView; its item clicks start the query flow for the tapped
     * record.
     */
    public ListView listView;
    public RecordAdapter adapter;
    /**
     * Pending orders from loadRecords. RecordAdapter draws from this list and the click listener
     * indexes into it by position, so both must see the same list.
     */
    public List<OrderRecord> records;

    /**
     * Holds the settings onCreate reads from option.properties. These include the two task URLs in
     * ReserveField3 and ReserveField5, merid in TradeMsg, the print route in PrintType, the sign
     * mode in NeedConfirm and the serial port. The whole object is passed to ReceiptBuilder, and
     * both tasks also write today's date into its MobileNo field.
     */
    public TransDTO transDto = new TransDTO();
    /**
     * aesText and privateKey are read by LogWriter in onCreate and handed to RsaSign.Rsa_sign
     * together with their String lengths; merappId is sent as app_id in every request.
     */
    public String aesText = "";
    public String privateKey = "";
    public String merappId = "";
    /**
     * Receipt lines for the latest printable result. The serial print thread reads this field, not
     * a copy, for each entry it sends, so a later reassignment while that thread runs changes what
     * it prints.
     */
    public List<String> printlinedata = null;
    /**
     * Each URL field holds only a path. onCreate appends it to AppConfig().serverUrl to make the
     * ReserveField URLs, while cxUrl and tkcxUrl also go bare into the text that is signed.
     */
    public String bsUrl = "";
    public String zsUrl = "";
    public String tkUrl = "";
    public String cxUrl = "";//查询url
    public String tkcxUrl = "";//退款查询url
    /**
     * Created and registered on the first USB print of this instance, and unregistered in
     * onDestroy.
     */
    public UsbReceiver usbReceiver;
    /**
     * Taken from AppSettings.getInstance() when the activity is built. printUsbReceipt connects
     * and prints through it, and onDestroy disconnects it and clears this field.
     */
    public AppSettings deviceManager = AppSettings.getInstance();
    /**
     * Static, so every instance of this activity shares it; printToPrinter refills it from
     * ApiHolder.api on each call.
     */
    public static MerchantConfig printer;

    /**
     * Checks the payment state of outTradeNo, run on a new thread from the list dialog. It reads
     * outTradeNo, merappId, the keys and transDto, and writes the shared fields transTime and
     * signType. Each run ends by sending one message tagged jylx "codequery": what 8 to 15 for
     * pay_status "0" to "7", and what 16 for a failed sign, a non-200 status, a non-"0"
     * return_code, an unknown pay_status or any exception.
     */
    public Runnable queryTask = new Runnable() {
        public void run() {

            // Kept in the field rather than a local so that messageHandler can later copy it into
            // Trans_time.
            transTime = DateUtil.getTradeTime();
            // 交易日期时间
            String orderTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

            // The request body carries mer_id, which is the merid setting held in TradeMsg, and
            // the tapped record's order number as out_trade_no.
            ICBC_IN_DATA mercIn=new ICBC_IN_DATA();
            mercIn.setMer_id(transDto.getTradeMsg());
            mercIn.setOut_trade_no(outTradeNo);

            // Writes today's date into transDto's MobileNo field, as refundTask also does.
            transDto.setMobileNo(DateUtil.getDate());

            // Gson turns the request object into the JSON that goes out as biz_content; the same
            // JSON, before URL encoding, is part of the signed text.
            Gson gson = new Gson();
            String jsonStr = gson.toJson(mercIn);
            Map<String, String> headersmap = new HashMap();
            try {
                Map<String, String> postmap = new HashMap();
                NetworkHelper.initSsl();
                // The target is ReserveField3, which onCreate sets to AppConfig().serverUrl +
                // cxUrl.
                HttpsURLConnection urlConn = (HttpsURLConnection) (new URL(transDto.getReserveField3())).openConnection();
                urlConn.setRequestMethod("POST");
                // Both timeouts are 20000 ms, so a silent server fails this run after about 20 s
                // of connecting or of waiting to read. The resulting exception becomes a what 16
                // message in the catch below.
                urlConn.setReadTimeout(20000);
                urlConn.setConnectTimeout(20000);

                for (String header : headersmap.keySet()) {
                    urlConn.setRequestProperty(header, headersmap.get(header));
                }

                urlConn.setDoOutput(true);
                // connect opens the link before the form is built. The body is written later
                // through getOutputStream, which setDoOutput(true) allows.
                urlConn.connect();

                // 加签方式
                postmap.put("app_id", merappId);
                postmap.put("msg_id", "msgId");
                postmap.put("format", "json");
                postmap.put("charset", "UTF-8");

                // isNeedConfirm comes from the isrsaset property. "0" gives false, RSA and
                // signType 0; any other value, and a missing key, give true, RSA2 and signType 1.
                // signType is a field, so the Rsa_sign call below reads it from there.
                if (true == transDto.isNeedConfirm()) {
                    signType = 1;
                    postmap.put("sign_type", "RSA2");
                } else {
                    signType = 0;
                    postmap.put("sign_type", "RSA");
                }

                // biz_content and timestamp go in raw at this point so the signed text holds them
                // unencoded; both are replaced by encoded forms after signing.
                postmap.put("biz_content", jsonStr);
                postmap.put("timestamp",orderTime);

                // The signed text is the query path, "?", and this parameter string. For example,
                // with cxUrl "/q" it begins "/q?" followed by whatever buildQueryString makes of
                // the six keys.
                String params = StringUtils.buildQueryString(postmap);
                // 待签名数据：查询地址 + "?" + 参数串
                String signData = cxUrl + "?" + params;
                // Each input goes in with its String length, and signType picks the algorithm. An
                // empty result array counts as signing failure.
                byte[] signBytes = RsaSign.Rsa_sign(aesText.getBytes(), aesText.length(), privateKey.getBytes(), privateKey.length(), signData.getBytes(), signData.length(), signType);

                // On signing failure a what 16 message with a fixed return_msg is sent, and the
                // run stops before any body is written.
                if (signBytes.length == 0) {
                    JSONObject tranJSON3 = new JSONObject();
                    tranJSON3.put("return_msg", "交易失败：签名失败");
                    Message tranMessage3 = new Message();
                    tranMessage3.what = 16;
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("jylx", "codequery");
                    bundle3.putString("rspdata", tranJSON3 + "");
                    tranMessage3.setData(bundle3);
                    messageHandler.sendMessage(tranMessage3);
                    return;
                }

                // 发送前对参数做URL编码
                postmap.put("biz_content", URLEncoder.encode(jsonStr, "UTF-8"));
                postmap.put("timestamp", URLEncoder.encode(orderTime,"UTF-8"));
                // The sign field is added last, so it is part of the body but never part of the
                // signed text. Base64 DEFAULT can insert line breaks; URL
                // encoding then carries them through.
                postmap.put("sign", URLEncoder.encode(Base64.encodeToString(signBytes, Base64.DEFAULT), "UTF-8"));
                // This second buildQueryString pass includes sign and the encoded biz_content and
                // timestamp; it is the only text actually sent.
                String postBody = StringUtils.buildQueryString(postmap);
                // Closing the writer closes the connection's output stream, which completes the
                // body before getResponseCode asks for the reply.
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8"));
                br.write(postBody);
                br.close();
                // Only HTTP 200 is read. Any other status becomes a what 16 message with a fixed
                // return_msg, and the body is not read.
                int status = urlConn.getResponseCode();
                JSONObject tranJSON;
                Message tranMessage;
                Bundle bundle;
                String result;
                if (status == 200) {
                    InputStream in = urlConn.getInputStream();
                    ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int rc = 0;

                    // Collects the whole body in memory in 1024-byte chunks until read returns -1,
                    // then decodes it as UTF-8 in one step. A multi-byte character split across
                    // two chunks therefore still decodes correctly.
                    while((rc = in.read(buff)) != -1) {
                        swapStream.write(buff, 0, rc);
                    }

                    swapStream.flush();
                    in.close();
                    result = new String(swapStream.toByteArray(), "utf-8");
                    swapStream.close();
                    JSONObject resp1 = new JSONObject(result);
                    // The reply holds its result under response_biz_content. toString works
                    // whether that value is a nested object or a string holding JSON, and either
                    // way it is parsed again into tranJSON. A missing key throws JSONException,
                    // which the catch below turns into what 16.
                    String resp2 = resp1.get("response_biz_content").toString();
                    tranJSON = new JSONObject(resp2);
                    // get returns the raw value, so only a JSON string "0" matches here. A numeric
                    // 0 arrives as an Integer, does not equal the String, and takes the what 16
                    // branch. The same holds for each pay_status test below.
                    if (tranJSON.get("return_code").equals("0")) {
                        // pay_status "0" to "7" map in order to what 8 to 15. For example, "3"
                        // gives what 11, which messageHandler reports as 已撤销, and "1" gives what
                        // 9, the only one that prints and saves.
                        if (tranJSON.get("pay_status").equals("0")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 8;
                            bundle = new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON + "");
                            tranMessage.setData(bundle);
                            System.out.println("支付中");
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("1")) {
                            System.out.println("支付成功");
                            tranMessage = Message.obtain();
                            tranMessage.what = 9;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("2")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 10;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("3")) {
                            tranMessage = Message.obtain();
                            tranMessage.what =11;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("4")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 12;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("5")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 13;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("6")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 14;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else if (tranJSON.get("pay_status").equals("7")) {
                            tranMessage = Message.obtain();
                            tranMessage.what = 15;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        } else {
                            // An unknown pay_status sends the whole response as what 16. Case 16
                            // then needs return_msg in it; without that key, getString throws and
                            // no result is returned.
                            tranMessage = Message.obtain();
                            tranMessage.what = 16;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        }
                    } else {
                        // A return_code other than the string "0" also sends the whole response as
                        // what 16, under the same need for return_msg.
                        tranMessage = Message.obtain();
                        tranMessage.what = 16;
                        bundle= new Bundle();
                        bundle.putString("jylx", "codequery");
                        bundle.putString("rspdata", tranJSON+"");
                        tranMessage.setData(bundle);
                        messageHandler.sendMessage(tranMessage);
                    }
                } else {
                    tranJSON = new JSONObject();
                    tranJSON.put("return_msg", "交易失败：response=null或非200");
                    tranMessage = new Message();
                    tranMessage.what = 16;
                    bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("rspdata", tranJSON + "");
                    tranMessage.setData(bundle);
                    messageHandler.sendMessage(tranMessage);
                }
            } catch (Exception e) {
                // Any exception from connecting, writing, reading or parsing ends here. The text
                // is "交易失败：" plus e.getMessage(), which reads "null" when the exception carries no
                // message.
                e.printStackTrace();
                JSONObject tranJSON1 = new JSONObject();
                try {
                    tranJSON1.put("return_msg", "交易失败：" + e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                Message tranMessage1 = new Message();
                tranMessage1.what = 16;
                Bundle bundle1 = new Bundle();
                bundle1.putString("jylx", "codequery");
                bundle1.putString("rspdata", tranJSON1+"");
                tranMessage1.setData(bundle1);
                messageHandler.sendMessage(tranMessage1);
            }

        }
    };

    /**
     * Checks the state of a refund for outTradeNo, started from the list dialog for a 退货 record.
     * It differs from queryTask in three ways. The request also carries a fresh reject_no, it
     * posts to ReserveField5 and signs over tkcxUrl, and a return_code of the string "0" gives
     * what 6 while any other gives what 7, both tagged jylx "codetkcx". Signing, transport and
     * parse failures still give what 16.
     */
    public Runnable refundTask = new Runnable() {
        public void run() {

            transTime = DateUtil.getTradeTime();
            // 交易日期时间
            String orderTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

            ICBC_IN_DATA mercIn = new ICBC_IN_DATA();
            mercIn.setMer_id(transDto.getTradeMsg());
            mercIn.setOut_trade_no(outTradeNo);//交易单号
            // 商户交易流水号
            String pos_sn = NewTransActivity.getSerialNumber() + DateUtil.getDate().substring(2, 8) + NewTransActivity.generateRandomString(6);
            // reject_no joins the serial number, characters 2 to 7 of DateUtil.getDate() and the
            // output of generateRandomString(6). A new one is built on every run, so repeating the
            // query for the same order sends a different reject_no each time.
            mercIn.setReject_no(pos_sn);
            transDto.setMobileNo(DateUtil.getDate());

            Gson gson = new Gson();
            // As in queryTask, this JSON is signed raw and sent URL-encoded.
            String jsonStr = gson.toJson(mercIn);
            Map<String, String> headersmap = new HashMap();
            try {
                Map<String, String> postmap = new HashMap();
                NetworkHelper.initSsl();

                // ReserveField5 is AppConfig().serverUrl + tkcxUrl, as set in onCreate.
                HttpsURLConnection urlConn = (HttpsURLConnection) (new URL(transDto.getReserveField5())).openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setReadTimeout(20000);
                urlConn.setConnectTimeout(20000);

                for (String header : headersmap.keySet()) {
                    urlConn.setRequestProperty(header, headersmap.get(header));
                }

                urlConn.setDoOutput(true);
                urlConn.connect();

                // 加签方式
                postmap.put("app_id", merappId);
                postmap.put("msg_id", "msgId");
                postmap.put("format", "json");
                postmap.put("charset", "UTF-8");

                // The sign mode follows isNeedConfirm exactly as in queryTask and overwrites the
                // shared signType field.
                if (true == transDto.isNeedConfirm()) {
                    signType = 1;
                    postmap.put("sign_type", "RSA2");
                } else {
                    signType = 0;
                    postmap.put("sign_type", "RSA");
                }

                postmap.put("biz_content", jsonStr);
                postmap.put("timestamp", orderTime);

                String params = StringUtils.buildQueryString(postmap);
                // 待签名数据：退款查询地址 + "?" + 参数串
                String signData = tkcxUrl + "?" + params;
                // Same signing call as queryTask, but over tkcxUrl + "?" + params.
                byte[] signBytes = RsaSign.Rsa_sign(aesText.getBytes(), aesText.length(), privateKey.getBytes(), privateKey.length(), signData.getBytes(), signData.length(), signType);

                if (signBytes.length == 0) {
                    JSONObject tranJSON3 = new JSONObject();
                    tranJSON3.put("return_msg", "交易失败：签名失败");
                    Message tranMessage3 = new Message();
                    tranMessage3.what = 16;
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("jylx", "codequery");
                    bundle3.putString("rspdata", tranJSON3+"");
                    tranMessage3.setData(bundle3);
                    messageHandler.sendMessage(tranMessage3);
                    return;
                }

                // 发送前对参数做URL编码
                postmap.put("biz_content", URLEncoder.encode(jsonStr, "UTF-8"));
                postmap.put("timestamp", URLEncoder.encode(orderTime,"UTF-8"));
                // The signature gets the same Base64 and URL encoding as in queryTask.
                postmap.put("sign", URLEncoder.encode(Base64.encodeToString(signBytes, Base64.DEFAULT), "UTF-8"));
                String postBody = StringUtils.buildQueryString(postmap);
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8"));
                br.write(postBody);
                br.close();
                int status = urlConn.getResponseCode();
                JSONObject tranJSON;
                Message tranMessage;
                Bundle bundle;
                String result;
                if (status == 200) {
                    InputStream in = urlConn.getInputStream();
                    ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int rc = 0;

                    while((rc = in.read(buff)) != -1) {
                        swapStream.write(buff, 0, rc);
                    }

                    swapStream.flush();
                    in.close();
                    result = new String(swapStream.toByteArray(), "utf-8");
                    swapStream.close();
                    JSONObject resp1 = new JSONObject(result);
                    String resp2 = resp1.get("response_biz_content").toString();
                    // Same two-step parse of response_biz_content as in queryTask.
                    tranJSON = new JSONObject(resp2);

                    // Only the raw string "0" counts as success. The rest of tranJSON is passed on
                    // unchanged for case 6 or 7 to read.
                    if (tranJSON.get("return_code").equals("0")) {
                        //退款查询成功状态
                        tranMessage = Message.obtain();
                        tranMessage.what = 6;
                        bundle = new Bundle();
                        bundle.putString("jylx", "codetkcx");
                        bundle.putString("rspdata", tranJSON + "");
                        tranMessage.setData(bundle);
                        System.out.println("退款查询成功");
                        messageHandler.sendMessage(tranMessage);
                    } else {
                        System.out.println("退款查询失败");
                        tranMessage = Message.obtain();
                        tranMessage.what = 7;
                        bundle = new Bundle();
                        bundle.putString("jylx", "codetkcx");
                        bundle.putString("rspdata", tranJSON + "");
                        tranMessage.setData(bundle);
                        messageHandler.sendMessage(tranMessage);
                    }

                } else {
                    tranJSON = new JSONObject();
                    tranJSON.put("return_msg", "交易失败：response=null或非200");
                    tranMessage = new Message();
                    tranMessage.what = 16;
                    bundle = new Bundle();
                    bundle.putString("jylx", "codetkcx");
                    bundle.putString("rspdata", tranJSON + "");
                    tranMessage.setData(bundle);
                    messageHandler.sendMessage(tranMessage);
                }
            } catch (Exception e) {
                // Any exception is reported as what 16 with jylx "codetkcx", a tag that case 16
                // also accepts.
                e.printStackTrace();
                JSONObject tranJSON1 = new JSONObject();
                try {
                    tranJSON1.put("return_msg", "交易失败：" + e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Message tranMessage1 = new Message();
                tranMessage1.what = 16;
                Bundle bundle1 = new Bundle();
                bundle1.putString("jylx", "codetkcx");
                bundle1.putString("rspdata", tranJSON1 + "");
                tranMessage1.setData(bundle1);
                messageHandler.sendMessage(tranMessage1);
            }
        }
    };

    /**
     * 送POS机的返回数据
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {

        // Runs on the main thread, because the Handler is created along with the activity there;
        // both tasks post to it from their worker threads. Each case builds one MIS_OUT_DATA from
        // the bundle and from the fields the dialog set, namely outTradeNo, amount, transType and
        // transTime. It then returns that object's JSON as "out" with RESULT_OK and finishes.
        public boolean handleMessage(Message msg) {
            String today=DateUtil.getDate();

            switch (msg.what) {

                // Reports a query timeout for outTradeNo: rspcode "-1", and the record is saved
                // with AppConfig.STATUS_PENDING.
                case 4:
                    Intent intent4 = new Intent();
                    MIS_OUT_DATA out4 = new MIS_OUT_DATA();
                    out4.setRspcode("-1");
                    out4.setRspcode_txt("二维码消费查询超时");
                    out4.setTrans_orderno(outTradeNo);

                    try {
                        // saveRecord errors are caught as Throwable and shown as a toast, so the
                        // result is still returned and the activity still finishes.
                        saveRecord(out4, AppConfig.STATUS_PENDING);
                    } catch (Throwable e) {
                        Toast.makeText(UTransListView.this, "更新数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    Gson gson4 = new Gson();
                    String jsonStr = gson4.toJson(out4);

                    intent4.putExtra("out", jsonStr);
                    LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                    setResult(RESULT_OK, intent4);
                    finish();
                    break;
                // Same as case 4, except the record is saved with STATUS_FAILURE and the text
                // differs.
                case 5:
                    Intent intent5 = new Intent();
                    MIS_OUT_DATA out5 = new MIS_OUT_DATA();
                    out5.setRspcode("-1");
                    out5.setRspcode_txt("异常结束查询");
                    out5.setTrans_orderno(outTradeNo);

                    try {
                        saveRecord(out5, AppConfig.STATUS_FAILURE);
                    } catch (Throwable e) {
                        Toast.makeText(UTransListView.this, "更新数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    Gson gson5 = new Gson();
                    String json5 = gson5.toJson(out5);

                    intent5.putExtra("out", json5);
                    LogWriter.writeVposLog("Send TO MIS APP", json5);
                    setResult(RESULT_OK, intent5);
                    finish();
                    break;
                // A refund query that succeeded. The server JSON fills the output, a receipt is
                // built and sent down the route named by PrintType, and the record is saved with
                // STATUS_SUCCESS. The result then returns to the caller.
                case 6:
                    MIS_OUT_DATA out6 = new MIS_OUT_DATA();
                     Bundle bundle6;
                     bundle6= new Bundle();
                    bundle6=msg.getData();
                    String rspdata6 = bundle6.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata6);
                        // The jylx check keeps this case to refund results. With any other tag
                        // nothing is returned and the activity stays open.
                        if(bundle6.getString("jylx").equals("codetkcx")) {

                            // Key presence is tested with indexOf on the raw JSON text, not with
                            // has. A word that appears only inside another key or a value passes
                            // this test. The read that follows then throws JSONException, which
                            // skips to the catch below with no result set.
                            if (-1 != rspdata6.indexOf("return_code")) {
                                // getInt accepts either a number or a numeric string, so 0 and "0"
                                // both give rspcode "0".
                                out6.setRspcode(String.valueOf(jsondata.getInt("return_code")));
                            }
                            if (-1 !=rspdata6.indexOf("card_no")) {
                                out6.setTrans_cardno(jsondata.getString("card_no"));
                            }

                            // amount is the fen string the list dialog derived from the stored
                            // record, not a value from the server.
                            out6.setTrans_amount(amount);

                            out6.setTrans_merchno(transDto.getTradeMsg());

                            out6.setTrans_date(today);

                            out6.setTrans_time(transTime);

                            if (-1 != rspdata6.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                // The last 15 characters are kept; a shorter order_id is kept whole.
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out6.setTrans_bankno(bankNo);
                            }


                            out6.setTrans_orderno(outTradeNo);

                            // 实际退货的金额
                            if (-1 !=rspdata6.indexOf("real_reject_amt")) {
                                out6.setTrans_settleamount(jsondata.getString("real_reject_amt"));
                            }

                            // 优惠折扣金额
                            if (-1 != rspdata6.indexOf("reject_total_disc_amt")) {
                                // reject_total_disc_amt wins when present; otherwise the discount
                                // is derived from amount and real_reject_amt.
                                out6.setTrans_discountamount(jsondata.getString("reject_total_disc_amt"));
                            } else if (-1 != rspdata6.indexOf("real_reject_amt")) {
                                String tradetAmount = jsondata.getString("real_reject_amt");
                                // amount is the listed yuan amount moved two places right, so it
                                // is whole fen, as parseInt needs.
                                int tradetDiscountAmount = Integer.parseInt(amount)
                                        - Integer.parseInt(tradetAmount);
                                // Example: amount "1234" with real_reject_amt "1000" gives a
                                // discount of 234. A real_reject_amt with a decimal point, such as
                                // "10.00", makes parseInt throw NumberFormatException, which is
                                // not a JSONException.
                                out6.setTrans_discountamount(String.valueOf(tradetDiscountAmount));
                            }

                            // The refund reply names the channel order_channel, while the
                            // pay-status cases read channel.
                            if (-1 !=rspdata6.indexOf("order_channel")) {
                                out6.setTrans_channle(jsondata.getString("order_channel"));
                            }

                            if (-1 != rspdata6.indexOf("trace_no")) {
                                out6.setTrans_referno(jsondata.getString("trace_no"));
                            }

                            out6.setRspcode_txt("退款成功");
                            // The empty list is what printing gets if buildReceipts throws, so the
                            // routes below see no lines rather than null.
                            printlinedata = new ArrayList();
                            try {
                                // The receipt title is transType with 查询 appended.
                                printlinedata = new ReceiptBuilder().buildReceipts(transDto, out6, transType+"查询");
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                                Toast.makeText(UTransListView.this, "转换打印数据异常" + e.getMessage(),  Toast.LENGTH_SHORT).show();
                            }

                            // PrintType comes from the printType property and defaults to "0". "5"
                            // and "6" go to printUsbReceipt and printToPrinter, "4" writes a text
                            // file, and "1" prints here through UsbPrinterDriver. "2" is handled
                            // by the separate if below, and "0" or any other value prints nothing.
                            if ("5".equals(transDto.getPrintType())) {
                                printUsbReceipt(printlinedata,out6);
                            } else if ("6".equals(transDto.getPrintType())) {
                                printToPrinter(printlinedata,out6);
                            }else if ("4".equals(transDto.getPrintType())) { //写TXT文件

                                // Joins all entries with no separator into the single string
                                // passed to writeToPrintText.
                                String s = "";
                                for (int a = 0; a < printlinedata.size(); a++) {
                                    s = s + printlinedata.get(a);
                                }
                                try {
                                    LogWriter.writeToPrintText(s);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(UTransListView.this, "生成打印文件异常" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if ("1".equals(transDto.getPrintType())) {
                                System.setProperty("file.encoding", "GBK");
                                // The driver is built and looks for its device on the main thread,
                                // and the whole print below also runs there.
                                UsbPrinterDriver thermalPrinter = new UsbPrinterDriver(UTransListView.this);
                                thermalPrinter.findDevice(true);
                                // Two zero bytes start the buffer and each entry's textToBytes
                                // output is appended; the next line then puts two more zero bytes
                                // in front. For entries A and B the buffer sent is 00 00 00 00, A,
                                // B, 00 00, a newline, the empty text's bytes and cutCommand(),
                                // all in one printText call.
                                byte[] linebyte=new byte[]{0x00,0x00};
                                for(int n=0;n<printlinedata.size();n++) {
                                    linebyte=ByteUtil.concat(linebyte, ByteUtil.textToBytes(printlinedata.get(n), 0, 0, 0));
                                }
                                linebyte=ByteUtil.concat(new byte[]{0x00,0x00},linebyte);
                                linebyte=ByteUtil.concat(linebyte,new byte[]{0x00,0x00});
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("\n", 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("" , 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.cutCommand());
                                thermalPrinter.printText(linebyte);
                                // The USB device is released right after the single printText
                                // call.
                                thermalPrinter.releaseUsb();
                            }

                            // This is a separate if rather than part of the chain above, but a
                            // single PrintType value still matches only one route.
                            if ("2".equals(transDto.getPrintType())) { //串口打印
                                // The copies go out on a thread of their own, as on the USB route, so
                                // the pause between them does not hold the screen.
                                new Thread(new Runnable() { public void run() {
                                SerialOperator serial = null;
                                try {
                                    // The port comes from getSerialPrinterPort and runs at 9600 baud.
                                    // The third argument is passed through as is.
                                    serial = new SerialOperator(transDto.getSerialPrinterPort(), 9600, 5);

                                    // Entries go out one at a time as GBK bytes. From the second
                                    // entry on, each send waits 6000 ms first, so three entries
                                    // take at least 12 s. The port is closed in finally whether or
                                    // not a send failed.
                                    for (int a = 0; a < printlinedata.size(); a++) {
                                        if (a > 0) {
                                            Thread.sleep(6000);
                                        }
                                        serial.sendPrint(printlinedata.get(a).getBytes("GBK"));
                                    }

                                } catch (Exception e) {

                                    // The toast is posted to the main thread because this code
                                    // runs on the print thread.
                                    runOnUiThread(new Runnable() { public void run() {
                                    Toast.makeText(UTransListView.this, "打印失败，请尝试重打：" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }});
                                } finally {//操作结束关闭流
                                    if (serial != null) {
                                        serial.closeSerialPort();
                                    }
                                }
                                }}).start();
                            }

                            // Saving follows the start of printing, so a save error neither stops
                            // the receipt nor keeps the result from being returned.
                            try {
                                saveRecord(out6, AppConfig.STATUS_SUCCESS);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            Gson gson = new Gson();
                            // jsonStr is the local declared in case 4. A declaration in a switch
                            // block stays in scope for the cases after it, so moving case 4 or
                            // wrapping it in braces would leave these assignments without a
                            // declaration.
                            jsonStr = gson.toJson(out6);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                // A refund query whose return_code was not the string "0". rspcode comes from
                // return_code and the text from return_msg when present, and the record is saved
                // with STATUS_FAILURE. No receipt is printed.
                case 7:
                    MIS_OUT_DATA out7 = new MIS_OUT_DATA();
                    Bundle bundle7;
                    bundle7= new Bundle();
                    bundle7=msg.getData();
                    String rspdata7 = bundle7.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata7);
                        if(bundle7.getString("jylx").equals("codetkcx")) {
                            if (-1 != rspdata7.indexOf("return_code")) {
                                // getInt needs a numeric value; a non-numeric return_code throws
                                // JSONException and no result is sent.
                                out7.setRspcode(String.valueOf(jsondata.getInt("return_code")));
                            }
                            out7.setTrans_amount(amount);
                            out7.setTrans_merchno(transDto.getTradeMsg());
                            out7.setTrans_date(today);
                            out7.setTrans_time(transTime);
                            if (-1 !=rspdata7.indexOf("return_msg")) {
                                out7.setRspcode_txt(jsondata.getString("return_msg"));
                            }

                            try {
                                saveRecord(out7, AppConfig.STATUS_FAILURE);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            // The refund failure is saved before the result is returned, just as
                            // the success is in case 6.
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(out7);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
              break;
                // pay_status "0": fields are copied from the response but rspcode is forced to
                // "-1". Nothing is printed or saved, and the caller gets the in-progress text.
                case 8:
                    MIS_OUT_DATA out8 = new MIS_OUT_DATA();
                    Bundle bundle8;
                    bundle8= new Bundle();
                    bundle8=msg.getData();
                    String rspdata8 = bundle8.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata8);
                        if(bundle8.getString("jylx").equals("codequery")) {
                            out8.setRspcode("-1");
                            if (-1 !=rspdata8.indexOf("card_no")) {
                                out8.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdata8.indexOf("total_amt")) {
                                // total_amt from the server replaces the amount field here, unlike
                                // the refund cases that use the local amount.
                                out8.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out8.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 !=rspdata8.indexOf("pay_time")) {
                                // Here Trans_date is pay_time from the server, while the refund
                                // cases use today's local DateUtil.getDate().
                                out8.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out8.setTrans_time(transTime);
                            if (-1 !=rspdata8.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out8.setTrans_bankno(bankNo);
                            }
                            if (-1 !=rspdata8.indexOf("out_trade_no")) {
                                // Trans_orderno comes from the reply's out_trade_no here, while
                                // the refund cases return outTradeNo.
                                out8.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 !=rspdata8.indexOf("payment_amt")) {
                                out8.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 !=rspdata8.indexOf("total_disc_amt")) {
                                out8.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 !=rspdata8.indexOf("channel")) {
                                out8.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 !=rspdata8.indexOf("trx_ser_no")) {
                                out8.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out8.setRspcode_txt("支付中......");
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(out8);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP12", jsonStr);

                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // pay_status "1", the only pay-status case that prints and saves. It follows case
                // 6 step by step, but takes the amount, date, order number and channel from the
                // reply and keeps return_code as text.
                case 9:
                    MIS_OUT_DATA out9 = new MIS_OUT_DATA();
                    Bundle bundle9;
                    bundle9= new Bundle();
                    bundle9=msg.getData();
                    String rspdata9 = bundle9.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata9);
                        if(bundle9.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata9.indexOf("return_code")) {
                                // getString already yields text, so String.valueOf leaves it
                                // unchanged and any return_code value is returned as written.
                                out9.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata9.indexOf("card_no")) {
                                out9.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdata9.indexOf("total_amt")) {
                                out9.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out9.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata9.indexOf("pay_time")) {
                                out9.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out9.setTrans_time(transTime);
                            if (-1 != rspdata9.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out9.setTrans_bankno( bankNo);
                            }
                            if (-1 != rspdata9.indexOf("out_trade_no")) {
                                out9.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata9.indexOf("payment_amt")) {
                                out9.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata9.indexOf("total_disc_amt")) {
                                out9.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata9.indexOf("channel")) {
                                out9.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata9.indexOf("trx_ser_no")) {
                                out9.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out9.setRspcode_txt("支付成功");
                            printlinedata = new ArrayList();
                            try {
                                printlinedata = new ReceiptBuilder().buildReceipts(transDto, out9, transType+"查询");
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                                Toast.makeText(UTransListView.this, "转换打印数据异常" + e.getMessage(),  Toast.LENGTH_SHORT).show();
                            }

                            // Same routing by PrintType as in case 6, here with a receipt built
                            // from out9.
                            if ("5".equals(transDto.getPrintType())) {
                                printUsbReceipt(printlinedata,out9);
                            } else if ("6".equals(transDto.getPrintType())) {
                                printToPrinter(printlinedata,out9);
                            }else if ("4".equals(transDto.getPrintType())) { //写TXT文件

                                String s = "";
                                for (int a = 0; a < printlinedata.size(); a++) {
                                    s = s + printlinedata.get(a);
                                }
                                try {
                                    LogWriter.writeToPrintText(s);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(UTransListView.this, "生成打印文件异常" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if ("1".equals(transDto.getPrintType())) {
                                System.setProperty("file.encoding", "GBK");
                                UsbPrinterDriver thermalPrinter = new UsbPrinterDriver(UTransListView.this);
                                thermalPrinter.findDevice(true);
                                byte[] linebyte=new byte[]{0x00,0x00};
                                for(int n=0;n<printlinedata.size();n++) {
                                    linebyte=ByteUtil.concat(linebyte, ByteUtil.textToBytes(printlinedata.get(n), 0, 0, 0));
                                }
                                linebyte=ByteUtil.concat(new byte[]{0x00,0x00},linebyte);
                                linebyte=ByteUtil.concat(linebyte,new byte[]{0x00,0x00});
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("\n", 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("" , 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.cutCommand());
                                thermalPrinter.printText(linebyte);
                                thermalPrinter.releaseUsb();
                            }

                            if ("2".equals(transDto.getPrintType())) { //串口打印
                                // The copies go out on a thread of their own, as on the USB route, so
                                // the pause between them does not hold the screen.
                                new Thread(new Runnable() { public void run() {
                                SerialOperator serial = null;
                                try {
                                    // Same serial route as in case 6: GBK bytes, 6000 ms between
                                    // entries, and the port closed in finally.
                                    serial = new SerialOperator(transDto.getSerialPrinterPort(), 9600, 5);

                                    for (int a = 0; a < printlinedata.size(); a++) {
                                        if (a > 0) {
                                            Thread.sleep(6000);
                                        }
                                        serial.sendPrint(printlinedata.get(a).getBytes("GBK"));
                                    }

                                } catch (Exception e) {

                                    runOnUiThread(new Runnable() { public void run() {
                                    Toast.makeText(UTransListView.this, "打印失败，请尝试重打：" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }});
                                } finally {//操作结束关闭流
                                    if (serial != null) {
                                        serial.closeSerialPort();
                                    }
                                }
                                }}).start();
                            }

                            try {
                                // Saved with STATUS_SUCCESS after printing has started, as in case
                                // 6.
                                saveRecord(out9, AppConfig.STATUS_SUCCESS);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(out9);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "2": the reply's fields are returned with the failure text, with no
                // print and no save.
                case 10:

                    MIS_OUT_DATA out10 = new MIS_OUT_DATA();
                    Bundle bundle10;
                    bundle10= new Bundle();
                    bundle10=msg.getData();
                    String rspdata10 = bundle10.getString("rspdata");

                    try {
                        JSONObject jsondata = new JSONObject(rspdata10);
                        if(bundle10.getString("jylx").equals("codequery")) {
                            if (-1 !=rspdata10.indexOf("return_code")) {
                                out10.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 !=rspdata10.indexOf("card_no")) {
                                out10.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdata10.indexOf("total_amt")) {
                                out10.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out10.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 !=rspdata10.indexOf("pay_time")) {
                                out10.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out10.setTrans_time(transTime);
                            // Unlike the other cases, a blank order_id is skipped here, so
                            // Trans_bankno stays unset instead of becoming an empty string.
                            if ((-1 !=rspdata10.indexOf("order_id"))&&(jsondata.getString("order_id").trim().length()>0)) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out10.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata10.indexOf("out_trade_no")) {
                                out10.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata10.indexOf("payment_amt")) {
                                out10.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata10.indexOf("total_disc_amt")) {
                                out10.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata10.indexOf("channel")) {
                                out10.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata10.indexOf("trx_ser_no")) {
                                out10.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out10.setRspcode_txt("支付失败");

                            Gson gson10 = new Gson();
                            jsonStr = gson10.toJson(out10);
                            Intent intent10 = new Intent();
                            intent10.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP15", jsonStr);
                            setResult(RESULT_OK, intent10);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "3": returned with the 已撤销 text; nothing is printed or saved.
                case 11:
                    MIS_OUT_DATA out11 = new MIS_OUT_DATA();
                    Bundle bundle11;
                    bundle11= new Bundle();
                    bundle11=msg.getData();
                    String rspdata11 = bundle11.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata11);
                        if(bundle11.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata11.indexOf("return_code")) {
                                out11.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata11.indexOf("card_no")) {
                                out11.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdata11.indexOf("total_amt")) {
                                out11.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out11.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata11.indexOf("pay_time")) {
                                out11.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out11.setTrans_time(transTime);
                            if (-1 != rspdata11.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out11.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata11.indexOf("out_trade_no")) {
                                out11.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata11.indexOf("payment_amt")) {
                                out11.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata11.indexOf("total_disc_amt")) {
                                out11.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata11.indexOf("channel")) {
                                out11.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata11.indexOf("trx_ser_no")) {
                                out11.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out11.setRspcode_txt("已撤销");

                            Gson gson11 = new Gson();
                            jsonStr = gson11.toJson(out11);
                            Intent intent11 = new Intent();
                            intent11.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP16", jsonStr);
                            setResult(RESULT_OK, intent11);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "4": returned with a text asking for a later query; nothing is
                // printed or saved.
                case 12:
                    MIS_OUT_DATA out12 = new MIS_OUT_DATA();
                    Bundle bundle12;
                    bundle12= new Bundle();
                    bundle12=msg.getData();
                    String rspdata12 = bundle12.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata12);
                        if(bundle12.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata12.indexOf("return_code")) {
                                out12.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata12.indexOf("card_no")) {
                                out12.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdata12.indexOf("total_amt")) {
                                out12.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out12.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata12.indexOf("pay_time")) {
                                out12.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out12.setTrans_time(transTime);
                            if (-1 != rspdata12.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out12.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata12.indexOf("out_trade_no")) {
                                out12.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata12.indexOf("payment_amt")) {
                                out12.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata12.indexOf("total_disc_amt")) {
                                out12.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata12.indexOf("channel")) {
                                out12.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata12.indexOf("trx_ser_no")) {
                                out12.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out12.setRspcode_txt("撤销中请稍后查询");

                            Gson gson12 = new Gson();
                            jsonStr = gson12.toJson(out12);
                            Intent intent12 = new Intent();
                            intent12.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP17", jsonStr);
                            setResult(RESULT_OK, intent12);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "5": returned with the full-refund text; nothing is printed or saved.
                case 13:
                    MIS_OUT_DATA out13 = new MIS_OUT_DATA();
                    Bundle bundle13;
                    bundle13= new Bundle();
                    bundle13=msg.getData();
                    String rspdata13 = bundle13.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata13);
                        if(bundle13.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata13.indexOf("return_code")) {
                                out13.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata13.indexOf("card_no")) {
                                out13.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdata13.indexOf("total_amt")) {
                                out13.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out13.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata13.indexOf("pay_time")) {
                                out13.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out13.setTrans_time(transTime);
                            if (-1 != rspdata13.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out13.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata13.indexOf("out_trade_no")) {
                                out13.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata13.indexOf("payment_amt")) {
                                out13.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata13.indexOf("total_disc_amt")) {
                                out13.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata13.indexOf("channel")) {
                                out13.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata13.indexOf("trx_ser_no")) {
                                out13.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out13.setRspcode_txt("已全额退款");

                            Gson gson13 = new Gson();
                            jsonStr = gson13.toJson(out13);
                            Intent intent13 = new Intent();
                            intent13.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP18", jsonStr);
                            setResult(RESULT_OK, intent13);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "6": returned with the partial-refund text; nothing is printed or
                // saved.
                case 14:
                    MIS_OUT_DATA out14 = new MIS_OUT_DATA();
                    Bundle bundle14;
                    bundle14= new Bundle();
                    bundle14=msg.getData();
                    String rspdata14 = bundle14.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata14);
                        if(bundle14.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata14.indexOf("return_code")) {
                                out14.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata14.indexOf("card_no")) {
                                out14.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdata14.indexOf("total_amt")) {
                                out14.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out14.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata14.indexOf("pay_time")) {
                                out14.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out14.setTrans_time(transTime);
                            if (-1 != rspdata14.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out14.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata14.indexOf("out_trade_no")) {
                                out14.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata14.indexOf("payment_amt")) {
                                out14.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 !=rspdata14.indexOf("total_disc_amt")) {
                                out14.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata14.indexOf("channel")) {
                                out14.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata14.indexOf("trx_ser_no")) {
                                out14.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out14.setRspcode_txt("已部分退款");

                            Gson gson10 = new Gson();
                            jsonStr = gson10.toJson(out14);
                            Intent intent10 = new Intent();
                            intent10.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP19", jsonStr);
                            setResult(RESULT_OK, intent10);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // pay_status "7": returned with a text asking for a later query; nothing is
                // printed or saved.
                case 15:

                    MIS_OUT_DATA out15 = new MIS_OUT_DATA();
                    Bundle bundle15;
                    bundle15= new Bundle();
                    bundle15=msg.getData();
                    String rspdata15 = bundle15.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata15);
                        if(bundle15.getString("jylx").equals("codequery")) {
                            if (-1 != rspdata15.indexOf("return_code")) {
                                out15.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdata15.indexOf("card_no")) {
                                out15.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdata15.indexOf("total_amt")) {
                                out15.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            out15.setTrans_merchno(transDto.getTradeMsg());
                            if (-1 != rspdata15.indexOf("pay_time")) {
                                out15.setTrans_date(jsondata.getString("pay_time"));
                            }
                            out15.setTrans_time(transTime);
                            if (-1 != rspdata15.indexOf("order_id")) {
                                String orderId = jsondata.getString("order_id").trim();
                                String bankNo = orderId.substring(Math.max(0, orderId.length() - 15),orderId.length());//摘取银行15位小票号
                                out15.setTrans_bankno(bankNo);
                            }
                            if (-1 != rspdata15.indexOf("out_trade_no")) {
                                out15.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdata15.indexOf("payment_amt")) {
                                out15.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdata15.indexOf("total_disc_amt")) {
                                out15.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdata15.indexOf("channel")) {
                                out15.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdata15.indexOf("trx_ser_no")) {
                                out15.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            out15.setRspcode_txt("退款中请稍后查询");

                            Gson gson15 = new Gson();
                            jsonStr = gson15.toJson(out15);
                            Intent intent15 = new Intent();
                            intent15.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP20", jsonStr);
                            setResult(RESULT_OK, intent15);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Every failure from either task lands here: rspcode "-1" and the text from
                // return_msg, with nothing saved. When the message carries the whole server reply,
                // because of an unknown pay_status or a non-"0" return_code, return_msg must be
                // present or getString throws and no result is returned.
                case 16:

                    MIS_OUT_DATA out16 = new MIS_OUT_DATA();
                    Bundle bundle16;
                    bundle16= new Bundle();
                    bundle16=msg.getData();
                    String rspdata16 = bundle16.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata16);
                        if(bundle16.getString("jylx").equals("codequery") || bundle16.getString("jylx").equals("codetkcx")) {
                            out16.setRspcode("-1");
                            out16.setRspcode_txt(jsondata.getString("return_msg"));

                            Gson gson16 = new Gson();
                            jsonStr = gson16.toJson(out16);
                            Intent intent16 = new Intent();
                            intent16.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP21", jsonStr);
                            setResult(RESULT_OK, intent16);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Returning false lets Handler go on to its own handleMessage, which this Handler does
            // not override.
            return false;
        }
    });

    /**
     * Loads the pending records into the list and sets up the confirm dialog for taps. onCreate
     * calls it before reading option.properties. Taps are handled only after onCreate returns, so
     * transDto is filled by then. An error while loading or binding shows a toast and leaves the
     * list with no adapter.
     */
    public final void initView() {

        setTitle("未知交易查询");

        listView = (ListView) findViewById(R.id.trans_list);

        // 读取订单数据
        try {

            records = loadRecords();
            adapter = new RecordAdapter();
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // position indexes records directly, matching RecordAdapter, which draws row n
                    // from records.get(n).
                    final OrderRecord record = records.get(position);
                    // The record's print data goes into transDto's OrderId field as soon as the
                    // row is tapped, even if the dialog is then cancelled.
                    transDto.setOrderId(record.getPrintData());

                    AlertDialog.Builder builder = new AlertDialog.Builder(UTransListView.this);
                    builder.setTitle("是否查询该笔交易");
                    // Not cancelable: back presses and outside taps leave it open, and only its
                    // two buttons close it.
                    builder.setCancelable(false);

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // These values sit in fields so that the worker thread and later
                            // messageHandler can read them. They are written before Thread.start,
                            // which makes them visible to the started thread.
                            outTradeNo = record.getOrderNo();
                            // The stored amount (yuan) is turned back into fen: "12.34" gives "1234".
                            amount = new BigDecimal(record.getAmount()).movePointRight(2).toPlainString();
                            transType = record.getTransType();
                            // 消费 is tested first, so a type containing both words runs queryTask,
                            // and a type with neither word starts nothing. Each confirm starts a
                            // new thread on the same Runnable, so two confirms run two queries.
                            if(-1 != transType.indexOf("消费")) {
                                new Thread(queryTask).start();
                            }else if(-1 != transType.indexOf("退货")){
                                new Thread(refundTask).start();
                            }

                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // The dialog is built and shown on the main thread, inside the click listener.
                    builder.create().show();

                }
            });
        } catch (Throwable e) {
            Toast.makeText(this, "读取数据出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a LocalOrderStore on this activity and returns queryPendingApi's list as is, which
     * records and the adapter then use directly.
     */
    public List<OrderRecord> loadRecords() {
        LocalOrderStore store = new LocalOrderStore(this);
        return store.queryPendingApi();
    }

    /**
     * These four fields carry one query's context from the dialog, through the worker thread, into
     * messageHandler. A second confirm before the first result arrives overwrites them.
     */
    public String outTradeNo;
    public String amount;
    public String transType;
    public String transTime;
    public int signType = 0;// 签名方式标志：0-RSA   1-RSA2


    /**
     * Prints lines on a new thread through deviceManager. Each entry is printed as text, followed
     * by a barcode of the bank number when it has at least 15 characters, a reprint banner when
     * TransCode is "13", a signature block and a feed. printResultHandler gets 0 when the last
     * printText returned 0, and 1 otherwise or when connect fails. The thread is kept in
     * printThread so onDestroy can leave the device to it.
     */
    public final void printUsbReceipt(List<String> lines, MIS_OUT_DATA outData) {



         // printTask is static, so this replaces any task UsbReceiver stored there, and it is
         // started right away below.
         printTask = new Runnable() {

            @Override
            public void run() {
            // 注册Usb状态改变广播接收者
        	if(usbReceiver==null) {
                // Made and registered only on the first print of this instance, from the print
                // thread; later prints reuse it.
                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                usbReceiver = new UsbReceiver();
                registerReceiver(usbReceiver, filter);
        	}
            PrinterConnection connection = new PrinterConnection(UTransListView.this);
            // Only a return of 0 goes on to printing; any other value sends 1 to
            // printResultHandler and prints nothing.
            int connectStatus = deviceManager.connect(connection);
                if (connectStatus == 0) {
                    deviceManager.setMode(0);

                // Starts at 100 so that an empty list reports failure: the loop never runs and the
                // value stays non-zero.
                int printResult = 100;
                    try {
                        for (int i = 0; i < lines.size(); i++) {

                            // Only the last entry's result survives. For two entries, results 0
                            // then 1 report failure, and 1 then 0 report success.
                            printResult = deviceManager.printText(lines.get(i), "GBK", false);

                            deviceManager.setBarcodeOption(2);
                            // The barcode holds the last 15 characters of the bank number; a
                            // shorter or missing number prints no barcode.
                            if (outData.getTrans_bankno() != null && outData.getTrans_bankno().length() >= 15) {
                            // The substring keeps the last 15 characters, so the length argument
                            // always works out to 15. An 18-character bank number prints its
                            // characters 3 to 17; 73 is passed through as given.
                            deviceManager.printBarcode(73,outData.getTrans_bankno().substring((outData.getTrans_bankno().length()-15),outData.getTrans_bankno().length()).length()
                                                   , outData.getTrans_bankno().substring((outData.getTrans_bankno().length()-15),outData.getTrans_bankno().length()));
                            }

                            // The banner is added to every entry when transDto's TransCode is
                            // "13"; otherwise each entry goes straight to the signature block.
                            if("13".equals(transDto.getTransCode())){

                                deviceManager.printText("\n                *** 重 印 ***     \n","GBK",false);
                            }
                            // The divider, signature lines and confirmation text are printed after
                            // every entry, and feedLines ends each one.
                            deviceManager.printText("----------------------------------------------\n", "GBK", false);
                            deviceManager.printText("持卡人签名：\n\n\n", "GBK", false);
                            deviceManager.printText("==============================================\n","GBK",true);
                            deviceManager.printText("    本人确认以上交易，同意将其记入本卡账户。\n","GBK",true);
                            deviceManager.feedLines(66, 0);

                        }
                        if (printResult == 0) {
                            printResultHandler.sendEmptyMessage(0);
                        } else {
                            printResultHandler.sendEmptyMessage(1);
                        }

                        // This is reached only when every copy printed without an exception. The
                        // device is also released in onDestroy, unless this print still runs then.
                        deviceManager.disconnect();
            	} catch (UnsupportedEncodingException e) {
                    // Only UnsupportedEncodingException is caught. In that case neither result
                    // message is sent and the device stays connected.
                    e.printStackTrace();
                }
                } else {
                    printResultHandler.sendEmptyMessage(1);
                }

        	        }
        	};

            (printThread = new Thread(printTask)).start();

    }

    /**
     * Prints through the ApiHolder printer. Without ApiHolder.api it only shows a toast and
     * returns.
     */
    public final void printToPrinter(List<String> lines, MIS_OUT_DATA outData) {
        try {
            if (null == ApiHolder.api) {
                Toast.makeText(this, "hisenseapi == null ",  Toast.LENGTH_SHORT).show();
                return;
            }
            // Runs on the main thread, since both callers are handler cases.
            printer = ApiHolder.api.getPrinter();
            // queryDeviceType is asked at 115200 with 500 passed through. A null answer skips the
            // model and serial setup but printing still goes ahead.
            final String strDevType = printer.queryDeviceType(115200, 500);
            if (strDevType != null) {
                int modeltype = 0;

                // The model is 1 only when the answer contains the second name tested; the first
                // name and every other answer give 0.
                if (strDevType.contains("PT58KM")) {
                    modeltype = 0;
                } else if (strDevType.contains("POS802")) {
                    modeltype = 1;
                } else {
                    modeltype = 0;
                }

                printer.setSerialConfig(115200, true);

                printer.setModel(modeltype);
            }
            if (null == printer) {
                Toast.makeText(this, "printer == null ", Toast.LENGTH_SHORT).show();
                return;
            }

            String status = "";

            // Each entry prints as text, then the bank-number barcode under the same 15-character
            // rule as printUsbReceipt, then two feeds. The paper is cut once, after the last
            // entry.
            for (int i = 0; i < lines.size(); i++) {
                status += printer.printText(lines.get(i).toString(), 0, 0);
                if (outData.getTrans_bankno() != null && outData.getTrans_bankno().length() >= 15) {
                status += printer.printBarcode(outData.getTrans_bankno().substring((outData.getTrans_bankno().length()-15),outData.getTrans_bankno().length()));
                }

                printer.feed(2, 0);
                printer.lineFeed();

            }
            printer.feed(2, 0);
            printer.cutPaper();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception shows a toast, and the calling case still goes on to save and finish.
            Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存到数据库
     */
    public void saveRecord(MIS_OUT_DATA mis_out, int status) {

        // Builds a fresh OrderRecord from mis_out and the given status and hands it to
        // store.update. The amount and transaction type are not copied; every other listed field
        // is taken from mis_out as it returns it.
        LocalOrderStore store = new LocalOrderStore(UTransListView.this);

        OrderRecord record = new OrderRecord();
        record.setTransDate(mis_out.getTrans_date());
        record.setCardNo(mis_out.getTrans_cardno());
        record.setBankOrderNo(mis_out.getTrans_bankno());
        record.setTransChannel(mis_out.getTrans_channle());
        record.setTransTime(mis_out.getTrans_time());
        record.setRealAmount(mis_out.getTrans_settleamount());
        record.setDisAmount(mis_out.getTrans_discountamount());
        record.setOrderNo(mis_out.getTrans_orderno());
        record.setTransRrn(mis_out.getTrans_referno());
        // status is the AppConfig.STATUS_ value chosen by the calling case: PENDING, FAILURE or
        // SUCCESS.
        record.setTransStatus(status);
        record.setMerNo(mis_out.getTrans_merchno());
        record.setTerNo(mis_out.getTrans_termno());

        store.update(record);
    }

    // 返回之前的处理
    @Override
    public void onBackPressed() {
        // Returns RESULT_FIRST_USER with "out" holding plain text rather than JSON, so a caller
        // has to check the result code before parsing "out". putExtras copies the bundle's
        // entries, so the text sits under the same key as the JSON results.
        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("out", "用户取消");
        intents.putExtras(bundle);
        setResult(Activity.RESULT_FIRST_USER, intents);
        finish();
        // finish runs first, so the result set above is the one delivered; super.onBackPressed
        // then acts on an activity that is already finishing.
        super.onBackPressed();
    }

    /**
     * Order matters here. The keys are read first, the list is filled, and then option.properties
     * fills transDto, merappId and the URLs. Any failure sets RESULT_FIRST_USER with a text "out"
     * and finishes before the remaining settings are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utrans_list);

        // 读取私钥和AES密钥
        privateKey = LogWriter.readPrivateKey();
        // Both keys are read before the list appears; the tasks read them only when a tap starts
        // one.
        aesText = LogWriter.readAesText();

        // 初始化界面
        initView();

        // intents and bundle collect the error text for whichever step below fails first.
        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        String optionsFile = "option.properties";
        Properties props;
        try {
            // loadProperties returns an empty set when the file cannot be read, so every setting
            // below then takes its default rather than failing.
            props = loadProperties(this, PathConfig.keyDir + optionsFile);//读取系统配置文件option.properties
            // Each setting follows one rule: when isNotEmpty is false the default in the first
            // branch is used, and otherwise the trimmed value.
            transDto.setGatewayAddress(!StringUtils.isNotEmpty(props.getProperty("zjip")) ? "1.1.1.1" : props.getProperty("zjip").trim());
            try {
                // A non-numeric zjtimeout such as "abc" throws NumberFormatException. The inner
                // catch reports it, sets the result and ends onCreate before the later settings
                // are read.
                transDto.setTermState(Integer.parseInt(!StringUtils.isNotEmpty(props.getProperty("zjtimeout")) ? "1" : props.getProperty("zjtimeout").trim()));
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"主机超时时间设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "主机超时时间设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }

            transDto.setMerchantName(!StringUtils.isNotEmpty(props.getProperty("mername")) ? "test"
                    : props.getProperty("mername").trim());
            // merid lands in TradeMsg, which both tasks send as mer_id and the handler returns as
            // Trans_merchno.
            transDto.setTradeMsg(!StringUtils.isNotEmpty(props.getProperty("merid")) ? "123456789011"
                    : props.getProperty("merid").trim());
            transDto.setOperatorName(!StringUtils.isNotEmpty(props.getProperty("merkey")) ? "000000000000000"
                    : props.getProperty("merkey").trim());
            transDto.setTradeStatus(!StringUtils.isNotEmpty(props.getProperty("terid")) ? "66666666"
                    : props.getProperty("terid").trim());

            try {
                // printnum is parsed the same way as zjtimeout and ends onCreate on a non-numeric
                // value; it defaults to 2.
                transDto.setPrintCount(Integer.parseInt(!StringUtils.isNotEmpty(props.getProperty("printnum")) ? "2" : props.getProperty("printnum").trim()));
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"打印联数设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "打印联数设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }

            transDto.setUpdateIp(StringUtils.isNotEmpty(props.getProperty("updateip")) ? props.getProperty("updateip").trim() : "1.1.1.1");//更新IP
            transDto.setUpdatePort(!StringUtils.isNotEmpty(props.getProperty("updateport")) ? "1200" : props.getProperty("updateport").trim());//更新端口
            // printType picks the print route in messageHandler; the default "0" matches none.
            transDto.setPrintType(!StringUtils.isNotEmpty(props.getProperty("printType")) ? "0" : props.getProperty("printType").trim());
            // Serial port of route "2", as TransActivity reads it.
            transDto.setSerialPrinterPort(StringUtils.isNotEmpty(props.getProperty("datackh")) ? props.getProperty("datackh").trim() : "");

            bsUrl = !StringUtils.isNotEmpty(props.getProperty("bsurl")) ? "" : props.getProperty("bsurl").trim();
            zsUrl = !StringUtils.isNotEmpty(props.getProperty("zsurl")) ? "" : props.getProperty("zsurl").trim();
            // These paths default to empty. With an empty cxurl the query posts to serverUrl alone
            // and signs just "?" plus the parameters.
            cxUrl = !StringUtils.isNotEmpty(props.getProperty("cxurl")) ? "" : props.getProperty("cxurl").trim();
            tkUrl = !StringUtils.isNotEmpty(props.getProperty("tkurl")) ? "" : props.getProperty("tkurl").trim();
            tkcxUrl = !StringUtils.isNotEmpty(props.getProperty("tkcxurl")) ? "" : props.getProperty("tkcxurl").trim();

            // The URLs are plain concatenation of serverUrl and each path, with no separator added
            // between them.
            transDto.setReserveField(new AppConfig().serverUrl + zsUrl);
            transDto.setReserveField2(new AppConfig().serverUrl + bsUrl);
            transDto.setReserveField3(new AppConfig().serverUrl + cxUrl);
            transDto.setReserveField4(new AppConfig().serverUrl + tkUrl);
            transDto.setReserveField5(new AppConfig().serverUrl + tkcxUrl);

            try {
                transDto.setShowWindow(("0".equals(props.getProperty("isshowwindow"))) ? false : true);
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"是否显示悬浮窗设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "是否显示悬浮窗设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }
            try {
                // isrsaset "0" selects RSA signing; any other value, a missing key included,
                // selects RSA2 in both tasks.
                transDto.setNeedConfirm(("0".equals(props.getProperty("isrsaset"))) ? false : true);
            } catch(Exception e) {

                Toast.makeText(UTransListView.this,"加密方式："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "加密方式："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }
            // Sent as app_id in both tasks; empty when the property is unset.
            merappId = StringUtils.isNotEmpty(props.getProperty("merappid")) ? props.getProperty("merappid").trim() : "";

            transDto.setFlagOk(true);
            transDto.setOffline(true);

        } catch(Exception e) {
            // 处理异常
            Toast.makeText(this,"读取系统参数失败："+e.getMessage(), Toast.LENGTH_LONG).show();
            // Reached by exceptions outside the inner catches; loadProperties handles its own read
            // errors.
            bundle.putString("out", "读取系统参数失败："+e.getMessage());
            intents.putExtras(bundle);
            setResult(Activity.RESULT_FIRST_USER, intents);
            finish();
            return;
        }

    }

    /**
     * Static and reassigned by both printUsbReceipt and UsbReceiver. It holds only the latest
     * task, and each task is started right after it is stored.
     */
    public static Runnable printTask;
    /** The USB print of printUsbReceipt; onDestroy leaves the printer to it while it runs. */
    public Thread printThread;
    /**
     * Receives 0 or 1 from the USB print thread and shows the matching toast on the main thread;
     * other codes are ignored.
     */
    public Handler printResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    Toast.makeText(UTransListView.this, "连接/打印成功", Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(UTransListView.this, "连接/打印失败", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Draws records into order_list_item rows. It reads the records field on every call, so a
     * replaced or changed list needs notifyDataSetChanged to show.
     */
    public class RecordAdapter extends BaseAdapter {

        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            // The id is simply the position, the same index the click listener uses.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            ViewHolder holder;

            // A recycled row keeps its ViewHolder in its tag, so the findViewById lookups run only
            // when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.order_list_item, parent, false);
                holder = new ViewHolder();

                holder.iconView = (ImageView) convertView.findViewById(R.id.item_type_icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_order_type);
                holder.statusText = (TextView) convertView.findViewById(R.id.item_order_status);
                holder.timeText = (TextView) convertView.findViewById(R.id.item_order_time);
                holder.cardText = (TextView) convertView.findViewById(R.id.item_card_no);
                holder.orderText = (TextView) convertView.findViewById(R.id.item_order_no);
                holder.noteText = (TextView) convertView.findViewById(R.id.item_order_note);
                holder.refText = (TextView) convertView.findViewById(R.id.item_order_refer_no);
                convertView.setTag(holder);
            }

            // This row's record. Its channel code below picks the icon, and any unlisted code,
            // null included, falls to the pay icon.
            OrderRecord record = records.get(position);

            //背景图标
            if ("92".equals(record.getTransChannel())){
                holder.iconView.setBackgroundResource(R.drawable.ic_item_spent_logo);
            } else if ("91".equals(record.getTransChannel())){
                holder.iconView.setBackgroundResource(R.drawable.ic_item_cancel_logo);
            } else if ("93".equals(record.getTransChannel())){
                holder.iconView.setBackgroundResource(R.drawable.ic_item_revoke_logo);
            } else if ("99".equals(record.getTransChannel())){
                holder.iconView.setBackgroundResource(R.drawable.ic_item_others_logo);
            } else if ("94".equals(record.getTransChannel())){
                holder.iconView.setBackgroundResource(R.drawable.ic_item_eject_money);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.ic_item_pay_logo);
            }

            // The order number fills both the title and the order field. refText shows the type,
            // noteText the amount, and the status int is shown as its number.
            holder.titleText.setText(record.getOrderNo());
            holder.cardText.setText(record.getCardNo());
            holder.orderText.setText(record.getOrderNo());
            holder.refText.setText(record.getTransType());
            holder.noteText.setText(record.getAmount());
            holder.timeText.setText(record.getTransTime());
            holder.statusText.setText(String.valueOf(record.getTransStatus()));
            holder.timeText.setText(record.getTransTime());

            return convertView;
        }

        /**
         * Holds the views of one row, found once when the row is inflated.
         */
        public class ViewHolder {
            public ImageView iconView;
            public TextView titleText;
            public TextView statusText;
            public TextView timeText;
            public TextView cardText;
            public TextView orderText;
            public TextView noteText;
            public TextView refText;
        }

    }

    /**
     * Loads filePath as a Properties file. Any error is printed and the set is returned as far as
     * it was loaded, which is empty when the file cannot be opened. The stream is closed in
     * finally, and a failure to close is ignored.
     */
    public Properties loadProperties(Context context, String filePath) {
        Properties p = new Properties();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            p.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
        return p;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_utrans_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_back returns the same cancel result as onBackPressed; every item still falls
        // through to super.
        if (id == R.id.action_back) {
        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("out", "用户取消");
        intents.putExtras(bundle);
        setResult(Activity.RESULT_FIRST_USER, intents);
        finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to USB detach and attach while registered, from the first USB print until onDestroy.
     * A detach drops the shared AppSettings connection only when that connection is a
     * PrinterConnection. An attach reconnects on a new thread unless a connection already exists,
     * and reports the outcome in a toast.
     */
    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            LogWriter.writeVposLog("action", action);
            // The literals equal UsbManager.ACTION_USB_DEVICE_DETACHED and
            // ACTION_USB_DEVICE_ATTACHED, the only two actions in the filter.
            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {//拔出

                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A detach broadcast without a device extra is ignored.
                if (usbDevice != null) {
                    if (AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
                        AppSettings.getInstance().disconnect();
                        Toast.makeText(UTransListView.this, "断开连接", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {//插入
                // Already connected: nothing to do, and no toast.
                if (AppSettings.getInstance().isConnected()) {
                    return;
                }
                // Overwrites the static printTask, the same field printUsbReceipt uses, and starts
                // it at once.
                printTask = new Runnable() {

                    @Override
                    public void run() {
                        PrinterConnection connection = new PrinterConnection(UTransListView.this);
                        int connectStatus = AppSettings.getInstance().connect(connection);

                        String s = "";
                        if (connectStatus == 0) {
                            s = "连接成功";
                        } else {
                            s = "连接失败";
                        }
                        final String msg = s;
                        // The toast is posted to the main thread because the connect runs on the
                        // new thread.
                        runOnUiThread(new Runnable() {

                            public void run() {
                                Toast.makeText(UTransListView.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                };
                new Thread(printTask).start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting this to null prevents a second release, but any later print attempt in this
        // activity would fail on it. A USB print that still runs closes the printer itself.
        if (deviceManager != null && (printThread == null || !printThread.isAlive())) {
            deviceManager.disconnect();
            deviceManager = null;
            LogWriter.writeVposLog("资源已经关闭", "");
        }
        // Non-null only after printUsbReceipt has registered it, so the unregister pairs with that
        // one registration.
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
    }
}
