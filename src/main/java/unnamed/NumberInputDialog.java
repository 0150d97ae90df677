/*
 * Shows a full-screen numeric keypad dialog and hands the entered text to a caller that blocks
 * until the user confirms or cancels. The constructor runs setupWindow, which inflates the layout,
 * creates the buffer and helpers, finds the views and wires the keys. Keypad taps edit inputBuffer
 * and post message 0 to DisplayHandler, which copies the buffer into numberView. The confirm
 * handler pads, reorders or checks numberView's text according to inputType, then passes it to
 * finishWithResult, which stores it and ends the nested message loop in showAndWait.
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

import java.io.UnsupportedEncodingException;

@SuppressLint("HandlerLeak")
public class NumberInputDialog extends Dialog {
  public TextView key7, key8, key9, key4, key5, key6, key1, key2, key3, key0, keyClear, keyBackspace;
  public TextView numberView, confirmButton, titleView, labelView;
  public DigitClickListener keyListener;
  /**
   * Digits typed so far; it never grows past maxLength because DigitClickListener appends only
   * while the length is below it.
   */
  public StringBuffer inputBuffer;
  public DisplayHandler displayHandler;
  public int maxLength;
  /**
   * Selects the confirm handler's branch that pads, reorders or validates the entered number.
   */
  public int inputType;
  public Context context;
  /**
   * Result returned by showAndWait and getResult: the formatted number, null, or "cancel".
   */
  public String input;
  /**
   * Created in showAndWait; its message ends the nested loop, so finishWithResult needs
   * showAndWait to have run first.
   */
  public Handler handler;

  public NumberInputDialog(Activity ownerActivity, Context context, String title, String label, int maxLength, byte type) {
    super(ownerActivity);
    setOwnerActivity(ownerActivity);
    this.maxLength = maxLength;
    this.inputType = type;
    this.context = context;
    // Must run before the title and label are set because it is what finds titleView and
    // labelView; it also requests the no-title feature before setting the content view, as Android
    // requires.
    setupWindow();
    this.setCanceledOnTouchOutside(false);

    // A null or empty title or label leaves the layout's own text; a given label gets a full-width
    // colon appended.
    if (!(title == null || title.equals(""))) {
      titleView.setText(title);
    }
    if (!(label == null || label.equals(""))) {
      labelView.setText(label + "：");
    }
  }

  public void finishWithResult(String result) {
    // 关闭对话框/窗口
    this.dismiss();
    // The result is stored before the message is sent, so showAndWait, which returns input once
    // the loop unwinds, already sees it.
    setResult(result);

    // Ends the nested loop started in showAndWait
    Message m = handler.obtainMessage();
    handler.sendMessage(m);
  }

  public String getResult() {
    return input;
  }

  public final void initFields() {
    keyListener = new DigitClickListener();
    inputBuffer = new StringBuffer();
    displayHandler = new DisplayHandler();
  }

  public final void bindKeyListeners() {
    key7.setOnClickListener(keyListener);
    key8.setOnClickListener(keyListener);
    key9.setOnClickListener(keyListener);
    key4.setOnClickListener(keyListener);
    key5.setOnClickListener(keyListener);
    key6.setOnClickListener(keyListener);
    key1.setOnClickListener(keyListener);
    key2.setOnClickListener(keyListener);
    key3.setOnClickListener(keyListener);
    key0.setOnClickListener(keyListener);
    keyClear.setOnClickListener(keyListener);
    keyBackspace.setOnClickListener(keyListener);
    numberView.setOnClickListener(keyListener);
    // This listener is replaced later in setupWindow, when the confirm view gets its own handler.
    confirmButton.setOnClickListener(keyListener);
  }

  public final void findViews() {
    key7 = (TextView) findViewById(R.id.num_7);
    key8 = (TextView) findViewById(R.id.num_8);
    key9 = (TextView) findViewById(R.id.num_9);
    key4 = (TextView) findViewById(R.id.num_4);
    key5 = (TextView) findViewById(R.id.num_5);
    key6 = (TextView) findViewById(R.id.num_6);
    key1 = (TextView) findViewById(R.id.num_1);
    key2 = (TextView) findViewById(R.id.num_2);
    key3 = (TextView) findViewById(R.id.num_3);
    key0 = (TextView) findViewById(R.id.num_0);
    keyClear = (TextView) findViewById(R.id.num_clear);
    keyBackspace = (TextView) findViewById(R.id.num_del);
    numberView = (TextView) findViewById(R.id.numeric_text);
    confirmButton = (TextView) findViewById(R.id.numeric_confirm);
    titleView = (TextView) findViewById(R.id.numeric_title);
    labelView = (TextView) findViewById(R.id.label);
  }

  public void setupWindow() {
    //去掉Window的标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window dialogWindow = getWindow();
    // Clearing the decor padding and setting both sizes to MATCH_PARENT makes the dialog fill the
    // screen.
    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    dialogWindow.setAttributes(lp);

    // 初始化类成员属性
    setContentView(R.layout.get_number);
    // initFields must come before bindKeyListeners, which attaches keyListener, and findViews must
    // follow setContentView because findViewById searches the inflated layout.
    initFields();
    findViews();
    bindKeyListeners();

    // setOnClickListener replaces any earlier listener, so this handler supersedes the keyListener
    // that bindKeyListeners put on the same confirm view.
    findViewById(R.id.numeric_confirm).setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the displayed text, which DisplayHandler refreshes from inputBuffer after each key
        // message is handled.
        String num = ((TextView) findViewById(R.id.numeric_text)).getText().toString();
        // Blank input and a lone "0" are ignored and the dialog stays open; the bare returns in
        // the branches below behave the same way.
        if (!StringUtils.isNotBlank(num))
          return;
        if (num.equals("0"))
          return;

        // Formats or validates the entered number according to the input type
        if (inputType == 21) {
          // Left-pads with zeros to eight characters: "123" gives "00000" + "123" = "00000123".
          num = "00000000".substring(num.length()) + num;
        } else if (inputType == 55) {
          // Same left-padding, here to the width of this longer zero literal.
          num = "00000000000000000000000000000000000".substring(num.length()) + num;

        } else if (inputType == 49) {
          // Input shorter than maxLength keeps the dialog open.
          if (num.length() < maxLength)
            return;
          String expiryDate = "";
          if (num.length() == 4) {
            // Swaps the two-digit halves, so "1225" becomes "2512"; any length other than 4 yields
            // an empty string.
            expiryDate = num.substring(2, 4) + num.substring(0, 2);
          }

          num = expiryDate;
        } else if (inputType == 50) {
          if (num.length() < maxLength)
            return;
          // The entered value is compared as an integer with DateUtil.getDate(); larger
          // values are rejected.
          if (Integer.parseInt(num) > Integer.parseInt(DateUtil.getDate())) {
            Toast.makeText(context, "日期格式有误，请重新核对", Toast.LENGTH_LONG).show();
            return;
          }

          byte dayBytes[] = new byte[2];
          byte monthBytes[] = new byte[2];
          // Characters 4-5 are read as the month and 6-7 as the day, so at least eight digits are
          // needed; e.g. "12345678" gives month 56, which the range check below rejects.
          monthBytes[0] = num.getBytes()[4];
          monthBytes[1] = num.getBytes()[5];
          dayBytes[0] = num.getBytes()[6];
          dayBytes[1] = num.getBytes()[7];
          int month = 0, day = 0;
          try {
            // If parsing fails, the value stays 0, which the range check below rejects.
            month = Integer.parseInt(ByteTransform.bytesToGbk(monthBytes));
          } catch (NumberFormatException | UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          try {
            day = Integer.parseInt(ByteTransform.bytesToGbk(dayBytes));
          } catch (NumberFormatException | UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          if (month < 1 || month > 12 || day < 1 || day > 31) {
            Toast.makeText(context, "日期格式有误，请重新核对", Toast.LENGTH_LONG).show();
            return;
          }


        } else if (inputType == 65) {
          if (num.length() < maxLength)
            return;
        } else if (inputType == 56) {
          if (num.length() < 2)
            return;
          // Right-pads with spaces to the length of the blank literal, e.g. "12" gets that
          // literal, minus its first two spaces, appended.
          num += "      ".substring(num.length());
        } else if (inputType == 17) {
          // "45" becomes "0000" + "45" = "000045".
          num = "000000".substring(num.length()) + num;
        } else if (inputType == 16) {
          // Unlike the early returns, a null result still closes the dialog, and getResult then
          // yields null.
          if (num.equals("0000"))
            num = null;

        } else if (inputType == 18) {
          // Too-short input here also closes the dialog with null instead of keeping it open.
          if (num.length() < maxLength)
            num = null;
        }
        finishWithResult(num);
      }
    });

    findViewById(R.id.dialog_title_cancel_button).setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel passes the literal "cancel" as the result, the same value the back key produces.
        finishWithResult("cancel");
      }
    });
  }

  public void setResult(String result) {
    input = result;
  }


  // Shows the dialog and blocks in a nested message loop until a result is set
  public String showAndWait() {
    // Handler() binds to the calling thread's looper, so showAndWait must run on a thread that has
    // one; throwing from handleMessage is what unwinds Looper.loop below.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        throw new RuntimeException();
      }
    };
    super.show();
    try {
      Looper.getMainLooper();
      // Looper.loop keeps dispatching events, keypad taps included, until the handler's
      // RuntimeException escapes and is swallowed here; input then holds the result.
      Looper.loop();
    } catch (RuntimeException e2) {
    }
    return input;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Returning true consumes the key, so the dialog absorbs home, call, star, sym and volume
      // keys, while back cancels.
      case KeyEvent.KEYCODE_HOME:
        return true;
      case KeyEvent.KEYCODE_BACK:
        finishWithResult("cancel");
        return true;
      case KeyEvent.KEYCODE_CALL:
      case KeyEvent.KEYCODE_STAR:
      case KeyEvent.KEYCODE_SYM:
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        return true;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }


  // Keypad buttons: tags 0-9 append a digit, 10 clears, 11 deletes the last digit
  public class DigitClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Tags come from the layout and must parse as integers; values outside 0 to 11 fall to
      // default and do nothing.
      switch (Integer.parseInt(v.getTag().toString())) {
        case 0:
          // A digit is added only while the buffer is below maxLength, so further taps are
          // ignored; each change posts message 0 to redraw.
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("0");
            displayHandler.sendEmptyMessage(0);
          }
          break;
        case 1:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("1");
            displayHandler.sendEmptyMessage(0);
          }
          break;
        case 2:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("2");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 3:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("3");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 4:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("4");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 5:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("5");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 6:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("6");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 7:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("7");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 8:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("8");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 9:
          if (inputBuffer.length() < maxLength) {
            inputBuffer.append("9");
            displayHandler.sendEmptyMessage(0);
          }

          break;
        case 10:
          // Clear always redraws; backspace redraws only when it removed a digit.
          inputBuffer.setLength(0);
          displayHandler.sendEmptyMessage(0);
          break;
        case 11:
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

  // Shows the current input buffer in the number view
  @SuppressLint("HandlerLeak")
  public class DisplayHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Only message 0 updates the view; other messages go straight to the base handler.
      if (msg.what == 0) {
        numberView.setText(inputBuffer.toString());
      }
      super.handleMessage(msg);
    }
  }
}
