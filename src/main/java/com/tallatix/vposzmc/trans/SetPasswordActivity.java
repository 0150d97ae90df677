/*
 * Lets the user enter a six-digit numeric password on on-screen keys, shows each digit in one of
 * six text boxes, and saves the password to shared preferences. onClick changes the password
 * buffer, then posts an empty message to the handler: 0 after a digit key, 1 after delete. The
 * handler updates only the one box that matches the buffer's new length. onCreate binds the boxes
 * and creates the buffer and preferences, and must run before any key press or handler message,
 * since both use them.
 */
package com.tallatix.vposzmc.trans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tallatix.vposzmc.R;

public class SetPasswordActivity extends Activity implements View.OnClickListener  {

    //定义六行位显示框
    public TextView digit1;
    public TextView digit2;
    public TextView digit3;
    public TextView digit4;
    public TextView digit5;
    public TextView digit6;
    /**
     * Digits typed so far. onClick keeps its length between 0 and 6, and the handler reads that
     * length to pick which box to touch.
     */
    public StringBuffer password;
    /**
     * Opened in onCreate on the private preferences file "SP"; the done key writes the password
     * there under "SysPwd".
     */
    public SharedPreferences prefs;
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 follows an added digit: the box whose number equals the new length shows the
            // last character. E.g. after keys 3 then 7 the length is 2, so digit2 shows "7". At
            // length 6 a further digit key adds nothing, and case 6 just rewrites digit6 with the
            // same digit.
            if (msg.what == 0) {
                switch (password.length()){
                    case 1:
                        digit1.setText(String.valueOf(password.charAt(0)));
                        break;
                    case 2:
                        digit2.setText(String.valueOf(password.charAt(1)));
                        break;
                    case 3:
                        digit3.setText(String.valueOf(password.charAt(2)));
                        break;
                    case 4:
                        digit4.setText(String.valueOf(password.charAt(3)));
                        break;
                    case 5:
                        digit5.setText(String.valueOf(password.charAt(4)));
                        break;
                    case 6:
                        digit6.setText(String.valueOf(password.charAt(5)));
                        break;
                }
            } else {
                // Any other what follows a delete: the box one past the new length is cleared.
                // E.g. "374" deleted to "37" has length 2, so digit3 empties. A delete on an empty
                // buffer leaves length 0 and clears digit1 again.
                switch (password.length()){
                    case 0:
                        digit1.setText("");
                        break;
                    case 1:
                        digit2.setText("");
                        break;
                    case 2:
                        digit3.setText("");
                        break;
                    case 3:
                        digit4.setText("");
                        break;
                    case 4:
                        digit5.setText("");
                        break;
                    case 5:
                        digit6.setText("");
                        break;
                }
            }
        }
        };

    /**
     * Closes the screen; digits not saved with the done key are dropped.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.key0:
                // Each digit key appends only while fewer than six digits are held, so a seventh
                // press changes nothing.
                if(password.length()<6){
                    password.append("0");
                }
                break;
            case R.id.key1:
                if(password.length()<6){
                    password.append("1");
                }
                break;
            case R.id.key2:
                if(password.length()<6){
                    password.append("2");
                }
                break;
            case R.id.key3:
                if(password.length()<6){
                    password.append("3");
                }
                break;
            case R.id.key4:
                if(password.length()<6){
                    password.append("4");
                }
                break;
            case R.id.key5:
                if(password.length()<6){
                    password.append("5");
                }
                break;
            case R.id.key6:
                if(password.length()<6){
                    password.append("6");
                }
                break;
            case R.id.key7:
                if(password.length()<6){
                    password.append("7");
                }
                break;
            case R.id.key8:
                if(password.length()<6){
                    password.append("8");
                }
                break;
            case R.id.key9:
                if(password.length()<6){
                    password.append("9");
                }
                break;
            case R.id.delete_key:
                if(password.length()>0){
                    password.deleteCharAt(password.length()-1);
                }
                // Returns early so a delete posts message 1 instead of the 0 posted at the end.
                handler.sendEmptyMessage(1);
                return;
            case R.id.password_done:
                // Saves only a full six digits; commit writes synchronously. The buffer is not
                // cleared, so pressing done again saves the same value. The toasts say the
                // password was changed, or that it has too few digits. No handler message is
                // posted because the boxes do not change.
                if(password.length()==6){
                    prefs.edit().putString("SysPwd",password.toString()).commit();
                    Toast.makeText(getApplicationContext(),"密码修改成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(),"密码位数不足",Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                break;
        }
        // Reached after digit keys and unmatched ids; for an unmatched id the box for the current
        // length is set to the digit it already shows.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpassword);
        // 获取布局文件中需要处理的显示框
        digit1=findViewById(R.id.password_digit1);
        digit2=findViewById(R.id.password_digit2);
        digit3=findViewById(R.id.password_digit3);
        digit4=findViewById(R.id.password_digit4);
        digit5=findViewById(R.id.password_digit5);
        digit6=findViewById(R.id.password_digit6);
        // A fresh, empty buffer on every creation; nothing is read back from "SysPwd", so entry
        // always starts at zero digits.
        password=new StringBuffer();

        prefs = getSharedPreferences("SP", Context.MODE_PRIVATE);
    }
}
