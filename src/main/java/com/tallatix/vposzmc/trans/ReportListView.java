/*
 * Shows transaction records from a local order store for a date range, either as one row per trade
 * or as totals per type, depending on the "in" string passed in the starting intent. The two date
 * fields are filled only through date-picker dialogs, and a shared pickerTarget flag tells the
 * single date listener which field to write. Query and export both turn the fields' yyyy-MM-dd
 * text into compact yyyyMMdd before using it. Query rebuilds the on-screen table in place. Export
 * writes a plain-text report through LogWriter, then returns a result to the caller and closes;
 * the back key and the back menu item also close with result code 1.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.tallatix.vposzmc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.LocalOrderStore;
import unnamed.LogWriter;
import unnamed.OrderRecord;
import unnamed.ReportAdapter;
import unnamed.ReportAdapter.Cell;
import unnamed.ReportAdapter.Row;
import unnamed.DateUtil;

public class ReportListView extends Activity {

	public int pickedYear;
	public int pickedMonth;
	public int pickedDay;
	/**
	 * Chooses which field the shared date listener fills: 0 for the start field, 1 for the end
	 * field. Each click or focus listener sets it just before opening its dialog.
	 */
	public int pickerTarget;
	public String todayText;
	public Date today ;
	public SimpleDateFormat formatter ;
	public EditText startDateField, endDateField;

	public ListView resultListView;
	/**
	 * "0" selects the detail view; any other value, including null when the intent has no "in"
	 * extra, selects the summary view.
	 */
	public String reportMode = "";

	/**
	 * Fixes "today" when the activity object is built, so todayText is the date the screen opened,
	 * not the date of a later query.
	 */
	public ReportListView() {
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		today = new Date(System.currentTimeMillis());
		todayText = formatter.format(today);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_result);
		
		
		// May be null; both builders compare with "0".equals(mode), so null falls to the summary
		// branch.
		reportMode = getIntent().getStringExtra("in");
		// The first load uses DateUtil.getDate() for both ends rather than todayText, so
		// the initial list depends on that method returning the same compact format the query
		// button produces.
		this.buildReportList(reportMode,DateUtil.getDate(),DateUtil.getDate());
		
		startDateField = (EditText) findViewById(R.id.startDate);
		endDateField = (EditText) findViewById(R.id.endDate);
		Button queryButton = (Button) findViewById(R.id.query);
		Button exportButton = (Button) findViewById(R.id.export);
		startDateField.setText(this.todayText);
		endDateField.setText(this.todayText);
		// TYPE_NULL keeps the soft keyboard from opening, so dates are entered only through the
		// picker dialogs opened by the click and focus listeners below.
		startDateField.setInputType(InputType.TYPE_NULL);
		endDateField.setInputType(InputType.TYPE_NULL);
		startDateField.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				pickerTarget = 0;
				// With the Activity managed-dialog API, onCreateDialog runs only the first time an
				// id is shown and the dialog is reused afterwards. Its initial date is therefore
				// set once, when first created.
				ReportListView.this.showDialog(0);
			}
		});

		endDateField.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				pickerTarget = 1;
				ReportListView.this.showDialog(1);
			}
		});

		// Focus listeners mirror the click listeners so that a field reached without a click still
		// opens its picker.
		startDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					pickerTarget = 0;
					ReportListView.this.showDialog(0);
				}
			}
		});

		endDateField
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View view,boolean hasFocus) {
						if (hasFocus) {
							pickerTarget = 1;
							ReportListView.this.showDialog(1);
						}
					}
				});

		
		
		queryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s_date = startDateField.getText().toString();
				// Only a 10-character yyyy-MM-dd value is compacted: characters 0-3, 5-6 and 8-9
				// are kept, giving yyyyMMdd. Text of any other length is passed on unchanged.
				if(s_date.length()==10){
					s_date = s_date.substring(0,4)+s_date.substring(5,7)+s_date.substring(8,10);
				}
				String e_date = endDateField.getText().toString();
				if(e_date.length()==10){
					e_date = e_date.substring(0,4)+e_date.substring(5,7)+e_date.substring(8,10);
				}
				
				ReportListView.this.buildReportList(reportMode,s_date,e_date);
			}
		});

		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s_date = startDateField.getText().toString();
				// Uses the same compaction as the query button, so an export covers the same range
				// as the list on screen.
				if(s_date.length()==10){
					s_date = s_date.substring(0,4)+s_date.substring(5,7)+s_date.substring(8,10);
				}
				String e_date = endDateField.getText().toString();
				if(e_date.length()==10){
					e_date = e_date.substring(0,4)+e_date.substring(5,7)+e_date.substring(8,10);
				}
				ReportListView.this.exportReport(reportMode,s_date,e_date);
			}
		});

	}


	/**
	 * Builds the whole report text first, then writes it and ends the activity with a result. If
	 * the query fails, only a toast is shown and the headers are still written with no rows.
	 */
	public final void exportReport(String mode,String start, String end) {
		StringBuffer printBuffer = new StringBuffer();
		if ("0".equals(mode)) {//detail.
			printBuffer.append("交易明细:\n");
			printBuffer.append("序号 交易 卡号 金额 检索号:\n");
			List<OrderRecord> drs = new ArrayList<OrderRecord>();
			try{
			  drs = queryDetails(start,end);
			}catch(Throwable e){
				Toast.makeText(ReportListView.this, "读取数据出错："+e.getMessage() , 500).show();
			}
			// Detail lines number records from 0. Each record takes three lines: date and time,
			// then number|type|card, then amount|order number.
			for (int i = 0; i < drs.size(); i++) {
				// A trade that stores no card or order number prints it blank.
				String cardNo = drs.get(i).getCardNo() == null ? "" : drs.get(i).getCardNo();
				String orderNo = drs.get(i).getOrderNo() == null ? "" : drs.get(i).getOrderNo();
				printBuffer.append(drs.get(i).getTransDate()+" "+drs.get(i).getTransTime()+"\n");
				// The number is right-aligned in four columns (7 becomes "   7"). The card is
				// left-aligned and padded to 19 columns, so a 16-digit card gains 3 trailing
				// spaces.
				printBuffer.append(("    ".substring(Integer.toString(i).length()<4?Integer.toString(i).length():4))+Integer.toString(i)+"|"+drs.get(i).getTransType()+"|"+cardNo+"                   ".substring(cardNo.length()<19?cardNo.length():19)+"\n");
				// The amount is right-aligned in 12 columns and the order number in 35, after a
				// "|".
				printBuffer.append("            ".substring(drs.get(i).getAmount().length()<12?drs.get(i).getAmount().length():12)+drs.get(i).getAmount());
				printBuffer.append("|"+"                                   ".substring(orderNo.length()<35?orderNo.length():35)+orderNo+"\n");
			}
		} else {//summary.
			printBuffer.append("交易汇总:\n");
			printBuffer.append("交易  笔数 金额 :\n");
			List<OrderRecord> dfs = new ArrayList<OrderRecord>();
			try{
				dfs = querySummary(start,end);
			}catch(Throwable e){
				Toast.makeText(ReportListView.this, "读取数据出错："+e.getMessage() , 500).show();
			}
			for (int i = 0; i < dfs.size(); i++) {
				// Each summary record repeats the compact start-end range on its own line before
				// its type and total lines.
				printBuffer.append(start+"-"+end+"\n");
				// The card-number field fills the count column here. Values shorter than 12
				// characters are padded to 19 columns. A value of 12 or more takes substring(19)
				// of the 19-space string, which is empty, so no padding is added.
				printBuffer.append(dfs.get(i).getTransType()+ "|"+dfs.get(i).getCardNo()+"                   ".substring(dfs.get(i).getCardNo().length()>=12?19:dfs.get(i).getCardNo().length())+"\n");
				printBuffer.append("            ".substring(dfs.get(i).getAmount().length()<12?dfs.get(i).getAmount().length():12)+dfs.get(i).getAmount()+"\n");
			}
		}
		try{
		    // On success the caller gets RESULT_OK with a JSON object carrying response code "00"
		    // under "out". Any exception from writing or encoding returns code 1 with a plain-text
		    // message instead. Both paths finish the activity.
		    LogWriter.writeToPrintText(printBuffer.toString());
			MIS_OUT_DATA outData = new MIS_OUT_DATA();
			outData.setRspcode("00");
			outData.setRspcode_txt("生成文件成功");
			String json_out = new GsonBuilder().disableHtmlEscaping().create().toJson(outData);
			Intent intent = new Intent();
			Bundle resbundle = new Bundle();
			resbundle.putString("out", json_out);
			intent.putExtras(resbundle);
		    setResult(Activity.RESULT_OK,intent);
			finish();
		}catch(Exception e){
			Intent intent = new Intent();
			Bundle resbundle = new Bundle();
			resbundle.putString("out", "生成合计打印文件失败："+e.getMessage());
			intent.putExtras(resbundle);
		    setResult(1,intent);
			finish();
		}
	}

	/**
	 * Replaces the ListView adapter with a new table each call: a header row whose cells use style
	 * 3, then one row per record with styles 0 and 2 alternating by odd and even row number.
	 */
	public final void buildReportList(String mode,String start, String end) {

		if ("0".equals(mode)) {//detail.
			this.setTitle("报表统计-明细查询");
			resultListView = (ListView) findViewById(R.id.resultListView);
			ArrayList<Row> rows = new ArrayList<Row>();
			Cell[] cells = new Cell[9];
			// The per-column offsets below add up to zero, so the nine widths total 9w, which is
			// the display width less the integer-division remainder. For a width of 1920, w is
			// 213, and the columns run from 93 for the number column to 383 for the order number.
			int w = getWindowManager().getDefaultDisplay().getWidth() / 9;
			cells[0] = new Cell("序号", w - 120 + 0, -1, 3);
			cells[1] = new Cell("交易名称", w - 40 + 0, -1, 3);
			cells[2] = new Cell("卡号", w + 20 + 0, -1, 3);
			cells[3] = new Cell("金额", w - 20 + 0, -1, 3);
			cells[4] = new Cell("交易订单号", w + 170 + 0, -1, 3);
			cells[5] = new Cell("日期", w - 35 + 0, -1, 3);
			cells[6] = new Cell("时间", w - 45 + 0, -1, 3);
			cells[7] = new Cell("交易渠道", w - 50 + 0, -1, 3);
			cells[8] = new Cell("商户订单号", w + 120 + 0, -1, 3);
			// If the query throws, the list stays empty and the table shows only its header row.
			List<OrderRecord> drs = new ArrayList<OrderRecord>();
			try{
			  drs = queryDetails(start,end);
			}catch(Throwable e){
				Toast.makeText(ReportListView.this, "读取数据出错："+e.getMessage() , Toast.LENGTH_SHORT).show();
			}
			Row row0 = new Row(cells);
			rows.add(row0);
            // Rows are numbered from 1, so row ii shows record ii-1 and the header keeps index 0
            // of rows.
            for(int ii=1;ii<(drs.size()+1);ii++){
            	Cell[] cells_tmp = new Cell[9];
				if (ii % 2 == 1) {
					// The number is zero-padded to four digits, e.g. 7 becomes "0007"; numbers of
					// five or more digits are shown unpadded.
					cells_tmp[0] = new Cell("0000".substring(Integer.toString(ii).length()<4?Integer.toString(ii).length():4) + Integer.toString(ii), w- 120 + 0, -1, 0);
					cells_tmp[1] = new Cell(drs.get(ii-1).getTransType(), w- 40 + 0, -1, 0);
					cells_tmp[2] = new Cell(drs.get(ii-1).getCardNo(), w + 20 + 0, -1,0);
					cells_tmp[3] = new Cell(drs.get(ii-1).getAmount(), w - 20 + 0, -1,0);
					cells_tmp[4] = new Cell(drs.get(ii-1).getOrderNo(), w + 170 + 0, -1,0);
					cells_tmp[5] = new Cell(drs.get(ii-1).getTransDate(), w - 35 + 0, -1,0);
					cells_tmp[6] = new Cell(drs.get(ii-1).getTransTime(), w - 45 + 0, -1,0);
					// Known channel codes map to display labels. Any other code, including null,
					// gets the fallback label, since equals is called on the literal.
					if("91".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("微信", w - 50 + 0, -1,0);
					}else if("92".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("支付宝", w - 50 + 0, -1,0);
					}else if("93".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("银联二维码", w - 50 + 0, -1,0);
					}else if("99".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("工银二维码", w - 50 + 0, -1,0);
					}else if("94".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("数字人民币", w - 50 + 0, -1,0);
					}else{
						cells_tmp[7] = new Cell("其它", w - 50 + 0, -1,0);
					}
					cells_tmp[8] = new Cell(drs.get(ii-1).getBankOrderNo(), w + 120 + 0, -1,0);
				} else {
					cells_tmp[0] = new Cell("0000".substring(Integer.toString(ii).length()<4?Integer.toString(ii).length():4) + Integer.toString(ii), w- 120 + 0, -1, 2);
					cells_tmp[1] = new Cell(drs.get(ii-1).getTransType(), w- 40 + 0, -1, 2);
					cells_tmp[2] = new Cell(drs.get(ii-1).getCardNo(), w + 20 + 0, -1,2);
					cells_tmp[3] = new Cell(drs.get(ii-1).getAmount(), w - 20 + 0, -1,2);
					cells_tmp[4] = new Cell(drs.get(ii-1).getOrderNo(), w + 170 + 0, -1,2);
					cells_tmp[5] = new Cell(drs.get(ii-1).getTransDate(), w - 35 + 0, -1,2);
					cells_tmp[6] = new Cell(drs.get(ii-1).getTransTime(), w - 45 + 0, -1,2);
					if("91".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("微信", w - 50 + 0, -1,2);
					}else if("92".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("支付宝", w - 50 + 0, -1,2);
					}else if("93".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("银联二维码", w - 50 + 0, -1,2);
					}else if("99".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("工银二维码", w - 50 + 0, -1,2);
					}else if("94".equals(drs.get(ii-1).getTransChannel())){
						cells_tmp[7] = new Cell("数字人民币", w - 50 + 0, -1,2);
					}else{
						cells_tmp[7] = new Cell("其它", w - 50 + 0, -1,2);
					}
					cells_tmp[8] = new Cell(drs.get(ii-1).getBankOrderNo(), w + 120 + 0, -1,2);
				}
				Row row = new Row(cells_tmp);
				rows.add(row);
			}
            ReportAdapter adapter = new ReportAdapter(this, rows);
		    resultListView.setAdapter(adapter);
		}else{
			this.setTitle("报表统计-总计浏览");
			resultListView = (ListView) findViewById(R.id.resultListView);
			ArrayList<Row> rows = new ArrayList<Row>();
			Cell[] cells = new Cell[5];
			// The summary uses five equal columns, each one fifth of the display width.
			int w = getWindowManager().getDefaultDisplay().getWidth() / 5;
			cells[0] = new Cell("序号", w + 0, -1, 3);
			cells[1] = new Cell("交易类型", w + 0, -1, 3);
			cells[2] = new Cell("交易笔数", w + 0, -1, 3);
			cells[3] = new Cell("交易金额", w + 0, -1, 3);
			cells[4] = new Cell("交易渠道", w + 0, -1, 3);
			List<OrderRecord> drs = new ArrayList<OrderRecord>();
			try{
				drs = querySummary(start,end);
			}catch(Throwable e){
				Toast.makeText(ReportListView.this, "读取数据出错："+e.getMessage() , 500).show();
			}
			Row row0 = new Row(cells);
			rows.add(row0);
			for (int i = 1; i < (drs.size()+1); i++) {
				Cell[] cells_tmp = new Cell[5];
				if (i % 2 == 1) {
					// The row number is passed as an int rather than a padded string, unlike the
					// detail view.
					cells_tmp[0] = new Cell(i, w + 0, -1, 0);
					cells_tmp[1] = new Cell(drs.get(i-1).getTransType(), w + 0, -1, 0);
					cells_tmp[2] = new Cell(drs.get(i-1).getCardNo(), w + 0, -1,0);
					cells_tmp[3] = new Cell(drs.get(i-1).getAmount(), w + 0, -1,0);
					if("91".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("微信", w + 0, -1,0);
					}else if("92".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("支付宝", w + 0, -1,0);
					}else if("93".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("银联二维码", w + 0, -1,0);
					}else if("99".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("工银二维码", w + 0, -1,0);
					}else if("94".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("数字人民币", w + 0, -1,0);
					}else{
						cells_tmp[4] = new Cell("其它", w + 0, -1,0);
					}
				} else {
					cells_tmp[0] = new Cell(i, w + 0, -1, 2);
					cells_tmp[1] = new Cell(drs.get(i-1).getTransType(), w + 0, -1, 2);
					cells_tmp[2] = new Cell(drs.get(i-1).getCardNo(), w + 0, -1,2);
					cells_tmp[3] = new Cell(drs.get(i-1).getAmount(), w + 0, -1,2);
					if("91".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("微信", w + 0, -1,2);
					}else if("92".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("支付宝", w + 0, -1,2);
					}else if("93".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("银联二维码", w + 0, -1,2);
					}else if("99".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("工银二维码", w + 0, -1,2);
					}else if("94".equals(drs.get(i-1).getTransChannel())){
						cells_tmp[4] = new Cell("数字人民币", w + 0, -1,2);
					}else{
						cells_tmp[4] = new Cell("其它", w + 0, -1,2);
					}
				}
				Row row = new Row(cells_tmp);
				rows.add(row);
			}
			ReportAdapter adapter = new ReportAdapter(this, rows);
		    resultListView.setAdapter(adapter);

		}
	}
	
	/**
	 * Opens a new LocalOrderStore on each call and passes the dates through unchanged. Any
	 * exception reaches the caller, and every caller catches Throwable.
	 */
	public List<OrderRecord> queryDetails(String start,String end) {
		LocalOrderStore dao = new LocalOrderStore(ReportListView.this);
		List<OrderRecord> drs = dao.queryByDateRange(start, end);
		return drs;
	}
	
	/**
	 * Returns one record per group from summarizeByType. The builders read the count from
	 * getCardNo and the total from getAmount.
	 */
	public List<OrderRecord> querySummary(String start,String end) {
		LocalOrderStore dao = new LocalOrderStore(ReportListView.this);
		List<OrderRecord> dfs = dao.summarizeByType(start, end);
		return dfs;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.back_menu, menu);
		return true;
	}
    /**
     * The back item returns result code 1 with the cancel text and finishes. The call still falls
     * through to the superclass afterwards.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.back:
				Intent intent = new Intent();
				Bundle resbundle = new Bundle();
				resbundle.putString("out", "用户取消");
				intent.putExtras(resbundle);
			    setResult(1,intent);
				finish();           
              break;
        }
        return super.onOptionsItemSelected(item) ; 
    }
	
	/**
	 * The cancel result must be set before super.onBackPressed, because the result is delivered
	 * when the activity finishes.
	 */
	@Override
	public void onBackPressed()
	{  //监听返回键
		Intent intent = new Intent();
		Bundle resbundle = new Bundle();
		resbundle.putString("out", "用户取消");
		intent.putExtras(resbundle);
	    setResult(1,intent);
		finish();           		
	    super.onBackPressed();
	}
	
	/**
	 * Both ids build the same dialog, starting on the date from DateUtil. The month is reduced by
	 * 1 because DatePickerDialog counts months from 0. Any other id returns null.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new DatePickerDialog(this, this.dateSetListener, Integer
					.parseInt(DateUtil.getYear()), Integer.parseInt(DateUtil.getMonth()) - 1,
					Integer.parseInt(DateUtil.getDay()));
		case 1:
			return new DatePickerDialog(this, this.dateSetListener, Integer
					.parseInt(DateUtil.getYear()), Integer.parseInt(DateUtil.getMonth()) - 1,
					Integer.parseInt(DateUtil.getDay()));
		}
		return null;
	}

	/**
	 * A single listener serves both dialogs; pickerTarget, set just before each dialog opens,
	 * picks the field that receives the text.
	 */
	public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view,
				int year, int month,
				int day) {
			pickedYear = year;
			String mm;
			// Converts the 0-based month to 1-based and pads it to two digits, so 2 becomes "03"
			// and 11 becomes "12".
			if (month + 1 <= 9) {
				pickedMonth = month + 1;
				mm = "0" + pickedMonth;
			} else {
				pickedMonth = month + 1;
				mm = String.valueOf(pickedMonth);
			}
			String dd;
			// Pads the day the same way, so 5 becomes "05".
			if (day <= 9) {
				pickedDay = day;
				dd = "0" + pickedDay;
			} else {
				pickedDay = day;
				dd = String.valueOf(pickedDay);
			}
			pickedDay = day;
			// Writes yyyy-MM-dd, the 10-character form that the query and export buttons compact
			// to yyyyMMdd.
			if (pickerTarget == 0) {
				startDateField.setText(String.valueOf(pickedYear) + "-" + mm
						+ "-" + dd);
			} else {
				endDateField.setText(String.valueOf(pickedYear) + "-" + mm
						+ "-" + dd);
			}

		}
	};
}
