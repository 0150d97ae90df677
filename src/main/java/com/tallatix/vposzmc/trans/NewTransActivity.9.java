package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sdk.oi.RsaSign;
import com.google.gson.Gson;
import com.tallatix.vposzmc.R;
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
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.BizContentDecoder;
import unnamed.DateUtil;
import unnamed.InputDialog;
import unnamed.LogWriter;
import unnamed.NetworkHelper;
import unnamed.PrinterConnection;
import unnamed.StringUtils;

public class NewTransActivity extends Activity {
    public TextView statusText;
    public TextView detailText;
    public TransDTO transDto = new TransDTO();
    public Context appContext;
    public Context baseContext;

    public List<String> printLines = new ArrayList<String>();

    /* 支付轮询线程 */
    public PayQueryThread printThread;
    public int pollCount = 0;

    public boolean polling = true;
    public MIS_IN_DATA inData;
    public String orderId;
    public int pendingCount;
    public List<String> pendingLines = null;
    public String lastMessage = "";
    public String deviceId = "";
    public String statusText2 = "";
    public InputDialog dialog;
    public String bankNo = "";
    public AppSettings appSettings = AppSettings.getInstance();

    public UsbReceiver usbReceiver;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trans, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Printing stops before the shared settings connection is closed, so nothing prints on a
        // closed connection.
        stopPrinting();
        super.onDestroy();

        /* 释放资源 */
        if (appSettings != null) {
            appSettings.close();
            appSettings = null;
            AppLog.d("资源已经关闭");
        }

        // The receiver is unregistered only when it was created, since unregistering a receiver
        // that was never registered throws.
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
    }

    /***
     * 处理返回键 重写系统返回操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // 按下的如果是BACK，同时没有重复
            event.startTracking();
            // The exit dialog opens only on the first BACK press; key repeats are skipped so it
            // does not open more than once.
            this.showExitDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触屏控制
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so touches that reach the activity do nothing.
        return true;
    }

    /*
     * 自定义USB监听类
     */
    public class UsbReceiver extends BroadcastReceiver {

        public UsbReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AppLog.d("action", action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) // 拔出USB设备
            {

                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {

                    // Only a PrinterConnection is closed on detach, so a connection of another
                    // type survives the removal of an unrelated USB device.
                    if (AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
                        AppSettings.getInstance().close();

                        Toast.makeText(NewTransActivity.this, "断开连接", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))  // 插入USB设备 (接入对应的打印机信息)
            {
                // An attach event while a connection is already open is ignored, which avoids
                // opening a second connection.
                if (AppSettings.getInstance().isConnected()) {
                    return;
                }

                setPrintTask(new Runnable() {

                    public void run() {
                        PrinterConnection conn = new PrinterConnection(NewTransActivity.this);
                        String text;
                        int rtn = AppSettings.getInstance().connect(conn);
                        if (rtn == 0) {
                            text = "连接成功";
                        } else {
                            text = "连接失败";
                        }

                        final String resultText = text;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(NewTransActivity.this, resultText, Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                });

                // The connection is opened off the main thread because connect() may block. The
                // result is shown back on the UI thread.
                new Thread(getPrintTask()).start();
            }
        }

    }

    /* 扫码轮询线程 */
    public class PayQueryThread extends Thread {
        @Override
        public void run() {

            setConfigValue(NewTransActivity.this,0);

            System.out.println(getConfigValue(NewTransActivity.this));

            // The loop condition counts elapsed time rather than attempts: each pass adds 3000 ms
            // before the request is sent, so with a pollTimeout of 60000 the loop runs at most 20
            // times. The counter is reset to 0 at the start of run(), so a restarted thread gets a
            // fresh time budget.
            while (getConfigValue(NewTransActivity.this) < new AppConfig().pollTimeout) {
                incrementPrintIndex(NewTransActivity.this);
                System.out.println("查询第" + getPrintIndex(NewTransActivity.this) + "次");
                //3秒钟做一次轮询
                setConfigValue(NewTransActivity.this,getConfigValue(NewTransActivity.this) + 1000 * 3);

                String result = null;
                String nowTime = DateUtil.getYear() + "-"
                        + DateUtil.getMonth() + "-"
                        + DateUtil.getDay() + " "
                        + DateUtil.getTime();

                ICBC_IN_DATA PayQueryData = new ICBC_IN_DATA();
                PayQueryData.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
                PayQueryData.setOut_trade_no(getInData(NewTransActivity.this).getQRTrans_OrderNo());

                Gson gson = new Gson();
                String bizContent = gson.toJson(PayQueryData);

                Map<String, String> requestHeader = new HashMap<String, String>();

                try {
                    // This sleep is the real 3-second polling interval; the config value above
                    // only keeps the budget. An interrupt during the sleep is caught by the
                    // outermost catch, which leaves the loop only if the activity reports it was
                    // interrupted.
                    Thread.sleep(3000);

                    Map<String, String> testParams = new HashMap<String, String>();

                    HttpsURLConnection connection = null;
                    try {
                        NetworkHelper.initSsl();
                        connection = (HttpsURLConnection) new URL(getTransData(NewTransActivity.this).getServerUrl()).openConnection();

                        connection.setRequestMethod("POST");
                        connection.setReadTimeout(20 * 1000);
                        connection.setConnectTimeout(20 * 1000);
                        // 添加请求头
                        for (String key : requestHeader.keySet()) {
                            String val = requestHeader.get(key);
                            connection.setRequestProperty(key, val);
                        }
                        // Headers must be set before connect(). The map is always empty here, so
                        // this loop sends nothing extra.
                        connection.connect();

                        testParams.put("app_id", getBankNo(NewTransActivity.this));

                        testParams.put("msg_id", "msgId");
                        testParams.put("format", "json");
                        testParams.put("charset", "UTF-8");

                        // The confirm flag selects both the sign_type sent to the server and the
                        // mode value passed to Rsa_sign: 1 for RSA2, 0 for RSA. The two must stay
                        // paired, or the server will check the signature with the wrong algorithm.
                        if ((true == getTransData(NewTransActivity.this).isNeedConfirm())) {
                            setRetryCounter(NewTransActivity.this,1);
                            testParams.put("sign_type", "RSA2");
                        } else {
                            setRetryCounter(NewTransActivity.this,0);
                            testParams.put("sign_type", "RSA");
                        }

                        testParams.put("biz_content", bizContent);

                        testParams.put("timestamp", nowTime);


                        String text = StringUtils.buildQuery(testParams);

                        text = getCardNo(NewTransActivity.this) + "?" + text;

                        // The signed text is the card-number prefix, a "?", and the query string
                        // built from the raw, unencoded biz_content and timestamp.
                        // Percent-encoding is applied only after signing, so the signature covers
                        // the decoded values that the server reconstructs.
                        byte[] sign = RsaSign.Rsa_sign(getOrderNo(NewTransActivity.this).getBytes(), getOrderNo(NewTransActivity.this).length(),
                                getTraceNo(NewTransActivity.this).getBytes(), getTraceNo(NewTransActivity.this).length(),
                                text.getBytes(), text.length(), getRetryCounter(NewTransActivity.this));


                        // An empty signature is treated as final: report "signature failed" with
                        // what=3 and stop polling instead of retrying, because every later attempt
                        // would fail in the same way.
                        if (sign.length == 0) {

                            if (!NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                Message msg = new Message();
                                msg.what = 3;
                                Bundle data = new Bundle();
                                data.putString("jylx", "codequery");
                                data.putString("errmsg", "交易失败：签名失败");
                                msg.setData(data);
                                resultHandler.sendMessage(msg);
                            }

                            break;
                        }

                        // These puts replace the unencoded entries used for signing. The sign is
                        // Base64 and then URL-encoded, because Base64 output may contain '+', '/',
                        // '=' and line breaks.
                        testParams.put("biz_content", URLEncoder.encode(bizContent, "UTF-8"));
                        testParams.put("timestamp", URLEncoder.encode(nowTime, "UTF-8"));
                        testParams.put("sign", URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT), "UTF-8"));

                        String url = StringUtils.buildQuery(testParams);
                        BufferedWriter out = new BufferedWriter(
                                new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                        out.write(url);
                        out.close();


                        int respinse_code = connection.getResponseCode();
                        // Any non-200 response posts a what=3 failure but does not break the loop,
                        // so polling continues until the time budget runs out or the activity is
                        // interrupted.
                        if (respinse_code == 200) {

                            /* 准备下次轮询 */
                            setPrintThread(NewTransActivity.this, new PayQueryThread());

                            InputStream inputStream = connection.getInputStream();
                            ByteArrayOutputStream outSteam = null;
                            try {
                                outSteam = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outSteam.write(buffer, 0, len);
                                }
                                outSteam.flush();
                                inputStream.close();
                                result = new String(outSteam.toByteArray(), "utf-8");
                                outSteam.close();

                                JSONObject jsonObject = new JSONObject(result);
                                String rs = jsonObject.get("response_biz_content").toString();

                                // Verification runs over the decoded response_biz_content, not the
                                // raw JSON text, so the decoding has to match what the server
                                // signed.
                                rs = BizContentDecoder.decode(rs);
                                String signature = jsonObject.get("sign").toString();
                                String verifyObj = rs;

                                // The response is checked against a fixed embedded public key. If
                                // verification fails, the result is reported with what=3 and
                                // polling stops, so an unverified pay_status is never acted on.
                                boolean verifyResult = verifySignatureFor(NewTransActivity.this,verifyObj, signature, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+" +
                                        "G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZ" +
                                        "ERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo" +
                                        "8gNiAFsNwIDAQAB", "utf-8");
                                if (verifyResult) {
                                    JSONObject resutJSON = new JSONObject(rs);
                                    // pay_status "0" means payment is still in progress, so the
                                    // loop keeps going. "1" is success (what=1), "2" is failure
                                    // (what=2), and "-1" or any other value is reported with
                                    // what=-1. Every final status cancels printing and ends the
                                    // loop.
                                    if (resutJSON.get("pay_status").equals("0"))// 支付中
                                    {
                                        System.out.println("支付中" + getPrintIndex(NewTransActivity.this));
                                        /* 继续轮询 */
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }
                                    } else if (resutJSON.get("pay_status").equals("1")) // 支付成功
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        cancelPrint(NewTransActivity.this);
                                        System.out.println("支付成功" + getPrintIndex(NewTransActivity.this));

                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resutJSON));
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);
                                        break;
                                    } else if (resutJSON.get("pay_status").equals("2")) // 支付失败
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        cancelPrint(NewTransActivity.this);
                                        System.out.println("支付失败" + getPrintIndex(NewTransActivity.this));

                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resutJSON));
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);


                                        break;
                                    } else if (resutJSON.get("pay_status").equals("-1"))
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        cancelPrint(NewTransActivity.this);

                                        Message msg = Message.obtain();
                                        msg.what = -1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resutJSON));
                                        msg.setData(data);

                                        String errorMsg = (String) resutJSON.get("return_msg");//错误描述
                                        // errorMsg is read but only the fixed code 1214 is logged.
                                        // get() throws if return_msg is missing, which lands in
                                        // the catch below and keeps polling.
                                        LogWriter.writeVposLog("ReturnCode" + "1214", "ReturnCode" + "1214");
                                        resultHandler.sendMessage(msg);
                                        break;
                                    } else {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        cancelPrint(NewTransActivity.this);

                                        Message msg = Message.obtain();
                                        msg.what = -1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resutJSON));
                                        msg.setData(data);

                                        LogWriter.writeVposLog("ReturnCode" + "1215", "ReturnCode" + "1215");
                                        resultHandler.sendMessage(msg);
                                        break;

                                    }
                                } else {
                                    if (!NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                        Message msg = new Message();
                                        msg.what = 3;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "bscode");
                                        data.putString("errmsg", "交易失败：验签失败");
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);
                                    }
                                    break;
                                }

                            } catch (Exception ex) {
                                if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                    break;
                                }
                                LogWriter.writeVposLog("交易失败", ex.getMessage() + getPrintIndex(NewTransActivity.this));
                                System.out.println("交易失败：" + ex.getMessage() + getPrintIndex(NewTransActivity.this));
                            }


                        } else {
                            if (!NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                Message msg = new Message();
                                msg.what = 3;
                                Bundle data = new Bundle();
                                data.putString("jylx", "codequery");
                                data.putString("errmsg", "交易失败：response=null或非200");
                                msg.setData(data);
                                resultHandler.sendMessage(msg);
                            } else {
                                break;
                            }
                        }

                    } catch (Exception ex) {
                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                            break;
                        }
                        LogWriter.writeVposLog("交易失败", ex.getMessage() + getPrintIndex(NewTransActivity.this));
                        System.out.println("交易失败：" + ex.getMessage() + getPrintIndex(NewTransActivity.this));
                    }

                } catch (Exception e) {
                    if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                        break;
                    }
                    LogWriter.writeVposLog("交易失败1", e.getMessage() + getPrintIndex(NewTransActivity.this));
                    System.out.println("交易失败：" + e.getMessage() + getPrintIndex(NewTransActivity.this));
                }


            }

        }
    }

}
