/*
 * Runs one terminal request for a calling app. onCreate reads option.properties and the "in"
 * extra, JSON or fixed-width, into transDto. When needed it asks for a trade choice, pay code or
 * amount, then posts to uiHandler. Message 1 builds a PosDevice in connectDevice and gives it
 * workHandler, whose codes drive the rest: 100 to 104 show status and send the request, 108 takes
 * the reply, 1113 prints, 9001 to 9003 handle timeouts, 9999 reports errors, and 0 returns the
 * reply. Message 2 prints C3/C4 text through printReceipt instead. Results go back under "out",
 * with RESULT_OK for a reply and code 1 for an error or cancel.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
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

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.activity.CaptureActivity;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.ApiHolder;
import unnamed.ByteTransform;
import unnamed.ByteUtil;
import unnamed.DateUtil;
import unnamed.IPrintService;
import unnamed.InputDialog;
import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.MerchantConfig;
import unnamed.MisDataParser;
import unnamed.OrderRecord;
import unnamed.PathConfig;
import unnamed.PosDevice;
import unnamed.PrinterConnection;
import unnamed.PrinterStream;
import unnamed.PrintServiceBinder;
import unnamed.StringUtils;
import unnamed.UsbPrinterDriver;

public class TransActivity extends Activity {
	/**
	 * Set to the activity itself in onCreate, and only after the BOOLEAN_KEY check passes, so it
	 * is null before that. workHandler reads the "SP" preferences through it, and connectDevice
	 * and printViaUsb pass it on.
	 */
	public Context appContext;
	/**
	 * Carries settings, request fields and user choices from onCreate and the dialogs to
	 * connectDevice, PosDevice and the result handlers. Several setters hold values unrelated to
	 * their names: setTransTime gets the qzip property, setTradeStatus gets terid, and setPhoneNo
	 * gets the A1/I1/I2 parameter string. Follow the property key, not the setter name.
	 */
	public TransDTO transDto = new TransDTO();
	/**
	 * Built in connectDevice for the link type in getPosSerial(), and rebuilt for the serial link
	 * in messages 9001 and 9002. onDestroy disconnects, and confirmExit cancels, whichever
	 * instance the field holds at that moment.
	 */
	public PosDevice posDevice;
	/**
	 * Filled only from the JSON Bar_code field, trimmed. connectDevice passes it to PosDevice, and
	 * printReceipt prints it as a barcode after the text when it is not empty.
	 */
	public String barCode;//条形码，包括编码
	/**
	 * The activity itself, kept as the context for AlertDialog and InputDialog objects built
	 * inside listeners, where this refers to the listener.
	 */
	public Context dialogContext;
	/**
	 * The current input dialog. Each new prompt replaces it, and the button listeners read its
	 * edit texts through this field.
	 */
	public InputDialog dialog;
	/**
	 * Replaced in message 108 with the "retdata" extra, or "" when that extra is missing, and
	 * returned unchanged under "out" by message 0. It is JSON when DATA_FORMAT is "1". Otherwise
	 * it is a fixed-width reply whose first two characters are the response code.
	 */
	public String outputData = "";// 通讯返回数据
	/**
	 * Item indexes drive the choice listener in onCreate. Index 1 asks for installment periods, 2
	 * sets code 89 with merchant id 3004, 3 sets code 21, and 4 reads a QR pay code. Index 0 keeps
	 * the purchase as parsed.
	 */
	public final String[] transTypeNames = {"银行卡消费", "分期付款", "积分消费", "闪酷卡", "二维码消费" };
	/**
	 * Index 1 starts a QR refund through pay-code input or a camera scan. Index 0 keeps the
	 * request as parsed.
	 */
	public final String[] refundTypeNames = { "银行卡撤销", "二维码退货" };
	/**
	 * Replaced by the "printdata" list in message 108. The print cases and their worker threads
	 * read it, and printViaUsb receives it as an argument.
	 */
	public List<String> printLines = new ArrayList<String>();// 打印数据
	/**
	 * Set when the print service connects and cleared when it disconnects. The service is bound
	 * only when printType is "5".
	 */
	public IPrintService aidlService;
	public TextView statusView;
	public TextView deviceInfoView;
	public TextView versionView;
	public TextView titleView;
	/**
	 * Reset to 0 each time the QR purchase input dialog opens from the trade choice list.
	 */
	public int dialogTimeout;
	/**
	 * Reset to 0 each time the QR refund input dialog opens from the refund choice list.
	 */
	public int dialogTimeoutAlt;

	/**
	 * Registered once, on appContext, by the first printViaUsb job and unregistered in onDestroy.
	 * Null means it has not been registered yet.
	 */
	public UsbReceiver usbReceiver;// 广播监听usb插拔事件
	/**
	 * Static, so it holds the last USB job started by printViaUsb or by an attach event across all
	 * instances. Each start replaces it.
	 */
	public static Runnable usbTask;// 打印任务
	/**
	 * onDestroy disconnects this shared instance and sets the field to null.
	 */
	public AppSettings usbManager = AppSettings.getInstance();// 共享，保持打印连接
	/**
	 * Allows one user-confirmed re-confirmation on message 9002. It turns false after the user
	 * confirms, and back to true when the activity returns the error.
	 */
	public boolean reconfirmAllowed = true;
	/**
	 * When true, uiHandler message 1 answers through finishWithOutput instead of connecting to a
	 * device. It starts as false.
	 */
	public boolean cannedReply = false;
	/**
	 * The parsed JSON reply, kept by message 108 for printViaPrinter, which receives it when
	 * printType is "6".
	 */
	public MIS_OUT_DATA printOutData = null;
	/**
	 * The "error" text of the last 9002 message. It is returned under "out" when the user declines
	 * re-confirmation or when the timeout comes again.
	 */
	public String resultMessage = "";
	/**
	 * For fixed-width input it stays the freshly built object, since only the JSON branch of
	 * onCreate replaces it.
	 */
	public MIS_IN_DATA inputData;//mis传进来的交易数据
	/**
	 * Static, so every instance shares it. printViaPrinter assigns it from ApiHolder.api before
	 * printing.
	 */
	public static MerchantConfig printer;

	/**
	 * Message 0 rereads it from the "checkMerchNoFlag" preference each time. Any other value shows
	 * a warning before the reply, unless the JSON reply type is "09".
	 */
	public int merchCheckFlag = 0;// 商户号校验标记，1为校验成功

	/**
	 * Receives the PosDevice callbacks and the follow-up messages of the worker threads. It runs
	 * on the looper of the thread that constructed the activity. Each case updates the status
	 * text, drives the device, prints, or ends the activity. The codes chain in order: 101 or 103
	 * send the request, 108 takes the reply and posts 1113 or 0, and 1113 ends in 0. handleMessage
	 * is synchronized on the handler object.
	 */
	public final Handler workHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			Object obj = msg.obj;
			String errMsg = "";
			// The preferences are read fresh on every message, so DATA_FORMAT and checkMerchNoFlag
			// reflect their values at that moment.
			SharedPreferences sp = appContext.getSharedPreferences(
					"SP", MODE_PRIVATE);
			switch (msg.what) {
			// Final reply. Both branches send outputData back with RESULT_OK. When the merchant
			// check fails, the warning dialog only holds the reply until the user presses OK.
			case 0: {
				LogWriter.writeVposLog("Send TO MIS APP", outputData);
				//商户号是否校验正确标志
				merchCheckFlag = sp.getInt("checkMerchNoFlag", 0);
				
				// outputData is JSON only when DATA_FORMAT is "1"; the fixed-width reply has no type.
				MIS_OUT_DATA retData = "1".equals(sp.getString("DATA_FORMAT", "0")) ? new GsonBuilder().disableHtmlEscaping()
						.create().fromJson(outputData,
								new TypeToken<MIS_OUT_DATA>() {
								}.getType()) : null;
				
				// For example, flag 0 with a JSON reply of type "09" returns at once. Flag 0 with
				// a fixed-width reply always shows the warning, because retData is null for that
				// format.
				if (merchCheckFlag == 1 || (retData != null && "09".equals(retData.getTrans_type()))) {
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", outputData);
					retIntent.putExtras(retBundle);
					setResult(RESULT_OK, retIntent);
					finish();
				} else {
					// 提示用户商户号校验错误
					new AlertDialog.Builder(TransActivity.this)
							.setCancelable(false)
							.setTitle("警告")
							.setMessage(
									"商户号校验错误,请确认参数设置中的商户号校验码,如问题仍未解决,请联系工作人员处理")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											LogWriter.writeVposLog("Send TO MIS APP1",
													outputData);
											Intent retIntent = new Intent();
											Bundle retBundle = new Bundle();
											retBundle.putString("out",
													outputData);
											retIntent.putExtras(retBundle);
											setResult(RESULT_OK, retIntent);
											finish();
											dialog.dismiss();
										}
									}).show();
				}
				break;
			}
			// Device reply. The bundle carries "retdata" for the reply text and "printdata" for
			// receipt lines. The DATA_FORMAT branch decides how the reply is read, whether a local
			// record is saved, and whether printing (1113) or the reply (0) comes next.
			case 108: {
				statusView = findViewById(R.id.transshowtextview);
				// isFlagOk is false for the hidden C-type requests, so their status text is never
				// changed.
				if (transDto.isFlagOk())
					statusView.setText("交易处理完成...");
				if (obj != null) {
					Bundle bundle = (Bundle) obj;
					// A missing "retdata" becomes "", so the length and prefix checks below see an
					// empty reply.
					outputData = bundle.getString("retdata") == null ? ""
							: bundle.getString("retdata");
				}
				if (sp.getString("DATA_FORMAT", "0").equals("1")) {
					// JSON reply. Its Rspcode decides whether the trade is saved and which reply
					// path is taken.
					MIS_OUT_DATA retData = new GsonBuilder()
							.disableHtmlEscaping().create()
							.fromJson(outputData,
									new TypeToken<MIS_OUT_DATA>() {
									}.getType());
					//刷卡和扫码生成并保存交易数据
					if (("1".equals(transDto.getTradeMsg()))
							&& ("00".equals(retData.getRspcode()))) {
						if (transDto.isFlagOk())
							statusView.setText("正在保存数据...");
						try {
							// saveTransaction failures are caught, so a storage error shows a
							// toast but does not stop the print step below.
							saveTransaction(retData);
						} catch (Throwable e) {
							Toast.makeText(TransActivity.this,
									"数据保存失败；" + e.getMessage(),
									Toast.LENGTH_LONG).show();
							errMsg += e.getMessage();
						}
					} else {
						workHandler.obtainMessage(0).sendToTarget();

					}
					// Printing needs trade message "1" and a print type other than "0" or "4". The
					// other cases reply with 0 directly.
					if (("1".equals(transDto.getTradeMsg()))
							&& ("0".equals(transDto.getPrintType()) == false)
							&& ("4".equals(transDto.getPrintType()) == false)) {
						if (obj != null) {
							Bundle bundle = (Bundle) obj;
							// A missing "printdata" list becomes empty, which sends the flow to
							// the no-lines branch below.
							printLines = bundle
									.getStringArrayList("printdata") == null ? new ArrayList<String>()
									: bundle.getStringArrayList("printdata");
						}
						if ((printLines != null) && (printLines.size() > 0)) {
							statusView.setText("正在打印,请撕纸...");

							// printViaPrinter reads the parsed reply through printOutData, so it
							// is stored before 1113 is queued.
							printOutData = retData;
							workHandler.obtainMessage(1113).sendToTarget();

						} else if ("00".equals(retData.getRspcode())) {
							workHandler.obtainMessage(0).sendToTarget();
						}
					} else {
						workHandler.obtainMessage(0).sendToTarget();// 不保存数据，直接弹出

					}
				} else {
					//刷卡和扫码生成并保存交易数据
					if ("1".equals(transDto.getTradeMsg())
							&& (outputData.length() > 2) && "00".equals(outputData.substring(0, 2))) {
						if (transDto.isFlagOk())
							statusView.setText("正在保存数据...");
						try {
							// The record comes from the PosDevice result DTO, not from outputData,
							// since the fixed-width reply is not parsed here.
							uploadTransaction(posDevice.getResultDto());
						} catch (Throwable e) {
							Toast.makeText(TransActivity.this,
									"数据保存失败；" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					} else {
						workHandler.obtainMessage(0).sendToTarget();

					}
					// Unlike the JSON branch, print type "5" is excluded here as well, so
					// printViaUsb is reached only after JSON replies.
					if ("1".equals(transDto.getTradeMsg())
							&& ("0".equals(transDto.getPrintType()) == false)
							&& ("4".equals(transDto.getPrintType()) == false)
							&& ("5".equals(transDto.getPrintType()) == false)){
						if (obj != null) {
							Bundle bundle = (Bundle) obj;
							printLines = bundle
									.getStringArrayList("printdata") == null ? new ArrayList<String>()
									: bundle.getStringArrayList("printdata");
						}
						if ((printLines != null) && (printLines.size() > 0)) {
							statusView.setText("正在打印,请撕纸...");
							workHandler.obtainMessage(1113).sendToTarget();
						} else if (outputData.startsWith("00")) {
							workHandler.obtainMessage(0).sendToTarget();
						}
					} else {
						workHandler.obtainMessage(0).sendToTarget();// 不保存数据，直接弹出

					}
				}
				break;
			}
			// Ends the device transaction after showing the connected status.
			case 1014: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("密码键盘连接成功...");
				posDevice.finishTransaction();
				break;
			}
			// Serial screen output. It waits 5 seconds first and then sends every line except
			// index 0, so the first print line is deliberately skipped here.
			// The wait and the sending run on a worker thread, as the USB print does.
			case 1112: {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						// The port is created inside try, so finally closes it even when a send
						// fails. This case sends with sendmessage, unlike sendPrint in case 1113.
						SerialOperator serialOperator = null;
						try {
							serialOperator = new SerialOperator(
									"/dev/CSCREEN", 9600, 10);
							for (int i = 1; i < printLines.size(); i++) {
								byte[] content = printLines.get(i)
										.getBytes("GBK");
								serialOperator.sendmessage(content);
							}
						} catch (Exception e) {
							// The failure toast is posted to the UI thread, since this code runs
							// on the worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TransActivity.this,
											"打印失败，请尝试重打：" + e.getMessage(),
											Toast.LENGTH_LONG).show();
								}
							});
						} finally {
							if (serialOperator != null)
								serialOperator.closeSerialPort();
						}
						// The reply is queued whether or not sending succeeded.
						workHandler.obtainMessage(0).sendToTarget();
					}
				}).start();
				break;
			}
			// Prints printLines on the output chosen by printType, then replies through message 0.
			// USB ("5") and serial ("2") reply from their worker threads, every other type here.
			case 1113: {
				// An empty or null list replies at once without opening any printer.
				if ((printLines == null) || (printLines.size() <= 0)) {
					workHandler.obtainMessage(0).sendToTarget();
				} else {
					if ("2".equals(transDto.getPrintType())) { // 串口打印
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The port is opened inside try, so finally closes it after a send
								// failure. The reply below is queued after closing, whether or not
								// printing succeeded.
								SerialOperator serialOperator = null;
								try {
									serialOperator = new SerialOperator(
											"/dev/CSCREEN", 9600, 5);
									// Lines are sent one at a time, with a 6-second wait before every line
									// after the first. For example, 3 lines take at least 12 seconds,
									// which pass on this worker thread, not on the main thread.
									for (int i = 0; i < printLines.size(); i++) {
										if (i > 0) {
											Thread.sleep(6000);
										}
										byte[] content = printLines.get(i)
												.getBytes("GBK");
										serialOperator.sendPrint(content);
									}
								} catch (Exception e) {
									// The failure toast is posted to the UI thread from this
									// worker thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(TransActivity.this,
													"打印失败，请尝试重打：" + e.getMessage(),
													Toast.LENGTH_LONG).show();
										}
									});
								} finally {
									if (serialOperator != null)
										serialOperator.closeSerialPort();
								}

								// 反馈交易信息
								workHandler.obtainMessage(0).sendToTarget();
							}
						}).start();
					} else if ("5".equals(transDto.getPrintType())) { // 直接usb执行打印
						// printViaUsb queues message 0 itself from its own thread, so no reply is
						// posted here.
						printViaUsb(printLines);
					} else if ("6".equals(transDto.getPrintType())) { // usb
						// printViaPrinter runs on the main thread and returns on failure without
						// throwing, so the reply below follows in every case.
						printViaPrinter(printLines, printOutData);
						workHandler.obtainMessage(0).sendToTarget();
					} else if (!"1".equals(transDto.getPrintType())) {
						workHandler.obtainMessage(0).sendToTarget();
					} else if ("1".equals(transDto.getPrintType())) { // 直接执行打印
						// Sets the process-wide file.encoding property before the print bytes are
						// built.
						System.setProperty("file.encoding", "GBK");
						// This local shadows the static printer field, which keeps its value from
						// the last printViaPrinter call.
						UsbPrinterDriver printer = new UsbPrinterDriver(TransActivity.this);
						printer.findDevice(true);
						byte[] outBytes = new byte[] { 0, 0 };
						for (int i = 0; i < printLines.size(); i++) {
							outBytes = ByteUtil.concat(
									outBytes,
									ByteUtil.textToBytes(
											printLines.get(i), 0, 0, 0));
						}
						outBytes = ByteUtil.concat(new byte[]{0,0}, outBytes);
						outBytes = ByteUtil.concat(outBytes, new byte[]{0,0});
						outBytes = ByteUtil.concat(outBytes,
	                                ByteUtil.textToBytes("\n", 0, 0, 0));
						outBytes = ByteUtil.concat(
								outBytes,
								ByteUtil.textToBytes(
										new StringBuilder().toString(), 0, 0, 0));
						outBytes = ByteUtil.concat(outBytes,
								ByteUtil.cutCommand());
						// The whole buffer goes out in one printText call, and the USB device is
						// released before the reply is queued.
						printer.printText(outBytes);
						printer.releaseUsb();
						workHandler.obtainMessage(0).sendToTarget();
					}
				}
				break;
			}
			// Status only; the next step comes from the device.
			case 100: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("正在连接密码键盘...");
				break;
			}
			// Connected. On Bluetooth the request is built and sent here and reading starts. Every
			// other link calls connectPort instead of sending here.
			case 101: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("密码键盘连接成功...");
				if("0".equals(transDto.getPosSerial())){
					try {
						final String strSend = posDevice.buildRequest();
						posDevice.sendData(strSend);
					} catch (UnsupportedEncodingException e) {
						// An encoding error is only printed, and startRead still runs.
						e.printStackTrace();
					} 
					posDevice.startRead();
				}else{ 
					posDevice.connectPort();
				}
				break;
			}
			case 102: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("正在初始化密码键盘...");
				break;
			}
			// Initialized: builds and sends the request, then starts reading. connectDevice posts
			// 103 directly for CA requests, which skips connectPort.
			case 103: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("密码键盘初始化成功...");
				try {
					final String strSend = posDevice.buildRequest();
					posDevice.sendData(strSend);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				posDevice.startRead();
				break; 
			}
			// Status only.
			case 104: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("交易处理中...");
				break; 
			}
			// First timeout. The signed re-confirmation request is sent on the current device,
			// then the trade is closed per link: Bluetooth calls completeTransaction, and links
			// other than serial call finishTransaction.
			case 9001: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
				statusView.setText("连接超时，正在发起再确认交易...");
				try {
					final String strSend = posDevice.buildSignedRequest();
					posDevice.sendData(strSend);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				if("0".equals(transDto.getPosSerial())){
					posDevice.completeTransaction();
				}else if ("2".equals(transDto.getPosSerial())){
					try {
						// Serial link: a new PosDevice with the settings from connectDevice, but
						// without connectPort, replaces the field. The signed request is sent
						// again on it before finishTransaction, so on this link it goes out once
						// on each instance.
						posDevice = new PosDevice(transDto.getBankName(),transDto.getCardSeq(),transDto.getBatchSeq(),appContext);
						posDevice.setHandler(workHandler);
						posDevice.setTransDto(transDto);
						posDevice.setDeviceSerial(transDto.getDeviceSerial());
						posDevice.setTransTime(transDto.getTransTime());
						posDevice.setSettleStatus(transDto.getSettleStatus());
						posDevice.setPageSize(transDto.getPageSize());
						posDevice.setBatchSeq(transDto.getBatchSeq());
						posDevice.setTransDate(transDto.getTransDate());
						posDevice.setRespCode(transDto.getRespCode());
						posDevice.setBarCode(barCode);
						posDevice.offline = transDto.isOffline();
						final String strSend = posDevice.buildSignedRequest();
						posDevice.sendData(strSend);
						posDevice.finishTransaction();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}else{
					posDevice.finishTransaction();
				}
				break; 
			}
			// Second timeout. When reconfirmAllowed is true, the user must confirm that the POS
			// printed the slip before re-confirmation is sent. After one confirmation
			// reconfirmAllowed is false, so the next 9002 returns the error directly.
			case 9002: {
				// Kept so that the cancel button and a later 9002 return the same error text.
				if(obj!=null)
					resultMessage = ((Bundle)obj).getString("error")==null?"":((Bundle)obj).getString("error");
				if(reconfirmAllowed){
					statusView = findViewById(R.id.transshowtextview);
					if(transDto.isFlagOk())
						statusView.setText("连接超时，正在发起再确认交易...");
					if(StringUtils.isNotEmpty(transDto.getAmount())){
						// The amount is in fen, so "1234" becomes 12.34 before formatting.
						// Dividing a decimal by 100 always gives a finite result, so divide
						// without a scale cannot throw here.
						String amount = new BigDecimal(transDto.getAmount()).divide(new BigDecimal("100")).toString();
						new AlertDialog.Builder(dialogContext).setTitle("提示")
								.setCancelable(false)
								.setMessage("请确认金额："+StringUtils.formatAmount(amount,2)+"(元)的这笔交易已经打单并且POS待机正常").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Same re-confirmation steps as message 9001.
											// Afterwards reconfirmAllowed turns false, so the next
											// timeout returns the error.
											final String strSend = posDevice.buildSignedRequest();
											posDevice.sendData(strSend);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} 
										if("0".equals(transDto.getPosSerial())){
											posDevice.completeTransaction();
										}else if ("2".equals(transDto.getPosSerial())){
											try {
												posDevice = new PosDevice(transDto.getBankName(),transDto.getCardSeq(),transDto.getBatchSeq(),appContext);
												posDevice.setHandler(workHandler);
												posDevice.setTransDto(transDto);
												posDevice.setDeviceSerial(transDto.getDeviceSerial());
												posDevice.setTransTime(transDto.getTransTime());
												posDevice.setSettleStatus(transDto.getSettleStatus());
												posDevice.setPageSize(transDto.getPageSize());
												posDevice.setBatchSeq(transDto.getBatchSeq());
												posDevice.setTransDate(transDto.getTransDate());
												posDevice.setRespCode(transDto.getRespCode());
												posDevice.setBarCode(barCode);
												posDevice.offline = transDto.isOffline();
												final String strSend = posDevice.buildSignedRequest();
												posDevice.sendData(strSend);
												posDevice.finishTransaction();
											} catch (Exception e) {
												e.printStackTrace();
											} 
										}else{
											posDevice.finishTransaction();
										}
										reconfirmAllowed = false;
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining returns the stored error with code 1 and sets
										// reconfirmAllowed back to true.
										Toast.makeText(TransActivity.this, resultMessage, Toast.LENGTH_LONG).show();
										Intent retIntent = new Intent();
										Bundle retBundle = new Bundle();
										retBundle.putString("out",
												resultMessage);
										retIntent.putExtras(retBundle);
										reconfirmAllowed = true;
										setResult(1, retIntent);
										finish();
									}
								}).show();
					}else{
						// No amount known: the same confirmation and re-confirmation steps,
						// without the amount in the message.
						new AlertDialog.Builder(dialogContext).setTitle("提示")
								.setCancelable(false)
								.setMessage("请确认这笔交易已经打单并且POS待机正常").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											final String strSend = posDevice.buildSignedRequest();
											posDevice.sendData(strSend);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} 
										if("0".equals(transDto.getPosSerial())){
											posDevice.completeTransaction();
										}else if ("2".equals(transDto.getPosSerial())){
											try {
												posDevice = new PosDevice(transDto.getBankName(),transDto.getCardSeq(),transDto.getBatchSeq(),appContext);
												posDevice.setHandler(workHandler);
												posDevice.setTransDto(transDto);
												posDevice.setDeviceSerial(transDto.getDeviceSerial());
												posDevice.setTransTime(transDto.getTransTime());
												posDevice.setSettleStatus(transDto.getSettleStatus());
												posDevice.setPageSize(transDto.getPageSize());
												posDevice.setBatchSeq(transDto.getBatchSeq());
												posDevice.setTransDate(transDto.getTransDate());
												posDevice.setRespCode(transDto.getRespCode());
												posDevice.setBarCode(barCode);
												posDevice.offline = transDto.isOffline();
												final String strSend = posDevice.buildSignedRequest();
												posDevice.sendData(strSend);
												posDevice.finishTransaction();
											} catch (Exception e) {
												e.printStackTrace();
											} 
										}else{
											posDevice.finishTransaction();
										}
										reconfirmAllowed = false;
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Toast.makeText(TransActivity.this, resultMessage, Toast.LENGTH_LONG).show();
										reconfirmAllowed = true;
										Intent retIntent = new Intent();
										Bundle retBundle = new Bundle();
										retBundle.putString("out",
												resultMessage);
										retIntent.putExtras(retBundle);
										setResult(1, retIntent);
										finish();
									}
								}).show();
					}
				}else{
					// Re-confirmation was already used once, so the error goes back directly with
					// code 1.
					Toast.makeText(TransActivity.this, resultMessage, Toast.LENGTH_LONG).show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out",
							resultMessage);
					retIntent.putExtras(retBundle);
					reconfirmAllowed = true;
					setResult(1, retIntent);
					finish();
				}
				break; 
			}
			// Status only.
			case 9003: {
				statusView = findViewById(R.id.transshowtextview);
				if(transDto.isFlagOk())
					statusView.setText("正在发起再确认交易...");
				break;
			}
			// Terminal error. It returns the "error" extra with result code 1.
			case 9999: {
				if(obj!=null)
					errMsg = ((Bundle)obj).getString("error")==null?"":((Bundle)obj).getString("error");
				// Without a bundle or an "error" extra, errMsg stays empty and an empty text is
				// shown and returned.
				Toast.makeText(TransActivity.this, errMsg, Toast.LENGTH_LONG).show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out",
						errMsg);
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				break; 
			}
				// Other codes are ignored.
				default:
					
					break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		getMenuInflater().inflate(R.menu.trans, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taps outside the window do not close the activity.
		setFinishOnTouchOutside(false);
		dialogContext = TransActivity.this;
		SharedPreferences prefs =  getSharedPreferences("SP",MODE_PRIVATE);
		// Gate: the activity runs only when BOOLEAN_KEY is true, and it clears the flag at once
		// with commit, so one true value admits one start. Otherwise it returns "" with code 1
		// before reading any settings.
		boolean saved = prefs.getBoolean("BOOLEAN_KEY", false);
		if(saved) {
		   SharedPreferences.Editor editor = prefs.edit();
		   editor.putBoolean("BOOLEAN_KEY", false);
		   editor.commit();
		}else{
			Intent retIntent = new Intent();
			Bundle retBundle = new Bundle();
			retBundle.putString("out", "");
			retIntent.putExtras(retBundle);
			setResult(1, retIntent);
			finish();
			return;
		}
		// Set only after the gate, so code that reads appContext can run only from this point on.
		appContext = this;
		transDto.setAssetManager(this.getAssets());
		// loadProperties returns an empty or partly loaded Properties when reading fails. A
		// missing file therefore yields the defaults below instead of reaching the outer catch.
		String optionsPath = PathConfig.keyDir
				+ "option.properties";
		Properties prop = new Properties();
		try {
			prop = loadProperties(this, optionsPath);
			// Each text setting falls back to a default when absent or empty. Numeric settings are
			// parsed, and a bad number ends the activity with code 1 and a message naming the
			// setting.
			transDto.setTransTime(StringUtils.isNotEmpty(prop.getProperty("qzip")) ?prop.getProperty("qzip").trim():"1.1.1.1");
			try {
				transDto.setPageIndex(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("qzport")) ?prop.getProperty("qzport").trim(): "1"));
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "前置端口设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "前置端口设置错误：" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			}
			try {
				// zjtimeout goes to setPageSize, which connectDevice copies into PosDevice.
				transDto.setPageSize(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("zjtimeout")) ?prop.getProperty("zjtimeout").trim(): "1"));
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "前置超时时间设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "前置超时时间设置错误：" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			} 
			// Flag-style settings default to "0", and their setters do not match their keys.
			// isSMFS goes to ReqMessage, which decides typed versus scanned pay codes. isSSL goes
			// to ReserveField5, which the socket PosDevice receives.
			transDto.setPosVersion(StringUtils.isNotEmpty(prop.getProperty("isPosversion")) ?prop.getProperty("isPosversion").trim(): "0");
			transDto.setTransDate(StringUtils.isNotEmpty(prop.getProperty("isshowcardno")) ?prop.getProperty("isshowcardno").trim(): "0");
			transDto.setRespCode(StringUtils.isNotEmpty(prop.getProperty("isshow8583")) ?prop.getProperty("isshow8583").trim(): "0");
			transDto.setRespMessage(StringUtils.isNotEmpty(prop.getProperty("isSmartPOS")) ?prop.getProperty("isSmartPOS").trim(): "0");
			transDto.setReserveField5(StringUtils.isNotEmpty(prop.getProperty("isSSL")) ?prop.getProperty("isSSL").trim(): "0");
			transDto.setReqMessage(StringUtils.isNotEmpty(prop.getProperty("isSMFS")) ?prop.getProperty("isSMFS").trim(): "0");
			transDto.setBalance(StringUtils.isNotEmpty(prop.getProperty("fhtsjy")) ?prop.getProperty("fhtsjy").trim(): "0");
			transDto.setTradeSeq(StringUtils.isNotEmpty(prop.getProperty("is8583")) ?prop.getProperty("is8583").trim(): "0");
			// printType picks the receipt printer and the C3 output. bill_printType, stored as
			// ChannelId with default "2", picks the output for C4 requests.
			transDto.setPrintType(StringUtils.isNotEmpty(prop.getProperty("printType")) ?prop.getProperty("printType").trim(): "0");
			transDto.setChannelId(StringUtils.isNotEmpty(prop.getProperty("bill_printType")) ?prop.getProperty("bill_printType").trim(): "2");
			transDto.setCutPaperHex(StringUtils.isNotEmpty(prop.getProperty("cutpaperhex")) ?prop.getProperty("cutpaperhex").trim(): "");
			transDto.setOperatorName(StringUtils.isNotEmpty(prop.getProperty("merkey")) ?prop.getProperty("merkey").trim(): "");
			try {
				// printnum is the default copy count. applyInputData overwrites it with
				// codeprintnum for JSON QR types.
				transDto.setPrintCount(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("printnum")) ?prop.getProperty("printnum").trim(): "2"));
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "打印联数设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "打印联数设置错误：" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			} 
			try {
				// The number of copies for QR-code trades is kept separately from printnum.
				transDto.setPinRetry(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("codeprintnum")) ?prop.getProperty("codeprintnum").trim(): "2"));
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "二维码交易打印联数设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "二维码交易打印联数设置错误：" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			} 
			try {
				// Any value other than exactly "0" sets true, because the value is not trimmed. A
				// missing key gives !"0".equals(null), which is true, and "0 " with a space is
				// also true.
				transDto.setSuccess(!"0".equals(prop.getProperty("isdiffter")));
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "是否跨终端退货：" + e.getMessage(), Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "是否跨终端退货：" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			}
			transDto.setMerchantName(StringUtils.isNotEmpty(prop.getProperty("mername")) ?prop.getProperty("mername").trim(): "");
			transDto.setMerId(StringUtils.isNotEmpty(prop.getProperty("merid")) ?prop.getProperty("merid").trim(): "");
			// terid goes to TradeStatus. A value of "1" there later shows the trade choice list
			// for "05" and "07" requests.
			transDto.setTradeStatus(StringUtils.isNotEmpty(prop.getProperty("terid")) ?prop.getProperty("terid").trim(): "");
			// A missing txfs means socket link "1". A present but blank value trims to "" and
			// fails the link check below.
			String linkType = "";
			if(prop.getProperty("txfs")==null){
				linkType = "1";
			}else{
				linkType = prop.getProperty("txfs").trim();
			}
			transDto.setPosSerial(linkType);
			// Bluetooth: datackh is the value shown as the MAC address, and datajpcs the timeout,
			// default 60.
			if ("0".equals(linkType)) { 
				transDto.setCardHolderName(StringUtils.isNotEmpty(prop.getProperty("datackh")) ?prop.getProperty("datackh").trim(): "D0:E7:82:43:BC:D0");
				try {
					transDto.setBatchSeq(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("datajpcs")) ?prop.getProperty("datajpcs").trim(): "60"));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘超时时间设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘超时时间设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
			}else if ("1".equals(linkType)) {
				// Socket: only a missing datackh gets the default host, and an empty one stays
				// empty. Here datajpcs is the port, default 1200, and databtl the timeout, default
				// 90.
				transDto.setIssueDate(prop.getProperty("datackh") == null ? "192.168.1.201" :prop.getProperty("datackh").trim());
				try {
					transDto.setSequenceNo(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("datajpcs")) ?prop.getProperty("datajpcs").trim(): "1200"));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘端口设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘端口设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
				try {
					transDto.setBatchSeq(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("databtl")) ?prop.getProperty("databtl").trim(): "90"));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘超时时间设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘超时时间设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
			}else if ("2".equals(linkType)) {
				// Serial: datackh is the value shown as the port name. databtl, the baud rate, has
				// no default, so a missing one parses "" and ends with the baud-rate error.
				transDto.setBankName(StringUtils.isNotEmpty(prop.getProperty("datackh")) ?prop.getProperty("datackh").trim(): "");
				try {
					transDto.setCardSeq(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("databtl")) ?prop.getProperty("databtl").trim(): ""));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘串口波特率设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘串口波特率时间设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
				try {
					transDto.setBatchSeq(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("datajpcs")) ?prop.getProperty("datajpcs").trim(): "60"));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘超时时间设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘超时时间设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
			}else if ("3".equals(linkType)) {
				// The USB link needs only the timeout.
				try {
					transDto.setBatchSeq(Integer.parseInt(StringUtils.isNotEmpty(prop.getProperty("datajpcs")) ?prop.getProperty("datajpcs").trim(): "60"));
				} catch (Exception e) {
					Toast.makeText(TransActivity.this, "密码键盘超时时间设置错误：" + e.getMessage(), Toast.LENGTH_LONG)
					.show();
					Intent retIntent = new Intent();
					Bundle retBundle = new Bundle();
					retBundle.putString("out", "密码键盘超时时间设置错误：" + e.getMessage());
					retIntent.putExtras(retBundle);
					setResult(1, retIntent);
					finish();
					return;
				} 
			}else{
				// Any other link value ends the activity, so connectDevice only ever sees "0" to
				// "3".
				Toast.makeText(TransActivity.this, "读取键盘通讯方式失败!", Toast.LENGTH_LONG)
				.show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "读取键盘通讯方式失败!");
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			}
		} catch (Exception e) {
			Toast.makeText(TransActivity.this, "读取系统参数失败：" + e.getMessage(), Toast.LENGTH_LONG)
			.show();
			Intent retIntent = new Intent();
			Bundle retBundle = new Bundle();
			retBundle.putString("out", "读取系统参数失败：" + e.getMessage());
			retIntent.putExtras(retBundle);
			setResult(1, retIntent);
			finish();
			return;
		}
		// C-type requests later set FlagOk to false in applyInputData, which hides the status text
		// for them.
		transDto.setFlagOk(true);
		transDto.setOffline(true);
		transDto.setAcquirerId("00001101-0000-1000-8000-00805f9b34fb");
		setContentView(R.layout.activity_trans);
		// The window takes 40% of the display width and 60% of its height. On a 1200 by 800
		// display that is 480 by 480.
		Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.4); //宽度设置为屏幕的0.4
		p.height = (int) (d.getHeight() * 0.6); //高度设置为屏幕的0.6
		// applyInputData and applyRawInput run later and set alpha to 0 on the same attributes
		// object for hidden requests, which overrides this 0.8.
		p.alpha = 0.8f; //设置本身透明度
		titleView = findViewById(R.id.tv_transshowtop);
		versionView = findViewById(R.id.tv_transshowbqxx);
		deviceInfoView = findViewById(R.id.tv_transshowbottom);
		try {
			versionView.setText("Copyright @ 2019 示例收银 Version "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// The bottom line shows the link type together with the address, port or baud rate read
		// above.
		if("0".equals(transDto.getPosSerial())){
			final String blueToothName = prefs.getString("posBlueName", "");
			deviceInfoView.setText("键盘通讯方式:蓝牙\n名称:"+blueToothName+"   MAC地址:"+transDto.getCardHolderName());
		}else if ("1".equals(transDto.getPosSerial())){
			deviceInfoView.setText("键盘通讯方式:Socket\nIP地址:"+transDto.getIssueDate()+"   端口号:"+transDto.getSequenceNo());
		}else if ("2".equals(transDto.getPosSerial())){
			deviceInfoView.setText("键盘通讯方式:串口\nCOM口:"+transDto.getBankName()+"   波特率:"+transDto.getCardSeq());
		}else if ("3".equals(transDto.getPosSerial())){
			deviceInfoView.setText("键盘通讯方式:USB\n");
		}
		// A null or empty "in" makes substring throw inside the try, which ends the activity with
		// the parse error.
		final String str = getIntent().getStringExtra("in");
		transDto.setCardNoMask("0");
		inputData = new MIS_IN_DATA();
		try {
			// DATA_FORMAT is stored so that workHandler reads the reply in the same format as the
			// request.
			if ("{".equals(str.substring(0, 1))) {
				inputData = MisDataParser.parse(str);
				applyInputData(inputData);
				prefs.edit().putString("DATA_FORMAT", "1").commit();
			} else {
				applyRawInput(str);
				prefs.edit().putString("DATA_FORMAT", "0").commit();
			}
			titleView.setText(transDto.getTransName());
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.writeVposLog("RECEIVE FROM MIS APP TransActivity",
					"处理MIS数据出错：" + e.getMessage());
			Intent retIntent = new Intent();
			Bundle retBundle = new Bundle();
			retBundle.putString("out", "处理MIS数据出错：" + e.getMessage());
			retIntent.putExtras(retBundle);
			setResult(1, retIntent);
			finish();
			return;
		}
		if ("5".equals(transDto.getPrintType())) { 
			// The print service is bound only for print type "5".
			bindPrinterService();
		}
		LogWriter.writeVposLog("Receive FROM MIS APP TransActivity", str);
		// JSON input starts with "{", so only the parsed type can match. For fixed-width input the
		// first two characters match.
		if ("05".equals(str.substring(0, 2)) || "05".equals(inputData.getTrans_type())) {
			if ("1".equals(transDto.getTradeStatus())){
				AlertDialog.Builder transTypeDialog = new AlertDialog.Builder(this);
				transTypeDialog.setCancelable(false);
				transTypeDialog
						.setTitle("交易选择")
						.setItems(transTypeNames,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int id) {
										// Installment: the typed period count replaces the parsed
										// one, and the trade becomes code 12. Cancelling the
										// period dialog posts nothing.
										if (id == 1) {
											final EditText periodsEdit = new EditText(dialogContext);
											periodsEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
											new AlertDialog.Builder(dialogContext)
													.setTitle("请输入分期期数")
													.setIcon(android.R.drawable.ic_dialog_info)
													.setView(periodsEdit)
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	String installNum = periodsEdit.getText().toString(); 
																	transDto.setInstallmentNum(installNum);
																	transDto.setTransCode("12");
																	transDto.setTransName("分期");
																	transDto.setCardNoMask("1");
																	uiHandler.obtainMessage(1).sendToTarget();
																}
															}).setNegativeButton(
																	"取消", null).show();
										}  else if (id == 2) {
											// The amount is left-padded to 12 digits, so "1234"
											// gives "AMT1=000000001234,". An all-zero padded
											// amount leaves PhoneNo unset.
											final String param = "AMT1="
													+ "000000000000".substring(transDto.getAmount().length())
													+ transDto.getAmount() + ",";
											transDto.setTransCode("89");
											transDto.setMerchantId("3004");
											if (!"000000000000".equals("000000000000".substring(transDto.getAmount().length())
													+ transDto.getAmount())) {
												transDto.setPhoneNo(param);
											}
											uiHandler.obtainMessage(1)
													.sendToTarget();
										} else if (id == 3) {
											transDto.setTransCode("21");
											uiHandler.obtainMessage(1)
													.sendToTarget();
										} else if (id == 4) {
											// isSMFS "1" means the pay code is typed in a
											// dialog. Otherwise the camera scanner returns it in
											// onActivityResult with request 1.
											if("1".equals(transDto.getReqMessage())){
												dialog = new InputDialog(
														dialogContext,
														"05", "");
												dialogTimeout = 0;
												// The focus listener and the click listener do the
												// same work, and the focus listener does not check
												// whether focus was gained or lost. The confirm
												// button sends the pay code, and the cancel button
												// returns "用户取消！" with code 1.
												View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
													@Override
													public void onFocusChange(
															View v,
															boolean isfocus) {
														switch (v.getId()) {
														case R.id.dialog_button2:
															try {
																EditText payCode = dialog
																		.findViewById(R.id.dialog_editText1);
																String strSM = payCode
																		.getText()
																		.toString();
																// For amount "1234" and pay code "987" this builds
																// "A1=000000001234,I1=987,". Merchant id 1053 goes
																// with the QR purchase name.
																final String param2 = "A1="
																		+ "000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																		+ transDto
																				.getAmount()
																		+ ",I1="
																		+ strSM
																		+ ",";
																transDto.setTransCode("89");
																transDto.setTransName("二维码消费");
																transDto.setMerchantId("1053");
																if (!"000000000000"
																		.equals("000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																				+ transDto
																						.getAmount())) {
																	transDto.setPhoneNo(param2);
																}
																dialog.dismiss();
																uiHandler.obtainMessage(1).sendToTarget();
															} catch (Exception e) {
																e.printStackTrace();
															}
															break;
														case R.id.dialog_button1:
															dialog.dismiss();
															Intent retIntent = new Intent();
															Bundle retBundle = new Bundle();
															retBundle.putString("out","用户取消！");
															retIntent.putExtras(retBundle);
															setResult(1,retIntent);
															finish();
															break;
														}
													}
												};
												View.OnClickListener clickListener = new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														switch (v.getId()) {
														case R.id.dialog_button2:
															try {
																EditText payCode = dialog
																		.findViewById(R.id.dialog_editText1);
																String strSM = payCode
																		.getText()
																		.toString();
																final String param2 = "A1="
																		+ "000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																		+ transDto
																				.getAmount()
																		+ ",I1="
																		+ strSM
																		+ ",";
																transDto.setTransCode("89");
																transDto.setTransName("二维码消费");
																transDto.setMerchantId("1053");
																if (!"000000000000"
																		.equals("000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																				+ transDto
																						.getAmount())) {
																	transDto.setPhoneNo(param2);
																}
																dialog.dismiss();
																uiHandler.obtainMessage(1).sendToTarget();
															} catch (Exception e) {
																e.printStackTrace();
															}
															break;
														case R.id.dialog_button1:
															dialog.dismiss();
															Intent retIntent = new Intent();
															Bundle retBundle = new Bundle();
															retBundle.putString("out","用户取消！");
															retIntent.putExtras(retBundle);
															setResult(1,retIntent);
															finish();
															break;
														}
													}
												};
												dialog.setListeners(clickListener, focusListener);
												dialog.show();
												// 允许对话框中的输入框弹出输入法
												dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
												dialog.setCanceledOnTouchOutside(false);
										
											}else{
												// The scanner result comes back in onActivityResult
												// with request code 1.
												Intent intent = new Intent(TransActivity.this, CaptureActivity.class);
												startActivityForResult(intent, 1);
											}
										
										} else {
											uiHandler.obtainMessage(1)
													.sendToTarget();
										}
									}
								}).create().show();
			}else{
				// Without the choice list, C3 prints at once unless printType is "3". C4 prints
				// unless bill_printType is "3", in which case it goes to the device as C3.
				// Everything else connects through message 1.
				if ("C3".equals(transDto.getTransCode()) && !"3".equals(transDto.getPrintType())) {
					uiHandler.obtainMessage(2).sendToTarget();
				}else
				if ("C4".equals(transDto.getTransCode())) {
					if(!"3".equals(transDto.getChannelId())){
						uiHandler.obtainMessage(2).sendToTarget();
					}else{
						transDto.setTransCode("C3");
						uiHandler.obtainMessage(1).sendToTarget();
					}
				}else{
					uiHandler.obtainMessage(1).sendToTarget();
				}
			}
		} else if ("07".equals(str.substring(0, 2)) || "07".equals(inputData.getTrans_type())) {
			if ("1".equals(transDto.getTradeStatus())){
				AlertDialog.Builder transTypeDialog = new AlertDialog.Builder(this);
				transTypeDialog.setCancelable(false);
				transTypeDialog
						.setTitle("交易选择")
						.setItems(refundTypeNames,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface d, int id) {
										// QR refund: field 1 becomes I1 and field 2 becomes I2,
										// for example "A1=000000001234,I1=<field 1>,I2=<field
										// 2>,", with merchant id 1054.
										if (id == 1) {
											if("1".equals(transDto.getReqMessage())){
												dialog = new InputDialog(
														dialogContext,
														"07", "");
												dialogTimeoutAlt = 0;
												View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
													@Override
													public void onFocusChange(
															View v,
															boolean isfocus) {
														switch (v.getId()) {
														case R.id.dialog_button2:
															try {
																EditText cardNo = dialog
																		.findViewById(R.id.dialog_editText1);
																EditText payCode = dialog
																		.findViewById(R.id.dialog_editText2);
																String strCard = cardNo
																		.getText()
																		.toString();
																String strSM = payCode
																		.getText()
																		.toString();
																final String param2 = "A1="
																		+ "000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																		+ transDto
																				.getAmount()
																		+ ",I1="
																		+ strCard
																		+ ",I2="
																		+ strSM
																		+ ",";
																transDto.setTransCode("89");
																transDto.setTransName("二维码退货");
																transDto.setMerchantId("1054");
																if (!"000000000000"
																		.equals("000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																				+ transDto
																						.getAmount())) {
																	transDto.setPhoneNo(param2);
																}
																dialog.dismiss();
																uiHandler.obtainMessage(1).sendToTarget();
															} catch (Exception e) {
																e.printStackTrace();
															}
															break;
														case R.id.dialog_button1:
															dialog.dismiss();
															Intent retIntent = new Intent();
															Bundle retBundle = new Bundle();
															retBundle.putString("out","用户取消！");
															retIntent.putExtras(retBundle);
															setResult(1,retIntent);
															finish();
															break;
														}
													}
												};
												View.OnClickListener clickListener = new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														switch (v.getId()) {
														case R.id.dialog_button2:
															try {
																EditText cardNo = dialog
																		.findViewById(R.id.dialog_editText1);
																EditText payCode = dialog
																		.findViewById(R.id.dialog_editText2);
																String strCard = cardNo
																		.getText()
																		.toString();
																String strSM = payCode
																		.getText()
																		.toString();
																final String param2 = "A1="
																		+ "000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																		+ transDto
																				.getAmount()
																		+ ",I1="
																		+ strCard
																		+ ",I2="
																		+ strSM
																		+ ",";
																transDto.setTransCode("89");
																transDto.setTransName("二维码退货");
																transDto.setMerchantId("1054");
																if (!"000000000000"
																		.equals("000000000000"
																				.substring(transDto
																						.getAmount()
																						.length())
																				+ transDto
																						.getAmount())) {
																	transDto.setPhoneNo(param2);
																}
																dialog.dismiss();
																uiHandler.obtainMessage(1).sendToTarget();
															} catch (Exception e) {
																e.printStackTrace();
															}
															break;
														case R.id.dialog_button1:
															dialog.dismiss();
															Intent retIntent = new Intent();
															Bundle retBundle = new Bundle();
															retBundle.putString("out","用户取消！");
															retIntent.putExtras(retBundle);
															setResult(1,retIntent);
															finish();
															break;
														}
													}
												};
												dialog.setListeners(clickListener, focusListener);
												dialog.show();
												// 允许对话框中的输入框弹出输入法
												dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
												dialog.setCanceledOnTouchOutside(false);
											
											}else{
												Intent intent = new Intent(TransActivity.this, CaptureActivity.class);
												// Scanned refunds come back in onActivityResult with
												// request code 2.
												startActivityForResult(intent, 2);
											}
										} else {
											uiHandler.obtainMessage(1).sendToTarget();
										}
									}
								}).create().show();
			}else{
				if ("C3".equals(transDto.getTransCode()) && !"3".equals(transDto.getPrintType())) {
					uiHandler.obtainMessage(2).sendToTarget();
				}else
				if ("C4".equals(transDto.getTransCode())) {
					if(!"3".equals(transDto.getChannelId())){
						uiHandler.obtainMessage(2).sendToTarget();
					}else{
						transDto.setTransCode("C3");
						uiHandler.obtainMessage(1).sendToTarget();
					}
				}else{
					uiHandler.obtainMessage(1).sendToTarget();
				}
			}
		}else{
			// A JSON QR purchase without a pay code asks for one. An empty code ends the activity
			// with code 1 instead of starting the trade.
			// The pay code of the fixed-width form (offsets 93 to 123) is already in OperatorId.
			if("89".equals(transDto.getTransCode())&&"1053".equals(transDto.getMerchantId())){
				// This is evaluated as (QR number present) or (OperatorId present). Both parsers
				// put the pay code in OperatorId, so a code from either source skips the prompt.
				if(StringUtils.isNotEmpty(inputData.getQRTrans_QrNo())&&(!StringUtils.isEmpty(inputData.getQRTrans_QrNo())) || StringUtils.isNotEmpty(transDto.getOperatorId())){//判断是否有输入扫码Code，有则跳过
					uiHandler.obtainMessage(1).sendToTarget();
				}else{//没有输入扫码Code，重新提示输入
					dialog = new InputDialog(
							dialogContext,
							"05", "");
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.dialog_button2:
								EditText payCode = dialog.findViewById(R.id.dialog_editText1);
								String strSM = payCode.getText().toString();
								// An empty pay code ends the activity instead of prompting again.
								if(StringUtils.isNotEmpty(strSM)){
									final String param2 = "A1="+ "000000000000".substring(transDto.getAmount().length())
											+ transDto.getAmount() + ",I1="+ strSM+ ",";
									transDto.setTransCode("89");
									transDto.setTransName("二维码消费");
									transDto.setMerchantId("1053");
									if (!"000000000000".equals("000000000000".substring(transDto
											.getAmount().length())+ transDto.getAmount())) {
										transDto.setPhoneNo(param2);
									}
									uiHandler.obtainMessage(1).sendToTarget();
									dialog.dismiss();
								}else{
									Intent retIntent = new Intent();
									Bundle retBundle = new Bundle();
									retBundle.putString("out","支付码为空！");
									retIntent.putExtras(retBundle);
									setResult(1,retIntent);
									finish();
								}
								break;
							case R.id.dialog_button1:
								dialog.dismiss();
								Intent retIntent = new Intent();
								Bundle retBundle = new Bundle();
								retBundle.putString("out","用户取消！");
								retIntent.putExtras(retBundle);
								setResult(1,retIntent);
								finish();
								break;
							}
						}
					};
					dialog.setListeners(clickListener, null);
					dialog.show();
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			}else if("89".equals(transDto.getTransCode())&&"1054".equals(transDto.getMerchantId())){
				if(StringUtils.isNotEmpty(inputData.getQRTrans_QrNo())&&(!StringUtils.isEmpty(inputData.getQRTrans_QrNo())) || StringUtils.isNotEmpty(transDto.getOperatorId())){//判断是否有输入扫码Code，有则跳过
					uiHandler.obtainMessage(1).sendToTarget();
				}else{//没有输入扫码Code，重新提示输入
					dialog = new InputDialog(
							dialogContext,
							"29", "");
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.dialog_button2:
									EditText cardNo = dialog.findViewById(R.id.dialog_editText1);
									EditText payCode = dialog.findViewById(R.id.dialog_editText2);
									String strCard = cardNo.getText().toString();
									String strSM = payCode.getText().toString();
									final String param2 = "A1="+ "000000000000".substring(transDto.getAmount().length())
											+ transDto.getAmount() + ",I1="+ strCard+ ",I2="+ strSM+ ",";
									transDto.setTransCode("89");
									transDto.setTransName("二维码退货");
									transDto.setMerchantId("1054");
									if (!"000000000000".equals("000000000000".substring(transDto
											.getAmount().length())+ transDto.getAmount())) {
										transDto.setPhoneNo(param2);
									}
									dialog.dismiss();
									uiHandler.obtainMessage(1).sendToTarget();
								break;
							case R.id.dialog_button1:
								dialog.dismiss();
								Intent retIntent = new Intent();
								Bundle retBundle = new Bundle();
								retBundle.putString("out","用户取消！");
								retIntent.putExtras(retBundle);
								setResult(1,retIntent);
								finish();
								break;
							}
						}
					};
					dialog.setListeners(clickListener, null);
					dialog.show();
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			}else if ("C3".equals(transDto.getTransCode()) && !"3".equals(transDto.getPrintType())) {
				uiHandler.obtainMessage(2).sendToTarget();
			}else if ("C4".equals(transDto.getTransCode())) {
				if(!"3".equals(transDto.getChannelId())){
					uiHandler.obtainMessage(2).sendToTarget();
				}else{
					transDto.setTransCode("C3");
					uiHandler.obtainMessage(1).sendToTarget();
				}
			}else if("89".equals(transDto.getTransCode())&&"2024".equals(transDto.getMerchantId())){
				if(StringUtils.isNotEmpty(transDto.getAmount())&&(!"000000000000".equals(transDto.getAmount()))){//判断是否有输入金额，有则跳过
					uiHandler.obtainMessage(1).sendToTarget();
				}else{//没有输入金额，重新提示输入
					dialog = new InputDialog(
							dialogContext,
							"31", "");
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.dialog_button2:
									EditText payCode = dialog.findViewById(R.id.dialog_editText2);
									String strSM = payCode.getText().toString();
									// For "12.34": 12.34 × 100 gives 1234.00, doubleValue gives
									// 1234.0, and new BigDecimal(1234.0) prints "1234".
									String fenAmount = new BigDecimal(new BigDecimal(strSM)
											.multiply(new BigDecimal("100")).doubleValue()).toString();// 以分为单位的交易金额
									transDto.setAmount(fenAmount);
									uiHandler.obtainMessage(1).sendToTarget();
									dialog.dismiss();
								break;
							case R.id.dialog_button1:
								dialog.dismiss();
								Intent retIntent = new Intent();
								Bundle retBundle = new Bundle();
								retBundle.putString("out","用户取消！");
								retIntent.putExtras(retBundle);
								setResult(1,retIntent);
								finish();
								break;
							}
						}
					};
					dialog.setListeners(clickListener, null);
					dialog.show();
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			}else{
				// Any other request connects through message 1.
				uiHandler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * Builds a canned reply from the request without contacting a device. It is used when
	 * cannedReply is set. Fields are filled per trans type, and the JSON goes back with
	 * RESULT_OK.
	 */
	public final void finishWithOutput(MIS_IN_DATA inputData) {
		MIS_OUT_DATA out_data = new MIS_OUT_DATA();
		String initial_amount = inputData.getTrans_amount();
		// The reference number is "00" followed by the trade time.
		String referno = ("00" + DateUtil.getTradeTime());
		out_data.setRspcode("00");
		// Amount, card, trace and merchant fields are set only for purchase, refund, installment
		// and QR types. The amount is padded to 12 characters, so "1234" becomes "000000001234".
		if ((inputData.getTrans_type().equals("05"))
				|| (inputData.getTrans_type().equals("07"))
				|| (inputData.getTrans_type().equals("08"))
				|| (inputData.getTrans_type().equals("09"))
				|| (inputData.getTrans_type().equals("27"))
				|| (inputData.getTrans_type().equals("29"))
				|| (inputData.getTrans_type().equals("30"))) {
			out_data.setTrans_amount(("000000000000"
					.substring(initial_amount.length())) + initial_amount);
			out_data.setTrans_settleamount(("000000000000"
					.substring(initial_amount.length())) + initial_amount);
			out_data.setTrans_cardno("622283******4624");
			out_data.setTrans_referno(referno);
			out_data.setTrans_traceno("010005");
			out_data.setTrans_merchname("示例商户有限公司");
			out_data.setTrans_merchno("430150450050");
			out_data.setTrans_termno("430150450050006");
			out_data.setIssuer("S中国工商银行");
		}

		// Date and time are set for the same types plus "20".
		if ((inputData.getTrans_type().equals("05"))
				|| (inputData.getTrans_type().equals("07"))
				|| (inputData.getTrans_type().equals("08"))
				|| (inputData.getTrans_type().equals("09"))
				|| (inputData.getTrans_type().equals("27"))
				|| (inputData.getTrans_type().equals("29"))
				|| (inputData.getTrans_type().equals("30"))
				|| (inputData.getTrans_type().equals("20"))) {
			out_data.setTrans_date(DateUtil.getDate());
			out_data.setTrans_time(DateUtil.getTradeTime());
		}
		// The type-specific fixed fields below are returned exactly as written.
		if ((inputData.getTrans_type().equals("09"))) {
			out_data.setField54(
					"06000000005000000000007000000000010000000000003000F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0F0");
		}
		if ((inputData.getTrans_type().equals("27"))
				|| (inputData.getTrans_type().equals("29"))
				|| (inputData.getTrans_type().equals("30"))) {
			out_data.setTag_6A("31313131313131313131313131313131313131313131");
		}
		if ((inputData.getTrans_type().equals("C1"))
				|| (inputData.getTrans_type().equals("C9"))) {
			out_data.setTrack_2("6222830000683119=13021060000000057");
			out_data.setTrack_3("996222830000683119=1561560000000000000003000000034343413020===000000000000057000");

		}
		if ((inputData.getTrans_type().equals("C2"))
				|| (inputData.getTrans_type().equals("C9"))) {
			out_data.setPin_block("123456");

		}
		// HTML escaping is off, so characters such as = in the track fields stay literal in the
		// JSON instead of becoming escapes.
		String outData = new GsonBuilder().disableHtmlEscaping().create().toJson(out_data);
		Intent retIntent = new Intent();
		Bundle retBundle = new Bundle();
		retBundle.putString("out", outData);
		retIntent.putExtras(retBundle);
		setResult(RESULT_OK, retIntent);
		finish();
	}
	/**
	 * Builds the PosDevice for the link type read in onCreate and starts its connection. Bluetooth
	 * ("0") gets the address and link type, socket ("1") the host, port, timeout and isSSL flag,
	 * serial ("2") the port, baud rate and timeout, and USB ("3") only the context. Any exception
	 * ends the activity with code 1.
	 */
	public final void connectDevice() { 
		try {
			if ("0".equals(transDto.getPosSerial())) { 
				posDevice = new PosDevice(transDto.getCardHolderName(),transDto.getPosSerial(),appContext);
			}else if ("1".equals(transDto.getPosSerial())){
				posDevice = new PosDevice(transDto.getIssueDate(),transDto.getSequenceNo(),transDto.getBatchSeq(),transDto.getReserveField5(),appContext);
			}else if ("2".equals(transDto.getPosSerial())){
				posDevice = new PosDevice(transDto.getBankName(),transDto.getCardSeq(),transDto.getBatchSeq(),appContext);
			}else if ("3".equals(transDto.getPosSerial())){
				posDevice = new PosDevice(appContext);
			}
			// The handler and settings are set before the connection starts, so the device already
			// has them when it reports.
			posDevice.setHandler(workHandler);
			posDevice.setTransDto(transDto);
			posDevice.setDeviceSerial(transDto.getDeviceSerial());
			posDevice.setTransTime(transDto.getTransTime());
			posDevice.setSettleStatus(transDto.getSettleStatus());
			posDevice.setPageSize(transDto.getPageSize());
			posDevice.setBatchSeq(transDto.getBatchSeq());
			posDevice.setTransDate(transDto.getTransDate());
			posDevice.setRespCode(transDto.getRespCode());
			if("0".equals(transDto.getPosSerial())){
				posDevice.connectBluetooth();
			}else{
				// CA requests skip connectPort and go straight to message 103, which sends the
				// request.
				if("CA".equals(transDto.getTransCode())){
					workHandler.obtainMessage(103).sendToTarget();
				}else{
					posDevice.connectPort();
				}
			}
			// The barcode and the offline flag are set after the connection call has started.
			posDevice.setBarCode(barCode);
			posDevice.offline = transDto.isOffline();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(TransActivity.this, "设备连接失败!"+e.getMessage(), Toast.LENGTH_LONG).show();
			Intent retIntent = new Intent();
			Bundle retBundle = new Bundle();
			retBundle.putString("out", "设备连接失败!"+e.getMessage());
			retIntent.putExtras(retBundle);
			setResult(1, retIntent);
			finish();
		}
	} 
	/**
	 * Reads a properties file from an absolute path. Any failure is printed, and whatever was
	 * loaded so far is returned, which is empty if the file could not be opened. The stream is
	 * closed in finally, and close errors are ignored.
	 */
	public Properties loadProperties(Context context, String file) {
		Properties properties = new Properties();
		FileInputStream s = null;
		try {
			s = new FileInputStream(file);
			properties.load(s);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
		return properties;
	}
	/**
	 * Copies a parsed JSON request into transDto. Each JSON type maps to an internal code and
	 * name; for example, "07" and "08" both become code 04. An unknown type leaves code and name
	 * unset. Numeric fields are zero-padded to fixed widths, and a value longer than its width
	 * makes substring throw.
	 */
	public final void applyInputData(MIS_IN_DATA inputData)  throws UnsupportedEncodingException {
		if (StringUtils.isNotEmpty(inputData.getTrans_type())) {
			if ("05".equals(inputData.getTrans_type())) { // 消费
				transDto.setTransCode("05");
				transDto.setTransName("消费");
				transDto.setCardNoMask("1");
			} else if ("06".equals(inputData.getTrans_type())) { // 余额查询
				transDto.setTransCode("10");
				transDto.setTransName("查余额");
			} else if ("07".equals(inputData.getTrans_type())) { // 撤销
				transDto.setTransCode("04");
				transDto.setTransName("撤销");
				transDto.setCardNoMask("1");
			} else if ("08".equals(inputData.getTrans_type())) { // 退货
				transDto.setTransCode("04");
				transDto.setTransName("退货");
				transDto.setCardNoMask("1");
			} else if ("09".equals(inputData.getTrans_type())) { // 分期付款
				transDto.setTransCode("12");
				transDto.setTransName("分期");
				transDto.setCardNoMask("1");
			} else if ("20".equals(inputData.getTrans_type())) { // 签到
				transDto.setTransCode("09");
				transDto.setTransName("签到");
			} else if ("21".equals(inputData.getTrans_type())) { // 重打印
				transDto.setTransCode("13");
				transDto.setTransName("重打印");
				transDto.setCardNoMask("1");
			} else if ("52".equals(inputData.getTrans_type())) { // 结算
				transDto.setTransCode("14");
				transDto.setTransName("结算");
				transDto.setCardNoMask("1");
			}else if ("27".equals(inputData.getTrans_type())) { // 二维码消费
				transDto.setTransCode("89");
				transDto.setMerchantId("1053");
				transDto.setTransName("二维码消费");
				transDto.setCardNoMask("1");
				// QR types take their copy count from codeprintnum, which is stored in PinRetry.
				transDto.setPrintCount(transDto.getPinRetry());
			}else if ("29".equals(inputData.getTrans_type())) { // 二维码退款
				transDto.setTransCode("89");
				transDto.setMerchantId("1054");
				transDto.setTransName("二维码退货");
				transDto.setCardNoMask("1");
				transDto.setPrintCount(transDto.getPinRetry());
			}else if ("30".equals(inputData.getTrans_type())) { // 二维码支付查询
				transDto.setTransCode("89");
				transDto.setMerchantId("2024");
				transDto.setTransName("二维码支付查询");
				transDto.setCardNoMask("1");
				transDto.setPrintCount(transDto.getPinRetry());
			}else if ("C1".equals(inputData.getTrans_type())) { // 刷卡
				transDto.setTransCode("C1");
				transDto.setTransName("刷卡");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			}
			else if ("C2".equals(inputData.getTrans_type())) { // 输密码
				transDto.setTransCode("C2");
				transDto.setTransName("输密");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			}else if ("C3".equals(inputData.getTrans_type())) {
				// C3 and C4 keep FlagOk true, unlike the other C types, so their status text still
				// shows.
				transDto.setTransCode("C3");
				transDto.setTransName("打印");
				getWindow().getAttributes().alpha = 0f;
			}else if ("C4".equals(inputData.getTrans_type())) {
				transDto.setTransCode("C4");
				transDto.setTransName("打印");
				getWindow().getAttributes().alpha = 0f;
			}else if ("C7".equals(inputData.getTrans_type())) {
				transDto.setTransCode("C7");
				transDto.setTransName("扫描");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;

			} else if ("C9".equals(inputData.getTrans_type())) {
				transDto.setTransCode("C9");
				transDto.setTransName("刷卡输密");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			} else if ("CA".equals(inputData.getTrans_type())) {
				transDto.setTransCode("CA");
				transDto.setTransName("读M1卡");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			}
		}
		if (StringUtils.isNotEmpty(inputData.getTrans_amount())
				&& (!"000000000000".equals(inputData.getTrans_amount()))) { // 交易金额
			// Amount "1234" pads to "000000001234", parses to 1234 and is stored as "1234". More
			// than 12 characters makes substring throw, which ends the activity with the amount
			// error.
			try {
				String strAmount = "000000000000"
						.substring(inputData.getTrans_amount().length())
						+ inputData.getTrans_amount();
				transDto.setAmount(new BigDecimal(new BigDecimal(strAmount)
						.doubleValue()).toString());
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "交易金额转换失败："
						+ e.getMessage(), Toast.LENGTH_LONG).show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "交易金额转换失败："
						+ e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			} 
		}
		// QR purchase or refund: I1 is added when a QR number is given. I2 is always added, as
		// "0000" when there is no card number, for example "A1=000000001234,I1=987,I2=0000,".
		if (("27".equals(inputData.getTrans_type()) || 
				"29".equals(inputData.getTrans_type()))
				&& (StringUtils.isNotEmpty(transDto.getAmount()))) {
			String phoneInfo = "A1="+ "000000000000".substring(transDto.getAmount().length()) + transDto.getAmount() + "," ;
			if (StringUtils.isNotEmpty(inputData.getQRTrans_QrNo())&&(!StringUtils.isEmpty(inputData.getQRTrans_QrNo()))) {
				transDto.setOperatorId(inputData.getQRTrans_QrNo());
				phoneInfo += "I1="+ transDto.getOperatorId()+ ",";
			}
			if (StringUtils.isNotEmpty(inputData.getQRTrans_CardNo())&&(!StringUtils.isEmpty(inputData.getQRTrans_CardNo()))) {
				transDto.setRouteCode(inputData.getQRTrans_CardNo());
				phoneInfo += "I2="+ transDto.getRouteCode()+ ",";
			}else{
				transDto.setRouteCode("0000");
				phoneInfo += "I2="+ transDto.getRouteCode()+ ",";
			}
			transDto.setPhoneNo(phoneInfo);
		}
		if ("30".equals(inputData.getTrans_type())
				&&(StringUtils.isNotEmpty(inputData.getQRTrans_QrNo()))&&(!StringUtils.isEmpty(inputData.getQRTrans_QrNo()))) {
			transDto.setOperatorId(inputData.getQRTrans_QrNo());
			String phoneInfo = "I1="+ transDto.getOperatorId()+ ",";
			transDto.setPhoneNo(phoneInfo);
		}
		if (StringUtils.isNotEmpty(inputData.getMis_posno())) { // POS编号
			transDto.setDeviceSerial(inputData.getMis_posno());
		}
		if (StringUtils.isNotEmpty(inputData.getMis_operno())) { // OPER编号
			transDto.setCashier(inputData.getMis_operno());
		}
		if (StringUtils.isNotEmpty(inputData.getMis_ticketno())) { // Ticket编号
			transDto.setOrderId(inputData.getMis_ticketno());
		}
		// A missing start or end date defaults to today.
		if (StringUtils.isNotEmpty(inputData.getStart_date())) {
			transDto.setSessionKey(inputData.getStart_date());
		}else{
			transDto.setSessionKey(DateUtil.getDate());
		}
		if (StringUtils.isNotEmpty(inputData.getEnd_date())) {
			transDto.setSessionRandom(inputData.getEnd_date());
		}else{
			transDto.setSessionRandom(DateUtil.getDate());
		}
		// CardNo holds the trade time, not a card number.
		transDto.setCardNo(DateUtil.getTradeTime());
		if (StringUtils.isNotEmpty(inputData.getTrans_referno())) { // 系统参考号
			// The reference number is left-padded to 8 characters, a longer one keeps its last 8
			// as in the fixed-width form, and an all-zero value is not set.
			String strRefNo = "00000000" + inputData.getTrans_referno();
			// For example, "123" becomes "00000000123", and its last 8 characters give "00000123".
			// Input "000" gives "00000000", which is skipped.
			strRefNo = strRefNo.substring(strRefNo.length() - 8);
			if (!"00000000".equals(strRefNo)) {
				transDto.setSignData(strRefNo);
			}
		}
		if (StringUtils.isNotEmpty(inputData.getTrans_date())) { // 交易日期
			// The date is left-padded to 8 characters, and a "07" cancel clears it to "". A date
			// longer than 8 makes substring throw, which ends the activity through onCreate's
			// catch.
			String strReqDate = "00000000".substring(inputData
					.getTrans_date().length()) + inputData.getTrans_date();
			if ("07".equals(inputData.getTrans_type())) {
				transDto.setSignFlag("");
			} else {
				transDto.setSignFlag(strReqDate);
			}
		}
		if (StringUtils.isNotEmpty(inputData.getTrans_termno())) { // 终端号
			// The terminal number is padded to 15 characters and its last three are kept. For
			// example, "12345678" becomes "0000000" + "12345678", and characters 12 to 15 give
			// "678".
			String strDeviceNo = "000000000000000"
					.substring(inputData.getTrans_termno().length())
					+ inputData.getTrans_termno();
			transDto.setCardAccount(strDeviceNo.substring(12, 15).trim());
		}
		if (StringUtils.isNotEmpty(inputData.getTrans_authno())) {
			// The auth number is padded to 6 characters, so "123" becomes "000123".
			String strTraceNo = "000000".substring(inputData
					.getTrans_authno().length()) + inputData.getTrans_authno();
			transDto.setStanNo(strTraceNo);
		}
		if (StringUtils.isNotEmpty(inputData.getInstallment_num())) { // 信用卡期数
			// The installment count is padded to 2 characters, so "6" becomes "06".
			String installNum = "00".substring(inputData.getInstallment_num()
					.length())
					+ inputData.getInstallment_num();
			transDto.setInstallmentNum(installNum);
		}
		if (StringUtils.isNotEmpty(inputData.getBar_code())) { // 条码文本
			barCode = inputData.getBar_code() == null ? "" : inputData.getBar_code().trim();
		}
		if (StringUtils.isNotEmpty(inputData.getCard_sector())) {
			transDto.setCardSector(inputData.getCard_sector()== null ? "" : inputData.getCard_sector().trim());
		}
		if (StringUtils.isNotEmpty(inputData.getCard_block())) {
			transDto.setCardBlock(inputData.getCard_block()== null ? "" : inputData.getCard_block().trim());
		}
		if (StringUtils.isNotEmpty(inputData.getCard_keya())) {
			transDto.setCardKeyA(inputData.getCard_keya()== null ? "" : inputData.getCard_keya().trim());
		}
		// The remark prefers the QR remark, then the POS number, then merid followed by terid.
		if (StringUtils.isNotEmpty(inputData.getQRTrans_Remark())) {
			transDto.setRemark(inputData.getQRTrans_Remark());
		}else if (StringUtils.isNotEmpty(inputData.getMis_posno())) {
			transDto.setRemark(inputData.getMis_posno());
		}else if (StringUtils.isNotEmpty(transDto.getMerId())&&StringUtils.isNotEmpty(transDto.getTradeStatus())){
			transDto.setRemark(transDto.getMerId()+transDto.getTradeStatus());
		}					

		// Each "|"-separated segment becomes one character derived from its 1-based index, one
		// derived from its GBK byte length, and then the segment text. The items are joined in
		// order into PrintData.
		if (StringUtils.isNotEmpty(inputData.getTrans_PrintData())) {// 打印数据
			String strPrintInfo = "";
			if (StringUtils.isNotEmpty(inputData.getTrans_PrintData())) {
				String[] strInfo = inputData.getTrans_PrintData().split("\\|");
				for (int i = 0; i < strInfo.length; i++) {

					String strLetters = ByteTransform.intToHexPadded(strInfo[i]
							.getBytes("GBK").length, 2);
					String strLe = new String(ByteTransform.hexToBytes(
							strLetters.trim().getBytes(),
							strLetters.length() / 2));
					strLetters = ByteTransform.intToHexPadded(i + 1, 2);
					String strNo = strLetters.trim();
					String strPrint = new String(ByteTransform.hexToBytes(
							strNo.getBytes(), strLetters.length() / 2));
					strPrintInfo += strPrint.substring(0, 1) + strLe.substring(0, 1)
							+ strInfo[i];
				}
			}
			transDto.setPrintData(strPrintInfo);
		}
		// The text of a C3/C4 print request and its length, as the fixed-width tail at 127-131.
		if (StringUtils.isNotEmpty(inputData.getPrint_data_len())) {
			// A non-numeric length makes parseInt throw, which reaches onCreate's catch.
			transDto.setLangFlag(Integer.parseInt(inputData.getPrint_data_len().trim()));
		}
		if (StringUtils.isNotEmpty(inputData.getPrint_data())) {
			transDto.setLangCode(ByteTransform.fitLength(inputData.getPrint_data(), transDto.getLangFlag()));
		}
		// Refund "08" with an original card: POS version "0" keeps the expiry as given. Any other
		// version swaps its two halves, so "2512" becomes "1225".
		if ("08".equals(inputData.getTrans_type()) && StringUtils.isNotEmpty(inputData.getTrans_Orgcardno())) { // 原卡号
			transDto.setBatchNo(inputData.getTrans_Orgcardno());
			if(StringUtils.isNotEmpty(inputData.getTrans_Orgcardexp())){
				if("0".equals(transDto.getPosVersion())){
					transDto.setCardType(inputData.getTrans_Orgcardexp());
				}else{
					transDto.setCardType(inputData.getTrans_Orgcardexp().substring(2,4)+inputData.getTrans_Orgcardexp().substring(0,2));
				}
			}
		}
	}
	/**
	 * Parses the fixed-width request by position: type 0-2, amount 2-14, POS number 14-22,
	 * operator 22-30, ticket 30-50, reference 50-62, date 62-70, terminal 70-85, trace 85-91,
	 * installments 91-93, pay code 93-123, route code 123-127, print length 127-131, then the
	 * print text. A field is read only when the GBK length reaches its end, and all-zero or blank
	 * fields are skipped.
	 */
	public final void applyRawInput(String str) throws UnsupportedEncodingException {
		if ((str != null)
				&& (str.getBytes("GBK").length >= 2)) { // 交易类型
			if ("05".equals(str.substring(0, 2))) { // 消费
				transDto.setTransCode("05");
				transDto.setTransName("消费");
				transDto.setCardNoMask("1");
			} else if ("06".equals(str.substring(0, 2))) { // 余额查询
				transDto.setTransCode("10");
				transDto.setTransName("查余额");
			} else if ("07".equals(str.substring(0, 2))) { // 撤销
				transDto.setTransCode("04");
				transDto.setTransName("撤销");
				transDto.setCardNoMask("1");
			} else if ("08".equals(str.substring(0, 2))) { // 退货
				transDto.setTransCode("04");
				transDto.setTransName("退货");
				transDto.setCardNoMask("1");
			} else if ("09".equals(str.substring(0, 2))) { // 分期付款
				transDto.setTransCode("12");
				transDto.setTransName("分期");
				transDto.setCardNoMask("1");
			} else if ("20".equals(str.substring(0, 2))) { // 签到
				transDto.setTransCode("09");
				transDto.setTransName("签到");
			} else if ("21".equals(str.substring(0, 2))) { // 重打印
				transDto.setTransCode("13");
				transDto.setTransName("重打印");
				transDto.setCardNoMask("1");
			} else if ("52".equals(str.substring(0, 2))) { // 结算
				transDto.setTransCode("14");
				transDto.setTransName("结算");
				transDto.setCardNoMask("1");
			}else if ("27".equals(str.substring(0, 2))) { // 二维码消费
				// Unlike the JSON path, QR types keep the printnum copy count here.
				transDto.setTransCode("89");
				transDto.setMerchantId("1053");
				transDto.setTransName("二维码消费");
				transDto.setCardNoMask("1");
			}else if ("29".equals(str.substring(0, 2))) { // 二维码退款
				transDto.setTransCode("89");
				transDto.setMerchantId("1054");
				transDto.setTransName("二维码退货");
				transDto.setCardNoMask("1");
			}else if ("30".equals(str.substring(0, 2))) { // 二维码支付查询
				transDto.setTransCode("89");
				transDto.setMerchantId("2024");
				transDto.setTransName("二维码支付查询");
				transDto.setCardNoMask("1");
			}else if ("C1".equals(str.substring(0, 2))) { // 刷卡
				transDto.setTransCode("C1");
				transDto.setTransName("刷卡");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			} else if ("C2".equals(str.substring(0, 2))) { // 输密码
				transDto.setTransCode("C2");
				transDto.setTransName("输密");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			} else if ("C3".equals(str.substring(0, 2))) {
				transDto.setTransCode("C3");
				transDto.setTransName("打印");
				getWindow().getAttributes().alpha = 0f;
			}else if ("C4".equals(str.substring(0, 2))) {
				transDto.setTransCode("C4");
				transDto.setTransName("打印");
				getWindow().getAttributes().alpha = 0f;
			} else if ("C7".equals(str.substring(0, 2))) {
				transDto.setTransCode("C7");
				transDto.setTransName("扫描");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			} else if ("C9".equals(str.substring(0, 2))) {
				transDto.setTransCode("C9");
				transDto.setTransName("刷卡输密");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			} else if ("CA".equals(str.substring(0, 2))) {
				transDto.setTransCode("CA");
				transDto.setTransName("读M1卡");
				transDto.setFlagOk(false);
				getWindow().getAttributes().alpha = 0f;
			}
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 14)
				&& (!"000000000000".equals(str.substring(2, 14)))) { // 交易金额
			try {
				// "000000001234" parses to 1234 and is stored as "1234".
				transDto.setAmount(new BigDecimal(new BigDecimal(str.substring(2,
						14)).doubleValue()).toString());
			} catch (Exception e) {
				Toast.makeText(TransActivity.this, "交易金额转换失败："
						+ e.getMessage(), Toast.LENGTH_LONG).show();
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "交易金额转换失败："
						+ e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
				return;
			} 
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 22)) {
			transDto.setDeviceSerial(str.substring(14, 22).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 30)) {
			transDto.setCashier(str.substring(22, 30).trim());
		}
		transDto.setCardNo(DateUtil.getTradeTime());
		if ((str != null)
				&& (str.getBytes("GBK").length >= 50)) {
			transDto.setOrderId(str.substring(30, 50).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 62)
				&& (!"000000000000".equals(str.substring(50, 62)))) { // 系统参考号
			// Only the last 8 of the 12 reference characters are kept.
			transDto.setSignData(str.substring(54, 62).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 70)
				&& (!"00000000".equals(str.substring(62, 70)))) { // 交易日期
			transDto.setSignFlag(str.substring(62, 70).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 85)
				&& (!"000000000000000".equals(str.substring(70, 85)))) {
			// Only the last three terminal characters are kept, as in the JSON path.
			transDto.setCardAccount(str.substring(82, 85).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 91)
				&& (!"000000".equals(str.substring(85, 91)))) {
			transDto.setStanNo(str.substring(85, 91).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 93)
				&& (!"00".equals(str.substring(91, 93)))) {// 信用卡期数
			transDto.setInstallmentNum(str.substring(91, 93).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 123)
				&& (!"                              ".equals(str.substring(93, 123)))) { 
			transDto.setOperatorId(str.substring(93, 123)== null? "" : str.substring(93, 123).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 127)
				&& (!"    ".equals(str.substring(123, 127)))) { 
			transDto.setRouteCode(str.substring(123, 127)== null? "" : str.substring(123, 127).trim());
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= 131)
				&& (!"0000".equals(str.substring(127, 131)))) { 
			// "0012" gives 12, while "0000" leaves LangFlag unchanged.
			transDto.setLangFlag(str.substring(127, 131).trim()== null?0: Integer.parseInt(str.substring(127, 131).trim()));
		}
		if ((str != null)
				&& (str.getBytes("GBK").length >= transDto.getLangFlag()+131)) { 
			// The tail after offset 131 is fitted to the length given at 127-131.
			transDto.setLangCode(ByteTransform.fitLength(str.substring(131),transDto.getLangFlag()));
		}
		// Here I2 is added only when a route code was given. For amount "1234", pay code "987" and
		// no route code, the result is "A1=000000001234,I1=987,".
		if (("27".equals(str.substring(0, 2)) || 
				"29".equals(str.substring(0, 2)))
				&& (StringUtils.isNotEmpty(transDto.getAmount()))) {
			String phoneInfo = "A1="+ "000000000000".substring(transDto.getAmount().length()) + transDto.getAmount() + "," ;
			if (StringUtils.isNotEmpty(transDto.getOperatorId())) {
				phoneInfo += "I1="+ transDto.getOperatorId()+ ",";
			}
			if (StringUtils.isNotEmpty(transDto.getRouteCode())) {
				phoneInfo += "I2="+ transDto.getRouteCode()+ ",";
			}
			transDto.setPhoneNo(phoneInfo);
		}
		if ("30".equals(str.substring(0, 2))
				&&(StringUtils.isNotEmpty(transDto.getOperatorId()))) {
			String phoneInfo = "I1="+ transDto.getOperatorId()+ ",";
			transDto.setPhoneNo(phoneInfo);
		}
	}
	/**
	 * Handles C3/C4 print requests. The text in LangCode is sent in blocks, followed by an
	 * optional barcode. The reply is "00" with RESULT_OK, or the error with code 1.
	 */
	public final void printReceipt() {
		statusView = findViewById(R.id.transshowtextview);
		if (transDto.isFlagOk()) {
			statusView.setText("正在打印");
		}
		// C3 uses printType and C4 uses bill_printType. "1" writes to a PrinterStream, "2" to the
		// serial port, and any other value returns "00" without printing.
		if (("1".equals(transDto.getPrintType()) && "C3".equals(transDto.getTransCode()))||("1".equals(transDto.getChannelId()) && "C4".equals(transDto.getTransCode()))) {
			// 直接执行打印
			PrinterStream printerStream = null;
			try {
				printerStream = new PrinterStream();				
				byte[] buf=ByteTransform.toGbkBytes(transDto.getLangCode());
				int offset=0;//偏移量
				byte[] temp=null;//临时byte数组
				// Blocks are at most 800 bytes and end at the last newline within them. For
				// example, 2000 bytes with a newline at byte 780 produce a first block of 780
				// bytes. A block with no newline and the last block of 800 or fewer bytes are
				// sent whole.
				while(offset<buf.length){
					if((buf.length-offset)>800){
						// The scan runs back from byte 800 to 1 looking for a newline, and the
						// i==1 test stops it at the first byte of the block.
						for(int i=800;i>0;i--){
							if(buf[offset+i-1]=='\n' || i==1){
								// No newline in the block: it goes out whole.
								if(buf[offset+i-1]!='\n') i=800;
								temp=new byte[i];
								System.arraycopy(buf,offset,temp,0,i);
								offset=offset+i;
								break;
							}
						}
					}else{
						temp=new byte[buf.length-offset];
						System.arraycopy(buf,offset,temp,0,buf.length-offset);
						offset=buf.length;
					}
					printerStream.write(temp);
				}
				// The barcode follows as a fixed byte prefix, then its length as one byte, then
				// the text and four newlines.
				if(StringUtils.isNotEmpty(barCode)){
					final byte[] BARCODE_WIDTH0 = new byte[]{ 0x1D, 0x77, 0x02};
					final byte[] BARCODE_HEIGHT0 = new byte[]{ 0x1D, 0x68, (byte) 0x80};
					final byte[] HRI_CHARACTER = new byte[]{ 0x1D, 0x48, 0x32};
					byte[] bar0_code = ByteUtil.concat(ByteUtil.concat(BARCODE_WIDTH0, BARCODE_HEIGHT0), HRI_CHARACTER);
					  
					byte[] barcodeData=barCode.getBytes();
					byte[] bar0_message=ByteUtil.concat(ByteUtil.concat(ByteUtil.concat(bar0_code, new byte[] { 0x1D, 0x6B, 0x45,(byte)barcodeData.length }),
							barcodeData),"\n\n\n\n".getBytes());
				      
					printerStream.write(bar0_message);
				}
				
				// 反馈交易信息
				LogWriter.writeVposLog("Send TO MIS APP11", "00");
				// Success returns "00". Any exception returns "打印失败" plus its message with code 1,
				// and finally closes the stream.
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "00");
				retIntent.putExtras(retBundle);
				setResult(RESULT_OK, retIntent);
				finish();
			} catch (Exception e) {
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "打印失败" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
			}finally {
				if (printerStream != null)
					printerStream.close();
			}
		} else if (("2".equals(transDto.getPrintType()) && "C3".equals(transDto.getTransCode()))||("2".equals(transDto.getChannelId()) && "C4".equals(transDto.getTransCode()))) { // 串口打印
			SerialOperator serialOperator = null;
			try {
				serialOperator = new SerialOperator(
						"/dev/CSCREEN", 9600, 5);
				byte[] buf=ByteTransform.toGbkBytes(transDto.getLangCode());
				int offset=0;//偏移量
				byte[] temp=null;//临时byte数组
				// Same block splitting as the stream branch, with each block sent through
				// sendPrint.
				while(offset<buf.length){
					if((buf.length-offset)>800){
						for(int i=800;i>0;i--){
							if(buf[offset+i-1]=='\n' || i==1){
								// No newline in the block: it goes out whole.
								if(buf[offset+i-1]!='\n') i=800;
								temp=new byte[i];
								System.arraycopy(buf,offset,temp,0,i);
								offset=offset+i;
								break;
							}
						}
					}else{
						temp=new byte[buf.length-offset];
						System.arraycopy(buf,offset,temp,0,buf.length-offset);
						offset=buf.length;
					}
					serialOperator.sendPrint(temp);
				}
				if(StringUtils.isNotEmpty(barCode)){
					final byte[] BARCODE_WIDTH0 = new byte[]{ 0x1D, 0x77, 0x02};
					final byte[] BARCODE_HEIGHT0 = new byte[]{ 0x1D, 0x68, (byte) 0x80};
					final byte[] HRI_CHARACTER = new byte[]{ 0x1D, 0x48, 0x32};
					byte[] bar0_code = ByteUtil.concat(ByteUtil.concat(BARCODE_WIDTH0, BARCODE_HEIGHT0), HRI_CHARACTER);
					  
					byte[] barcodeData=barCode.getBytes();
					byte[] bar0_message=ByteUtil.concat(ByteUtil.concat(ByteUtil.concat(bar0_code, new byte[] { 0x1D, 0x6B, 0x45,(byte)barcodeData.length }),
							barcodeData),"\n\n\n\n".getBytes());
				      
					serialOperator.sendPrint(bar0_message);
				}
				// 反馈交易信息
				LogWriter.writeVposLog("Send TO MIS APP12", "00");
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "00");
				retIntent.putExtras(retBundle);
				setResult(RESULT_OK, retIntent);
				finish();
			} catch (Exception e) {
				Intent retIntent = new Intent();
				Bundle retBundle = new Bundle();
				retBundle.putString("out", "打印失败" + e.getMessage());
				retIntent.putExtras(retBundle);
				setResult(1, retIntent);
				finish();
			} finally {
				if (serialOperator != null)
					serialOperator.closeSerialPort();
			}
		} else {
			LogWriter.writeVposLog("Send TO MIS APP13", "00");
			Intent retIntent = new Intent();
			Bundle retBundle = new Bundle();
			retBundle.putString("out", "00");
			retIntent.putExtras(retBundle);
			setResult(RESULT_OK, retIntent);
			finish();
		}
	}

	/**
	 * Saves a successful fixed-width trade from the PosDevice result DTO, whose getters hold
	 * different fields than their names suggest. BatchNo gives the card number, PinInfo the
	 * reference, MobileNo the date and OrdersNo the time. Merchant and terminal stay blank, and
	 * the status is success.
	 */
	public void uploadTransaction(TransDTO resultDto) {
		LocalOrderStore localOrderStore = new LocalOrderStore(this);
		OrderRecord item = new OrderRecord();
		item.setTransType(transDto.getTransName());
		item.setCardNo(resultDto.getBatchNo().trim());
		item.setAmount(resultDto.getAmount()); 
		item.setTransRrn(resultDto.getPinInfo());
		item.setTransDate(resultDto.getMobileNo());
		item.setTransTime(resultDto.getOrdersNo());
		item.setOperNo(transDto.getCashier());
		item.setMerNo("");
		item.setTerNo("");
		item.setTransStatus(AppConfig.STATUS_SUCCESS);
		localOrderStore.insert(item);
	}

	/**
	 * Handles USB attach and detach events while registered. Detach disconnects only a printer
	 * connection. Attach connects on a new thread unless a connection already exists, then posts
	 * the result toast to the UI thread.
	 */
	public class UsbReceiver extends BroadcastReceiver {
		public UsbReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			LogWriter.writeVposLog("action", action);
			if (action
					.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				UsbDevice usbDevice = intent
						.getParcelableExtra("device");
				// Detach is handled only when the event carries a device and the shared connection
				// is a printer connection.
				if (usbDevice != null && AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
					AppSettings.getInstance().disconnect();
					Toast.makeText(TransActivity.this, "断开连接",
							Toast.LENGTH_LONG).show();
				}
			} else if (action
					.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
				if (AppSettings.getInstance().isConnected()) {
					return;
				}
				usbTask = new Runnable() {
					@Override
					public void run() {
						PrinterConnection connection = new PrinterConnection(
								TransActivity.this);
						// connect returns 0 on success.
						final String result = AppSettings.getInstance().connect(connection) == 0 ? "连接成功" : "连接失败";
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TransActivity.this, result,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				};
				new Thread(usbTask).start();
			}
		}
	}
	/**
	 * Disconnects any open connection first, so each job opens its own. The work runs on a new
	 * thread and ends by queuing message 0, whatever the print result.
	 */
	public final void printViaUsb(final List<String> printLines) { 
		if (usbManager.isConnected()) {
			usbManager.disconnect();
		}
		usbTask = new Runnable() {
			@Override
			public void run() {
				// The receiver is registered only once, from this worker thread, on appContext.
				if (usbReceiver == null) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
					filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
					usbReceiver = new UsbReceiver();
					appContext.registerReceiver(usbReceiver, filter);
				}
				PrinterConnection connection = new PrinterConnection(TransActivity.this);
				// connect returns 0 on success. A failure shows a toast and replies.
				if (usbManager.connect(connection) == 0) {
					usbManager.setMode(0);
					int printResult = 1;
					try {
						// printResult keeps only the result of the last line, so with 3 lines
						// where only the last returns 0, success is reported.
						for (int i = 0; i < printLines.size(); i++) {
							printResult = usbManager.printText(
									printLines.get(i), "GBK", true);
							usbManager.feedLines(0x42, 0);
						}
						if (printResult == 0) {
							// printResultHandler shows the result toast on the UI thread.
							printResultHandler.sendEmptyMessage(0);
						} else {
							printResultHandler.sendEmptyMessage(1);
						}
						usbManager.disconnect();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						printResultHandler.sendEmptyMessage(1);
					}
				} else {
					printResultHandler.sendEmptyMessage(1);
				}
				// 反馈交易信息
				workHandler.obtainMessage(0).sendToTarget();
			}
		};
		new Thread(usbTask).start();
	}
	/**
	 * Prints through the shared device API. The model is chosen from the reported device type
	 * before printing, then it feeds and cuts once at the end. The caller replies.
	 */
	public final void printViaPrinter(List<String> printLines,MIS_OUT_DATA retData) { // 直接执行打印
		try {
			// Without the device API it shows a toast and returns, and the caller in message 1113
			// replies regardless.
			if (ApiHolder.api == null) {
				Toast.makeText(appContext, "hisenseapi == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			printer = ApiHolder.api.getPrinter();
			String strDevType = printer.queryDeviceType(
					115200, 500);// 获取打印机当前型号
			if (strDevType != null) {
				int type = 0;
				// A reply containing the first model marker selects model 0, one containing the
				// second selects 1, and any other reply selects 0. A null reply skips both the
				// serial and model settings.
				if (strDevType.contains("PT58KM")) {// PT58KM
					type = 0;
				} else if (strDevType.contains("POS802")) {// POS802三寸
					type = 1;
				} else {// POS802二寸
					type = 0;
				}
				// 设定专用口已连接打印机波特率的最佳值
				printer.setSerialConfig(115200, true);
				// 设定当前连接打印机型号
				printer.setModel(type);
			}
			if (printer == null) {
				Toast.makeText(appContext, "printer == null ", Toast.LENGTH_SHORT).show();
				return;
			}
			// Each line is printed, fed and line-fed, and one final feed and cut finish the
			// receipt.
			for (int i = 0; i < printLines.size(); i++) {
				printer.printText(printLines.get(i), 0, 0);
				printer.feed(2, 0);
				printer.lineFeed();
			}
			printer.feed(2, 0);
			printer.cutPaper();
		} catch (Exception e) {
			// Errors only show a toast, and the caller still replies.
			e.printStackTrace();
			Toast.makeText(TransActivity.this, "打印错误"+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores a JSON reply as a local order record; the parameter is the reply, even though it
	 * shares its name with the request field. A QR query is stored under the QR purchase name. QR
	 * purchases are inserted only when existsPayment reports no matching record.
	 */
	public void saveTransaction(MIS_OUT_DATA inputData) {
		LocalOrderStore localOrderStore = new LocalOrderStore(this);
		OrderRecord item = new OrderRecord();
		if("89".equals(transDto.getTransCode())&&"二维码支付查询".equals(transDto.getTransName())){
			item.setTransType("二维码消费");
		}else{
			item.setTransType(transDto.getTransName());
		}
		item.setCardNo(inputData.getTrans_cardno());
		item.setAmount(inputData.getTrans_amount()); 
		item.setTransRrn(inputData.getTrans_referno());
		item.setTransDate(inputData.getTrans_date());
		item.setTransTime(inputData.getTrans_time());
		item.setOperNo(transDto.getCashier()); 
		item.setBankOrderNo(inputData.getTrans_bankno());
		item.setRealAmount(inputData.getTrans_settleamount());
		item.setTransChannel(inputData.getTrans_channle());
		item.setMerNo(inputData.getTrans_merchno());
		item.setTerNo(inputData.getTrans_termno());
		item.setIsApi(0);
		if ("00".equals(inputData.getRspcode())) {
			item.setTransStatus(AppConfig.STATUS_SUCCESS);
		} else {
			item.setTransStatus(AppConfig.STATUS_FAILURE);
		}
		if("二维码消费".equals(item.getTransType())){
			if(!localOrderStore.existsPayment(item)){
				localOrderStore.insert(item);
			}
		}else{
			localOrderStore.insert(item);
		}
	}
	/**
	 * Receives the print service bound in bindPrinterService. aidlService is null until the
	 * service connects and again after it disconnects.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			aidlService = IPrintService.PrintServiceStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Toast.makeText(TransActivity.this, "service disconnected", Toast.LENGTH_LONG)
					.show();
			aidlService = null;
		}
	};
	/**
	 * Binds with BIND_AUTO_CREATE, and the connection arrives later in serviceConnection.
	 */
	public final void bindPrinterService() {
		PrintServiceBinder.bindPrintService(this, new Intent(),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan does nothing and leaves the activity open.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			if (requestCode == 1) {
				final String param2 = "A1="
						+ "000000000000".substring(transDto.getAmount().length())
						+ transDto.getAmount() + ",I1="
						+ scanResult + ","; 
				transDto.setTransCode("89");
				transDto.setTransName("二维码消费");
				transDto.setMerchantId("1053");
				if (!"000000000000".equals("000000000000".substring(transDto.getAmount().length())
						+ transDto.getAmount())) {
					transDto.setPhoneNo(param2);
				}
				uiHandler.obtainMessage(1).sendToTarget();
			}else if (requestCode == 2) {
				// Refunds from the scanner always send I2 as "0000", for example
				// "A1=000000001234,I1=987,I2=0000,".
				final String param2 = "A1="
						+ "000000000000".substring(transDto.getAmount().length())
						+ transDto.getAmount() + ",I1="
						+ scanResult + ",I2="
						+ "0000" + ","; 
				transDto.setTransCode("89");
				transDto.setTransName("二维码退货");
				transDto.setMerchantId("1054");
				if (!"000000000000".equals("000000000000".substring(transDto.getAmount().length())
						+ transDto.getAmount())) {
					transDto.setPhoneNo(param2);
				}
				uiHandler.obtainMessage(1).sendToTarget();
			}
			// The scanned text is also shown as a toast.
			Toast.makeText(TransActivity.this, scanResult, Toast.LENGTH_LONG).show();
		}
	} 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}

	/**
	 * Second step after input is ready. 1 connects to the device, or, when cannedReply is set,
	 * returns a canned reply. 2 prints a C3/C4 request. There is no break after case 2, but it is
	 * the last case.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (cannedReply) {
					finishWithOutput(inputData);
				} else {
					connectDevice();
				}
				break;
			case 2:
				printReceipt();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed, so touches on the activity have no default effect.
		return true;
	}

	/**
	 * Releases the device, the shared USB printer connection and the USB receiver. Each one is
	 * released only if it is present.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		if (posDevice != null) {
			posDevice.disconnect();
		}

		// 释放打印机端口
		if (usbManager != null) {
			usbManager.disconnect();
			usbManager = null;
			LogWriter.writeVposLog("资源已经关闭", "");
		}
		if (usbReceiver != null) {
			appContext.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	/**
	 * Back asks for confirmation; the key is consumed, so only the answer ends the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * "是" cancels the device, if there is one, and returns "用户取消！" with code 1. "否" only closes
	 * the dialog.
	 */
	public final void confirmExit() {
		new AlertDialog.Builder(this).setMessage("确定退出?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (posDevice != null) {
							posDevice.cancel();
						}
						Intent retIntent = new Intent();
						Bundle retBundle = new Bundle();
						retBundle.putString("out", "用户取消！");
						retIntent.putExtras(retBundle);
						setResult(1, retIntent);
						finish();
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * Shows the USB print result posted by printViaUsb: 0 means success and 1 failure.
	 */
	public Handler printResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(TransActivity.this, "连接/打印成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(TransActivity.this, "连接/打印失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
