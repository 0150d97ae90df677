package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialOperator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallatix.vposzmc.util.TransDTO;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import unnamed.AppSettings;
import unnamed.ByteUtil;
import unnamed.ConnectionManager;
import unnamed.DateUtil;
import unnamed.InputDialog;
import unnamed.LogWriter;
import unnamed.MerchantConfig;
import unnamed.QueryCallback;
import unnamed.ReceiptBuilder;
import unnamed.ThermalPrinter;
import unnamed.TransState;

public class NewTransActivity extends Activity
{
	public static MerchantConfig merchantConfig;

	public static Runnable printTask;

	public TransController transController;

	// 二维码连接参数
	public ConnectionManager connectionManager;
	public ConnectionManager.ConnectionListener connectionListener;

	public Context context;
	public TextView titleView;
	public TextView messageView;
	public InputDialog inputDialog;
	public Context appContext;

	// MIS APP 传入输入的数据类
	public MIS_IN_DATA inData;

	public String tradeType;
	public int queryCount;

	public TransDTO transDto = new TransDTO();

	// 小票指令
	public List<String> printLines = new ArrayList<String>();

	public boolean busy = false;

	public int pollCount = 0;

	public String statusText2 = "";
	public String batchNo = "";
	public String amountText2 = "";
	public String dateText = "";
	public int payExpire = 0;

	// 系统设置缓存
	public AppSettings appSettings = AppSettings.getInstance();

	public boolean finished = false;
	public boolean interrupted = false;

	public Handler mainHandler = new Handler();

	/**
	 * A message with what == 1 calls isBusy for this activity; other codes are ignored.
	 */
	public Handler closeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				isBusy(NewTransActivity.this);
			}
		}
	};

	/**
	 * Handles every outcome of the pay, refund, query and print flows, dispatched on msg.what.
	 * Most branches end the activity with RESULT_OK and put the MIS_OUT_DATA as Gson JSON under
	 * the "out" extra. Branches that read "rspdata" only act when that text parses as JSON; on a
	 * JSONException they print the trace and leave the activity open.
	 */
	public Handler resultHandler = new Handler(new Handler.Callback()
	{
		// 处理支付、退款、查询及打印流程的结果消息
		@Override
		public boolean handleMessage(Message msg) {

			String today = DateUtil.today();

			switch (msg.what) {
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
						// bscode and codequery failures carry return_msg from the reply. Otherwise
						// an Exception in msg.obj supplies the text.
						if(bundle.getString("jylx").equals("bscode"))
						{
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(String.valueOf(json.get("return_msg")));
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());

							// 交易数据直接存储到数据库
							try
							{
								printRecord(misOutData, TransState.FAILED);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常4" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							outData = new Gson().toJson(misOutData);
							data.putExtra("out", outData);
						}else if(bundle.getString("jylx").equals("codequery"))
						{
							// Only close the listener when the QR dialog path of case 18 has set
							// the finished flag.
							if(isFinished(NewTransActivity.this))
								getConnectionListener(NewTransActivity.this).close();
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(String.valueOf(json.get("return_msg")));
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());

							// 交易数据直接存储到数据库
							try
							{
								printRecord(misOutData, TransState.FAILED);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常5" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							outData = new Gson().toJson(misOutData);
							data.putExtra("out", outData);
						}else if(msg.obj instanceof Exception)
						{
							Exception err = (Exception) msg.obj;
							misOutData = new MIS_OUT_DATA();
							misOutData.setRspcode("-1");
							misOutData.setRspcode_txt(err.getMessage());
							misOutData.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
							// 交易数据直接存储到数据库
							try
							{
								printRecord(misOutData, TransState.FAILED);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常6" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}
							outData = new Gson().toJson(misOutData);

							data.putExtra("out", outData);
						}
						LogWriter.writeVposLog("Send TO MIS APP6", outData);

						setResult(RESULT_OK, data);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case 0:
				{
					MIS_OUT_DATA inData = new MIS_OUT_DATA();
					Bundle bundle0 = new Bundle();

					bundle0 = msg.getData();
					String res0 = bundle0.getString("rspdata");
					JSONObject json0;
					try {
						json0 = new JSONObject(res0);

						if(bundle0.getString("jylx").equals("codequery"))
						{
							inData.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res0.indexOf("card_no"))
								inData.setTrans_cardno(json0.getString("card_no"));

							// 交易金额
							if(-1 != res0.indexOf("total_amt"))
								inData.setTrans_amount(json0.getString("total_amt"));

							// 商户号
							inData.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res0.indexOf("pay_time"))
								inData.setTrans_date(json0.getString("pay_time"));
							inData.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res0.indexOf("order_id"))
								inData.setTrans_bankno(json0.getString("order_id").trim().substring(json0.getString("order_id").trim().length() - 15, json0.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res0.indexOf("out_trade_no"))
								inData.setTrans_orderno(json0.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res0.indexOf("payment_amt"))
								inData.setTrans_settleamount(json0.getString("payment_amt"));
							// 优惠金额
							if(-1 != res0.indexOf("total_disc_amt"))
								inData.setTrans_discountamount(json0.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res0.indexOf("channel"))
								inData.setTrans_channle(json0.getString("channel"));
							// 参考号
							if(-1 != res0.indexOf("trx_ser_no"))
								inData.setTrans_referno(json0.getString("trx_ser_no"));
							// 应答描述
							if(-1 != res0.indexOf("return_msg"))
								inData.setRspcode_txt(json0.getString("return_msg"));

							//赠送的优惠券。json字符串内容。
							if(-1 != res0.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data = new ICBC_OUT_DATA();
								in_data = new Gson().fromJson(res0, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								// Gson maps the whole response onto ICBC_OUT_DATA; only
								// promotion_detail is copied across.
								in_data.getPromotion_detail().toString();
								inData.setPromotion_detail(in_data.getPromotion_detail());
							}

							// 交易数据直接存储到数据库
							try
							{
								// A codequery or bscode reply in case 0 is stored as PENDING, and
								// the activity stays open.
								printRecord(inData, TransState.PENDING);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

						} else if(bundle0.getString("jylx").equals("bscode")) {
							inData.setRspcode("-1");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res0.indexOf("card_no"))
								inData.setTrans_cardno(json0.getString("card_no"));

							// 交易金额
							if(-1 != res0.indexOf("total_amt"))
								inData.setTrans_amount(json0.getString("total_amt"));

							// 商户号
							inData.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res0.indexOf("pay_time"))
								inData.setTrans_date(json0.getString("pay_time"));
							inData.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res0.indexOf("order_id"))
								inData.setTrans_bankno(json0.getString("order_id").trim().substring(json0.getString("order_id").trim().length() - 15, json0.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res0.indexOf("out_trade_no"))
								inData.setTrans_orderno(json0.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res0.indexOf("payment_amt"))
								inData.setTrans_settleamount(json0.getString("payment_amt"));
							// 优惠金额
							if(-1 != res0.indexOf("total_disc_amt"))
								inData.setTrans_discountamount(json0.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res0.indexOf("channel"))
								inData.setTrans_channle(json0.getString("channel"));
							// 参考号
							if(-1 != res0.indexOf("trx_ser_no"))
								inData.setTrans_referno(json0.getString("trx_ser_no"));
							// 应答描述
							if(-1 != res0.indexOf("return_msg"))
								inData.setRspcode_txt(json0.getString("return_msg"));

							// 交易数据直接存储到数据库
							try
							{
								printRecord(inData, TransState.PENDING);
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

				case 1:
				{
					MIS_OUT_DATA inData1 = new MIS_OUT_DATA();
					Bundle bundle1 = new Bundle();

					bundle1 = msg.getData();
					String res1 = bundle1.getString("rspdata");
					JSONObject json1;
					try {
						json1 = new JSONObject(res1);

						if(bundle1.getString("jylx").equals("codequery"))
						{
							if(isFinished(NewTransActivity.this))
								getConnectionListener(NewTransActivity.this).close();
							// 支付成功
							inData1.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res1.indexOf("card_no"))
								inData1.setTrans_cardno(json1.getString("card_no"));
							// 交易金额
							if(-1 != res1.indexOf("total_amt"))
								inData1.setTrans_amount(json1.getString("total_amt"));

							// 商户号
							inData1.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res1.indexOf("pay_time"))
								inData1.setTrans_date(json1.getString("pay_time"));
							inData1.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res1.indexOf("order_id"))
								inData1.setTrans_bankno(json1.getString("order_id").trim().substring(json1.getString("order_id").trim().length() - 15, json1.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res1.indexOf("out_trade_no"))
								inData1.setTrans_orderno(json1.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res1.indexOf("payment_amt"))
								inData1.setTrans_settleamount(json1.getString("payment_amt"));
							// 优惠金额
							if(-1 != res1.indexOf("total_disc_amt"))
								inData1.setTrans_discountamount(json1.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res1.indexOf("channel"))
								inData1.setTrans_channle(json1.getString("channel"));
							// 参考号
							if(-1 != res1.indexOf("trx_ser_no"))
								inData1.setTrans_referno(json1.getString("trx_ser_no"));
							inData1.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res1.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data1 = new ICBC_OUT_DATA();
								in_data1 = new Gson().fromJson(res1, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data1.getPromotion_detail().toString();
								inData1.setPromotion_detail(in_data1.getPromotion_detail());
							}
							// The list is cleared before building, so if buildReceipts throws, an
							// empty list is printed instead of the previous receipt.
							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), inData1, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							// Output is chosen by getPayTime. "5", "6", "4" and "1" exclude each
							// other, and "2" is checked separately. Printing runs before the
							// record is stored, and each step catches its own failure, so a print
							// error does not stop the save or the result.
							if("5".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData1);
							}else if("6".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData1);

							}else if("4".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								// For "4" all pending lines are joined without separators and
								// written to the print text file.
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += (String) getPendingLines(NewTransActivity.this).get(i);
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
							else if("1".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								// Sets the file.encoding system property to GBK before the thermal
								// output is built.
								System.setProperty("file.encoding","GBK");

								ThermalPrinter printer = new ThermalPrinter(NewTransActivity.this);
								printer.open();

								// The buffer starts as two zero bytes, and two more are prepended
								// below. The data sent is therefore four zero bytes, the encoded
								// print lines, two zero bytes, an encoded newline, an encoded
								// empty string and the trailer.
								byte[] prodInfo = new byte[2];
								// This branch and the serial branch read getPrintLines, not the
								// pending lines built above.
								for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.encode((String) getPrintLines(NewTransActivity.this).get(i), 0, 0, 0);
									prodInfo = ByteUtil.concat(prodInfo, buffer);
								}

								prodInfo = ByteUtil.concat(new byte[]{0, 0}, prodInfo);
								prodInfo = ByteUtil.concat(prodInfo, new byte[]{0, 0});
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("\n", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.trailer());

								printer.printBytes(prodInfo);
								printer.close();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								SerialOperator operator = null;
								try
								{
									// The port is opened with the value from getSettleAmount
									// together with 9600 and 5. It is closed in finally whenever
									// construction succeeded.
									operator = new SerialOperator(getTransData(NewTransActivity.this).getSettleAmount(), 9600, 5);

									for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
									{
										// Every line after the first is preceded by a 6000 ms
										// wait, and each line is sent as GBK bytes.
										if(i > 0) wait(6000);

										operator.sendPrint(((String) getPrintLines(NewTransActivity.this).get(i)).getBytes("GBK"));
									}
								}
								catch (Exception ex)
								{
									Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
								}
								finally
								{
									if (operator != null)
									{
										operator.closeSerialPort();
									}
								}
							}

							// 交易数据直接存储到数据库
							try
							{
								// The success record is stored after printing, whatever the print
								// outcome.
								printRecord(inData1, TransState.SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData = new Gson().toJson(inData1);
							Intent data = new Intent();
							data.putExtra("out", outData);
							LogWriter.writeVposLog("Send TO MIS APP3", outData);
							setResult(RESULT_OK, data);
							finish();
						}else if(bundle1.getString("jylx").equals("bscode"))
						{
							// 支付成功
							inData1.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res1.indexOf("card_no"))
								inData1.setTrans_cardno(json1.getString("card_no"));

							// 交易金额
							if(-1 != res1.indexOf("total_amt"))
								inData1.setTrans_amount(json1.getString("total_amt"));

							// 商户号
							inData1.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res1.indexOf("pay_time"))
								inData1.setTrans_date(json1.getString("pay_time"));
							inData1.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res1.indexOf("order_id"))
								inData1.setTrans_bankno(json1.getString("order_id").trim().substring(json1.getString("order_id").trim().length() - 15, json1.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res1.indexOf("out_trade_no"))
								inData1.setTrans_orderno(json1.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res1.indexOf("payment_amt"))
								inData1.setTrans_settleamount(json1.getString("payment_amt"));
							// 优惠金额
							if(-1 != res1.indexOf("total_disc_amt"))
								inData1.setTrans_discountamount(json1.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res1.indexOf("channel"))
								inData1.setTrans_channle(json1.getString("channel"));
							// 参考号
							if(-1 != res1.indexOf("trx_ser_no"))
								inData1.setTrans_referno(json1.getString("trx_ser_no"));

							inData1.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res1.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data1 = new ICBC_OUT_DATA();
								in_data1 = new Gson().fromJson(res1, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data1.getPromotion_detail().toString();
								inData1.setPromotion_detail(in_data1.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), inData1, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							if("5".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData1);
							}else if("6".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData1);

							}else if("4".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += (String) getPendingLines(NewTransActivity.this).get(i);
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
							else if("1".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								System.setProperty("file.encoding","GBK");

								ThermalPrinter printer = new ThermalPrinter(NewTransActivity.this);
								printer.open();

								byte[] prodInfo = new byte[2];
								for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.encode((String) getPrintLines(NewTransActivity.this).get(i), 0, 0, 0);
									prodInfo = ByteUtil.concat(prodInfo, buffer);
								}

								prodInfo = ByteUtil.concat(new byte[]{0, 0}, prodInfo);
								prodInfo = ByteUtil.concat(prodInfo, new byte[]{0, 0});
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("\n", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.trailer());

								printer.printBytes(prodInfo);
								printer.close();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								SerialOperator operator = null;
								try
								{
									operator = new SerialOperator(getTransData(NewTransActivity.this).getSettleAmount(), 9600, 5);

									for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
									{
										if(i > 0) wait(6000);

										operator.sendPrint(((String) getPrintLines(NewTransActivity.this).get(i)).getBytes("GBK"));
									}
								}
								catch (Exception ex)
								{
									Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
								}
								finally
								{
									if (operator != null)
									{
										operator.closeSerialPort();
									}
								}
							}

							// 交易数据直接存储到数据库
							try
							{
								printRecord(inData1, TransState.SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常2" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData = new Gson().toJson(inData1);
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
					if(isFinished(NewTransActivity.this))
						getConnectionListener(NewTransActivity.this).close();
					Intent data4 = new Intent();
					MIS_OUT_DATA outData2 = new MIS_OUT_DATA();
					outData2.setRspcode("-1");
					outData2.setRspcode_txt("支付失败");
					outData2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						printRecord(outData2, TransState.FAILED);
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
					// Printing is cancelled before the error result is built.
					cancelPrint(NewTransActivity.this);
					Intent data5 = new Intent();
					Bundle bundle2 = new Bundle();

					bundle2 = msg.getData();
					String res6 = bundle2.getString("errmsg");
					MIS_OUT_DATA out2;
					String out3;
					if(bundle2.getString("jylx").equals("bscode"))
					{
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(res6);
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							printRecord(out2, TransState.FAILED);
						}catch(Throwable ex)
						{
							Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常7" + ex.getMessage(), Toast.LENGTH_SHORT).show();
							ex.printStackTrace();
						}

						out3 = new Gson().toJson(out2);
						data5.putExtra("out", out3);
					}else if(bundle2.getString("jylx").equals("codequery"))
					{
						if(isFinished(NewTransActivity.this))
							getConnectionListener(NewTransActivity.this).close();
						out2 = new MIS_OUT_DATA();
						out2.setRspcode("-1");
						out2.setRspcode_txt(res6);
						out2.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
						// 交易数据直接存储到数据库
						try
						{
							printRecord(out2, TransState.FAILED);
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
							printRecord(out2, TransState.FAILED);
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
							printRecord(out2, TransState.FAILED);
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
						// When no jylx matches and msg.obj is not an Exception, the result carries
						// no "out" extra but still returns RESULT_OK.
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
					Intent data1 = new Intent();
					MIS_OUT_DATA out = new MIS_OUT_DATA();
					out.setRspcode("-1");
					out.setRspcode_txt("二维码消费查询超时");
					out.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						// A query timeout is stored as PENDING, not FAILED, so the order can still
						// settle later.
						printRecord(out, TransState.PENDING);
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
					Intent data3 = new Intent();
					MIS_OUT_DATA out1 = new MIS_OUT_DATA();
					out1.setRspcode("-1");
					out1.setRspcode_txt("异常结束查询");
					out1.setTrans_orderno(getInData(NewTransActivity.this).getQRTrans_OrderNo());
					// 交易数据直接存储到数据库
					try
					{
						printRecord(out1, TransState.FAILED);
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
							// The refund record uses today's date and the amount and order number
							// from the input data, not from the response.
							outData3.setTrans_date(today);
							outData3.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res31.indexOf("order_id"))
								outData3.setTrans_bankno(json31.getString("order_id").trim().substring(json31.getString("order_id").trim().length() - 15, json31.getString("order_id").trim().length()));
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
								// With no discount in the response, the discount is the original
								// amount minus the real refund, both parsed as int. For example,
								// 1000 - 800 gives "200".
								outData3.setTrans_discountamount(String.valueOf(Integer.parseInt(getInData(NewTransActivity.this).getTrans_amount()) - Integer.parseInt(settleamount)));
							}

							// 二维码消费渠道
							if(-1 != res31.indexOf("order_channel"))
								outData3.setTrans_channle(json31.getString("order_channel"));
							// 参考号
							if(-1 != res31.indexOf("trace_no"))
								outData3.setTrans_referno(json31.getString("trace_no"));
							outData3.setRspcode_txt("退款成功");
							if(-1 != res31.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data31 = new ICBC_OUT_DATA();
								in_data31 = new Gson().fromJson(res31, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data31.getPromotion_detail().toString();
								outData3.setPromotion_detail(in_data31.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), outData3, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							if("5".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), outData3);
							}else if("6".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), outData3);

							}else if("4".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += (String) getPendingLines(NewTransActivity.this).get(i);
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
							else if("1".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								System.setProperty("file.encoding","GBK");

								ThermalPrinter printer = new ThermalPrinter(NewTransActivity.this);
								printer.open();

								byte[] prodInfo = new byte[2];
								for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.encode((String) getPrintLines(NewTransActivity.this).get(i), 0, 0, 0);
									prodInfo = ByteUtil.concat(prodInfo, buffer);
								}

								prodInfo = ByteUtil.concat(new byte[]{0, 0}, prodInfo);
								prodInfo = ByteUtil.concat(prodInfo, new byte[]{0, 0});
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("\n", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.trailer());

								printer.printBytes(prodInfo);
								printer.close();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								SerialOperator operator = null;
								try
								{
									operator = new SerialOperator(getTransData(NewTransActivity.this).getSettleAmount(), 9600, 5);

									for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
									{
										if(i > 0) wait(6000);

										operator.sendPrint(((String) getPrintLines(NewTransActivity.this).get(i)).getBytes("GBK"));
									}
								}
								catch (Exception ex)
								{
									Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
								}
								finally
								{
									if (operator != null)
									{
										operator.closeSerialPort();
									}
								}
							}
							// 交易数据直接存储到数据库
							try
							{
								printRecord(outData3, TransState.SUCCESS);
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
							outData4.setTrans_time(getDeviceName(NewTransActivity.this));

							// 应答描述
							if(-1 != res4.indexOf("return_msg"))
								outData4.setRspcode_txt(json4.getString("return_msg"));

							// 交易数据直接存储到数据库
							try
							{
								printRecord(outData4, TransState.FAILED);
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
					MIS_OUT_DATA outData5 = new MIS_OUT_DATA();
					Bundle bundle5 = new Bundle();

					bundle5 = msg.getData();
					String res5 = bundle5.getString("rspdata");
					JSONObject json5;
					try {
						json5 = new JSONObject(res5);

						if(bundle5.getString("jylx").equals("codequery"))
						{
							// The in-progress state is returned to the caller without being
							// stored, unlike case 17.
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
							outData5.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res5.indexOf("order_id"))
								outData5.setTrans_bankno(json5.getString("order_id").trim().substring(json5.getString("order_id").trim().length() - 15, json5.getString("order_id").trim().length()));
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

							outData5.setRspcode_txt("支付中......");

							//赠送的优惠券。json字符串内容。
							if(-1 != res5.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data51 = new ICBC_OUT_DATA();
								in_data51 = new Gson().fromJson(res5, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data51.getPromotion_detail().toString();
								outData5.setPromotion_detail(in_data51.getPromotion_detail());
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
					MIS_OUT_DATA inData9 = new MIS_OUT_DATA();
					Bundle bundle9 = new Bundle();

					bundle9 = msg.getData();
					String res9 = bundle9.getString("rspdata");
					JSONObject json9;
					try {
						json9 = new JSONObject(res9);

						if(bundle9.getString("jylx").equals("codequery"))
						{
							// 支付成功
							inData9.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res9.indexOf("card_no"))
								inData9.setTrans_cardno(json9.getString("card_no"));

							// 交易金额
							if(-1 != res9.indexOf("total_amt"))
								inData9.setTrans_amount(json9.getString("total_amt"));

							// 商户号
							inData9.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res9.indexOf("pay_time"))
								inData9.setTrans_date(json9.getString("pay_time"));
							inData9.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res9.indexOf("order_id"))
								inData9.setTrans_bankno(json9.getString("order_id").trim().substring(json9.getString("order_id").trim().length() - 15, json9.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res9.indexOf("out_trade_no"))
								inData9.setTrans_orderno(json9.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res9.indexOf("payment_amt"))
								inData9.setTrans_settleamount(json9.getString("payment_amt"));
							// 优惠金额
							if(-1 != res9.indexOf("total_disc_amt"))
								inData9.setTrans_discountamount(json9.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res9.indexOf("channel"))
								inData9.setTrans_channle(json9.getString("channel"));
							// 参考号
							if(-1 != res9.indexOf("trx_ser_no"))
								inData9.setTrans_referno(json9.getString("trx_ser_no"));

							inData9.setRspcode_txt("支付成功");

							//赠送的优惠券。json字符串内容。
							if(-1 != res9.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data = new ICBC_OUT_DATA();
								in_data = new Gson().fromJson(res9, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data.getPromotion_detail().toString();
								inData9.setPromotion_detail(in_data.getPromotion_detail());
							}

							setPendingLines(NewTransActivity.this, new ArrayList<String>());

							try
							{
								setPendingLines(NewTransActivity.this, new ReceiptBuilder().buildReceipts(getTransData(NewTransActivity.this), inData9, getInData(NewTransActivity.this).getTrxname()));
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Toast.makeText(getContext(NewTransActivity.this),"转换打印数据异常" + e.getMessage() , Toast.LENGTH_SHORT).show();
							}

							if("5".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								startPrint(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData9);
							}else if("6".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								invokePrintLines(NewTransActivity.this, getPendingLines(NewTransActivity.this), inData9);

							}else if("4".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								String content = "";
								for(int i = 0 ; i < getPendingLines(NewTransActivity.this).size(); i++)
								{
									content += (String) getPendingLines(NewTransActivity.this).get(i);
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
							else if("1".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								System.setProperty("file.encoding","GBK");

								ThermalPrinter printer = new ThermalPrinter(NewTransActivity.this);
								printer.open();

								byte[] prodInfo = new byte[2];
								for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
								{
									byte[] buffer = ByteUtil.encode((String) getPrintLines(NewTransActivity.this).get(i), 0, 0, 0);
									prodInfo = ByteUtil.concat(prodInfo, buffer);
								}

								prodInfo = ByteUtil.concat(new byte[]{0, 0}, prodInfo);
								prodInfo = ByteUtil.concat(prodInfo, new byte[]{0, 0});
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("\n", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.encode("", 0, 0, 0));
								prodInfo = ByteUtil.concat(prodInfo, ByteUtil.trailer());

								printer.printBytes(prodInfo);
								printer.close();
							}

							// 串口打印
							if("2".equals(getTransData(NewTransActivity.this).getPayTime()))
							{
								SerialOperator operator = null;
								try
								{
									operator = new SerialOperator(getTransData(NewTransActivity.this).getSettleAmount(), 9600, 5);

									for(int i = 0 ; i < getPrintLines(NewTransActivity.this).size(); i++)
									{
										if(i > 0) wait(6000);

										operator.sendPrint(((String) getPrintLines(NewTransActivity.this).get(i)).getBytes("GBK"));
									}
								}
								catch (Exception ex)
								{
									Toast.makeText(NewTransActivity.this, "打印失败，请尝试重打：" + ex.getMessage(), Toast.LENGTH_LONG).show();
								}
								finally
								{
									if (operator != null)
									{
										operator.closeSerialPort();
									}
								}
							}

							// 交易数据直接存储到数据库
							try
							{
								printRecord(inData9, TransState.SUCCESS);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "保存数据库异常" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

							String outData = new Gson().toJson(inData9);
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
					MIS_OUT_DATA inData16 = new MIS_OUT_DATA();
					Bundle bundle16 = new Bundle();

					bundle16 = msg.getData();
					String res16 = bundle16.getString("rspdata");
					JSONObject json16;
					try {
						json16 = new JSONObject(res16);

						if(bundle16.getString("jylx").equals("codequery"))
						{
							// The response code is passed through from return_code. If it is
							// absent, the default stays.
							if(-1 != res16.indexOf("return_code"))
								inData16.setRspcode(String.valueOf(json16.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res16.indexOf("card_no"))
								inData16.setTrans_cardno(json16.getString("card_no"));

							// 交易金额
							if(-1 != res16.indexOf("total_amt"))
								inData16.setTrans_amount(json16.getString("total_amt"));

							// 商户号
							inData16.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res16.indexOf("pay_time"))
								inData16.setTrans_date(json16.getString("pay_time"));
							inData16.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res16.indexOf("order_id"))
								inData16.setTrans_bankno(json16.getString("order_id").trim().substring(json16.getString("order_id").trim().length() - 15, json16.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res16.indexOf("out_trade_no"))
								inData16.setTrans_orderno(json16.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res16.indexOf("payment_amt"))
								inData16.setTrans_settleamount(json16.getString("payment_amt"));
							// 优惠金额
							if(-1 != res16.indexOf("total_disc_amt"))
								inData16.setTrans_discountamount(json16.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res16.indexOf("channel"))
								inData16.setTrans_channle(json16.getString("channel"));
							// 参考号
							if(-1 != res16.indexOf("trx_ser_no"))
								inData16.setTrans_referno(json16.getString("trx_ser_no"));

							inData16.setRspcode_txt("支付失败");

							//赠送的优惠券。json字符串内容。
							if(-1 != res16.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data161 = new ICBC_OUT_DATA();
								in_data161 = new Gson().fromJson(res16, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data161.getPromotion_detail().toString();
								inData16.setPromotion_detail(in_data161.getPromotion_detail());
							}

							String outData16 = new Gson().toJson(inData16);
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
					MIS_OUT_DATA inData17 = new MIS_OUT_DATA();
					Bundle bundle17 = new Bundle();

					bundle17 = msg.getData();
					String res17 = bundle17.getString("rspdata");
					JSONObject json17;
					try {
						json17 = new JSONObject(res17);

						if(bundle17.getString("jylx").equals("codequery"))
						{
							// "00" is set only when return_code is present in the response.
							if(-1 != res17.indexOf("return_code"))
								inData17.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res17.indexOf("card_no"))
								inData17.setTrans_cardno(json17.getString("card_no"));

							// 交易金额
							if(-1 != res17.indexOf("total_amt"))
								inData17.setTrans_amount(json17.getString("total_amt"));

							// 商户号
							inData17.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res17.indexOf("pay_time"))
								inData17.setTrans_date(json17.getString("pay_time"));
							inData17.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res17.indexOf("order_id"))
								inData17.setTrans_bankno(json17.getString("order_id").trim().substring(json17.getString("order_id").trim().length() - 15, json17.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res17.indexOf("out_trade_no"))
								inData17.setTrans_orderno(json17.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res17.indexOf("payment_amt"))
								inData17.setTrans_settleamount(json17.getString("payment_amt"));
							// 优惠金额
							if(-1 != res17.indexOf("total_disc_amt"))
								inData17.setTrans_discountamount(json17.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res17.indexOf("channel"))
								inData17.setTrans_channle(json17.getString("channel"));
							// 参考号
							if(-1 != res17.indexOf("trx_ser_no"))
								inData17.setTrans_referno(json17.getString("trx_ser_no"));

							inData17.setRspcode_txt("已撤销");

							//赠送的优惠券。json字符串内容。
							if(-1 != res17.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data171 = new ICBC_OUT_DATA();
								in_data171 = new Gson().fromJson(res17, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data171.getPromotion_detail().toString();
								inData17.setPromotion_detail(in_data171.getPromotion_detail());
							}

							String outData17 = new Gson().toJson(inData17);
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
					MIS_OUT_DATA inData18 = new MIS_OUT_DATA();
					Bundle bundle18 = new Bundle();

					bundle18 = msg.getData();
					String res18 = bundle18.getString("rspdata");
					JSONObject json18;
					try {
						json18 = new JSONObject(res18);

						if(bundle18.getString("jylx").equals("codequery"))
						{
							if(-1 != res18.indexOf("return_code"))
								inData18.setRspcode(String.valueOf(json18.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res18.indexOf("card_no"))
								inData18.setTrans_cardno(json18.getString("card_no"));

							// 交易金额
							if(-1 != res18.indexOf("total_amt"))
								inData18.setTrans_amount(json18.getString("total_amt"));

							// 商户号
							inData18.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res18.indexOf("pay_time"))
								inData18.setTrans_date(json18.getString("pay_time"));
							inData18.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res18.indexOf("order_id"))
								inData18.setTrans_bankno(json18.getString("order_id").trim().substring(json18.getString("order_id").trim().length() - 15, json18.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res18.indexOf("out_trade_no"))
								inData18.setTrans_orderno(json18.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res18.indexOf("payment_amt"))
								inData18.setTrans_settleamount(json18.getString("payment_amt"));
							// 优惠金额
							if(-1 != res18.indexOf("total_disc_amt"))
								inData18.setTrans_discountamount(json18.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res18.indexOf("channel"))
								inData18.setTrans_channle(json18.getString("channel"));
							// 参考号
							if(-1 != res18.indexOf("trx_ser_no"))
								inData18.setTrans_referno(json18.getString("trx_ser_no"));

							inData18.setRspcode_txt("撤销中请稍后查询");

							//赠送的优惠券。json字符串内容。
							if(-1 != res18.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data181 = new ICBC_OUT_DATA();
								in_data181 = new Gson().fromJson(res18, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data181.getPromotion_detail().toString();
								inData18.setPromotion_detail(in_data181.getPromotion_detail());
							}

							String outData18 = new Gson().toJson(inData18);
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
					MIS_OUT_DATA inData19 = new MIS_OUT_DATA();
					Bundle bundle19 = new Bundle();

					bundle19 = msg.getData();
					String res19 = bundle19.getString("rspdata");
					JSONObject json19;
					try {
						json19 = new JSONObject(res19);

						if(bundle19.getString("jylx").equals("codequery"))
						{
							if(-1 != res19.indexOf("return_code"))
								inData19.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res19.indexOf("card_no"))
								inData19.setTrans_cardno(json19.getString("card_no"));

							// 交易金额
							if(-1 != res19.indexOf("total_amt"))
								inData19.setTrans_amount(json19.getString("total_amt"));

							// 商户号
							inData19.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res19.indexOf("pay_time"))
								inData19.setTrans_date(json19.getString("pay_time"));
							inData19.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res19.indexOf("order_id"))
								inData19.setTrans_bankno(json19.getString("order_id").trim().substring(json19.getString("order_id").trim().length() - 15, json19.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res19.indexOf("out_trade_no"))
								inData19.setTrans_orderno(json19.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res19.indexOf("payment_amt"))
								inData19.setTrans_settleamount(json19.getString("payment_amt"));
							// 优惠金额
							if(-1 != res19.indexOf("total_disc_amt"))
								inData19.setTrans_discountamount(json19.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res19.indexOf("channel"))
								inData19.setTrans_channle(json19.getString("channel"));
							// 参考号
							if(-1 != res19.indexOf("trx_ser_no"))
								inData19.setTrans_referno(json19.getString("trx_ser_no"));

							inData19.setRspcode_txt("已全额退款");

							//赠送的优惠券。json字符串内容。
							if(-1 != res19.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data19 = new ICBC_OUT_DATA();
								in_data19 = new Gson().fromJson(res19, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data19.getPromotion_detail().toString();
								inData19.setPromotion_detail(in_data19.getPromotion_detail());
							}

							String outData19 = new Gson().toJson(inData19);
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
					MIS_OUT_DATA inData20 = new MIS_OUT_DATA();
					Bundle bundle20 = new Bundle();

					bundle20 = msg.getData();
					String res20 = bundle20.getString("rspdata");
					JSONObject json20;
					try {
						json20 = new JSONObject(res20);

						if(bundle20.getString("jylx").equals("codequery"))
						{
							if(-1 != res20.indexOf("return_code"))
								inData20.setRspcode("00");

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res20.indexOf("card_no"))
								inData20.setTrans_cardno(json20.getString("card_no"));

							// 交易金额
							if(-1 != res20.indexOf("total_amt"))
								inData20.setTrans_amount(json20.getString("total_amt"));

							// 商户号
							inData20.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res20.indexOf("pay_time"))
								inData20.setTrans_date(json20.getString("pay_time"));
							inData20.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res20.indexOf("order_id"))
								inData20.setTrans_bankno(json20.getString("order_id").trim().substring(json20.getString("order_id").trim().length() - 15, json20.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res20.indexOf("out_trade_no"))
								inData20.setTrans_orderno(json20.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res20.indexOf("payment_amt"))
								inData20.setTrans_settleamount(json20.getString("payment_amt"));
							// 优惠金额
							if(-1 != res20.indexOf("total_disc_amt"))
								inData20.setTrans_discountamount(json20.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res20.indexOf("channel"))
								inData20.setTrans_channle(json20.getString("channel"));
							// 参考号
							if(-1 != res20.indexOf("trx_ser_no"))
								inData20.setTrans_referno(json20.getString("trx_ser_no"));

							inData20.setRspcode_txt("已部分退款");

							//赠送的优惠券。json字符串内容。
							if(-1 != res20.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data20 = new ICBC_OUT_DATA();
								in_data20 = new Gson().fromJson(res20, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data20.getPromotion_detail().toString();
								inData20.setPromotion_detail(in_data20.getPromotion_detail());
							}

							String outData20 = new Gson().toJson(inData20);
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
					MIS_OUT_DATA inData21 = new MIS_OUT_DATA();
					Bundle bundle21 = new Bundle();

					bundle21 = msg.getData();
					String res21 = bundle21.getString("rspdata");
					JSONObject json21;
					try {
						json21 = new JSONObject(res21);

						if(bundle21.getString("jylx").equals("codequery"))
						{
							if(-1 != res21.indexOf("return_code"))
								inData21.setRspcode(String.valueOf(json21.getString("return_code")));

							// 用户卡号（卡类消费持卡人账号）
							if(-1 != res21.indexOf("card_no"))
								inData21.setTrans_cardno(json21.getString("card_no"));

							// 交易金额
							if(-1 != res21.indexOf("total_amt"))
								inData21.setTrans_amount(json21.getString("total_amt"));

							// 商户号
							inData21.setTrans_merchno(getTransData(NewTransActivity.this).getTradeMsg());
							if(-1 != res21.indexOf("pay_time"))
								inData21.setTrans_date(json21.getString("pay_time"));
							inData21.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res21.indexOf("order_id"))
								inData21.setTrans_bankno(json21.getString("order_id").trim().substring(json21.getString("order_id").trim().length() - 15, json21.getString("order_id").trim().length()));
							// 订单号
							if(-1 != res21.indexOf("out_trade_no"))
								inData21.setTrans_orderno(json21.getString("out_trade_no"));
							// 优惠后支付金额
							if(-1 != res21.indexOf("payment_amt"))
								inData21.setTrans_settleamount(json21.getString("payment_amt"));
							// 优惠金额
							if(-1 != res21.indexOf("total_disc_amt"))
								inData21.setTrans_discountamount(json21.getString("total_disc_amt"));
							// 二维码消费渠道
							if(-1 != res21.indexOf("channel"))
								inData21.setTrans_channle(json21.getString("channel"));
							// 参考号
							if(-1 != res21.indexOf("trx_ser_no"))
								inData21.setTrans_referno(json21.getString("trx_ser_no"));

							inData21.setRspcode_txt("退款中请稍后查询");

							//赠送的优惠券。json字符串内容。
							if(-1 != res21.indexOf("promotion_detail"))
							{
								ICBC_OUT_DATA in_data21 = new ICBC_OUT_DATA();
								in_data21 = new Gson().fromJson(res21, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data21.getPromotion_detail().toString();
								inData21.setPromotion_detail(in_data21.getPromotion_detail());
							}

							String outData21 = new Gson().toJson(inData21);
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
					MIS_OUT_DATA inData22 = new MIS_OUT_DATA();
					Bundle bundle22 = new Bundle();

					bundle22 = msg.getData();
					String res22 = bundle22.getString("rspdata");
					JSONObject json22;
					try {
						json22 = new JSONObject(res22);

						if(bundle22.getString("jylx").equals("codequery"))
						{
							// getString throws if return_msg is missing; the exception is caught
							// and the activity is not finished.
							inData22.setRspcode("-1");
							// 应答描述
							inData22.setRspcode_txt(json22.getString("return_msg"));

							String outData22 = new Gson().toJson(inData22);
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
							outData23.setTrans_time(getDeviceName(NewTransActivity.this));
							// 银行卡单号
							if(-1 != res23.indexOf("order_id"))
								outData23.setTrans_bankno(json23.getString("order_id").trim().substring(json23.getString("order_id").trim().length() - 15, json23.getString("order_id").trim().length()));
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
								ICBC_OUT_DATA in_data23 = new ICBC_OUT_DATA();
								in_data23 = new Gson().fromJson(res23, new TypeToken<ICBC_OUT_DATA>(){}.getType());
								in_data23.getPromotion_detail().toString();
								outData23.setPromotion_detail(in_data23.getPromotion_detail());
							}

							// 交易数据直接存储到数据库
							try
							{
								// The in-progress record is stored before the user is asked
								// whether to keep querying.
								printRecord(outData23, TransState.PENDING);
							}catch(Throwable ex)
							{
								Toast.makeText(getContext(NewTransActivity.this), "更新数据库异常13" + ex.getMessage(), Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}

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

					builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continuing keeps the activity open and runs queryTask2 again on a
							// new thread.
							new Thread(NewTransActivity.this.queryTask2).start();
						}
					});
					// A final copy is needed for capture in the listener. It stays "" when parsing
					// failed or jylx was not codequery.
					final String dialogResult = out23;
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
					break;
				}

				// 显示二维码并开始轮询
				case 18:
				{
					// Setting the finished flag here is what later makes the codequery and failure
					// branches close the connection listener.
					setFinished(NewTransActivity.this, true);
					Bundle bundle24 = new Bundle();
					String rspdata = msg.getData().getString("rspdata");

					try
					{
						String qrcode = new JSONObject(rspdata).getString("qrcode");

						// The QR bitmap is created at 260 by 260.
						Bitmap bmp = createQrBitmap(NewTransActivity.this, qrcode, 260, 260);

						setConnectionListener(NewTransActivity.this, new ConnectionManager.ConnectionListener(NewTransActivity.this.appContext));
						getConnectionListener(NewTransActivity.this).setQrBitmap(bmp);
						// 二维码有效时间（单位：毫秒）
						getConnectionListener(NewTransActivity.this).setExpireTime(getTransData(NewTransActivity.this).getFlagIndex() * 1000);
						// 轮询操作间隔（单位：毫秒）
						getConnectionListener(NewTransActivity.this).setPollInterval(1000L);

						QueryCallback callback = new QueryCallback() {
							@Override
							public void onResult(String cmd) {
								// "1" means the user cancelled and "2" means the QR code expired.
								// Both stop printing, close the listener, store a FAILED record
								// and finish.
								if("1".equals(cmd)) {
									cancelPrint(NewTransActivity.this);
									getConnectionListener(NewTransActivity.this).close();
									Intent data = new Intent();
									MIS_OUT_DATA outData2 = new MIS_OUT_DATA();
									outData2.setRspcode("-1");
									outData2.setRspcode_txt("用户取消订单");
									// 交易数据直接存储到数据库
									try
									{
										printRecord(outData2, TransState.FAILED);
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
									cancelPrint(NewTransActivity.this);
									getConnectionListener(NewTransActivity.this).close();
									Intent data1 = new Intent();
									MIS_OUT_DATA out = new MIS_OUT_DATA();
									out.setRspcode("-1");
									out.setRspcode_txt("二维码已到期");
									// 交易数据直接存储到数据库
									try
									{
										printRecord(out, TransState.FAILED);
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

						getConnectionListener(NewTransActivity.this).setCallback(callback);
						setQrDialog(NewTransActivity.this, getConnectionListener(NewTransActivity.this).createQrDialog());
						getQrDialog(NewTransActivity.this).setCanceledOnTouchOutside(false);
						getQrDialog(NewTransActivity.this).show();
					}catch(JSONException ex)
					{
						ex.printStackTrace();
					}
					break;
				}

				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 27:
					// These codes go straight to a refund on a new thread.
					new Thread(NewTransActivity.this.refundRunnable).start();
					break;

				case 24:
				{
					final MIS_OUT_DATA outData24 = new MIS_OUT_DATA();
					final Bundle bundle24 = msg.getData();

					// The full-refund result is returned only after the user confirms the dialog.
					new AlertDialog.Builder(NewTransActivity.this).setTitle("二维码退货")
							.setMessage("该笔订单经查询已全额退款")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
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
											outData24.setTrans_time(getDeviceName(NewTransActivity.this));
											// 银行卡单号
											if(-1 != res.indexOf("order_id"))
												outData24.setTrans_bankno(json.getString("order_id").trim().substring(json.getString("order_id").trim().length() - 15, json.getString("order_id").trim().length()));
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
												ICBC_OUT_DATA in_data = new ICBC_OUT_DATA();
												in_data = new Gson().fromJson(res, new TypeToken<ICBC_OUT_DATA>(){}.getType());
												in_data.getPromotion_detail().toString();
												outData24.setPromotion_detail(in_data.getPromotion_detail());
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
									// "是" continues with a refund. "否" returns the partial-refund
									// state instead.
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
											outData26.setTrans_time(getDeviceName(NewTransActivity.this));
											// 银行卡单号
											if(-1 != res.indexOf("order_id"))
												outData26.setTrans_bankno(json.getString("order_id").trim().substring(json.getString("order_id").trim().length() - 15, json.getString("order_id").trim().length()));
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
												ICBC_OUT_DATA in_data = new ICBC_OUT_DATA();
												in_data = new Gson().fromJson(res, new TypeToken<ICBC_OUT_DATA>(){}.getType());
												in_data.getPromotion_detail().toString();
												outData26.setPromotion_detail(in_data.getPromotion_detail());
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

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
}
