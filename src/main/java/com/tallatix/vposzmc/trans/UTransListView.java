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

    public ListView listView;
    public RecordAdapter adapter;
    public List<OrderRecord> records;

    public TransDTO st_aplinfo = new TransDTO();
    public String RSA_privateKey = "";
    public String RSA_publicKey = "";
    public String merappId = "";
    public List<String> printlinedata = null;
    public String bsUrl = "";
    public String zsUrl = "";
    public String tkUrl = "";
    public String cxUrl = "";//查询url
    public String tkcxUrl = "";//退款查询url
    public UsbReceiver usbReceiver;
    public AppSettings deviceManager = AppSettings.getInstance();
    public static MerchantConfig printer;

    public Runnable queryTask = new Runnable() {
        public void run() {

            // transTime is written on this worker thread and read later by messageHandler on the
            // main thread, where it fills Trans_time.
            transTime = DateUtil.getTradeTime();
            // 交易日期时间
            String orderTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

            ICBC_IN_DATA mercIn=new ICBC_IN_DATA();
            mercIn.setMer_id(st_aplinfo.getTradeMsg());
            mercIn.setOut_trade_no(outTradeNo);

            st_aplinfo.setMobileNo(DateUtil.getDate());

            Gson gson = new Gson();
            String jsonStr = gson.toJson(mercIn);
            Map<String, String> headersmap = new HashMap();
            try {
                Map<String, String> postmap = new HashMap();
                NetworkHelper.initSsl();
                HttpsURLConnection urlConn = (HttpsURLConnection) (new URL(st_aplinfo.getReserveField3())).openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setReadTimeout(20000);
                urlConn.setConnectTimeout(20000);

                for (String Mapbody : headersmap.keySet()) {
                    urlConn.setRequestProperty(Mapbody, (String)headersmap.get(Mapbody));
                }

                urlConn.setDoOutput(true);
                urlConn.connect();

                // 加签方式
                postmap.put("app_id", merappId);
                postmap.put("msg_id", "msgId");
                postmap.put("format", "json");
                postmap.put("charset", "UTF-8");

                // The isrsaset setting chooses the algorithm. Any value other than "0", including
                // a missing value, gives RSA2 (signType 1); only "0" gives RSA (signType 0).
                // signType is a shared field, so the two tasks each set it before signing.
                if (true == st_aplinfo.isNeedConfirm()) {
                    signType = 1;
                    postmap.put("sign_type", "RSA2");
                } else {
                    signType = 0;
                    postmap.put("sign_type", "RSA");
                }

                postmap.put("biz_content", jsonStr);
                postmap.put("timestamp",orderTime);

                String Mapbody2 = StringUtils.buildQueryString(postmap);
                String mapbodyLog = "Mapbody==" + Mapbody2;
                // 待签名数据：查询地址 + "?" + 参数串
                String flagData = cxUrl + "?" + Mapbody2;
                String signdataLog = "signdata==" + flagData;
                // The signature covers the query address, then "?", then the parameter string
                // built while biz_content and timestamp are still unencoded. The server can only
                // check it against that exact text, so any change to the parameters or their order
                // must happen before this line.
                byte[] signBytes = RsaSign.Rsa_sign(RSA_privateKey.getBytes(), RSA_privateKey.length(), RSA_publicKey.getBytes(), RSA_publicKey.length(), flagData.getBytes(), flagData.length(), signType);

                // An empty signature result is treated as a signing failure. It is reported as
                // what 16 and nothing is sent, although the connection is already open.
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
                // signed text. Base64 flag 0 is DEFAULT, which can insert line breaks; URL
                // encoding then carries them through.
                postmap.put("sign", URLEncoder.encode(Base64.encodeToString(signBytes, 0), "UTF-8"));
                String postBody = StringUtils.buildQueryString(postmap);
                String postBodyLog = "Mapbodynew==" + postBody;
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
                    tranJSON = new JSONObject(resp2);
                    // Both codes are compared as Strings. A numeric JSON 0 is an Integer and does
                    // not match, so it falls through to what 16.
                    if (tranJSON.get("return_code").equals("0")) {
                        // pay_status "0" to "7" maps to handler codes 8 to 15 in order. Any other
                        // status, or a non-zero return_code, goes to 16.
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
                            tranMessage = Message.obtain();
                            tranMessage.what = 16;
                            bundle= new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", tranJSON+"");
                            tranMessage.setData(bundle);
                            messageHandler.sendMessage(tranMessage);
                        }
                    } else {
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

    public Runnable refundTask = new Runnable() {
        public void run() {

            transTime = DateUtil.getTradeTime();
            // 交易日期时间
            String orderTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

            ICBC_IN_DATA mercIn = new ICBC_IN_DATA();
            mercIn.setMer_id(st_aplinfo.getTradeMsg());
            mercIn.setOut_trade_no(outTradeNo);//交易单号
            // 商户交易流水号
            String pos_sn = NewTransActivity.getSerialNumber() + DateUtil.getDate().substring(2, 8) + NewTransActivity.generateRandomString(6);
            mercIn.setReject_no(pos_sn);
            st_aplinfo.setMobileNo(DateUtil.getDate());

            Gson gson = new Gson();
            String jsonStr = gson.toJson(mercIn);
            Map<String, String> headersmap = new HashMap();
            try {
                Map<String, String> postmap = new HashMap();
                NetworkHelper.initSsl();

                HttpsURLConnection urlConn = (HttpsURLConnection) (new URL(st_aplinfo.getReserveField5())).openConnection();
                urlConn.setRequestMethod("POST");
                urlConn.setReadTimeout(20000);
                urlConn.setConnectTimeout(20000);

                for (String Mapbody : headersmap.keySet()) {
                    urlConn.setRequestProperty(Mapbody, (String)headersmap.get(Mapbody));
                }

                urlConn.setDoOutput(true);
                urlConn.connect();

                // 加签方式
                postmap.put("app_id", merappId);
                postmap.put("msg_id", "msgId");
                postmap.put("format", "json");
                postmap.put("charset", "UTF-8");

                if (true == st_aplinfo.isNeedConfirm()) {
                    signType = 1;
                    postmap.put("sign_type", "RSA2");
                } else {
                    signType = 0;
                    postmap.put("sign_type", "RSA");
                }

                postmap.put("biz_content", jsonStr);
                postmap.put("timestamp", orderTime);

                String Mapbody2 = StringUtils.buildQueryString(postmap);
                String mapbodyLog = "Mapbody==" + Mapbody2;
                // 待签名数据：退款查询地址 + "?" + 参数串
                String flagData = tkcxUrl + "?" + Mapbody2;
                String signdataLog = "signdata==" + flagData;
                byte[] signBytes = RsaSign.Rsa_sign(RSA_privateKey.getBytes(), RSA_privateKey.length(), RSA_publicKey.getBytes(), RSA_publicKey.length(), flagData.getBytes(), flagData.length(), signType);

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
                postmap.put("sign", URLEncoder.encode(Base64.encodeToString(signBytes, 0), "UTF-8"));
                String postBody = StringUtils.buildQueryString(postmap);
                String postBodyLog = "Mapbodynew==" + postBody;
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
                    tranJSON = new JSONObject(resp2);

                    // Unlike the payment query, a refund query has only two outcomes: return_code
                    // "0" goes to what 6, and anything else goes to what 7.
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

        // Every branch checks the jylx tag. A message whose tag does not match its case is dropped
        // without a result and without finishing.
        public boolean handleMessage(Message msg) {
            String today=DateUtil.getDate();

            switch (msg.what) {

                case 4:
                    Intent intents2 = new Intent();
                    MIS_OUT_DATA mis_out2 = new MIS_OUT_DATA();
                    mis_out2.setRspcode("-1");
                    mis_out2.setRspcode_txt("二维码消费查询超时");
                    mis_out2.setTrans_orderno(outTradeNo);

                    try {
                        saveRecord(mis_out2, AppConfig.STATUS_PENDING);
                    } catch (Throwable e) {
                        Toast.makeText(UTransListView.this, "更新数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    Gson mgson = new Gson();
                    String jsonStr = mgson.toJson(mis_out2);

                    intents2.putExtra("out", jsonStr);
                    LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                    setResult(-1, intents2);
                    finish();
                    break;
                case 5:
                    Intent intents23 = new Intent();
                    MIS_OUT_DATA mis_out23 = new MIS_OUT_DATA();
                    mis_out23.setRspcode("-1");
                    mis_out23.setRspcode_txt("异常结束查询");
                    mis_out23.setTrans_orderno(outTradeNo);

                    try {
                        saveRecord(mis_out23, AppConfig.STATUS_FAILURE);
                    } catch (Throwable e) {
                        Toast.makeText(UTransListView.this, "更新数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    Gson mgson3 = new Gson();
                    String jsonStr3 = mgson3.toJson(mis_out23);

                    intents23.putExtra("out", jsonStr3);
                    LogWriter.writeVposLog("Send TO MIS APP", jsonStr3);
                    setResult(-1, intents23);
                    finish();
                    break;
                case 6:
                    MIS_OUT_DATA mis_out_data = new MIS_OUT_DATA();
                     Bundle bundlet;
                     bundlet= new Bundle();
                    bundlet=msg.getData();
                    String rspdatas = bundlet.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas);
                        if(bundlet.getString("jylx").equals("codetkcx")) {

                            // indexOf searches the raw JSON text, not the keys. A key that is only
                            // a substring of another key, or that appears inside a value, passes
                            // this check. getString then throws JSONException, and the catch below
                            // abandons the whole message without a result.
                            if (-1 != rspdatas.indexOf("return_code")) {
                                // getInt accepts "0" as a string and converts it, whereas the
                                // query cases use getString.
                                mis_out_data.setRspcode(String.valueOf(jsondata.getInt("return_code")));
                            }
                            if (-1 !=rspdatas.indexOf("card_no")) {
                                mis_out_data.setTrans_cardno(jsondata.getString("card_no"));
                            }

                            mis_out_data.setTrans_amount(amount);

                            mis_out_data.setTrans_merchno(st_aplinfo.getTradeMsg());

                            mis_out_data.setTrans_date(today);

                            mis_out_data.setTrans_time(transTime);

                            if (-1 != rspdatas.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                // The last 15 characters are kept; a shorter order_id is kept whole.
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_data.setTrans_bankno(transbank);
                            }


                            mis_out_data.setTrans_orderno(outTradeNo);

                            // 实际退货的金额
                            if (-1 !=rspdatas.indexOf("real_reject_amt")) {
                                mis_out_data.setTrans_settleamount(jsondata.getString("real_reject_amt"));
                            }

                            // 优惠折扣金额
                            if (-1 != rspdatas.indexOf("reject_total_disc_amt")) {
                                mis_out_data.setTrans_discountamount(jsondata.getString("reject_total_disc_amt"));
                            } else if (-1 != rspdatas.indexOf("real_reject_amt")) {
                                String tradetAmount = jsondata.getString("real_reject_amt");
                                // amount is the listed yuan amount moved two places right, so it
                                // is whole fen, as parseInt needs.
                                int tradetDiscountAmount = Integer.parseInt(amount)
                                        - Integer.parseInt(tradetAmount);
                                mis_out_data.setTrans_discountamount(String.valueOf(tradetDiscountAmount));
                            }

                            if (-1 !=rspdatas.indexOf("order_channel")) {
                                mis_out_data.setTrans_channle(jsondata.getString("order_channel"));
                            }

                            if (-1 != rspdatas.indexOf("trace_no")) {
                                mis_out_data.setTrans_referno(jsondata.getString("trace_no"));
                            }

                            mis_out_data.setRspcode_txt("退款成功");
                            List<String> printlinedatas1 = new ArrayList();
                            printlinedata = printlinedatas1;
                            try {
                                printlinedata = new ReceiptBuilder().buildReceipts(st_aplinfo, mis_out_data, transType+"查询");
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                                Toast.makeText(UTransListView.this, "转换打印数据异常" + e.getMessage(),  Toast.LENGTH_SHORT).show();
                            }

                            // printType chooses the output. "5" is the USB printer, "6" is the
                            // ApiHolder printer, "4" is a text file, "1" is the thermal printer,
                            // and "2" is the serial port. "2" is checked separately, so it never
                            // excludes the others. Any other value prints nothing.
                            if ("5".equals(st_aplinfo.getPrintType())) {
                                printUsbReceipt(printlinedata,mis_out_data);
                            } else if ("6".equals(st_aplinfo.getPrintType())) {
                                printToPrinter(printlinedata,mis_out_data);
                            }else if ("4".equals(st_aplinfo.getPrintType())) { //写TXT文件

                                String s = "";
                                // The receipt copies are joined with no separator. Each line must
                                // carry its own line ends.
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
                            else if ("1".equals(st_aplinfo.getPrintType())) {
                                // This sets a process-wide system property, not only one for this
                                // printer.
                                System.setProperty("file.encoding", "GBK");
                                UsbPrinterDriver thermalPrinter = new UsbPrinterDriver(UTransListView.this);
                                thermalPrinter.findDevice(true);
                                byte[] linebyte=new byte[]{0x00,0x00};
                                for(int n=0;n<printlinedata.size();n++) {
                                    linebyte=ByteUtil.concat(linebyte, ByteUtil.textToBytes(printlinedata.get(n), 0, 0, 0));
                                }
                                // The body is framed by two zero bytes on each side: two more go
                                // in front of the two already present, and two go after. Then come
                                // a newline and the cut command.
                                linebyte=ByteUtil.concat(new byte[]{0x00,0x00},linebyte);
                                linebyte=ByteUtil.concat(linebyte,new byte[]{0x00,0x00});
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("\n", 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.textToBytes("" , 0, 0, 0));
                                linebyte=ByteUtil.concat(linebyte,ByteUtil.cutCommand());
                                thermalPrinter.printText(linebyte);
                                thermalPrinter.releaseUsb();
                            }

                            if ("2".equals(st_aplinfo.getPrintType())) { //串口打印
                                // The copies go out on a thread of their own, as on the USB route, so
                                // the pause between them does not hold the screen.
                                new Thread(new Runnable() { public void run() {
                                SerialOperator dev7 = null;
                                try {
                                    // The port comes from getSerialPrinterPort and runs at 9600 baud.
                                    // The third argument is passed through as is.
                                    dev7 = new SerialOperator(st_aplinfo.getSerialPrinterPort(), 9600, 5);

                                    for (int a = 0; a < printlinedata.size(); a++) {
                                        if (a > 0) {
                                            Thread.sleep(6000);
                                        }
                                        // Each copy is sent as GBK bytes.
                                        dev7.sendPrint(printlinedata.get(a).getBytes("GBK"));
                                    }

                                } catch (Exception e) {

                                    runOnUiThread(new Runnable() { public void run() {
                                    Toast.makeText(UTransListView.this, "打印失败，请尝试重打：" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }});
                                } finally {//操作结束关闭流
                                    if (dev7 != null) {
                                        dev7.closeSerialPort();
                                    }
                                }
                                }}).start();
                            }

                            // The refund is recorded as done whatever happened with printing. A
                            // failed save only shows a toast, and the result is still returned.
                            try {
                                saveRecord(mis_out_data, AppConfig.STATUS_SUCCESS);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(mis_out_data);
                            // Every handled case returns RESULT_OK (-1) with the MIS_OUT_DATA JSON
                            // under "out" and then finishes. The caller tells the outcome apart by
                            // rspcode and rspcode_txt, not by resultCode.
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                            setResult(-1, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 7:
                    MIS_OUT_DATA mis_out_data7 = new MIS_OUT_DATA();
                    Bundle bundletcw;
                    bundletcw= new Bundle();
                    bundletcw=msg.getData();
                    String rspdatatcw = bundletcw.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatatcw);
                        if(bundletcw.getString("jylx").equals("codetkcx")) {
                            if (-1 != rspdatatcw.indexOf("return_code")) {
                                mis_out_data7.setRspcode(String.valueOf(jsondata.getInt("return_code")));
                            }
                            mis_out_data7.setTrans_amount(amount);
                            mis_out_data7.setTrans_merchno(st_aplinfo.getTradeMsg());
                            mis_out_data7.setTrans_date(today);
                            mis_out_data7.setTrans_time(transTime);
                            if (-1 !=rspdatatcw.indexOf("return_msg")) {
                                mis_out_data7.setRspcode_txt(jsondata.getString("return_msg"));
                            }

                            try {
                                saveRecord(mis_out_data7, AppConfig.STATUS_FAILURE);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            Gson gson = new Gson();
                            jsonStr = gson.toJson(mis_out_data7);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);

                            setResult(-1, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
              break;
                case 8:
                    MIS_OUT_DATA mis_out_data1 = new MIS_OUT_DATA();
                    Bundle bundle1;
                    bundle1= new Bundle();
                    bundle1=msg.getData();
                    String rspdata = bundle1.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdata);
                        if(bundle1.getString("jylx").equals("codequery")) {
                            // "Paying" is reported to the caller as rspcode -1 and is not saved
                            // locally, so the record stays listed for a later query.
                            mis_out_data1.setRspcode("-1");
                            if (-1 !=rspdata.indexOf("card_no")) {
                                mis_out_data1.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdata.indexOf("total_amt")) {
                                mis_out_data1.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_data1.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 !=rspdata.indexOf("pay_time")) {
                                // Here Trans_date is pay_time from the server, while the refund
                                // cases use today's local DateUtil.getDate().
                                mis_out_data1.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_data1.setTrans_time(transTime);
                            if (-1 !=rspdata.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_data1.setTrans_bankno(transbank);
                            }
                            if (-1 !=rspdata.indexOf("out_trade_no")) {
                                mis_out_data1.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 !=rspdata.indexOf("payment_amt")) {
                                mis_out_data1.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 !=rspdata.indexOf("total_disc_amt")) {
                                mis_out_data1.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 !=rspdata.indexOf("channel")) {
                                mis_out_data1.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 !=rspdata.indexOf("trx_ser_no")) {
                                mis_out_data1.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            // Cases 8 and 10 to 15 only return a result. Only 9 (paid) prints and
                            // saves as done.
                            mis_out_data1.setRspcode_txt("支付中......");
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(mis_out_data1);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP12", jsonStr);

                            setResult(-1, intent);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 9:
                    MIS_OUT_DATA mis_out_datas = new MIS_OUT_DATA();
                    Bundle bundles;
                    bundles= new Bundle();
                    bundles=msg.getData();
                    String rspdatas2 = bundles.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas2);
                        if(bundles.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas2.indexOf("return_code")) {
                                mis_out_datas.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas2.indexOf("card_no")) {
                                mis_out_datas.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdatas2.indexOf("total_amt")) {
                                mis_out_datas.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas2.indexOf("pay_time")) {
                                mis_out_datas.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas.setTrans_time(transTime);
                            if (-1 != rspdatas2.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas.setTrans_bankno( transbank);
                            }
                            if (-1 != rspdatas2.indexOf("out_trade_no")) {
                                mis_out_datas.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas2.indexOf("payment_amt")) {
                                mis_out_datas.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas2.indexOf("total_disc_amt")) {
                                mis_out_datas.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas2.indexOf("channel")) {
                                mis_out_datas.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas2.indexOf("trx_ser_no")) {
                                mis_out_datas.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas.setRspcode_txt("支付成功");
                            List<String> printlinedatas2;
                            printlinedatas2 = new ArrayList();
                            printlinedata = printlinedatas2;
                            try {
                                printlinedata = new ReceiptBuilder().buildReceipts(st_aplinfo, mis_out_datas, transType+"查询");
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                                Toast.makeText(UTransListView.this, "转换打印数据异常" + e.getMessage(),  Toast.LENGTH_SHORT).show();
                            }

                            if ("5".equals(st_aplinfo.getPrintType())) {
                                printUsbReceipt(printlinedata,mis_out_datas);
                            } else if ("6".equals(st_aplinfo.getPrintType())) {
                                printToPrinter(printlinedata,mis_out_datas);
                            }else if ("4".equals(st_aplinfo.getPrintType())) { //写TXT文件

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
                            else if ("1".equals(st_aplinfo.getPrintType())) {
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

                            if ("2".equals(st_aplinfo.getPrintType())) { //串口打印
                                // The copies go out on a thread of their own, as on the USB route, so
                                // the pause between them does not hold the screen.
                                new Thread(new Runnable() { public void run() {
                                SerialOperator dev7 = null;
                                try {
                                    dev7 = new SerialOperator(st_aplinfo.getSerialPrinterPort(), 9600, 5);

                                    for (int a = 0; a < printlinedata.size(); a++) {
                                        if (a > 0) {
                                            Thread.sleep(6000);
                                        }
                                        dev7.sendPrint(printlinedata.get(a).getBytes("GBK"));
                                    }

                                } catch (Exception e) {

                                    runOnUiThread(new Runnable() { public void run() {
                                    Toast.makeText(UTransListView.this, "打印失败，请尝试重打：" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }});
                                } finally {//操作结束关闭流
                                    if (dev7 != null) {
                                        dev7.closeSerialPort();
                                    }
                                }
                                }}).start();
                            }

                            try {
                                saveRecord(mis_out_datas, AppConfig.STATUS_SUCCESS);
                            } catch (Throwable e) {
                                Toast.makeText(UTransListView.this, "保存数据库异常"+e.getMessage(),  Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            Gson gson = new Gson();
                            jsonStr = gson.toJson(mis_out_datas);
                            Intent intent = new Intent();
                            intent.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP", jsonStr);
                            setResult(-1, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:

                    MIS_OUT_DATA mis_out_datas6 = new MIS_OUT_DATA();
                    Bundle bundle6;
                    bundle6= new Bundle();
                    bundle6=msg.getData();
                    String rspdatas10 = bundle6.getString("rspdata");

                    try {
                        JSONObject jsondata = new JSONObject(rspdatas10);
                        if(bundle6.getString("jylx").equals("codequery")) {
                            if (-1 !=rspdatas10.indexOf("return_code")) {
                                mis_out_datas6.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 !=rspdatas10.indexOf("card_no")) {
                                mis_out_datas6.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdatas10.indexOf("total_amt")) {
                                mis_out_datas6.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas6.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 !=rspdatas10.indexOf("pay_time")) {
                                mis_out_datas6.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas6.setTrans_time(transTime);
                            // Only this case skips an empty order_id. The other cases would call
                            // substring on an empty string and throw.
                            if ((-1 !=rspdatas10.indexOf("order_id"))&&(jsondata.getString("order_id").trim().length()>0)) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas6.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas10.indexOf("out_trade_no")) {
                                mis_out_datas6.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas10.indexOf("payment_amt")) {
                                mis_out_datas6.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas10.indexOf("total_disc_amt")) {
                                mis_out_datas6.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas10.indexOf("channel")) {
                                mis_out_datas6.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas10.indexOf("trx_ser_no")) {
                                mis_out_datas6.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas6.setRspcode_txt("支付失败");

                            Gson gson6 = new Gson();
                            jsonStr = gson6.toJson(mis_out_datas6);
                            Intent intent6 = new Intent();
                            intent6.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP15", jsonStr);
                            setResult(-1, intent6);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    MIS_OUT_DATA mis_out_datas7 = new MIS_OUT_DATA();
                    Bundle bundle7;
                    bundle7= new Bundle();
                    bundle7=msg.getData();
                    String rspdatas23 = bundle7.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas23);
                        if(bundle7.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas23.indexOf("return_code")) {
                                mis_out_datas7.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas23.indexOf("card_no")) {
                                mis_out_datas7.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdatas23.indexOf("total_amt")) {
                                mis_out_datas7.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas7.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas23.indexOf("pay_time")) {
                                mis_out_datas7.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas7.setTrans_time(transTime);
                            if (-1 != rspdatas23.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas7.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas23.indexOf("out_trade_no")) {
                                mis_out_datas7.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas23.indexOf("payment_amt")) {
                                mis_out_datas7.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas23.indexOf("total_disc_amt")) {
                                mis_out_datas7.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas23.indexOf("channel")) {
                                mis_out_datas7.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas23.indexOf("trx_ser_no")) {
                                mis_out_datas7.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas7.setRspcode_txt("已撤销");

                            Gson gson1 = new Gson();
                            jsonStr = gson1.toJson(mis_out_datas7);
                            Intent intent1 = new Intent();
                            intent1.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP16", jsonStr);
                            setResult(-1, intent1);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    MIS_OUT_DATA mis_out_datas8 = new MIS_OUT_DATA();
                    Bundle bundle8;
                    bundle8= new Bundle();
                    bundle8=msg.getData();
                    String rspdatas234 = bundle8.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas234);
                        if(bundle8.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas234.indexOf("return_code")) {
                                mis_out_datas8.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas234.indexOf("card_no")) {
                                mis_out_datas8.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdatas234.indexOf("total_amt")) {
                                mis_out_datas8.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas8.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas234.indexOf("pay_time")) {
                                mis_out_datas8.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas8.setTrans_time(transTime);
                            if (-1 != rspdatas234.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas8.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas234.indexOf("out_trade_no")) {
                                mis_out_datas8.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas234.indexOf("payment_amt")) {
                                mis_out_datas8.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas234.indexOf("total_disc_amt")) {
                                mis_out_datas8.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas234.indexOf("channel")) {
                                mis_out_datas8.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas234.indexOf("trx_ser_no")) {
                                mis_out_datas8.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas8.setRspcode_txt("撤销中请稍后查询");

                            Gson gson8 = new Gson();
                            jsonStr = gson8.toJson(mis_out_datas8);
                            Intent intent8 = new Intent();
                            intent8.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP17", jsonStr);
                            setResult(-1, intent8);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 13:
                    MIS_OUT_DATA mis_out_datas9 = new MIS_OUT_DATA();
                    Bundle bundle9;
                    bundle9= new Bundle();
                    bundle9=msg.getData();
                    String rspdatas2345 = bundle9.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas2345);
                        if(bundle9.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas2345.indexOf("return_code")) {
                                mis_out_datas9.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas2345.indexOf("card_no")) {
                                mis_out_datas9.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdatas2345.indexOf("total_amt")) {
                                mis_out_datas9.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas9.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas2345.indexOf("pay_time")) {
                                mis_out_datas9.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas9.setTrans_time(transTime);
                            if (-1 != rspdatas2345.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas9.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas2345.indexOf("out_trade_no")) {
                                mis_out_datas9.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas2345.indexOf("payment_amt")) {
                                mis_out_datas9.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas2345.indexOf("total_disc_amt")) {
                                mis_out_datas9.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas2345.indexOf("channel")) {
                                mis_out_datas9.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas2345.indexOf("trx_ser_no")) {
                                mis_out_datas9.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas9.setRspcode_txt("已全额退款");

                            Gson gson9 = new Gson();
                            jsonStr = gson9.toJson(mis_out_datas9);
                            Intent intent9 = new Intent();
                            intent9.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP18", jsonStr);
                            setResult(-1, intent9);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    MIS_OUT_DATA mis_out_datas10 = new MIS_OUT_DATA();
                    Bundle bundle10;
                    bundle10= new Bundle();
                    bundle10=msg.getData();
                    String rspdatas22345 = bundle10.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas22345);
                        if(bundle10.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas22345.indexOf("return_code")) {
                                mis_out_datas10.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas22345.indexOf("card_no")) {
                                mis_out_datas10.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 != rspdatas22345.indexOf("total_amt")) {
                                mis_out_datas10.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas10.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas22345.indexOf("pay_time")) {
                                mis_out_datas10.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas10.setTrans_time(transTime);
                            if (-1 != rspdatas22345.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas10.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas22345.indexOf("out_trade_no")) {
                                mis_out_datas10.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas22345.indexOf("payment_amt")) {
                                mis_out_datas10.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 !=rspdatas22345.indexOf("total_disc_amt")) {
                                mis_out_datas10.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas22345.indexOf("channel")) {
                                mis_out_datas10.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas22345.indexOf("trx_ser_no")) {
                                mis_out_datas10.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas10.setRspcode_txt("已部分退款");

                            Gson gson10 = new Gson();
                            jsonStr = gson10.toJson(mis_out_datas10);
                            Intent intent10 = new Intent();
                            intent10.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP19", jsonStr);
                            setResult(-1, intent10);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 15:

                    MIS_OUT_DATA mis_out_datas12 = new MIS_OUT_DATA();
                    Bundle bundle12;
                    bundle12= new Bundle();
                    bundle12=msg.getData();
                    String rspdatas222345 = bundle12.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas222345);
                        if(bundle12.getString("jylx").equals("codequery")) {
                            if (-1 != rspdatas222345.indexOf("return_code")) {
                                mis_out_datas12.setRspcode(String.valueOf(jsondata.getString("return_code")));
                            }
                            if (-1 != rspdatas222345.indexOf("card_no")) {
                                mis_out_datas12.setTrans_cardno(jsondata.getString("card_no"));
                            }
                            if (-1 !=rspdatas222345.indexOf("total_amt")) {
                                mis_out_datas12.setTrans_amount(jsondata.getString("total_amt"));
                            }
                            mis_out_datas12.setTrans_merchno(st_aplinfo.getTradeMsg());
                            if (-1 != rspdatas222345.indexOf("pay_time")) {
                                mis_out_datas12.setTrans_date(jsondata.getString("pay_time"));
                            }
                            mis_out_datas12.setTrans_time(transTime);
                            if (-1 != rspdatas222345.indexOf("order_id")) {
                                String transnb = jsondata.getString("order_id").trim();
                                String transbank = transnb.substring(Math.max(0, transnb.length() - 15),transnb.length());//摘取银行15位小票号
                                mis_out_datas12.setTrans_bankno(transbank);
                            }
                            if (-1 != rspdatas222345.indexOf("out_trade_no")) {
                                mis_out_datas12.setTrans_orderno(jsondata.getString("out_trade_no"));
                            }
                            if (-1 != rspdatas222345.indexOf("payment_amt")) {
                                mis_out_datas12.setTrans_settleamount(jsondata.getString("payment_amt"));
                            }
                            if (-1 != rspdatas222345.indexOf("total_disc_amt")) {
                                mis_out_datas12.setTrans_discountamount(jsondata.getString("total_disc_amt"));
                            }
                            if (-1 != rspdatas222345.indexOf("channel")) {
                                mis_out_datas12.setTrans_channle(jsondata.getString("channel"));
                            }
                            if (-1 != rspdatas222345.indexOf("trx_ser_no")) {
                                mis_out_datas12.setTrans_referno(jsondata.getString("trx_ser_no"));
                            }
                            mis_out_datas12.setRspcode_txt("退款中请稍后查询");

                            Gson gson12 = new Gson();
                            jsonStr = gson12.toJson(mis_out_datas12);
                            Intent intent12 = new Intent();
                            intent12.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP20", jsonStr);
                            setResult(-1, intent12);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 16:

                    MIS_OUT_DATA mis_out_datas13 = new MIS_OUT_DATA();
                    Bundle bundle13;
                    bundle13= new Bundle();
                    bundle13=msg.getData();
                    String rspdatas2223456 = bundle13.getString("rspdata");
                    try {
                        JSONObject jsondata = new JSONObject(rspdatas2223456);
                        if(bundle13.getString("jylx").equals("codequery") || bundle13.getString("jylx").equals("codetkcx")) {
                            // A failed query returns only rspcode -1 and the message, with no
                            // order number and no local save.
                            mis_out_datas13.setRspcode("-1");
                            // return_msg must be present. The error paths above always put it, but
                            // a what 16 from a non-zero server return_code only has it if the
                            // server sent it.
                            mis_out_datas13.setRspcode_txt(jsondata.getString("return_msg"));

                            Gson gson13 = new Gson();
                            jsonStr = gson13.toJson(mis_out_datas13);
                            Intent intent13 = new Intent();
                            intent13.putExtra("out", jsonStr);
                            LogWriter.writeVposLog("Send TO MIS APP21", jsonStr);
                            setResult(-1, intent13);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well, and that does
            // nothing by default.
            return false;
        }
    });

    public final void initView() {

        setTitle("未知交易查询");

        listView = (ListView) findViewById(R.id.trans_list);

        // 读取订单数据
        try {

            // If loading throws, no adapter is set and the list stays empty. Only a toast reports
            // the failure.
            records = loadRecords();
            adapter = new RecordAdapter();
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A row click only records which order was picked. The query starts only when
                    // the dialog's positive button is pressed.
                    final OrderRecord record = records.get(position);
                    st_aplinfo.setOrderId(record.getPrintData());

                    AlertDialog.Builder builder = new AlertDialog.Builder(UTransListView.this);
                    builder.setTitle("是否查询该笔交易");
                    builder.setCancelable(false);

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            LocalOrderStore store = new LocalOrderStore(UTransListView.this);
                            MIS_OUT_DATA mis_out_data = new MIS_OUT_DATA();
                            outTradeNo = record.getOrderNo();
                            // The stored amount (yuan) is turned back into fen: "12.34" gives "1234".
                            amount = new BigDecimal(record.getAmount()).movePointRight(2).toPlainString();
                            transType = record.getTransType();
                            // The task is chosen by substring: "消费" runs the payment query and
                            // "退货" runs the refund query. A type containing neither starts
                            // nothing, and the dialog closes with no feedback.
                            if(-1 != transType.indexOf("消费")) {
                                // Each confirm starts a new thread. Repeated confirms can run
                                // queries at the same time, and they share outTradeNo, amount,
                                // signType and transTime.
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
                    builder.create().show();

                }
            });
        } catch (Throwable e) {
            Toast.makeText(this, "读取数据出错：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every order the local store returns is listed, with no filtering by status.
     */
    public List<OrderRecord> loadRecords() {
        LocalOrderStore store = new LocalOrderStore(this);
        return store.queryPendingApi();
    }

    public String outTradeNo;
    public String amount;
    public String transType;
    public String transTime;
    /**
     * This is written by the query tasks just before signing and passed to Rsa_sign.
     */
    public int signType = 0;// 签名方式标志：0-RSA   1-RSA2


    /**
     * USB printing runs on its own thread. The result comes back through printResultHandler: 0 for
     * success, 1 for connect or print failure.
     */
    public final void printUsbReceipt(List<String> printdatas, MIS_OUT_DATA mis_out_datas) {



         // printTask is static and shared with UsbReceiver, so whichever was assigned last
         // replaces the other. Only the local start call below uses this instance.
         printTask = new Runnable() {

            @Override
            public void run() {
            // 注册Usb状态改变广播接收者
        	if(usbReceiver==null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                usbReceiver = new UsbReceiver();
                registerReceiver(usbReceiver, filter);
        	}
            PrinterConnection connection = new PrinterConnection(UTransListView.this);
            int connectStatus = deviceManager.connect(connection);
                if (connectStatus == 0) {
                    deviceManager.setMode(0);

                // This starts as 100 so that an empty list, which never prints, reports failure.
                // Only the last copy's status decides the outcome.
                int printResult = 100;
              final String printMsg = "打印联数"+printdatas.size();
                    try {
                        for (int i = 0; i < printdatas.size(); i++) {

                            printResult = deviceManager.printText((String) printdatas.get(i), "GBK", false);

                            deviceManager.setBarcodeOption(2);
                            // The barcode holds the last 15 characters of the bank number; a
                            // shorter or missing number prints no barcode.
                            if (mis_out_datas.getTrans_bankno() != null && mis_out_datas.getTrans_bankno().length() >= 15) {
                            deviceManager.printBarcode(73,mis_out_datas.getTrans_bankno().substring((mis_out_datas.getTrans_bankno().length()-15),mis_out_datas.getTrans_bankno().length()).length()
                                                   , mis_out_datas.getTrans_bankno().substring((mis_out_datas.getTrans_bankno().length()-15),mis_out_datas.getTrans_bankno().length()));
                            }

                            // Terminal number "13" adds a reprint banner to every copy.
                            if("13".equals(st_aplinfo.getTransCode())){

                                deviceManager.printText("\n                *** 重 印 ***     \n","GBK",false);
                            }
                            deviceManager.printText("----------------------------------------------\n", "GBK", false);
                            deviceManager.printText("持卡人签名：\n\n\n", "GBK", false);
                            deviceManager.printText("==============================================\n","GBK",true);
                            deviceManager.printText("    本人确认以上交易，同意将其记入本卡账户。\n","GBK",true);
                            deviceManager.feedLines(66, 0);
                            final String msgg = "打印状态" + printResult;

                        }
                        if (printResult == 0) {
                            printResultHandler.sendEmptyMessage(0);
                        } else {
                            printResultHandler.sendEmptyMessage(1);
                        }
                        final String msg = "打印状态" + printResult;

                        // This is reached only when every copy printed without an exception. The
                        // device is also released in onDestroy, unless this print still runs then.
                        deviceManager.disconnect();
            	} catch (UnsupportedEncodingException e) {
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
    public final void printToPrinter(List<String> pgdetaildata, MIS_OUT_DATA mis_out_datas55) {
        try {
            if (null == ApiHolder.api) {
                Toast.makeText(this, "hisenseapi == null ",  Toast.LENGTH_SHORT).show();
                return;
            }
            printer = ApiHolder.api.getPrinter();
            // This probes at 115200 baud. An unrecognised model falls back to type 0, the same as
            // PT58KM, and only POS802 uses type 1.
            final String strDevType = printer.queryDeviceType(115200, 500);
            if (strDevType != null) {
                int modeltype = 0;

                if (strDevType.contains("PT58KM")) {
                    modeltype = 0;
                } else if (strDevType.contains("POS802")) {
                    modeltype = 1;
                } else {
                    modeltype = 0;
                }
                final String msg = "strDevType = " + strDevType;

                printer.setSerialConfig(115200, true);

                printer.setModel(modeltype);
            }
            // This check runs after the printer has already been used above, so it only stops
            // printing when createPrinter returned null and probing returned null too.
            if (null == printer) {
                Toast.makeText(this, "printer == null ", Toast.LENGTH_SHORT).show();
                return;
            }

            String status = "";

            for (int i = 0; i < pgdetaildata.size(); i++) {
                status += printer.printText(pgdetaildata.get(i).toString(), 0, 0);
                // Each copy is followed by a code holding the last 15 characters of the bank
                // number, under the same length rule as the USB path.
                if (mis_out_datas55.getTrans_bankno() != null && mis_out_datas55.getTrans_bankno().length() >= 15) {
                status += printer.printBarcode(mis_out_datas55.getTrans_bankno().substring((mis_out_datas55.getTrans_bankno().length()-15),mis_out_datas55.getTrans_bankno().length()));
                }

                printer.feed(2, 0);
                printer.lineFeed();

            }
            printer.feed(2, 0);
            printer.cutPaper();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            final String errstr = e.getLocalizedMessage();
        }
    }

    /**
     * 保存到数据库
     */
    public void saveRecord(MIS_OUT_DATA mis_out, int status) {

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
        record.setTransStatus(status);
        record.setMerNo(mis_out.getTrans_merchno());
        record.setTerNo(mis_out.getTrans_termno());

        store.update(record);
    }

    // 返回之前的处理
    @Override
    public void onBackPressed() {
        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        // The cancel result uses RESULT_FIRST_USER with a plain text "out", unlike the JSON "out"
        // sent with RESULT_OK.
        bundle.putString("out", "用户取消");
        intents.putExtras(bundle);
        setResult(Activity.RESULT_FIRST_USER, intents);
        // finish() is called before super.onBackPressed(), which would also finish, so both lead
        // to the same result being delivered.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utrans_list);

        Intent intent = getIntent();

        // 读取RSA_publicKey
        RSA_publicKey = LogWriter.readPrivateKey();
        RSA_privateKey = LogWriter.readAesText();

        // 初始化界面
        initView();

        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        final Properties properties = new Properties();
        String comport = "option.properties";
        Properties properties1;
        try {
            // loadProperties never throws. A missing or unreadable file gives an empty Properties
            // object, so every default below applies.
            properties1 = loadProperties(this, PathConfig.keyDir + comport);//读取系统配置文件option.properties
            st_aplinfo.setGatewayAddress(!StringUtils.isNotEmpty(properties1.getProperty("zjip")) ? "1.1.1.1" : properties1.getProperty("zjip").trim());
            try {
                // Only a non-numeric zjtimeout or printnum ends the activity here. Absent values
                // fall back to "1" and "2".
                st_aplinfo.setTermState(Integer.parseInt(!StringUtils.isNotEmpty(properties1.getProperty("zjtimeout")) ? "1" : properties1.getProperty("zjtimeout").trim()));
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"主机超时时间设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "主机超时时间设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }

            st_aplinfo.setMerchantName(!StringUtils.isNotEmpty(properties1.getProperty("mername")) ? "test"
                    : properties1.getProperty("mername").trim());
            st_aplinfo.setTradeMsg(!StringUtils.isNotEmpty(properties1.getProperty("merid")) ? "123456789011"
                    : properties1.getProperty("merid").trim());
            st_aplinfo.setOperatorName(!StringUtils.isNotEmpty(properties1.getProperty("merkey")) ? "000000000000000"
                    : properties1.getProperty("merkey").trim());
            st_aplinfo.setTradeStatus(!StringUtils.isNotEmpty(properties1.getProperty("terid")) ? "66666666"
                    : properties1.getProperty("terid").trim());

            try {
                st_aplinfo.setPrintCount(Integer.parseInt(!StringUtils.isNotEmpty(properties1.getProperty("printnum")) ? "2" : properties1.getProperty("printnum").trim()));
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"打印联数设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "打印联数设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }

            st_aplinfo.setUpdateIp(StringUtils.isNotEmpty(properties1.getProperty("updateip")) ? properties1.getProperty("updateip").trim() : "1.1.1.1");//更新IP
            st_aplinfo.setUpdatePort(!StringUtils.isNotEmpty(properties1.getProperty("updateport")) ? "1200" : properties1.getProperty("updateport").trim());//更新端口
            // A missing printType becomes "0", which matches no print branch, so receipts are not
            // printed.
            st_aplinfo.setPrintType(!StringUtils.isNotEmpty(properties1.getProperty("printType")) ? "0" : properties1.getProperty("printType").trim());
            // Serial port of route "2", as TransActivity reads it.
            st_aplinfo.setSerialPrinterPort(StringUtils.isNotEmpty(properties1.getProperty("datackh")) ? properties1.getProperty("datackh").trim() : "");

            bsUrl = !StringUtils.isNotEmpty(properties1.getProperty("bsurl")) ? "" : properties1.getProperty("bsurl").trim();
            zsUrl = !StringUtils.isNotEmpty(properties1.getProperty("zsurl")) ? "" : properties1.getProperty("zsurl").trim();
            cxUrl = !StringUtils.isNotEmpty(properties1.getProperty("cxurl")) ? "" : properties1.getProperty("cxurl").trim();
            tkUrl = !StringUtils.isNotEmpty(properties1.getProperty("tkurl")) ? "" : properties1.getProperty("tkurl").trim();
            tkcxUrl = !StringUtils.isNotEmpty(properties1.getProperty("tkcxurl")) ? "" : properties1.getProperty("tkcxurl").trim();

            // Each address is the base URL plus the path from settings. An empty path leaves only
            // the base URL.
            st_aplinfo.setReserveField(new AppConfig().serverUrl + zsUrl);
            st_aplinfo.setReserveField2(new AppConfig().serverUrl + bsUrl);
            st_aplinfo.setReserveField3(new AppConfig().serverUrl + cxUrl);
            st_aplinfo.setReserveField4(new AppConfig().serverUrl + tkUrl);
            st_aplinfo.setReserveField5(new AppConfig().serverUrl + tkcxUrl);

            try {
                // Any value other than "0", including a missing value, turns this on. The
                // comparison cannot throw, so the catch is never taken.
                st_aplinfo.setShowWindow(("0".equals(properties1.getProperty("isshowwindow"))) ? false : true);
            } catch(Exception e) {
                Toast.makeText(UTransListView.this,"是否显示悬浮窗设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "是否显示悬浮窗设置错误："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }
            try {
                st_aplinfo.setNeedConfirm(("0".equals(properties1.getProperty("isrsaset"))) ? false : true);
            } catch(Exception e) {

                Toast.makeText(UTransListView.this,"加密方式："+e.getMessage(), Toast.LENGTH_LONG).show();
                bundle.putString("out", "加密方式："+e.getMessage());
                intents.putExtras(bundle);
                setResult(Activity.RESULT_FIRST_USER, intents);
                finish();
                return;
            }
            // An empty merappid is sent as an empty app_id.
            merappId = StringUtils.isNotEmpty(properties1.getProperty("merappid")) ? properties1.getProperty("merappid").trim() : "";

            st_aplinfo.setFlagOk(true);
            st_aplinfo.setOffline(true);

        } catch(Exception e) {
            // 处理异常
            Toast.makeText(this,"读取系统参数失败："+e.getMessage(), Toast.LENGTH_LONG).show();
            bundle.putString("out", "读取系统参数失败："+e.getMessage());
            intents.putExtras(bundle);
            setResult(Activity.RESULT_FIRST_USER, intents);
            finish();
            return;
        }

    }

    public static Runnable printTask;
    /** The USB print of printUsbReceipt; onDestroy leaves the printer to it while it runs. */
    public Thread printThread;
    /**
     * This handler has no Looper argument, so it binds to the thread that creates the activity,
     * which is the main thread. That lets the worker thread's messages reach a toast.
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
     * The adapter reads the records field on each call. Reassigning records needs
     * notifyDataSetChanged before the list shows the change.
     */
    public class RecordAdapter extends BaseAdapter {

        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            ViewHolder holder;

            // Views are reused through the ViewHolder tag, so every field must be set on each call
            // or old values will show.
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
     * Any failure to read is swallowed and returns whatever was loaded up to that point, which may
     * be nothing. context is not used.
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
        if (id == R.id.action_back) {
        Intent intents = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("out", "用户取消");
        intents.putExtras(bundle);
        setResult(Activity.RESULT_FIRST_USER, intents);
        finish();
        }
        // The super call runs after finish as well, so the menu item is handled without stopping
        // other handling.
        return super.onOptionsItemSelected(item);
    }

    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            LogWriter.writeVposLog("action", action);
            // These literals equal the UsbManager action constants used in the filter.
            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {//拔出

                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    // Only a printer connected over PrinterConnection is released when a USB
                    // device is detached, whichever device was removed.
                    if (AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
                        AppSettings.getInstance().disconnect();
                        Toast.makeText(UTransListView.this, "断开连接", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {//插入
                // An already open connection is kept, so plugging in another device does not
                // reconnect.
                if (AppSettings.getInstance().isConnected()) {
                    return;
                }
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
                        // The connect runs off the main thread, and the toast has to be posted
                        // back to it.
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
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
    }
}
