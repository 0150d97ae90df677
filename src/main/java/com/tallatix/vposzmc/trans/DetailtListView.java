/*
 * Shows locally stored payment records for a chosen date range and prints them or reprints a
 * single receipt. The records appear either as a detail list, optionally narrowed by card number,
 * or as a per-type summary table. onCreate reads the "in" extra and an option properties file into
 * transDTO, draws the first list through showList and wires up the date fields and buttons; the
 * query button calls showList again, the print button calls printRecords, and a tapped detail row
 * either hands the reprint to MenuApp or builds receipts locally and sends them down the print
 * route chosen by the configured print type. Results go back to the caller through setResult with
 * an "out" extra: JSON of MIS_OUT_DATA with RESULT_OK on success, or a plain message with code 1
 * on failure or cancel. transList is shared by the adapter and the row click handler, and
 * deviceManager, printThread and usbReceiver are shared between the background print threads and
 * onDestroy.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialOperator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tallatix.vposzmc.MenuApp;
import com.tallatix.vposzmc.R;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import unnamed.AppSettings;
import unnamed.MerchantConfig;
import unnamed.PrinterConnection;
import unnamed.ByteUtil;
import unnamed.LocalOrderStore;
import unnamed.ApiHolder;
import unnamed.OrderRecord;
import unnamed.ReportAdapter;
import unnamed.ReceiptBuilder;
import unnamed.ByteTransform;
import unnamed.UsbPrinterDriver;
import unnamed.LogWriter;
import unnamed.PathConfig;
import unnamed.StringUtils;
import unnamed.DateUtil;

/**
 * Expects a string extra "in" from its caller. Every path in this class that calls finish first
 * sets a result whose "out" extra holds one of three things: the relayed child output, a JSON
 * success body or a plain failure message.
 */
public class DetailtListView extends Activity {

    /**
     * Replaced as a whole by each detail-mode showList and left untouched in summary mode.
     * DetailAdapter and the row click handler both index into this field when they run, so a
     * position refers to the most recently queried list.
     */
    public List<OrderRecord> transList;
    public ListView listView;
    public DetailAdapter adapter;
    /**
     * Copied from the "in" extra. showList and printRecords treat "0" as detail mode and any other
     * value, including a missing extra, as summary mode; onCreate also hides the card-number
     * filter when it is "1".
     */
    public String inType = "";
    public EditText startDateEdit;
    public EditText endDateEdit;
    public EditText bankNoEdit;
    public TextView tipView;
    public LinearLayout payLayout;
    public UsbReceiver usbReceiver;
    /**
     * Static and overwritten by every background print and by the USB attach handler, so it holds
     * only the runnable created last; each started thread keeps its own reference to its runnable.
     */
    public static Runnable pendingTask;
    /**
     * The thread of the latest route-"5" print. onDestroy checks isAlive on it so that it does not
     * disconnect deviceManager under a running print; the route-"2" serial thread is started
     * anonymously and is not tracked here.
     */
    public Thread printThread;
    /**
     * Holds the settings read in onCreate and, for a local reprint, the per-order values that the
     * receipt builder and print routes read: transCode, print type, serial port and the stored
     * order's POS, operator and ticket numbers.
     */
    public TransDTO transDTO = new TransDTO();
    /**
     * Shared singleton connection used by the route-"5" background threads; onDestroy disconnects
     * it and sets it to null once no print thread is alive.
     */
    public AppSettings deviceManager = AppSettings.getInstance();
    /**
     * Last date picked, written by dateSetListener with the month already 1-based; only year feeds
     * the text that the listener writes, and the padded month and day strings are built separately
     * there.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Tells the shared date listener which field to write: 0 for the start field, 1 for the end
     * field. The click and focus listeners set it before showDialog, because both dialogs use one
     * listener.
     */
    public int dateTarget;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public Date today = new Date(System.currentTimeMillis());
    /**
     * Formatted once when the activity is constructed, in the 10-character "yyyy-MM-dd" form that
     * the button handlers recognise by its length and turn into 8 digits; an activity left open
     * across midnight keeps showing the earlier day.
     */
    public String todayText = dateFormat.format(today);

    /**
     * Built during construction on the main thread, so handleMessage runs there and the background
     * print threads can report through sendEmptyMessage without touching views. what 0 shows a
     * success toast, 1 a failure toast, and any other value is ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(DetailtListView.this, "连接/打印成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(DetailtListView.this, "连接/打印失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Static printer handle that printText and printLines fetch again from ApiHolder.api on every
     * call; neither method relies on a value left by an earlier call.
     */
    public static MerchantConfig printer;

    /**
     * Relays the result of the activity started for a reprint. Both branches of the outer switch
     * behave the same: for RESULT_OK or result code 1, the child's "out" string is copied into a
     * fresh Intent and returned with that same code, and the activity finishes. Any other result
     * code, such as RESULT_CANCELED, leaves this activity open and sets no result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        String out1 = data.getExtras().getString("out");
                        Bundle bundle = new Bundle();
                        Intent i = new Intent();
                        bundle.putString("out", out1);
                        i.putExtras(bundle);
                        this.setResult(RESULT_OK, i);
                        this.finish();
                        break;
                    case 1:
                        String out2 = data.getExtras().getString("out");
                        Bundle bundle1 = new Bundle();
                        Intent i1 = new Intent();
                        bundle1.putString("out", out2);
                        i1.putExtras(bundle1);
                        this.setResult(1, i1);
                        this.finish();
                        break;
                }
                break;
            default:
                switch (resultCode) {
                    case RESULT_OK:
                        String out3 = data.getExtras().getString("out");
                        Bundle bundle2 = new Bundle();
                        Intent i2 = new Intent();
                        bundle2.putString("out", out3);
                        i2.putExtras(bundle2);
                        this.setResult(RESULT_OK, i2);
                        this.finish();
                        break;
                    case 1:
                        String out4 = data.getExtras().getString("out");
                        Bundle bundle3 = new Bundle();
                        Intent i3 = new Intent();
                        bundle3.putString("out", out4);
                        i3.putExtras(bundle3);
                        this.setResult(1, i3);
                        this.finish();
                        break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Result code 1 with a plain "user cancelled" message, the same form that the quit menu
        // item uses. setResult has to come before finish for the caller to receive it.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("out", "用户取消");
        intent.putExtras(bundle);
        this.setResult(1, intent);
        this.finish();
        super.onBackPressed();
    }

    /**
     * Order matters here: views are looked up and the date fields preset, the first list is drawn,
     * then the settings are read. The date and button listeners are attached only if every setting
     * parses, so a bad setting finishes the activity with code 1 before any listener exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.detaillist);
        this.inType = this.getIntent().getStringExtra("in");
        this.startDateEdit = (EditText) this.findViewById(R.id.detaillist_edit_start);
        this.endDateEdit = (EditText) this.findViewById(R.id.detaillist_edit_end);
        this.bankNoEdit = (EditText) this.findViewById(R.id.detaillist_edit_bankno);
        this.tipView = (TextView) this.findViewById(R.id.result_text_orderno);
        this.payLayout = (LinearLayout) this.findViewById(R.id.paybackreg_layout_tip);
        Button queryButton = (Button) this.findViewById(R.id.detaillist_btn_query);
        Button printButton = (Button) this.findViewById(R.id.detaillist_btn_print);
        this.startDateEdit.setText(todayText);
        this.endDateEdit.setText(todayText);
        // TYPE_NULL keeps the soft keyboard away, so dates are entered only through the picker.
        this.startDateEdit.setInputType(InputType.TYPE_NULL);
        this.endDateEdit.setInputType(InputType.TYPE_NULL);
        // "1" is a summary request, which takes no card number, so the card field and the two tip
        // views are hidden.
        if ("1".equals(this.inType)) {
            this.bankNoEdit.setVisibility(View.GONE);
            this.tipView.setVisibility(View.GONE);
            this.payLayout.setVisibility(View.GONE);
        }

        // The first list is drawn before the settings are read, with DateUtil.getDate() for both
        // bounds and no card filter, so it appears even when a setting fails later and the
        // activity closes.
        this.showList(this.inType, DateUtil.getDate(), DateUtil.getDate(), "");
        String filePath = PathConfig.keyDir + "option.properties";
        Properties props = new Properties();

        try {
            // loadProperties catches its own errors and returns an empty Properties when the file
            // is missing or unreadable; in that case each setting below falls back to its default
            // literal.
            props = this.loadProperties(this, filePath);
            try {
                // Every setting follows one pattern: a non-empty value is trimmed and used,
                // otherwise the literal default is taken.
                this.transDTO.setGatewayAddress(StringUtils.isNotEmpty(props.getProperty("zjip")) ? props.getProperty("zjip").trim() : "1.1.1.1");
                try {
                    // The timeout must be an integer after trimming: " 30 " gives 30 and a missing
                    // value gives 1. "30s" throws NumberFormatException, which shows a toast,
                    // returns code 1 with the message and stops onCreate before the listeners are
                    // attached.
                    this.transDTO.setTermState(Integer.parseInt(StringUtils.isNotEmpty(props.getProperty("zjtimeout")) ? props.getProperty("zjtimeout").trim() : "1"));
                } catch (Exception timeoutError) {
                    Toast.makeText(this, "主机超时时间设置错误：" + timeoutError.getMessage(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("out", "主机超时时间设置错误：" + timeoutError.getMessage());
                    intent.putExtras(bundle);
                    this.setResult(1, intent);
                    this.finish();
                    return;
                }
                this.transDTO.setMerchantName(StringUtils.isNotEmpty(props.getProperty("mername")) ? props.getProperty("mername").trim() : "test");
                this.transDTO.setTradeMsg(StringUtils.isNotEmpty(props.getProperty("merid")) ? props.getProperty("merid").trim() : "123456789011");
                this.transDTO.setOperatorName(StringUtils.isNotEmpty(props.getProperty("merkey")) ? props.getProperty("merkey").trim() : "000000000000000");
                this.transDTO.setTradeStatus(StringUtils.isNotEmpty(props.getProperty("terid")) ? props.getProperty("terid").trim() : "66666666");
                try {
                    // Same rule as the timeout: the copy count defaults to 2, and a value that is
                    // not an integer ends the activity with code 1.
                    this.transDTO.setPrintCount(Integer.parseInt(StringUtils.isNotEmpty(props.getProperty("codeprintnum")) ? props.getProperty("codeprintnum").trim() : "2"));
                } catch (Exception printNumError) {
                    Toast.makeText(this, "二维码交易打印联数设置错误：" + printNumError.getMessage(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("out", "二维码交易打印联数设置错误：" + printNumError.getMessage());
                    intent.putExtras(bundle);
                    this.setResult(1, intent);
                    this.finish();
                    return;
                }
                this.transDTO.setUpdateIp(StringUtils.isNotEmpty(props.getProperty("updateip")) ? props.getProperty("updateip").trim() : "1.1.1.1");
                this.transDTO.setUpdatePort(StringUtils.isNotEmpty(props.getProperty("updateport")) ? props.getProperty("updateport").trim() : "1200");
                // The print type picks the output route used by printRecords and by a local
                // reprint: "1" USB driver, "2" serial port, "4" text file, "5" background USB
                // connection, "6" ApiHolder printer. The default "0" matches none of them, so
                // nothing is printed, yet both paths still report success.
                this.transDTO.setPrintType(StringUtils.isNotEmpty(props.getProperty("bill_printType")) ? props.getProperty("bill_printType").trim() : "0");
                // Serial port of route "2", as TransActivity reads it.
                this.transDTO.setSerialPrinterPort(StringUtils.isNotEmpty(props.getProperty("datackh")) ? props.getProperty("datackh").trim() : "");
                try {
                    // Only the exact value "0" turns the flag off; a missing key gives null, which
                    // is not "0", so the flag is on.
                    this.transDTO.setShowWindow(!"0".equals(props.getProperty("isshowwindow")));
                } catch (Exception windowError) {
                    Toast.makeText(this, "是否显示悬浮窗设置错误：" + windowError.getMessage(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("out", "是否显示悬浮窗设置错误：" + windowError.getMessage());
                    intent.putExtras(bundle);
                    this.setResult(1, intent);
                    this.finish();
                    return;
                }
                this.transDTO.setFlagOk(true);
                this.transDTO.setOffline(true);
                // Both a click and a focus listener are needed: with TYPE_NULL, the first tap on
                // an unfocused EditText only moves focus and fires onFocusChange, and later taps
                // on the focused field fire onClick.
                this.startDateEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DetailtListView.this.dateTarget = 0;
                        // Ids 0 and 1 are separate managed dialogs. Android creates each one
                        // through onCreateDialog once and reuses it on later showDialog calls, so
                        // a reopened picker keeps the last date chosen in it.
                        DetailtListView.this.showDialog(0);
                    }
                });
                this.endDateEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DetailtListView.this.dateTarget = 1;
                        DetailtListView.this.showDialog(1);
                    }
                });
                this.startDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            DetailtListView.this.dateTarget = 0;
                            DetailtListView.this.showDialog(0);
                        }
                    }
                });
                this.endDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            DetailtListView.this.dateTarget = 1;
                            DetailtListView.this.showDialog(1);
                        }
                    }
                });
                // Turns a 10-character "yyyy-MM-dd" value into "yyyyMMdd" by keeping characters
                // 0-3, 5-6 and 8-9; text of any other length is passed on unchanged.
                queryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String startDate = DetailtListView.this.startDateEdit.getText().toString();
                        if (startDate.length() == 10) {
                            startDate = startDate.substring(0, 4) + startDate.substring(5, 7) + startDate.substring(8, 10);
                        }

                        String endDate = DetailtListView.this.endDateEdit.getText().toString();
                        if (endDate.length() == 10) {
                            endDate = endDate.substring(0, 4) + endDate.substring(5, 7) + endDate.substring(8, 10);
                        }

                        // Passed on raw; showList treats an empty value as no filter, and
                        // queryDetailsByCard trims it.
                        String bankNo = DetailtListView.this.bankNoEdit.getText().toString();
                        DetailtListView.this.showList(DetailtListView.this.inType, startDate, endDate, bankNo);
                    }
                });
                // Same date conversion as the query button, but without the card number:
                // printRecords prints the whole date range.
                printButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String startDate = DetailtListView.this.startDateEdit.getText().toString();
                        if (startDate.length() == 10) {
                            startDate = startDate.substring(0, 4) + startDate.substring(5, 7) + startDate.substring(8, 10);
                        }

                        String endDate = DetailtListView.this.endDateEdit.getText().toString();
                        if (endDate.length() == 10) {
                            endDate = endDate.substring(0, 4) + endDate.substring(5, 7) + endDate.substring(8, 10);
                        }

                        DetailtListView.this.printRecords(DetailtListView.this.inType, startDate, endDate);
                    }
                });
            } catch (Exception paramError) {
                Toast.makeText(this, "读取系统参数失败：" + paramError.getMessage(), Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("out", "读取系统参数失败：" + paramError.getMessage());
                intent.putExtras(bundle);
                this.setResult(1, intent);
                this.finish();
            }
        } catch (Exception loadError) {
            Toast.makeText(this, "读取系统参数失败：" + loadError.getMessage(), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("out", "读取系统参数失败：" + loadError.getMessage());
            intent.putExtras(bundle);
            this.setResult(1, intent);
            this.finish();
        }

    }

    /**
     * Both ids build the same picker, set to DateUtil's current year, month and day; the month is
     * reduced by one because DatePickerDialog counts months from 0. dateTarget, not the dialog id,
     * decides which field receives the pick.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return new DatePickerDialog(this, this.dateSetListener, Integer.parseInt(DateUtil.getYear()), Integer.parseInt(DateUtil.getMonth()) - 1, Integer.parseInt(DateUtil.getDay()));
            case 1:
                return new DatePickerDialog(this, this.dateSetListener, Integer.parseInt(DateUtil.getYear()), Integer.parseInt(DateUtil.getMonth()) - 1, Integer.parseInt(DateUtil.getDay()));
            default:
                return null;
        }
    }

    /**
     * Inflates the menu holding the quit item that onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.quit, menu);
        return true;
    }

    /**
     * deviceManager is closed and nulled here, unless a background print still runs (it closes
     * the printer itself). The USB receiver exists only after a background print, hence the null
     * check before unregistering.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.deviceManager != null && (this.printThread == null || !this.printThread.isAlive())) {
            this.deviceManager.disconnect();
            this.deviceManager = null;
            LogWriter.writeVposLog("资源已经关闭", "");
        }

        if (this.usbReceiver != null) {
            this.unregisterReceiver(this.usbReceiver);
        }

    }

    /**
     * Quit returns code 1 with the same "user cancelled" message as the back key, then passes the
     * item on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.quit: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("out", "用户取消");
                intent.putExtras(bundle);
                this.setResult(1, intent);
                this.finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a properties file from an absolute path. A failure to open or parse only prints a
     * stack trace, and the stream is closed in finally, so callers get whatever was loaded,
     * possibly nothing, and no exception from here.
     */
    public Properties loadProperties(Context context, String fileName) {
        Properties p = new Properties();
        InputStream fis = null;

        try {
            fis = new FileInputStream(fileName);
            p.load(fis);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }

        }

        return p;
    }

    /**
     * Detail mode ("0") loads records into transList, sets a new DetailAdapter and attaches a
     * reprint handler to row taps; any other mode builds a four-column summary table through
     * ReportAdapter. The start and end dates go to LocalOrderStore as given.
     */
    public final void showList(String inType, String startDate, String endDate, String bankNo) {
        if ("0".equals(inType)) {
            this.setTitle("明细浏览");
            this.listView = (ListView) this.findViewById(R.id.detaillist_list_view);

            try {
                // An empty card number means the plain date-range query; otherwise the card-suffix
                // query in queryDetailsByCard runs.
                if (!StringUtils.isNotEmpty(bankNo)) {
                    this.transList = this.queryDetails(startDate, endDate);
                } else {
                    this.transList = this.queryDetailsByCard(startDate, endDate, bankNo);
                }

                // A new adapter is set on every query instead of notifying the old one;
                // DetailAdapter reads transList on each call, so it shows the list just assigned.
                this.adapter = new DetailAdapter();
                this.listView.setAdapter(this.adapter);
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        // Captured as final before the dialog opens, so the confirm handler uses
                        // the tapped record even if transList is replaced afterwards.
                        final OrderRecord record = (OrderRecord) DetailtListView.this.transList.get(pos);
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailtListView.this);
                        builder.setTitle("是否重打印该笔交易");
                        // Not cancelable, so neither back nor an outside tap dismisses it; the
                        // user has to press confirm or cancel.
                        builder.setCancelable(false);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The local path below runs only when isApi is 1 and the type is
                                // one of the two QR-code types (consume or refund); every other
                                // record goes to MenuApp.
                                if (1 != record.getIsApi() || !record.getTransType().equals("二维码消费") && !record.getTransType().equals("二维码退货")) {
                                    Bundle bundle = new Bundle();
                                    Gson gson = new Gson();
                                    MIS_IN_DATA request = new MIS_IN_DATA();
                                    // The reprint request is sent as JSON under "in", with
                                    // transaction type "21" and the record's reference number.
                                    // MenuApp's result comes back under request code 1, and
                                    // onActivityResult relays it to this activity's caller.
                                    request.setTrans_type("21");
                                    request.setTrans_referno(record.getTransRrn());
                                    bundle.putString("in", gson.toJson(request));
                                    Intent intent = new Intent(DetailtListView.this, MenuApp.class);
                                    intent.putExtras(bundle);
                                    DetailtListView.this.startActivityForResult(intent, 1);
                                } else {
                                    LocalOrderStore store = new LocalOrderStore(DetailtListView.this);
                                    // Code "13" marks the job as a reprint; printLinesInBackground
                                    // checks it and adds the reprint banner to each copy.
                                    DetailtListView.this.transDTO.setTransCode("13");
                                    OrderRecord orderDTO = new OrderRecord();
                                    MIS_OUT_DATA outData = new MIS_OUT_DATA();
                                    // The lookup runs only for a non-blank bank order number.
                                    // Otherwise orderDTO keeps the empty OrderRecord created
                                    // above, which is not null, so receipts are built from empty
                                    // fields and the "not found" result below is not reached.
                                    if (StringUtils.isNotEmpty(record.getBankOrderNo()) && !StringUtils.isBlank(record.getBankOrderNo())) {
                                        orderDTO = store.findByBankOrderAndTime(record.getBankOrderNo(), record.getTransType(), record.getTransDate(), record.getTransTime());
                                    }

                                    List<String> lines = new ArrayList<>();
                                    // findByBankOrderAndTime returning null is the only path that ends with the
                                    // "order not found" failure result.
                                    if (orderDTO != null) {
                                        outData.setTrans_orderno(orderDTO.getOrderNo());
                                        outData.setTrans_amount(orderDTO.getAmount());
                                        outData.setTrans_cardno(orderDTO.getCardNo());
                                        outData.setTrans_channle(orderDTO.getTransChannel());
                                        outData.setTrans_date(orderDTO.getTransDate());
                                        outData.setTrans_time(orderDTO.getTransTime());
                                        outData.setTrans_discountamount(orderDTO.getDisAmount());
                                        outData.setTrans_settleamount(orderDTO.getRealAmount());
                                        outData.setTrans_bankno(orderDTO.getBankOrderNo());
                                        // ReceiptBuilder reads these values through transDTO: the
                                        // stored order's POS, operator and ticket numbers, and the
                                        // tapped record's print data.
                                        DetailtListView.this.transDTO.setTransType(orderDTO.getPosNo());
                                        DetailtListView.this.transDTO.setCashier(orderDTO.getOperNo());
                                        DetailtListView.this.transDTO.setSettleStatus(orderDTO.getMisTickNo());
                                        DetailtListView.this.transDTO.setOrderId(record.getPrintData());

                                        try {
                                            // Each element of the returned list is one receipt
                                            // copy. Routes "5", "6" and "2" print the elements one
                                            // by one, while "4" and "1" join them into one output.
                                            // If the encoding fails, the list stays empty, nothing
                                            // is printed, and the success result below is still
                                            // returned.
                                            lines = new ReceiptBuilder().buildReceipts(DetailtListView.this.transDTO, outData, orderDTO.getTransType());
                                        } catch (UnsupportedEncodingException encodingError) {
                                            encodingError.printStackTrace();
                                            Toast.makeText(DetailtListView.this, "重印转换打印数据异常" + encodingError.getMessage(), Toast.LENGTH_SHORT).show();
                                        }

                                        // Only one print type is configured, so at most one of
                                        // these branches, or the separate route-"2" check below,
                                        // produces output.
                                        if ("5".equals(DetailtListView.this.transDTO.getPrintType())) {
                                            DetailtListView.this.printLinesInBackground(lines, outData);
                                        } else if ("6".equals(DetailtListView.this.transDTO.getPrintType())) {
                                            DetailtListView.this.printLines(lines, outData);
                                        } else if ("4".equals(DetailtListView.this.transDTO.getPrintType())) {
                                            try {
                                                // Route "4" writes all copies back to back as one
                                                // text through LogWriter.writeToPrintText; a write
                                                // failure only shows a toast.
                                                StringBuffer text = new StringBuffer();

                                                for (int i = 0; i < lines.size(); ++i) {
                                                    text.append(lines.get(i));
                                                }

                                                LogWriter.writeToPrintText(text.toString());
                                            } catch (IOException writeError) {
                                                writeError.printStackTrace();
                                                Toast.makeText(DetailtListView.this, "生成打印文件异常", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if ("1".equals(DetailtListView.this.transDTO.getPrintType())) {
                                            // Sets the file.encoding system property to GBK before
                                            // the USB driver is used; findDevice(true) and
                                            // releaseUsb bracket the single printText call.
                                            System.setProperty("file.encoding", "GBK");
                                            UsbPrinterDriver thermalPrinter = new UsbPrinterDriver(DetailtListView.this);
                                            thermalPrinter.findDevice(true);
                                            // Bytes sent, in order: two zero bytes, two more zero
                                            // bytes, each copy's text, two zero bytes, a newline
                                            // and the cut command from ByteUtil.cutCommand. The
                                            // copies are not cut apart; the one cut comes at the
                                            // end.
                                            byte[] data = new byte[]{0, 0};

                                            for (int i = 0; i < lines.size(); ++i) {
                                                data = ByteUtil.concat(data, ByteUtil.textToBytes(lines.get(i), 0, 0, 0));
                                            }

                                            data = ByteUtil.concat(new byte[]{0, 0}, data);
                                            data = ByteUtil.concat(data, new byte[]{0, 0});
                                            data = ByteUtil.concat(data, ByteUtil.textToBytes("\n", 0, 0, 0));
                                            data = ByteUtil.concat(data, ByteUtil.textToBytes((new StringBuilder()).toString(), 0, 0, 0));
                                            data = ByteUtil.concat(data, ByteUtil.cutCommand());
                                            thermalPrinter.printText(data);
                                            thermalPrinter.releaseUsb();
                                        }

                                        // A separate if rather than another else: it acts only for
                                        // type "2", which none of the branches above match, and
                                        // sends on a thread of its own.
                                        if ("2".equals(DetailtListView.this.transDTO.getPrintType())) {
                                            final List<String> copies = lines;
                                            // copies is a final alias of lines, so the runnable
                                            // can read it.
                                            new Thread(new Runnable() { public void run() {
                                            SerialOperator serial = null;

                                            try {
                                                // The port comes from the "datackh" setting and the
                                                // line runs at 9600 baud; the port is closed in
                                                // finally whether or not the send worked.
                                                serial = new SerialOperator(DetailtListView.this.transDTO.getSerialPrinterPort(), 9600, 5);

                                                for (int i = 0; i < copies.size(); ++i) {
                                                    // The copies go out on a thread of their own, as on
                                                    // the USB route, so the 6 s pause between them does
                                                    // not hold the screen.
                                                    if (i > 0) {
                                                        // pause between copies
                                                        Thread.sleep(6000L);
                                                    }

                                                    // Each copy is encoded as GBK before it is written.
                                                    serial.sendPrint(copies.get(i).getBytes("GBK"));
                                                }
                                            } catch (Exception printError) {
                                                // The failure toast is posted with runOnUiThread
                                                // because this catch runs on the worker thread,
                                                // which can outlive the activity since the result is
                                                // set right after the thread starts.
                                                runOnUiThread(new Runnable() { public void run() {
                                                Toast.makeText(DetailtListView.this, "打印失败，请尝试重打：" + printError.getMessage(), Toast.LENGTH_LONG).show();
                                                }});
                                            } finally {
                                                if (serial != null) {
                                                    serial.closeSerialPort();
                                                }

                                            }
                                            }}).start();
                                        }

                                        // The success result is set, and the activity finishes,
                                        // straight after the print call returns. For routes "5"
                                        // and "2" printing goes on in a background thread, so "00"
                                        // here means the job was started, not that the receipt
                                        // came out.
                                        outData.setRspcode("00");
                                        outData.setRspcode_txt("重打印成功");
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("out", (new Gson()).toJson(outData));
                                        DetailtListView.this.setResult(RESULT_OK, resultIntent);
                                        DetailtListView.this.finish();
                                    } else {
                                        // Plain text with code 1, matching the other failure
                                        // results.
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("out", "未找到该笔订单数据");
                                        intent.putExtras(bundle);
                                        DetailtListView.this.setResult(1, intent);
                                        DetailtListView.this.finish();
                                    }
                                }

                            }
                        });
                        // Cancel only closes the dialog; the list stays open.
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        final AlertDialog mAlertDialog = builder.create();
                        mAlertDialog.show();

                    }
                });
            } catch (Throwable readError) {
                Toast.makeText(this, "读取数据出错：" + readError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Summary mode ignores the card number and builds one header row plus one row per
            // summary entry.
            this.setTitle("汇总统计");
            this.listView = (ListView) this.findViewById(R.id.detaillist_list_view);
            List<ReportAdapter.Row> rows = new ArrayList();
            ReportAdapter.Cell[] cells = new ReportAdapter.Cell[4];
            Display display = this.getWindowManager().getDefaultDisplay();
            // Each column gets two thirds of a quarter of the screen width after integer division:
            // a 720-pixel display gives 720/4 = 180, times 0.67 = 120.6, truncated to 120 pixels
            // per column.
            int width = display.getWidth();
            double d = (double) (width / 4);
            int columnWidth = (int) (d * 0.67D);
            // The last Cell argument is 3 for the header row; on data rows it alternates between 0
            // and 2 by row parity.
            cells[0] = new ReportAdapter.Cell("序号", columnWidth, -1, 3);
            cells[1] = new ReportAdapter.Cell("交易类型", columnWidth, -1, 3);
            cells[2] = new ReportAdapter.Cell("交易笔数", columnWidth, -1, 3);
            cells[3] = new ReportAdapter.Cell("交易金额", columnWidth, -1, 3);
            List<OrderRecord> summaryLst = new ArrayList<>();

            try {
                // If the summary query throws, the list stays empty and only the header row is
                // shown.
                summaryLst = this.querySummary(startDate, endDate);
            } catch (Throwable readError) {
                Toast.makeText(this, "读取数据出错：" + readError.getMessage(), 500).show();
            }

            rows.add(new ReportAdapter.Row(cells));

            // j runs from 1, so it doubles as the 1-based serial number in the first column, while
            // the entry itself sits at index j - 1.
            for (int j = 1; j < summaryLst.size() + 1; ++j) {
                ReportAdapter.Cell[] rowCells = new ReportAdapter.Cell[4];
                String orderName;
                // Channels "91", "92", "93", "99" and "94" get a fixed label followed by
                // characters 3 and 4 of the transaction type, so those types need at least five
                // characters; any other channel shows the type unchanged. printRecords repeats the
                // same mapping.
                if ("91".equals(summaryLst.get(j - 1).getTransChannel())) {
                    orderName = "微信" + summaryLst.get(j - 1).getTransType().substring(3, 5);
                } else if ("92".equals(summaryLst.get(j - 1).getTransChannel())) {
                    LogWriter.writeVposLog("测试测试", summaryLst.get(j - 1).getTransType());
                    orderName = "支付宝" + summaryLst.get(j - 1).getTransType().substring(3, 5);
                } else if ("93".equals(summaryLst.get(j - 1).getTransChannel())) {
                    orderName = "云闪付" + summaryLst.get(j - 1).getTransType().substring(3, 5);
                } else if ("99".equals(summaryLst.get(j - 1).getTransChannel())) {
                    orderName = "工银二维码" + summaryLst.get(j - 1).getTransType().substring(3, 5);
                } else if ("94".equals(summaryLst.get(j - 1).getTransChannel())) {
                    orderName = "数字人民币" + summaryLst.get(j - 1).getTransType().substring(3, 5);
                } else {
                    orderName = summaryLst.get(j - 1).getTransType();
                }

                // Odd rows use style 0 and even rows style 2: row 1 gets 0, row 2 gets 2, row 3
                // gets 0 again.
                if (j % 2 == 1) {
                    rowCells[0] = new ReportAdapter.Cell(j, columnWidth, -1, 0);
                    rowCells[1] = new ReportAdapter.Cell(orderName, columnWidth, -1, 0);
                    // The third column, headed as the count, is filled from getCardNo, so summary
                    // entries carry their count in that field and their sum in amount.
                    rowCells[2] = new ReportAdapter.Cell(summaryLst.get(j - 1).getCardNo(), columnWidth, -1, 0);
                    rowCells[3] = new ReportAdapter.Cell(summaryLst.get(j - 1).getAmount(), columnWidth, -1, 0);
                } else {
                    rowCells[0] = new ReportAdapter.Cell(j, columnWidth, -1, 2);
                    rowCells[1] = new ReportAdapter.Cell(orderName, columnWidth, -1, 2);
                    rowCells[2] = new ReportAdapter.Cell(summaryLst.get(j - 1).getCardNo(), columnWidth, -1, 2);
                    rowCells[3] = new ReportAdapter.Cell(summaryLst.get(j - 1).getAmount(), columnWidth, -1, 2);
                }

                rows.add(new ReportAdapter.Row(rowCells));
            }

            ReportAdapter reportAdapter = new ReportAdapter(this, rows);
            this.listView.setAdapter(reportAdapter);
        }

    }

    /**
     * Each query opens a new LocalOrderStore on this activity; the dates arrive in whatever form
     * the caller produced them.
     */
    public List<OrderRecord> queryDetails(String startDate, String endDate) {
        return (new LocalOrderStore(this)).queryByDateRange(startDate, endDate);
    }

    public List<OrderRecord> querySummary(String startDate, String endDate) {
        return (new LocalOrderStore(this)).summarizeByType(startDate, endDate);
    }

    public List<OrderRecord> queryDetailsByCard(String startDate, String endDate, String bankNo) {
        // The trimmed card number, when longer than 15 characters, is cut to its last 15. For
        // example, a 19-character number keeps characters 4 to 18.
        bankNo = bankNo.trim();
        return (new LocalOrderStore(this))
                .queryByDateAndSuffix(startDate, endDate, bankNo.trim().length() > 15 ? bankNo.substring(bankNo.trim().length() - 15, bankNo.trim().length()) : bankNo);
    }

    /**
     * Builds one plain-text report, detail or summary by inType, sends it through the configured
     * print route, then finishes with a JSON success result or a code-1 failure. The records are
     * queried again here; neither the card filter nor the list on screen is used.
     */
    public final void printRecords(String inType, String startDate, String endDate) {
        StringBuffer sb = new StringBuffer();
        int i;
        if ("0".equals(inType)) {
            // Detail lines come out as date|time|label|amount|bank order number, one per record,
            // with the label built as in the summary table.
            sb.append("交易明细:\n");
            sb.append("日期|时间|交易类型|金额|订单号:\n");
            List<OrderRecord> detailLst = new ArrayList<>();

            try {
                detailLst = this.queryDetails(startDate, endDate);
            } catch (Throwable readError) {
                Toast.makeText(this, "读取数据出错：" + readError.getMessage(), 500).show();
            }

            for (i = 0; i < detailLst.size(); ++i) {
                String orderName;
                if ("91".equals(detailLst.get(i).getTransChannel())) {
                    orderName = "微信" + detailLst.get(i).getTransType().substring(3, 5);
                } else if ("92".equals(detailLst.get(i).getTransChannel())) {
                    orderName = "支付宝" + detailLst.get(i).getTransType().substring(3, 5);
                } else if ("93".equals(detailLst.get(i).getTransChannel())) {
                    orderName = "云闪付" + detailLst.get(i).getTransType().substring(3, 5);
                } else if ("99".equals(detailLst.get(i).getTransChannel())) {
                    orderName = "工银二维码" + detailLst.get(i).getTransType().substring(3, 5);
                } else if ("94".equals(detailLst.get(i).getTransChannel())) {
                    orderName = "数字人民币" + detailLst.get(i).getTransType().substring(3, 5);
                } else {
                    orderName = detailLst.get(i).getTransType();
                }

                sb.append(detailLst.get(i).getTransDate() + "|" + detailLst.get(i).getTransTime() + "|" + orderName + "|" + detailLst.get(i).getAmount() + "|" + detailLst.get(i).getBankOrderNo() + "\n");
            }
        } else {
            // The summary header carries the two dates as passed in, followed by one
            // type|count|amount line per entry.
            sb.append("交易汇总:" + startDate + "-" + endDate + "\n");
            sb.append("交易类型|笔数|金额 :\n");
            List<OrderRecord> summaryLst1 = new ArrayList<>();

            try {
                summaryLst1 = this.querySummary(startDate, endDate);
            } catch (Throwable readError) {
                Toast.makeText(this, "读取数据出错：" + readError.getMessage(), 500).show();
            }

            for (i = 0; i < summaryLst1.size(); ++i) {
                String orderName;
                if ("91".equals(summaryLst1.get(i).getTransChannel())) {
                    orderName = "微信" + summaryLst1.get(i).getTransType().substring(3, 5);
                } else if ("92".equals(summaryLst1.get(i).getTransChannel())) {
                    orderName = "支付宝" + summaryLst1.get(i).getTransType().substring(3, 5);
                } else if ("93".equals(summaryLst1.get(i).getTransChannel())) {
                    orderName = "云闪付" + summaryLst1.get(i).getTransType().substring(3, 5);
                } else if ("99".equals(summaryLst1.get(i).getTransChannel())) {
                    orderName = "工银二维码" + summaryLst1.get(i).getTransType().substring(3, 5);
                } else if ("94".equals(summaryLst1.get(i).getTransChannel())) {
                    orderName = "数字人民币" + summaryLst1.get(i).getTransType().substring(3, 5);
                } else {
                    orderName = summaryLst1.get(i).getTransType();
                }

                sb.append(orderName + "|" + summaryLst1.get(i).getCardNo() + "|" + summaryLst1.get(i).getAmount() + "\n");
            }
        }

        // For every route except "5", the text gets seven more line feeds and the cut-paper bytes;
        // route "5" relies on feedLines in printTextInBackground instead.
        if (!"5".equals(this.transDTO.getPrintType())) {
            sb.append("\n\n");
            sb.append("\n\n\n\n\n");
            // getCutPaperHex holds two hex characters per byte, so a 6-character string gives a
            // 3-byte array.
            byte[] tail = new byte[this.transDTO.getCutPaperHex().length() / 2];
            tail = unnamed.ByteTransform.hexToBytes(this.transDTO.getCutPaperHex().getBytes(), this.transDTO.getCutPaperHex().length() / 2);
            // The bytes are turned back into a String with the platform default charset and
            // appended before the final line feed.
            sb.append(new String(tail) + "\n");
        }

        try {
            SerialOperator serial;
            // The report is sent as one block, with no split into copies as on the receipt path.
            if ("5".equals(this.transDTO.getPrintType())) {
                this.printTextInBackground(sb.toString());
            } else if ("6".equals(this.transDTO.getPrintType())) {
                this.printText(sb.toString());
            } else if ("4".equals(this.transDTO.getPrintType())) {
                LogWriter.writeToPrintText(sb.toString());
            } else if ("1".equals(this.transDTO.getPrintType())) {
                System.setProperty("file.encoding", "GBK");
                UsbPrinterDriver thermalPrinter = new UsbPrinterDriver(this);
                thermalPrinter.findDevice(true);
                byte[] data = new byte[]{0, 0};
                data = ByteUtil.concat(data, ByteUtil.textToBytes(sb.toString(), 0, 0, 0));
                data = ByteUtil.concat(new byte[]{0, 0}, data);
                data = ByteUtil.concat(data, new byte[]{0, 0});
                data = ByteUtil.concat(data, ByteUtil.textToBytes("\n", 0, 0, 0));
                data = ByteUtil.concat(data, ByteUtil.textToBytes((new StringBuilder()).toString(), 0, 0, 0));
                data = ByteUtil.concat(data, ByteUtil.cutCommand());
                thermalPrinter.printText(data);
                thermalPrinter.releaseUsb();
            }

            // Route "2" here sends the whole report in one write on the calling thread, unlike the
            // threaded reprint; a send failure shows a toast but does not stop the success result
            // below.
            if ("2".equals(this.transDTO.getPrintType())) {
                serial = null;

                try {
                    serial = new SerialOperator(this.transDTO.getSerialPrinterPort(), 9600, 5);
                    serial.sendPrint(sb.toString().getBytes("GBK"));
                } catch (Exception printError) {
                    Toast.makeText(this, "打印失败，请尝试重打：" + printError.getMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    if (serial != null) {
                        serial.closeSerialPort();
                    }

                }
            }

            MIS_OUT_DATA outData = new MIS_OUT_DATA();
            outData.setRspcode("00");
            outData.setRspcode_txt("打印明细/汇总成功");
            String outJson = (new GsonBuilder()).disableHtmlEscaping().create().toJson(outData);
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("out", outJson);
            resultIntent.putExtras(bundle);
            this.setResult(RESULT_OK, resultIntent);
            this.finish();
        } catch (Exception fileError) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("out", "生成合计打印文件失败：" + fileError.getMessage());
            intent.putExtras(bundle);
            this.setResult(1, intent);
            this.finish();
        }

    }

    /**
     * Prints one text block on the printer from ApiHolder. On each call it fetches the printer,
     * sets its serial config and model from the reported device type, then prints, feeds, cuts and
     * ends the job. When ApiHolder.api is null it returns with a toast and prints nothing.
     */
    public final void printText(final String msg) {
        try {
            if (ApiHolder.api == null) {
                Toast.makeText(this, "hisenseapi == null ", Toast.LENGTH_SHORT).show();
                return;
            }

            printer = ApiHolder.api.getPrinter();
            // The reported device type selects model 1 only when it contains the second marker
            // string; the first marker and anything else select 0. When the query returns null,
            // the serial config and model are left as they were.
            String strDevType = printer.queryDeviceType(115200, 500);
            if (strDevType != null) {
                int printerType;
                if (strDevType.contains("PT58KM")) {
                    printerType = 0;
                } else if (strDevType.contains("POS802")) {
                    printerType = 1;
                } else {
                    printerType = 0;
                }

                printer.setSerialConfig(115200, true);
                printer.setModel(printerType);
            }

            if (printer == null) {
                Toast.makeText(this, "printer == null ", Toast.LENGTH_SHORT).show();
                return;
            }

            // feed(2, 0) and cutPaper run once after the whole text, and endPrint closes the job.
            printer.printText(msg, 0, 0);
            printer.feed(2, 0);
            printer.cutPaper();
            printer.endPrint();

        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // region ========= 1. 明细列表适配器 =========
    public class DetailAdapter extends BaseAdapter {
        public int getCount() {
            return DetailtListView.this.transList.size();
        }

        public Object getItem(int position) {
            return DetailtListView.this.transList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
         * convertView is null; otherwise the cached holder is reused and the texts and icon are
         * set again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailAdapter.ViewHolder holder = null;
            LayoutInflater inflater = DetailtListView.this.getLayoutInflater();
            if (convertView != null) {
                holder = (DetailAdapter.ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.detaillist_item, parent, false);
                holder = new DetailAdapter.ViewHolder();
                int width = DetailtListView.this.getWindowManager().getDefaultDisplay().getWidth();
                int height = DetailtListView.this.getWindowManager().getDefaultDisplay().getHeight();
                // Each new row is twice the screen width and a ninth of its height: on a 720 by
                // 1280 display that is 1440 by 142 pixels (1280 / 9 = 142.2, truncated).
                convertView.setLayoutParams(new AbsListView.LayoutParams(width * 2, height / 9));
                holder.iconView = (ImageView) convertView.findViewById(R.id.detaillist_item_image);
                holder.orderNoView = (TextView) convertView.findViewById(R.id.result_text_orderno);
                holder.terminalLabelView = (TextView) convertView.findViewById(R.id.detaillist_item_text_terminalno);
                holder.merchantLabelView = (TextView) convertView.findViewById(R.id.detaillist_item_text_merchantno);
                holder.dateView = (TextView) convertView.findViewById(R.id.detaillist_item_text_date);
                holder.timeView = (TextView) convertView.findViewById(R.id.detaillist_item_text_time);
                holder.terminalView = (TextView) convertView.findViewById(R.id.detaillist_item_text_terminal);
                holder.cardNoView = (TextView) convertView.findViewById(R.id.detaillist_item_text_cardno);
                holder.amountView = (TextView) convertView.findViewById(R.id.detaillist_item_text_amount);
                holder.typeView = (TextView) convertView.findViewById(R.id.detaillist_item_text_type);
                convertView.setTag(holder);
            }

            OrderRecord dto = (OrderRecord) DetailtListView.this.transList.get(position);
            // The channel picks the icon first. Without a known channel, the three plain card
            // types (consume, void, refund) get the no-icon image and every other type gets the
            // card image.
            if ("92".equals(dto.getTransChannel())) {
                holder.iconView.setBackgroundResource(R.drawable.alipay);
            } else if ("91".equals(dto.getTransChannel())) {
                holder.iconView.setBackgroundResource(R.drawable.wxyj);
            } else if ("93".equals(dto.getTransChannel())) {
                holder.iconView.setBackgroundResource(R.drawable.ysf);
            } else if ("99".equals(dto.getTransChannel())) {
                holder.iconView.setBackgroundResource(R.drawable.gongyinxinerweima);
            } else if ("94".equals(dto.getTransChannel())) {
                holder.iconView.setBackgroundResource(R.drawable.shuzirenminbi);
            } else if (!"消费".equals(dto.getTransType()) && !"撤销".equals(dto.getTransType()) && !"退货".equals(dto.getTransType())) {
                holder.iconView.setBackgroundResource(R.drawable.bcard);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.noicon);
            }

            // For the three plain card types, the two info lines show the terminal and merchant
            // numbers under matching labels; every other type shows the bank order number and the
            // order number in those views.
            if (!"消费".equals(dto.getTransType()) && !"撤销".equals(dto.getTransType()) && !"退货".equals(dto.getTransType())) {
                holder.terminalView.setText(dto.getBankOrderNo());
                holder.orderNoView.setText(dto.getOrderNo());
            } else {
                holder.terminalLabelView.setText("终端号：");
                holder.merchantLabelView.setText("商户号：");
                holder.terminalView.setText(dto.getTerNo());
                holder.orderNoView.setText(dto.getMerNo());
            }

            holder.cardNoView.setText(dto.getCardNo());
            holder.typeView.setText(dto.getTransType());
            holder.amountView.setText(dto.getAmount());
            // Date and time come straight from the record, as stored.
            String text = dto.getTransTime();
            holder.timeView.setText(text);
            text = dto.getTransDate();
            holder.dateView.setText(text);
            holder.timeView.setText(dto.getTransTime());
            return convertView;
        }

        /**
         * Views of one row, looked up once when the row is inflated and kept in the row's tag.
         */
        public class ViewHolder {
            public TextView orderNoView;
            public ImageView iconView;
            public TextView terminalView;
            public TextView cardNoView;
            public TextView amountView;
            public TextView typeView;
            public TextView timeView;
            public TextView dateView;
            public TextView terminalLabelView;
            public TextView merchantLabelView;

            public ViewHolder() {
            }
        }
    }
    // endregion

    // region ========= 2. 分联打印 =========
    public final void printLines(List<String> lines, MIS_OUT_DATA outData) {
        try {
            if (ApiHolder.api == null) {
                Toast.makeText(this, "hisenseapi == null ", Toast.LENGTH_SHORT).show();
                return;
            }

            printer = ApiHolder.api.getPrinter();
            String strDevType = printer.queryDeviceType(115200, 500);
            if (strDevType != null) {
                int printerType;
                if (strDevType.contains("PT58KM")) {
                    printerType = 0;
                } else if (strDevType.contains("POS802")) {
                    printerType = 1;
                } else {
                    printerType = 0;
                }

                printer.setSerialConfig(115200, true);
                printer.setModel(printerType);
            }

            if (printer == null) {
                Toast.makeText(this, "printer == null ", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each element of lines is one copy. With two copies the sequence is text, barcode,
            // feed, cut, text, barcode, feed, cut, then feed and endPrint.
            for (int i = 0; i < lines.size(); i++) {
                printer.printText(lines.get(i).toString(), 0, 0);
                // The barcode is the last 15 characters of the bank number; a shorter or missing
                // number prints no barcode.
                if (outData.getTrans_bankno() != null && outData.getTrans_bankno().length() >= 15) {
                printer.printBarcode(outData.getTrans_bankno().substring(outData.getTrans_bankno().length() - 15, outData.getTrans_bankno().length()));
                }
                printer.feed(2, 0);
                printer.cutPaper();
            }
            printer.feed(2, 0);
            printer.endPrint();


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "打印错误" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    // endregion

    // region ========= 3. 异步打印（USB打印机） =========
    public final void printTextInBackground(final String text) {
        pendingTask = new Runnable() {
            public void run() {
                // The receiver is registered once per activity, by whichever background print runs
                // first, and onDestroy unregisters it.
                if (DetailtListView.this.usbReceiver == null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    DetailtListView.this.usbReceiver = new UsbReceiver();
                    DetailtListView.this.registerReceiver(DetailtListView.this.usbReceiver, filter);
                }

                PrinterConnection connection = new PrinterConnection(DetailtListView.this);
                // A return value of 0 is taken as a successful connection; any other value is
                // reported as a failure and nothing is printed.
                if (DetailtListView.this.deviceManager.connect(connection) == 0) {
                    DetailtListView.this.deviceManager.setMode(0);

                    try {
                        // The status of the text print decides which toast appears; feedLines(66,
                        // 0) advances the paper afterwards either way.
                        int status = DetailtListView.this.deviceManager.printText(text, "GBK", true);
                        DetailtListView.this.deviceManager.feedLines(66, 0);
                        if (status == 0) {
                            DetailtListView.this.messageHandler.sendEmptyMessage(0);
                        } else {
                            DetailtListView.this.messageHandler.sendEmptyMessage(1);
                        }
                        DetailtListView.this.deviceManager.disconnect();
                    } catch (UnsupportedEncodingException encodingError) {
                        encodingError.printStackTrace();
                    }
                } else {
                    DetailtListView.this.messageHandler.sendEmptyMessage(1);
                }

            }
        };
        (this.printThread = new Thread(pendingTask)).start();
    }

    /**
     * Same connection handling as printTextInBackground, but prints each receipt copy with its
     * barcode, the optional reprint banner and the signature footer.
     */
    public final void printLinesInBackground(final List<String> lines, final MIS_OUT_DATA outData) {
        pendingTask = new Runnable() {
            public void run() {

                if (DetailtListView.this.usbReceiver == null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                    filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    DetailtListView.this.usbReceiver = new UsbReceiver();
                    DetailtListView.this.registerReceiver(DetailtListView.this.usbReceiver, filter);
                }

                PrinterConnection connection = new PrinterConnection(DetailtListView.this);
                if (DetailtListView.this.deviceManager.connect(connection) == 0) {
                    DetailtListView.this.deviceManager.setMode(0);
                    // status starts at 100, so an empty list, for which the loop never runs, is
                    // reported as a failure; otherwise the last copy's main text print alone
                    // decides the result.
                    int status = 100;
                    try {
                        for (int i = 0; i < lines.size(); i++) {
                            status = DetailtListView.this.deviceManager.printText(lines.get(i), "GBK", false);
                            // The barcode option and the first printBarcode argument are fixed
                            // values passed to the device; the length argument is 15 because the
                            // substring is 15 characters long.
                            DetailtListView.this.deviceManager.setBarcodeOption(2);
                            // Same last-15-character rule as printLines.
                            if (outData.getTrans_bankno() != null && outData.getTrans_bankno().length() >= 15) {
                            DetailtListView.this.deviceManager.printBarcode(73, outData.getTrans_bankno().substring(outData.getTrans_bankno().length() - 15, outData.getTrans_bankno().length()).length(), outData.getTrans_bankno().substring(outData.getTrans_bankno().length() - 15, outData.getTrans_bankno().length()));
                            }
                            // transCode "13" is set by the local reprint path in showList, so
                            // receipts printed from there carry the reprint banner.
                            if ("13".equals(DetailtListView.this.transDTO.getTransCode())) {
                                DetailtListView.this.deviceManager.printText("\n                *** 重 印 ***     \n", "GBK", false);
                            }
                            // Footer of each copy: a dashed line, the cardholder signature line
                            // with blank space, a double line and the confirmation sentence, then
                            // feedLines(66, 0).
                            DetailtListView.this.deviceManager.printText("----------------------------------------------\n", "GBK", false);
                            DetailtListView.this.deviceManager.printText("持卡人签名：\n\n\n", "GBK", false);
                            DetailtListView.this.deviceManager.printText("==============================================\n", "GBK", true);
                            DetailtListView.this.deviceManager.printText("    本人确认以上交易，同意将其记入本卡账户。\n", "GBK", true);
                            DetailtListView.this.deviceManager.feedLines(66, 0);
                        }

                        if (status == 0) {
                            DetailtListView.this.messageHandler.sendEmptyMessage(0);
                        } else {
                            DetailtListView.this.messageHandler.sendEmptyMessage(1);
                        }
                        DetailtListView.this.deviceManager.disconnect();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    DetailtListView.this.messageHandler.sendEmptyMessage(1);
                }

            }
        };
        (this.printThread = new Thread(pendingTask)).start();
    }
    // endregion

    public class UsbReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, because the receiver is registered without a handler, so toasts
         * here are shown directly, while the reconnect after an attach moves to a thread of its
         * own. It works on AppSettings.getInstance() rather than the deviceManager field.
         */
        public void onReceive(Context context, Intent intent) {
            String usbAction = intent.getAction();
            LogWriter.writeVposLog("action", usbAction);
            if (usbAction.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (usbDevice != null) {
                    // Only a connection made through PrinterConnection is dropped; a detach with
                    // no connection, or with another kind of connection, only logs the action.
                    if (AppSettings.getInstance().getConnection() instanceof PrinterConnection) {
                        AppSettings.getInstance().disconnect();
                        Toast.makeText(DetailtListView.this, "断开连接", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (usbAction.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                // An attach triggers a reconnect only when nothing is connected; the result toast
                // is posted back from the worker thread with runOnUiThread.
                if (!AppSettings.getInstance().isConnected()) {
                    DetailtListView.pendingTask = new Runnable() {
                        public void run() {
                            PrinterConnection connection = new PrinterConnection(DetailtListView.this);
                            final String str = AppSettings.getInstance().connect(connection) == 0 ? "连接成功" : "连接失败";
                            DetailtListView.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(DetailtListView.this, str, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };
                    (new Thread(DetailtListView.pendingTask)).start();
                }
            }
        }
    }

    /**
     * Shared by both pickers; dateTarget decides which field receives the date. The text written
     * is year-MM-dd with month and day padded to two digits, the 10-character form that the
     * buttons convert.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yr, int m, int d) {
            String mm = "";
            String dd = "";
            DetailtListView.this.year = yr;
            // The picker's month is 0-based: m = 2 becomes month 3 and "03", while m = 10 becomes
            // 11 with no padding; m values up to 8 need the leading zero.
            if (m <= 8) {
                int monthValue = m + 1;
                DetailtListView.this.month = monthValue;
                mm = "0" + monthValue;
            } else {
                DetailtListView.this.month = m + 1;
                mm = String.valueOf(DetailtListView.this.month);
            }

            // Days up to 9 get a leading zero: 7 becomes "07", while 12 stays "12".
            if (d <= 9) {
                DetailtListView.this.day = d;
                dd = "0" + d;
            } else {
                DetailtListView.this.day = d;
                dd = String.valueOf(d);
            }

            DetailtListView.this.day = d;
            if (DetailtListView.this.dateTarget == 0) {
                DetailtListView.this.startDateEdit.setText(DetailtListView.this.year + "-" + mm + "-" + dd);
            } else {
                DetailtListView.this.endDateEdit.setText(DetailtListView.this.year + "-" + mm + "-" + dd);
            }

        }
    };
}
