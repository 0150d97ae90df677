package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

import unnamed.NetworkHelper;
import unnamed.MerchantConfig;
import unnamed.RandomUtil;
import unnamed.BizContentDecoder;
import unnamed.LogWriter;
import unnamed.StringUtils;
import unnamed.InputDialog;
import unnamed.DateUtil;

/**
 * This activity sends a QR-payment refund request over HTTPS, checks the signed response, and
 * reports the result to resultHandler by message code: 3 for failure, 6 for refund success, 7 for
 * refund rejected, and 4 when the countdown reaches zero.
 */
public class NewTransActivity extends Activity {

	public TransDTO transDto = new TransDTO();
	
	public Context appContext;
	public Context baseContext;
	public MIS_IN_DATA inData;
	public String deviceName;
	
	public int RetryCounter;
	public List<String> printLines = new ArrayList<String>(); // 缓存的打印数据
	public String sStatus = "";
	public String spayAmt = "";
	
	public TextView statuTV;
	public TextView TVmessage;
	public int messageReqTime = 0;
	
	public static MerchantConfig merchantConfig;
	
	public Handler mHandler  = new Handler();
	
    public InputDialog dialog;

	public Runnable runref = new Runnable() {
		public void run() {
			setDeviceName(NewTransActivity.this, DateUtil.getTimestamp());
			String transTime = DateUtil.getYear()+"-"+DateUtil.getMonth()+"-"+DateUtil.getDay()+" "+DateUtil.getTime();
			ICBC_IN_DATA biz_content = new ICBC_IN_DATA();
			biz_content.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
			biz_content.setMer_id(getTransData(NewTransActivity.this).getMerId());
			biz_content.setOut_trade_no(getInData(NewTransActivity.this).getQRTrans_OrderNo());
			// The refund request number is generated only once, from the current milliseconds plus
			// a random number, and is stored back on the input data. A later run for the same
			// input reuses it instead of creating a new one.
			if (TextUtils.isEmpty(getInData(NewTransActivity.this).getReject_no())) {
				String out_request_no = System.currentTimeMillis()+ RandomUtil.randomNumber();
				getInData(NewTransActivity.this).setReject_no(out_request_no);
				biz_content.setReject_no(getInData(NewTransActivity.this).getReject_no());
			}else {
				biz_content.setReject_no(getInData(NewTransActivity.this).getReject_no());
			}
			biz_content.setReject_amt(getInData(NewTransActivity.this).getTrans_amount());

			if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getMis_operno())){
				biz_content.setOper_id(getInData(NewTransActivity.this).getMis_operno());
			}
			// 附加信息：备注不为空时传备注，否则收银台单号不为空时传收银台单号，否则传商户id+子商户id
			if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getQRTrans_Remark())){
				biz_content.setAttach(getInData(NewTransActivity.this).getQRTrans_Remark());

			}else if(StringUtils.isNotEmpty(getInData(NewTransActivity.this).getMis_posno())){
				biz_content.setAttach(getInData(NewTransActivity.this).getMis_posno());
			}else if(StringUtils.isNotEmpty(getTransData(NewTransActivity.this).getMerId()) && StringUtils.isNotEmpty(getTransData(NewTransActivity.this).getSubMerId())){

				// When there is neither a remark nor a cashier number, the merchant id and
				// sub-merchant id are joined with no separator, and this is only done when both
				// are present.
				biz_content.setAttach(getTransData(NewTransActivity.this).getMerId()+getTransData(NewTransActivity.this).getSubMerId());
			}

			getTransData(NewTransActivity.this).setTransDate(DateUtil.getDate());
			// A failure to record the transaction only shows a toast, and the refund request is
			// still sent.
			try {
				NewTransActivity.this.printTransaction(getInData(NewTransActivity.this));
			} catch (Throwable e1) {
				Toast.makeText(getAppContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
				e1.printStackTrace();
			}
			Gson gson = new Gson();
			String bizContent1 = gson.toJson(biz_content);
			LogWriter.writeVposLog("SEND TO ICBC TEST", bizContent1);
			Map<String,String> headerPara = new HashMap<String,String>();
			try{
				Map<String,String> map = new HashMap<String,String>();
				try {
					NetworkHelper.initSsl();
					URL url = new URL(getTransData(NewTransActivity.this).getRequestUrl());
					//打开一个HttpsURLConnection连接
					HttpsURLConnection response = (HttpsURLConnection) url.openConnection();
					//设置连接timeout
					response.setRequestMethod("POST"); //选择请求方法，一定要大写的POST或GET
					// The read timeout and the connect timeout are each 20 seconds, so a stalled
					// exchange can take up to about 40 seconds before the exception path reports
					// code 3.
					response.setReadTimeout(20000);
					response.setConnectTimeout(20000);
					Set set = headerPara.keySet();
					Iterator iterator = set.iterator();
					while(iterator.hasNext()) {
						String key = iterator.next().toString();
						response.setRequestProperty(key, headerPara.get(key));
					}
					response.connect(); //真正连接

					map.put("app_id",getBankNo(NewTransActivity.this));
					map.put("msg_id","msgId");
					map.put("format","json");
					map.put("charset","UTF-8");
					// The counter value written here is the last argument to Rsa_sign, so it must
					// agree with sign_type: 1 goes with RSA2 and 0 with RSA.
					if(true == getTransData(NewTransActivity.this).isRsa2()){
						setRetryCounter(NewTransActivity.this, 1);
						map.put("sign_type","RSA2");
					}else{
						setRetryCounter(NewTransActivity.this, 0);
						map.put("sign_type","RSA");
					}

					map.put("biz_content",bizContent1);
					// The same transTime string is both signed and sent, so it is computed once at
					// the start of the run.
					map.put("timestamp",transTime);
					String params = StringUtils.buildQuery(map);
					// The signature covers the query built from the raw biz_content and timestamp,
					// prefixed with the batch number and "?". The URL encoding below must stay
					// after this call, or the signed text would no longer match the values the
					// server decodes.
					String priKey = getBatchNo(NewTransActivity.this) + "?" + params;
					byte[] signRet = RsaSign.Rsa_sign(getOrderNo(NewTransActivity.this).getBytes(), getOrderNo(NewTransActivity.this).length(), getTraceNo(NewTransActivity.this).getBytes(), getTraceNo(NewTransActivity.this).length(), priKey.getBytes(), priKey.length(), getRetryCounter(NewTransActivity.this));
					if (signRet.length == 0) {
						Message msg = new Message();
						msg.what = 3;
						Bundle b = new Bundle();// 存放数据
						b.putString("jylx", "codetk");
						b.putString("errmsg", "交易失败：签名失败");
						msg.setData(b);
						resultHandler.sendMessage(msg);// 向Handler发送消息
					}
					// Only after signing are biz_content, timestamp and sign URL-encoded in place
					// in the same map, so the request body reuses every other parameter exactly as
					// it was signed.
					params = URLEncoder.encode(bizContent1,"UTF-8");
					map.put("biz_content", params);
					params = URLEncoder.encode(transTime,"UTF-8");
					map.put("timestamp", params);
					String encodedSignInfo = Base64.encodeToString(signRet, Base64.DEFAULT);
					params = URLEncoder.encode(encodedSignInfo,"UTF-8");
					map.put("sign", params);
					params = StringUtils.buildQuery(map);
					//获取URLConneciton对象对应的输出流
					BufferedWriter out=new BufferedWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
					//发送请求参数
					out.write(params);
					out.close();

					// Only an HTTP 200 body is read and parsed. Any other status reaches the
					// handler as failure code 3.
					if(response.getResponseCode() == 200){
						InputStream is =response.getInputStream();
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
						boolean constructSign = verifySignatureFor(NewTransActivity.this, responses1, resultSign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB", "utf-8");
						if (!constructSign){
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
						// Both outcomes cancel printing first. Code 6 reports a successful refund
						// and code 7 a rejected one, and each carries the full response JSON in
						// "rspdata".
						if (resultJson2.get("return_code").equals("0")){
							cancelPrint(NewTransActivity.this);
							Message msg = Message.obtain();
							msg.what = 6;
							Bundle b = new Bundle();// 存放数据
							b.putString("jylx", "codetk");
							b.putString("rspdata", String.valueOf(resultJson2));
							msg.setData(b);
							System.out.println("退款成功");
							resultHandler.sendMessage(msg);
						}else{
							cancelPrint(NewTransActivity.this);
							System.out.println("退款失败");
							Message msg = Message.obtain();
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
	public Runnable runnable1 = new Runnable() {
		public void run() {
			// This counts down by one per second while polling is running. When the count reaches
			// 0, running is cleared and code 4 is sent. The runnable still reposts itself once
			// more, and that next run stops because running is now false.
			if(isRunning(NewTransActivity.this)) { //在轮询中，继续执行
				decrementPendingCount(NewTransActivity.this);
				System.out.println(getPendingCount(NewTransActivity.this));
				if(getPendingCount(NewTransActivity.this) == 0)//不继续执行
				{
					setRunning(NewTransActivity.this, false);
					Message msg = Message.obtain();
					msg.what = 4;
					resultHandler.sendMessage(msg);
				}
				mHandler.postDelayed(this, 1000);//延迟调用本身
			}
		}
	};

	public String cardNo = "";

}
