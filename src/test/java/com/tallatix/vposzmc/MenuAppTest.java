/*
 * Tests MenuApp as a router. It reads the JSON in its "in" extra, starts the trade screen chosen
 * by trans_type with the same extra, sets the BOOLEAN_KEY flag in the "SP" preferences for the
 * trade screens, and later hands that screen's result code and "out" back to its own caller. Each
 * test gets a fresh, empty settings folder, so no option file exists until a test writes one.
 */
package com.tallatix.vposzmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import unnamed.PathConfig;

@RunWith(RobolectricTestRunner.class)
public class MenuAppTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private SharedPreferences sp;

    @Before
    public void setUp() {
        PathConfig.keyDir = dir.getRoot() + File.separator;
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0);
    }

    private Activity start(Intent intent) {
        return Robolectric.buildActivity(MenuApp.class, intent).create().get();
    }

    private void routes(String type, String expected, boolean token) {
        // Reset first so that the assertion sees only what this start wrote.
        sp.edit().putBoolean("BOOLEAN_KEY", false).commit();
        String in = "{\"trans_type\":\"" + type + "\",\"trans_amount\":\"1234\"}";
        Intent next = shadowOf(start(new Intent().putExtra("in", in))).getNextStartedActivity();
        // type serves as the failure message, so a wrong route names the trans_type that caused
        // it.
        assertEquals(type, "com.tallatix.vposzmc.trans." + expected, next.getComponent().getClassName());
        assertEquals(in, next.getStringExtra("in"));
        // The flag stays false for the "ff" route and turns true for the trade screens.
        assertEquals(type, token, sp.getBoolean("BOOLEAN_KEY", false));
    }

    @Test
    public void sendsEachKindOfRequestToItsScreenWithTheLaunchToken() throws Exception {
        routes("ff", "Other_Trans", false);
        routes("05", "TransActivity", true);
        routes("52", "TransActivity", true);
        // without isAPI="0" the QR trades go through the payment gateway
        routes("27", "NewTransActivity", true);
        // Order matters: the last two routes run with isAPI=0, the earlier ones with no option
        // file at all.
        Files.write(new File(dir.getRoot(), "option.properties").toPath(), "isAPI=0\n".getBytes());
        routes("30", "TransActivity", true);
        routes("28", "NewTransActivity", true);
    }

    @Test
    public void handsBackTheResultCodeAndOutOfTheScreen() {
        String json = "{\"rspcode\":\"00\",\"rspcode_txt\":\"交易成功\"}";
        // RESULT_OK and the cancel code 1 both pass through unchanged, as do their out strings,
        // whether JSON or plain text.
        int[] codes = {Activity.RESULT_OK, 1};
        String[] outs = {json, "用户取消"};
        for (int i = 0; i < 2; i++) {
            Activity menuApp = start(new Intent().putExtra("in", "{\"trans_type\":\"06\"}"));
            ShadowActivity shadow = shadowOf(menuApp);
            shadow.receiveResult(shadow.getNextStartedActivity(), codes[i], new Intent().putExtra("out", outs[i]));
            assertEquals(codes[i], shadow.getResultCode());
            assertEquals(outs[i], shadow.getResultIntent().getStringExtra("out"));
            // MenuApp finishes itself once it has forwarded the result.
            assertTrue(menuApp.isFinishing());
        }
    }

    @Test
    public void anEmptyOrMissingInIsAnsweredWithResult1() {
        // A missing extra and an empty string are treated alike: result 1, the message 参数为空!, and
        // no screen started.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("in", "")}) {
            ShadowActivity shadow = shadowOf(start(intent));
            assertEquals(1, shadow.getResultCode());
            assertEquals("参数为空!", shadow.getResultIntent().getStringExtra("out"));
            assertNull(shadow.getNextStartedActivity());
        }
    }
}
