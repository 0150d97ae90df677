/*
 * Full-screen keypad dialog that collects a money amount as a string of digits read as cents. It
 * returns that amount, or "cancel", to the caller. Digit, clear and backspace clicks edit
 * inputBuffer through KeypadListener, and each edit posts a message so AmountHandler redraws
 * amountView with two decimal places. OK reads the displayed text back, ignores empty or zero
 * amounts and otherwise ends the dialog with it. showBlocking shows the dialog and runs a nested
 * message loop on the calling thread until dismissWithResult posts to messageHandler, whose
 * handler throws to break out of that loop.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

public class AmountInputDialog extends Dialog {
    //键盘监听器
    public KeypadListener keyListener;
    //数字字符串缓存
    public StringBuffer inputBuffer;
    //输入内容展示Handler
    public AmountHandler displayHandler;

    /**
     * Keypad key views; KeypadListener switches on each one's integer tag, so every key needs a
     * numeric tag.
     */
    public TextView keyButton1;
    public TextView keyButton2;
    public TextView keyButton3;
    public TextView keyButton4;
    public TextView keyButton5;
    public TextView keyButton6;
    public TextView keyButton7;
    public TextView keyButton8;
    public TextView keyButton9;
    public TextView keyClear;
    public TextView keyButton0;
    public TextView keyBackspace;
    /**
     * The OK button reads this view's text back, so the displayed string, not inputBuffer, is what
     * the dialog returns.
     */
    public TextView amountView;

    public TextView itemNameView = null;
    public TextView promptView = null;
    public String itemName;

    /* 对话框结果：输入的金额或"cancel" */
    public String result;
    /* 用于结束阻塞等待的Handler */
    public Handler messageHandler;

    /**
     * setupDialog runs here, so views and listeners exist before the dialog is shown. Touches
     * outside the dialog do not cancel it, so only the buttons and the back key end it.
     */
    public AmountInputDialog(Activity activity, Context context, String itemName, boolean flag) {
        super(activity);
        this.setOwnerActivity(activity);
        this.itemName = itemName;
        setupDialog();
        this.setCanceledOnTouchOutside(false);
    }

    @SuppressLint("HandlerLeak")
    public void dismissWithResult(String result) {
        dismiss();
        // result is set before the message is sent, so the nested loop in showBlocking, which ends
        // when this message is handled, returns this value.
        setResult(result);
        // messageHandler is created only in showBlocking, so this path needs the dialog to have
        // been opened through it.
        Message m = messageHandler.obtainMessage();
        messageHandler.sendMessage(m);
    }

    public String getResult() {
        return this.result;
    }

    /**
     * Must run after setContentView, because findViewById finds nothing until the layout is
     * attached. It also starts a new empty inputBuffer and a new AmountHandler bound to the
     * calling thread's looper.
     */
    public final void initViews() {
        keyListener = new KeypadListener();
        inputBuffer = new StringBuffer();
        displayHandler = new AmountHandler();
        keyButton1 = (TextView) findViewById(R.id.dialogAmountKeyButton1);
        keyButton2 = (TextView) findViewById(R.id.dialogAmountKeyButton2);
        keyButton3 = (TextView) findViewById(R.id.dialogAmountKeyButton3);
        keyButton4 = (TextView) findViewById(R.id.dialogAmountKeyButton4);
        keyButton5 = (TextView) findViewById(R.id.dialogAmountKeyButton5);
        keyButton6 = (TextView) findViewById(R.id.dialogAmountKeyButton6);
        keyButton7 = (TextView) findViewById(R.id.dialogAmountKeyButton7);
        keyButton8 = (TextView) findViewById(R.id.dialogAmountKeyButton8);
        keyButton9 = (TextView) findViewById(R.id.dialogAmountKeyButton9);
        // Each key's action comes from its tag value, not from the number in its ID.
        keyClear = (TextView) findViewById(R.id.dialogAmountKeyButton10);
        keyButton0 = (TextView) findViewById(R.id.dialogAmountKeyButton11);
        keyBackspace = (TextView) findViewById(R.id.dialogAmountKeyButton12);
        TextView dialogAmountBtnOK = (TextView) findViewById(R.id.dialogAmountBtnOK);
        amountView = (TextView) findViewById(R.id.dialogAmountAmountView);

        keyButton1.setOnClickListener(keyListener);
        keyButton2.setOnClickListener(keyListener);
        keyButton3.setOnClickListener(keyListener);
        keyButton4.setOnClickListener(keyListener);
        keyButton5.setOnClickListener(keyListener);
        keyButton6.setOnClickListener(keyListener);
        keyButton7.setOnClickListener(keyListener);
        keyButton8.setOnClickListener(keyListener);
        keyButton9.setOnClickListener(keyListener);
        keyClear.setOnClickListener(keyListener);
        keyButton0.setOnClickListener(keyListener);
        keyBackspace.setOnClickListener(keyListener);
    }

    public void setupDialog() {
        // 去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        // MATCH_PARENT on both axes, with the decor padding cleared above, makes the dialog fill
        // the screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // The layout is set only after the window feature is requested, because Android rejects
        // requestWindowFeature once content has been added.
        setContentView(R.layout.dialog_amount);
        initViews();

        itemNameView = (TextView) findViewById(R.id.dialogAmountItem);
        promptView = (TextView) findViewById(R.id.dialogAmountItemPrompt);
        itemNameView.setText(itemName);
        String prompt = "请输入" + itemName + "金额：";
        promptView.setText(prompt);
        findViewById(R.id.dialogAmountBtnCancel).
                setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissWithResult("cancel");
                    }
                });
        findViewById(R.id.dialogAmountBtnOK).
                setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The amount comes from the display text: for example, buffer "12345"
                        // shows "123.45", and that string is returned.
                        String amount = ((TextView) (findViewById(R.id.dialogAmountAmountView)))
                                .getText().toString();
                        // These three checks keep the dialog open for the literal "0.00", for
                        // blank text and for any text that parses to 0.
                        if (amount.equals("0.00")) {
                            return;
                        }
                        if (!StringUtils.isNotBlank(amount)) {
                            return;
                        }
                        // The returned value is the display string after
                        // ByteTransform.removeCommas, not the parsed Double.
                        amount = ByteTransform.removeCommas(amount);
                        Double currencyValue = Double.parseDouble(amount);
                        if (currencyValue == 0) {
                            return;
                        }
                        dismissWithResult(amount);
                    }
                });
    }


    public void setResult(String result) {
        this.result = result;
    }


    /** 显示对话框，并阻塞当前进程，直到对话框被关闭 */
    @SuppressLint("HandlerLeak")
    public String showBlocking() {
        // A no-argument Handler binds to the calling thread's Looper, so this method must run on a
        // thread that has one. Its only job is to throw when dismissWithResult posts.
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }

        };

        super.show();
        try {
            Looper.getMainLooper();
            // Looper.loop keeps dispatching this thread's messages, including the dialog's clicks,
            // until an exception unwinds out of it. The RuntimeException from messageHandler is
            // swallowed here, and any other RuntimeException thrown during dispatch ends the wait
            // the same way.
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return result;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so volume, star, sym, home and call do nothing while
        // the dialog is up. Back ends the dialog with "cancel" through dismissWithResult, so
        // showBlocking still returns.
        switch (keyCode) {
            /* 忽略以下按键 */
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_SYM:
                return true;

            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_BACK:
                dismissWithResult("cancel");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Parses the clicked view's tag as an integer. Tags 0 to 9 append that digit, 10 clears, 11
     * deletes the last digit, and other values are ignored; a missing or non-numeric tag throws.
     */
    public class KeypadListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String number = v.getTag().toString();
            switch (Integer.parseInt(number)) {
                case 0:
                    // Zero is accepted only after another digit, so the buffer never has a leading
                    // zero. Every digit key stops at 10 digits, which caps the display at
                    // 99999999.99.
                    if (inputBuffer.length() > 0 && inputBuffer.length() < 10) {
                        inputBuffer.append("0");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 1:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("1");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 2:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("2");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 3:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("3");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 4:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("4");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 5:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("5");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 6:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("6");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 7:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("7");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 8:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("8");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 9:
                    if (inputBuffer.length() < 10) {
                        inputBuffer.append("9");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;

                case 10:
                    // 清除
                    inputBuffer.setLength(0);
                    // Clearing always posts a redraw, so the display returns to "0.00" even if the
                    // buffer was already empty.
                    displayHandler.sendEmptyMessage(0);
                    break;

                case 11:
                    // 退格
                    if (inputBuffer.length() > 0) {
                        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Treats the buffer as cents. "" gives "0.00", "5" gives "0.05", "45" gives "0.45" and "345"
     * gives "3.45"; longer buffers split off the last two digits, so "12345" gives "123.45".
     */
    @SuppressLint("HandlerLeak")
    public class AmountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (inputBuffer.length() == 0) {
                    amountView.setText("0.00");
                } else if (inputBuffer.length() == 1) {
                    amountView.setText("0.0" + inputBuffer.toString());
                } else if (inputBuffer.length() == 2) {
                    amountView.setText("0." + inputBuffer.toString());
                } else if (inputBuffer.length() == 3) {
                    amountView.setText(String.valueOf(inputBuffer.charAt(0))
                            + "." + inputBuffer.substring(1));
                } else if (inputBuffer.length() > 3
                        && inputBuffer.length() <= 12) {
                    String amountString = inputBuffer.toString();
                    String fractionPart = amountString.substring(
                            amountString.length() - 2, amountString.length());
                    String intPart = amountString.substring(0,
                            amountString.length() - 2);
                    amountView.setText(intPart + "." + fractionPart);
                }
            }
            super.handleMessage(msg);
        }
    }
}
