/*
 * Shows an input dialog whose title, labels, hints, input types and section visibility depend on a
 * transaction type code given at construction. Views are looked up and configured in onCreate, and
 * the stored click and focus listeners are attached to both buttons each time show runs. An
 * unrecognized code leaves the layout as defined.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

/**
 *
 * 输入对话框
 */
public class InputDialog extends AlertDialog{

	public TextView titleView;
    public TextView merchantLabel;
	public TextView messageView;

	public Button okButton;
	public Button cancelButton;
	
	public EditText input1;
	public EditText input2;
	
	public TextView label1;
	public TextView label2;
	
	public LinearLayout amountLayout;
	public LinearLayout cardLayout;
	public LinearLayout merchantLayout;//注销商户信息布局

	public View.OnClickListener clickListener;
	public View.OnFocusChangeListener focusListener;

	public String transactionType;
	public String merchantValue;

	public InputDialog(Context context,String transactionType,String merchantValue) {
		super(context);
		this.transactionType=transactionType;
		this.merchantValue = merchantValue;
	}
	
	/**
	 * Must be called before show, because the listeners are attached only there; a later call
	 * takes effect at the next show.
	 */
	public void setListeners(View.OnClickListener clickListener,View.OnFocusChangeListener focusListener){
		this.clickListener=clickListener;
		this.focusListener=focusListener;
	}
	
	@Override
   	public void onCreate(Bundle savedInstanceState) {
   	     super.onCreate(savedInstanceState);
   	     // Keeps a stray tap outside the dialog from dismissing it.
   	     setCanceledOnTouchOutside(false);   	     
   	     setContentView(R.layout.dialog_input);
   	     input1=(EditText) findViewById(R.id.dialog_editText1);
   	     input2=(EditText) findViewById(R.id.dialog_editText2);
   	     titleView=(TextView)findViewById(R.id.dialog_title);
   	     label1=(TextView)findViewById(R.id.dialog_label1);
   	     label2=(TextView)findViewById(R.id.dialog_label2);
   	     messageView=(TextView)findViewById(R.id.dialog_message);
		 merchantLabel = (TextView)findViewById(R.id.dialog_text_merchant_layout);
		 TextView merchantTitle = (TextView)findViewById(R.id.dialog_title_merchant_layout);
   	     okButton=(Button) findViewById(R.id.dialog_button2);
   	     cancelButton=(Button) findViewById(R.id.dialog_button1);
		amountLayout = (LinearLayout)findViewById(R.id.dialog_amount_layout);
		cardLayout = (LinearLayout)findViewById(R.id.dialog_card_info_layout);
		merchantLayout = (LinearLayout)findViewById(R.id.dialog_log_out_merchant_layout);
   	     
   	     // In the layout label1 pairs with input2 and label2 with input1, as the branches below
   	     // set matching text and hints: label1 and input2 carry the amount, serial number or
   	     // merchant number.
   	     if("05".equals(transactionType)){
   	    	 // Codes "05", "07" and "94" differ only in the title: the card section is hidden and
   	    	 // input1 is restricted to digits.
   	    	 cardLayout.setVisibility(View.GONE);
   	    	 titleView.setText("二维码消费");
   	    	 input1.setInputType(InputType.TYPE_CLASS_NUMBER);
   	     }else if("07".equals(transactionType)){
   	    	 cardLayout.setVisibility(View.GONE);
  	    	 titleView.setText("二维码退货");
  	    	 input1.setInputType(InputType.TYPE_CLASS_NUMBER);
  	     }else if("30".equals(transactionType)){
   	    	 label1.setText("交易金额：");
   	    	 input2.setInputType(InputType.TYPE_CLASS_NUMBER);
   	    	 input1.setInputType(InputType.TYPE_CLASS_NUMBER);
   	    	 input2.setHint("请输入交易金额");
   	    	 titleView.setText("二维码消费查询");
   	    	messageView.setVisibility(View.VISIBLE);
   	    	messageView.setText("该笔交易结果未知，是否进行交易查询，确定请扫描顾客手机二维码");   	    	 
   	     }else if("94".equals(transactionType)){
  	    	cardLayout.setVisibility(View.GONE);
  	    	titleView.setText("二维码消费查询");
  	    	input1.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if("31".equals(transactionType)){
			label1.setText("交易金额：");
			input2.setHint("请输入交易金额");
			amountLayout.setVisibility(View.GONE);
			titleView.setText("二维码消费查询");
		}else if("32".equals(transactionType)){
			label1.setText("交易金额：");
			input2.setHint("请输入交易金额");
			input2.setInputType(InputType.TYPE_CLASS_NUMBER);
			label2.setText("商户订单号：");
			input1.setHint("请输入商户订单号");
			input1.setInputType(InputType.TYPE_CLASS_NUMBER);
			titleView.setText("二维码消费查询");
		}else if ("96".equals(transactionType)) {
			 merchantLayout.setVisibility(View.VISIBLE);
			 titleView.setText("商户授权");
			 merchantLabel.setText(merchantValue);
			 label1.setText("序列号：");
			 label2.setText("注册码：");
			 input2.setHint("请输入序列号");
			 input1.setHint("请输入注册码");
		}else if ("98".equals(transactionType)) {
			merchantLayout.setVisibility(View.GONE);
			cardLayout.setVisibility(View.VISIBLE);
			titleView.setText("商户授权");
			label1.setText("商    户    号：");
			input2.setText(merchantValue);
			label2.setText("商户校验码：");
			input1.setHint("请输入商户校验码");
		}
       	     
  	 }
	
	    /**
	     * Dialog.show runs onCreate on first display, so the buttons exist only after super.show;
	     * attaching listeners before that call would hit null fields.
	     */
	    @Override
	    public void show() {
	        super.show();
	        cancelButton.setOnClickListener(clickListener);
	        okButton.setOnClickListener(clickListener);
	        cancelButton.setOnFocusChangeListener(focusListener);
	        okButton.setOnFocusChangeListener(focusListener);
	    }
}
