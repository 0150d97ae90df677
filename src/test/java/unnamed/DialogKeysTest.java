/*
 * Drives the terminal's keypad dialogs under Robolectric. The amount, number and password dialogs
 * get a Handler on the main looper in place of their own, are shown, have key views clicked by id,
 * and are checked through their display text, getResult() and isShowing(). The press helper idles
 * the main looper after the clicks, so messages posted by a key have run before the assertions.
 * NumberInputDialog is tested once per type byte to show how each type validates its entry, and
 * InputDialog is checked for its layout per type and for its button listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs' keys, as far as the host allows: their showAndWait blocks in a nested Looper.loop()
 * that Robolectric cannot leave, so a dialog is shown with show() and a plain Handler takes the
 * message that would end that loop.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogKeysTest {
    /**
     * One Activity per test instance, created through its full lifecycle, is passed to every
     * dialog constructor.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static void press(Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        // Without this idle, work the clicks post to the main looper would not have run when the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void amountKeysBuildYuanAndFenAndConfirmGivesTheAmount() {
        AmountInputDialog dialog = new AmountInputDialog(activity, activity, "消费", true);
        dialog.messageHandler = new Handler(Looper.getMainLooper());
        dialog.show();
        assertEquals("请输入消费金额：", text(dialog, R.id.dialogAmountItemPrompt));
        press(dialog, R.id.dialogAmountBtnOK);
        assertNull("0.00 is no amount", dialog.getResult());
        // keys 1-9, 10 clear, 11 "0" (no leading zero), 12 backspace
        press(dialog, R.id.dialogAmountKeyButton11, R.id.dialogAmountKeyButton5);
        // Digits enter from the right as fen, so a single 5 reads 0.05; the leading 0 pressed
        // before it was not taken.
        assertEquals("0.05", text(dialog, R.id.dialogAmountAmountView));
        press(dialog, R.id.dialogAmountKeyButton10, R.id.dialogAmountKeyButton1, R.id.dialogAmountKeyButton2,
                R.id.dialogAmountKeyButton3, R.id.dialogAmountKeyButton4, R.id.dialogAmountKeyButton11,
                R.id.dialogAmountKeyButton12);
        // After clear, the keys 1 2 3 4 fill the display to 12.34, and the trailing 0 followed by
        // backspace leaves it there.
        assertEquals("12.34", text(dialog, R.id.dialogAmountAmountView));
        press(dialog, R.id.dialogAmountBtnOK);
        assertEquals("12.34", dialog.getResult());
    }

    /**
     * Shows a fresh NumberInputDialog, presses the given keys and then confirm, so each call tests
     * one entry typed into an empty display.
     */
    private NumberInputDialog number(int maxLength, int type, int... keys) {
        NumberInputDialog dialog = new NumberInputDialog(activity, activity, "退货", "请输入", maxLength, (byte) type);
        dialog.handler = new Handler(Looper.getMainLooper());
        dialog.show();
        press(dialog, keys);
        press(dialog, R.id.numeric_confirm);
        return dialog;
    }

    @Test
    public void numberKeysBuildTheNumberEachTypeAsks() {
        int[] twelve = {R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7,
                R.id.num_8, R.id.num_9, R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3};
        // 0x41 (the reference number): exactly maxLength digits, the 13th key is not taken
        NumberInputDialog ref = number(12, 0x41, twelve);
        // Only the first twelve of the thirteen keys count, which gives 123456789012; the label is
        // the prompt with a full-width colon added.
        assertEquals("123456789012", ref.getResult());
        assertEquals("请输入：", text(ref, R.id.label));
        // A single digit under 0x41 gives a null result. In the 0x15 case that follows, 9 is
        // cleared, 47 is cut back to 4 by backspace, the display press adds nothing and 5 makes
        // 45, which is padded to 00000045.
        assertNull("too short stays open", number(12, 0x41, R.id.num_1).getResult());
        // 0x15 pads to 8; clear, backspace and the display itself (tag -1) edit as keys do
        assertEquals("00000045", number(8, 0x15, R.id.num_9, R.id.num_clear, R.id.num_4, R.id.num_7,
                R.id.num_del, R.id.numeric_text, R.id.num_5).getResult());
        // 0x10: "0000" means none
        NumberInputDialog none = number(30, 0x10, R.id.num_0, R.id.num_0, R.id.num_0, R.id.num_0);
        // Under 0x10, confirming "0000" gives a null result and also closes the dialog.
        assertNull(none.getResult());
        assertFalse(none.isShowing());
        // 0x32: a date not after today, with a real month
        assertEquals("20240229", number(8, 0x32, R.id.num_2, R.id.num_0, R.id.num_2, R.id.num_4, R.id.num_0,
                R.id.num_2, R.id.num_2, R.id.num_9).getResult());
        // 20240229 is accepted as a leap day; 20241301 is refused for month 13, and 29990101 is
        // refused because it lies in the future.
        assertNull(number(8, 0x32, R.id.num_2, R.id.num_0, R.id.num_2, R.id.num_4, R.id.num_1, R.id.num_3,
                R.id.num_0, R.id.num_1).getResult());
        assertNull(number(8, 0x32, R.id.num_2, R.id.num_9, R.id.num_9, R.id.num_9, R.id.num_0, R.id.num_1,
                R.id.num_0, R.id.num_1).getResult());
    }

    @Test
    public void passwordKeysBuildSixDigitsAndConfirmGivesThem() {
        PasswordDialog dialog = new PasswordDialog(activity, activity, "参数设置", true);
        dialog.quitHandler = new Handler(Looper.getMainLooper());
        dialog.show();
        assertEquals("参数设置", text(dialog, R.id.title_text));
        press(dialog, R.id.btn_confirm);
        assertNull("nothing typed: confirm keeps the dialog", dialog.getResult());
        // Trace: 9 and 8 are cleared, 1 2 7 and backspace leave 12, 3 4 5 6 make six digits, and
        // the final 0 is not taken, so the display shows 123456.
        press(dialog, R.id.keyEdit9, R.id.keyEdit8, R.id.keyClear, R.id.keyEdit1, R.id.keyEdit2, R.id.keyEdit7,
                R.id.keyDel, R.id.keyEdit3, R.id.keyEdit4, R.id.keyEdit5, R.id.keyEdit6, R.id.keyEdit0);
        assertEquals("123456", text(dialog, R.id.password_display));
        press(dialog, R.id.btn_confirm);
        assertEquals("123456", dialog.getResult());
        assertFalse(dialog.isShowing());

        PasswordDialog cancelled = new PasswordDialog(activity, activity, "参数设置", true);
        cancelled.quitHandler = new Handler(Looper.getMainLooper());
        cancelled.show();
        press(cancelled, R.id.btn_cancel);
        // Cancel ends the dialog with the literal result "cancel" and not null.
        assertEquals("cancel", cancelled.getResult());

        // terminal lock: cancel keeps the dialog, the password typed unlocks it for the caller to check
        PasswordDialog lock = new PasswordDialog(activity, activity, "终端锁定", true);
        lock.quitHandler = new Handler(Looper.getMainLooper());
        lock.show();
        // Only the title differs from the constructor calls above, so that string alone switches
        // the dialog to the lock behaviour.
        press(lock, R.id.btn_cancel, R.id.keyEdit1, R.id.keyEdit2);
        assertTrue(lock.isShowing());
        press(lock, R.id.btn_confirm);
        assertEquals("12", lock.getResult());
        assertFalse(lock.isShowing());
    }

    @Test
    public void inputDialogViewsAreFoundUnderTransActivitysNumbers() {
        List<Integer> clicked = new ArrayList<>();
        InputDialog dialog = new InputDialog(activity, "32", "");
        dialog.setListeners(v -> clicked.add(v.getId()), null);
        dialog.show();
        // type 32: amount in the card row (editText2), order number in the code row (editText1)
        assertEquals("交易金额：", text(dialog, R.id.dialog_label1));
        assertEquals("商户订单号：", text(dialog, R.id.dialog_label2));
        assertSame(dialog.input2, dialog.findViewById(2131099733));
        assertSame(dialog.input1, dialog.findViewById(2131099731));
        // The literal ids must name the same views as the fields and the R ids. The recorded
        // clicks show that views 2131099730 and 2131099732 carry R.id.dialog_button1 and
        // R.id.dialog_button2, so renumbered resources break these lookups.
        press(dialog, 2131099730, 2131099732);
        assertEquals(R.id.dialog_button1, (int) clicked.get(0));
        assertEquals(R.id.dialog_button2, (int) clicked.get(1));

        // With type "05" the card row is hidden and the amount row is shown; no listeners are set
        // because no button is clicked.
        InputDialog consume = new InputDialog(activity, "05", "");
        consume.show();
        assertEquals(View.GONE, consume.findViewById(R.id.dialog_card_info_layout).getVisibility());
        assertTrue(consume.findViewById(R.id.dialog_amount_layout).isShown());
    }
}
