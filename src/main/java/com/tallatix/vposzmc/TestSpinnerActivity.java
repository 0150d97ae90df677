/*
 * Demo screen with four spinners: two with two options each, a connection-type spinner that
 * reconfigures four input fields on each selection, and a number spinner whose choice is printed.
 * onCreate must set the layout before initSpinners, since every findViewById there depends on it.
 * The shared adapter field is reassigned for each of the first three spinners, so after setup it
 * refers only to the connection-type adapter; each spinner keeps its own adapter instance.
 */
package com.tallatix.vposzmc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.tallatix.vposzmc.util.ClickControlledSpinner;

import unnamed.ItemAdapter;

public class TestSpinnerActivity extends Activity 
{
	public ArrayAdapter<String> adapter;
	public Spinner numberSpinner;
	public ArrayAdapter<String> numberAdapter;
	public String[] visibilityOptions = new String[] { "不显示", "显示" };// 定义下拉列表的数组
    public String[] extensionOptions = new String[] { "不扩展", "扩展" };// 定义下拉列表的数组
    public String[] numberItems;
    /**
     * Order matters: the selection listener treats index 0 as Bluetooth, 1 as Socket and 2 as
     * serial, so reordering this array requires changing the branches too.
     */
    public String[] connectionTypes = new String[] { "蓝牙", "Socket", "串口" };// 定义下拉列表的数组
    /**
     * These four fields start null and are looked up again on each connection-type selection, so
     * they are only usable after the first callback.
     */
    public EditText addressField = null;
    public EditText portField = null;
    public EditText timeoutField = null;
    public EditText extraField = null;
    
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spinners);

		initSpinners();
	}
	
	/**
	 * Index position points into numberItems, so the listener must only be attached to numberSpinner's
	 * adapter.
	 */
	public class NumberSelectListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			// System.out output ends up in logcat on Android.
			System.out.println("选中了:" + numberItems[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
		
		}
	}

	public final void initSpinners()
	{
		 Spinner visibilitySpinner = (Spinner) findViewById(R.id.showSpinner);
		 adapter = new ItemAdapter(this, visibilityOptions);  
		 //声明一个下拉列表的数组适配器
	     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
	     //设置数据源 
	     visibilitySpinner.setAdapter(adapter);
		 
	     Spinner extensionSpinner = (Spinner) findViewById(R.id.hideSpinner);
		 adapter = new ItemAdapter(this, extensionOptions);  
	     extensionSpinner.setAdapter(adapter);
		 
	    // 获取下拉框的引用   
        final Spinner linkTypeSpinner = (Spinner) findViewById(R.id.add_type);
        // 将可选内容与ArrayAdapter连接起来
        adapter = new ItemAdapter(this, connectionTypes);  
        linkTypeSpinner.setAdapter(adapter);
        // 点击（拖动不算）才打开下拉框；监听在后台线程被调用，打开动作转回界面线程
        ((ClickControlledSpinner) linkTypeSpinner).setSpinnerClickListener(new ClickControlledSpinner.SpinnerClickListener() {
            @Override
            public void onSpinnerClick() {
                linkTypeSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        linkTypeSpinner.performClick();
                    }
                });
            }
        });
        linkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  	  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view,   
                    int position, long id) {
            	// A Spinner reports its initial selection too, so the Bluetooth setup below also
            	// runs once at startup. Each branch clears all four texts so that values typed for
            	// one link type never carry over.
            	if(position == 0)
            	{
            		addressField = (EditText)findViewById(R.id.address_field);
            		portField = (EditText)findViewById(R.id.port_field);
            		timeoutField = (EditText)findViewById(R.id.timeout_field);
            		extraField = (EditText)findViewById(R.id.extra_field);
            		addressField.setHint("蓝牙mac地址");
            		portField.setHint("");
            		timeoutField.setHint("");
            		extraField.setHint("");
            		addressField.setText("");
            		portField.setText("");
            		timeoutField.setText("");
            		extraField.setText("");
            		// Bluetooth needs only the address; the other three fields are disabled.
            		portField.setEnabled(false);
            		timeoutField.setEnabled(false);
            		extraField.setEnabled(false);               		
            	}
            	else if(position == 1)
            	{
            		addressField = (EditText)findViewById(R.id.address_field);
            		portField = (EditText)findViewById(R.id.port_field);
            		timeoutField = (EditText)findViewById(R.id.timeout_field);
            		extraField = (EditText)findViewById(R.id.extra_field);
            		// For Socket the address is the IP, port and timeout in seconds are enabled,
            		// and extra stays disabled, as it does for every type.
            		addressField.setHint("IP地址");
            		portField.setHint("端口号");
            		timeoutField.setHint("超时*秒");
            		extraField.setHint("");
            		addressField.setText("");
            		portField.setText("");
            		timeoutField.setText("");
            		extraField.setText("");
            		addressField.setEnabled(true);
            		portField.setEnabled(true);
            		timeoutField.setEnabled(true);
            		extraField.setEnabled(false);             		
            	}
            	else if(position == 2)
            	{
            		addressField = (EditText)findViewById(R.id.address_field);
            		portField = (EditText)findViewById(R.id.port_field);
            		timeoutField = (EditText)findViewById(R.id.timeout_field);
            		extraField = (EditText)findViewById(R.id.extra_field);
            		// Serial reuses the fields differently: the address takes the COM port, the
            		// second field the timeout in seconds and the third a delay in milliseconds.
            		addressField.setHint("COM口/数字");
            		portField.setHint("超时*秒");
            		timeoutField.setHint("延迟*毫秒");
            		extraField.setHint("");
            		addressField.setText("");
            		portField.setText("");
            		timeoutField.setText("");
            		extraField.setText("");
            		addressField.setEnabled(true);
            		portField.setEnabled(true);
            		timeoutField.setEnabled(true);
            		extraField.setEnabled(false);
            	}
                // parent is the spinner that reported the selection.
                parent.setVisibility(View.VISIBLE);  
            }  
      
            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
        });
        
        numberSpinner = (Spinner)findViewById(R.id.numberSpinner);
        
        // Assigned before the adapter and listener are attached, since NumberSelectListener reads
        // this field at callback time to name the picked entry.
        numberItems = new String[] { "123", "324"};// 定义下拉列表的数组
	     //声明一个下拉列表的数组适配器
	    numberAdapter = new ItemAdapter(this, numberItems);  
	     //设置下拉的样式 
	    numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
	     //设置数据源 
	    numberSpinner.setAdapter(numberAdapter);
	     
	    numberSpinner.setOnItemSelectedListener(new NumberSelectListener());
	}





}
