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

import unnamed.BizContentDecoder;
import unnamed.DateUtil;
import unnamed.MerchantConfig;
import unnamed.NetworkHelper;
import unnamed.StringUtils;

/**
 * Runs the code-query request for a QR transaction and posts its outcome to resultHandler as a
 * Message. jylx is "codequery", and the data goes under "rspdata" or "errmsg".
 */
public class NewTransActivity extends Activity {
    public static MerchantConfig merchantConfig;

    /**
     * The network call blocks, so this must run off the main thread. Results reach the UI only
     * through resultHandler messages.
     */
    public Runnable queryRunnable = new Runnable(){
    	  public void run() {
    		  setDeviceName(NewTransActivity.this, DateUtil.getDeviceName());
    		  // The timestamp holds year, month and day, then the hour only, joined with "-" and a
    		  // space. Any zero padding comes from DateUtil. The same string is signed and then
    		  // sent, so both must come from this one value.
    		  String timestamp = DateUtil.getYear() + "-" + DateUtil.getMonth() + "-" + DateUtil.getDay() + " " + DateUtil.getHour();

    		    ICBC_IN_DATA icbc_in_data = new ICBC_IN_DATA();
    		    // The mer_id is taken from the transaction data's trade message, and the order_id
    		    // from the input data's QR number.
    		    icbc_in_data.setMer_id(getTransData(NewTransActivity.this).getTradeMsg());
    		    icbc_in_data.setOrder_id(getInData(NewTransActivity.this).getQRTrans_QrNo());
    		    getTransData(NewTransActivity.this).setMobileNo(DateUtil.getPhoneNo());
    		    try
    		    {
    		      // A failure to record the transaction only shows a toast. The query still goes
    		      // ahead, and Throwable is caught so errors do not stop it either.
    		      printTransaction(getInData(NewTransActivity.this));
    		    }
    		    catch (Throwable e)
    		    {
    		      Toast.makeText(getAppContext(NewTransActivity.this), "记录数据库失败", 0).show();
    		      e.printStackTrace();
    		    }
    		    Gson gson = new Gson();

    		    String biz_content = gson.toJson(icbc_in_data);
    		    Map<String, String> headers = new HashMap();
    		    try
    		    {
    		      Map<String, String> params = new HashMap();

    		      NetworkHelper.prepare();
    		      URL url = new URL(getTransData(NewTransActivity.this).getReserveField3());
    		      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    		      conn.setRequestMethod("POST");

    		      // The read and connect timeouts are 20 seconds each. A timeout surfaces as an
    		      // exception and is reported through line 290.
    		      conn.setReadTimeout(20000);
    		      conn.setConnectTimeout(20000);

    		      // Request headers must be set before connect() is called on line 80.
    		      for (String file : headers.keySet())
    		      {
    		        conn.setRequestProperty(file, (String)headers.get(file));
    		      }

    		      conn.connect();

    		      params.put("app_id", getBankNo(NewTransActivity.this));
    		      params.put("msg_id", "msgId");
    		      params.put("format", "json");
    		      params.put("charset", "UTF-8");
    		      // The retry counter set here is passed as the last argument to Rsa_sign, so it
    		      // is 1 when sign_type is RSA2 and 0 when it is RSA. The two values must stay
    		      // paired.
    		      if (true == getTransData(NewTransActivity.this).isNeedConfirm()) {
    		        setRetryCounter(NewTransActivity.this, 1);
    		        params.put("sign_type", "RSA2");
    		      } else {
    		        setRetryCounter(NewTransActivity.this, 0);
    		        params.put("sign_type", "RSA");
    		      }

    		      params.put("biz_content", biz_content);
    		      params.put("timestamp", timestamp);

    		      String pre_sign_str = StringUtils.buildQuery(params);

    		      // The signed text is getCardNo, then "?", then the query built from all params
    		      // except sign.
    		      pre_sign_str = getCardNo(NewTransActivity.this) + "?" + pre_sign_str;
    		      // The signature covers the raw biz_content and timestamp, before the URL
    		      // encoding at lines 113 and 114. Signing the encoded values, or moving the
    		      // encoding above this call, would make the signed text differ from what the peer
    		      // rebuilds. The length arguments are String.length() char counts, which equal
    		      // byte counts only for ASCII text.
    		      byte[] sign_str =  RsaSign.Rsa_sign(getOrderNo(NewTransActivity.this).getBytes(), getOrderNo(NewTransActivity.this).length(), getTraceNo(NewTransActivity.this).getBytes(), getTraceNo(NewTransActivity.this).length(), pre_sign_str.getBytes(), pre_sign_str.length(), getRetryCounter(NewTransActivity.this));
    		      // An empty signature is the signing-failure signal. It reports what=3 and sends
    		      // nothing, although the connection is already open.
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
    		      
    		      // These overwrite the values already signed. The other params go into the body
    		      // unencoded.
    		      params.put("biz_content", URLEncoder.encode(biz_content, "UTF-8"));
    		      params.put("timestamp", URLEncoder.encode(timestamp, "UTF-8"));
    		      params.put("sign", URLEncoder.encode(Base64.encodeToString(sign_str, 0), "UTF-8"));
    		      
    		      String pst = StringUtils.buildQuery(params);

    		      // Closing the writer finishes the request body. getResponseCode then sends the
    		      // request and waits for the reply.
    		      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
    		      writer.write(pst);
    		      writer.close();

    		      // Any status other than 200 ends here with what=16 and a JSON return_msg. The
    		      // body is not read.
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

    		      InputStream inStream = conn.getInputStream();
    		      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    		      byte[] buffer = new byte[1024];
    		      
    		      int len;
    		      // The whole response is read into memory in 1024-byte chunks until read returns
    		      // -1. It is decoded as UTF-8 only once complete, so multi-byte characters split
    		      // across chunks stay intact.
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
    		      // The response payload is decoded first, and the decoded text is what gets
    		      // verified and then parsed.
    		      String response_biz_content = BizContentDecoder.decode(resultJson.get("response_biz_content").toString() );
    		      String response_sign = resultJson.get("sign").toString();
    		      // The payload is trusted only when verifySignatureFor returns true. Otherwise
    		      // control falls through to the what=3 "bscode" message at line 280.
    		      if (verifySignatureFor(NewTransActivity.this, response_biz_content, response_sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMpjaWjngB4E3ATh+G1DVAmQnIpiPEFAEDqRfNGAVvvH35yDetqewKi0l7OEceTMN1C6NPym3zStvSoQayjYV+eIcZERkx31KhtFu9clZKgRTyPjdKMIth/wBtPKjL/5+PYalLdomM4ONthrPgnkN4x4R0+D4+EBpXo8gNiAFsNwIDAQAB","utf-8"))
    		      {
    		        JSONObject bodystring = new JSONObject(response_biz_content);
    		        // JSONObject.get returns the stored object, so this matches only a JSON string
    		        // "0". A numeric 0 would come back as an Integer and take the failure path at
    		        // line 270.
    		        if (bodystring.get("return_code").equals("0"))
    		        {
    		          // pay_status maps to the handler's what code. "0" gives 8 and leaves
    		          // printing alone. "1" to "7" give 9 to 15, each after cancelPrint; for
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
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
    		            cancelPrint(NewTransActivity.this);
    		            Message msg12 = Message.obtain();
    		            msg12.what = 15;
    		            Bundle data = new Bundle();
    		            data.putString("jylx", "codequery");
    		            data.putString("rspdata", String.valueOf(bodystring));
    		            msg12.setData(data);
    		            NewTransActivity.this.resultHandler.sendMessage(msg12);
    		            return;
    		          }
    		          // An unrecognised pay_status is reported as the generic failure code 16,
    		          // with the whole body attached.
    		          cancelPrint(NewTransActivity.this);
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
    		        // cancelPrint.
    		        cancelPrint(NewTransActivity.this);
    		        Message msg13 = Message.obtain();
    		        msg13.what = 16;
    		        Bundle data = new Bundle();
    		        data.putString("jylx", "codequery");
    		        data.putString("rspdata", String.valueOf(bodystring));
    		        msg13.setData(data);
    		        NewTransActivity.this.resultHandler.sendMessage(msg13);
    		        return;
    		      }
    		      // Reached only when verification fails. Unlike every other message this one uses
    		      // jylx "bscode".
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
    		      // Any exception from URL building through JSON parsing, including a missing
    		      // response key, is reported as what=16 with the exception message.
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
    		        // If building the first report throws, a second report is still sent, even
    		        // with an empty JSON object, so the handler always gets a message.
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
    public Context baseContext;
    public TextView messageView;
    public TextView statusView;
    public Context appContext;
    public MIS_IN_DATA inData;
    public String infoText;
    public int stateCode;
    public TransDTO transData = new TransDTO();
    public List<String> printLines = new ArrayList<>();
    /**
     * pollCount and polling are not touched by the runnable above.
     */
    public int pollCount = 0;
    public boolean polling = true;
    public String statusText = "";
}
