/*
 * Tests the settings screen against a per-test option file. The first test seeds
 * option.properties, opens the screen, edits fields and spinners, saves through the menu, and
 * reads the result back through AppConfig and the raw properties. The second test follows the
 * change-password menu into SetPasswordActivity and checks what it stores as SysPwd. keyDir points
 * at a def folder inside the temporary root, and only the first test creates that folder.
 */
package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.tallatix.vposzmc.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.AppConfig;
import unnamed.PathConfig;

@RunWith(RobolectricTestRunner.class)
public class CsszActivityNewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String optionsPath;

    @Before
    public void pointPathConfigAtOwnFolder() throws Exception {
        // The trailing slash is needed because the options path is built by appending the file
        // name.
        PathConfig.keyDir = folder.getRoot().getPath() + "/def/";
        optionsPath = PathConfig.keyDir + "option.properties";
    }

    @Test
    public void savedSettingsAreReadBackThroughOptionProperties() throws Exception {
        // Must exist before the file is written, since FileOutputStream does not create folders.
        folder.newFolder("def");
        Properties before = new Properties();
        before.setProperty("zjpubkey", "KEY");
        before.setProperty("merid", "100");
        // Only two keys are seeded, so every other setting starts out missing.
        try (OutputStream out = new FileOutputStream(optionsPath)) {
            before.store(out, null);
        }
        CsszActivityNew activity = Robolectric.buildActivity(CsszActivityNew.class).setup().get();
        EditText merid = activity.findViewById(R.id.et_merid);
        Spinner isApi = activity.findViewById(R.id.sp_isapi);
        Spinner txfs = activity.findViewById(R.id.sp_jyfs);
        // a missing key shows the default its readers take: isAPI on, txfs socket
        assertEquals("100", merid.getText().toString());
        assertEquals(1, isApi.getSelectedItemPosition());
        assertEquals(1, txfs.getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.et_zjip)).setText("127.0.0.1:8443");
        ((EditText) activity.findViewById(R.id.et_zjtimeout)).setText("30");
        ((EditText) activity.findViewById(R.id.et_mername)).setText("测试商户");
        // Emptying the field removes the key on save, as the null merid below shows.
        merid.setText("");
        ((Spinner) activity.findViewById(R.id.sp_isshowwindow)).setSelection(1);
        // Positions map to the stored digits: txfs position 2 is saved as "2" and isshowwindow
        // position 1 as "1".
        txfs.setSelection(2);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_save);

        // Saving reports result 1 with a success message in out.
        assertEquals(1, shadow.getResultCode());
        assertEquals("参数保存成功", shadow.getResultIntent().getStringExtra("out"));
        // the trade screens' reader (AppConfig) and the menu's options file
        AppConfig config = new AppConfig();
        assertEquals("https://127.0.0.1:8443", config.serverUrl);
        // A timeout entered in seconds reads back in milliseconds, so 30 becomes 30000.
        assertEquals(30000, config.timeout);
        Properties after = config.loadProperties(optionsPath);
        assertEquals("1", after.getProperty("isshowwindow"));
        assertEquals("2", after.getProperty("txfs"));
        // isAPI was absent before the save and is written as "1", the spinner's default.
        assertEquals("1", after.getProperty("isAPI"));
        assertEquals("测试商户", after.getProperty("mername"));
        assertNull(after.getProperty("merid"));
        // A seeded key that was not edited survives the save unchanged.
        assertEquals("KEY", after.getProperty("zjpubkey"));
    }

    @Test
    public void changePasswordSetsTheSysPwdTheMenuChecks() {
        CsszActivityNew settings = Robolectric.buildActivity(CsszActivityNew.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_change_psw);
        // The menu item opens SetPasswordActivity, and its intent is reused to build that screen.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetPasswordActivity.class.getName(), started.getComponent().getClassName());

        SetPasswordActivity screen = Robolectric.buildActivity(SetPasswordActivity.class, started).setup().get();
        int[] keys = {R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5};
        // Only five digit keys are pressed, and done with fewer than six digits stores nothing.
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
        screen.findViewById(R.id.password_done).performClick();
        android.content.SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SP", Context.MODE_PRIVATE);
        assertFalse(sp.contains("SysPwd"));

        // a seventh digit is ignored, delete takes the last one back
        screen.findViewById(R.id.key9).performClick();
        screen.findViewById(R.id.key7).performClick();
        screen.findViewById(R.id.delete_key).performClick();
        screen.findViewById(R.id.key0).performClick();
        screen.findViewById(R.id.password_done).performClick();
        // The default 000000 would show only if nothing had been stored.
        assertEquals("123450", sp.getString("SysPwd", "000000"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // After the looper runs, the sixth digit box shows 0.
        assertEquals("0", ((android.widget.TextView) screen.findViewById(R.id.password_digit6)).getText().toString());
    }
}
