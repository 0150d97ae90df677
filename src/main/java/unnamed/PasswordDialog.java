/*
 * Shows a full-screen numeric password keypad and hands the entered text back to the caller in a
 * blocking call. Keypad clicks edit a shared StringBuffer and then post message 0 to
 * DisplayHandler, which copies the buffer into the display view. Confirm and cancel call
 * dismissWithResult, which stores the result and posts to quitHandler; that handler throws inside
 * the nested Looper.loop started by showAndWait, which ends the loop so showAndWait can return the
 * stored result. In mode "终端锁定", cancel and back never close the dialog, and neither does confirm
 * while the display is blank.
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
import android.widget.Toast;

import com.tallatix.vposzmc.R;

public class PasswordDialog extends Dialog {
    public KeypadListener keyListener;
    public StringBuffer input;
    public DisplayHandler displayHandler;
    public TextView keyButton1, keyButton2, keyButton3, keyButton4,
            keyButton5, keyButton6, keyButton7, keyButton8, keyButton9,
            keyButton0, keyClear, keyBackspace;
    public TextView display;
    public TextView promptLabel;
    public int maxLength;  // 密码最大长度

    public String mode;    // PasswordDialog 窗口模式, 用于确认解锁时调用
    /**
     * Static, so every new PasswordDialog replaces it; showToast uses whichever context the most
     * recent constructor stored.
     */
    public static Context appContext;
    /**
     * One Toast is shared by all instances, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    public static Toast toast;

    // 按键监听器
    public class KeypadListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each key view's tag must be the string form of an integer, or parseInt throws
            // NumberFormatException; 0 to 9 are digits, 10 clears and 11 deletes.
            switch (Integer.parseInt(v.getTag().toString())) {
                case 0:
                    // With maxLength 6, a seventh digit press is ignored and no redraw is posted.
                    if (input.length() < maxLength) {
                        input.append("0");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 1:
                    if (input.length() < maxLength) {
                        input.append("1");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 2:
                    if (input.length() < maxLength) {
                        input.append("2");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 3:
                    if (input.length() < maxLength) {
                        input.append("3");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 4:
                    if (input.length() < maxLength) {
                        input.append("4");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 5:
                    if (input.length() < maxLength) {
                        input.append("5");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 6:
                    if (input.length() < maxLength) {
                        input.append("6");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 7:
                    if (input.length() < maxLength) {
                        input.append("7");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 8:
                    if (input.length() < maxLength) {
                        input.append("8");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 9:
                    if (input.length() < maxLength) {
                        input.append("9");
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                case 10:
                    // Clearing always posts a redraw, even when the buffer is already empty.
                    input.setLength(0);
                    displayHandler.sendEmptyMessage(0);
                    break;
                case 11:
                    // Backspace on an empty buffer does nothing rather than calling
                    // deleteCharAt(-1).
                    if (input.length() > 0) {
                        input.deleteCharAt(input.length() - 1);
                        displayHandler.sendEmptyMessage(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public class DisplayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is acted on; it mirrors the whole buffer into the display rather than
            // appending a single digit.
            switch (msg.what) {
                case 0:
                    display.setText(input.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The no-argument Handler constructor binds DisplayHandler to the looper of the thread running
     * the constructor, so display updates run on that thread.
     */
    public final void initState() {
        keyListener = new KeypadListener();
        input = new StringBuffer();
        displayHandler = new DisplayHandler();
        maxLength = 6;
    }

    public final void bindKeyListeners() {
        keyButton1.setOnClickListener(keyListener);
        keyButton2.setOnClickListener(keyListener);
        keyButton3.setOnClickListener(keyListener);
        keyButton4.setOnClickListener(keyListener);
        keyButton5.setOnClickListener(keyListener);
        keyButton6.setOnClickListener(keyListener);
        keyButton7.setOnClickListener(keyListener);
        keyButton8.setOnClickListener(keyListener);
        keyButton9.setOnClickListener(keyListener);
        keyButton0.setOnClickListener(keyListener);
        keyClear.setOnClickListener(keyListener);
        keyBackspace.setOnClickListener(keyListener);
    }

    public final void findViews() {
        keyButton1 = findViewById(R.id.keyEdit1);
        keyButton2 = findViewById(R.id.keyEdit2);
        keyButton3 = findViewById(R.id.keyEdit3);
        keyButton4 = findViewById(R.id.keyEdit4);
        keyButton5 = findViewById(R.id.keyEdit5);
        keyButton6 = findViewById(R.id.keyEdit6);
        keyButton7 = findViewById(R.id.keyEdit7);
        keyButton8 = findViewById(R.id.keyEdit8);
        keyButton9 = findViewById(R.id.keyEdit9);
        keyButton0 = findViewById(R.id.keyEdit0);
        keyClear = findViewById(R.id.keyClear);
        keyBackspace = findViewById(R.id.keyDel);

        display = findViewById(R.id.password_display);
        promptLabel = findViewById(R.id.password_prompt);
    }

    /**
     * The first call creates the toast from appContext, so a constructor must have run before this
     * is called.
     */
    public static void showToast(String msg) {
        if (toast == null)
            toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
        else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }


    public void setup() {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = getWindow()
                .getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
        setContentView(R.layout.keypad_password);

        // Listeners can only be bound after both keyListener and the key views exist, so this
        // order is needed.
        initState();
        findViews();
        bindKeyListeners();

        // mode must be non-null, since a string switch on null throws; modes not listed leave the
        // layout's prompt text unchanged.
        switch (mode) {
            case "请输入主管密码":
            case "输入原主管密码": case "输入新主管密码": case "确认新密码":
                promptLabel.setText(mode);
                break;
            case "终端锁定": case "系统设置":
                promptLabel.setText("请输入密码(系统设置密码):");
                break;
        }

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TextView input = findViewById(R.id.password_display);
                String passwordInput = input.getText().toString();
                // A blank display only returns, leaving the dialog open; digits are the only text
                // the keypad can produce, so it never yields the "cancel" sentinel.
                if (!StringUtils.isNotBlank(passwordInput)) {
                    if (mode.equals("终端锁定"))
                        showToast("请输入系统设置密码解除锁定");
                    return;
                }
                // In "终端锁定" mode too the password goes back to the caller, which checks it.
                dismissWithResult(passwordInput);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In "终端锁定" the dialog cannot be cancelled; it stays open with a hint.
                if (mode.equals("终端锁定"))
                    showToast("请输入系统设置密码解除锁定");
                else
                    dismissWithResult("cancel");
            }
        });
    }

    /**
     * setup runs setContentView, so title_text can only be looked up after it; overrideStyle plays
     * no part here.
     */
    public PasswordDialog(Activity activity, Context context, String mode, boolean overrideStyle) {
        super(activity, R.style.FullScreenDialog);
        setOwnerActivity(activity);
        appContext = context;
        this.mode = mode;
        this.setup();
        setCanceledOnTouchOutside(false);
        TextView titleView = findViewById(R.id.title_text);
        titleView.setText(mode);
    }

    public String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Shared by the hardware back key through onKeyDown; the view argument is not read.
     */
    public void back(View view) {
        if (mode.equals("终端锁定"))
            showToast("请输入管理员密码解除锁定");
        else
            dismissWithResult("cancel");
    }

    // Shows the dialog and blocks in a nested loop until the quit handler throws.
    @SuppressLint("HandlerLeak")
    public String showAndWait() {
        // Built here and only here, so dismissWithResult can only be reached safely after
        // showAndWait has started.
        quitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        super.show();
        try {
            Looper.getMainLooper();
            // Runs a nested message loop on the calling thread, which keeps dispatching UI events
            // while this method waits, until quitHandler's exception unwinds it.
            Looper.loop();
        } catch (RuntimeException quit) {
        }
        // Holds "cancel", the confirmed password, or null if the loop ended without
        // dismissWithResult.
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through back() and consumed; the volume, call, star, sym and home codes
        // are swallowed; any other key goes to Dialog's default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back(null);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    public Handler quitHandler;

    @SuppressLint("HandlerLeak")
    public void dismissWithResult(String result) {
        this.dismiss();
        this.setResult(result);
        // The result is stored before the quit message is queued, so when the handler throws and
        // showAndWait resumes, result already holds this value.
        Message message = this.quitHandler.obtainMessage();
        this.quitHandler.sendMessage(message);
    }
}
