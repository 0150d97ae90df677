/*
 * Shows a grid of extra POS functions, and each tap opens another screen, asks for input in a
 * dialog, or uploads a log file by FTP, then hands a result string back to the caller. onCreate
 * reads the caller's "in" JSON and option.properties, whose isAPI value decides whether the grid
 * has seven or eight icons; loadImages must run before initGrid because the adapter is built from
 * iconList. onItemClick maps the tapped position to an action. Results go back through setResult
 * and finish, either directly or from onActivityResult, which relays a child screen's "out"
 * string. The log upload runs on a worker thread that fills the shared extras field and posts to
 * resultHandler, which returns that bundle on the main thread.
 */
package com.tallatix.vposzmc.trans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tallatix.vposzmc.MenuApp;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.starticon.MyService;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import unnamed.BitmapGridAdapter;
import unnamed.LocalOrderStore;
import unnamed.AppState;
import unnamed.OrderRecord;
import unnamed.UpdateChecker;
import unnamed.PathConfig;
import unnamed.StringUtils;
import unnamed.InputDialog;
import unnamed.DateUtil;
import unnamed.PasswordDialog;

/**
 * Both listener interfaces are implemented by the activity itself; the grid uses the item-click
 * one, while onClick handles no view ids.
 */
public class Other_Trans extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	public GridView gridView = null;
	//定义图标Bitmap对象
	public Bitmap reprintIcon = null;
	public Bitmap detailIcon = null;
	public Bitmap totalIcon = null;
	public Bitmap updateIcon = null;
	public Bitmap uploadIcon = null;
	public Bitmap settingIcon = null;
	public Bitmap unknownIcon = null;
	public Bitmap scanIcon = null;
	//封装图标的List
	public List<Bitmap> iconList = null;
	/**
	 * JSON of MIS_IN_DATA taken from the caller's "in" extra in onCreate and parsed again on every
	 * grid tap.
	 */
	public String inputData = null;
	/**
	 * Result bundle shared between uploadTask on the worker thread and resultHandler on the main
	 * thread; uploadTask replaces it with a fresh Bundle on each run, and onKeyDown also writes
	 * into it.
	 */
	public Bundle extras = new Bundle();
	/**
	 * The option.properties path, set in onCreate and read again in onPause and onRestart.
	 */
	public String configPath;
	/**
	 * Name of the log file to upload, such as "Vpos-05.log", set when a log date is picked.
	 */
	public String logName;
	/**
	 * Held as a field so the click listener built in onItemClick can dismiss the dialog and read
	 * its two EditTexts after show has returned.
	 */
	public InputDialog inputDialog;
	/**
	 * Used only by uploadTask, for connect, changeDirectory, uploadFile and disconnect, each of
	 * which reports success as a boolean.
	 */
	public AppState ftpClient = new AppState();
	/**
	 * Filled from the caller's JSON on each grid tap; uploadTask puts it in the remote log file
	 * name, and the upload only starts after a tap has set it.
	 */
	public String posNo  = "";

	/**
	 * Set in onCreate from isAPI: true for every value other than "0", including a missing key,
	 * because a null isApi is not equal to "0".
	 */
	public boolean apiEnabled = false; // api是否启用

	// 初始化图标，封装到List中
	public final void loadImages() {
		// The list order is the grid order, and onItemClick maps position pos to case pos + 1.
		// With apiEnabled false the unknown-trade icon is left out, so the scan icon sits at
		// position 6 and lands in case 7 instead of case 8.
		iconList = new ArrayList<Bitmap>();
		//获取图片
		reprintIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/reprint.png"));
		detailIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/detail.png"));
		totalIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/total.png"));
		updateIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/updateapk.png"));
		uploadIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/uploadlog.png"));
		settingIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/setting.png"));
		// unknownIcon is decoded only under apiEnabled and otherwise stays null, which is why the
		// add below carries the same condition.
		if (apiEnabled) {
			unknownIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/unknowntrans.png"));
		}
		scanIcon = BitmapFactory.decodeStream(Other_Trans.class.getResourceAsStream("/res/drawable/saoma3.png"));
		//将图标添加到list
		iconList.add(reprintIcon);
		iconList.add(detailIcon);
		iconList.add(totalIcon);
		iconList.add(updateIcon);
		iconList.add(uploadIcon);
		iconList.add(settingIcon);
		if (apiEnabled) {
			iconList.add(unknownIcon);
		}
		iconList.add(scanIcon);


	}

	/**
	 * Reads iconList, so it must run after loadImages; the transparent selector removes the
	 * default highlight drawn behind a tapped item.
	 */
	public final void initGrid(){
		//为GridView设置适配器
		gridView = findViewById(R.id.other_trans_gridview);
		BitmapGridAdapter adapter = new BitmapGridAdapter(iconList,getLayoutInflater());
		gridView.setAdapter(adapter);
		//设置GridView的背景为空
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//设置项目单击事件的监听器
		gridView.setOnItemClickListener(this);
	}
	/**
	 * 得到Properties
	 * @param context 上下文
	 * @param fileName 属性文件路径
	 * @return Properties
	 */
	public Properties loadProperties(Context context, String fileName) {
		// Any failure opening or parsing the file, a missing file included, is printed and
		// swallowed, so the caller gets an empty Properties and sees every key as null; the stream
		// is closed in finally whether or not loading worked.
		Properties properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			properties.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

		}
		return properties;
	}


	//获取选中项目后开启Activity的操作
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
							long id) {

		//定义Intent对象
		Intent intent = new Intent();
		Gson gsonData = new Gson();

		// Each tap reparses the caller's JSON just to refresh posNo.
		MIS_IN_DATA mis_in_data = new Gson().fromJson(inputData, new TypeToken<MIS_IN_DATA>() {
		}.getType());
		posNo = mis_in_data.getMis_posno();
		Bundle extras1 = new Bundle();

		// Grid positions are zero-based, so the first icon runs case 1; see loadImages for how the
		// icon count shifts the last two cases.
		switch (pos + 1) {
			case 1://打印重印，打印最新一笔
				LocalOrderStore orderStore = new LocalOrderStore(Other_Trans.this);
				// Looks up the newest stored order for today's date; its isApi flag picks which
				// screen performs the reprint, and both are sent trans type "21".
				OrderRecord lastOrder = orderStore.findLastByDate(DateUtil.getDate());
				if (lastOrder != null) {
					// Orders flagged 1 go through startNewTrans with request code 5; others go to
					// MenuApp with request code 1, whose reply onActivityResult relays like any
					// other.
					if (lastOrder.getIsApi() == 1) {
						MIS_IN_DATA reprintRequest = new MIS_IN_DATA();

						reprintRequest.setTrans_type("21");

						String reprintJson = gsonData.toJson(reprintRequest);

						startNewTrans(reprintJson);

					} else {
						extras1 = new Bundle();
						MIS_IN_DATA reprintRequest = new MIS_IN_DATA();

						reprintRequest.setTrans_type("21");


						String reprintJson = new Gson().toJson(reprintRequest);
						extras1.putString("in", reprintJson);
						intent.setClass(Other_Trans.this, MenuApp.class);
						intent.putExtras(extras1);
						startActivityForResult(intent, 1);
						return;
					}
				} else {
					// With no order today the message is returned as result code 1 and the
					// activity closes without opening any screen.
					extras1.putString("out", "当日无交易");
					intent.putExtras(extras1);
					Other_Trans.this.setResult(1, intent);
					Other_Trans.this.finish();
				}


				return;
			case 2: // 交易明细
				// Cases 2 and 3 open the same list screen with request code 2 and differ only in
				// the "in" value, "0" here and "1" in case 3.
				intent.setClass(Other_Trans.this, DetailtListView.class);
				extras1 = new Bundle();
				extras1.putString("in", "0");
				intent.putExtras(extras1);
				startActivityForResult(intent, 2);
				return;
			case 3: // 交易统计
				intent.setClass(Other_Trans.this, DetailtListView.class);
				extras1 = new Bundle();
				extras1.putString("in", "1");
				intent.putExtras(extras1);
				startActivityForResult(intent, 2);
				return;
			case 4: // 软件更新
				// "否" returns result 1 and closes; "是" leaves this screen open while the update
				// check runs, and only an exception thrown by it is shown, as a toast.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示").setMessage("是否检查更新？")
						.setNegativeButton("否", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								dialog.dismiss();
								bundle.putString("out", "取消软件更新");
								intent.putExtras(bundle);
								Other_Trans.this.setResult(1, intent);
								Other_Trans.this.finish();
							}
						})
						.setPositiveButton("是", new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								//执行更新程序
								UpdateChecker updateHelper = new UpdateChecker(Other_Trans.this);
								try {
									updateHelper.checkForUpdate();
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(Other_Trans.this, e.getMessage(), Toast.LENGTH_LONG).show();
								}
							}
						}).show();

				return;
			case 5: // 日志上传
				// One-element arrays let the anonymous click listener below assign these values,
				// since Java only lets inner classes use effectively final locals.
				final String[] dateYear = {""};
				final String[] dateMonth = {""};
				final String[] dateDay = {""};
				final String[] dateResult = {""};
				Calendar calendar = Calendar.getInstance();
				// The date-set callback is null, so the chosen date is read only when the positive
				// button is pressed, straight from the dialog's DatePicker.
				final DatePickerDialog dialog = new DatePickerDialog(Other_Trans.this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						DatePicker dp = dialog.getDatePicker();
						dateYear[0] = Integer.toString(dp.getYear());
						// getMonth() 从0开始，补零按实际月份判断
						if (dp.getMonth() + 1 < 10) {
							dateMonth[0] = "0" + (dp.getMonth() + 1);
						} else {
							dateMonth[0] = (dp.getMonth() + 1) + "";
						}
						// Days are padded the same way as months, so day 5 gives "05" and
						// dateResult is the year followed by a two-digit month and a two-digit
						// day.
						if (dp.getDayOfMonth() < 10) {
							dateDay[0] = "0" + dp.getDayOfMonth();
						} else {
							dateDay[0] = dp.getDayOfMonth() + "";
						}

						dateResult[0] = dateYear[0] + dateMonth[0] + dateDay[0];

						// 按所选日期生成日志文件名
						logName = "Vpos-" + dateResult[0].substring(6, 8) + ".log";
						// Characters 6 to 8 of dateResult are the day alone, so the 5th of any
						// month gives "Vpos-05.log"; the name carries no month or year. The upload
						// then runs on a separate thread and reports back through resultHandler.
						Toast.makeText(Other_Trans.this, logName, Toast.LENGTH_SHORT).show();
						new Thread(uploadTask).start();
					}
				});
				// Cancelling the date picker returns "用户取消" with result 1 and closes this screen.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Bundle extras1 = new Bundle();
						Intent intent = new Intent();
						extras1.putString("out", "用户取消");
						intent.putExtras(extras1);
						Other_Trans.this.setResult(1, intent);
						Other_Trans.this.finish();
					}
				});
				dialog.show();
				return;

			case 6://密码设定
				// A "cancel" reply from showAndWait returns result 1; any other reply is taken as
				// an entered password and compared with "SysPwd" from the "SP" preferences, which
				// falls back to a built-in default when nothing is stored.
				PasswordDialog passwordDialog = new PasswordDialog(Other_Trans.this,this, "参数设置", true);
				if ("cancel".equals(passwordDialog.showAndWait())) {
					Bundle bundle = new Bundle();
					bundle.putString("out", "取消输入密码");
					intent.putExtras(bundle);
					Other_Trans.this.setResult(1, intent);
					Other_Trans.this.finish();
				} else {
					String enteredPwd = passwordDialog.getResult();
					SharedPreferences config = getSharedPreferences("SP", MODE_PRIVATE);
					String savedPwd = config.getString("SysPwd", "166831");
					boolean check = savedPwd.equals(enteredPwd);
					if (check) {
						// A match opens the settings screen with request code 5; a mismatch shows
						// a toast and returns result 1.
						intent.setClass(Other_Trans.this, CsszActivityNew.class);
						startActivityForResult(intent, 5);
					} else {
						Bundle bundle1 = new Bundle();
						Toast.makeText(Other_Trans.this, "密码输入错误", Toast.LENGTH_LONG).show();
						bundle1.putString("out", "密码输入错误");
						intent.putExtras(bundle1);
						Other_Trans.this.setResult(1, intent);
						Other_Trans.this.finish();
					}
				}
				return;
			case 7: // 未知交易
				// With apiEnabled true this slot is the unknown-trade icon and opens
				// UTransListView under request code 2; with it false the slot holds the scan icon,
				// so the else branch runs the same amount-and-QR dialog as case 8.
				if (apiEnabled) {
					intent.setClass(Other_Trans.this, UTransListView.class);
					Bundle listExtras = new Bundle();
					intent.putExtras(listExtras);
					startActivityForResult(intent, 2);
				} else {
					if (apiEnabled) {
						MIS_IN_DATA mis_in_data_api = new MIS_IN_DATA();
						mis_in_data_api.setTrans_type("30");
						startNewTrans(gsonData.toJson(mis_in_data_api));
					} else {
						// 输入金额和二维码号的对话框
						inputDialog = new InputDialog(Other_Trans.this, "32", "");
						// One listener serves both dialog buttons by view id: button1 cancels and
						// returns result 1, button2 builds a type "30" request from the two fields
						// and starts TransActivity.
						View.OnClickListener dialogListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int id = v.getId();
								switch (id) {
									case R.id.dialog_button1:
										inputDialog.dismiss();
										Intent cancelIntent = new Intent();
										Bundle bundle_cancel = new Bundle();
										bundle_cancel.putString("out", "用户取消！");
										cancelIntent.putExtras(bundle_cancel);
										Other_Trans.this.setResult(1, cancelIntent);
										Other_Trans.this.finish();
										break;

									case R.id.dialog_button2:
										Bundle transExtras = new Bundle();
										MIS_IN_DATA mis_in_data = new MIS_IN_DATA();
										Gson gson = new Gson();
										mis_in_data.setTrans_type("30");

										// editText2 is read as the amount in yuan and editText1 as
										// the QR number.
										EditText amountEdit = inputDialog.findViewById(R.id.dialog_editText2);
										EditText qrNoEdit = inputDialog.findViewById(R.id.dialog_editText1);

										String tempVal = amountEdit.getText().toString();

										String qrNo = qrNoEdit.getText().toString();

										// The amount is converted from yuan to fen. For example,
										// "12.34" becomes 1234.00. An empty amount, or one that is
										// not a number, leaves the dialog open for another entry.
										try {
										BigDecimal amountInFen = new BigDecimal(tempVal).multiply(new BigDecimal("100"));

										// The fen value passes through a double before becoming a
										// string, so "12.34" ends as "1234" and a whole amount
										// such as "5" ends as "500".
										tempVal = new BigDecimal(amountInFen.doubleValue()).toString();
										} catch (NumberFormatException e) {
											Toast.makeText(Other_Trans.this, "请输入交易金额", Toast.LENGTH_SHORT).show();
											// This break leaves the switch with the dialog still
											// open and nothing sent, so the user can correct the
											// amount.
											break;
										}


										mis_in_data.setQRTrans_QrNo(qrNo);
										mis_in_data.setTrans_amount(tempVal);
										tempVal = gson.toJson(mis_in_data);

										intent.setClass(Other_Trans.this, TransActivity.class);
										transExtras.putString("in", tempVal);
										intent.putExtras(transExtras);
										// The flag is committed synchronously before TransActivity
										// starts, and the dialog is dismissed only after the
										// launch call has been made.
										Other_Trans.this.getSharedPreferences("SP", MODE_PRIVATE).edit().putBoolean("BOOLEAN_KEY", true).commit();
										// Request code 5 routes the trade result through
										// onActivityResult back to this activity's caller.
										Other_Trans.this.startActivityForResult(intent, 5);
										inputDialog.dismiss();
										break;
									default:
										break;
								}
							}
						};

						//为对话框中的取消和确认按钮添加监听单击事件的监听器
						inputDialog.setListeners(dialogListener, null);
						inputDialog.show();
						// Clearing FLAG_ALT_FOCUSABLE_IM after show lets the dialog's text fields
						// bring up the soft keyboard.
						inputDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

					}
				}
				break;


			case 8: // 扫码交易
				// With apiEnabled true the scan trade goes straight to NewTransActivity with type
				// "30" and no amount; otherwise the dialog collects the amount and QR number
				// first.
				if (apiEnabled) {
					MIS_IN_DATA mis_in_data_api = new MIS_IN_DATA();
					mis_in_data_api.setTrans_type("30");
					startNewTrans(gsonData.toJson(mis_in_data_api));
				} else {
					// 输入金额和二维码号的对话框
					inputDialog = new InputDialog(Other_Trans.this, "32", "");
					View.OnClickListener dialogListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							switch (id) {
								case R.id.dialog_button1:
									inputDialog.dismiss();
									Intent cancelIntent = new Intent();
									Bundle bundle_cancel = new Bundle();

									bundle_cancel.putString("out", "用户取消！");

									cancelIntent.putExtras(bundle_cancel);
									Other_Trans.this.setResult(1, cancelIntent);
									Other_Trans.this.finish();

									break;

								case R.id.dialog_button2:

									Bundle transExtras = new Bundle();
									MIS_IN_DATA mis_in_data = new MIS_IN_DATA();
									Gson gson = new Gson();
									mis_in_data.setTrans_type("30");

									EditText amountEdit = inputDialog.findViewById(R.id.dialog_editText2);
									EditText qrNoEdit = inputDialog.findViewById(R.id.dialog_editText1);

									String tempVal = amountEdit.getText().toString();

									String qrNo = qrNoEdit.getText().toString();

									try {
									BigDecimal amountInFen = new BigDecimal(tempVal).multiply(new BigDecimal("100"));

									// Same yuan-to-fen conversion as in case 7; a blank or
									// non-numeric amount shows a toast and keeps the dialog open.
									tempVal = new BigDecimal(amountInFen.doubleValue()).toString();
									} catch (NumberFormatException e) {
										Toast.makeText(Other_Trans.this, "请输入交易金额", Toast.LENGTH_SHORT).show();
										break;
									}


									mis_in_data.setQRTrans_QrNo(qrNo);
									mis_in_data.setTrans_amount(tempVal);
									tempVal = gson.toJson(mis_in_data);

									intent.setClass(Other_Trans.this, TransActivity.class);
									transExtras.putString("in", tempVal);
									intent.putExtras(transExtras);
									Other_Trans.this.getSharedPreferences("SP", MODE_PRIVATE).edit().putBoolean("BOOLEAN_KEY", true).commit();
									Other_Trans.this.startActivityForResult(intent, 5);
									inputDialog.dismiss();

									break;
								default:
									break;
							}
						}
					};

					//为对话框中的取消和确认按钮添加监听单击事件的监听器
					inputDialog.setListeners(dialogListener, null);
					inputDialog.show();
					inputDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				}
				break;
			default:
				return;
		}

	}

	//快捷操作
	public final void startNewTrans(String json) {

		// Used by the API reprint and the API scan trade; request code 5 sends the reply through
		// onActivityResult, which passes it up to the caller.
		Intent intent = new Intent();

		intent.setClass(Other_Trans.this, NewTransActivity.class);

		Bundle extras = new Bundle();

		extras.putString("in", json);

		intent.putExtras(extras);

		// One-shot launch token of the trade screen, set right before each start as MenuApp does.
		getSharedPreferences("SP", MODE_PRIVATE).edit().putBoolean("BOOLEAN_KEY", true).commit();
		startActivityForResult(intent, 5);

	}


	/**
	 * Runs on the thread started from the log-date dialog and reads logName, posNo and
	 * option.properties. Each outcome writes one message into the shared extras and posts what 1,
	 * so the caller learns which step succeeded or failed.
	 */
	public Runnable uploadTask = new Runnable() {

		@Override
		public void run() {
			String logFilePath = PathConfig.logDir;

			String propertyPath = PathConfig.keyDir + "option.properties";
			String logPath = logFilePath + logName;
			Properties props = new Properties();
			props = loadProperties(Other_Trans.this, propertyPath);
			// A missing or empty updateip gives an empty host string, which is still passed to
			// connect.
			String ipStr = StringUtils.isNotEmpty(props.getProperty("updateip")) ? props
					.getProperty("updateip").trim()
					: "";
			// A new Bundle replaces the field before this run writes its message, so stale values
			// from earlier do not remain.
			extras = new Bundle();
			Message message = new Message();

			// Port 21 is the standard FTP control port; the steps go connect, change into trace/,
			// upload, disconnect, each only after the one before it succeeded.
			if (ftpClient.connect(ipStr, "FTP_USER", "FTP_PASSWORD", 21)) {

				if (ftpClient.changeDirectory("trace/")) {
					// Characters 5 to 7 of logName are its day digits, so "Vpos-05.log" on a
					// terminal whose posNo is P1 is stored as "Vpos-P1-05.log".
					String remoteFileName = ("Vpos-" + posNo + "-" +
							logName.substring(5, 7) + ".log");

					if (ftpClient.uploadFile(logPath, remoteFileName)) {
						if (ftpClient.disconnect()) {
							extras.putString("out", "上传成功，关闭ftp连接成功");
							message.what = 1;
							resultHandler.sendMessage(message);
						} else {
							extras.putString("out", "上传成功，关闭ftp连接失败");
							message.what = 1;
							resultHandler.sendMessage(message);
						}
					} else {
						extras.putString("out", "上传失败");
						message.what = 1;
						resultHandler.sendMessage(message);
					}
				} else {
					extras.putString("out", "切换ftp目录失败");
					message.what = 1;
					resultHandler.sendMessage(message);
				}
			} else {
				extras.putString("out", "连接ftp服务器失败");
				message.what = 1;
				resultHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * its messages are handled on that thread; only what 1 is acted on, returning the extras
	 * bundle with result 1.
	 */
	public Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent();
			if (msg.what == 1) {
				intent.putExtras(extras);
				Other_Trans.this.setResult(1, intent);
				Other_Trans.this.finish();
			}
		}

	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.other_trans);

		Intent intent = getIntent();

		inputData = intent.getStringExtra("in");

		// An absent or empty "in" returns result 1 with an error and asks the activity to finish;
		// finish does not end onCreate, so the steps below still run.
		if (inputData == null || "".equals(inputData)) {

			Bundle extras_in = new Bundle();

			extras_in.putString("out", "参数为空!");

			intent.putExtras(extras_in);

			Other_Trans.this.setResult(1, intent);

			this.finish();

		}

		if (inputData == null || "".equals(inputData)) {
			Bundle extras_in = new Bundle();
			extras_in.putString("out", "参数为空!");

			intent.putExtras(extras_in);

			Other_Trans.this.setResult(1, intent);

			this.finish();

		}

		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用

		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值

		p.width = (int) (d.getWidth() * 0.4); // 宽度为屏幕的40%

		p.height = (int) (d.getHeight() * 0.8); // 高度为屏幕的80%

		p.alpha = 0.8f; // 不透明度

		configPath = PathConfig.keyDir + "option.properties";
		Properties props = new Properties();
		props = loadProperties(this, configPath);

		// isshowwindow "1" stops MyService while this screen is in front; onPause and onRestart
		// read the flag again and start or stop the service.
		String isShowWindow = props.getProperty("isshowwindow") != null ? props
				.getProperty("isshowwindow").trim() : "";

		String isApi = props.getProperty("isAPI");

		// 使用新接口标志
		apiEnabled = (!"0".equals(isApi));

		Intent serviceIntent = new Intent(this,
				MyService.class);
		if ("1".equals(isShowWindow)) {
			this.stopService(serviceIntent);
		}

		// loadImages depends on apiEnabled, so it comes after the properties are read, and
		// initGrid comes after loadImages.
		loadImages();
		initGrid();


	}

	@Override
	public void onPause() {
		super.onPause();

		// The file is read again on each pause, so an edit made since onCreate is picked up; "1"
		// starts MyService while this screen is hidden and any other value stops it.
		Properties props = new Properties();
		props = loadProperties(this, configPath);
		String isShowWindow = props.getProperty("isshowwindow") == null ? ""
				: props.getProperty("isshowwindow").trim();

		Intent serviceIntent = new Intent(this, MyService.class);
		if ("1".equals(isShowWindow)) {
			this.startService(serviceIntent);
		} else {
			this.stopService(serviceIntent);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Unlike onCreate, a "1" here starts MyService rather than stopping it when the screen
		// comes back.
		Properties props = new Properties();
		props = loadProperties(this, configPath);
		String isShowWindow = props.getProperty("isshowwindow") == null ? ""
				: props.getProperty("isshowwindow").trim();

		Intent serviceIntent = new Intent(this, MyService.class);
		if ("1".equals(isShowWindow)) {
			this.startService(serviceIntent);
		} else {
			this.stopService(serviceIntent);
		}



	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Under RESULT_OK, request code 5 and every other request code take identical steps: the
		// child's "out" string is passed up unchanged with RESULT_OK. Result code 1 is relayed the
		// same way but keeps code 1; any other result code leaves this screen open.
		Intent intent = new Intent();
		//通过resultCode判断是否正确的接收
		if (resultCode == RESULT_OK) {
			//获取Bundle对象
			if (requestCode == 5) {
				Bundle bundle = data.getExtras();
				String jsonRstData = bundle.getString("out");
				MIS_OUT_DATA mis_out_data = new MIS_OUT_DATA();

				mis_out_data = new GsonBuilder().disableHtmlEscaping().create().
						fromJson(jsonRstData, new com.google.gson.reflect.TypeToken<MIS_OUT_DATA>() {
						}.getType());


				Bundle bundle_return = new Bundle();
				Intent intent_return = new Intent();
				bundle_return.putString("out", jsonRstData);
				//讲Bundle数据保存在Intent对象中
				intent_return.putExtras(bundle_return);
				setResult(RESULT_OK, intent_return);
				//结束当前Activity
				finish();
			} else {
				Bundle bundle = data.getExtras();
				String jsonRstData = bundle.getString("out");

				MIS_OUT_DATA mis_out_data = new MIS_OUT_DATA();


				mis_out_data = new GsonBuilder().disableHtmlEscaping().create().
						fromJson(jsonRstData, new com.google.gson.reflect.TypeToken<MIS_OUT_DATA>() {
						}.getType());


				Bundle bundle_return = new Bundle();
				Intent intent_return = new Intent();
				bundle_return.putString("out", jsonRstData);
				//讲Bundle数据保存在Intent对象中
				intent_return.putExtras(bundle_return);
				setResult(RESULT_OK, intent_return);
				//结束当前Activity
				finish();
			}
		}
		//通过resultCode判断是否正确的接收
		if (resultCode == 1) {
			String jsonRstData = data.getExtras().getString("out");

			Bundle bundle_return = new Bundle();
			Intent intent_return = new Intent();
			bundle_return.putString("out", jsonRstData);
			//讲Bundle数据保存在Intent对象中
			intent_return.putExtras(bundle_return);
			//设置回传数据为 1
			setResult(1, intent_return);
			//结束当前Activity
			finish();
		}
	}

	@SuppressLint("ResourceType")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The quit menu item returns "用户取消" with result 1, the same message the back key sends.
		if (id == R.id.quit) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("out", "用户取消");
			intent.putExtras(bundle);
			Other_Trans.this.setResult(1, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		switch (id) {

			default:
				break;
		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quit, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reuses the shared extras field, overwriting its "out" key, and returns result 1;
		// returning true keeps the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//初始化Intent对象
			Intent intent = new Intent();
			//通过Bundle存储数据
			extras.putString("out", "用户取消");
			//将Bundle对象赋给Intent
			intent.putExtras(extras);
			//设置返回数据
			setResult(1, intent);
			//关闭Activity
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
