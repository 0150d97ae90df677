/*
 * Runs one payment-terminal transaction for a calling app. onCreate loads option.properties into
 * transDto and the path fields, parses the "in" extra into inData, and then, by trans_type, starts
 * a worker Runnable (barcode pay, QR order, status query or refund) or reprints directly. Each
 * worker builds a biz_content JSON, signs the path-prefixed query with RsaSign, posts it over
 * HTTPS and checks the reply against zjpubkey. It reports only through resultHandler messages,
 * keyed by what and by the bundle's "jylx" value. On the main thread, resultHandler turns each
 * message into MIS_OUT_DATA JSON, stores the record through LocalOrderStore, prints receipts by
 * print type, and usually ends with setResult and finish. PayQueryThread and statusPollTask poll
 * in the background until stopPolling clears polling and pushes pollElapsed up to the timeout.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialOperator;

import com.example.sdk.oi.RsaSign;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiHolder;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.BizContentDecoder;
import unnamed.ByteUtil;
import unnamed.ConnectionManager;
import unnamed.DateUtil;
import unnamed.InputDialog;
import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.MerchantConfig;
import unnamed.MisDataParser;
import unnamed.NetworkHelper;
import unnamed.OrderRecord;
import unnamed.PathConfig;
import unnamed.PrinterConnection;
import unnamed.QrEncoder;
import unnamed.QueryCallback;
import unnamed.RandomUtil;
import unnamed.ReceiptBuilder;
import unnamed.StringUtils;
import unnamed.UsbPrinterDriver;

/**
 * 交易管理类
 *
 * Holds the state of one QR-code transaction: the input data, transaction DTO, signing hash id and
 * polling flags. The status query runs on queryTask and reports back only through resultHandler
 * messages.
 */
@SuppressWarnings("deprecation")
public class NewTransActivity extends Activity {
	/**
	 * Set to this activity in onCreate. getContext returns it for toasts and LocalOrderStore, so
	 * anything that reads it before onCreate runs gets null.
	 */
	public Context baseContext;
	/**
	 * Static holder for the printer object that printOnApiPrinter fetches from ApiHolder.api on
	 * every call. Because it is static, it is shared by all instances of this activity and
	 * outlives each of them.
	 */
	public static MerchantConfig apiPrinter;
	/**
	 * Static slot for the latest USB Runnable. printReceipts stores its print job here, and the
	 * UsbReceiver attach handler stores its reconnect job here, so it only refers to whichever was
	 * set last.
	 */
	public static Runnable printTask;
	/**
	 * Seconds left before a barcode payment times out. It is set from transDto.getTermState() (the
	 * zjtimeout setting, default 1) when a type 27 payment starts, and statusPollTask lowers it by
	 * one each second. Reaching exactly 0 sends what=4.
	 */
	public int countdown;
	/**
	 * Milliseconds of polling budget used by PayQueryThread. The thread resets it to 0 when it
	 * starts and adds 3000 per pass. stopPolling forces it to AppConfig.timeout, so the loop test
	 * fails at its next check.
	 */
	public int pollElapsed;
	/**
	 * Registered by the first printReceipts run and unregistered in onDestroy. A non-null value
	 * stops printReceipts from registering a second receiver.
	 */
	public UsbReceiver usbReceiver;
	// 二维码连接参数
	public ConnectionManager qrDialog;
	//基本数据缓冲区
	public TransDTO transDto = new TransDTO();
	// MIS APP 传入输入的数据类
	public MIS_IN_DATA inData;
	/**
	 * Read through isBusy when closeHandler gets message 1. Nothing in this class assigns it after
	 * it is initialized.
	 */
	public boolean busy = false;
	/**
	 * Hash selector passed as the last argument to Rsa_sign. Every request writes it right before
	 * signing: 1 when transDto.isNeedConfirm() is true (sign_type RSA2) and 0 otherwise (RSA).
	 * isNeedConfirm is set only in onCreate, so every writer stores the same value.
	 */
	public int signHashId = 0;
	/**
	 * Refreshed from DateUtil.getTradeTime() at the start of every request Runnable. The result
	 * cases copy it into trans_time, so the time on a receipt is that of the last request sent,
	 * not a time taken from the reply.
	 */
	public String tradeTime;
	/**
	 * Path from the cxurl setting. Every status query puts it, plus "?", in front of its signed
	 * text, and onCreate appends it to AppConfig.serverUrl to build reserveField3, the URL those
	 * queries post to.
	 */
	public  String queryPath = "";
	/**
	 * Input dialog that collects a QR or order code when the request brings none. onActivityResult
	 * also dismisses it for request code 2.
	 */
	public InputDialog dialog;
	// 系统设置缓存
	public AppSettings usbPrinter = AppSettings.getInstance();
	/**
	 * Set only by case 18, just before the QR dialog is built. The failure and query cases test it
	 * before calling dismiss on qrDialogBuilder, which stays null until case 18 runs.
	 */
	public boolean qrShown = false;
	/**
	 * Set by stopPolling whenever a PayQueryThread object is stored, and read by that thread
	 * before every report. Nothing in this class sets it back to false.
	 */
	public boolean interrupted = false;
	/**
	 * After onCreate has handled the request, it shows transDto.getTransName().
	 */
	public TextView statusText;
	/* 支付轮询线程 */
	public PayQueryThread payQueryThread;
	/** The USB print of printReceipts; onDestroy leaves the printer to it while it runs. */
	public Thread usbPrintThread;
	/**
	 * Receipt copies built for the current result. The serial print threads read it again through
	 * getPendingLines on each pass, so any new assignment changes which copies are still to be
	 * sent.
	 */
	public List<String> pendingLines = null;
	/**
	 * Set to this activity in onCreate's setup branch. Case 18 uses it for the QR listener, and
	 * the startup check for type 29 uses it for the local record lookup.
	 */
	public Context appContext;
	/**
	 * Created in case 18. It carries the QR bitmap, the expiry time and the polling interval, and
	 * builds qrDialog. The result cases call dismiss on it to close the QR display.
	 */
	public ConnectionManager.ConnectionListener qrDialogBuilder;
	/**
	 * Read by LogWriter.readAesText() in onCreate. Its bytes and its length are the first two
	 * arguments of every Rsa_sign call.
	 */
	public String aesText = "";
	/**
	 * Read by LogWriter.readPrivateKey() in onCreate. It is passed to every Rsa_sign call as the
	 * third and fourth arguments, bytes then length.
	 */
	public  String privateKey = "";
	/**
	 * Device serial from getSerialNumber(). It starts every order number that onCreate generates.
	 */
	public  String serialNumber = "";
	/**
	 * Taken from the merappid setting. Every gateway request sends it as app_id, and it is part of
	 * the signed text.
	 */
	public  String appId = "";
	/**
	 * Taken from the bsurl setting. It prefixes the signed text of a barcode payment, and appended
	 * to serverUrl it forms reserveField2, the payment URL.
	 */
	public  String barcodePayPath = "";
	/**
	 * Taken from the tkurl setting. It prefixes the signed text of a refund, and appended to
	 * serverUrl it forms reserveField4.
	 */
	public  String refundPath = "";
	/**
	 * Taken from the zsurl setting. It prefixes the signed text of a QR order, and appended to
	 * serverUrl it forms reserveField, the order URL.
	 */
	public  String qrOrderPath = "";
	/**
	 * Taken from the tkcxurl setting. It is used only to build transDto's refund query URL, and no
	 * Runnable in this class signs with it.
	 */
	public  String refundQueryPath = "";
	// 网关公钥 (zjpubkey)
	public String zjpubkey = "";
	/**
	 * Handler created together with the activity. statusPollTask reposts itself here once a
	 * second.
	 */
	public Handler mainHandler = new Handler();
	public TextView messageView;

	/**
	 * Receives message 1 from onActivityResult after the amount fields have been set. Every other
	 * what value is ignored.
	 */
	public Handler closeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what=1 is handled. Its single call is the isBusy read, and its result is not
			// used.
			if (msg.what == 1) {
				isBusy(NewTransActivity.this);
			}
		}
	};
	
	/**
	 * Barcode payment for trans type 27. It sends the code in inData, with the order number and
	 * amount, to reserveField2, signed under barcodePayPath. It runs on its own thread and reports
	 * with jylx "bscode": what 0 while paying (and starts the query thread), 1 when paid, 2 when
	 * failed, -1 for any other status or return_code, and 3 for local or transport errors carrying
	 * "errmsg".
	 */
	public Runnable payRunnable = new Runnable() {
		public void run()
		{			
			// Trade time is stored first so that biz_content below and the result cases use the
			// same value.
			NewTransActivity.setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
			// Request timestamp made from the DateUtil parts. It is signed raw and sent
			// URL-encoded, so it is built once here and reused for both.
			String instant = DateUtil.getYear()+ "-" + DateUtil.getMonth() +"-" + DateUtil.getDay()+" " + DateUtil.getTime();
			
			// Business fields: qr_code is the scanned code, mer_id is the merid setting
			// (transDto's tradeMsg), and out_trade_no and order_amt come from the calling app.
			// Gson serializes this object as biz_content below.
			ICBC_IN_DATA indata = new ICBC_IN_DATA();
			indata.setQr_code(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo());
			indata.setMer_id(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg());
			indata.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());
			indata.setOrder_amt(NewTransActivity.getInData(NewTransActivity.this).getTrans_amount());
			indata.setTrade_date(DateUtil.getDate());
			indata.setTrade_time(NewTransActivity.getTradeTime(NewTransActivity.this));
			indata.setGoods_detail(NewTransActivity.getInData(NewTransActivity.this).getGoods_detail());
			// attach falls back in this order: the remark, then the caller's posno, then merid
			// followed by terid. With the onCreate defaults, merid "123456789" and terid
			// "66666666" give "12345678966666666". When all three are blank, attach is left unset.
			if (StringUtils.isNotBlank(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark());
			}else if (StringUtils.isNotBlank(NewTransActivity.getInData(NewTransActivity.this).getMis_posno())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.isNotBlank(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg()) && StringUtils.isNotBlank(NewTransActivity.getTransData(NewTransActivity.this).getTradeStatus())){
				indata.setAttach(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg() + NewTransActivity.getTransData(NewTransActivity.this).getTradeStatus());
			}
			//		信息输入结束	
			NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());
			// The initial record is stored before the request, with today's date set just above as
			// mobileNo. A storage failure is only reported, and the payment request still goes
			// out.
			try{
				NewTransActivity.this.saveTransaction(NewTransActivity.getInData(NewTransActivity.this));
			}catch (Throwable e){
				// This Runnable is not on the main thread, so the toast is posted through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(NewTransActivity.getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}
			Gson gsonValue = new Gson();
			String biz_content =  gsonValue.toJson(indata);
			// Logs the business JSON as it is before signing and encoding.
			LogWriter.writeVposLog("SEND TO ICBC TEST", biz_content);
			try
			{
				// requestProperty stays empty, so the loop below adds no headers. Any header added
				// later must go in before connect() is called.
				Map<String,String> requestProperty = new HashMap<String, String>();
				// initSsl runs before every connection. Each Runnable and each poll pass calls it
				// again.
				NetworkHelper.initSsl();
				// reserveField2 is AppConfig.serverUrl plus barcodePayPath, built in onCreate, so
				// this URL and the signed path prefix below come from the same setting.
				URL orderurl = new URL(NewTransActivity.getTransData(NewTransActivity.this).getReserveField2());
				HttpsURLConnection urlConnection = (HttpsURLConnection) orderurl.openConnection();
				urlConnection.setRequestMethod("POST");
				// Read and connect timeouts are 20000 ms each. A timeout throws, and the outer
				// catch turns it into what=3.
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(20000);
				
				Set<String> keys = requestProperty.keySet();
				for (String key : keys)
				{
					urlConnection.setRequestProperty(key,
							requestProperty.get(key));
				}
				urlConnection.setDoOutput(true);
				// The connection opens before the parameters are built. The body is written only
				// after signing has succeeded.
				urlConnection.connect();
				
				Map<String,String> paramsMap = new HashMap<String, String>();
				// Common gateway parameters. msg_id is the fixed text "msgId" on every request,
				// format is json and charset is UTF-8. All of them are part of the signed text.
				paramsMap.put("app_id",NewTransActivity.getAppId(NewTransActivity.this));
				paramsMap.put("msg_id","msgId");
				paramsMap.put("format","json");//json
				paramsMap.put("charset","UTF-8");//UTF-8
				// isNeedConfirm comes from the isrsaset setting: any value other than "0",
				// including a missing key, selects RSA2.
				if(true==NewTransActivity.getTransData(NewTransActivity.this).isNeedConfirm()){
					// The sign hash id and sign_type move together: 1 pairs with RSA2 and 0 with
					// RSA. Rsa_sign receives this id as its last argument, so setting one
					// without the other makes the sign_type header disagree with the signature.
					NewTransActivity.setSignHashId(NewTransActivity.this, 1);
					paramsMap.put("sign_type","RSA2");
				}else{
					NewTransActivity.setSignHashId(NewTransActivity.this, 0);
					paramsMap.put("sign_type","RSA");
				}
				paramsMap.put("biz_content", biz_content);//订单JSON
				paramsMap.put("timestamp",instant);
				// The signed text is built from the raw parameters before any URL encoding. sign
				// is not in the map yet, so it is not covered by itself.
				String signdata= StringUtils.buildQueryString(paramsMap);
				signdata =  NewTransActivity.getBarcodePayPath(NewTransActivity.this)+ "?" + signdata;
				// The signature covers the query built from the raw biz_content and timestamp,
				// before URL encoding, prefixed by the barcode pay path and "?". The POST body must carry
				// the same parameter values, so change the signed string and the sent fields
				// together.
				byte[] sign = RsaSign.Rsa_sign(NewTransActivity.getAesText(NewTransActivity.this).getBytes(),
						NewTransActivity.getAesText(NewTransActivity.this).length(), NewTransActivity.getPrivateKey(NewTransActivity.this).getBytes(),
						NewTransActivity.getPrivateKey(NewTransActivity.this).length(), signdata.getBytes(),
						signdata.getBytes().length,NewTransActivity.getSignHashId(NewTransActivity.this));
				// Rsa_sign returning an empty array counts as a signing failure. what=3 is sent
				// and the Runnable ends before anything is written to the open connection.
				if(sign.length==0){
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：签名失败");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
					return;
				};
				// The same map is now rewritten with URL-encoded biz_content and timestamp plus
				// the signature. app_id, msg_id, format, charset and sign_type go out as they were
				// signed.
				paramsMap.put("biz_content", URLEncoder.encode(biz_content,"UTF-8"));//订单JSON
				paramsMap.put("timestamp",URLEncoder.encode(instant,"UTF-8"));
				// Base64.DEFAULT wraps its output with newlines, and URLEncoder turns each one
				// into %0A inside the sign value.
				paramsMap.put("sign",URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT),"UTF-8"));
				String postString= StringUtils.buildQueryString(paramsMap);
				
				// The body is written as UTF-8, and the writer is closed before the response code
				// is read.
				BufferedWriter br =new BufferedWriter( new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
				br.write(postString);
				br.close();
				// Any code other than 200 ends in what=3 with the "response=null或非200" text, and
				// the body is not read.
				if (urlConnection.getResponseCode() == 200) {
					
					// A fresh query thread is stored before the reply is parsed. It is started
					// only when pay_status is "0" below. Otherwise it stays unstarted, but
					// stopPolling still finds it and sets interrupted.
					NewTransActivity.setPayQueryThread(NewTransActivity.this, new PayQueryThread());
					InputStream is = urlConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int len = 0;
					// Reads the whole reply into memory in chunks of 1024 bytes, then decodes it
					// as UTF-8.
					while ((len = is.read(buff)) != -1)
					{
						baos.write(buff, 0, len);
					}
					baos.flush();
					is.close();
					String response = new String(baos.toByteArray(), "utf-8");
					baos.close();

					JSONObject httpRspRtn = new JSONObject(response);
					// response_biz_content goes through BizContentDecoder.decode before
					// verification, and the verifier checks that decoded text. A missing
					// "response_biz_content" or "sign" key makes get throw, and the outer catch
					// reports it as what=3.
					String biz = httpRspRtn.get("response_biz_content").toString();
					biz = BizContentDecoder.decode(biz);
					String sign2 = httpRspRtn.get("sign").toString();
					// An unverified reply stops here with what=3. pay_status is only ever read
					// from a verified body.
					if (!NewTransActivity.verifySignatureFor(NewTransActivity.this, biz, sign2, zjpubkey, "utf-8"))
					{
						Message msg = new Message();
						msg.what = 3;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("errmsg","交易失败：验签失败");
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
						return;
					}
					JSONObject jsonObj = new JSONObject(biz);
					// equals("0") on the object that get returns matches only a JSON string. A
					// numeric 0 takes the else branch and is reported as what=-1.
					if (jsonObj.get("return_code").equals("0"))
					{
					// pay_status maps to what as follows: "0" gives 0, "1" gives 1, "2" gives 2,
					// and "-1" or any other value gives -1.
					if (jsonObj.get("pay_status").equals("0"))
					{
						// Message.obtain takes a pooled Message. Its bundle carries the whole
						// verified body as "rspdata" for the result case.
						Message msg = Message.obtain();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						System.out.println("支付中");
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						// Only the in-progress case starts the query thread created above. Every
						// final state calls stopPolling instead, so at most one poller runs per
						// request.
						NewTransActivity.getPayQueryThread(NewTransActivity.this).start();
					}
					else if (jsonObj.get("pay_status").equals("1"))
					{
						// No poller is running for this reply. stopPolling still forces
						// pollElapsed to the timeout and clears polling, so statusPollTask stops
						// ticking, and it sets interrupted because a thread object was stored
						// above.
						NewTransActivity.stopPolling(NewTransActivity.this);
						System.out.println("支付成功");
						Message msg = Message.obtain();
						// Case 1 with jylx "bscode" builds the receipts, prints them, stores a
						// success record and finishes.
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						
					}
					else if (jsonObj.get("pay_status").equals("2"))
					{
						NewTransActivity.stopPolling(NewTransActivity.this);
						Message msg = Message.obtain();
						// Case 2 closes the QR display if one is shown, stores a failure with the
						// fixed text 支付失败 and finishes.
						msg.what = 2;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}else if (jsonObj.get("pay_status").equals("-1"))
					{
						NewTransActivity.stopPolling(NewTransActivity.this);
						Message msg = Message.obtain();
						// Case -1 with "bscode" reads return_msg from rspdata for the result text.
						// This branch logs ReturnCode1214 and the fallback branch logs
						// ReturnCode1215, so the two can be told apart in the log.
						msg.what = (-1);
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						String err_msg = (String) jsonObj.get("return_msg");
						LogWriter.writeVposLog("ReturnCode1214","ReturnCode1214");
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}
					else
					{
						NewTransActivity.stopPolling(NewTransActivity.this);
						Message msg = Message.obtain();
						msg.what = (-1);
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						LogWriter.writeVposLog("ReturnCode1215","ReturnCode1215");
						
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}
					}else{
						// A return_code other than "0" also ends as what=-1 and is logged as
						// ReturnCode1215, the same as an unknown pay_status.
						NewTransActivity.stopPolling(NewTransActivity.this);
						Message msg = Message.obtain();
						msg.what = (-1);
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						LogWriter.writeVposLog("ReturnCode1215","ReturnCode1215");
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}

					
				}else{
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：response=null或非200");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				}
			}
			catch (Exception erro)
			{
				// Any exception, from building the URL to parsing the JSON, becomes what=3 with
				// the exception message. The inner catch sends a second what=3 if building that
				// first message throws.
				try{
					erro.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败："+erro.getMessage());
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				}catch (Exception e){
					e.printStackTrace();
				
				Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
			data.putString("jylx","bscode");
			data.putString("errmsg","交易失败："+e.getMessage());
			msg.setData(data);
			NewTransActivity.this.resultHandler.sendMessage(msg);
				}
			}
			
		}
	};
	/**
	 * QR order creation for trans type 28. It asks the gateway at reserveField (serverUrl plus
	 * qrOrderPath) for a code the customer can scan. On return_code "0" it sends what=18 with jylx
	 * "zscode", whose rspdata must contain "qrcode", and starts the query thread. All other
	 * outcomes use jylx "bscode", so the error case and case -1 handle them.
	 */
	public Runnable mainScanTask = new Runnable() {
		public void run()
		{			
			NewTransActivity.setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
			String instant = DateUtil.getYear()+ "-" + DateUtil.getMonth() +"-" + DateUtil.getDay()+" " + DateUtil.getTime();
			
			ICBC_IN_DATA indata = new ICBC_IN_DATA();
			indata.setMer_id(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg());
			indata.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());
			indata.setOrder_amt(NewTransActivity.getInData(NewTransActivity.this).getTrans_amount());
			indata.setTrade_date(DateUtil.getDate());
			indata.setTrade_time(NewTransActivity.getTradeTime(NewTransActivity.this));
			// pay_expire is flagIndex in seconds, as text, and onCreate defaults it to 120. Case
			// 18 multiplies the same value by 1000 for the QR display time, so 120 gives 120000
			// ms.
			indata.setPay_expire("" + NewTransActivity.getTransData(NewTransActivity.this).getFlagIndex());
			// The order also carries the device IP from StringUtils.getLocalIpAddress(true) and
			// notify_flag "0". Unlike the barcode payment there is no qr_code field, because the
			// code comes back in the reply.
			indata.setTporder_create_ip(StringUtils.getLocalIpAddress(true));
			indata.setNotify_flag("0");
			indata.setGoods_detail(NewTransActivity.getInData(NewTransActivity.this).getGoods_detail());
			// attach follows the same order as in the barcode payment: remark, then posno, then
			// merid with terid.
			if (StringUtils.isNotBlank(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark());
			}else if (StringUtils.isNotBlank(NewTransActivity.getInData(NewTransActivity.this).getMis_posno())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.isNotBlank(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg()) && StringUtils.isNotBlank(NewTransActivity.getTransData(NewTransActivity.this).getTradeStatus())){
				indata.setAttach(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg() + NewTransActivity.getTransData(NewTransActivity.this).getTradeStatus());
			}
			//		信息输入结束	
			NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());
			try{
				// The initial record is stored before the order request, so a QR order that never
				// completes still leaves an entry in LocalOrderStore.
				NewTransActivity.this.saveTransaction(NewTransActivity.getInData(NewTransActivity.this));
			}catch (Throwable e){
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(NewTransActivity.getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}
			Gson gsonValue = new Gson();
			String biz_content =  gsonValue.toJson(indata);
			LogWriter.writeVposLog("SEND TO ICBC TEST", biz_content);
			try
			{
				Map<String,String> requestProperty = new HashMap<String, String>();
				NetworkHelper.initSsl();
				// reserveField is serverUrl plus qrOrderPath, the same path that is put in front
				// of the signed text below.
				URL orderurl = new URL(NewTransActivity.getTransData(NewTransActivity.this).getReserveField());
				HttpsURLConnection urlConnection = (HttpsURLConnection) orderurl.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(20000);
				
				Set<String> keys = requestProperty.keySet();
				for (String key : keys)
				{
					urlConnection.setRequestProperty(key,
							requestProperty.get(key));
				}
				urlConnection.setDoOutput(true);
				urlConnection.connect();
				
				Map<String,String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_id",NewTransActivity.getAppId(NewTransActivity.this));
				paramsMap.put("msg_id","msgId");
				paramsMap.put("format","json");//json
				paramsMap.put("charset","UTF-8");//UTF-8
				// The same isrsaset setting picks RSA2 or RSA here, keeping sign_type and the sign
				// hash id paired.
				if(true==NewTransActivity.getTransData(NewTransActivity.this).isNeedConfirm()){
					NewTransActivity.setSignHashId(NewTransActivity.this, 1);
					paramsMap.put("sign_type","RSA2");
				}else{
					NewTransActivity.setSignHashId(NewTransActivity.this, 0);
					paramsMap.put("sign_type","RSA");
				}
				paramsMap.put("biz_content", biz_content);//订单JSON
				paramsMap.put("timestamp",instant);
				String signdata= StringUtils.buildQueryString(paramsMap);
				// Here the signed string is prefixed with the QR order path instead of the barcode pay path.
				// Each endpoint's path prefix must match its own URL.
				signdata = NewTransActivity.getQrOrderPath(NewTransActivity.this) +"?"+signdata;
				byte[] sign = RsaSign.Rsa_sign(NewTransActivity.getAesText(NewTransActivity.this).getBytes(),
						NewTransActivity.getAesText(NewTransActivity.this).length(), NewTransActivity.getPrivateKey(NewTransActivity.this).getBytes(),
						NewTransActivity.getPrivateKey(NewTransActivity.this).length(), signdata.getBytes(),
						signdata.getBytes().length,NewTransActivity.getSignHashId(NewTransActivity.this));
				// A signing failure is reported as what=3 with "bscode", which case 3 stores as a
				// failure before finishing.
				if(sign.length==0){
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：签名失败");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
					return;
				};
				// The values are encoded only after signing, as in the other requests, so the
				// signature covers the raw text.
				paramsMap.put("biz_content", URLEncoder.encode(biz_content,"UTF-8"));//订单JSON
				paramsMap.put("timestamp",URLEncoder.encode(instant,"UTF-8"));
				paramsMap.put("sign",URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT),"UTF-8"));
				String postString= StringUtils.buildQueryString(paramsMap);
				
				BufferedWriter br =new BufferedWriter( new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
				br.write(postString);
				br.close();
				// A non-200 reply ends in what=3 without reading the body, and no QR is shown.
				if (urlConnection.getResponseCode() == 200) {
					
					// The query thread is created here but started only after what=18 is sent, so
					// the request to show the QR is queued before polling begins.
					NewTransActivity.setPayQueryThread(NewTransActivity.this, new PayQueryThread());
					InputStream is = urlConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int len = 0;
					while ((len = is.read(buff)) != -1)
					{
						baos.write(buff, 0, len);
					}
					baos.flush();
					is.close();
					String response = new String(baos.toByteArray(), "utf-8");
					baos.close();

					JSONObject httpRspRtn = new JSONObject(response);
					String biz = httpRspRtn.get("response_biz_content").toString();
					biz = BizContentDecoder.decode(biz);
					String sign2 = httpRspRtn.get("sign").toString();
					// The reply is checked against zjpubkey. A mismatch sends what=3 and the QR
					// code is never shown.
					if (!NewTransActivity.verifySignatureFor(NewTransActivity.this, biz, sign2, zjpubkey, "utf-8"))
					{
						Message msg = new Message();
						msg.what = 3;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("errmsg","交易失败：验签失败");
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
						return;
					}

					
					JSONObject jsonObj = new JSONObject(biz);
					// Only return_code is checked here, and pay_status is not read. Payment status
					// arrives later through PayQueryThread.
					if (jsonObj.get("return_code").equals("0"))
					{
					
						Message msg = Message.obtain();
						// what=18 shows the QR dialog. Case 18 does not test jylx "zscode"; it
						// reads only rspdata.
						msg.what = 18;
						Bundle data = new Bundle();
						data.putString("jylx","zscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						System.out.println("主扫生成二维码成功");
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						// The query thread polls by out_trade_no, the same order number that was
						// sent in this request.
						NewTransActivity.getPayQueryThread(NewTransActivity.this).start();
					}		
					else{
						// A failed order uses jylx "bscode", so case -1 stores a failure with
						// return_msg and finishes. No QR was shown, so there is nothing to close.
						NewTransActivity.stopPolling(NewTransActivity.this);
						Message msg = Message.obtain();
						msg.what = (-1);
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						LogWriter.writeVposLog("ReturnCode1215","ReturnCode1215");
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}

					
				}else{
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：response=null或非200");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				}
			}
			catch (Exception erro)
			{
				try{
					erro.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败："+erro.getMessage());
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				}catch (Exception e){
					e.printStackTrace();
				
				Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
			data.putString("jylx","bscode");
			data.putString("errmsg","交易失败："+e.getMessage());
			msg.setData(data);
			NewTransActivity.this.resultHandler.sendMessage(msg);
				}
			}
			
	
			}
   };

    /**
     * Runs the code-query request for a QR transaction and posts its outcome to resultHandler as a
     * Message. jylx is "codequery", and the data goes under "rspdata" or "errmsg".
     *
     * The network call blocks, so this must run off the main thread. Results reach the UI only
     * through resultHandler messages.
     */
    public Runnable queryRunnable = new Runnable(){
    	  public void run() {
    		  setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
    		  // The timestamp holds year, month and day, then the time of day, joined with "-" and a
    		  // space. Any zero padding comes from DateUtil. The same string is signed and then
    		  // sent, so both must come from this one value.
    		  String timestamp = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

    		    // The code query for trans type 30 sends only mer_id and order_id. order_id is the
    		    // code that was passed in or typed as QRTrans_QrNo.
    		    ICBC_IN_DATA icbc_in_data = new ICBC_IN_DATA();
    		    icbc_in_data.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
    		    icbc_in_data.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
    		    // Today's date goes into mobileNo before saveTransaction, which stores it as the
    		    // record date. For type "30", saveTransaction inserts only when existsPayment
    		    // finds no match, so repeated queries keep a single record.
    		    getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());
    		    try
    		    {
    		      saveTransaction(getInData(NewTransActivity.this));
    		    }
    		    catch (Throwable e)
    		    {
    		      runOnUiThread(new Runnable() {
    		      	public void run() {
    		      		Toast.makeText(getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
    		      	}
    		      });
    		      e.printStackTrace();
    		    }
    		    Gson gson = new Gson();

    		    String biz_content = gson.toJson(icbc_in_data);
    		    // headers stays empty, so the loop further down sets no request properties.
    		    Map<String, String> headers = new HashMap();
    		    try
    		    {
    		      Map<String, String> params = new HashMap();

    		      NetworkHelper.initSsl();
    		      // reserveField3 is serverUrl plus queryPath, the same path that is put in front
    		      // of the signed text below.
    		      URL url = new URL(getTransData(NewTransActivity.this).getReserveField3());
    		      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    		      conn.setRequestMethod("POST");

    		      // The read and connect timeouts are 20 seconds each. A timeout surfaces as an
    		      // exception and is reported by the catch at the end.
    		      conn.setReadTimeout(20000);
    		      conn.setConnectTimeout(20000);

    		      // Request headers must be set before connect() is called below.
    		      for (String key : headers.keySet())
    		      {
    		        conn.setRequestProperty(key, headers.get(key));
    		      }

    		      conn.setDoOutput(true);
    		      conn.connect();

    		      // These fixed values are part of the signed text, so they must be the same when
    		      // signing and when sending.
    		      params.put("app_id", getAppId(NewTransActivity.this));
    		      params.put("msg_id", "msgId");
    		      params.put("format", "json");
    		      params.put("charset", "UTF-8");
    		      // The sign hash id set here is passed as the last argument to Rsa_sign, so it
    		      // is 1 when sign_type is RSA2 and 0 when it is RSA. The two values must stay
    		      // paired.
    		      if (true == getTransData(NewTransActivity.this).isNeedConfirm()) {
    		        setSignHashId(NewTransActivity.this, 1);
    		        params.put("sign_type", "RSA2");
    		      } else {
    		        setSignHashId(NewTransActivity.this, 0);
    		        params.put("sign_type", "RSA");
    		      }

    		      params.put("biz_content", biz_content);
    		      params.put("timestamp", timestamp);

    		      String pre_sign_str = StringUtils.buildQueryString(params);

    		      // The signed text is the query path, then "?", then the query built from all params
    		      // except sign.
    		      pre_sign_str = getQueryPath(NewTransActivity.this) + "?" + pre_sign_str;
    		      // The signature covers the raw biz_content and timestamp, before the URL
    		      // encoding further down. Signing the encoded values, or moving the
    		      // encoding above this call, would make the signed text differ from what the peer
    		      // rebuilds. The length arguments are String.length() char counts, which equal
    		      // byte counts only for ASCII text.
    		      byte[] sign_str =  RsaSign.Rsa_sign(getAesText(NewTransActivity.this).getBytes(), getAesText(NewTransActivity.this).length(), getPrivateKey(NewTransActivity.this).getBytes(), getPrivateKey(NewTransActivity.this).length(), pre_sign_str.getBytes(), pre_sign_str.length(), getSignHashId(NewTransActivity.this));
    		      // A signing failure is reported with jylx "codequery". Case 3 then closes the QR
    		      // display if one is shown and stores a failure.
    		      if (sign_str.length == 0)
    		      {
    		        Message msg0 = new Message();
    		        msg0.what = 3;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("errmsg", "交易失败：签名失败");
    		        msg0.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg0);
    		        return;
    		      }
    		      
    		      // Encoding happens after signing. Only biz_content, timestamp and sign are
    		      // encoded; the other parameters are sent as they were signed.
    		      params.put("biz_content", URLEncoder.encode(biz_content, "UTF-8"));
    		      params.put("timestamp", URLEncoder.encode(timestamp, "UTF-8"));
    		      params.put("sign", URLEncoder.encode(Base64.encodeToString(sign_str, Base64.DEFAULT), "UTF-8"));
    		      
    		      String pst = StringUtils.buildQueryString(params);

    		      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
    		      writer.write(pst);
    		      writer.close();

    		      // A non-200 reply becomes what=16 with a JSON body that holds only return_msg.
    		      // Case 16 returns that text with rspcode -1.
    		      if (conn.getResponseCode() != 200)
    		      {
    		        JSONObject responsejson = new JSONObject();
    		        responsejson.put("return_msg", "交易失败：response=null或非200");
    		        Message msg3 = new Message();
    		        msg3.what = 16;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("rspdata", String.valueOf(responsejson));
    		        msg3.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg3);
    		        return;
    		      }

    		      // The reply body is read whole into a byte buffer before it is decoded as UTF-8.
    		      InputStream inStream = conn.getInputStream();
    		      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    		      byte[] buffer = new byte[1024];
    		      
    		      int len;
    		      while (true) {
    		    	  len = inStream.read(buffer);
    		    	  if (len == -1) break; 
    		    	  outStream.write(buffer, 0, len);
    		      }
    		    
    		      outStream.flush();
    		      inStream.close();

    		      String s = new String(outStream.toByteArray(), "utf-8");

    		      outStream.close();

    		      JSONObject resultJson = new JSONObject(s);
    		      // BizContentDecoder.decode runs first, and verification is done on the decoded
    		      // text.
    		      String response_biz_content = BizContentDecoder.decode(resultJson.get("response_biz_content").toString() );
    		      String response_sign = resultJson.get("sign").toString();
    		      // The payload is trusted only when verifySignatureFor returns true. Otherwise
    		      // control falls through to the what=3 "bscode" message below.
    		      if (verifySignatureFor(NewTransActivity.this, response_biz_content, response_sign, zjpubkey,"utf-8"))
    		      {
    		        JSONObject bodystring = new JSONObject(response_biz_content);
    		        // JSONObject.get returns the stored object, so this matches only a JSON string
    		        // "0". A numeric 0 would come back as an Integer and take the failure path
    		        // below.
    		        if (bodystring.get("return_code").equals("0"))
    		        {
    		          // pay_status maps to the handler's what code. "0" gives 8 and leaves
    		          // polling alone. "1" to "7" give 9 to 15, each after stopPolling; for
    		          // example "3" gives 11. Any other value gives 16. Each branch returns, so
    		          // exactly one message is sent.
    		          if (bodystring.get("pay_status").equals("0"))
    		          {
    		            Message msg5 = Message.obtain();
    		            msg5.what = 8;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg5.setData(data);
    		            System.out.println("支付中");

    		            NewTransActivity.this.resultHandler.sendMessage(msg5);
    		            return;
    		          }if (bodystring.get("pay_status").equals("1"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            System.out.println("支付成功");
    		            Message msg6 = Message.obtain();
    		            msg6.what = 9;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg6.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg6);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("2"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg7 = Message.obtain();
    		            msg7.what = 10;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg7.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg7);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("3"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg8 = Message.obtain();
    		            msg8.what = 11;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg8.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg8);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("4"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg9 = Message.obtain();
    		            msg9.what = 12;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg9.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg9);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("5"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg10 = Message.obtain();
    		            msg10.what = 13;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg10.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg10);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("6"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg11 = Message.obtain();
    		            msg11.what = 14;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg11.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg11);
    		            return;
    		          }
    		          if (bodystring.get("pay_status").equals("7"))
    		          {
    		            stopPolling(NewTransActivity.this);
    		            Message msg12 = Message.obtain();
    		            msg12.what = 15;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg12.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg12);
    		            return;
    		          }
    		          stopPolling(NewTransActivity.this);
    		          Message msg14 = Message.obtain();
    		          msg14.what = 16;
    		          Bundle data = new Bundle();
    		          data.putString("jylx", "codequery");
    		          data.putString("rspdata", String.valueOf(bodystring));
    		          msg14.setData(data);
    		          NewTransActivity.this.resultHandler.sendMessage(msg14);
    		          return;
    		        }
    		        // A return_code other than "0" also gives code 16 with the body, after
    		        // stopPolling.
    		        stopPolling(NewTransActivity.this);
    		        Message msg13 = Message.obtain();
    		        msg13.what = 16;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("rspdata", String.valueOf(bodystring));
    		        msg13.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg13);
    		        return;
    		      }
    		      // After a failed verification the message carries jylx "bscode", so case 3
    		      // stores a failure but does not test qrShown.
    		      Message msg1 = new Message();
    		      msg1.what = 3;
    		      Bundle data = new Bundle();
    		      data.putString("jylx", "bscode");
    		      data.putString("errmsg", "交易失败：验签失败");
    		      msg1.setData(data);
    		      NewTransActivity.this.resultHandler.sendMessage(msg1);
    		    }
    		    catch (Exception e)
    		    {
    		      // Transport, parsing and JSON errors become what=16 with the message in
    		      // return_msg. The nested handler repeats this if building the first report
    		      // throws.
    		      try {
    		        e.printStackTrace();
    		        JSONObject responsejson = new JSONObject();
    		        responsejson.put("return_msg", "交易失败：" + e.getMessage());
    		        Message msg2 = new Message();
    		        msg2.what = 16;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("rspdata", String.valueOf(responsejson));
    		        msg2.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg2);
    		      } catch (Exception e1) {
    		        // reporting the first failure failed: report this one instead
    		        e1.printStackTrace();
    		        JSONObject responsejson = new JSONObject();
    		        try {
    		          responsejson.put("return_msg", "交易失败：" + e1.getMessage());
    		        } catch (JSONException e2) {
    		          e2.printStackTrace();
    		        }
    		        Message msg4 = new Message();
    		        msg4.what = 16;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("rspdata", String.valueOf(responsejson));
    		        msg4.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg4);
    		      }
    		    }
    		   
    	  }
    };
    /**
     * Number of PayQueryThread passes, shown in the logs. It is reset to 0 before the input dialog
     * opens and is otherwise only ever incremented.
     */
    public int pollCount = 0;
    /**
     * True until stopPolling or the countdown clears it, and statusPollTask ticks only while it is
     * true. It starts out true, so the countdown can begin without setting it.
     */
    public boolean polling = true;

    // Queries the payment status of the current QR code order and reports the result to the handler
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // The trade time is refreshed on every query run, before the request is built.
            NewTransActivity.setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
            // Same timestamp form as the other requests: signed raw, then sent URL-encoded.
            String timestamp = DateUtil.getYear() + "-"
                    + DateUtil.getMonth() + "-"
                    + DateUtil.getDay() + " "
                    + DateUtil.getTime();
            // order_id and out_trade_no are set only when non-empty, so the query can name the
            // order by the QR string, by the order number or by both. A field left unset is null,
            // and Gson leaves null fields out by default.
            ICBC_IN_DATA dataObj = new ICBC_IN_DATA();
            dataObj.setMer_id(NewTransActivity.getTransData(NewTransActivity.this).getTradeMsg());
            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo())) {
                dataObj.setOrder_id(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo());// 二维码串
            }

            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo())) {
                dataObj.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());// 订单号
            }
            // When the input carries no transaction date, the current date from DateUtil.getDate() is
            // stored instead, so this field is never left empty by this step.
            if (StringUtils.isNotEmpty(NewTransActivity.getInData(NewTransActivity.this).getTrans_date())) {
                NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(NewTransActivity.getInData(NewTransActivity.this).getTrans_date());
            } else {
                NewTransActivity.getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());
            }
            // Unlike the other requests, this query stores no initial record. For type 29, the
            // startup check has already looked the order up locally when isdiffter is "0".
            Gson gson = new Gson();
            String bizObj;
            bizObj = gson.toJson(dataObj);

            HttpsURLConnection conn = null;
            // 作头信息设置
            Map<String, String> properties = new HashMap<String, String>();

            Map<String, String> params = null;
            try {
                params = new HashMap<>();

                // initSsl is called again before this connection is opened.
                NetworkHelper.initSsl();

                // Posts to reserveField3, whose path part is the queryPath that is put in front of
                // the signed text.
                URL url = new URL(NewTransActivity.getTransData(NewTransActivity.this).getReserveField3());

                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setReadTimeout(20 * 1000);
                conn.setConnectTimeout(20 * 1000);
                // 设置请求头传入参数
                for (String key : properties.keySet()) {
                    conn.setRequestProperty(key, properties.get(key));
                }

                conn.setDoOutput(true);
                conn.connect();

                params.put("app_id", NewTransActivity.getAppId(NewTransActivity.this));
                params.put("msg_id", "msgId");
                params.put("format", "json");
                params.put("charset", "UTF-8");
                // isNeedConfirm selects the sign hash id and sign_type together, so the signature
                // and the header agree.
                if (true == NewTransActivity.getTransData(NewTransActivity.this).isNeedConfirm()) {

                    NewTransActivity.setSignHashId(NewTransActivity.this, 1);

                    params.put("sign_type", "RSA2");
                } else {

                    NewTransActivity.setSignHashId(NewTransActivity.this, 0);
                    params.put("sign_type", "RSA");
                }
                params.put("biz_content", bizObj);
                params.put("timestamp", timestamp);

                String body = StringUtils.buildQueryString(params);

                byte[] signature = null;

                // The path prefix is added after the query has been built, so buildQueryString
                // never sees it.
                body = NewTransActivity.getQueryPath(NewTransActivity.this) + "?" + body;


                // The signature covers the query path prefix, "?", and the query built from the
                // raw biz_content and timestamp. The values are URL-encoded only afterwards, so
                // the receiver must rebuild the unencoded string to verify it. Moving the encoding
                // above this call changes the signed bytes.
                signature = RsaSign.Rsa_sign(NewTransActivity.getAesText(NewTransActivity.this).getBytes(),
                        NewTransActivity.getAesText(NewTransActivity.this).length(),
                        NewTransActivity.getPrivateKey(NewTransActivity.this).getBytes(),
                        NewTransActivity.getPrivateKey(NewTransActivity.this).length(), body.getBytes(),
                        body.length(), NewTransActivity.getSignHashId(NewTransActivity.this));

                // A signing failure is reported with jylx "codequery" and what=3, and no refund is
                // started.
                if (signature.length == 0) {
                    Message msg = new Message();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("errmsg", "交易失败：签名失败");
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                    return;
                }
                params.put("biz_content", URLEncoder.encode(bizObj, "UTF-8"));
                params.put("timestamp", URLEncoder.encode(timestamp, "UTF-8"));
                params.put("sign", URLEncoder.encode(Base64.encodeToString(signature, Base64.DEFAULT), "UTF-8"));


                body = StringUtils.buildQueryString(params);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                writer.write(body);
                writer.close();


                // The response code is read once the body has been written. Only 200 leads to
                // parsing.
                int respCode = conn.getResponseCode();

                //返回数据 处理
                if (respCode == 200) {
                    String response;
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.flush();
                    is.close();
                    response = new String(baos.toByteArray(), "utf-8");
                    baos.close();
                    JSONObject resultJson = new JSONObject(response);

                    // The business content is decoded first and then checked against "sign" with
                    // the gateway key (zjpubkey). It is parsed as JSON only after verification
                    // succeeds. A missing "response_biz_content" or "sign" key makes get() throw,
                    // which lands in the catch below as result 27.
                    String rspdata = resultJson.get("response_biz_content").toString();
                    rspdata = BizContentDecoder.decode(rspdata);

                    String sign = resultJson.get("sign").toString();

                    // verifySignatureFor returns false instead of throwing for a bad key, bad
                    // Base64 or a mismatch.
                    Boolean verifyResult = NewTransActivity.verifySignatureFor(NewTransActivity.this, rspdata, sign, zjpubkey, "utf-8");
                    if (verifyResult) {// 验签
                        JSONObject rsponJSON;
                        rsponJSON = new JSONObject(rspdata);

                        // return_code must be the string "0". Any other value, a number included,
                        // gives what=27 with the body.
                        if (rsponJSON.get("return_code").equals("0")) {

                            // pay_status maps to handler codes as follows: "0" gives 19, "1" to
                            // "7" give 20 to 26, and anything else gives 27. Status "0" is the
                            // only branch that skips stopPolling, so polling is left alone
                            // while payment is still pending.
                            if (rsponJSON.get("pay_status").equals("0")) {

                                Message msg = Message.obtain();
                                // what=19 is routed by resultHandler like 20 to 23 and 27: each of
                                // them starts refundRunnable at once, so this query leads straight
                                // into a refund for those statuses.
                                msg.what = 19;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                System.out.println("支付中");
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("1")) {// 成功
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                System.out.println("支付成功");
                                Message msg = Message.obtain();
                                // In resultHandler, 20 to 23 start refundRunnable, 24 shows that a
                                // full refund already exists, and 25 and 26 ask whether to refund
                                // again.
                                msg.what = 20;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("2")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 21;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("3")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 22;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("4")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 23;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("5")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 24;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("6")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 25;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else if (rsponJSON.get("pay_status").equals("7")) {
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 26;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            } else {// 其他
                                NewTransActivity.stopPolling(NewTransActivity.this);
                                Message msg = Message.obtain();
                                msg.what = 27;
                                Bundle bundle = new Bundle();
                                bundle.putString("jylx", "codequery");
                                bundle.putString("rspdata", String.valueOf(rsponJSON));
                                msg.setData(bundle);
                                resultHandler.sendMessage(msg);
                            }
                        } else {
                            NewTransActivity.stopPolling(NewTransActivity.this);
                            Message msg = Message.obtain();
                            msg.what = 27;
                            Bundle bundle = new Bundle();
                            bundle.putString("jylx", "codequery");
                            bundle.putString("rspdata", String.valueOf(rsponJSON));
                            msg.setData(bundle);
                            resultHandler.sendMessage(msg);
                        }

                    } else {

                        // After a failed verification, jylx "bscode" sends the message to case 3,
                        // which stores a failure. No refund is started.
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
                    // A non-200 reply is sent as what=27. resultHandler treats 27 like the
                    // statuses that start refundRunnable, so a transport failure of this query
                    // still leads to a refund request.
                    msg.what = 27;
                    Bundle bundle = new Bundle();
                    bundle.putString("jylx", "codequery");
                    bundle.putString("rspdata", String.valueOf(rsponJSON));
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();

                    JSONObject rsponJSON = new JSONObject();

                    rsponJSON.put("return_msg", "交易失败：" + e.getMessage());

                    Message msg = new Message();
                    // Exceptions are also sent as what=27, so they too start refundRunnable in
                    // resultHandler.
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

	// Queries the order status and reports the result to resultHandler
	public Runnable queryTask2 = new Runnable() {

		@Override
		public void run() {
			NewTransActivity.setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
			String strTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

			ICBC_IN_DATA icbc_data = new ICBC_IN_DATA();
			icbc_data.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
			// Asks by order_id only, the QR string, in the same way as queryRunnable.
			icbc_data.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
			// Today's date is stored on the transaction data as the record date on every run of the query.
			getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());

			// Stores an initial record on every run. saveTransaction inserts a new record on each
			// call unless the trans type is "30".
			try {
				NewTransActivity.this.saveTransaction(getInData(NewTransActivity.this));
			} catch (Throwable e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}

			String biz_content = new Gson().toJson(icbc_data);
			// header is empty, so no request properties are set below.
			Map<String, String> header = new HashMap<String, String>();
			try {
				Map<String, String> params = new HashMap<String, String>();
				try {
					NetworkHelper.initSsl();
					// Posts to reserveField3, the same query URL that queryTask and the poller
					// use.
					HttpsURLConnection conn = (HttpsURLConnection) new URL(getTransData(NewTransActivity.this).getReserveField3())
							.openConnection();
					conn.setRequestMethod("POST");
					conn.setReadTimeout(20 * 1000);
					conn.setConnectTimeout(20 * 1000);
					for (String key : header.keySet()) {
						conn.setRequestProperty(key, header.get(key));
					}
					conn.setDoOutput(true);
					conn.connect();

					params.put("app_id", getAppId(NewTransActivity.this));
					params.put("msg_id", "msgId");
					params.put("format", "json");
					params.put("charset", "UTF-8");
					// 1 selects RSA2 signing, 0 selects RSA
					if(true == getTransData(NewTransActivity.this).isNeedConfirm()){
						setSignHashId(NewTransActivity.this, 1);
						params.put("sign_type", "RSA2");
					}else{
						setSignHashId(NewTransActivity.this, 0);
						params.put("sign_type", "RSA");
					}
					params.put("biz_content", biz_content);
					params.put("timestamp", strTime);
					// The signing string is built here, before biz_content and timestamp are
					// URL-encoded below, so the signature covers the raw values
					// while the body carries the encoded ones. If the encoding moves above this
					// line, the signed text and the sent text no longer correspond.
					String signParams = StringUtils.buildQueryString(params);
					// The signed text is the query path, then "?", then the
					// sorted-or-built query of the raw params.
					String signText = getQueryPath(NewTransActivity.this) + "?" + signParams;
					// Each byte array is passed with the length of its String. The last argument
					// is the sign hash id set just above, so the sign_type parameter and the algorithm
					// used by Rsa_sign follow the same isNeedConfirm value.
					byte[] final_sign = RsaSign.Rsa_sign(getAesText(NewTransActivity.this).getBytes(), getAesText(NewTransActivity.this).length(),
							getPrivateKey(NewTransActivity.this).getBytes(), getPrivateKey(NewTransActivity.this).length(),
							signText.getBytes(), signText.length(),
							getSignHashId(NewTransActivity.this)
							);
					// A signing failure returns what=3 with jylx "codequery", and case 3 finishes
					// the activity.
					if(final_sign.length == 0){
						Message msg = new Message();
						msg.what = 3;
						Bundle data=new Bundle();
						data.putString("jylx", "codequery");
						data.putString("errmsg", "交易失败：签名失败");
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
						return;
					}

					params.put("biz_content", URLEncoder.encode(biz_content, "UTF-8"));
					params.put("timestamp", URLEncoder.encode(strTime, "UTF-8"));
					params.put("sign", URLEncoder.encode(Base64.encodeToString(final_sign, Base64.DEFAULT), "UTF-8"));

					String body = StringUtils.buildQueryString(params);
					BufferedWriter bodyWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
					bodyWriter.write(body);
					bodyWriter.close();
					// Non-200 replies become what=16 with only a return_msg; see the else branch
					// below.
					if (conn.getResponseCode() == 200) {
						InputStream resStream = conn.getInputStream();
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
						while ((len = resStream.read(buffer)) != -1) {
							byteArrayOutputStream.write(buffer, 0, len);
						}

						byteArrayOutputStream.flush();
						resStream.close();
						String result = new String(byteArrayOutputStream.toByteArray(), "utf-8");
						byteArrayOutputStream.close();

						JSONObject jsonObject = new JSONObject(result);

						String response_biz_content = BizContentDecoder.decode(jsonObject.get("response_biz_content").toString());
						String sign = (jsonObject.get("sign").toString());

						boolean verifyResult = verifySignatureFor(NewTransActivity.this, response_biz_content, sign,
								zjpubkey,
								"utf-8");

						// Verification uses zjpubkey and the decoded business content, as in the
						// other requests.
						if (verifyResult ) {
							// Unlike queryTask, this one does not check return_code. Routing
							// depends only on pay_status.
							jsonObject = new JSONObject(response_biz_content);

							// pay_status maps to resultHandler codes: "0" gives 17, "1" to "7"
							// give 9 to 15, and any other value gives 16. Only "0" skips
							// stopPolling, so polling stays active while the
							// payment is still pending.
							if (jsonObject.get("pay_status").equals("0")) {

								Message msg = Message.obtain();
								// what=17 stores a pending record and asks whether to query again.
								// "继续" runs this Runnable on a new thread, so each press is one
								// more query.
								msg.what = 17;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								System.out.println("支付中890");
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("1")){
								stopPolling(NewTransActivity.this);
								System.out.println("支付成功");
								Message msg = Message.obtain();
								// Final statuses reuse the codes of queryRunnable, 9 to 16, so the
								// same result cases serve both queries.
								msg.what = 9;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);

							}
							else if (jsonObject.get("pay_status").equals("2")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 10;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("3")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 11;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("4")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 12;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("5")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 13;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}else if (jsonObject.get("pay_status").equals("6")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 14;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}else if (jsonObject.get("pay_status").equals("7")){
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 15;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else {
								stopPolling(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 16;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}

						} else {
							Message msg = new Message();
							msg.what = 3;
							Bundle data=new Bundle();
							data.putString("jylx", "bscode");
							data.putString("errmsg", "交易失败：验签失败");
							msg.setData(data);
							NewTransActivity.this.resultHandler.sendMessage(msg);
						}
					}
					else
					{
					JSONObject jsonObject = new JSONObject();
					// A transport failure returns only return_msg, and case 16 finishes with
					// rspcode -1.
					jsonObject.put("return_msg", "交易失败：response=null或非200");
					Message msg = new Message();
					msg.what = 16;
					Bundle data=new Bundle();
					data.putString("jylx", "codequery");
					data.putString("rspdata", String.valueOf(jsonObject));
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();

					JSONObject jsonObject = new JSONObject();
					// put can throw JSONException here. The outer catch then reports that failure
					// instead, also as what=16.
					jsonObject.put("return_msg", "交易失败：" + e.getMessage());

					Message msg = new Message();
					msg.what = 16;
					Bundle data=new Bundle();
					data.putString("jylx", "codequery");
					data.putString("rspdata", String.valueOf(jsonObject));
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("return_msg", "交易失败：" + e.getMessage());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}

				Message msg = new Message();
				msg.what = 16;
				Bundle data=new Bundle();
				data.putString("jylx", "codequery");
				data.putString("rspdata", String.valueOf(jsonObject));
				msg.setData(data);
				NewTransActivity.this.resultHandler.sendMessage(msg);
			}
		}

	};

	/**
	 * Refund request. It sends order_id, out_trade_no, a reject_no and the whole trans_amount as
	 * reject_amt to reserveField4, signed under refundPath. Results use jylx "codetk": 6 when
	 * return_code is "0", 7 otherwise, and 3 for local or transport errors. A failed verification
	 * uses "bscode" instead.
	 */
	public Runnable refundRunnable = new Runnable() {
		public void run() {
			setTradeTime(NewTransActivity.this, DateUtil.getTradeTime());
			String transTime = DateUtil.getYear()+"-"+DateUtil.getMonth()+"-"+DateUtil.getDay()+" "+DateUtil.getTime();
			ICBC_IN_DATA biz_content = new ICBC_IN_DATA();
			biz_content.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
			biz_content.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
			biz_content.setOut_trade_no(getInData(NewTransActivity.this).getQRTrans_OrderNo());
			// reject_no is kept in inData once generated, so a second run, for example after case
			// 25's "是", sends the same number. A new one is the current milliseconds followed by
			// RandomUtil.randomNumber().
			if (TextUtils.isEmpty(getInData(NewTransActivity.this).getReject_no())) {
				String out_request_no = System.currentTimeMillis()+ RandomUtil.randomNumber();
				getInData(NewTransActivity.this).setReject_no(out_request_no);
				biz_content.setReject_no(getInData(NewTransActivity.this).getReject_no());
			}else {
				biz_content.setReject_no(getInData(NewTransActivity.this).getReject_no());
			}
			// The refund amount is the full transaction amount from the calling app. There is no
			// separate input for a partial amount.
			biz_content.setReject_amt(getInData(NewTransActivity.this).getTrans_amount());

			// oper_id is sent only when the cashier number from the caller is non-empty.
			if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getMis_operno())){
				biz_content.setOper_id(getInData(NewTransActivity.this).getMis_operno());
			}
			// 附加信息：备注不为空时传备注，否则收银台单号不为空时传收银台单号，否则传商户id+子商户id
			if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getQRTrans_Remark())){
				biz_content.setAttach(getInData(NewTransActivity.this).getQRTrans_Remark());

			}else if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getMis_posno())){
				biz_content.setAttach(getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.isNotEmpty(getTransData(NewTransActivity.this).getTradeMsg()) && StringUtils.isNotEmpty(getTransData(NewTransActivity.this).getTradeStatus())){

				biz_content.setAttach(getTransData(NewTransActivity.this).getTradeMsg()+getTransData(NewTransActivity.this).getTradeStatus());
			}

			// Today's date is set as the record date before the initial record is stored.
			getTransData(NewTransActivity.this).setMobileNo(DateUtil.getDate());
			try {
				// Stores an initial record that carries the reject_no set above. Another run
				// inserts another one.
				NewTransActivity.this.saveTransaction(getInData(NewTransActivity.this));
			} catch (Throwable e1) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
					}
				});
				e1.printStackTrace();
			}
			Gson gson = new Gson();
			String bizContent1 = gson.toJson(biz_content);
			// Logs the refund JSON before signing and encoding.
			LogWriter.writeVposLog("SEND TO ICBC TEST", bizContent1);
			// headerPara is empty, so the iterator loop below sets nothing.
			Map<String,String> headerPara = new HashMap<String,String>();
			try{
				Map<String,String> map = new HashMap<String,String>();
				try {
					NetworkHelper.initSsl();
					// reserveField4 is serverUrl plus refundPath, the same path that is put in
					// front of the signed text.
					URL url = new URL(getTransData(NewTransActivity.this).getReserveField4());
					//打开一个HttpsURLConnection连接
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					//设置连接timeout
					conn.setRequestMethod("POST"); //选择请求方法，一定要大写的POST或GET
					conn.setReadTimeout(20000);
					conn.setConnectTimeout(20000);
					Set set = headerPara.keySet();
					Iterator iterator = set.iterator();
					while(iterator.hasNext()) {
						String key = iterator.next().toString();
						conn.setRequestProperty(key, headerPara.get(key));
					}
					conn.setDoOutput(true);
					conn.connect(); //真正连接

					map.put("app_id",getAppId(NewTransActivity.this));
					map.put("msg_id","msgId");
					map.put("format","json");
					map.put("charset","UTF-8");
					// The sign hash id written here is the last argument to Rsa_sign, so it must
					// agree with sign_type: 1 goes with RSA2 and 0 with RSA.
					if(true == getTransData(NewTransActivity.this).isNeedConfirm()){
						setSignHashId(NewTransActivity.this, 1);
						map.put("sign_type","RSA2");
					}else{
						setSignHashId(NewTransActivity.this, 0);
						map.put("sign_type","RSA");
					}

					map.put("biz_content",bizContent1);
					map.put("timestamp",transTime);
					String params = StringUtils.buildQueryString(map);
					// The signature covers the query built from the raw biz_content and timestamp,
					// prefixed with the refund path and "?". The URL encoding below must stay
					// after this call, or the signed text would no longer match the values the
					// server decodes.
					String signText = getRefundPath(NewTransActivity.this) + "?" + params;
					// Unlike the query paths, the length passed for the signed text here is its
					// byte count from getBytes().
					byte[] signRet = RsaSign.Rsa_sign(getAesText(NewTransActivity.this).getBytes(), getAesText(NewTransActivity.this).length(), getPrivateKey(NewTransActivity.this).getBytes(), getPrivateKey(NewTransActivity.this).length(), signText.getBytes(), signText.getBytes().length, getSignHashId(NewTransActivity.this));
					// A signing failure is reported with jylx "codetk", and case 3 stores a
					// failure.
					if (signRet.length == 0) {
						Message msg = new Message();
						msg.what = 3;
						Bundle b = new Bundle();// 存放数据
						b.putString("jylx", "codetk");
						b.putString("errmsg", "交易失败：签名失败");
						msg.setData(b);
						resultHandler.sendMessage(msg);// 向Handler发送消息
						return;
					}
					// params is reused to hold each encoded value in turn, and finally the whole
					// body.
					params = URLEncoder.encode(bizContent1,"UTF-8");
					map.put("biz_content", params);
					params = URLEncoder.encode(transTime,"UTF-8");
					map.put("timestamp", params);
					String encodedSignInfo = Base64.encodeToString(signRet, Base64.DEFAULT);
					params = URLEncoder.encode(encodedSignInfo,"UTF-8");
					map.put("sign", params);
					params = StringUtils.buildQueryString(map);
					//获取URLConneciton对象对应的输出流
					BufferedWriter out=new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),"UTF-8"));
					//发送请求参数
					out.write(params);
					out.close();

					// Only a 200 reply is parsed. Anything else ends in what=3 with "codetk".
					if(conn.getResponseCode() == 200){
						InputStream is =conn.getInputStream();
						ByteArrayOutputStream baos= new ByteArrayOutputStream();
						byte[] buffer =new byte[1024];
						int len =0;
						while( -1!=(len=is.read(buffer))){
							baos.write(buffer,0,len);
						}
						baos.flush();
						is.close();
						String responses=new String(baos.toByteArray(), "utf-8");
						baos.close();
						JSONObject resultJson = new JSONObject(responses);

						//1、验签
						String responses1 = BizContentDecoder.decode(resultJson.get("response_biz_content").toString());
						String resultSign = resultJson.get("sign").toString();
						boolean verifyResult = verifySignatureFor(NewTransActivity.this, responses1, resultSign, zjpubkey, "utf-8");
						// A failed verification uses jylx "bscode". Case 3 handles it like the
						// other verification failures.
						if (!verifyResult){
							Message msg = new Message();
							msg.what = 3;
							Bundle b = new Bundle();// 存放数据
							b.putString("jylx", "bscode");
							b.putString("errmsg", "交易失败：验签失败");
							msg.setData(b);
							resultHandler.sendMessage(msg);// 向Handler发送消息
							return;
						}
						//2、解析json串
						JSONObject resultJson2 = new JSONObject(responses1);
						// Both outcomes stop polling first. Code 6 reports a successful refund
						// and code 7 a rejected one, and each carries the full response JSON in
						// "rspdata".
						if (resultJson2.get("return_code").equals("0")){
							// stopPolling before either refund result, so no countdown or poller
							// outlives the refund.
							stopPolling(NewTransActivity.this);
							Message msg = Message.obtain();
							// Case 6 reads real_reject_amt and reject_total_disc_amt, prints the
							// refund receipts, stores a success record and finishes.
							msg.what = 6;
							Bundle b = new Bundle();// 存放数据
							b.putString("jylx", "codetk");
							b.putString("rspdata", String.valueOf(resultJson2));
							msg.setData(b);
							System.out.println("退款成功");
							resultHandler.sendMessage(msg);
						}else{
							stopPolling(NewTransActivity.this);
							System.out.println("退款失败");
							Message msg = Message.obtain();
							// Case 7 copies return_msg, stores a failure record and finishes.
							msg.what = 7;
							Bundle b = new Bundle();// 存放数据
							b.putString("jylx", "codetk");
							b.putString("rspdata", String.valueOf(resultJson2));
							msg.setData(b);
							resultHandler.sendMessage(msg);
						}

                    }
					else{
						Message msg = new Message();
						msg.what = 3;
						Bundle b = new Bundle();// 存放数据
						b.putString("jylx", "codetk");
						b.putString("errmsg", "交易失败：response=null或非200");
						msg.setData(b);
						resultHandler.sendMessage(msg);// 向Handler发送消息
						return;
					}

				}catch (Exception e){
					// Exceptions from the connection up to parsing become what=3 with the message.
					// The outer catch covers anything the inner one lets through.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					Bundle b = new Bundle();// 存放数据
					b.putString("jylx", "codetk");
					b.putString("errmsg", "交易失败："+e.getMessage());
					msg.setData(b);
					resultHandler.sendMessage(msg);// 向Handler发送消息
				}
			}catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				Bundle b = new Bundle();// 存放数据
				b.putString("jylx", "codetk");
				b.putString("errmsg", "交易失败："+e.getMessage());
				msg.setData(b);
				resultHandler.sendMessage(msg);// 向Handler发送消息
				return;
			}
		}
	};

	//每秒倒数一次，数到0时通知Handler
	public Runnable statusPollTask = new Runnable() {
		public void run() {
			// polling is checked first, so a final result that called stopPolling ends the ticking
			// at the next second.
			if(isRunning(NewTransActivity.this)) { //在轮询中，继续执行
				// decrementCountdown returns the old value, and the test below reads the new one.
				// Starting at 60, the 60th tick reaches 0. With the default zjtimeout of 1, the
				// very first tick does.
				decrementCountdown(NewTransActivity.this);
				System.out.println(getCountdown(NewTransActivity.this));
				// Only an exact 0 sends the timeout. A countdown that starts at 0 or below goes
				// negative and never matches, so only stopPolling ends it.
				if(getCountdown(NewTransActivity.this) == 0)//不继续执行
				{
					// polling is cleared before what=4, so the reposted run below finds it false
					// and stops.
					setRunning(NewTransActivity.this, false);
					Message msg = Message.obtain();
					msg.what = 4;
					resultHandler.sendMessage(msg);
				}
				// Reposts on mainHandler even on the tick that reached 0. That last run returns at
				// once because polling is now false.
				mainHandler.postDelayed(this, 1000);//延迟调用本身
			}
		}
	};


	/**
	 * Main-thread dispatcher for every worker result. what picks the outcome, and the bundle's
	 * "jylx" picks the branch: "bscode" for barcode pay and verification failures, "codequery" for
	 * queries and the poller, "codetk" for refunds, and "zscode" for a new QR order. Most cases
	 * build a MIS_OUT_DATA, store it, put its JSON in the "out" extra and finish with RESULT_OK.
	 * Cases 0, 17, 18 and 19 to 27 keep the activity open.
	 */
	public Handler resultHandler = new Handler(new Handler.Callback()
	{
		// 处理支付、退款、查询及打印流程的结果消息
		@Override
		public boolean handleMessage(Message msg) {

			// today is used only by the refund results, cases 6 and 7, as the transaction date.
			String today = DateUtil.getDate();

			switch (msg.what) {
				// Other status or return_code from the payment, the QR order or the poller. A
				// rspdata without return_msg throws JSONException, and setResult and finish are
				// then skipped.
				case -1:
				{
					Intent data = new Intent();
					Bundle bundle = new Bundle();

					bundle = msg.getData();
					String res = bundle.getString("rspdata");
					MIS_OUT_DATA misOutData;
					JSONObject json;
					try {
						json = new JSONObject(res);
						String outData = "";
						if(bundle.getString("jylx").equals("bscode"))
						{
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(String.valueOf(json.get("return_msg")));
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());

							// 交易数据直接存储到数据库
							try
							{
								// Failure status. The record to update is described by misOutData,
								// which carries the caller's order number.
								saveTransactionResult(misOutData, AppConfig.STATUS_FAILURE);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常4" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							outData = new Gson().toJson(misOutData);
							data.putExtra("out", outData);
						}else if(bundle.getString("jylx").equals("codequery"))
						{
							// Only close the QR dialog when case 18 has shown it and set the
							// qrShown flag.
							if(isQrShown(NewTransActivity.this))
								getQrDialogBuilder(NewTransActivity.this).dismiss();
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(String.valueOf(json.get("return_msg")));
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());

							// 交易数据直接存储到数据库
							try
							{
								saveTransactionResult(misOutData, AppConfig.STATUS_FAILURE);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常5" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							outData = new Gson().toJson(misOutData);
							data.putExtra("out", outData);
						}else if(msg.obj instanceof Exception)
						{
							// Used only when jylx matches neither name and obj holds an Exception.
							// The exception message becomes the result text.
							Exception err = (Exception) msg.obj;
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(err.getMessage());
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
							// 交易数据直接存储到数据库
							try
							{
								saveTransactionResult(misOutData, AppConfig.STATUS_FAILURE);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常6" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}
							outData = new Gson().toJson(misOutData);

							data.putExtra("out", outData);
						}
						// When no branch matched, outData stays "" and the Intent carries no "out"
						// extra.
						LogWriter.writeVposLog("Send TO MIS APP6", outData);

						setResult(RESULT_OK, data);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// Pending reply to a barcode payment. It stores a pending record and leaves the
				// activity open while PayQueryThread and the countdown go on.
				case 0:
				{
					MIS_OUT_DATA misOutData = new MIS_OUT_DATA();
					Bundle bundle0 = new Bundle();

					bundle0 = msg.getData();
					String res0 = bundle0.getString("rspdata");
					JSONObject json0;
					try {
						// Fields are copied only when their key text occurs somewhere in the raw
						// rspdata. The test is a substring search, so a key such as
						// "order_channel" also matches "channel". If only the longer key exists,
						// getString throws JSONException and the rest of the case is skipped.
						json0 = new JSONObject(res0);

						if(bundle0.getString("jylx").equals("codequery"))
						{
							// A pending result carries rspcode -1. Only the paid cases and some
							// final query statuses use "00".
							misOutData.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res0.indexOf("card_no"))
								misOutData.setTrans_cardno(json0.getString("card_no"));

							// 交易金额
							if(-1 != res0.indexOf("total_amt"))
								misOutData.setTrans_amount(json0.getString("total_amt"));

							// 商户号
							misOutData.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							// trans_date is the reply's pay_time. The bank number below keeps the
							// last 15 characters of the trimmed order_id: a 20-character id loses
							// its first 5, and a shorter one is kept whole.
							if(-1 != res0.indexOf("pay_time"))
								misOutData.setTrans_date(json0.getString("pay_time"));
							// trans_time is the trade time of the request, not a time taken from
							// the reply.
							misOutData.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res0.indexOf("order_id"))
								misOutData.setTrans_bankno(json0.getString("order_id").trim().substring(Math.max(0, json0.getString("order_id").trim().length() - 15), json0.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res0.indexOf("out_trade_no"))
								misOutData.setTrans_orderno(json0.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res0.indexOf("payment_amt"))
								misOutData.setTrans_settleamount(json0.getString("payment_amt"));
							// 优惠金额
							if(-1 != res0.indexOf("total_disc_amt"))
								misOutData.setTrans_discountamount(json0.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res0.indexOf("channel"))
								misOutData.setTrans_channle(json0.getString("channel"));
							// 参考号
							if(-1 != res0.indexOf("trx_ser_no"))
								misOutData.setTrans_referno(json0.getString("trx_ser_no"));
							// 应答描述
							if(-1 != res0.indexOf("return_msg"))
								misOutData.setRspcode_txt(json0.getString("return_msg"));

							//赠送的优惠券。json字符串内容。
							if(-1 != res0.indexOf("promotion_detail"))
							{
								// Gson reads the whole rspdata as ICBC_OUT_DATA only to copy its
								// promotion_detail into the output.
								ICBC_OUT_DATA icbcOut = new ICBC_OUT_DATA();
								icbcOut = new Gson().fromJson(res0, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut.getPromotion_detail().toString();
								misOutData.setPromotion_detail(icbcOut.getPromotion_detail());
							}

							// 交易数据直接存储到数据库
							try
							{
								// STATUS_PENDING marks the record as still in progress.
								saveTransactionResult(misOutData, AppConfig.STATUS_PENDING);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

						} else if(bundle0.getString("jylx").equals("bscode")) {
							// The "bscode" branch copies the same fields, but not
							// promotion_detail.
							misOutData.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res0.indexOf("card_no"))
								misOutData.setTrans_cardno(json0.getString("card_no"));

							// 交易金额
							if(-1 != res0.indexOf("total_amt"))
								misOutData.setTrans_amount(json0.getString("total_amt"));

							// 商户号
							misOutData.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res0.indexOf("pay_time"))
								misOutData.setTrans_date(json0.getString("pay_time"));
							misOutData.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res0.indexOf("order_id"))
								misOutData.setTrans_bankno(json0.getString("order_id").trim().substring(Math.max(0, json0.getString("order_id").trim().length() - 15), json0.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res0.indexOf("out_trade_no"))
								misOutData.setTrans_orderno(json0.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res0.indexOf("payment_amt"))
								misOutData.setTrans_settleamount(json0.getString("payment_amt"));
							// 优惠金额
							if(-1 != res0.indexOf("total_disc_amt"))
								misOutData.setTrans_discountamount(json0.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res0.indexOf("channel"))
								misOutData.setTrans_channle(json0.getString("channel"));
							// 参考号
							if(-1 != res0.indexOf("trx_ser_no"))
								misOutData.setTrans_referno(json0.getString("trx_ser_no"));
							// 应答描述
							if(-1 != res0.indexOf("return_msg"))
								misOutData.setRspcode_txt(json0.getString("return_msg"));

							// 交易数据直接存储到数据库
							try
							{
								saveTransactionResult(misOutData, AppConfig.STATUS_PENDING);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常1" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// Payment success, from payRunnable ("bscode") or from PayQueryThread
				// ("codequery"). Both branches print and store success. Only the "codequery"
				// branch closes the QR display, because only the QR order flow shows one.
				case 1:
				{
					MIS_OUT_DATA misOutData1 = new MIS_OUT_DATA();
					Bundle bundle1 = new Bundle();

					bundle1 = msg.getData();
					String res1 = bundle1.getString("rspdata");
					JSONObject json1;
					try {
						json1 = new JSONObject(res1);

						if(bundle1.getString("jylx").equals("codequery"))
						{
							if(isQrShown(NewTransActivity.this))
								getQrDialogBuilder(NewTransActivity.this).dismiss();
							// 支付成功
							misOutData1.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res1.indexOf("card_no"))
								misOutData1.setTrans_cardno(json1.getString("card_no"));
							// 交易金额
							if(-1 != res1.indexOf("total_amt"))
								misOutData1.setTrans_amount(json1.getString("total_amt"));

							// 商户号
							misOutData1.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res1.indexOf("pay_time"))
								misOutData1.setTrans_date(json1.getString("pay_time"));
							misOutData1.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res1.indexOf("order_id"))
								misOutData1.setTrans_bankno(json1.getString("order_id").trim().substring(Math.max(0, json1.getString("order_id").trim().length() - 15), json1.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res1.indexOf("out_trade_no"))
								misOutData1.setTrans_orderno(json1.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res1.indexOf("payment_amt"))
								misOutData1.setTrans_settleamount(json1.getString("payment_amt"));
							// 优惠金额
							if(-1 != res1.indexOf("total_disc_amt"))
								misOutData1.setTrans_discountamount(json1.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res1.indexOf("channel"))
								misOutData1.setTrans_channle(json1.getString("channel"));
							// 参考号
							if(-1 != res1.indexOf("trx_ser_no"))
								misOutData1.setTrans_referno(json1.getString("trx_ser_no"));
							// The reply's return_msg is not used; the text is fixed as 支付成功.
							misOutData1.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res1.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut1 = new ICBC_OUT_DATA();
								icbcOut1 = new Gson().fromJson(res1, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut1.getPromotion_detail().toString();
								misOutData1.setPromotion_detail(icbcOut1.getPromotion_detail());
							}
							// The list is cleared before building, so if buildReceipts throws, an
							// empty list is printed instead of the previous receipt.
							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								// buildReceipts receives transDto, the output data and the
								// caller's trade name. Each element of the returned list is one
								// copy, and the serial route sends each one separately.
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), misOutData1, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							// Output is chosen by getPrintType. "5", "6", "4" and "1" exclude each
							// other, and "2" is checked separately. Printing runs before the
							// record is stored, and each step catches its own failure, so a print
							// error does not stop the save or the result.
							if("5".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// Route "5": printReceipts connects the USB printer on a new
								// thread and prints each copy with a barcode of the bank number.
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData1);
							}else if("6".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// Route "6": prints through ApiHolder.api on the calling thread,
								// which here is the main thread.
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData1);

							}else if("4".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// Route "4": all copies are joined into one text and passed to
								// LogWriter.writeToPrintText instead of going to a printer.
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += getPendingLines(NewTransActivity.this).get(i);
								}
								try
								{
									LogWriter.writeToPrintText(content);
								}catch(IOException ex)
								{
									ex.printStackTrace();
									Toast.makeText(getContext(NewTransActivity.this),"生成打印文件异常" + ex.getMessage() , Toast.LENGTH_SHORT).show();
								}
							}
							else if("1".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// Route "1": sets the file.encoding system property to GBK for
								// this process, then sends all copies as one byte buffer to
								// UsbPrinterDriver.
								System.setProperty("file.encoding","GBK");

								UsbPrinterDriver printer = new UsbPrinterDriver(NewTransActivity.this);
								printer.findDevice(true);

								// The buffer starts with these two zero bytes and gets two more in
								// front after the loop, so the text is preceded by four zero
								// bytes. Two zero bytes, a newline, an empty string's conversion
								// and the cut command follow it.
								byte[] printBytes = new byte[2];
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.textToBytes(getPendingLines(NewTransActivity.this).get(i), 0, 0, 0);
									printBytes = ByteUtil.concat(printBytes, buffer);
								}

								printBytes = ByteUtil.concat(new byte[]{0, 0}, printBytes);
								printBytes = ByteUtil.concat(printBytes, new byte[]{0, 0});
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("\n", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.cutCommand());

								// printText and releaseUsb run on the main thread, which waits
								// until they return.
								printer.printText(printBytes);
								printer.releaseUsb();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// The copies go out on a thread of their own, as the USB route's do, so the pause
								// between them does not hold up the screen.
								new Thread(new Runnable() {
									public void run() {
										SerialOperator operator = null;
										try
										{
											// The port is opened with the value from getSerialPrinterPort
											// together with 9600 and 5. It is closed in finally whenever
											// construction succeeded.
											operator = new SerialOperator(getTransData(NewTransActivity.this).getSerialPrinterPort(), 9600, 5);

											// Each copy after the first waits 6000 ms before it is
											// sent, so two copies take at least 6 seconds. Copies
											// are read through getPendingLines on every pass.
											for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
											{
												if(i > 0) Thread.sleep(6000);

												// Each copy is encoded as GBK before it is sent to
												// the port.
												operator.sendPrint(getPendingLines(NewTransActivity.this).get(i).getBytes("GBK"));
											}
										}
										catch (Exception ex)
										{
											// This is a worker thread, so the toast goes through
											// runOnUiThread.
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
										}
										finally
										{
											if (operator != null)
											{
												operator.closeSerialPort();
											}
										}
									}
								}).start();
							}

							// 交易数据直接存储到数据库
							try
							{
								// The success record is stored once printing has started. With
								// routes "5" and "2", printing is still running on its own thread
								// at this point.
								saveTransactionResult(misOutData1, AppConfig.STATUS_SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							// The caller reads the "out" extra. finish runs at once, even while
							// serial or USB printing goes on in its own thread.
							String outData = new Gson().toJson(misOutData1);
							Intent data = new Intent();
							data.putExtra("out", outData);
							LogWriter.writeVposLog("Send TO MIS APP3", outData);
							setResult(RESULT_OK, data);
							finish();
						}else if(bundle1.getString("jylx").equals("bscode"))
						{
							// 支付成功
							misOutData1.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res1.indexOf("card_no"))
								misOutData1.setTrans_cardno(json1.getString("card_no"));

							// 交易金额
							if(-1 != res1.indexOf("total_amt"))
								misOutData1.setTrans_amount(json1.getString("total_amt"));

							// 商户号
							misOutData1.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res1.indexOf("pay_time"))
								misOutData1.setTrans_date(json1.getString("pay_time"));
							misOutData1.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res1.indexOf("order_id"))
								misOutData1.setTrans_bankno(json1.getString("order_id").trim().substring(Math.max(0, json1.getString("order_id").trim().length() - 15), json1.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res1.indexOf("out_trade_no"))
								misOutData1.setTrans_orderno(json1.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res1.indexOf("payment_amt"))
								misOutData1.setTrans_settleamount(json1.getString("payment_amt"));
							// 优惠金额
							if(-1 != res1.indexOf("total_disc_amt"))
								misOutData1.setTrans_discountamount(json1.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res1.indexOf("channel"))
								misOutData1.setTrans_channle(json1.getString("channel"));
							// 参考号
							if(-1 != res1.indexOf("trx_ser_no"))
								misOutData1.setTrans_referno(json1.getString("trx_ser_no"));

							// The barcode branch repeats the query branch's receipt, print and
							// save steps. It never closes a QR display, because that flow shows
							// none.
							misOutData1.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res1.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut1 = new ICBC_OUT_DATA();
								icbcOut1 = new Gson().fromJson(res1, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut1.getPromotion_detail().toString();
								misOutData1.setPromotion_detail(icbcOut1.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), misOutData1, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							if("5".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData1);
							}else if("6".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData1);

							}else if("4".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += getPendingLines(NewTransActivity.this).get(i);
								}
								try
								{
									LogWriter.writeToPrintText(content);
								}catch(IOException ex)
								{
									ex.printStackTrace();
									Toast.makeText(getContext(NewTransActivity.this),"生成打印文件异常" + ex.getMessage() , Toast.LENGTH_SHORT).show();
								}
							}
							else if("1".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								System.setProperty("file.encoding","GBK");

								UsbPrinterDriver printer = new UsbPrinterDriver(NewTransActivity.this);
								printer.findDevice(true);

								byte[] printBytes = new byte[2];
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.textToBytes(getPendingLines(NewTransActivity.this).get(i), 0, 0, 0);
									printBytes = ByteUtil.concat(printBytes, buffer);
								}

								printBytes = ByteUtil.concat(new byte[]{0, 0}, printBytes);
								printBytes = ByteUtil.concat(printBytes, new byte[]{0, 0});
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("\n", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.cutCommand());

								printer.printText(printBytes);
								printer.releaseUsb();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								// The serial copies run on their own thread here too, and the
								// finish below does not wait for them.
								new Thread(new Runnable() {
									public void run() {
										SerialOperator operator = null;
										try
										{
											operator = new SerialOperator(getTransData(NewTransActivity.this).getSerialPrinterPort(), 9600, 5);

											for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
											{
												if(i > 0) Thread.sleep(6000);

												operator.sendPrint(getPendingLines(NewTransActivity.this).get(i).getBytes("GBK"));
											}
										}
										catch (Exception ex)
										{
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
										}
										finally
										{
											if (operator != null)
											{
												operator.closeSerialPort();
											}
										}
									}
								}).start();
							}

							// 交易数据直接存储到数据库
							try
							{
								// Stored as STATUS_SUCCESS. A storage failure only shows a toast,
								// and the result is still returned.
								saveTransactionResult(misOutData1, AppConfig.STATUS_SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常2" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData = new Gson().toJson(misOutData1);
							Intent data = new Intent();
							data.putExtra("out", outData);
							LogWriter.writeVposLog("Send TO MIS APP4", outData);
							setResult(RESULT_OK, data);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 二维码支付失败
				case 2:
				{
					// Payment failed with pay_status "2". Only a fixed text and the caller's order
					// number are returned; nothing from the reply is copied.
					if(isQrShown(NewTransActivity.this))
						getQrDialogBuilder(NewTransActivity.this).dismiss();
					Intent data4 = new Intent();
					MIS_OUT_DATA outData2 = new MIS_OUT_DATA();
					outData2.setRspcode("-1");
					outData2.setRspcode_txt("支付失败");
					outData2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						// The failure record shares the caller's order number with the initial
						// record.
						saveTransactionResult(outData2, AppConfig.STATUS_FAILURE);
					}catch(Throwable ex)
					{
						Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常3" + ex.getMessage(), Toast.LENGTH_SHORT).show();
						ex.printStackTrace();
					}

					String out = new Gson().toJson(outData2);
					data4.putExtra("out", out);
					LogWriter.writeVposLog("Send TO MIS APP5", out);
					setResult(RESULT_OK, data4);
					finish();
					break;
				}

				// 交易出错结束
				case 3:
				{
					// Every error path ends here. stopPolling runs first, so the poller and the
					// countdown stop before the activity finishes.
					stopPolling(NewTransActivity.this);
					Intent data5 = new Intent();
					Bundle bundle2 = new Bundle();

					bundle2 = msg.getData();
					String res6 = bundle2.getString("errmsg");
					MIS_OUT_DATA out2;
					String out3;
					// The named jylx values produce the same output. They differ only in whether
					// the QR display is closed ("codequery") and in the toast label on a storage
					// failure.
					if(bundle2.getString("jylx").equals("bscode"))
					{
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(res6);
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							saveTransactionResult(out2, AppConfig.STATUS_FAILURE);
						}catch(Throwable ex)
						{
							Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常7" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}

						out3 = new Gson().toJson(out2);
						data5.putExtra("out", out3);
					}else if(bundle2.getString("jylx").equals("codequery"))
					{
						if(isQrShown(NewTransActivity.this))
							getQrDialogBuilder(NewTransActivity.this).dismiss();
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(res6);
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							saveTransactionResult(out2, AppConfig.STATUS_FAILURE);
						}catch(Throwable ex)
						{
							Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常8" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}

						out3 = new Gson().toJson(out2);
						data5.putExtra("out", out3);
					}
					else if(bundle2.getString("jylx").equals("codetk"))
					{
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(res6);
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							saveTransactionResult(out2, AppConfig.STATUS_FAILURE);
						}catch(Throwable ex)
						{
							Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常9" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}

						out3 = new Gson().toJson(out2);
						data5.putExtra("out", out3);
					}
					else if(msg.obj instanceof Exception)
					{
						Exception err = (Exception) msg.obj;
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(err.getMessage());
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							saveTransactionResult(out2, AppConfig.STATUS_FAILURE);
						}catch(Throwable ex)
						{
							Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常10" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}

						out3 = new Gson().toJson(out2);
						data5.putExtra("out", out3);
					}
					else
					{
						// With no known jylx and no Exception in obj, the log line is "" and the
						// Intent carries no "out" extra.
						out3 = "";
					}
					LogWriter.writeVposLog("Send TO MIS APP7", out3);

					setResult(RESULT_OK, data5);
					finish();
					break;
				}

				// 二维码支付超时
				case 4:
				{
					// Countdown timeout from statusPollTask. It is stored as STATUS_PENDING rather
					// than a failure, and stopPolling is not called here.
					Intent data1 = new Intent();
					MIS_OUT_DATA out = new MIS_OUT_DATA();
					out.setRspcode("-1");
					out.setRspcode_txt("二维码消费查询超时");
					out.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						// The pending record uses the caller's order number and the fixed text
						// 二维码消费查询超时.
						saveTransactionResult(out, AppConfig.STATUS_PENDING);
					}catch(Throwable ex)
					{
						Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常11" + ex.getMessage(), Toast.LENGTH_SHORT).show();
						ex.printStackTrace();
					}

					String out5 = new Gson().toJson(out);
					data1.putExtra("out", out5);
					LogWriter.writeVposLog("Send TO MIS APP8", out5);
					setResult(RESULT_OK, data1);
					finish();
					break;
				}

				// 异常结束查询
				case 5:
				{
					// Stores a failure with the fixed text 异常结束查询 and finishes.
					Intent data3 = new Intent();
					MIS_OUT_DATA out1 = new MIS_OUT_DATA();
					out1.setRspcode("-1");
					out1.setRspcode_txt("异常结束查询");
					out1.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						saveTransactionResult(out1, AppConfig.STATUS_FAILURE);
					}catch(Throwable ex)
					{
						Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常12" + ex.getMessage(), Toast.LENGTH_SHORT).show();
						ex.printStackTrace();
					}

					String out4 = new Gson().toJson(out1);
					data3.putExtra("out", out4);
					LogWriter.writeVposLog("Send TO MIS APP9", out4);
					setResult(RESULT_OK, data3);
					finish();
					break;
				}

				// 二维码退货成功
				case 6:
				{
					// Refund success. The amount and order number come from the calling app, while
					// the refunded amounts, channel and trace number come from the reply.
					MIS_OUT_DATA outData3 = new MIS_OUT_DATA();
					Bundle bundle3 = new Bundle();

					bundle3 = msg.getData();
					String res31 = bundle3.getString("rspdata");
					JSONObject json31;
					try {
						json31 = new JSONObject(res31);

						if(bundle3.getString("jylx").equals("codetk"))
						{
							outData3.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res31.indexOf("card_no"))
								outData3.setTrans_cardno(json31.getString("card_no"));

							// 交易金额
							outData3.setTrans_amount(getInData(NewTransActivity.this).getTrans_amount());

							// 商户号
							outData3.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							// The date is today and the time is the refund request's trade time.
							outData3.setTrans_date(today);
							outData3.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res31.indexOf("order_id"))
								outData3.setTrans_bankno(json31.getString("order_id").trim().substring(Math.max(0, json31.getString("order_id").trim().length() - 15), json31.getString("order_id").trim().length()));
							// 订单号
							outData3.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
							// 实际退款金额
							if(-1 != res31.indexOf("real_reject_amt"))
								outData3.setTrans_settleamount(json31.getString("real_reject_amt"));
							// 退款优惠金额
							if(-1 != res31.indexOf("reject_total_disc_amt"))
								outData3.setTrans_discountamount(json31.getString("reject_total_disc_amt"));
							else if(-1 != res31.indexOf("real_reject_amt"))
							{
								// 未返回优惠金额时，用原交易金额减去实际退款金额
								String settleamount = json31.getString("real_reject_amt");
								// When the reply has no reject_total_disc_amt, the discount is
								// trans_amount minus real_reject_amt, both read as int: "1000" and
								// "800" give "200". Both values must parse as int.
								outData3.setTrans_discountamount(String.valueOf(Integer.parseInt(getInData(NewTransActivity.this).getTrans_amount()) - Integer.parseInt(settleamount)));
							}

							// 二维码消费渠道
							if(-1 != res31.indexOf("order_channel"))
								outData3.setTrans_channle(json31.getString("order_channel"));
							// 参考号
							if(-1 != res31.indexOf("trace_no"))
								outData3.setTrans_referno(json31.getString("trace_no"));
							// The reply's return_msg is replaced by the fixed text 退款成功.
							outData3.setRspcode_txt("退款成功");
							if(-1 != res31.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut31 = new ICBC_OUT_DATA();
								icbcOut31 = new Gson().fromJson(res31, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut31.getPromotion_detail().toString();
								outData3.setPromotion_detail(icbcOut31.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), outData3, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							// The refund receipt goes through the same print routes as a payment
							// receipt.
							if("5".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), outData3);
							}else if("6".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), outData3);

							}else if("4".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += getPendingLines(NewTransActivity.this).get(i);
								}
								try
								{
									LogWriter.writeToPrintText(content);
								}catch(IOException ex)
								{
									ex.printStackTrace();
									Toast.makeText(getContext(NewTransActivity.this),"生成打印文件异常" + ex.getMessage() , Toast.LENGTH_SHORT).show();
								}
							}
							else if("1".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								System.setProperty("file.encoding","GBK");

								UsbPrinterDriver printer = new UsbPrinterDriver(NewTransActivity.this);
								printer.findDevice(true);

								byte[] printBytes = new byte[2];
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.textToBytes(getPendingLines(NewTransActivity.this).get(i), 0, 0, 0);
									printBytes = ByteUtil.concat(printBytes, buffer);
								}

								printBytes = ByteUtil.concat(new byte[]{0, 0}, printBytes);
								printBytes = ByteUtil.concat(printBytes, new byte[]{0, 0});
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("\n", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.cutCommand());

								printer.printText(printBytes);
								printer.releaseUsb();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								new Thread(new Runnable() {
									public void run() {
										SerialOperator operator = null;
										try
										{
											operator = new SerialOperator(getTransData(NewTransActivity.this).getSerialPrinterPort(), 9600, 5);

											for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
											{
												if(i > 0) Thread.sleep(6000);

												operator.sendPrint(getPendingLines(NewTransActivity.this).get(i).getBytes("GBK"));
											}
										}
										catch (Exception ex)
										{
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
										}
										finally
										{
											if (operator != null)
											{
												operator.closeSerialPort();
											}
										}
									}
								}).start();
							}
							// 交易数据直接存储到数据库
							try
							{
								// The refund record is stored as STATUS_SUCCESS through the same
								// update as a payment.
								saveTransactionResult(outData3, AppConfig.STATUS_SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData11 = new Gson().toJson(outData3);
							Intent data10 = new Intent();
							data10.putExtra("out", outData11);
							LogWriter.writeVposLog("Send TO MIS APP10", outData11);
							setResult(RESULT_OK, data10);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 二维码退货失败
				case 7:
				{
					// Refund rejected. return_msg is copied when present, a failure record is
					// stored and the activity finishes.
					MIS_OUT_DATA outData4 = new MIS_OUT_DATA();
					Bundle bundle4 = new Bundle();

					bundle4 = msg.getData();
					String res4 = bundle4.getString("rspdata");
					JSONObject json4;
					try {
						json4 = new JSONObject(res4);

						if(bundle4.getString("jylx").equals("codetk"))
						{
							outData4.setRspcode("-1");
							// 交易金额
							outData4.setTrans_amount(getInData(NewTransActivity.this).getTrans_amount());
							// 商户号
							outData4.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							outData4.setTrans_date(today);
							outData4.setTrans_time(getTradeTime(NewTransActivity.this));
							outData4.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());

							// 应答描述
							if(-1 != res4.indexOf("return_msg"))
								outData4.setRspcode_txt(json4.getString("return_msg"));

							// 交易数据直接存储到数据库
							try
							{
								saveTransactionResult(outData4, AppConfig.STATUS_FAILURE);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData41 = new Gson().toJson(outData4);
							Intent data41 = new Intent();
							data41.putExtra("out", outData41);

							LogWriter.writeVposLog("Send TO MIS APP11", outData41);
							setResult(RESULT_OK, data41);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 二维码消费查询中
				case 8:
				{
					// Pending result of a code query for type 30. It is returned as 支付中...... with
					// rspcode -1, no record is updated, and the activity finishes without polling.
					MIS_OUT_DATA outData5 = new MIS_OUT_DATA();
					Bundle bundle5 = new Bundle();

					bundle5 = msg.getData();
					String res5 = bundle5.getString("rspdata");
					JSONObject json5;
					try {
						json5 = new JSONObject(res5);

						if(bundle5.getString("jylx").equals("codequery"))
						{
							outData5.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res5.indexOf("card_no"))
								outData5.setTrans_cardno(json5.getString("card_no"));

							// 交易金额
							if(-1 != res5.indexOf("total_amt"))
								outData5.setTrans_amount(json5.getString("total_amt"));

							// 商户号
							outData5.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res5.indexOf("pay_time"))
								outData5.setTrans_date(json5.getString("pay_time"));
							outData5.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res5.indexOf("order_id"))
								outData5.setTrans_bankno(json5.getString("order_id").trim().substring(Math.max(0, json5.getString("order_id").trim().length() - 15), json5.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res5.indexOf("out_trade_no"))
								outData5.setTrans_orderno(json5.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res5.indexOf("payment_amt"))
								outData5.setTrans_settleamount(json5.getString("payment_amt"));
							// 优惠金额
							if(-1 != res5.indexOf("total_disc_amt"))
								outData5.setTrans_discountamount(json5.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res5.indexOf("channel"))
								outData5.setTrans_channle(json5.getString("channel"));
							// 参考号
							if(-1 != res5.indexOf("trx_ser_no"))
								outData5.setTrans_referno(json5.getString("trx_ser_no"));

							// The text is fixed. The reply's return_msg is not copied in this
							// case.
							outData5.setRspcode_txt("支付中......");

							//赠送的优惠券。json字符串内容。
							if(-1 != res5.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut51 = new ICBC_OUT_DATA();
								icbcOut51 = new Gson().fromJson(res5, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut51.getPromotion_detail().toString();
								outData5.setPromotion_detail(icbcOut51.getPromotion_detail());
							}

							String outData51 = new Gson().toJson(outData5);
							Intent data51 = new Intent();
							data51.putExtra("out", outData51);
							LogWriter.writeVposLog("Send TO MIS APP12", outData51);
							setResult(RESULT_OK, data51);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 二维码消费查询成功
				case 9:
				{
					// Paid result of a code query, or a final "1" from queryTask2. It prints
					// receipts and stores success the same way as case 1.
					MIS_OUT_DATA misOutData9 = new MIS_OUT_DATA();
					Bundle bundle9 = new Bundle();

					bundle9 = msg.getData();
					String res9 = bundle9.getString("rspdata");
					JSONObject json9;
					try {
						json9 = new JSONObject(res9);

						if(bundle9.getString("jylx").equals("codequery"))
						{
							// 支付成功
							misOutData9.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res9.indexOf("card_no"))
								misOutData9.setTrans_cardno(json9.getString("card_no"));

							// 交易金额
							if(-1 != res9.indexOf("total_amt"))
								misOutData9.setTrans_amount(json9.getString("total_amt"));

							// 商户号
							misOutData9.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res9.indexOf("pay_time"))
								misOutData9.setTrans_date(json9.getString("pay_time"));
							misOutData9.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res9.indexOf("order_id"))
								misOutData9.setTrans_bankno(json9.getString("order_id").trim().substring(Math.max(0, json9.getString("order_id").trim().length() - 15), json9.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res9.indexOf("out_trade_no"))
								misOutData9.setTrans_orderno(json9.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res9.indexOf("payment_amt"))
								misOutData9.setTrans_settleamount(json9.getString("payment_amt"));
							// 优惠金额
							if(-1 != res9.indexOf("total_disc_amt"))
								misOutData9.setTrans_discountamount(json9.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res9.indexOf("channel"))
								misOutData9.setTrans_channle(json9.getString("channel"));
							// 参考号
							if(-1 != res9.indexOf("trx_ser_no"))
								misOutData9.setTrans_referno(json9.getString("trx_ser_no"));

							// The text is fixed as 支付成功 whatever return_msg says.
							misOutData9.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res9.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut = new ICBC_OUT_DATA();
								icbcOut = new Gson().fromJson(res9, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut.getPromotion_detail().toString();
								misOutData9.setPromotion_detail(icbcOut.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), misOutData9, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							if("5".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData9);
							}else if("6".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), misOutData9);

							}else if("4".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += getPendingLines(NewTransActivity.this).get(i);
								}
								try
								{
									LogWriter.writeToPrintText(content);
								}catch(IOException ex)
								{
									ex.printStackTrace();
									Toast.makeText(getContext(NewTransActivity.this),"生成打印文件异常" + ex.getMessage() , Toast.LENGTH_SHORT).show();
								}
							}
							else if("1".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								System.setProperty("file.encoding","GBK");

								UsbPrinterDriver printer = new UsbPrinterDriver(NewTransActivity.this);
								printer.findDevice(true);

								byte[] printBytes = new byte[2];
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.textToBytes(getPendingLines(NewTransActivity.this).get(i), 0, 0, 0);
									printBytes = ByteUtil.concat(printBytes, buffer);
								}

								printBytes = ByteUtil.concat(new byte[]{0, 0}, printBytes);
								printBytes = ByteUtil.concat(printBytes, new byte[]{0, 0});
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("\n", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.textToBytes("", 0, 0, 0));
								printBytes = ByteUtil.concat(printBytes, ByteUtil.cutCommand());

								printer.printText(printBytes);
								printer.releaseUsb();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPrintType()))
							{
								new Thread(new Runnable() {
									public void run() {
										SerialOperator operator = null;
										try
										{
											operator = new SerialOperator(getTransData(NewTransActivity.this).getSerialPrinterPort(), 9600, 5);

											for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
											{
												if(i > 0) Thread.sleep(6000);

												operator.sendPrint(getPendingLines(NewTransActivity.this).get(i).getBytes("GBK"));
											}
										}
										catch (Exception ex)
										{
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
										}
										finally
										{
											if (operator != null)
											{
												operator.closeSerialPort();
											}
										}
									}
								}).start();
							}

							// 交易数据直接存储到数据库
							try
							{
								// Only this paid query result, and not cases 10 to 16, updates the
								// record.
								saveTransactionResult(misOutData9, AppConfig.STATUS_SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData = new Gson().toJson(misOutData9);
							Intent data91 = new Intent();
							data91.putExtra("out", outData);
							LogWriter.writeVposLog("Send TO MIS APP14", outData);
							setResult(RESULT_OK, data91);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：支付失败
				case 10:
				{
					// Cases 10 to 15 map the final pay_status values "2" to "7". They return the
					// reply's fields with a fixed text, and they neither print nor store anything.
					MIS_OUT_DATA misOutData16 = new MIS_OUT_DATA();
					Bundle bundle16 = new Bundle();

					bundle16 = msg.getData();
					String res16 = bundle16.getString("rspdata");
					JSONObject json16;
					try {
						json16 = new JSONObject(res16);

						if(bundle16.getString("jylx").equals("codequery"))
						{
							// rspcode is the reply's return_code. When the message comes from
							// queryRunnable, that value is "0", because it reaches this status
							// only after return_code "0".
							if(-1 != res16.indexOf("return_code"))
								misOutData16.setRspcode(String.valueOf(json16.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res16.indexOf("card_no"))
								misOutData16.setTrans_cardno(json16.getString("card_no"));

							// 交易金额
							if(-1 != res16.indexOf("total_amt"))
								misOutData16.setTrans_amount(json16.getString("total_amt"));

							// 商户号
							misOutData16.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res16.indexOf("pay_time"))
								misOutData16.setTrans_date(json16.getString("pay_time"));
							misOutData16.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res16.indexOf("order_id"))
								misOutData16.setTrans_bankno(json16.getString("order_id").trim().substring(Math.max(0, json16.getString("order_id").trim().length() - 15), json16.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res16.indexOf("out_trade_no"))
								misOutData16.setTrans_orderno(json16.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res16.indexOf("payment_amt"))
								misOutData16.setTrans_settleamount(json16.getString("payment_amt"));
							// 优惠金额
							if(-1 != res16.indexOf("total_disc_amt"))
								misOutData16.setTrans_discountamount(json16.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res16.indexOf("channel"))
								misOutData16.setTrans_channle(json16.getString("channel"));
							// 参考号
							if(-1 != res16.indexOf("trx_ser_no"))
								misOutData16.setTrans_referno(json16.getString("trx_ser_no"));

							misOutData16.setRspcode_txt("支付失败");

							//赠送的优惠券。json字符串内容。
							if(-1 != res16.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut161 = new ICBC_OUT_DATA();
								icbcOut161 = new Gson().fromJson(res16, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut161.getPromotion_detail().toString();
								misOutData16.setPromotion_detail(icbcOut161.getPromotion_detail());
							}

							String outData16 = new Gson().toJson(misOutData16);
							Intent data161 = new Intent();
							data161.putExtra("out", outData16);
							LogWriter.writeVposLog("Send TO MIS APP15", outData16);
							setResult(RESULT_OK, data161);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：已撤销
				case 11:
				{
					// Cases 11, 13 and 14 report "00" whenever return_code is present. Cases 10,
					// 12 and 15 pass return_code through unchanged.
					MIS_OUT_DATA misOutData17 = new MIS_OUT_DATA();
					Bundle bundle17 = new Bundle();

					bundle17 = msg.getData();
					String res17 = bundle17.getString("rspdata");
					JSONObject json17;
					try {
						json17 = new JSONObject(res17);

						if(bundle17.getString("jylx").equals("codequery"))
						{
							if(-1 != res17.indexOf("return_code"))
								misOutData17.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res17.indexOf("card_no"))
								misOutData17.setTrans_cardno(json17.getString("card_no"));

							// 交易金额
							if(-1 != res17.indexOf("total_amt"))
								misOutData17.setTrans_amount(json17.getString("total_amt"));

							// 商户号
							misOutData17.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res17.indexOf("pay_time"))
								misOutData17.setTrans_date(json17.getString("pay_time"));
							misOutData17.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res17.indexOf("order_id"))
								misOutData17.setTrans_bankno(json17.getString("order_id").trim().substring(Math.max(0, json17.getString("order_id").trim().length() - 15), json17.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res17.indexOf("out_trade_no"))
								misOutData17.setTrans_orderno(json17.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res17.indexOf("payment_amt"))
								misOutData17.setTrans_settleamount(json17.getString("payment_amt"));
							// 优惠金额
							if(-1 != res17.indexOf("total_disc_amt"))
								misOutData17.setTrans_discountamount(json17.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res17.indexOf("channel"))
								misOutData17.setTrans_channle(json17.getString("channel"));
							// 参考号
							if(-1 != res17.indexOf("trx_ser_no"))
								misOutData17.setTrans_referno(json17.getString("trx_ser_no"));

							misOutData17.setRspcode_txt("已撤销");

							//赠送的优惠券。json字符串内容。
							if(-1 != res17.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut171 = new ICBC_OUT_DATA();
								icbcOut171 = new Gson().fromJson(res17, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut171.getPromotion_detail().toString();
								misOutData17.setPromotion_detail(icbcOut171.getPromotion_detail());
							}

							String outData17 = new Gson().toJson(misOutData17);
							Intent data171 = new Intent();
							data171.putExtra("out", outData17);
							LogWriter.writeVposLog("Send TO MIS APP16", outData17);
							setResult(RESULT_OK, data171);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：撤销中
				case 12:
				{
					// pay_status "4". return_code is passed through, and the text tells the caller
					// to query again later.
					MIS_OUT_DATA misOutData18 = new MIS_OUT_DATA();
					Bundle bundle18 = new Bundle();

					bundle18 = msg.getData();
					String res18 = bundle18.getString("rspdata");
					JSONObject json18;
					try {
						json18 = new JSONObject(res18);

						if(bundle18.getString("jylx").equals("codequery"))
						{
							if(-1 != res18.indexOf("return_code"))
								misOutData18.setRspcode(String.valueOf(json18.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res18.indexOf("card_no"))
								misOutData18.setTrans_cardno(json18.getString("card_no"));

							// 交易金额
							if(-1 != res18.indexOf("total_amt"))
								misOutData18.setTrans_amount(json18.getString("total_amt"));

							// 商户号
							misOutData18.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res18.indexOf("pay_time"))
								misOutData18.setTrans_date(json18.getString("pay_time"));
							misOutData18.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res18.indexOf("order_id"))
								misOutData18.setTrans_bankno(json18.getString("order_id").trim().substring(Math.max(0, json18.getString("order_id").trim().length() - 15), json18.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res18.indexOf("out_trade_no"))
								misOutData18.setTrans_orderno(json18.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res18.indexOf("payment_amt"))
								misOutData18.setTrans_settleamount(json18.getString("payment_amt"));
							// 优惠金额
							if(-1 != res18.indexOf("total_disc_amt"))
								misOutData18.setTrans_discountamount(json18.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res18.indexOf("channel"))
								misOutData18.setTrans_channle(json18.getString("channel"));
							// 参考号
							if(-1 != res18.indexOf("trx_ser_no"))
								misOutData18.setTrans_referno(json18.getString("trx_ser_no"));

							misOutData18.setRspcode_txt("撤销中请稍后查询");

							//赠送的优惠券。json字符串内容。
							if(-1 != res18.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut181 = new ICBC_OUT_DATA();
								icbcOut181 = new Gson().fromJson(res18, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut181.getPromotion_detail().toString();
								misOutData18.setPromotion_detail(icbcOut181.getPromotion_detail());
							}

							String outData18 = new Gson().toJson(misOutData18);
							Intent data181 = new Intent();
							data181.putExtra("out", outData18);
							LogWriter.writeVposLog("Send TO MIS APP17", outData18);
							setResult(RESULT_OK, data181);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：已全额退款
				case 13:
				{
					// pay_status "5". Reported as "00" with the text 已全额退款.
					MIS_OUT_DATA misOutData19 = new MIS_OUT_DATA();
					Bundle bundle19 = new Bundle();

					bundle19 = msg.getData();
					String res19 = bundle19.getString("rspdata");
					JSONObject json19;
					try {
						json19 = new JSONObject(res19);

						if(bundle19.getString("jylx").equals("codequery"))
						{
							if(-1 != res19.indexOf("return_code"))
								misOutData19.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res19.indexOf("card_no"))
								misOutData19.setTrans_cardno(json19.getString("card_no"));

							// 交易金额
							if(-1 != res19.indexOf("total_amt"))
								misOutData19.setTrans_amount(json19.getString("total_amt"));

							// 商户号
							misOutData19.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res19.indexOf("pay_time"))
								misOutData19.setTrans_date(json19.getString("pay_time"));
							misOutData19.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res19.indexOf("order_id"))
								misOutData19.setTrans_bankno(json19.getString("order_id").trim().substring(Math.max(0, json19.getString("order_id").trim().length() - 15), json19.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res19.indexOf("out_trade_no"))
								misOutData19.setTrans_orderno(json19.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res19.indexOf("payment_amt"))
								misOutData19.setTrans_settleamount(json19.getString("payment_amt"));
							// 优惠金额
							if(-1 != res19.indexOf("total_disc_amt"))
								misOutData19.setTrans_discountamount(json19.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res19.indexOf("channel"))
								misOutData19.setTrans_channle(json19.getString("channel"));
							// 参考号
							if(-1 != res19.indexOf("trx_ser_no"))
								misOutData19.setTrans_referno(json19.getString("trx_ser_no"));

							misOutData19.setRspcode_txt("已全额退款");

							//赠送的优惠券。json字符串内容。
							if(-1 != res19.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut19 = new ICBC_OUT_DATA();
								icbcOut19 = new Gson().fromJson(res19, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut19.getPromotion_detail().toString();
								misOutData19.setPromotion_detail(icbcOut19.getPromotion_detail());
							}

							String outData19 = new Gson().toJson(misOutData19);
							Intent data191 = new Intent();
							data191.putExtra("out", outData19);
							LogWriter.writeVposLog("Send TO MIS APP18", outData19);
							setResult(RESULT_OK, data191);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：已部分退款
				case 14:
				{
					// pay_status "6". Reported as "00" with the text 已部分退款.
					MIS_OUT_DATA misOutData20 = new MIS_OUT_DATA();
					Bundle bundle20 = new Bundle();

					bundle20 = msg.getData();
					String res20 = bundle20.getString("rspdata");
					JSONObject json20;
					try {
						json20 = new JSONObject(res20);

						if(bundle20.getString("jylx").equals("codequery"))
						{
							if(-1 != res20.indexOf("return_code"))
								misOutData20.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res20.indexOf("card_no"))
								misOutData20.setTrans_cardno(json20.getString("card_no"));

							// 交易金额
							if(-1 != res20.indexOf("total_amt"))
								misOutData20.setTrans_amount(json20.getString("total_amt"));

							// 商户号
							misOutData20.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res20.indexOf("pay_time"))
								misOutData20.setTrans_date(json20.getString("pay_time"));
							misOutData20.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res20.indexOf("order_id"))
								misOutData20.setTrans_bankno(json20.getString("order_id").trim().substring(Math.max(0, json20.getString("order_id").trim().length() - 15), json20.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res20.indexOf("out_trade_no"))
								misOutData20.setTrans_orderno(json20.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res20.indexOf("payment_amt"))
								misOutData20.setTrans_settleamount(json20.getString("payment_amt"));
							// 优惠金额
							if(-1 != res20.indexOf("total_disc_amt"))
								misOutData20.setTrans_discountamount(json20.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res20.indexOf("channel"))
								misOutData20.setTrans_channle(json20.getString("channel"));
							// 参考号
							if(-1 != res20.indexOf("trx_ser_no"))
								misOutData20.setTrans_referno(json20.getString("trx_ser_no"));

							misOutData20.setRspcode_txt("已部分退款");

							//赠送的优惠券。json字符串内容。
							if(-1 != res20.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut20 = new ICBC_OUT_DATA();
								icbcOut20 = new Gson().fromJson(res20, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut20.getPromotion_detail().toString();
								misOutData20.setPromotion_detail(icbcOut20.getPromotion_detail());
							}

							String outData20 = new Gson().toJson(misOutData20);
							Intent data201 = new Intent();
							data201.putExtra("out", outData20);
							LogWriter.writeVposLog("Send TO MIS APP19", outData20);
							setResult(RESULT_OK, data201);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询结果：退款中
				case 15:
				{
					// pay_status "7". return_code is passed through, and the text tells the caller
					// to query again later.
					MIS_OUT_DATA misOutData21 = new MIS_OUT_DATA();
					Bundle bundle21 = new Bundle();

					bundle21 = msg.getData();
					String res21 = bundle21.getString("rspdata");
					JSONObject json21;
					try {
						json21 = new JSONObject(res21);

						if(bundle21.getString("jylx").equals("codequery"))
						{
							if(-1 != res21.indexOf("return_code"))
								misOutData21.setRspcode(String.valueOf(json21.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res21.indexOf("card_no"))
								misOutData21.setTrans_cardno(json21.getString("card_no"));

							// 交易金额
							if(-1 != res21.indexOf("total_amt"))
								misOutData21.setTrans_amount(json21.getString("total_amt"));

							// 商户号
							misOutData21.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res21.indexOf("pay_time"))
								misOutData21.setTrans_date(json21.getString("pay_time"));
							misOutData21.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res21.indexOf("order_id"))
								misOutData21.setTrans_bankno(json21.getString("order_id").trim().substring(Math.max(0, json21.getString("order_id").trim().length() - 15), json21.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res21.indexOf("out_trade_no"))
								misOutData21.setTrans_orderno(json21.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res21.indexOf("payment_amt"))
								misOutData21.setTrans_settleamount(json21.getString("payment_amt"));
							// 优惠金额
							if(-1 != res21.indexOf("total_disc_amt"))
								misOutData21.setTrans_discountamount(json21.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res21.indexOf("channel"))
								misOutData21.setTrans_channle(json21.getString("channel"));
							// 参考号
							if(-1 != res21.indexOf("trx_ser_no"))
								misOutData21.setTrans_referno(json21.getString("trx_ser_no"));

							misOutData21.setRspcode_txt("退款中请稍后查询");

							//赠送的优惠券。json字符串内容。
							if(-1 != res21.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut21 = new ICBC_OUT_DATA();
								icbcOut21 = new Gson().fromJson(res21, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut21.getPromotion_detail().toString();
								misOutData21.setPromotion_detail(icbcOut21.getPromotion_detail());
							}

							String outData21 = new Gson().toJson(misOutData21);
							Intent data211 = new Intent();
							data211.putExtra("out", outData21);
							LogWriter.writeVposLog("Send TO MIS APP20", outData21);
							setResult(RESULT_OK, data211);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 查询失败，返回应答描述
				case 16:
				{
					// Query failure. Only return_msg is returned, with rspcode -1. A body without
					// return_msg throws JSONException, and setResult and finish are then skipped.
					MIS_OUT_DATA misOutData22 = new MIS_OUT_DATA();
					Bundle bundle22 = new Bundle();

					bundle22 = msg.getData();
					String res22 = bundle22.getString("rspdata");
					JSONObject json22;
					try {
						json22 = new JSONObject(res22);

						if(bundle22.getString("jylx").equals("codequery"))
						{
							misOutData22.setRspcode("-1");
							// 应答描述
							misOutData22.setRspcode_txt(json22.getString("return_msg"));

							String outData22 = new Gson().toJson(misOutData22);
							Intent data221 = new Intent();
							data221.putExtra("out", outData22);
							LogWriter.writeVposLog("Send TO MIS APP21", outData22);
							setResult(RESULT_OK, data221);

							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				// 支付中，询问是否继续查询
				case 17:
				{
					// Pending result from queryTask2. It stores a pending record, then leaves the
					// choice between another query and returning the pending result to the user.
					MIS_OUT_DATA outData23 = new MIS_OUT_DATA();
					String out23 = "";
					Bundle bundle23 = new Bundle();

					bundle23 = msg.getData();
					String res23 = bundle23.getString("rspdata");
					JSONObject json23;
					try {
						json23 = new JSONObject(res23);

						if(bundle23.getString("jylx").equals("codequery"))
						{
							outData23.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res23.indexOf("card_no"))
								outData23.setTrans_cardno(json23.getString("card_no"));

							// 交易金额
							if(-1 != res23.indexOf("total_amt"))
								outData23.setTrans_amount(json23.getString("total_amt"));

							// 商户号
							outData23.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res23.indexOf("pay_time"))
								outData23.setTrans_date(json23.getString("pay_time"));
							outData23.setTrans_time(getTradeTime(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res23.indexOf("order_id"))
								outData23.setTrans_bankno(json23.getString("order_id").trim().substring(Math.max(0, json23.getString("order_id").trim().length() - 15), json23.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res23.indexOf("out_trade_no"))
								outData23.setTrans_orderno(json23.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res23.indexOf("payment_amt"))
								outData23.setTrans_settleamount(json23.getString("payment_amt"));
							// 优惠金额
							if(-1 != res23.indexOf("total_disc_amt"))
								outData23.setTrans_discountamount(json23.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res23.indexOf("channel"))
								outData23.setTrans_channle(json23.getString("channel"));
							// 参考号
							if(-1 != res23.indexOf("trx_ser_no"))
								outData23.setTrans_referno(json23.getString("trx_ser_no"));

							outData23.setRspcode_txt("支付中......");

							//赠送的优惠券。json字符串内容。
							if(-1 != res23.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA icbcOut23 = new ICBC_OUT_DATA();
								icbcOut23 = new Gson().fromJson(res23, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								icbcOut23.getPromotion_detail().toString();
								outData23.setPromotion_detail(icbcOut23.getPromotion_detail());
							}

							// 交易数据直接存储到数据库
							try
							{
								// Stored before the dialog, so a "继续" that is never answered still
								// leaves a pending record.
								saveTransactionResult(outData23, AppConfig.STATUS_PENDING);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常13" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							// out23 stays "" when rspdata could not be parsed. That empty text is
							// what "取消" then returns.
							out23 = new Gson().toJson(outData23);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					//创建对话框 构建器
					AlertDialog.Builder builder = new AlertDialog.Builder(NewTransActivity.this);
					//设置标题
					builder.setTitle("是否继续查询该笔交易");
					//设置cancelable为true，表示可以用back键取消
					builder.setCancelable(true);

					// "继续" starts queryTask2 on a new thread. Its next result arrives as another
					// message, possibly case 17 again with a new dialog.
					builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(NewTransActivity.this.queryTask2).start();
						}
					});
					// Copied into a final local so that the listener below can use it.
					final String dialogResult = out23;
					// "取消" returns the pending result built above with RESULT_OK.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data171 = new Intent();
							data171.putExtra("out", dialogResult);
							LogWriter.writeVposLog("Send TO MIS APP13", dialogResult);
							setResult(RESULT_OK, data171);
							finish();
						}
					});

					//创建对话框
					builder.create().show();
					// With setCancelable(true), BACK closes the dialog without either choice, and
					// the activity stays open.
					break;
				}

				// 显示二维码并开始轮询
				case 18:
				{
					// Setting the qrShown flag here is what later makes the codequery and failure
					// branches close the QR dialog.
					setQrShown(NewTransActivity.this, true);
					Bundle bundle24 = new Bundle();
					// Reads "qrcode" from the order reply. A missing key throws JSONException, and
					// no dialog is shown.
					String rspdata = msg.getData().getString("rspdata");

					try
					{
						String qrcode = new JSONObject(rspdata).getString("qrcode");

						// The bitmap is 260 by 260 pixels. It is null if encoding failed.
						Bitmap bmp = createQrBitmap(NewTransActivity.this, qrcode, 260, 260);

						// A new listener is created every time, using appContext from onCreate.
						setQrDialogBuilder(NewTransActivity.this, new ConnectionManager.ConnectionListener(NewTransActivity.this.appContext));
						getQrDialogBuilder(NewTransActivity.this).setBitmap(bmp);
						// 二维码有效时间（单位：毫秒）
						getQrDialogBuilder(NewTransActivity.this).setDurationMillis(getTransData(NewTransActivity.this).getFlagIndex() * 1000);
						// 轮询操作间隔（单位：毫秒）
						getQrDialogBuilder(NewTransActivity.this).setIntervalMillis(1000L);

						QueryCallback callback = new QueryCallback() {
							@Override
							public void onResult(String cmd) {
								// "1" means the user cancelled and "2" means the QR code expired.
								// Both stop polling, close the QR dialog, store a FAILED record
								// and finish.
								if("1".equals(cmd)) {
									stopPolling(NewTransActivity.this);
									getQrDialogBuilder(NewTransActivity.this).dismiss();
									Intent data = new Intent();
									MIS_OUT_DATA outData2 = new MIS_OUT_DATA();
									outData2.setRspcode("-1");
									outData2.setRspcode_txt("用户取消订单");
									outData2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
									// 交易数据直接存储到数据库
									try
									{
										saveTransactionResult(outData2, AppConfig.STATUS_FAILURE);
									}catch(Throwable ex)
									{
										Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常22" + ex.getMessage(), Toast.LENGTH_SHORT).show();
										ex.printStackTrace();
									}

									String out = new Gson().toJson(outData2);
									data.putExtra("out", out);
									LogWriter.writeVposLog("Send TO MIS APP22", out);
									setResult(RESULT_OK, data);
									finish();
								} else if("2".equals(cmd)) {
									stopPolling(NewTransActivity.this);
									getQrDialogBuilder(NewTransActivity.this).dismiss();
									Intent data1 = new Intent();
									MIS_OUT_DATA out = new MIS_OUT_DATA();
									out.setRspcode("-1");
									out.setRspcode_txt("二维码已到期");
									out.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
									// 交易数据直接存储到数据库
									try
									{
										saveTransactionResult(out, AppConfig.STATUS_FAILURE);
									}catch(Throwable ex)
									{
										Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常22" + ex.getMessage(), Toast.LENGTH_SHORT).show();
										ex.printStackTrace();
									}

									String out1 = new Gson().toJson(out);
									data1.putExtra("out", out1);
									LogWriter.writeVposLog("Send TO MIS APP23", out1);
									setResult(RESULT_OK, data1);
									finish();
								}
							}
						};

						// The listener is attached before build, which creates the
						// ConnectionManager stored as qrDialog.
						getQrDialogBuilder(NewTransActivity.this).setListener(callback);
						setQrDialog(NewTransActivity.this, getQrDialogBuilder(NewTransActivity.this).build());
						// Touches outside do not close the QR display. Only the callback's cancel
						// or expiry, or a later result case, dismisses it.
						getQrDialog(NewTransActivity.this).setCanceledOnTouchOutside(false);
						getQrDialog(NewTransActivity.this).show();
					}catch(JSONException ex)
					{
						ex.printStackTrace();
					}
					break;
				}

				// queryTask results for pay_status "0" to "4", for any other status or
				// return_code, and for transport errors and exceptions all start a refund on a new
				// thread without asking.
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 27:
					new Thread(NewTransActivity.this.refundRunnable).start();
					break;

				// pay_status "5" from queryTask. No refund is started. "确定" returns the reply's
				// fields as 已全额退款 with rspcode -1.
				case 24:
				{
					final MIS_OUT_DATA outData24 = new MIS_OUT_DATA();
					final Bundle bundle24 = msg.getData();

					new AlertDialog.Builder(NewTransActivity.this).setTitle("二维码退货")
							.setMessage("该笔订单经查询已全额退款")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									// The dialog is closed before the result is built and the
									// activity finishes.
									arg0.dismiss();
									String res = bundle24.getString("rspdata");
									JSONObject json;
									try {
										json = new JSONObject(res);
										if(bundle24.getString("jylx").equals("codequery"))
										{
											outData24.setRspcode("-1");

											// 用户卡号（卡类消费持卡人账号）
											if(-1 != res.indexOf("card_no"))
												outData24.setTrans_cardno(json.getString("card_no"));

											// 交易金额
											if(-1 != res.indexOf("total_amt"))
												outData24.setTrans_amount(json.getString("total_amt"));

											// 商户号
											outData24.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
											if(-1 != res.indexOf("pay_time"))
												outData24.setTrans_date(json.getString("pay_time"));
											outData24.setTrans_time(getTradeTime(NewTransActivity.this));
											// 银行卡单号
											if(-1 != res.indexOf("order_id"))
												outData24.setTrans_bankno(json.getString("order_id").trim().substring(Math.max(0, json.getString("order_id").trim().length() - 15), json.getString("order_id").trim().length()));
											// 订单号
											if(-1 != res.indexOf("out_trade_no"))
												outData24.setTrans_orderno(json.getString("out_trade_no"));
											// 优惠后支付金额
											if(-1 != res.indexOf("payment_amt"))
												outData24.setTrans_settleamount(json.getString("payment_amt"));
											// 优惠金额
											if(-1 != res.indexOf("total_disc_amt"))
												outData24.setTrans_discountamount(json.getString("total_disc_amt"));
											// 二维码消费渠道
											if(-1 != res.indexOf("channel"))
												outData24.setTrans_channle(json.getString("channel"));
											// 参考号
											if(-1 != res.indexOf("trx_ser_no"))
												outData24.setTrans_referno(json.getString("trx_ser_no"));

											outData24.setRspcode_txt("已全额退款");

											//赠送的优惠券。json字符串内容。
											if(-1 != res.indexOf("promotion_detail"))
											{
												ICBC_OUT_DATA icbcOut = new ICBC_OUT_DATA();
												icbcOut = new Gson().fromJson(res, new TypeToken<ICBC_OUT_DATA>(){}.getType());
												icbcOut.getPromotion_detail().toString();
												outData24.setPromotion_detail(icbcOut.getPromotion_detail());
											}

											String outData = new Gson().toJson(outData24);
											Intent data = new Intent();
											data.putExtra("out", outData);
											LogWriter.writeVposLog("Send TO MIS APP27", outData);
											setResult(RESULT_OK, data);
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).show();
					break;
				}

				// pay_status "6" or "7" from queryTask. The user is asked whether to refund
				// anyway: "是" starts refundRunnable, and "否" returns the reply as 已部分退款 with
				// rspcode -1.
				case 25:
				case 26:
				{
					final MIS_OUT_DATA outData26 = new MIS_OUT_DATA();
					final Bundle bundle25 = msg.getData();

					new AlertDialog.Builder(NewTransActivity.this).setTitle("二维码退货")
							.setMessage("该笔订单已发过退货请求或已有部分退款，是否继续进行退货？")
							.setPositiveButton("是", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									arg0.dismiss();
									// The refund reuses any reject_no already stored in inData.
									new Thread(NewTransActivity.this.refundRunnable).start();
								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									arg0.dismiss();
									String res = bundle25.getString("rspdata");
									JSONObject json;
									try {
										json = new JSONObject(res);
										if(bundle25.getString("jylx").equals("codequery"))
										{
											outData26.setRspcode("-1");

											// 用户卡号（卡类消费持卡人账号）
											if(-1 != res.indexOf("card_no"))
												outData26.setTrans_cardno(json.getString("card_no"));

											// 交易金额
											if(-1 != res.indexOf("total_amt"))
												outData26.setTrans_amount(json.getString("total_amt"));

											// 商户号
											outData26.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
											if(-1 != res.indexOf("pay_time"))
												outData26.setTrans_date(json.getString("pay_time"));
											outData26.setTrans_time(getTradeTime(NewTransActivity.this));
											// 银行卡单号
											if(-1 != res.indexOf("order_id"))
												outData26.setTrans_bankno(json.getString("order_id").trim().substring(Math.max(0, json.getString("order_id").trim().length() - 15), json.getString("order_id").trim().length()));
											// 订单号
											if(-1 != res.indexOf("out_trade_no"))
												outData26.setTrans_orderno(json.getString("out_trade_no"));
											// 优惠后支付金额
											if(-1 != res.indexOf("payment_amt"))
												outData26.setTrans_settleamount(json.getString("payment_amt"));
											// 优惠金额
											if(-1 != res.indexOf("total_disc_amt"))
												outData26.setTrans_discountamount(json.getString("total_disc_amt"));
											// 二维码消费渠道
											if(-1 != res.indexOf("channel"))
												outData26.setTrans_channle(json.getString("channel"));
											// 参考号
											if(-1 != res.indexOf("trx_ser_no"))
												outData26.setTrans_referno(json.getString("trx_ser_no"));

											outData26.setRspcode_txt("已部分退款");

											//赠送的优惠券。json字符串内容。
											if(-1 != res.indexOf("promotion_detail"))
											{
												ICBC_OUT_DATA icbcOut = new ICBC_OUT_DATA();
												icbcOut = new Gson().fromJson(res, new TypeToken<ICBC_OUT_DATA>(){}.getType());
												icbcOut.getPromotion_detail().toString();
												outData26.setPromotion_detail(icbcOut.getPromotion_detail());
											}

											String outData = new Gson().toJson(outData26);
											Intent data = new Intent();
											data.putExtra("out", outData);
											LogWriter.writeVposLog("Send TO MIS APP27", outData);
											setResult(RESULT_OK, data);
											finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).show();
					break;
				}

				default:
					break;
			}

			// Returning false lets Handler.handleMessage run as well, and this plain Handler
			// leaves that method empty.
			return false;
		}
	});

	// 供内部类与其他线程读写本类字段、调用本类方法
	public static List<String> getPendingLines(NewTransActivity activity) {
		return activity.pendingLines;
	}

	/**
	 * Returns the list it stores, so a caller can set the value and use it in one expression; the
	 * other setters below work the same way.
	 */
	public static List<String> setPendingLines(NewTransActivity activity, List<String> pendingLines) {
		activity.pendingLines = pendingLines;
		return pendingLines;
	}

	/**
	 * Route "5" entry point, used by the result cases.
	 */
	public static void startPrint(NewTransActivity activity, List<String> texts, MIS_OUT_DATA data) {
		activity.printReceipts(texts, data);
	}

	/**
	 * Route "6" entry point, used by the result cases.
	 */
	public static void invokePrintLines(NewTransActivity activity, List<String> texts, MIS_OUT_DATA data) {
		activity.printOnApiPrinter(texts, data);
	}

	/**
	 * Used by case 18 to turn the "qrcode" text into a bitmap.
	 */
	public static Bitmap createQrBitmap(NewTransActivity activity, String message, int width, int height) {
		return activity.createQrBitmapInstance(message, width, height);
	}

	public static ConnectionManager getQrDialog(NewTransActivity activity) {
		return activity.qrDialog;
	}

	public static ConnectionManager setQrDialog(NewTransActivity activity, ConnectionManager manager) {
		activity.qrDialog = manager;
		return manager;
	}

	public static int getCountdown(NewTransActivity activity) {
		return activity.countdown;
	}

	public static UsbReceiver getUsbReceiver(NewTransActivity activity) {
		return activity.usbReceiver;
	}

	public static UsbReceiver setUsbReceiver(NewTransActivity activity, UsbReceiver receiver) {
		activity.usbReceiver = receiver;
		return receiver;
	}

	public static int setCountdown(NewTransActivity activity, int countdown) {
		activity.countdown = countdown;
		return countdown;
	}

	/**
	 * Post-decrement: the value before the decrement is returned, so statusPollTask calls
	 * getCountdown afterwards to test the new value.
	 */
	public static int decrementCountdown(NewTransActivity activity) {
		return activity.countdown--;
	}

	public static AppSettings getUsbPrinter(NewTransActivity activity) {
		return activity.usbPrinter;
	}

	public static Runnable getPrintTask() {
		return printTask;
	}

	public static Runnable setPrintTask(Runnable runnable) {
		printTask = runnable;
		return runnable;
	}

	public static TransDTO getTransData(NewTransActivity activity) {
		return activity.transDto;
	}

	public static Context getContext(NewTransActivity activity) {
		return activity.baseContext;
	}

	public static String getTradeTime(NewTransActivity activity) {
		return activity.tradeTime;
	}

	/**
	 * Called at the start of each request, before biz_content is built.
	 */
	public static String setTradeTime(NewTransActivity activity, String tradeTime) {
		activity.tradeTime = tradeTime;
		return tradeTime;
	}

	public static String getAppId(NewTransActivity activity) {
		return activity.appId;
	}

	public static int getSignHashId(NewTransActivity activity) {
		return activity.signHashId;
	}

	/**
	 * Every request calls this right before Rsa_sign, together with setting the matching
	 * sign_type.
	 */
	public static int setSignHashId(NewTransActivity activity, int signHashId) {
		activity.signHashId = signHashId;
		return signHashId;
	}

	public static String getRefundPath(NewTransActivity activity) {
		return activity.refundPath;
	}

	public static boolean isBusy(NewTransActivity activity) {
		return activity.busy;
	}

	public static InputDialog getDialog(NewTransActivity activity) {
		return activity.dialog;
	}

	public static String getAesText(NewTransActivity activity) {
		return activity.aesText;
	}

	public static String getPrivateKey(NewTransActivity activity) {
		return activity.privateKey;
	}

	public static PayQueryThread getPayQueryThread(NewTransActivity activity) {
		return activity.payQueryThread;
	}

	public static PayQueryThread setPayQueryThread(NewTransActivity activity, PayQueryThread thread) {
		activity.payQueryThread = thread;
		return thread;
	}

	/**
	 * Every reply check in the Runnables and in the poller goes through here with zjpubkey and
	 * "utf-8".
	 */
	public static boolean verifySignatureFor(NewTransActivity activity, String content, String sign, String publicKeyText, String charset) {
		return activity.verifySignature(content, sign, publicKeyText, charset);
	}

	/**
	 * Used by the worker threads and by the result cases alike.
	 */
	public static void stopPolling(NewTransActivity activity) {
		activity.stopPolling();
	}

	public static String getQueryPath(NewTransActivity activity) {
		return activity.queryPath;
	}

	public static String getBarcodePayPath(NewTransActivity activity) {
		return activity.barcodePayPath;
	}

	public static String getQrOrderPath(NewTransActivity activity) {
		return activity.qrOrderPath;
	}

	public static int getPollElapsed(NewTransActivity activity) {
		return activity.pollElapsed;
	}

	public static int setPollElapsed(NewTransActivity activity, int pollElapsed) {
		activity.pollElapsed = pollElapsed;
		return pollElapsed;
	}

	public static int getPollCount(NewTransActivity activity) {
		return activity.pollCount;
	}

	/**
	 * Post-increment: returns the count before the increment. The log line reads the new value
	 * through getPollCount.
	 */
	public static int incrementPollCount(NewTransActivity activity) {
		return activity.pollCount++;
	}

	public static MIS_IN_DATA getInData(NewTransActivity activity) {
		return activity.inData;
	}

	public static boolean isInterrupted(NewTransActivity activity) {
		return activity.interrupted;
	}

	/**
	 * Reads polling, the flag that statusPollTask checks once a second.
	 */
	public static boolean isRunning(NewTransActivity activity) {
		return activity.polling;
	}

	public static boolean setRunning(NewTransActivity activity, boolean polling) {
		activity.polling = polling;
		return polling;
	}

	public static boolean isQrShown(NewTransActivity activity) {
		return activity.qrShown;
	}

	public static boolean setQrShown(NewTransActivity activity, boolean qrShown) {
		activity.qrShown = qrShown;
		return qrShown;
	}

	public static ConnectionManager.ConnectionListener getQrDialogBuilder(NewTransActivity activity) {
		return activity.qrDialogBuilder;
	}

	public static ConnectionManager.ConnectionListener setQrDialogBuilder(NewTransActivity activity, ConnectionManager.ConnectionListener listener) {
		activity.qrDialogBuilder = listener;
		return listener;
	}
	
	/**
	 * Description:  验证签名   传入的xml字符串
	 *
	 * @param content      生成的xml字符串
	 * @param sign     返回的签名
	 * @param publicKeyText
	 * @param charset
	 * @return
	 */
	public final boolean verifySignature(String content, String sign, String publicKeyText, String charset) {
		// Starts as false, so any failure below ends in a false result.
		boolean rel = false;
		KeyFactory keyFactory;
		try {
			// The public key must be a Base64 X.509 (SubjectPublicKeyInfo) RSA key, and the
			// signature is SHA1withRSA over the content bytes in the given charset.
			keyFactory = KeyFactory.getInstance("RSA");
			// The same check is used whichever sign_type the request chose. The reply is always
			// verified this way.
			PublicKey publicKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyText, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey);
			// getBytes with an unknown charset name throws. Like a bad key or bad Base64 text,
			// that ends in the catch, and the method returns false.
			signature.update(content.getBytes(charset));
			// verify returns false for a signature that does not match, without throwing.
			rel = signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			rel = false;
		}
		return rel;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}
	
	/**
	 * 读取设备序列号
	 */
	public static String getSerialNumber() {
		String serial = null;
		try {
			// android.os.SystemProperties is reached by reflection because it is not part of the
			// public SDK.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			// get is a static method, so invoke ignores the Class object passed as its receiver.
			// Any failure leaves serial as null.
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}
	
	//生成指定长度的随机字符串
	public static String generateRandomString(int length) {
		// Each position is a letter or a digit with equal chance, and a letter is upper or lower
		// case with equal chance. Length 6 gives text such as "a3K9z1"; a length of 0 or less
		// gives "".
		Random random = new Random();
		String resultStr = "";
		
		for (int i = 0; i < length; i++) {
			// tempInt is 0 or 1, so a letter is picked exactly when it is 0.
			int tempInt = random.nextInt(2);
			//是否为字符
			boolean charOrNum = (tempInt % 2) == 0;
			String charOrNumStr = charOrNum ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNumStr)) {
				//是否为大写字母
				boolean upperOrLower = (random.nextInt(2) % 2) == 0;
				
				// 'A' or 'a' plus 0 to 25 gives one of the 26 letters of that case.
				int aphabetType = upperOrLower ? 'A' : 'a';
				resultStr += (char) (aphabetType + random.nextInt(26));
			} else if ("num".equalsIgnoreCase(charOrNumStr)) {
				// A digit position adds one character, 0 to 9.
				resultStr += String.valueOf(random.nextInt(10));
			}
		}
		return resultStr;
	}
	
	//退出对话框
	public final void showExitDialog() {
		// "是" answers with result code 1 and "out" set to 用户取消！ in the Intent's extras, the same
		// form the other early exits use. "否" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("确定退出?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("out", "用户取消！");
						intent.putExtras(bundle);
						
						setResult(1, intent);
						finish();
						
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		
		builder.show();
	}
	
	/**
	 * 生成二维码
	 *
	 * @param content 二维码原字符串
	 * @param width   二维码的宽度
	 * @param height   二维码的高度
	 * @return Bitmap 对象
	 */
	public final Bitmap createQrBitmapInstance(String content, int width, int height) {
		// The UTF-8 character set hint makes any non-ASCII text in content be encoded as UTF-8.
		QrEncoder writer = new QrEncoder();
		HashMap hashMap = new HashMap();
		hashMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hashMap);//生成矩阵
			// One int per pixel, in rows: index y*width+x. For 260 by 260 that is 67600 entries.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						// Set modules become 0 and the others 0xffffffff. RGB_565 keeps no alpha,
						// so they come out black and white.
						pixels[y * width + x] = 0;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			// createBitmap reads the array with a row stride equal to width.
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// On WriterException the caller receives null.
		return null;
	}

    /*----------------------------------------------打印-------------------------------------------------------*/
	
	public final void printOnApiPrinter(List<String> texts, MIS_OUT_DATA data) {
		try {
			// Without ApiHolder.api the method only shows a toast and returns, and nothing is
			// printed.
			if (null == ApiHolder.api) {
				Toast.makeText(this.baseContext, "hisenseapi == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			
			apiPrinter = ApiHolder.api.getPrinter();
			int type = 0;
			// Queried with 115200 and 500. A name containing "POS802" selects model 1, while
			// "PT58KM" or any other name selects 0. When the query returns null, neither the
			// serial settings nor the model are set.
			String strConnect = apiPrinter.queryDeviceType(115200, 500);
			if (null != strConnect) {
				//PT58KM,POS802
				if (strConnect.contains("PT58KM")) {
					type = 0;
				} else if (strConnect.contains("POS802")) {
					type = 1;
				}
				
				apiPrinter.setSerialConfig(115200, true);
				apiPrinter.setModel(type);
			}
			
			if (null == apiPrinter) {
				Toast.makeText(this.baseContext, "printer == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String msg = "";
			msg = "test" + texts.size();
			// For each copy: the text, then a barcode of the bank number, then a feed and a line
			// feed. After all copies come one more feed and a paper cut.
			for (int i = 0; i < texts.size(); i++) {
				msg += apiPrinter.printText(texts.get(i).toString(), 0, 0);
				// Takes the last 15 characters of the bank number, or all of a shorter one.
				msg += apiPrinter.printBarcode(data.getTrans_bankno().substring(Math.max(0, data.getTrans_bankno().length() - 15), data.getTrans_bankno().length()));
				apiPrinter.feed(2, 0);
				apiPrinter.lineFeed();
			}
			apiPrinter.feed(2, 0);
			apiPrinter.cutPaper();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null bank number, ends in a toast with the message. Copies
			// that were already sent stay printed.
			Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			e.getLocalizedMessage();
		}
	}
	
	
	
	
	/**
	 * 保存交易记录
	 *
	 * @param data
	 */
	public void saveTransaction(MIS_IN_DATA data) {
		LocalOrderStore orderStore = new LocalOrderStore(this);
		OrderRecord orderRecord = new OrderRecord();
		// Type "30" records get the fixed type name 二维码消费. Other types take the trade name from
		// the inData field, not from the argument.
		if ("30".equals(data.getTrans_type())) {
			orderRecord.setTransType("二维码消费");
		} else {
			orderRecord.setTransType(inData.getTrxname());
		}
		// Type "29" leaves the card number unset. bankOrderNo below still gets the QR number.
		if (!"29".equals(data.getTrans_type())) {
			orderRecord.setCardNo(data.getQRTrans_QrNo());
		}
		orderRecord.setAmount(data.getTrans_amount());
		orderRecord.setOrderNo(data.getQRTrans_OrderNo());
		orderRecord.setBankOrderNo(data.getQRTrans_QrNo());
		// Cashier, ticket and pos numbers come from transDto, where onCreate copied mis_operno,
		// mis_ticketno and mis_posno.
		orderRecord.setOperNo(transDto.getCashier());
		orderRecord.setMisTickNo(transDto.getSettleStatus());
		orderRecord.setPosNo(transDto.getTransType());
		// Every new record starts as STATUS_INIT. saveTransactionResult later stores SUCCESS,
		// FAILURE or PENDING.
		orderRecord.setTransStatus(AppConfig.STATUS_INIT);
		// The record date is the trade date that the DTO keeps in its mobileNo field.
		orderRecord.setTransDate(transDto.getMobileNo());
		// merNo is merid (tradeMsg) and terNo is terid (tradeStatus), both from onCreate's
		// settings.
		orderRecord.setMerNo(transDto.getTradeMsg());
		orderRecord.setTerNo(transDto.getTradeStatus());
		
		orderRecord.setPrintData(data.getTrans_PrintData());
		// Every record inserted here is marked with isApi 1.
		orderRecord.setIsApi(1);
		orderRecord.setRejectNo(inData.getReject_no());
		
		// Type "30" inserts only when existsPayment finds no match, so repeated code queries keep
		// one record. Every other type inserts a new record on each call.
		if ("30".equals(data.getTrans_type())) {
			if (!orderStore.existsPayment(orderRecord)) {
				orderStore.insert(orderRecord);
			}
		} else {
			orderStore.insert(orderRecord);
		}
	}
	
	
	//	保存交易结果
	public void saveTransactionResult(MIS_OUT_DATA data, int pFlag) {
		LocalOrderStore orderStore = new LocalOrderStore(this);
		OrderRecord orderRecord = new OrderRecord();
		// Falls back to transDto's mobileNo, the request date, when the result has no date. This
		// is the case for the failure outputs, which set only rspcode, text and order number.
		orderRecord.setTransDate(data.getTrans_date() == null ? transDto.getMobileNo() : data.getTrans_date());
		orderRecord.setCardNo(data.getTrans_cardno());
		orderRecord.setBankOrderNo(data.getTrans_bankno());
		orderRecord.setTransChannel(data.getTrans_channle());
		orderRecord.setTransTime(data.getTrans_time());
		orderRecord.setRealAmount(data.getTrans_settleamount());
		orderRecord.setDisAmount(data.getTrans_discountamount());
		orderRecord.setOrderNo(data.getTrans_orderno());
		orderRecord.setTransRrn(data.getTrans_referno());
		// Callers pass AppConfig.STATUS_SUCCESS, STATUS_FAILURE or STATUS_PENDING.
		orderRecord.setTransStatus(pFlag);
		orderRecord.setMerNo(data.getTrans_merchno());
		orderRecord.setTerNo(data.getTrans_termno());
		// update receives a new OrderRecord that holds only the result fields. The amount, type
		// and print data stored by saveTransaction are not in it.
		orderStore.update(orderRecord);
	}
	
	/**
	 * 通过路径获得Properties解析对象
	 *
	 * @param propFilePath
	 * @return Properties
	 */
	public Properties loadProperties(Context context, String propFilePath) {
		// A missing or unreadable file is caught, and an empty Properties is returned, so onCreate
		// falls back to every default.
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFilePath);
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even after a failed load, and a failure to close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return props;
	}
	
		
	/**
	 * 停止支付轮询
	 */
	public final void stopPolling(){
		// Clears polling and sets pollElapsed to the timeout even when no thread is running.
		// interrupted is set only if a thread was actually interrupted.
		polling = false;
		// new AppConfig().timeout is the same bound PayQueryThread compares against, so setting
		// pollElapsed to it fails the loop test at its next check.
		pollElapsed=new AppConfig().timeout;
		// The field may point to a newer, unstarted thread, because PayQueryThread replaces it
		// after each 200 reply. Interrupting that object does not reach the loop already running,
		// which stops through pollElapsed and the interrupted flag.
		if(payQueryThread!=null){
			payQueryThread.interrupt();
			interrupted = true;
		}
	}

	public final void printReceipts(final List<String> texts, final MIS_OUT_DATA data) {
		// Any existing connection is dropped first, so connect below starts fresh.
		if (usbPrinter.isConnected())
			usbPrinter.disconnect();
		printTask = new Runnable() {
			public void run() {
				// Registered from the print thread the first time only. onDestroy unregisters it.
				if (null == usbReceiver) {
					IntentFilter usbFilter = new IntentFilter();
					usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					usbReceiver = new UsbReceiver();
					registerReceiver(usbReceiver, usbFilter);
				}

				PrinterConnection pc = new PrinterConnection(NewTransActivity.this);
				// 0 from connect means success. Any other value shows the failure toast, and
				// nothing is printed.
				int ret = usbPrinter.connect(pc);
				String str = "";
				if (ret == 0) {
					usbPrinter.setMode(0);
					// ret is set to 100 so that an empty texts list, which never calls printText,
					// ends with the failure toast.
					ret = 100;
					str = "打印联数" + texts.size();
					try {

						for (int i = 0; i < texts.size(); i++) {
							// ret keeps the result of the receipt text of the last copy. The later
							// printText calls are not checked.
							ret = usbPrinter.printText(texts.get(i), "GBK", false);
							// Each copy is followed by a barcode of the last 15 characters of the
							// bank number, and the length argument is that substring's length, for
							// example 15 for a 20-character number.
							usbPrinter.setBarcodeOption(2);
							//打印条形码
							usbPrinter.printBarcode(73,data.getTrans_bankno().substring(Math.max(0, data.getTrans_bankno().length()-15),data.getTrans_bankno().length()).length(),data.getTrans_bankno().substring(Math.max(0, data.getTrans_bankno().length()-15),data.getTrans_bankno().length()));
							// Trans code "13" is set by the reprint path in onCreate, so only
							// reprints carry the 重印 line.
							if ("13".equals(transDto.getTransCode())) {
								usbPrinter.printText("\n                *** 重 印 ***     \n", "GBK", false);
							}
							usbPrinter.printText("----------------------------------------------\n", "GBK", false);
							usbPrinter.printText("持卡人签名：\n\n\n", "GBK", false);
							usbPrinter.printText("==============================================\n", "GBK", true);
							usbPrinter.printText("    本人确认以上交易，同意将其记入本卡账户。\n", "GBK", true);
							usbPrinter.feedLines(66, 0);
							str = "打印状态" + ret;
						}
						if(ret==0){
							// This is a worker thread, so the toasts go through toastHandler,
							// which was created together with the activity.
							toastHandler.sendEmptyMessage(0);
						}else{
							toastHandler.sendEmptyMessage(1);
						}
						str = "打印状态" + ret;
						// Disconnects only after a normal run. An UnsupportedEncodingException
						// skips this line.
						usbPrinter.disconnect();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				} else {
					toastHandler.sendEmptyMessage(1);
				}
			}
		};
		Thread thread = new Thread(printTask);
		// Kept so that onDestroy can tell whether this print is still running.
		usbPrintThread = thread;
		thread.start();
	}
	
	/**
	 * 0 shows success and 1 shows failure; both messages come from the print thread.
	 */
	public Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Toast.makeText(NewTransActivity.this, "连接/打印成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(NewTransActivity.this, "连接/打印失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//重新设置A1,I1
		if(resultCode == RESULT_OK)
		{
			// Expects a "result" extra. Request codes 1 and 2 set different merchantId values on
			// transDto.
			String name=intent.getExtras().getString("result");
			if(requestCode==1)
			{
				// Left-pads the amount with zeros to 12 digits: amount "1500" gives
				// A1=000000001500. An amount longer than 12 characters makes substring throw.
				String desinAA = "A1=" + "000000000000".substring(transDto.getAmount().length()) + transDto.getAmount() + ",I1=" + name + ",";
				transDto.setTransCode("89");
				transDto.setMerchantId("1053");
				// The A1/I1 text is stored as phoneNo only when the padded amount is not all
				// zeros. Amount "0", for example, leaves phoneNo unchanged.
				if(!"000000000000".equals("000000000000".substring(transDto.getAmount().length())+transDto.getAmount())){
					transDto.setPhoneNo(desinAA);
				}
				// Message 1 on closeHandler only reads busy and does nothing with the result.
				closeHandler.obtainMessage(1).sendToTarget();
				
			}
			else if(requestCode==2)
			{
				
				// Request 2 adds the fixed field I2=0000 and also closes the input dialog.
				String desinAA = "A1=" + "000000000000".substring(transDto.getAmount().length()) + transDto.getAmount() + ",I1=" + name + ",I2=0000,";
				transDto.setTransCode("89");
				transDto.setMerchantId("1054");
				if(!"000000000000".equals("000000000000".substring(transDto.getAmount().length())+transDto.getAmount())){
					transDto.setPhoneNo(desinAA);
				}
				dialog.dismiss();
				closeHandler.obtainMessage(1).sendToTarget();
				
			}
			// Shows the returned "result" text for either request code.
			Toast.makeText(NewTransActivity.this,name, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Touches outside the window do not finish the activity.
		setFinishOnTouchOutside(false);
		baseContext = this;
		SharedPreferences prefs = getSharedPreferences("SP", 0);
        // Setup runs only when the "BOOLEAN_KEY" preference reads true. Otherwise the else branch
        // answers with code 1 and an empty "out" and finishes.
        boolean isFirstRun = prefs.getBoolean("BOOLEAN_KEY", false);
		// Key material is read before the branch, so it is loaded on the early-exit path too.
		aesText = LogWriter.readAesText();
		privateKey = LogWriter.readPrivateKey();
		serialNumber = getSerialNumber();
		if (isFirstRun) {
			// The flag is written back as false before setup continues.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("BOOLEAN_KEY", false);
			editor.commit();
			appContext = this;
			transDto.setAssetManager(getAssets());
			// option.properties under PathConfig.keyDir holds every setting. Each blank or missing
			// entry falls back to the default given beside it.
			String configPath = PathConfig.keyDir + "option.properties";
			Properties props = new Properties();
			try {
				props = loadProperties(this, configPath);
				transDto.setGatewayAddress(StringUtils.isNotBlank(props.getProperty("zjip")) ?
						props.getProperty("zjip").trim() : "1.1.1.1");
				// A non-numeric "zjtimeout" makes Integer.parseInt throw, and the activity
				// finishes before any UI is shown. This value later seeds countdown for the pay
				// poll.
				try {
					transDto.setTermState(Integer.parseInt(StringUtils.isNotBlank(props.getProperty("zjtimeout")) ?
							props.getProperty("zjtimeout").trim() : "1"));
				} catch(Exception e) {
					Toast.makeText(this, "主机超时时间设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
					Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "主机超时时间设置错误："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
					finish();
					return;
				}
				try {
					// Defaults such as merid "123456789" and terid "66666666" apply whenever a key
					// is blank, so a partly filled file still loads.
					transDto.setMerchantName(StringUtils.isNotBlank(props.getProperty("mername")) ? props.getProperty("mername").trim() : "test");
					transDto.setTradeMsg(StringUtils.isNotBlank(props.getProperty("merid")) ? props.getProperty("merid").trim() : "123456789");
					transDto.setOperatorName(StringUtils.isNotBlank(props.getProperty("merkey")) ? props.getProperty("merkey").trim() : "000000000000000");
					transDto.setTradeStatus(StringUtils.isNotBlank(props.getProperty("terid")) ? props.getProperty("terid").trim() : "66666666");
					// bill_printType picks the print route in the result cases: "5" is USB through
					// printReceipts, "6" the API printer, "4" a text file, "1" UsbPrinterDriver
					// and "2" serial. The default "0" matches none of them, so nothing is printed.
					transDto.setPrintType(StringUtils.isNotBlank(props.getProperty("bill_printType")) ? props.getProperty("bill_printType").trim() : "0");
					// Serial port of route "2", as TransActivity reads it.
					transDto.setSerialPrinterPort(StringUtils.isNotBlank(props.getProperty("datackh")) ? props.getProperty("datackh").trim() : "");
					"0".equals(props.getProperty("isAPI"));
					
					
					try {
						// isdiffter: any value except "0", a missing key included, sets success to
						// true, which lets type 29 skip the local record check.
						transDto.setSuccess("0".equals(props.getProperty("isdiffter")) ? false : true);
					} catch(Exception e) {
						Toast.makeText(this, "是否跨终端退货："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "是否跨终端退货："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					try {
						// isrsaset: any value except "0" selects RSA2 signing for every request.
						transDto.setNeedConfirm("0".equals(props.getProperty("isrsaset")) ? false : true);
					} catch(Exception e) {
						Toast.makeText(this, "加密方式："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "加密方式："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					try {
						// codeprintnum defaults to 2. A value that is not a number finishes the
						// activity with code 1.
						transDto.setPrintCount(Integer.parseInt(StringUtils.isNotBlank(props.getProperty("codeprintnum")) ? 
								props.getProperty("codeprintnum").trim() : "2"));
					} catch(Exception e) {
						Toast.makeText(this, "二维码交易打印联数设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "二维码交易打印联数设置错误："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					transDto.setCutPaperHex(StringUtils.isNotBlank(props.getProperty("cutpaperhex")) ? props.getProperty("cutpaperhex").trim() : "");
					transDto.setUpdateIp(StringUtils.isNotBlank(props.getProperty("updateip")) ? props.getProperty("updateip").trim() : "1.1.1.1");
					transDto.setUpdatePort(StringUtils.isNotBlank(props.getProperty("updateport")) ? props.getProperty("updateport").trim() : "1200");
					// savedate, default 365, is the number of days of records kept. Older records
					// are deleted further down through LocalOrderStore.deleteBefore.
					transDto.setTransAmount(StringUtils.isNotBlank(props.getProperty("savedate")) ? props.getProperty("savedate").trim() : "365");
					barcodePayPath = StringUtils.isNotBlank(props.getProperty("bsurl")) ? props.getProperty("bsurl").trim() : "";
					qrOrderPath = StringUtils.isNotBlank(props.getProperty("zsurl")) ? props.getProperty("zsurl").trim() : "";
					queryPath = StringUtils.isNotBlank(props.getProperty("cxurl")) ? props.getProperty("cxurl").trim() : "";
					refundPath = StringUtils.isNotBlank(props.getProperty("tkurl")) ? props.getProperty("tkurl").trim() : "";
					refundQueryPath = StringUtils.isNotBlank(props.getProperty("tkcxurl")) ? props.getProperty("tkcxurl").trim() : "";
					// Each endpoint URL is AppConfig.serverUrl plus the same path that the
					// Runnables put in front of their signed text, so changing a path affects both
					// together.
					transDto.setReserveField(new unnamed.AppConfig().serverUrl+qrOrderPath);
					transDto.setReserveField2(new unnamed.AppConfig().serverUrl+barcodePayPath);
					transDto.setReserveField3(new unnamed.AppConfig().serverUrl+queryPath);
					transDto.setReserveField4(new unnamed.AppConfig().serverUrl+refundPath);
					transDto.setRefundQueryUrl(new unnamed.AppConfig().serverUrl+refundQueryPath);
					appId = StringUtils.isNotBlank(props.getProperty("merappid")) ? props.getProperty("merappid").trim() : "";
					// A blank zjpubkey falls back to the built-in Base64 key. Every reply is
					// verified against this value.
					zjpubkey = StringUtils.isNotBlank(props.getProperty("zjpubkey")) ? props.getProperty("zjpubkey").trim() : "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB";
					// pay_expire is in seconds, default 120. It is sent with QR orders and sets
					// the QR display time.
					transDto.setFlagIndex(Integer.parseInt(StringUtils.isNotBlank(props.getProperty("pay_expire")) ? props.getProperty("pay_expire").trim() : "120"));
					try {
						// isshowwindow follows the same rule: any value except "0" means true.
						transDto.setShowWindow("0".equals(props.getProperty("isshowwindow")) ? false : true);
					} catch(Exception e) {
						Toast.makeText(this, "是否显示悬浮窗设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "是否显示悬浮窗设置错误："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
				} catch(Exception e) {
					Toast.makeText(this, "读取系统参数失败："+e.getMessage(), Toast.LENGTH_LONG).show();
					Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "读取系统参数失败："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
					finish();
					return;
				}
				
			} catch(Exception e) {
				Toast.makeText(this, "读取系统参数失败："+e.getMessage(), Toast.LENGTH_LONG).show();
				Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "读取系统参数失败："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
				finish();
				return;
			}
			
           	transDto.setFlagOk(true);
           	transDto.setOffline(true);
			// The layout is set only after all settings have loaded, so an early exit never shows
			// it.
			setContentView(R.layout.activity_new_trans);
			Display display = this.getWindowManager().getDefaultDisplay();  
			android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.width = (int)(display.getWidth()*0.4);
			lp.height = (int)(display.getHeight()*0.6);
			lp.alpha = 0.8f; 
			
			statusText = findViewById(R.id.status_text);
			messageView = findViewById(R.id.trans_info);
			TextView footerView = findViewById(R.id.footer_text);

			try {
				// A missing package entry only logs the error, and the text stays as the layout
				// set it.
				messageView.setText("Copyright @ 2019 示例支付 Version "+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// The request JSON arrives as the "in" extra.
			String strTran = getIntent().getStringExtra("in");
			
			transDto.setCardNoMask("0");

			// The record purge runs on every setup, before the request is parsed.
			if (StringUtils.isNotBlank(transDto.getTransAmount())) {
				String fileName = "" + Integer.parseInt(transDto.getTransAmount());
				String timestamp = unnamed.DateUtil.getPastDate(Integer.parseInt(transDto.getTransAmount()));
				LocalOrderStore store = new LocalOrderStore(this);
				store.deleteBefore(timestamp);
			}

			// inData starts empty and is replaced only when the input begins with "{".
			inData = new MIS_IN_DATA();
			try {
				// 判断数据是用“{”号开头
				if ("{".equals(strTran.substring(0, 1))) {
					// MisDataParser.parse fills inData. Cashier, pos and ticket numbers are copied
					// into transDto, where saveTransaction and the receipts read them.
					inData = MisDataParser.parse(strTran);
					transDto.setCashier(inData.getMis_operno());
					transDto.setTransType(inData.getMis_posno());
					transDto.setSettleStatus(inData.getMis_ticketno());
					// The caller's print data is kept in transDto as orderId only when it is
					// present.
					if (StringUtils.isNotBlank(inData.getTrans_PrintData())) {
						transDto.setOrderId(inData.getTrans_PrintData());
					}
					// A missing order number is built from serialNumber, characters 2 to 7 of the
					// current date string, and 6 random characters.
					if (!StringUtils.isNotBlank(inData.getQRTrans_OrderNo())) {
						// A null serialNumber puts the text "null" at the front, because string
						// concatenation writes null as "null".
						inData.setQRTrans_OrderNo(serialNumber + unnamed.DateUtil.getDate().substring(2, 8)
								+ generateRandomString(6));
					}
					
					inData.getQRTrans_OrderNo();
					
					// Types 27, 29 and 30 need a QR or order code. When the request gives one that
					// is not all zeros, the work starts at once. Otherwise the input dialog
					// collects it first.
					if ("27".equals(inData.getTrans_type()) || "29".equals(inData.getTrans_type()) || "30".equals(inData.getTrans_type())) {
						
						// isZeroString rejects a code made of zeros, which then goes to the input
						// dialog the same as a blank one.
						if (StringUtils.isNotBlank(inData.getQRTrans_QrNo()) && !StringUtils.isZeroString(inData.getQRTrans_QrNo())) {
							
							if ("27".equals(inData.getTrans_type())) {
								// Type 27 starts the barcode payment and the countdown together,
								// so the countdown may send what=4 while the payment thread is
								// still waiting for its reply.
								new Thread(payRunnable).start();
								// countdown must be set before the poll task runs. A delay of 0
								// still queues the task on the handler rather than running it
								// inline.
								countdown = transDto.getTermState();
								resultHandler.postDelayed(statusPollTask, 0);
							} else if ("29".equals(inData.getTrans_type())) {
								// With isdiffter "0", a type 29 query runs only when a local
								// record matches the last 15 characters of the code. A code
								// shorter than 15 characters throws and ends in the outer catch
								// with code 1.
								if (!transDto.isSuccess()) {
									LocalOrderStore store = new LocalOrderStore(appContext);
									boolean hasRecord = store.existsBySuffix(inData.getQRTrans_QrNo().substring(inData.getQRTrans_QrNo().length()-15, inData.getQRTrans_QrNo().length()));
									if (hasRecord) {
										new Thread(queryTask).start();
									} else {
										Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "本地记录无此交易！");resultIntent.putExtras(b);setResult(1, resultIntent);
										finish();
									}
								} else {
									new Thread(queryTask).start();
								}
							} else if ("30".equals(inData.getTrans_type())) {
								// Type 30 runs queryRunnable, whose results come back as codes 8
								// to 16.
								new Thread(queryRunnable).start();
							}
						} else {
							if ("27".equals(inData.getTrans_type())) {
								// The dialog modes "05", "07" and "94" go to InputDialog for types
								// 27, 29 and 30.
								dialog = new InputDialog(baseContext, "05", "");
							} else if ("29".equals(inData.getTrans_type())) {
								dialog = new InputDialog(baseContext, "07", "");
							} else if ("30".equals(inData.getTrans_type())) {
								dialog = new InputDialog(baseContext, "94", "");
							}
							
							// The poll counter restarts before any work begins from the dialog.
							pollCount = 0;
							// The focus listener acts on any focus change of either button, gained
							// or lost, and takes the same steps as the click listener below.
							View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									switch (v.getId()) {
									case R.id.dialog_button1:// 取消
										dialog.dismiss();
										Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "用户取消！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
										finish();
										break;
									case R.id.dialog_button2:// 提交
										try {
											// The typed text becomes QRTrans_QrNo and replaces
											// anything from the request.
											String val = ((EditText) dialog.findViewById(R.id.dialog_editText1)).getText().toString();
											if (StringUtils.isNotBlank(val)) {
												inData.setQRTrans_QrNo(val);
											} else {
												Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "订单号或支付码为空！");resultIntent.putExtras(b);setResult(1, resultIntent);
												finish();
											}
											dialog.dismiss();
											
											if ("27".equals(inData.getTrans_type())) {
												
												new Thread(payRunnable).start();
												countdown = transDto.getTermState();
												resultHandler.postDelayed(statusPollTask, 0);
											} else if ("29".equals(inData.getTrans_type())) {
												if (!transDto.isSuccess()) {
													LocalOrderStore store = new LocalOrderStore(getContext(NewTransActivity.this));
													// A code shorter than 15 characters makes substring
													// throw here. The catch below only logs it, and the
													// dialog is already closed.
													boolean hasRecord = store.existsBySuffix(inData.getQRTrans_QrNo().substring(inData.getQRTrans_QrNo().length()-15, inData.getQRTrans_QrNo().length()));
													if (hasRecord) {										
														new Thread(queryTask).start();
													} else {
														Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "本地记录无此交易！");resultIntent.putExtras(b);setResult(1, resultIntent);
														finish();
													}
												} else {
													new Thread(queryTask).start();
												}
											} else if ("30".equals(inData.getTrans_type())) {
												new Thread(queryRunnable).start();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									default:
										break;
									}
								}
							};
							View.OnClickListener clickListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.dialog_button1:// 取消
										dialog.dismiss();
										Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "用户取消！");resultIntent.putExtras(b);setResult(1, resultIntent);
										finish();
										break;
									case R.id.dialog_button2:// 提交
										try {
											// Same steps as the focus listener: the typed text
											// becomes QRTrans_QrNo and the matching Runnable
											// starts.
											String val = ((EditText) dialog.findViewById(R.id.dialog_editText1)).getText().toString();
											if (StringUtils.isNotBlank(val)) {
												inData.setQRTrans_QrNo(val);
											} else {
												Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "订单号或支付码为空！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
												finish();
											}
											dialog.dismiss();
											
											if ("27".equals(inData.getTrans_type())) {
												
												new Thread(payRunnable).start();
												countdown = transDto.getTermState();
												resultHandler.postDelayed(statusPollTask, 0);
											} else if ("29".equals(inData.getTrans_type())) {
												if (!transDto.isSuccess()) {
													LocalOrderStore store = new LocalOrderStore(getContext(NewTransActivity.this));
													boolean hasRecord = store.existsBySuffix(inData.getQRTrans_QrNo().substring(inData.getQRTrans_QrNo().length()-15, inData.getQRTrans_QrNo().length()));
													if (hasRecord) {										
														new Thread(queryTask).start();
													} else {
														Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "本地记录无此交易！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
														finish();
													}
												} else {
													new Thread(queryTask).start();
												}
											} else if ("30".equals(inData.getTrans_type())) {
												new Thread(queryRunnable).start();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									default:
										break;
									}
								}
							};

							// Both listeners are handed to the dialog together.
							dialog.setListeners(clickListener, focusChangeListener);
							dialog.show();
							// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard show for the
							// dialog's text field.
							dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							dialog.setCanceledOnTouchOutside(false);
						}

					} else if ("28".equals(inData.getTrans_type())) {
						// Type 28 starts the QR order. No countdown is started; the QR display
						// time and the poller's budget limit the wait.
						new Thread(mainScanTask).start();

					} else if ("21".equals(inData.getTrans_type())) {// 如果是“重打印”交易


						LocalOrderStore store = new LocalOrderStore(this);
						// Trans code "13" makes printReceipts add the 重印 line.
						transDto.setTransCode("13");

						MIS_OUT_DATA misOutputData = new MIS_OUT_DATA();
						OrderRecord orderInfo = null;
						if (StringUtils.isNotBlank(inData.getQRTrans_QrNo()) && !StringUtils.isZeroString(inData.getQRTrans_QrNo())) {
							// Looks up today's record whose number ends with the last 15
							// characters of the given code. Without a code, today's latest record
							// is used, so only records dated today can be reprinted.
							orderInfo = store.findBySuffixAndDate(inData.getQRTrans_QrNo().substring(inData.getQRTrans_QrNo().length()-15, inData.getQRTrans_QrNo().length()), unnamed.DateUtil.getDate());
						} else {
							orderInfo = store.findLastByDate(unnamed.DateUtil.getDate());
						}
						
						List<String> printContent = new ArrayList();

						if (orderInfo != null) {


							misOutputData.setTrans_orderno(orderInfo.getOrderNo());
							misOutputData.setTrans_amount(orderInfo.getAmount());
							misOutputData.setTrans_cardno(orderInfo.getCardNo());
							if (StringUtils.isNotBlank(orderInfo.getBankOrderNo()))
								misOutputData.setTrans_bankno(orderInfo.getBankOrderNo().trim().substring(Math.max(0, orderInfo.getBankOrderNo().trim().length()-15), orderInfo.getBankOrderNo().trim().length()));
							misOutputData.setTrans_channle(orderInfo.getTransChannel());
							misOutputData.setTrans_date(orderInfo.getTransDate());
							misOutputData.setTrans_time(orderInfo.getTransTime());
							misOutputData.setTrans_discountamount(orderInfo.getDisAmount());
							misOutputData.setTrans_settleamount(orderInfo.getRealAmount());

							// The stored type name and the caller's numbers are restored, so the
							// reprint matches the original receipt.
							inData.setTrxname(orderInfo.getTransType());

							transDto.setTransType(orderInfo.getPosNo());
							transDto.setCashier(orderInfo.getOperNo());
							transDto.setSettleStatus(orderInfo.getMisTickNo());
							transDto.setOrderId(orderInfo.getPrintData());
							
							try {
								printContent = new ReceiptBuilder().buildReceipts(transDto, misOutputData, inData.getTrxname());
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
								Toast.makeText(appContext, "重印转换打印数据异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							}
							String print_text = printContent.size()+printContent.get(0);
							
							if ("5".equals(transDto.getPrintType())) {
								printReceipts(printContent, misOutputData);
							} else if ("6".equals(transDto.getPrintType())) {
								printOnApiPrinter(printContent, misOutputData);
							} else if ("4".equals(transDto.getPrintType())) {
								String printText = "";
								for (int i = 0; i < printContent.size(); i++) {
									printText += printContent.get(i);
								}
								// This call is not wrapped in its own try. An IOException ends in
								// the outer catch with code 1.
								LogWriter.writeToPrintText(printText);
							} else if("1".equals(transDto.getPrintType())){
								
								// Route "1" builds the same zero-byte framing around the text as
								// the result cases.
								System.setProperty("file.encoding", "GBK");
								
								UsbPrinterDriver operation = new UsbPrinterDriver(this);
								byte printBytes[] = { 0x00, 0x00 };
								
								operation.findDevice(true);
								
								for (int i = 0; i < printContent.size(); i++) {
									printBytes = ByteUtil.concat(printBytes,
											ByteUtil.textToBytes(printContent.get(i), 0,0,0));
								}
								printBytes = ByteUtil.concat(new byte[] { 0x00, 0x00 },
										printBytes);
								printBytes = ByteUtil.concat(printBytes,
										new byte[] { 0x00, 0x00 });
								printBytes = ByteUtil.concat(printBytes,
										ByteUtil.textToBytes(new StringBuilder()
												.append("\n").toString(), 0,0,0));
								printBytes = ByteUtil.concat(
										printBytes, ByteUtil.textToBytes(
												new StringBuilder().toString(), 0,0,
												0));
								printBytes = ByteUtil.concat(printBytes,
										ByteUtil.cutCommand());

								operation.printText(printBytes);
								
								operation.releaseUsb();
							} 
							
							
							if ("2".equals(transDto.getPrintType())) {
								// As on the result screens, the copies go out on a thread of their own.
								final List<String> serialContent = printContent;
								// The serial copies are sent with a 6000 ms pause between them,
								// and the port is closed in finally.
								new Thread(new Runnable() {
									public void run() {
										SerialOperator serialOperator = null;
										try {
											// 初始化串口通信参数
											serialOperator = new SerialOperator(transDto.getSerialPrinterPort(), 9600, 5);
									
											for (int r = 0; r < serialContent.size(); r++) {

												// 第一次循环不延迟，后面每次都延迟
												if (r > 0) {
													Thread.sleep(6000L);
												}
										
												serialOperator.sendPrint(serialContent.get(r).getBytes("GBK"));
										
											}
									
										} catch (Exception e) {
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打："+e.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
										} finally {
											// 关闭打印通道
											if (serialOperator != null) {
												serialOperator.closeSerialPort();
											}
										}
									}
								}).start();
							}
							
							// 消息传递（传递给本地APP）
							misOutputData.setRspcode("00");
							// Reprint success is reported with rspcode "00" even while printing
							// may still be running.
							misOutputData.setRspcode_txt("重打印成功");

							Intent intent = new Intent();
							String str = new Gson().toJson(misOutputData);
							intent.putExtra("out", str);
							LogWriter.writeVposLog("Send TO MIS APP1", str);
							// The answer is RESULT_OK, and the "out" extra carries
							// the JSON of the output data. Errors use code 1 with a plain message.
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// No matching record: code 1 with the text 未找到该笔订单数据！.
							Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "未找到该笔订单数据！");resultIntent.putExtras(b);setResult(1, resultIntent);
							finish();
						}
					} else if ("D1".equals(inData.getTrans_type())) {// 如果是“打印测试”交易
						
						// Print test: one fixed copy and a 15-character bank number, so the
						// barcode uses the whole number. Only routes "5" and "6" print, but every
						// route still reports 打印成功.
						pendingLines = new ArrayList();
						pendingLines.add("你好\n"
								+ "test"+"\n"
								+ "1234567890\n");
						MIS_OUT_DATA misOutputData = new MIS_OUT_DATA();
						misOutputData.setTrans_bankno("123456789012345");
						String print_text = pendingLines.size()+pendingLines.get(0);
						
						if ("5".equals(transDto.getPrintType())) {
							printReceipts(pendingLines, misOutputData);
						} else if ("6".equals(transDto.getPrintType())) {
							printOnApiPrinter(pendingLines, misOutputData);
						}
					
						misOutputData.setRspcode("00");
						misOutputData.setRspcode_txt("打印成功");

						Intent intent = new Intent();
						String str = new Gson().toJson(misOutputData);
						intent.putExtra("out", str);
						LogWriter.writeVposLog("Send TO MIS APP2", str);
						setResult(RESULT_OK, intent);
						finish();
					}
					// DATA_FORMAT records whether the last input was JSON ("1") or not ("0").
					prefs.edit().putString("DATA_FORMAT", "1").commit();
				} else {
					prefs.edit().putString("DATA_FORMAT", "0").commit();
				}
				statusText.setText(transDto.getTransName());
			} catch (Exception e) {
				// Any exception while handling the request, including a null or empty "in" extra
				// failing at substring, finishes with code 1 and the message.
				e.printStackTrace();
				LogWriter.writeVposLog("RECEIVE FROM MIS APP NewTransActivity",
						"处理MIS数据出错：" + e.getMessage());

				Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "处理MIS数据出错："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
				finish();
				return;
			}
			"4".equals(transDto.getPrintType());
			// The raw input is logged after it has been handled.
			LogWriter.writeVposLog("Receive FROM MIS APP NewTransActivity", strTran);
		} else {
			// Path taken when the setup flag was false: an empty "out" with code 1.
			Intent resultIntent = new Intent();
			Bundle bundle1 = new Bundle();
			bundle1.putString("out", "");
			resultIntent.putExtras(bundle1);
			setResult(1, resultIntent);
			finish();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trans, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The pay query stops before the USB printer connection is closed.
        stopPolling();
        // super.onDestroy runs before the printer and the receiver are released.
        super.onDestroy();

        /* 释放资源 */
        // A USB print that still runs disconnects the printer itself when it ends.
        if (usbPrinter != null && (usbPrintThread == null || !usbPrintThread.isAlive())) {
            usbPrinter.disconnect();
            usbPrinter = null;
            LogWriter.writeVposLog("资源已经关闭", "");
        }

        if (usbReceiver != null) {
            // Unregistered only if printReceipts registered it.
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
            // The exit dialog opens only on the first BACK press; key repeats are skipped so it
            // does not open more than once.
            // The key is consumed and not tracked, so the default back handling on key-up does
            // not finish the activity past the dialog's choice.
            this.showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触屏控制
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity itself is consumed and ignored.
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

            // Only device attach and detach are registered for, in printReceipts.
            String action = intent.getAction();
            LogWriter.writeVposLog("action", action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) // 拔出USB设备
            {

                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {

                    // Disconnects only when the current connection is a PrinterConnection. Other
                    // connection types are left alone.
                    if (AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
                        AppSettings.getInstance().disconnect();

                        Toast.makeText(NewTransActivity.this, "断开连接", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))  // 插入USB设备 (接入对应的打印机信息)
            {
                // Already connected, so there is nothing to do on attach.
                if (AppSettings.getInstance().isConnected()) {
                    return;
                }

                // Reconnects on a new thread and shows the outcome on the UI thread. 0 from
                // connect means success.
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

                new Thread(getPrintTask()).start();
            }
        }

    }

    /* 扫码轮询线程 */
    public class PayQueryThread extends Thread {
        /**
         * Polls the query endpoint by out_trade_no every 3 seconds after a barcode payment reports
         * "0" or a QR order is created. A final pay_status sends what 1, 2 or -1 with jylx
         * "codequery" and ends the loop, while "0" goes on. Every report is skipped once
         * interrupted is true.
         */
        @Override
        public void run() {

            // The budget restarts at 0 on every run.
            setPollElapsed(NewTransActivity.this,0);

            System.out.println(getPollElapsed(NewTransActivity.this));

            // The loop condition counts elapsed time rather than attempts: each pass adds 3000 ms
            // before the request is sent, so with a timeout of 60000 the loop runs at most 20
            // times. The counter is reset to 0 at the start of run(), so a restarted thread gets a
            // fresh time budget.
            while (getPollElapsed(NewTransActivity.this) < new AppConfig().timeout) {
                // The count is only for logging, and the loop bound is pollElapsed.
                incrementPollCount(NewTransActivity.this);
                System.out.println("查询第" + getPollCount(NewTransActivity.this) + "次");
                //3秒钟做一次轮询
                setPollElapsed(NewTransActivity.this,getPollElapsed(NewTransActivity.this) + 1000 * 3);

                String result = null;
                String nowTime = DateUtil.getYear() + "-"
                        + DateUtil.getMonth() + "-"
                        + DateUtil.getDay() + " "
                        + DateUtil.getTime();

                // Unlike the one-off queries, the poller asks by out_trade_no only, the order
                // number sent with the payment or QR order.
                ICBC_IN_DATA queryData = new ICBC_IN_DATA();
                queryData.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
                queryData.setOut_trade_no(getInData(NewTransActivity.this).getQRTrans_OrderNo());

                Gson gson = new Gson();
                String bizContent = gson.toJson(queryData);

                // requestHeader is empty, so no headers are set.
                Map<String, String> requestHeader = new HashMap<String, String>();

                try {
                    // This sleep is the real 3-second polling interval; pollElapsed above
                    // only keeps the budget. An interrupt during the sleep is caught by the
                    // outermost catch, which leaves the loop only if the activity reports it was
                    // interrupted.
                    Thread.sleep(3000);

                    Map<String, String> params = new HashMap<String, String>();

                    HttpsURLConnection connection = null;
                    try {
                        NetworkHelper.initSsl();
                        connection = (HttpsURLConnection) new URL(getTransData(NewTransActivity.this).getReserveField3()).openConnection();

                        connection.setRequestMethod("POST");
                        connection.setReadTimeout(20 * 1000);
                        connection.setConnectTimeout(20 * 1000);
                        // 添加请求头
                        for (String key : requestHeader.keySet()) {
                            String val = requestHeader.get(key);
                            connection.setRequestProperty(key, val);
                        }
                        connection.setDoOutput(true);
                        connection.connect();

                        // The parameters and the signing steps match queryTask, including the
                        // queryPath prefix.
                        params.put("app_id", getAppId(NewTransActivity.this));

                        params.put("msg_id", "msgId");
                        params.put("format", "json");
                        params.put("charset", "UTF-8");

                        if ((true == getTransData(NewTransActivity.this).isNeedConfirm())) {
                            setSignHashId(NewTransActivity.this,1);
                            params.put("sign_type", "RSA2");
                        } else {
                            setSignHashId(NewTransActivity.this,0);
                            params.put("sign_type", "RSA");
                        }

                        params.put("biz_content", bizContent);

                        params.put("timestamp", nowTime);


                        String text = StringUtils.buildQueryString(params);

                        text = getQueryPath(NewTransActivity.this) + "?" + text;

                        // The signed text is the query path prefix, a "?", and the query string
                        // built from the raw, unencoded biz_content and timestamp.
                        // Percent-encoding is applied only after signing, so the signature covers
                        // the decoded values that the server reconstructs.
                        byte[] sign = RsaSign.Rsa_sign(getAesText(NewTransActivity.this).getBytes(), getAesText(NewTransActivity.this).length(),
                                getPrivateKey(NewTransActivity.this).getBytes(), getPrivateKey(NewTransActivity.this).length(),
                                text.getBytes(), text.length(), getSignHashId(NewTransActivity.this));


                        // A signing failure is reported once, unless interrupted, and ends the
                        // loop.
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

                        params.put("biz_content", URLEncoder.encode(bizContent, "UTF-8"));
                        params.put("timestamp", URLEncoder.encode(nowTime, "UTF-8"));
                        params.put("sign", URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT), "UTF-8"));

                        String body = StringUtils.buildQueryString(params);
                        BufferedWriter out = new BufferedWriter(
                                new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                        out.write(body);
                        out.close();


                        int responseCode = connection.getResponseCode();
                        // After a 200 reply, the field is pointed at a new, unstarted
                        // PayQueryThread while this one keeps looping.
                        if (responseCode == 200) {

                            /* 准备下次轮询 */
                            setPayQueryThread(NewTransActivity.this, new PayQueryThread());

                            InputStream inputStream = connection.getInputStream();
                            ByteArrayOutputStream outStream = null;
                            try {
                                outStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, len);
                                }
                                outStream.flush();
                                inputStream.close();
                                result = new String(outStream.toByteArray(), "utf-8");
                                outStream.close();

                                JSONObject jsonObject = new JSONObject(result);
                                String rs = jsonObject.get("response_biz_content").toString();

                                rs = BizContentDecoder.decode(rs);
                                String signature = jsonObject.get("sign").toString();

                                // The response is checked against the gateway key (zjpubkey). If
                                // verification fails, the result is reported with what=3 and
                                // polling stops, so an unverified pay_status is never acted on.
                                boolean verifyResult = verifySignatureFor(NewTransActivity.this,rs, signature, zjpubkey, "utf-8");
                                // A reply that fails verification is reported once and ends the
                                // loop.
                                if (verifyResult) {
                                    JSONObject resultJson = new JSONObject(rs);
                                    // pay_status "0" means payment is still in progress, so the
                                    // loop keeps going. "1" is success (what=1), "2" is failure
                                    // (what=2), and "-1" or any other value is reported with
                                    // what=-1. Every final status stops polling and ends the
                                    // loop.
                                    if (resultJson.get("pay_status").equals("0"))// 支付中
                                    {
                                        // Pending: the loop goes again after the next 3-second
                                        // sleep, unless stopPolling has set interrupted.
                                        System.out.println("支付中" + getPollCount(NewTransActivity.this));
                                        /* 继续轮询 */
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }
                                    } else if (resultJson.get("pay_status").equals("1")) // 支付成功
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        // stopPolling runs before the report, so the countdown
                                        // stops, and a later stopPolling from the result case
                                        // changes nothing further.
                                        stopPolling(NewTransActivity.this);
                                        System.out.println("支付成功" + getPollCount(NewTransActivity.this));

                                        Message msg = Message.obtain();
                                        // what=1 with "codequery" closes the QR display if one is
                                        // shown, then prints and stores success.
                                        msg.what = 1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resultJson));
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);
                                        break;
                                    } else if (resultJson.get("pay_status").equals("2")) // 支付失败
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        stopPolling(NewTransActivity.this);
                                        System.out.println("支付失败" + getPollCount(NewTransActivity.this));

                                        Message msg = Message.obtain();
                                        // what=2 closes the QR display if one is shown and stores
                                        // a failure.
                                        msg.what = 2;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resultJson));
                                        msg.setData(data);
                                        resultHandler.sendMessage(msg);


                                        break;
                                    } else if (resultJson.get("pay_status").equals("-1"))
                                    {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        stopPolling(NewTransActivity.this);

                                        Message msg = Message.obtain();
                                        // what=-1 with "codequery" closes the QR display if one is
                                        // shown and stores return_msg as a failure.
                                        msg.what = -1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resultJson));
                                        msg.setData(data);

                                        String errorMsg = (String) resultJson.get("return_msg");//错误描述
                                        LogWriter.writeVposLog("ReturnCode" + "1214", "ReturnCode" + "1214");
                                        resultHandler.sendMessage(msg);
                                        break;
                                    } else {
                                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                            break;
                                        }

                                        stopPolling(NewTransActivity.this);

                                        Message msg = Message.obtain();
                                        msg.what = -1;
                                        Bundle data = new Bundle();
                                        data.putString("jylx", "codequery");
                                        data.putString("rspdata", String.valueOf(resultJson));
                                        msg.setData(data);

                                        LogWriter.writeVposLog("ReturnCode" + "1215", "ReturnCode" + "1215");
                                        resultHandler.sendMessage(msg);
                                        break;

                                    }
                                } else {
                                    // A failed verification uses jylx "bscode", so case 3 stores a
                                    // failure without testing qrShown.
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
                                // A parse error in a 200 reply is logged, and the loop goes on
                                // with the next poll.
                                if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                                    break;
                                }
                                LogWriter.writeVposLog("交易失败", ex.getMessage() + getPollCount(NewTransActivity.this));
                                System.out.println("交易失败：" + ex.getMessage() + getPollCount(NewTransActivity.this));
                            }


                        } else {
                            // A non-200 reply sends what=3 but does not leave the loop. Case 3
                            // calls stopPolling on the main thread, and the loop ends at its next
                            // condition check once pollElapsed has reached the timeout.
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
                        // Connection errors are logged and polling goes on, unless interrupted.
                        if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                            break;
                        }
                        LogWriter.writeVposLog("交易失败", ex.getMessage() + getPollCount(NewTransActivity.this));
                        System.out.println("交易失败：" + ex.getMessage() + getPollCount(NewTransActivity.this));
                    }

                } catch (Exception e) {
                    // An interrupt during the sleep lands here. The loop ends only if interrupted
                    // is true; otherwise the next pass starts.
                    if (NewTransActivity.isInterrupted(NewTransActivity.this)) {
                        break;
                    }
                    LogWriter.writeVposLog("交易失败1", e.getMessage() + getPollCount(NewTransActivity.this));
                    System.out.println("交易失败：" + e.getMessage() + getPollCount(NewTransActivity.this));
                }


            }

        }
    }

}
