package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkHelper;
import unnamed.MerchantConfig;
import unnamed.BizContentDecoder;
import unnamed.StringUtils;
import unnamed.DateUtil;

public class NewTransActivity extends Activity {

	public static MerchantConfig merchantConfig;

	public Context baseContext;
	public TextView messageView;
	public TextView statusText;
	public Context appContext;
	public MIS_IN_DATA inData;
	public String orderId;
	public int pendingCount;

	public TransDTO transDto = new TransDTO();
	public List<String> printLines = new ArrayList<>();
	public int pollCount = 0;
	public boolean polling = true;
	public String result_str = "";

	// Queries the order status and reports the result to resultHandler
	public Runnable queryTask = new Runnable() {

		@Override
		public void run() {
			NewTransActivity.setTransTime(NewTransActivity.this, DateUtil.getDateTime());
			// This is computed once and used both in the signed query and in the posted body, so
			// the two timestamps always match.
			String strTime = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getTime();

			ICBC_IN_DATA icbc_data = new ICBC_IN_DATA();
			icbc_data.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
			icbc_data.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
			// A fresh random value is stored on the transaction data on every run of the query.
			getTransData(NewTransActivity.this).setMobileNo(DateUtil.getRandomNo());

			// A failure to record the transaction only shows a toast. The status query continues
			// regardless.
			try {
				NewTransActivity.this.printTransaction(getInData(NewTransActivity.this));
			} catch (Throwable e) {
				Toast.makeText(getContext(NewTransActivity.this), "记录数据库失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			String biz_content = new Gson().toJson(icbc_data);
			Map<String, String> header = new HashMap<String, String>();
			try {
				Map<String, String> params = new HashMap<String, String>();
				try {
					NetworkHelper.prepare();
					HttpsURLConnection conn = (HttpsURLConnection) new URL(getTransData(NewTransActivity.this).getReserveField3())
							.openConnection();
					conn.setRequestMethod("POST");
					// The read and connect limits are each 20 000 ms, so a stalled server fails
					// into the catch below after at most about 20 s per phase.
					conn.setReadTimeout(20 * 1000);
					conn.setConnectTimeout(20 * 1000);
					// The header map is always empty at this point, so this loop sets no request
					// properties.
					for (String key : header.keySet()) {
						conn.setRequestProperty(key, header.get(key));
					}
					// The connection is opened before the params are built. The body is only
					// written later, through getOutputStream.
					conn.connect();

					params.put("app_id", getBankNo(NewTransActivity.this));
					params.put("msg_id", "msgId");
					params.put("format", "json");
					params.put("charset", "UTF-8");
					// 1 selects RSA2 signing, 0 selects RSA
					if(true == getTransData(NewTransActivity.this).isNeedConfirm()){
						setRetryCounter(NewTransActivity.this, 1);
						params.put("sign_type", "RSA2");
					}else{
						setRetryCounter(NewTransActivity.this, 0);
						params.put("sign_type", "RSA");
					}
					params.put("biz_content", biz_content);
					params.put("timestamp", strTime);
					// The signing string is built here, before biz_content and timestamp are
					// URL-encoded at lines 123 and 124, so the signature covers the raw values
					// while the body carries the encoded ones. If the encoding moves above this
					// line, the signed text and the sent text no longer correspond.
					String signParams = StringUtils.buildQuery(params);
					// The signed text is the value from getCardNo, then "?", then the
					// sorted-or-built query of the raw params.
					String apiPath = getCardNo(NewTransActivity.this) + "?" + signParams;
					// Each byte array is passed with the length of its String. The last argument
					// is the counter set just above, so the sign_type parameter and the algorithm
					// used by Rsa_sign follow the same isNeedConfirm value.
					byte[] final_sign = RsaSign.Rsa_sign(getOrderNo(NewTransActivity.this).getBytes(), getOrderNo(NewTransActivity.this).length(),
							getTraceNo(NewTransActivity.this).getBytes(), getTraceNo(NewTransActivity.this).length(),
							apiPath.getBytes(), apiPath.length(),
							getRetryCounter(NewTransActivity.this)
							);
					if(final_sign.length == 0){
						Message msg = new Message();
						msg.what = 3;
						Bundle data=new Bundle();
						data.putString("jylx", "codequery");
						data.putString("errmsg", "交易失败：签名失败");
						msg.setData(data);
						NewTransActivity.this.resultHandler.sendMessage(msg);
					}

					params.put("biz_content", URLEncoder.encode(biz_content, "UTF-8"));
					params.put("timestamp", URLEncoder.encode(strTime, "UTF-8"));
					// The signature bytes are Base64-encoded and then URL-encoded, because Base64
					// output can contain '+', '/', '=' and, with DEFAULT, line breaks.
					params.put("sign", URLEncoder.encode(Base64.encodeToString(final_sign, Base64.DEFAULT), "UTF-8"));

					String body = StringUtils.buildQuery(params);
					BufferedWriter bodyWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
					bodyWriter.write(body);
					bodyWriter.close();
					// Only status 200 reads the body. Any other code goes to the else branch
					// without reading the error stream.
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
						// The response bytes are decoded as UTF-8 only after the whole stream has
						// been collected, so multi-byte characters split across 1024-byte reads
						// stay intact.
						String result = new String(byteArrayOutputStream.toByteArray(), "utf-8");
						byteArrayOutputStream.close();

						JSONObject jsonObject = new JSONObject(result);

						// The response content is decoded first, and the signature is then checked
						// against the decoded text, not the raw JSON field.
						String response_biz_content = BizContentDecoder.decode(jsonObject.get("response_biz_content").toString());
						String sign = (jsonObject.get("sign").toString());

						boolean verifyResult = verifySignatureFor(NewTransActivity.this, response_biz_content, sign,
								"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB",
								"utf-8");

						if (verifyResult ) {
							// The object is re-parsed from the verified content, so the pay_status
							// checks below read only signed data.
							jsonObject = new JSONObject(response_biz_content);

							// pay_status maps to resultHandler codes: "0" gives 17, "1" to "7"
							// give 9 to 15, and any other value gives 16. Only "0" skips
							// cancelPrint, so polling-related printing stays active while the
							// payment is still pending.
							if (jsonObject.get("pay_status").equals("0")) {

								Message msg = Message.obtain();
								msg.what = 17;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								System.out.println("支付中890");
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("1")){
								cancelPrint(NewTransActivity.this);
								System.out.println("支付成功");
								Message msg = Message.obtain();
								msg.what = 9;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);

							}
							else if (jsonObject.get("pay_status").equals("2")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 10;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("3")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 11;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("4")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 12;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else if (jsonObject.get("pay_status").equals("5")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 13;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}else if (jsonObject.get("pay_status").equals("6")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 14;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}else if (jsonObject.get("pay_status").equals("7")){
								cancelPrint(NewTransActivity.this);
								Message msg = Message.obtain();
								msg.what = 15;
								Bundle data=new Bundle();
								data.putString("jylx", "codequery");
								data.putString("rspdata", String.valueOf(jsonObject));
								msg.setData(data);
								NewTransActivity.this.resultHandler.sendMessage(msg);
							}
							else {
								cancelPrint(NewTransActivity.this);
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
					// A non-200 response is reported under code 16, the same code used for an
					// unrecognised pay_status, with only return_msg set.
					JSONObject jsonObject = new JSONObject();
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
				// If this put fails, rspdata is sent as an empty JSON object.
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
}
