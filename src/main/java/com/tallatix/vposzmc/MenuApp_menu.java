/*
 * Main menu of a payment terminal app: shows a grid of twelve icons and turns each tap into a
 * transaction request. Taps that need input collect amounts and reference numbers through dialogs
 * whose show calls return the entered value or "cancel". The code then fills an MIS_IN_DATA
 * object, serializes it to JSON with Gson, and hands it to MenuApp under the "in" extra via
 * startActivityForResult. The reply comes back under "out" in onActivityResult and is shown as a
 * toast. The "isshowwindow" key of option.properties, reread in onCreate, onPause and onRestart,
 * decides whether MyService runs, and the "SP" SharedPreferences hold the password checked before
 * the settings screen opens.
 */
package com.tallatix.vposzmc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tallatix.vposzmc.starticon.MyService;
import com.tallatix.vposzmc.trans.CsszActivityNew;
import com.tallatix.vposzmc.trans.MIS_IN_DATA;
import com.tallatix.vposzmc.trans.MIS_OUT_DATA;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import unnamed.AmountInputDialog;
import unnamed.BitmapGridAdapter;
import unnamed.DateUtil;
import unnamed.NumberInputDialog;
import unnamed.PasswordDialog;
import unnamed.PathConfig;
import unnamed.StringUtils;
import unnamed.UpdateChecker;

/**
 * Registered as the grid's item listener in initViews; each grid position maps to one case of
 * onItemClick.
 */
public class MenuApp_menu extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bitmaps in display order. Index i is the position onItemClick receives, so reordering the
     * adds in loadIcons changes which transaction each icon starts.
     */
    public List<Bitmap> menuIcons;// 存储图标的集合
    public Bitmap scanPayIcon = null;// 二维码消费icon
    public Bitmap scanRefundIcon = null;// 二维码退货icon
    public Bitmap scanQueryIcon = null;// 二维码支付查询icon
    public Bitmap otherIcon = null;// 其它icon
    public Bitmap signInIcon = null;// 签到icon
    public Bitmap balanceQueryIcon = null;// 查询icon
    public Bitmap consumeIcon = null;//消费icon
    public Bitmap voidIcon = null;// 撤销icon
    public Bitmap refundIcon = null;// 退货icon
    public Bitmap settleIcon = null;// 结算icon
    public Bitmap merchantScanIcon = null;//主扫icon
    public Bitmap settingsIcon = null;// 参数设置icon

    public GridView menuGrid; // 主菜单

    public TextView copyrightText; // 版权信息

    /**
     * Opened at the end of loadIcons under the name "SP" and read in onResume. loadIcons must
     * therefore run in onCreate before the first onResume. The keys used here are "SysPwd" and
     * "firstRun".
     */
    public SharedPreferences prefs;
    /**
     * Full path of option.properties under PathConfig.keyDir. It is set once in onCreate and
     * reused by onPause and onRestart to reread the floating window flag.
     */
    public String optionsPath;

    /**
     * Reads the floating window flag and, when it is "1", stops any running MyService while the
     * menu is created. onPause starts the service again under the same flag, so it runs only while
     * the menu is not in the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        optionsPath = PathConfig.keyDir + "option.properties";
        Properties property = new Properties();
        // loadProperties returns an empty Properties rather than null when the file cannot be
        // read. A missing file therefore yields a null property here, never an exception.
        property = loadProperties(MenuApp_menu.this, optionsPath);

        // The value is trimmed and a null becomes "". For example, " 1 " matches "1" below, while
        // an absent key gives "" and leaves the service alone.
        String isshowwindow = (property.getProperty("isshowwindow") == null ? ""
                : property.getProperty("isshowwindow").trim());
        Intent intent = new Intent(this, MyService.class);
        if("1".equals(isshowwindow)){
            stopService(intent);
        }

        // Order matters: loadIcons fills menuIcons and prefs, and initViews then hands menuIcons
        // to the grid adapter.
        loadIcons();// 加载图标
        initViews();// 初始化控件
    }

    /**
     * 加载资源
     */
    public final void loadIcons() {
        // A new list is built on each call. Every PNG is decoded from the class loader's resources
        // under /res/drawable/ rather than through R.drawable ids.
        menuIcons = new ArrayList<Bitmap>();
        scanPayIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/saoma4.png"));// 二维码消费

        scanRefundIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/saoma2.png"));// 二维码退货
        scanQueryIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/saoma3.png"));// 二维码支付查询

        otherIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/other.png"));// 其它

        signInIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/qiandao.png"));// 签到
        balanceQueryIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/chayue.png"));// 查询icon
        consumeIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/xiaofei.png"));//消费icon
        voidIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/chexiao.png"));// 撤销icon
        refundIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/tuihuo.png"));// 退货icon
        settleIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/jiesuan.png"));// 结算icon
        merchantScanIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/zhusao.png"));//主扫icon
        settingsIcon = BitmapFactory.decodeStream(MenuApp_menu.class
                .getResourceAsStream("/res/drawable/setting.png"));// 参数设置icon

        // The add order fixes the grid positions: 0 QR consume, 1 QR refund, 2 QR query, 3 other,
        // 4 sign-in, 5 query, 6 consume, 7 void, 8 refund, 9 settle, 10 merchant scan, 11
        // settings. These must match the case numbers in onItemClick.
        menuIcons.add(scanPayIcon);// 二维码消费图片加入集合
        menuIcons.add(scanRefundIcon);// 二维码退货图片加入集合
        menuIcons.add(scanQueryIcon);// 二维码支付查询图片加入集合
        menuIcons.add(otherIcon);// 其它图标加入集合

        menuIcons.add(signInIcon);// 签到图标加入集合
        menuIcons.add(balanceQueryIcon);// 查询图标加入集合
        menuIcons.add(consumeIcon);//消费图标加入集合
        menuIcons.add(voidIcon);// 撤销图标加入集合
        menuIcons.add(refundIcon);// 退货图标加入集合
        menuIcons.add(settleIcon);// 结算图标加入集合
        menuIcons.add(merchantScanIcon);//主扫图标加入集合
        menuIcons.add(settingsIcon);// 参数设置图标加入集合

        //初始化sp对象
        prefs = getSharedPreferences("SP", MODE_PRIVATE);
    }

    //初始化sp内对应的系统类内存信息
    public final void initPreferences() {
        //管理员默认密码
        prefs.edit().putString("SysPwd", "000000").commit();

        //标记系统已经首次运行
        prefs.edit().putInt("firstRun", 1).commit();
    }

    /**
     * 初始化控件
     */
    public final void initViews() {
        //初始化主菜单
        menuGrid = (GridView) findViewById(R.id.gridview_menu);
        //初始化版权标记
        copyrightText = (TextView) findViewById(R.id.shop_footer_textview);

        //初始化gridview的适配器
        BitmapGridAdapter adapter = new BitmapGridAdapter(menuIcons, getLayoutInflater());
        //初始化导航框
        menuGrid.setAdapter(adapter);
        //取消背景颜色
        menuGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        //初始化点击事件监听器
        menuGrid.setOnItemClickListener(this);
        //初始化版权号
        try {
            // The version suffix comes from the installed package's versionName. If the package
            // lookup throws, the trace is printed and the footer text is not set.
            copyrightText.setText("Copyright @ 2019 示例软件 工行MIS-API "+ "Version "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从指定路径读取配置文件，读取失败时返回空配置
     */
    public Properties loadProperties(Context context, String path) {
        // Any exception while opening or loading is caught and printed, so callers always get a
        // Properties object. Keys read before a failure in load stay in it. The stream is closed
        // in finally, and close errors are ignored.
        Properties properties = new Properties();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            properties.load(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return properties;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 控件点击事件处理
     */
    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            default:
                break;
        }

    }

    /**
     * 交易结果返回处理
     */
    @Override
    public void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Request code 1 is used by every grid transaction sent to MenuApp. Other codes, such as 5
        // from the settings entry at position 11, fall to the else branch below.
        String str = "";
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The "out" extra is JSON parsed into MIS_OUT_DATA. Code "00" shows rspcode_txt,
                // or "交易成功" when that text is empty. Any other non-empty code shows rspcode_txt.
                // An empty rspcode shows nothing.
                str = data.getExtras().getString("out");
                MIS_OUT_DATA outData;
                outData = new MIS_OUT_DATA();
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                TypeToken<MIS_OUT_DATA> typeToken = new TypeToken<MIS_OUT_DATA>() {
                };
                // The TypeToken supplies the target type, and the parse result replaces the empty
                // MIS_OUT_DATA created just above.
                outData = gson.fromJson(str, typeToken.getType());
                if (StringUtils.isNotEmpty(outData.getRspcode())) {
                    if (outData.getRspcode().equals("00")) {
                        if (StringUtils.isNotEmpty(outData.getRspcode_txt())) {
                            Toast.makeText(MenuApp_menu.this,
                                    outData.getRspcode_txt(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MenuApp_menu.this, "交易成功", Toast.LENGTH_LONG)
                                    .show();
                        }

                    } else {

                        Toast.makeText(MenuApp_menu.this,
                                outData.getRspcode_txt(), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            // With RESULT_FIRST_USER the "out" string is shown as-is instead of being parsed.
            if (resultCode == RESULT_FIRST_USER) {
                str = data.getExtras().getString("out");
                Toast.makeText(MenuApp_menu.this, str, Toast.LENGTH_LONG).show();
            }
        } else {
            // For request codes other than 1, RESULT_OK and RESULT_FIRST_USER both show the raw
            // "out" string. Any other result code, such as RESULT_CANCELED, shows nothing on
            // either branch.
            if (resultCode == RESULT_OK) {
                str = data.getExtras().getString("out");
                Toast.makeText(MenuApp_menu.this, str, Toast.LENGTH_LONG).show();
            }
            if (resultCode == RESULT_FIRST_USER) {
                str = data.getExtras().getString("out");
                Toast.makeText(MenuApp_menu.this, str, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 创建菜单条
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.main, whose item1, item2 and item3 are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * 菜单条控件功能选择
     */
    @Override
    @SuppressLint("ResourceType")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including default, returns true, so the selection is always reported as
        // consumed.
        switch (item.getItemId()) {
            case R.id.item1:
                // showAndWait returns "cancel" when the user backs out. Otherwise the typed text
                // is read via getResult and compared with SysPwd, defaulting to "000000" when the
                // key is absent. That is the same value initPreferences writes. This path starts
                // CsszActivityNew without a request code, unlike grid position 11.
                PasswordDialog passwordDialog = new PasswordDialog(
                        MenuApp_menu.this, this, "参数设置", true);
                Object password = passwordDialog.showAndWait();
                if ("cancel".equals(password)) {

                    return true;
                }
                password = passwordDialog.getResult();

                if (prefs.getString("SysPwd", "000000").equals(password)) {
                    startActivity(new Intent(this, CsszActivityNew.class));
                } else {
                    Toast.makeText(this, "密码输入错误", Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.item2:
                // One-element arrays let the anonymous listener write results, because captured
                // locals must be effectively final.
                final String[] dateOut = {""};
                final String[] yearOut = {""};
                final String[] monthOut = {""};
                final String[] dayOut = {""};
                Calendar today = Calendar.getInstance();
                // The picker opens on today's year, month and day taken from the Calendar; the
                // date is only shown as a toast, not stored.
                new DatePickerDialog(MenuApp_menu.this, 0,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                yearOut[0] = Integer.toString(year);

                                // monthOfYear is zero-based, hence the +1. Month and day are
                                // zero-padded to two digits, so monthOfYear 2 and dayOfMonth 7
                                // give "03" and "07".
                                if ((monthOfYear + 1) < 10) {
                                    monthOut[0] = "0" + (monthOfYear + 1);
                                } else {

                                    monthOut[0] = "" + (monthOfYear + 1);
                                }

                                if ((dayOfMonth) < 10) {

                                    dayOut[0] = "0" + (dayOfMonth);
                                } else {
                                    dayOut[0] = "" + (dayOfMonth);

                                }
                                // The year string comes first, so the toast text is year digits
                                // followed by the two-digit month and day, in yyyyMMdd form.
                                dateOut[0] = yearOut[0] + monthOut[0] + dayOut[0];
                                Toast.makeText(MenuApp_menu.this, dateOut[0],
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today
                        .get(Calendar.DAY_OF_MONTH)).show();

                return true;

            case R.id.item3:

                // Asks for confirmation first. "否" only dismisses; "是" runs
                // UpdateChecker.checkForUpdate inside the click handler.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("是否检查更新？")
                        .setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                })
                        .setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        UpdateChecker updateChecker = new UpdateChecker(
                                                MenuApp_menu.this);
                                        try {
                                            // Any exception from the check is printed and its
                                            // message shown as a long toast; the dialog has
                                            // already been answered.
                                            updateChecker.checkForUpdate();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(MenuApp_menu.this,
                                                    e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }).show();

                return true;

            default:
                return true;
        }

    }

    /**
     * firstRun reads 0 when the key is absent, so on the first resume initPreferences commits
     * SysPwd "000000" and firstRun 1. Later resumes skip it unless the "SP" preferences are
     * cleared.
     */
    @Override
    public void onResume() {//由暂停与停止状态返回
        super.onResume();
        //检查当前sp内是否已经标记过系统首次运行
        if (prefs.getInt("firstRun", 0) == 0) {
            //进行对应的初始化
            initPreferences();
        }
    }

    @Override
    public void onRestart() {//stop状态启动时
        // Called when the stopped activity comes back. It rereads option.properties so the current
        // flag applies: "1" starts MyService, anything else stops it.
        super.onRestart();
        //从配置文件内重读悬浮功能
        Properties properties = new Properties();
        properties = loadProperties(MenuApp_menu.this, optionsPath);

        String isShowWindow = (properties.getProperty("isshowwindow") == null ? "" : properties.getProperty("isshowwindow").trim());
        Intent intent = new Intent(this, MyService.class);

        if ("1".equals(isShowWindow)) {
            //启动悬浮服务
            startService(intent);
        } else {
            //关闭悬浮服务
            stopService(intent);
        }
    }

    @Override
    public void onPause() {
        // Runs each time the menu leaves the foreground, including when a transaction activity
        // opens. It reapplies the flag from the file: start MyService on "1", otherwise stop it.
        super.onPause();
        Properties properties = new Properties();
        properties = loadProperties(MenuApp_menu.this, optionsPath);

        String isShowWindow = (properties.getProperty("isshowwindow") == null ? "" : properties.getProperty("isshowwindow").trim());
        Intent intent = new Intent(this, MyService.class);

        //onPause方法启动
        if ("1".equals(isShowWindow)) {
            //启动对应的悬浮程序主体处理
            startService(intent);
        } else {
            //关闭对应的悬浮功能处理
            stopService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * GridView菜单选项对应点击事件处理
     * parent 调用的父对象参数信息
     * view 当前可视化的选项
     * position 当前点击选项的位置处理
     * id 点击选项对应的行id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The shared intent, gson, request and extras are used by most cases. Cases 3 and 5 build
        // their own Intent and Bundle, and cases 6, 7 and 8 replace intent with a new explicit
        // one.
        Intent intent = new Intent();
        Gson gson = new Gson();
        MIS_IN_DATA request = new MIS_IN_DATA();
        Bundle extras = new Bundle();
        //根据不同的点击按钮对应进行交易处理
        switch (position) {
            case 0://扫码消费
                AmountInputDialog qrPayAmountDialog = null;
                NumberInputDialog qrPayCodeDialog = null;
                String qrPayAmount = null;

                // showBlocking returns "cancel" when the user backs out. The method then toasts
                // and returns, so nothing is launched.
                qrPayAmountDialog = new AmountInputDialog(this, this, "二维码消费", true);

                if ("cancel".equals(qrPayAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                qrPayAmount = qrPayAmountDialog.getResult();

                // The entered amount is parsed as a decimal number of yuan and multiplied by 100
                // to get fen.
                BigDecimal qrPayFen = new BigDecimal(qrPayAmount);
                BigDecimal qrPayRate = new BigDecimal("100");
                // new BigDecimal throws NumberFormatException if getResult returns text that is
                // not a plain number.
                qrPayFen = qrPayFen.multiply(qrPayRate);

                // The product passes through doubleValue and new BigDecimal(double), which drops
                // trailing zeros for whole values. For example, "12.34" gives 1234.00, then
                // 1234.0, then "1234", while "0.125" gives "12.5".
                String qrPayFenText = new BigDecimal(qrPayFen.doubleValue()).toString();

                // 30 is passed as the dialog's length argument; showAndWait returns "cancel" on
                // back-out, and getResult supplies the text otherwise.
                qrPayCodeDialog = new NumberInputDialog(this, this, "二维码消费", "请输入交易支付码,"
                        + "输入内容为0000时认为不输入交易支付码", 30, (byte) 0x10);

                if ("cancel".equals(qrPayCodeDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入支付码", Toast.LENGTH_LONG).show();
                    return;
                }
                String payCode = qrPayCodeDialog.getResult();
                request = new MIS_IN_DATA();
                // Trans type "27". The pay code goes into QRTrans_QrNo only when it is non-empty;
                // otherwise that field keeps its MIS_IN_DATA default.
                request.setTrans_type("27");//类型：二维码消费
                request.setTrxname("二维码消费");
                request.setTrans_amount(qrPayFenText);//进行金额处理
                if (StringUtils.isNotEmpty(payCode)) {//进行二维码的判别处理
                    request.setQRTrans_QrNo(payCode);
                }
                String qrPayJson = gson.toJson(request);
                intent.setClass(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", qrPayJson);
                intent.putExtras(extras);
                // Request code 1 routes MenuApp's reply to the JSON-parsing branch of
                // onActivityResult.
                startActivityForResult(intent, 1);

                break;
            case 1://二维码退货
                AmountInputDialog qrRefundAmountDialog = null;
                NumberInputDialog qrRefundOrderDialog = null;
                String qrRefundAmount = null;

                qrRefundAmountDialog = new AmountInputDialog(this, this, "二维码退货", true);

                if ("cancel".equals(qrRefundAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                qrRefundAmount = qrRefundAmountDialog.getResult();

                BigDecimal qrRefundFen = new BigDecimal(qrRefundAmount);
                BigDecimal qrRefundRate = new BigDecimal("100");
                qrRefundFen = qrRefundFen.multiply(qrRefundRate);

                String qrRefundFenText = new BigDecimal(qrRefundFen.doubleValue()).toString();

                qrRefundOrderDialog = new NumberInputDialog(this, this, "二维码退货", "请输入交易商户订单号,"
                        + "输入内容为0000时认为不输入交易商户订单号", 30, (byte) 0x10);

                if ("cancel".equals(qrRefundOrderDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入订单号", Toast.LENGTH_LONG).show();
                    return;
                }
                String orderNo = qrRefundOrderDialog.getResult();
                request = new MIS_IN_DATA();
                // Trans type "29". The merchant order number goes into the same QRTrans_QrNo field
                // that case 0 uses for the pay code.
                request.setTrans_type("29");//类型：二维码退货
                request.setTrxname("二维码退货");
                request.setTrans_amount(qrRefundFenText);//进行金额处理
                if (StringUtils.isNotEmpty(orderNo)) {//进行订单号的判别处理
                    request.setQRTrans_QrNo(orderNo);
                }
                String qrRefundJson = gson.toJson(request);
                intent.setClass(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", qrRefundJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);

                break;
            case 2://二维码支付状态查询
                NumberInputDialog qrQueryOrderDialog = null;

                qrQueryOrderDialog = new NumberInputDialog(this, this, "二维码支付查询", "请输入交易商户订单号", 30, (byte) 0x10);

                if ("cancel".equals(qrQueryOrderDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入交易商户订单号", Toast.LENGTH_LONG).show();
                    return;
                }
                String queryOrderNo = qrQueryOrderDialog.getResult();
                request = new MIS_IN_DATA();
                // Trans type "30" carries only the order number, with no amount and no trxname.
                request.setTrans_type("30");//类型：二维码支付查询
                if (StringUtils.isNotEmpty(queryOrderNo)) {//进行交易商户订单号的判别处理
                    request.setQRTrans_QrNo(queryOrderNo);
                }
                String qrQueryJson = gson.toJson(request);
                intent.setClass(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", qrQueryJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);

                break;
            case 3:
                Intent otherIntent = new Intent();
                request = new MIS_IN_DATA();

                // Trans type "ff" is sent with a fixed mis_posno of "123456" and no user input,
                // through its own Intent and Bundle.
                request.setTrans_type("ff");
                request.setMis_posno("123456");

                String otherJson = gson.toJson(request);

                otherIntent.setClass(MenuApp_menu.this, MenuApp.class);
                Bundle otherExtras = new Bundle();
                otherExtras.putString("in", otherJson);
                otherIntent.putExtras(otherExtras);
                startActivityForResult(otherIntent, 1);
                break;
            case 4:
                MIS_IN_DATA signInRequest = new MIS_IN_DATA();
                // Sign-in sends only trans type "20", with no dialog and no other fields set.
                signInRequest.setTrans_type("20");
                String signInJson = gson.toJson(signInRequest);
                intent.setClass(MenuApp_menu.this, MenuApp.class);

                extras.putString("in", signInJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
                break;
            case 5://查询
                Bundle balanceExtras = new Bundle();
                request = new MIS_IN_DATA();
                // Trans type "06" is sent with no other fields, through a new Bundle and an Intent
                // built with the target class.
                request.setTrans_type("06");
                String balanceJson = gson.toJson(request);
                balanceExtras.putString("in", balanceJson);
                Intent balanceIntent = new Intent(MenuApp_menu.this, MenuApp.class);
                balanceIntent.putExtras(balanceExtras);
                startActivityForResult(balanceIntent, 1);
                break;
            case 6://消费
                AmountInputDialog consumeAmountDialog = null;
                String consumeAmount = null;

                consumeAmountDialog = new AmountInputDialog(this, this, "消费", true);

                if ("cancel".equals(consumeAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                consumeAmount = consumeAmountDialog.getResult();

                // Same yuan-to-fen conversion as case 0; for example, "5" becomes "500".
                BigDecimal consumeFen = new BigDecimal(consumeAmount);
                BigDecimal consumeRate = new BigDecimal("100");
                consumeFen = consumeFen.multiply(consumeRate);

                consumeAmount = new BigDecimal(consumeFen.doubleValue()).toString();

                MIS_IN_DATA consumeRequest = new MIS_IN_DATA();
                // Trans type "05" with the amount in fen and a fixed pipe-separated print string
                // of label:value pairs.
                consumeRequest.setTrans_type("05");
                consumeRequest.setTrans_amount(consumeAmount);
                String printData = "订单号：123456|桌台：04|门店：001|";
                consumeRequest.setTrans_PrintData(printData);
                String consumeJson = gson.toJson(consumeRequest);
                intent = new Intent(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", consumeJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
                break;
            case 7: //撤销
                AmountInputDialog voidAmountDialog = null;
                NumberInputDialog voidReferenceDialog = null;
                String voidAmount = null;

                voidAmountDialog = new AmountInputDialog(this, this, "撤销", true);

                if ("cancel".equals(voidAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                voidAmount = voidAmountDialog.getResult();

                BigDecimal voidFen = new BigDecimal(voidAmount);
                BigDecimal voidRate = new BigDecimal("100");
                voidFen = voidFen.multiply(voidRate);

                voidAmount = new BigDecimal(voidFen.doubleValue()).toString();

                // The original retrieval reference number is read with 12 as the length argument.
                voidReferenceDialog = new NumberInputDialog(this, this, "撤销", "请输入原交易检索参考号", 12, (byte) 0x41);

                if ("cancel".equals(voidReferenceDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入原交易检索参考号", Toast.LENGTH_LONG).show();
                    return;
                }
                String voidReferenceNo = voidReferenceDialog.getResult();

                MIS_IN_DATA voidRequest = new MIS_IN_DATA();
                // Trans type "07" carries the amount in fen and the original reference number
                // entered above.
                voidRequest.setTrans_type("07");

                voidRequest.setTrans_amount(voidAmount);
                voidRequest.setTrans_referno(voidReferenceNo);

                String voidJson = gson.toJson(voidRequest);
                intent = new Intent(MenuApp_menu.this, MenuApp.class);

                extras.putString("in", voidJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);

                break;
            case 8: //退货
                AmountInputDialog refundAmountDialog = null;
                NumberInputDialog refundReferenceDialog = null;
                NumberInputDialog refundTerminalDialog = null;
                NumberInputDialog refundDateDialog = null;
                String refundAmount = null;
                String refundReferenceNo = null; //原交易检索参考号
                String refundTerminalNo = null; //原交易终端号
                String refundDate = null; //原交易日期

                // The refund asks four questions in turn: amount, original reference number, last
                // three terminal digits, and original date. A cancel at any step returns before a
                // request is built.
                refundAmountDialog = new AmountInputDialog(this, this, "退货", true);

                if ("cancel".equals(refundAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                refundAmount = refundAmountDialog.getResult();

                BigDecimal refundFen = new BigDecimal(refundAmount);
                BigDecimal refundRate = new BigDecimal("100");
                refundFen = refundFen.multiply(refundRate);

                refundAmount = new BigDecimal(refundFen.doubleValue()).toString();

                refundReferenceDialog = new NumberInputDialog(this, this, "退货", "请输入原交易检索参考号", 12, (byte) 0x41);

                if ("cancel".equals(refundReferenceDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入原交易检索参考号", Toast.LENGTH_LONG).show();
                    return;
                }
                refundReferenceNo = refundReferenceDialog.getResult();

                refundTerminalDialog = new NumberInputDialog(this, this, "退货", "请输入原交易终端号后三位", 3, (byte) 0x41);

                if ("cancel".equals(refundTerminalDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入原交易终端号", Toast.LENGTH_LONG).show();
                    return;
                }
                refundTerminalNo = refundTerminalDialog.getResult();

                refundDateDialog = new NumberInputDialog(this, this, "退货", "请输入原交易日期", 8, (byte) 0x32);

                if ("cancel".equals(refundDateDialog.showAndWait())) {
                    Toast.makeText(this, "取消输入原交易日期", Toast.LENGTH_LONG).show();
                    return;
                }
                refundDate = refundDateDialog.getResult();


                // Trans type "08" carries the four entered values plus a card number and expiry
                // set from fixed literals rather than user input.
                MIS_IN_DATA refundRequest = new MIS_IN_DATA();
                refundRequest.setTrans_type("08");

                refundRequest.setTrans_amount(refundAmount);
                refundRequest.setTrans_referno(refundReferenceNo);
                refundRequest.setTrans_date(refundDate);
                refundRequest.setTrans_termno(refundTerminalNo);
                refundRequest.setTrans_Orgcardno("6210000000000000");
                refundRequest.setTrans_Orgcardexp("2404");

                String refundJson = gson.toJson(refundRequest);
                intent = new Intent(MenuApp_menu.this, MenuApp.class);

                extras.putString("in", refundJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
                break;
            case 9: //结算
                MIS_IN_DATA settleRequest = new MIS_IN_DATA();
                // Trans type "52" takes no input. It sends a start date from
                // DateUtil.getPastDate(10) and an end date from DateUtil.getDate().
                settleRequest.setTrans_type("52");

                settleRequest.setStart_date(DateUtil.getPastDate(10));
                settleRequest.setEnd_date(DateUtil.getDate());

                String settleJson = gson.toJson(settleRequest);
                intent.setClass(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", settleJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);
                break;
            // Position 10 sends trans type "28" with the same trxname as position 0, but it only
            // asks for the amount and never sets QRTrans_QrNo.
            case 10://二维码消费
                AmountInputDialog qrMerchantAmountDialog = null;
                String qrMerchantAmount = null;

                qrMerchantAmountDialog = new AmountInputDialog(this, this, "二维码消费", true);

                if ("cancel".equals(qrMerchantAmountDialog.showBlocking())) {
                    Toast.makeText(this, "取消输入金额", Toast.LENGTH_LONG).show();
                    return;
                }
                qrMerchantAmount = qrMerchantAmountDialog.getResult();

                BigDecimal qrMerchantFen = new BigDecimal(qrMerchantAmount);
                BigDecimal qrMerchantRate = new BigDecimal("100");
                qrMerchantFen = qrMerchantFen.multiply(qrMerchantRate);

                qrMerchantAmount = new BigDecimal(qrMerchantFen.doubleValue()).toString();

                MIS_IN_DATA qrMerchantRequest = new MIS_IN_DATA();
                qrMerchantRequest.setTrans_type("28");
                qrMerchantRequest.setTrxname("二维码消费");

                qrMerchantRequest.setTrans_amount(qrMerchantAmount);
                String qrMerchantJson = gson.toJson(qrMerchantRequest);
                intent.setClass(MenuApp_menu.this, MenuApp.class);
                extras.putString("in", qrMerchantJson);
                intent.putExtras(extras);
                startActivityForResult(intent, 1);

                break;
            case 11://参数设置
                Intent settingsIntent = new Intent();

                // Reads the "SP" preferences directly instead of prefs, with the same "000000"
                // default. A match opens CsszActivityNew with request code 5, so its reply takes
                // the else branch of onActivityResult and the raw "out" string is shown.
                PasswordDialog passwordDialog = new PasswordDialog(this, this, "参数设置", true);
                Object passwords = passwordDialog.showAndWait();
                if ("cancel".equals(passwords)) {
                    extras.putString("out", "取消输入密码");
                    settingsIntent.putExtras(extras);
                    return;
                }

                passwords = passwordDialog.getResult();

                if (getSharedPreferences("SP", MODE_PRIVATE).getString("SysPwd", "000000").equals(passwords)) {
                    startActivityForResult(new Intent(this, CsszActivityNew.class), 5);
                } else {
                    Toast.makeText(this, "密码输入错误", Toast.LENGTH_LONG).show();
                    extras.putString("out", "密码输入错误");
                    intent.putExtras(extras);
                }
                break;
        }

    }
}
