package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

import unnamed.BizContentDecoder;
import unnamed.ConnectionManager;
import unnamed.DateUtil;
import unnamed.InputDialog;
import unnamed.LogWriter;
import unnamed.MerchantConfig;
import unnamed.NetworkHelper;
import unnamed.SessionManager;
import unnamed.StringUtils;

public class NewTransActivity extends Activity{
	public Context baseContext;
	public static MerchantConfig merchantConfig;
	public static Runnable delayedTask;
	public int pendingCount;
	public int transStep;
	public ConnectionManager.AppSettings appSettings;
	public ConnectionManager connectionManager;
	public TransDTO transDto = new TransDTO();
	public List<String> printLines = new ArrayList<String>();
	public MIS_IN_DATA inData;
	public boolean busy = false;
	public int pollCount = 0;
	public int payExpire = 0;
	public String orderId;
	public  String cardNo = "";
	public InputDialog dialog;
	public SessionManager sessionManager = SessionManager.getInstance();
	public boolean finished = false;
	public boolean interrupted = false;
	public TextView statusText;
	public PayQueryThread printThread;
	public boolean polling = true;
	public List<String> pendingLines = null;
	public Context appContext;
	public ConnectionListener connectionListener;
	public String lastMessage = "";
	public  String deviceId = "";
	public  String statusText2 = "";
	public  String bankNo = "";
	public  String amountText = "";
	public  String batchNo = "";
	public  String amountText2 = "";
	public  String dateText = "";
	public Handler mainHandler = new Handler();
	/**
	 * Message what=1 on this handler calls isBusy. Other codes are ignored.
	 */
	public Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1: 
				NewTransActivity.isBusy(NewTransActivity.this);
			}
		}
	};
	public TextView messageView;
	
	/**
	 * This task handles the barcode payment flow, where the customer's code is scanned. It posts
	 * to getReserveField2 and reports results to resultHandler under jylx "bscode".
	 */
	public Runnable barcodePayTask = new Runnable() {
		public void run()
		{			
			// The trade time is captured once here and read back through getDeviceName for
			// trade_time, so the request carries one consistent time value.
			NewTransActivity.setDeviceName(NewTransActivity.this, DateUtil.getTradeTime());
			// Builds the signed timestamp from the DateUtil parts, in the form year-month-day
			// followed by the time. It is sent unencoded in the signature and encoded in the body.
			String instant = DateUtil.getYear()+ "-" + DateUtil.getMonth() +"-" + DateUtil.getDay()+" " + DateUtil.getTime();
			
			ICBC_IN_DATA indata = new ICBC_IN_DATA();
			indata.setQr_code(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_QrNo());
			indata.setMer_id(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg());
			indata.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());
			indata.setOrder_amt(NewTransActivity.getInData(NewTransActivity.this).getTrans_amount());
			indata.setTrade_date(DateUtil.getDate());
			indata.setTrade_time(NewTransActivity.getDeviceName(NewTransActivity.this));
			indata.setGoods_detail(NewTransActivity.getInData(NewTransActivity.this).getGoods_detail());
			// Attach takes the first source with text: the remark, then the MIS POS number, then
			// TradeMsg followed by TradeStatus when both are present. If none has text, attach is
			// left unset.
			if (StringUtils.hasText(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark());
			}else if (StringUtils.hasText(NewTransActivity.getInData(NewTransActivity.this).getMis_posno())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.hasText(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg()) && StringUtils.hasText(NewTransActivity.getTransDto(NewTransActivity.this).getTradeStatus())){
				indata.setAttach(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg() + NewTransActivity.getTransDto(NewTransActivity.this).getTradeStatus());
			}
			//		信息输入结束	
			NewTransActivity.getTransDto(NewTransActivity.this).setMobileNo(DateUtil.getDate());
			// A failed local record only shows a toast. The payment request still goes out, so a
			// transaction can exist remotely without a local row.
			try{
				NewTransActivity.this.printTransaction(NewTransActivity.getInData(NewTransActivity.this));
			}catch (Throwable e){
				Toast.makeText(NewTransActivity.getContext(NewTransActivity.this), "记录数据库失败", 0).show();
				e.printStackTrace();
			}
			Gson gsonValue = new Gson();
			String biz_content =  gsonValue.toJson(indata);
			LogWriter.writeVposLog("SEND TO ICBC TEST", biz_content);
			try
			{
				Map<String,String> requestProperty = new HashMap<String, String>();
				NetworkHelper.checkNetwork();
				URL orderurl = new URL(NewTransActivity.getTransDto(NewTransActivity.this).getReserveField2());
				HttpsURLConnection urlConnection = (HttpsURLConnection) orderurl.openConnection();
				urlConnection.setRequestMethod("POST");
				// Connect and read each wait up to 20000 ms. A timeout lands in the catch block
				// below and is reported as a what=3 failure carrying the exception message.
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(20000);
				
				// requestProperty is always empty here, so no custom headers are set before
				// connect.
				Set<String> keys = requestProperty.keySet();
				for (String key : keys)
				{
					urlConnection.setRequestProperty(key,
							(String) requestProperty.get(key));
				}
				urlConnection.connect();
				
				Map<String,String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_id",NewTransActivity.getBankNo(NewTransActivity.this));
				paramsMap.put("msg_id","msgId");
				paramsMap.put("format","json");//json
				paramsMap.put("charset","UTF-8");//UTF-8
				if(true==NewTransActivity.getTransDto(NewTransActivity.this).isNeedConfirm()){
					// The retry counter and sign_type move together: 1 pairs with RSA2 and 0 with
					// RSA. Rsa_sign receives this counter as its last argument, so setting one
					// without the other makes the sign_type header disagree with the signature.
					NewTransActivity.setRetryCounter(NewTransActivity.this, 1);
					paramsMap.put("sign_type","RSA2");
				}else{
					NewTransActivity.setRetryCounter(NewTransActivity.this, 0);
					paramsMap.put("sign_type","RSA");
				}
				paramsMap.put("biz_content", biz_content);//订单JSON
				paramsMap.put("timestamp",instant);
				String signdata= StringUtils.buildQuery(paramsMap);
				signdata =  NewTransActivity.getAmountText(NewTransActivity.this)+ "?" + signdata;
				// The signature covers the query built from the raw biz_content and timestamp,
				// before URL encoding, prefixed by getAmountText and "?". The POST body must carry
				// the same parameter values, so change the signed string and the sent fields
				// together.
				byte[] sign = RsaSign.Rsa_sign(NewTransActivity.getOrderNo(NewTransActivity.this).getBytes(),
						NewTransActivity.getOrderNo(NewTransActivity.this).length(), NewTransActivity.getTraceNo(NewTransActivity.this).getBytes(),
						NewTransActivity.getTraceNo(NewTransActivity.this).length(), signdata.getBytes(),
						signdata.length(),NewTransActivity.getRetryCounter(NewTransActivity.this));
				if(sign.length==0){
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：签名失败");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				};
				// URL encoding happens only after signing. The signed text stays unencoded while
				// the body stays form-safe; encoding before signing would change the bytes that
				// were signed.
				paramsMap.put("biz_content", URLEncoder.encode(biz_content,"UTF-8"));//订单JSON
				paramsMap.put("timestamp",URLEncoder.encode(instant,"UTF-8"));
				// Base64.DEFAULT wraps lines with newlines, and URLEncoder then escapes them along
				// with '+', '/' and '='.
				paramsMap.put("sign",URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT),"UTF-8"));
				String postString= StringUtils.buildQuery(paramsMap);
				String postLog = "Mapbodynew==" + postString;
				
				BufferedWriter br =new BufferedWriter( new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
				br.write(postString);
				br.close();
				// Any status other than 200 is reported as a what=3 error without reading the
				// body.
				if (urlConnection.getResponseCode() == 200) {
					
					// A fresh PayQueryThread is made for each 200 response before parsing,
					// replacing any earlier one. Only the pending path starts it.
					NewTransActivity.setPrintThread(NewTransActivity.this, new PayQueryThread());
					InputStream is = urlConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int len = 0;
					// The whole body is buffered in memory and decoded as UTF-8 only after read
					// returns -1, so a multi-byte character split across 1024-byte chunks is not
					// corrupted.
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
					String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB";
					// The signature is checked against the decoded response_biz_content before any
					// field is read. On mismatch, a what=3 error is sent and the task returns, so
					// no payment status from an unverified body reaches resultHandler.
					if (!NewTransActivity.verifyResponse(NewTransActivity.this, biz, sign2, key, "utf-8"))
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
					// return_code "0" only means the call was accepted; pay_status then decides
					// the outcome. The what codes are 0 for in progress, 1 for paid, 2, and -1 for
					// "-1", unknown values or a nonzero return_code.
					if (jsonObj.get("return_code").equals("0"))
					{
					if (jsonObj.get("pay_status").equals("0"))
					{
						Message msg = Message.obtain();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						System.out.println("支付中");
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						// Only the in-progress case starts the query thread created above. Every
						// final state calls cancelPrint instead, so at most one poller runs per
						// request.
						NewTransActivity.getPrintThread(NewTransActivity.this).start();
					}
					else if (jsonObj.get("pay_status").equals("1"))
					{
						NewTransActivity.cancelPrint(NewTransActivity.this);
						System.out.println("支付成功");
						Message msg = Message.obtain();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						
					}
					else if (jsonObj.get("pay_status").equals("2"))
					{
						NewTransActivity.cancelPrint(NewTransActivity.this);
						Message msg = Message.obtain();
						msg.what = 2;
						Bundle data = new Bundle();
						data.putString("jylx","bscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}else if (jsonObj.get("pay_status").equals("-1"))
					{
						NewTransActivity.cancelPrint(NewTransActivity.this);
						Message msg = Message.obtain();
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
						NewTransActivity.cancelPrint(NewTransActivity.this);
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
						NewTransActivity.cancelPrint(NewTransActivity.this);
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
	 * This task requests a merchant QR code for the customer to scan. Unlike the barcode flow, it
	 * sends no qr_code, but does send pay_expire, the client IP and notify_flag "0". It posts to
	 * getReserveField.
	 */
	public Runnable mainScanTask = new Runnable() {
		public void run()
		{			
			NewTransActivity.setDeviceName(NewTransActivity.this, DateUtil.getTradeTime());
			String instant = DateUtil.getYear()+ "-" + DateUtil.getMonth() +"-" + DateUtil.getDay()+" " + DateUtil.getTime();
			
			ICBC_IN_DATA indata = new ICBC_IN_DATA();
			indata.setMer_id(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg());
			indata.setOut_trade_no(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_OrderNo());
			indata.setOrder_amt(NewTransActivity.getInData(NewTransActivity.this).getTrans_amount());
			indata.setTrade_date(DateUtil.getDate());
			indata.setTrade_time(NewTransActivity.getDeviceName(NewTransActivity.this));
			// pay_expire is the decimal text of getFlagIndex. For example, a flag index of 120 is
			// sent as "120".
			indata.setPay_expire("" + NewTransActivity.getTransDto(NewTransActivity.this).getFlagIndex());
			indata.setTporder_create_ip(StringUtils.getClientIp(true));
			indata.setNotify_flag("0");
			indata.setGoods_detail(NewTransActivity.getInData(NewTransActivity.this).getGoods_detail());
			if (StringUtils.hasText(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getQRTrans_Remark());
			}else if (StringUtils.hasText(NewTransActivity.getInData(NewTransActivity.this).getMis_posno())){
				indata.setAttach(NewTransActivity.getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.hasText(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg()) && StringUtils.hasText(NewTransActivity.getTransDto(NewTransActivity.this).getTradeStatus())){
				indata.setAttach(NewTransActivity.getTransDto(NewTransActivity.this).getTradeMsg() + NewTransActivity.getTransDto(NewTransActivity.this).getTradeStatus());
			}
			//		信息输入结束	
			NewTransActivity.getTransDto(NewTransActivity.this).setMobileNo(DateUtil.getDate());
			try{
				NewTransActivity.this.printTransaction(NewTransActivity.getInData(NewTransActivity.this));
			}catch (Throwable e){
				Toast.makeText(NewTransActivity.getContext(NewTransActivity.this), "记录数据库失败", 0).show();
				e.printStackTrace();
			}
			Gson gsonValue = new Gson();
			String biz_content =  gsonValue.toJson(indata);
			LogWriter.writeVposLog("SEND TO ICBC TEST", biz_content);
			try
			{
				Map<String,String> requestProperty = new HashMap<String, String>();
				NetworkHelper.checkNetwork();
				URL orderurl = new URL(NewTransActivity.getTransDto(NewTransActivity.this).getReserveField());
				HttpsURLConnection urlConnection = (HttpsURLConnection) orderurl.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(20000);
				
				Set<String> keys = requestProperty.keySet();
				for (String key : keys)
				{
					urlConnection.setRequestProperty(key,
							(String) requestProperty.get(key));
				}
				urlConnection.connect();
				
				Map<String,String> paramsMap = new HashMap<String, String>();
				paramsMap.put("app_id",NewTransActivity.getBankNo(NewTransActivity.this));
				paramsMap.put("msg_id","msgId");
				paramsMap.put("format","json");//json
				paramsMap.put("charset","UTF-8");//UTF-8
				if(true==NewTransActivity.getTransDto(NewTransActivity.this).isNeedConfirm()){
					NewTransActivity.setRetryCounter(NewTransActivity.this, 1);
					paramsMap.put("sign_type","RSA2");
				}else{
					NewTransActivity.setRetryCounter(NewTransActivity.this, 0);
					paramsMap.put("sign_type","RSA");
				}
				paramsMap.put("biz_content", biz_content);//订单JSON
				paramsMap.put("timestamp",instant);
				String signdata= StringUtils.buildQuery(paramsMap);
				// Here the signed string is prefixed with getTradeNo instead of getAmountText.
				// Each endpoint's path prefix must match its own URL.
				signdata = NewTransActivity.getTradeNo(NewTransActivity.this) +"?"+signdata;
				String signLog = "signdata==" + signdata;
				byte[] sign = RsaSign.Rsa_sign(NewTransActivity.getOrderNo(NewTransActivity.this).getBytes(),
						NewTransActivity.getOrderNo(NewTransActivity.this).length(), NewTransActivity.getTraceNo(NewTransActivity.this).getBytes(),
						NewTransActivity.getTraceNo(NewTransActivity.this).length(), signdata.getBytes(),
						signdata.length(),NewTransActivity.getRetryCounter(NewTransActivity.this));
				if(sign.length==0){
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("jylx","bscode");
					data.putString("errmsg","交易失败：签名失败");
					msg.setData(data);
					NewTransActivity.this.resultHandler.sendMessage(msg);
				};
				paramsMap.put("biz_content", URLEncoder.encode(biz_content,"UTF-8"));//订单JSON
				paramsMap.put("timestamp",URLEncoder.encode(instant,"UTF-8"));
				paramsMap.put("sign",URLEncoder.encode(Base64.encodeToString(sign, Base64.DEFAULT),"UTF-8"));
				String postString= StringUtils.buildQuery(paramsMap);
				
				BufferedWriter br =new BufferedWriter( new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
				br.write(postString);
				br.close();
				if (urlConnection.getResponseCode() == 200) {
					
					NewTransActivity.setPrintThread(NewTransActivity.this, new PayQueryThread());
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
					String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB";
					if (!NewTransActivity.verifyResponse(NewTransActivity.this, biz, sign2, key, "utf-8"))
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
					// Success here sends what=18 under jylx "zscode" and starts the query thread
					// to watch for payment. Any nonzero return_code cancels it and sends what=-1.
					if (jsonObj.get("return_code").equals("0"))
					{
					
						Message msg = Message.obtain();
						msg.what = 18;
						Bundle data = new Bundle();
						data.putString("jylx","zscode");
						data.putString("rspdata",String.valueOf(jsonObj));
						msg.setData(data);
						System.out.println("主扫生成二维码成功");
						NewTransActivity.this.resultHandler.sendMessage(msg);
						
						NewTransActivity.getPrintThread(NewTransActivity.this).start();
					}		
					else{
						NewTransActivity.cancelPrint(NewTransActivity.this);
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
}
