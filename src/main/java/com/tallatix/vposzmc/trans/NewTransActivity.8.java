package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialOperator;
import com.google.gson.Gson;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.util.TransDTO;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import unnamed.AppSettings;
import unnamed.MerchantConfig;
import unnamed.ByteUtil;
import unnamed.LocalOrderStore;
import unnamed.OrderRecord;
import unnamed.MisDataParser;
import unnamed.ReceiptBuilder;
import unnamed.ThermalPrinter;
import unnamed.LogWriter;
import unnamed.PathConfig;
import unnamed.AppConfig;
import unnamed.StringUtils;
import unnamed.InputDialog;
import unnamed.DateUtil;

@SuppressWarnings("deprecation")
public class NewTransActivity extends Activity {

	public TransDTO transDto = new TransDTO();
	public List<String> printData = new ArrayList<>();
	
	public List<String> printData2 = null;
	public PayQueryThread secondThread;
	public static MerchantConfig merchantConfig;
	public Context applicationContext;
	public Context appContext;
	public boolean isPrinting = false;
	public int elapsedSeconds = 0;
	public String terminalId = "";
	public String terminalRsp = "";
	public String pos_id = "";
	public String bankReserved = "";
	public String merchantId = "";
	public String callbackUrl1 = "";
	public String callbackUrl2 = "";
	public String callbackUrl3 = "";
	public String refundQueryUrl = "";
	public int remainingSeconds;
	public int pendingCount;
	public TextView transInfoView;
    public TextView statusTextView;
	public InputDialog inputDialog;
	public AppSettings appSettings = AppSettings.getInstance();
	public MIS_IN_DATA misInput;
	public String orderId;
	public int payTimeout = 0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Run the transaction body only when the "BOOLEAN_KEY" flag in the "SP" preferences is
		// true. It is reset to false straight away, so each set of the flag allows one pass, and
		// any later launch falls to the else branch and returns an empty error result.
		setFinishOnTouchOutside(false);
		applicationContext = this;
		SharedPreferences prefs = getSharedPreferences("SP", 0);
        boolean isFirstRun = prefs.getBoolean("BOOLEAN_KEY", false);
		terminalId = LogWriter.readPrivateKey();
		terminalRsp = LogWriter.readAesText();
		pos_id = getSerialNumber();
		if (isFirstRun) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("BOOLEAN_KEY", false);
			editor.commit();
			appContext = this;
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			transDto.setAssetManager(getAssets());
			// Every setting below falls back to a fixed default when its key is missing or blank.
			// A failure in any parse ends the activity with result code 1, and the "out" extra
			// holds the message.
			String configPath = PathConfig.keyDir + "option.properties";
			Properties props = new Properties();
			try {
				props = loadProperties(this, configPath);
				transDto.setHostIp(StringUtils.isNotBlank(props.getProperty("zjip")) ?
						props.getProperty("zjip").trim() : "1.1.1.1");
				// A non-numeric "zjtimeout" makes Integer.parseInt throw, and the activity
				// finishes before any UI is shown. This value later seeds pendingCount for the pay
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
					transDto.setBankCode(StringUtils.isNotBlank(props.getProperty("mername")) ? props.getProperty("mername").trim() : "test");
					transDto.setTradeMsg(StringUtils.isNotBlank(props.getProperty("merid")) ? props.getProperty("merid").trim() : "123456789");
					transDto.setOperatorName(StringUtils.isNotBlank(props.getProperty("merkey")) ? props.getProperty("merkey").trim() : "000000000000000");
					transDto.setTradeStatus(StringUtils.isNotBlank(props.getProperty("terid")) ? props.getProperty("terid").trim() : "66666666");
					transDto.setPayTime(StringUtils.isNotBlank(props.getProperty("bill_printType")) ? props.getProperty("bill_printType").trim() : "0");
					"0".equals(props.getProperty("isAPI"));
					
					
					try {
						// Only the exact string "0" gives false. A missing key also gives true,
						// because "0".equals(null) is false.
						transDto.setSuccess("0".equals(props.getProperty("isdiffter")) ? false : true);
					} catch(Exception e) {
						Toast.makeText(this, "是否跨终端退货："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "是否跨终端退货："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					try {
						transDto.setNeedConfirm("0".equals(props.getProperty("isrsaset")) ? false : true);
					} catch(Exception e) {
						Toast.makeText(this, "加密方式："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "加密方式："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					try {
						// Defaults to 2. Text that is not an integer aborts the launch through the
						// catch below.
						transDto.setPageNumber(Integer.parseInt(StringUtils.isNotBlank(props.getProperty("codeprintnum")) ? 
								props.getProperty("codeprintnum").trim() : "2"));
					} catch(Exception e) {
						Toast.makeText(this, "二维码交易打印联数设置错误："+e.getMessage(), Toast.LENGTH_LONG).show();
						Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "二维码交易打印联数设置错误："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
						finish();
						return;
					}
					transDto.setPinKey(StringUtils.isNotBlank(props.getProperty("cutpaperhex")) ? props.getProperty("cutpaperhex").trim() : "");
					transDto.clearPayload(StringUtils.isNotBlank(props.getProperty("updateip")) ? props.getProperty("updateip").trim() : "1.1.1.1");
					transDto.clearRemark(StringUtils.isNotBlank(props.getProperty("updateport")) ? props.getProperty("updateport").trim() : "1200");
					transDto.setTransAmount(StringUtils.isNotBlank(props.getProperty("savedate")) ? props.getProperty("savedate").trim() : "365");
					callbackUrl1 = StringUtils.isNotBlank(props.getProperty("bsurl")) ? props.getProperty("bsurl").trim() : "";
					callbackUrl2 = StringUtils.isNotBlank(props.getProperty("zsurl")) ? props.getProperty("zsurl").trim() : "";
					callbackUrl3 = StringUtils.isNotBlank(props.getProperty("cxurl")) ? props.getProperty("cxurl").trim() : "";
					merchantId = StringUtils.isNotBlank(props.getProperty("tkurl")) ? props.getProperty("tkurl").trim() : "";
					refundQueryUrl = StringUtils.isNotBlank(props.getProperty("tkcxurl")) ? props.getProperty("tkcxurl").trim() : "";
					// Each endpoint is the AppConfig base URL plus the configured path. An empty
					// path leaves just the base URL.
					transDto.setReserveField(new unnamed.AppConfig().baseUrl+callbackUrl2);
					transDto.setReserveField2(new unnamed.AppConfig().baseUrl+callbackUrl1);
					transDto.setReserveField3(new unnamed.AppConfig().baseUrl+callbackUrl3);
					transDto.setReserveField4(new unnamed.AppConfig().baseUrl+merchantId);
					transDto.clearNotes(new unnamed.AppConfig().baseUrl+refundQueryUrl);
					bankReserved = StringUtils.isNotBlank(props.getProperty("merappid")) ? props.getProperty("merappid").trim() : "";
					// This parse has no inner catch, so a bad "pay_expire" is reported by the
					// outer "读取系统参数失败" handler.
					transDto.setFlagIndex(Integer.parseInt(StringUtils.isNotBlank(props.getProperty("pay_expire")) ? props.getProperty("pay_expire").trim() : "120"));
					try {
						transDto.clearHold("0".equals(props.getProperty("isshowwindow")) ? false : true);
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
			setContentView(R.layout.activity_new_trans);
			Display display = this.getWindowManager().getDefaultDisplay();  
			android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			// For a 1280x800 display this gives 512 by 480.
			lp.width = (int)(display.getWidth()*0.4);
			lp.height = (int)(display.getHeight()*0.6);
			lp.alpha = 0.8f; 
			
			statusTextView = (TextView) findViewById(R.id.status_text);
			transInfoView = (TextView) findViewById(R.id.trans_info);
			TextView footerView = (TextView) findViewById(R.id.footer_text);

			try {
				transInfoView.setText("Copyright @ 2019 示例支付 Version "+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String strTran = getIntent().getStringExtra("in");
			String receivedText = "获取的str=" + strTran;
			
			transDto.setCardNoMask("0");

			// The "savedate" value (default 365) is parsed as a day offset for the store.
			// Non-numeric text throws here, outside any local catch.
			if (StringUtils.isNotBlank(transDto.getTransAmount())) {
				String fileName = "" + Integer.parseInt(transDto.getTransAmount());
				String timestamp = unnamed.DateUtil.getDateFromOffset(Integer.parseInt(transDto.getTransAmount()));
				LocalOrderStore store = new LocalOrderStore(this);
				store.saveOrder(timestamp);
			}

			// The input must start with "{" to be treated as MIS JSON. A null or empty extra
			// throws on substring and lands in the catch below, which returns result 1.
			misInput = new MIS_IN_DATA();
			try {
				// 判断数据是用“{”号开头
				if ("{".equals(strTran.substring(0, 1))) {
					misInput = MisDataParser.parse(strTran);
					MIS_IN_DATA originalInput = misInput;
					transDto.setRouteInfo(originalInput.getMis_operno());
					transDto.setExtraInfo(misInput.getMis_posno());
					transDto.setSettleStatus(misInput.getMis_ticketno());
					if (StringUtils.isNotBlank(misInput.getTrans_PrintData())) {
						transDto.setOrderId(misInput.getTrans_PrintData());
					}
					// A missing order number is built from pos_id, characters 2 to 7 of the
					// current date string, and 6 random characters.
					if (!StringUtils.isNotBlank(misInput.getQRTrans_OrderNo())) {
						misInput.setQRTrans_OrderNo(pos_id + unnamed.DateUtil.getCurrentDate().substring(2, 8)
								+ generateRandomString(6));
					}
					
					misInput.getQRTrans_OrderNo();
					
					// Types 27, 29 and 30 need a QR or order code. When the request gives one that
					// is not purely numeric, the work starts at once. Otherwise the input dialog
					// collects it first.
					if ("27".equals(misInput.getTrans_type()) || "29".equals(misInput.getTrans_type()) || "30".equals(misInput.getTrans_type())) {
						
						if (StringUtils.isNotBlank(misInput.getQRTrans_QrNo()) && !StringUtils.isNumeric(misInput.getQRTrans_QrNo())) {
							
							if ("27".equals(misInput.getTrans_type())) {
								new Thread(payRunnable).start();
								// pendingCount must be set before the poll task runs. A delay of 0
								// still queues the task on the handler rather than running it
								// inline.
								pendingCount = transDto.getTermState();
								resultHandler.postDelayed(statusPollTask, 0);
							} else if ("29".equals(misInput.getTrans_type())) {
								if (!transDto.isSuccess()) {
									LocalOrderStore store = new LocalOrderStore(appContext);
									// Local lookups key on the last 15 characters of the code. A
									// code shorter than 15 throws StringIndexOutOfBoundsException,
									// which the outer catch turns into an error result.
									boolean hasRecord = store.hasRecord(misInput.getQRTrans_QrNo().substring(misInput.getQRTrans_QrNo().length()-15, misInput.getQRTrans_QrNo().length()));
									if (hasRecord) {
										new Thread(queryTask).start();
									} else {
										Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "本地记录无此交易！");resultIntent.putExtras(b);setResult(1, resultIntent);
										finish();
									}
								} else {
									new Thread(queryTask).start();
								}
							} else if ("30".equals(misInput.getTrans_type())) {
								new Thread(queryRunnable).start();
							}
						} else {
							if ("27".equals(misInput.getTrans_type())) {
								inputDialog = new InputDialog(applicationContext, "05", "");
							} else if ("29".equals(misInput.getTrans_type())) {
								inputDialog = new InputDialog(applicationContext, "07", "");
							} else if ("30".equals(misInput.getTrans_type())) {
								inputDialog = new InputDialog(applicationContext, "94", "");
							}
							
							elapsedSeconds = 0;
							// The focus listener and the click listener repeat the same cancel and
							// submit logic, so a change to one must be copied to the other.
							View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									switch (v.getId()) {
									case R.id.btn1:// 取消
										inputDialog.dismiss();
										Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "用户取消！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
										finish();
										break;
									case R.id.btn2:// 提交
										try {
											String val = ((EditText) inputDialog.findViewById(R.id.codeEdit)).getText().toString();
											// A blank entry sets an error result and calls
											// finish(). The dismiss and dispatch below still run
											// on the unchanged code, because finish() does not
											// return.
											if (StringUtils.isNotBlank(val)) {
												misInput.setQRTrans_QrNo(val);
											} else {
												Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "订单号或支付码为空！");resultIntent.putExtras(b);setResult(1, resultIntent);
												finish();
											}
											inputDialog.dismiss();
											
											if ("27".equals(misInput.getTrans_type())) {
												
												new Thread(payRunnable).start();
												pendingCount = transDto.getTermState();
												resultHandler.postDelayed(statusPollTask, 0);
											} else if ("29".equals(misInput.getTrans_type())) {
												if (!transDto.isSuccess()) {
													LocalOrderStore store = new LocalOrderStore(getHostContext(NewTransActivity.this));
													// Here a code shorter than 15 characters only prints
													// a stack trace, since the surrounding catch
													// swallows it, and the activity stays open.
													boolean hasRecord = store.hasRecord(misInput.getQRTrans_QrNo().substring(misInput.getQRTrans_QrNo().length()-15, misInput.getQRTrans_QrNo().length()));
													if (hasRecord) {										
														new Thread(queryTask).start();
													} else {
														Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "本地记录无此交易！");resultIntent.putExtras(b);setResult(1, resultIntent);
														finish();
													}
												} else {
													new Thread(queryTask).start();
												}
											} else if ("30".equals(misInput.getTrans_type())) {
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
									case R.id.btn1:// 取消
										inputDialog.dismiss();
										Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "用户取消！");resultIntent.putExtras(b);setResult(1, resultIntent);
										finish();
										break;
									case R.id.btn2:// 提交
										try {
											String val = ((EditText) inputDialog.findViewById(R.id.codeEdit)).getText().toString();
											if (StringUtils.isNotBlank(val)) {
												misInput.setQRTrans_QrNo(val);
											} else {
												Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "订单号或支付码为空！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
												finish();
											}
											inputDialog.dismiss();
											
											if ("27".equals(misInput.getTrans_type())) {
												
												new Thread(payRunnable).start();
												pendingCount = transDto.getTermState();
												resultHandler.postDelayed(statusPollTask, 0);
											} else if ("29".equals(misInput.getTrans_type())) {
												if (!transDto.isSuccess()) {
													LocalOrderStore store = new LocalOrderStore(getHostContext(NewTransActivity.this));
													boolean hasRecord = store.hasRecord(misInput.getQRTrans_QrNo().substring(misInput.getQRTrans_QrNo().length()-15, misInput.getQRTrans_QrNo().length()));
													if (hasRecord) {										
														new Thread(queryTask).start();
													} else {
														Intent resultIntent1 = new Intent();Bundle b1 = new Bundle();b1.putString("out", "本地记录无此交易！");resultIntent1.putExtras(b1);setResult(1, resultIntent1);
														finish();
													}
												} else {
													new Thread(queryTask).start();
												}
											} else if ("30".equals(misInput.getTrans_type())) {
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

							inputDialog.setListeners(clickListener, focusChangeListener);
							inputDialog.show();
							// The input method flag is cleared so the soft keyboard can show for
							// the code field.
							inputDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							inputDialog.setCanceledOnTouchOutside(false);
						}

					} else if ("28".equals(misInput.getTrans_type())) {
						new Thread(usbRunnable).start();

					} else if ("21".equals(misInput.getTrans_type())) {// 如果是“重打印”交易


						LocalOrderStore store = new LocalOrderStore(this);
						transDto.setTerminalNo("13");

						MIS_OUT_DATA misOutputData = new MIS_OUT_DATA();
						OrderRecord orderInfo = null;
						if (StringUtils.isNotBlank(misInput.getQRTrans_QrNo()) && !StringUtils.isNumeric(misInput.getQRTrans_QrNo())) {
							orderInfo = store.findOrder(misInput.getQRTrans_QrNo().substring(misInput.getQRTrans_QrNo().length()-15, misInput.getQRTrans_QrNo().length()), unnamed.DateUtil.getCurrentDate());
						} else {
							orderInfo = store.findLatestOrder(unnamed.DateUtil.getCurrentDate());
						}
						
						List<String> printContent = new ArrayList();

						if (orderInfo != null) {


							misOutputData.setTrans_orderno(orderInfo.getOrderNo());
							misOutputData.setTrans_amount(orderInfo.getAmount());
							misOutputData.setTrans_cardno(orderInfo.getCardNo());
							if (StringUtils.isNotBlank(orderInfo.getBankNo()))
								misOutputData.setTrans_bankno(orderInfo.getBankNo().trim().substring(orderInfo.getBankNo().trim().length()-15, orderInfo.getBankNo().trim().length()));
							misOutputData.setTrans_channle(orderInfo.getChannel());
							misOutputData.setTrans_date(orderInfo.getDate());
							misOutputData.setTrans_time(orderInfo.getTime());
							misOutputData.setTrans_discountamount(orderInfo.getDiscountAmount());
							misOutputData.setTrans_settleamount(orderInfo.getSettleAmount());

							misInput.setTrxname(orderInfo.getTrxName());

							transDto.setTransType(orderInfo.getTransType());
							transDto.setRouteInfo(orderInfo.getRouteInfo());
							transDto.setSettleStatus(orderInfo.getSettleStatus());
							transDto.setOrderId(orderInfo.getOrderId());
							
							try {
								printContent = new ReceiptBuilder().buildReceipts(transDto, misOutputData, misInput.getTrxname());
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
								Toast.makeText(appContext, "重印转换打印数据异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							}
							// printContent.get(0) throws if the builder returned an empty list or
							// failed the encoding, and the outer catch then reports an error.
							String print_text = printContent.size()+printContent.get(0);
							
							// The "bill_printType" setting chooses the output path: "5" prints
							// directly, "6" puts the text into the output data, "4" writes it to a
							// file, "1" uses the thermal printer and "2" uses the serial port.
							if ("5".equals(transDto.getPayTime())) {
								printReceipts(printContent, misOutputData);
							} else if ("6".equals(transDto.getPayTime())) {
								fillOutData(printContent, misOutputData);
							} else if ("4".equals(transDto.getPayTime())) {
								String printText = "";
								for (int i = 0; i < printContent.size(); i++) {
									printText += printContent.get(i);
								}
								LogWriter.writeToPrintText(printText);
							} else if("1".equals(transDto.getPayTime())){
								
								// The thermal path relies on GBK for text-to-byte conversion.
								System.setProperty("file.encoding", "GBK");
								
								ThermalPrinter operation = new ThermalPrinter(this);
								byte orgData[] = { 0x00, 0x00 };
								
								operation.open();
								
								for (int i = 0; i < printContent.size(); i++) {
									orgData = ByteUtil.concat(orgData,
											ByteUtil.toBytes(printContent.get(i), 0,0,0));
								}
								// The buffer starts with its own two zero bytes, so after this it
								// begins with four. Two zero bytes, a newline and the cut command
								// follow the content.
								orgData = ByteUtil.concat(new byte[] { 0x00, 0x00 },
										orgData);
								orgData = ByteUtil.concat(orgData,
										new byte[] { 0x00, 0x00 });
								orgData = ByteUtil.concat(orgData,
										ByteUtil.toBytes(new StringBuilder()
												.append("\n").toString(), 0,0,0));
								orgData = ByteUtil.concat(
										orgData, ByteUtil.toBytes(
												new StringBuilder().toString(), 0,0,
												0));
								orgData = ByteUtil.concat(orgData,
										ByteUtil.getCutCommand());

								operation.write(orgData);
								
								operation.close();
							} 
							
							
							if ("2".equals(transDto.getPayTime())) {
								SerialOperator serialOperator = null;
								try {
									// 初始化串口通信参数
									serialOperator = new SerialOperator(transDto.getSettleAmount(), 9600, 5);
									
									for (int r = 0; r < printContent.size(); r++) {

										// 第一次循环不延迟，后面每次都延迟
										if (r > 0) {
											Thread.sleep(6000L);
										}
										
										serialOperator.sendPrint(printContent.get(r).getBytes("GBK"));
										
									}
									
								} catch (Exception e) {
									Toast.makeText(this, "打印失败，请尝试重打："+e.getMessage(), Toast.LENGTH_LONG).show();
								} finally {
									// 关闭打印通道
									if (serialOperator != null) {
										// The port is closed even when sending fails, so the next
										// job can open it.
										serialOperator.closeSerialPort();
									}
								}
							}
							
							// 消息传递（传递给本地APP）
							misOutputData.setRspcode("00");
							misOutputData.setRspcode_txt("重打印成功");

							Intent intent = new Intent();
							String str = new Gson().toJson(misOutputData);
							intent.putExtra("out", str);
							LogWriter.writeVposLog("Send TO MIS APP1", str);
							// Result code -1 is Activity.RESULT_OK, and the "out" extra carries
							// the JSON of the output data. Errors use code 1 with a plain message.
							setResult(-1, intent);
							finish();
						} else {
							Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "未找到该笔订单数据！");resultIntent.putExtras(b);setResult(1, resultIntent);
							finish();
						}
					} else if ("D1".equals(misInput.getTrans_type())) {// 如果是“打印测试”交易
						
						printData2 = new ArrayList();
						printData2.add("你好\n"
								+ "test"+"\n"
								+ "1234567890\n");
						MIS_OUT_DATA misOutputData = new MIS_OUT_DATA();
						misOutputData.setTrans_bankno("1234567890");
						// This reads printData, not printData2. It throws if printData is empty,
						// and the catch then ends with an error result.
						String print_text = printData.size()+printData.get(0);
						
						if ("5".equals(transDto.getPayTime())) {
							printReceipts(printData2, misOutputData);
						} else if ("6".equals(transDto.getPayTime())) {
							fillOutData(printData2, misOutputData);
						}
					
						misOutputData.setRspcode("00");
						misOutputData.setRspcode_txt("打印成功");

						Intent intent = new Intent();
						String str = new Gson().toJson(misOutputData);
						intent.putExtra("out", str);
						LogWriter.writeVposLog("Send TO MIS APP2", str);
						setResult(-1, intent);
						finish();
					}
					// Records the input format of the last request: "1" for JSON, "0" otherwise.
					prefs.edit().putString("DATA_FORMAT", "1").commit();
				} else {
					prefs.edit().putString("DATA_FORMAT", "0").commit();
				}
				statusTextView.setText(transDto.getTerminalExt());
			} catch (Exception e) {
				e.printStackTrace();
				LogWriter.writeVposLog("RECEIVE FROM MIS APP NewTransActivity",
						"处理MIS数据出错：" + e.getMessage());

				Intent resultIntent = new Intent();Bundle b = new Bundle();b.putString("out", "处理MIS数据出错："+e.getMessage());resultIntent.putExtras(b);setResult(1, resultIntent);
				finish();
				return;
			}
			"4".equals(transDto.getPayTime());
			LogWriter.writeVposLog("Receive FROM MIS APP NewTransActivity", strTran);
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle1 = new Bundle();
			bundle1.putString("out", "");
			resultIntent.putExtras(bundle1);
			setResult(1, resultIntent);
			finish();
		}
	}
}
