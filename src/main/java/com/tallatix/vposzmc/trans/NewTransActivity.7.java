package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.tallatix.vposzmc.util.TransDTO;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import unnamed.AppConfig;
import unnamed.ApiHolder;
import unnamed.AppSettings;
import unnamed.BitMatrix;
import unnamed.ConnectionManager;
import unnamed.InputDialog;
import unnamed.LocalOrderStore;
import unnamed.MerchantConfig;
import unnamed.OrderRecord;
import unnamed.PrinterConnection;
import unnamed.QrEncoder;

/**
 * 交易管理类
 */
public class NewTransActivity extends Activity {
	/**
	 * Static, so the printer is shared by every instance of this activity.
	 */
	public static MerchantConfig printer;

	public static Runnable printTask;

	public UsbReceiver usbReceiver;
	public ConnectionManager connectionManager;
	public ConnectionManager.Listener connectionListener;
	public TextView tv_transMessage;
	public InputDialog dialog;
	public Context appContext;
	public int countdown;
	public String payAppId = "";
	public String payMerchantId = "";
	public String payTermId = "";
	public String payOrderNo = "";
	public String payAmount = "";
	public String paySign = "";
	public String payPublicKey = "";
	public String payCharset = "";
	public String payNotifyUrl = "";
	public int retryCount = 0;
	public AppSettings appSettings = AppSettings.getInstance();
	public boolean mStop = false;

	//基本数据缓冲区
	public TransDTO transDto = new TransDTO();
	public MIS_IN_DATA inData;

	public boolean flag = true;

	public List<String> printText = new ArrayList<String>();
	
	public int key;
	
	public int count1 = 0;
	public List<String> outs = null;
	public Context baseContext;
	public TextView tv_transStatus;
	public String orderId;
	
	public boolean iniFlag = false;
	public Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					getIniFlag(NewTransActivity.this);
					break;
			}
		}
	};

	// 供内部类与其他线程读写本类字段、调用本类方法
	public static List<String> getOuts(NewTransActivity activity) {
		return activity.outs;
	}

	public static List<String> setOuts(NewTransActivity activity, List<String> outs) {
		activity.outs = outs;
		return outs;
	}

	public static void callPrintReceipts(NewTransActivity activity, List<String> texts, MIS_OUT_DATA data) {
		activity.printReceipts(texts, data);
	}

	public static void callFillOutData(NewTransActivity activity, List<String> texts, MIS_OUT_DATA data) {
		activity.fillOutData(texts, data);
	}

	public static List<String> getPrintText(NewTransActivity activity) {
		return activity.printText;
	}

	public static Bitmap callCreateQrBitmap(NewTransActivity activity, String message, int width, int height) {
		return activity.createQrBitmapInstance(message, width, height);
	}

	public static ConnectionManager getConnectionManager(NewTransActivity activity) {
		return activity.connectionManager;
	}

	public static ConnectionManager setConnectionManager(NewTransActivity activity, ConnectionManager manager) {
		activity.connectionManager = manager;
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

	public static int decrementCountdown(NewTransActivity activity) {
		// Post-decrement returns the value before the decrement.
		return activity.countdown--;
	}

	public static AppSettings getAppSettings(NewTransActivity activity) {
		return activity.appSettings;
	}

	public static Runnable getPrintTask() {
		return printTask;
	}

	public static Runnable setPrintTask(Runnable runnable) {
		printTask = runnable;
		return runnable;
	}

	public static TransDTO getTransDto(NewTransActivity activity) {
		return activity.transDto;
	}

	public static Context getStoredContext(NewTransActivity activity) {
		return activity.baseContext;
	}

	public static String getOrderId(NewTransActivity activity) {
		return activity.orderId;
	}

	public static String setOrderId(NewTransActivity activity, String orderId) {
		activity.orderId = orderId;
		return orderId;
	}

	public static String getPayOrderNo(NewTransActivity activity) {
		return activity.payOrderNo;
	}

	public static int getRetryCount(NewTransActivity activity) {
		return activity.retryCount;
	}

	public static int setRetryCount(NewTransActivity activity, int retryCount) {
		activity.retryCount = retryCount;
		return retryCount;
	}

	public static String getPayAmount(NewTransActivity activity) {
		return activity.payAmount;
	}

	public static boolean getIniFlag(NewTransActivity activity) {
		return activity.iniFlag;
	}

	public static InputDialog getDialog(NewTransActivity activity) {
		return activity.dialog;
	}

	public static String getPayAppId(NewTransActivity activity) {
		return activity.payAppId;
	}

	public static String getPayMerchantId(NewTransActivity activity) {
		return activity.payMerchantId;
	}

	public static PayQueryThread getPrintThread(NewTransActivity activity) {
		return activity.printThread;
	}

	public static PayQueryThread setPrintThread(NewTransActivity activity, PayQueryThread thread) {
		activity.printThread = thread;
		return thread;
	}

	public static boolean callVerifySignature(NewTransActivity activity, String xml, String sign, String publicMd, String charset) {
		return activity.verifySignature(xml, sign, publicMd, charset);
	}

	public static void callStopPrinting(NewTransActivity activity) {
		activity.stopPrinting();
	}

	public static String getPayCharset(NewTransActivity activity) {
		return activity.payCharset;
	}

	public static String getPaySign(NewTransActivity activity) {
		return activity.paySign;
	}

	public static String getPayPublicKey(NewTransActivity activity) {
		return activity.payPublicKey;
	}

	public static int getKey(NewTransActivity activity) {
		return activity.key;
	}

	public static int setKey(NewTransActivity activity, int key) {
		activity.key = key;
		return key;
	}

	public static int getCount1(NewTransActivity activity) {
		return activity.count1;
	}

	public static int incrementCount1(NewTransActivity activity) {
		// Post-increment returns the value before the increment.
		return activity.count1++;
	}

	public static MIS_IN_DATA getInData(NewTransActivity activity) {
		return activity.inData;
	}

	public static boolean getInterrupt(NewTransActivity activity) {
		return activity.isInterrupt;
	}

	public static boolean getFlag(NewTransActivity activity) {
		return activity.flag;
	}

	public static boolean setFlag(NewTransActivity activity, boolean flag) {
		activity.flag = flag;
		return flag;
	}

	public static boolean getStop(NewTransActivity activity) {
		return activity.mStop;
	}

	public static boolean setStop(NewTransActivity activity, boolean stop) {
		activity.mStop = stop;
		return stop;
	}

	public static ConnectionManager.Listener getConnectionListener(NewTransActivity activity) {
		return activity.connectionListener;
	}

	public static ConnectionManager.Listener setConnectionListener(NewTransActivity activity, ConnectionManager.Listener listener) {
		activity.connectionListener = listener;
		return listener;
	}
	
	/**
	 * Description:  验证签名   传入的xml字符串
	 *
	 * @param xml      生成的xml字符串
	 * @param sign     返回的签名
	 * @param publicMd
	 * @param charset
	 * @return
	 */
	public final boolean verifySignature(String xml, String sign, String publicMd, String charset) {
		boolean rel = false;
		KeyFactory keyFactory;
		try {
			// The public key must be a Base64 X.509 (SubjectPublicKeyInfo) RSA key, and the
			// signature is SHA1withRSA over the xml bytes in the given charset.
			keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicMd, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey);
			signature.update(xml.getBytes(charset));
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
			// SystemProperties is hidden API, so it is reached by reflection. Any failure returns
			// null.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}
	
	//生成指定长度的随机字符串
	public static String generateRandomString(int length) {
		Random random = new Random();
		String resultStr = "";
		
		// Each character is a digit or a letter with equal chance, and letters are upper or lower
		// case with equal chance. A length of 0 or less returns "".
		for (int i = 0; i < length; i++) {
			int tempInt = random.nextInt(2);
			//是否为字符
			boolean charOrNum = (tempInt % 2) == 0;
			String charOrNumStr = charOrNum ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNumStr)) {
				//是否为大写字母
				boolean upperOrLower = (random.nextInt(2) % 2) == 0;
				
				int aphabetType = upperOrLower ? 'A' : 'a';
				resultStr += (char) (aphabetType + random.nextInt(26));
			} else if ("num".equalsIgnoreCase(charOrNumStr)) {
				resultStr += String.valueOf(random.nextInt(10));
			}
		}
		return resultStr;
	}
	
	//退出对话框
	public final void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("确定退出?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("out", "用户取消！");
						intent.putExtras(bundle);
						
						// Result code 1 with an "out" message tells the caller the user cancelled.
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
	 * QMessage:  生成二维码
	 *
	 * @param QMessage 二维码原字符串
	 * @param widith   二维码的宽度
	 * @param height   二维码的高度
	 * @return Bitmap 对象
	 */
	public final Bitmap createQrBitmapInstance(String QMessage, int widith, int height) {
		QrEncoder writer = new QrEncoder();
		HashMap hashMap = new HashMap();
		// The content is encoded as UTF-8, so non-ASCII text survives.
		hashMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix bitMatrix = writer.encode(QMessage, BarcodeFormat.QR_CODE, widith, height, hashMap);//生成矩阵
			// The pixel array is row-major with index y*width+x. For a width of 200, pixel (3,2)
			// lands at 403.
			int[] pixels = new int[widith * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < widith; x++) {
					if (bitMatrix.get(x, y)) {
						// Set modules become 0, which is black, and unset ones white. RGB_565
						// ignores alpha.
						pixels[y * widith + x] = 0;
					} else {
						pixels[y * widith + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, widith, widith, height, Bitmap.Config.RGB_565);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// Returns null when encoding fails, so callers must check.
		return null;
	}

    /*----------------------------------------------打印-------------------------------------------------------*/
	
	public final void fillOutData(List<String> texts, MIS_OUT_DATA data) {
		try {
			if (null == ApiHolder.api) {
				Toast.makeText(this.baseContext, "hisenseapi == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			
			printer = ApiHolder.api.getPrinter();
			int type = 0;
			// The connect string identifies the device type. If it is null, configuration is
			// skipped and the paper type stays at its default.
			String strConnect = printer.connect(115200, 500);
			if (null != strConnect) {
				//PT58KM,POS802
				if (strConnect.contains("PT58KM")) {
					// PT58KM maps to paper type 0, POS802 to 1, and any other device keeps 0.
					type = 0;
				} else if (strConnect.contains("POS802")) {
					type = 1;
				}
				String strMsg = "strDevType = " + strConnect;
				
				printer.setSerialConfig(115200, true);
				printer.setPaperType(type);
			}
			
			if (null == printer) {
				Toast.makeText(this.baseContext, "printer == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String msg = "";
			msg = "test" + texts.size();
			for (int i = 0; i < texts.size(); i++) {
				msg += printer.printText(texts.get(i).toString(), 0, 0);
				// Takes the last 15 characters of the bank number. A shorter value throws, and the
				// catch below turns that into a toast.
				msg += printer.printCode(data.getTrans_bankno().substring(data.getTrans_bankno().length() - 15, data.getTrans_bankno().length()));
				printer.feedLines(2, 0);
				printer.newLine();
			}
			printer.feedLines(2, 0);
			printer.finishPrint();
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			e.getLocalizedMessage();
		}
	}
	
	
	
	
	/**
	 * 保存交易记录
	 *
	 * @param data
	 */
	public void printTransaction(MIS_IN_DATA data) {
		LocalOrderStore orderStore = new LocalOrderStore(this);
		OrderRecord orderRecord = new OrderRecord();
		// Type "30" is recorded as a QR sale under a fixed name. Other types use the name from
		// inData, so inData must be set.
		if ("30".equals(data.getTrans_type())) {
			orderRecord.setTransName("二维码消费");
		} else {
			orderRecord.setTransName(inData.getTrxname());
		}
		// Type "29" records no card number.
		if (!"29".equals(data.getTrans_type())) {
			orderRecord.setCardNo(data.getQRTrans_QrNo());
		}
		orderRecord.setAmount(data.getTrans_amount());
		orderRecord.setOrderNo(data.getQRTrans_OrderNo());
		orderRecord.setBankNo(data.getQRTrans_QrNo());
		orderRecord.setRouteInfo(transDto.getRouteInfo());
		orderRecord.setSettleStatus(transDto.getSettleStatus());
		orderRecord.setTransType(transDto.getTransType());
		orderRecord.setCode(AppConfig.appCode);
		// The date field is filled from the mobile number.
		orderRecord.setDate(transDto.getMobileNo());
		orderRecord.setTradeMsg(transDto.getTradeMsg());
		orderRecord.setTradeStatus(transDto.getTradeStatus());
		
		orderRecord.setPrintData(data.getTrans_PrintData());
		orderRecord.setPrintFlag(1);
		orderRecord.setRejectNo(inData.getReject_no());
		
		// For type "30" a record is saved only if an equal one is not already stored, so repeats
		// do not duplicate. Other types always save.
		if ("30".equals(data.getTrans_type())) {
			if (!orderStore.contains(orderRecord)) {
				orderStore.save(orderRecord);
			}
		} else {
			orderStore.save(orderRecord);
		}
	}
	
	
	//	保存交易结果
	public void printRecord(MIS_OUT_DATA data, int pFlag) {
		LocalOrderStore orderStore = new LocalOrderStore(this);
		OrderRecord orderRecord = new OrderRecord();
		orderRecord.setDate(data.getTrans_date());
		orderRecord.setCardNo(data.getTrans_cardno());
		orderRecord.setBankNo(data.getTrans_bankno());
		orderRecord.setChannel(data.getTrans_channle());
		orderRecord.setTransTime(data.getTrans_time());
		orderRecord.setSettleAmount(data.getTrans_settleamount());
		orderRecord.setDiscountAmount(data.getTrans_discountamount());
		orderRecord.setOrderNo(data.getTrans_orderno());
		orderRecord.setReferNo(data.getTrans_referno());
		// pFlag is stored as the record code.
		orderRecord.setCode(pFlag);
		// The merchant number goes into the trade message field and the terminal number into the
		// trade status field.
		orderRecord.setTradeMsg(data.getTrans_merchno());
		orderRecord.setTradeStatus(data.getTrans_termno());
		orderStore.saveResult(orderRecord);
	}
	
	/**
	 * 通过路径获得Properties解析对象
	 *
	 * @param propFilePath
	 * @return Properties
	 */
	public Properties loadProperties(Context context, String propFilePath) {
		// Returns an empty Properties object if the file is missing or unreadable.
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFilePath);
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
	 * 停止打印消费记录
	 */
	public final void stopPrinting(){
		// Clears flag and resets key even when no thread is running. isInterrupt is set only if a
		// thread was actually interrupted.
		flag = false;
		key=new AppConfig().version;
		if(printThread!=null){
			printThread.interrupt();
			isInterrupt = true;
		}
	}

	public final void printReceipts(final List<String> texts, final MIS_OUT_DATA data) {
		// Closes an open connection first so the connect below starts from a closed state.
		if (appSettings.isOpen())
			appSettings.close();
		// Stored statically, so the most recent job replaces the previous runnable for every
		// instance.
		printTask = new Runnable() {
			public void run() {
				// The receiver is created and registered once per activity. Later print jobs reuse
				// it.
				if (null == usbReceiver) {
					IntentFilter usbFilter = new IntentFilter();
					usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
					usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
					usbReceiver = new UsbReceiver(null);
					registerReceiver(usbReceiver, usbFilter);
				}

				PrinterConnection pc = new PrinterConnection(NewTransActivity.this);
				int ret = appSettings.connect(pc);
				String str = "";
				// Zero from connect means connected. ret is then set to 100, so an empty texts
				// list reports failure.
				if (ret == 0) {
					appSettings.setState(0);
					ret = 100;
					str = "打印联数" + texts.size();
					try {

						for (int i = 0; i < texts.size(); i++) {
							ret = appSettings.printText(texts.get(i), "GBK", false);
							appSettings.setAlignment(2);
							//打印条形码
							appSettings.printBarcode(73,data.getTrans_bankno().substring(data.getTrans_bankno().length()-15,data.getTrans_bankno().length()).length(),data.getTrans_bankno().substring(data.getTrans_bankno().length()-15,data.getTrans_bankno().length()));
							// A terminal number of "13" marks the copy as a reprint.
							if ("13".equals(transDto.getTerminalNo())) {
								appSettings.printText("\n                *** 重 印 ***     \n", "GBK", false);
							}
							appSettings.printText("----------------------------------------------\n", "GBK", false);
							appSettings.printText("持卡人签名：\n\n\n", "GBK", false);
							appSettings.printText("==============================================\n", "GBK", true);
							appSettings.printText("    本人确认以上交易，同意将其记入本卡账户。\n", "GBK", true);
							appSettings.setFont(66, 0);
							str = "打印状态" + ret;
						}
						// Only the return of the last receipt's main printText decides which toast
						// is shown, 0 for success and 1 for failure.
						if(ret==0){
							toastHandler.sendEmptyMessage(0);
						}else{
							toastHandler.sendEmptyMessage(1);
						}
						str = "打印状态" + ret;
						appSettings.close();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				} else {
					toastHandler.sendEmptyMessage(1);
				}
			}
		};
		// Printing runs off the UI thread, so results reach the user through toastHandler.
		Thread thread = new Thread(printTask);
		thread.start();
	}
	
	public Handler mainHandler = new Handler();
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
	public PayQueryThread printThread;
	public boolean isInterrupt = false;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//重新设置A1,I1
		if(resultCode == RESULT_OK)
		{
			// Both requests read the "result" extra, so the returned intent must carry extras when
			// the result is RESULT_OK.
			String name=intent.getExtras().getString("result");
			if(requestCode==1)
			{
				// Left-pads the PAN with zeros to 12 digits: a PAN of "12345" gives
				// "000000012345". A PAN longer than 12 characters makes substring throw.
				String desinAA = "A1=" + "000000000000".substring(transDto.getPan().length()) + transDto.getPan() + ",I1=" + name + ",";
				transDto.setTerminalNo("89");
				transDto.setMerchantId("1053");
				// The A1/I1 string is stored only when the padded PAN is not all zeros, so an
				// empty PAN leaves the phone number unchanged.
				if(!"000000000000".equals("000000000000".substring(transDto.getPan().length())+transDto.getPan())){
					transDto.setPhoneNo(desinAA);
				}
				// Message 1 on closeHandler only reads iniFlag and does nothing with the result.
				closeHandler.obtainMessage(1).sendToTarget();
				
			}
			else if(requestCode==2)
			{
				
				// Same 12-digit zero padding as request 1, plus a fixed I2 field.
				String desinAA = "A1=" + "000000000000".substring(transDto.getPan().length()) + transDto.getPan() + ",I1=" + name + ",I2=0000,";
				transDto.setTerminalNo("89");
				transDto.setMerchantId("1054");
				if(!"000000000000".equals("000000000000".substring(transDto.getPan().length())+transDto.getPan())){
					transDto.setPhoneNo(desinAA);
				}
				// Request 2 expects the input dialog to exist already, because it is dismissed
				// here.
				dialog.dismiss();
				closeHandler.obtainMessage(1).sendToTarget();
				
			}
			Toast.makeText(NewTransActivity.this,name, Toast.LENGTH_LONG).show();
		}
	}
}
