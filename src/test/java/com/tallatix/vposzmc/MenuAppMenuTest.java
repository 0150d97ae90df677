/*
 * Drives the main menu screen under Robolectric. setUp points the settings folder at a temporary
 * directory, writes an option file and starts the activity; each test then taps grid cells or menu
 * items and checks what was started or shown. tap() asserts that a cell launches MenuApp for a
 * result with request code 1 and returns the JSON request from its "in" extra, which the tests
 * compare with one built by request().
 */
package com.tallatix.vposzmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.PathConfig;

@RunWith(RobolectricTestRunner.class)
public class MenuAppMenuTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private MenuApp_menu menu;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        PathConfig.keyDir = dir.getRoot() + File.separator;
        // Written before the activity is built so that it reads this file at start; isshowwindow
        // is the only setting given.
        Files.write(new File(dir.getRoot(), "option.properties").toPath(), "isshowwindow=0\n".getBytes());
        menu = Robolectric.buildActivity(MenuApp_menu.class).setup().get();
        grid = menu.findViewById(R.id.gridview_menu);
    }

    private JsonObject tap(int position) {
        grid.performItemClick(null, position, 0);
        // Takes the next recorded start-for-result off the queue, so each tap must be checked
        // before the next one.
        ShadowActivity.IntentForResult next = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MenuApp.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        return JsonParser.parseString(next.intent.getStringExtra("in")).getAsJsonObject();
    }

    private static JsonObject request(String... pairs) {
        JsonObject o = new JsonObject();
        // curr_trxtype is added as the number 0, so it matches only a request that carries it as a
        // number. Pairs come as key then value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        o.addProperty("curr_trxtype", 0);
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    @Test
    public void showsTwelveCellsAndTheVersionFooter() {
        // The grid holds twelve cells, and the footer text ends with the version name.
        assertEquals(12, grid.getAdapter().getCount());
        assertTrue(((TextView) menu.findViewById(R.id.shop_footer_textview)).getText().toString()
                .endsWith("Version 1.0.0"));
    }

    @Test
    public void cellsWithoutInputStartMenuAppWithTheirRequest() {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Calendar past = Calendar.getInstance();
        // Position 9 asks for the range from ten calendar days back through today, both formatted
        // as yyyyMMdd.
        past.add(Calendar.DATE, -10);
        assertEquals(request("trans_type", "ff", "mis_posno", "123456"), tap(3));
        assertEquals(request("trans_type", "20"), tap(4));
        assertEquals(request("trans_type", "06"), tap(5));
        assertEquals(request("trans_type", "52", "start_date", day.format(past.getTime()),
                "end_date", day.format(Calendar.getInstance().getTime())), tap(9));
    }

    @Test
    public void showsTheResultTextOfBothKindsOfResult() {
        grid.performItemClick(null, 5, 0);
        Intent sent = shadowOf(menu).getNextStartedActivity();
        // The same sent intent is reused for all four results; each result raises a toast that the
        // next assertion reads.
        shadowOf(menu).receiveResult(sent, Activity.RESULT_OK,
                new Intent().putExtra("out", "{\"rspcode\":\"00\",\"rspcode_txt\":\"余额 12.34\"}"));
        // rspcode_txt is shown when present; rspcode 00 without a text falls back to 交易成功; a
        // result code other than RESULT_OK shows the raw out string.
        assertEquals("余额 12.34", ShadowToast.getTextOfLatestToast());
        shadowOf(menu).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("out", "{\"rspcode\":\"00\"}"));
        assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
        shadowOf(menu).receiveResult(sent, Activity.RESULT_OK,
                new Intent().putExtra("out", "{\"rspcode\":\"51\",\"rspcode_txt\":\"余额不足\"}"));
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        shadowOf(menu).receiveResult(sent, 1, new Intent().putExtra("out", "用户取消"));
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuOffersSettingsDateAndUpdateCheck() {
        // RoboMenu is a standalone Menu that the activity can inflate its options into.
        Menu options = new RoboMenu(menu);
        assertTrue(menu.onCreateOptionsMenu(options));
        assertEquals("参数设置", options.findItem(R.id.item1).getTitle());
        assertNotNull(options.findItem(R.id.item2));
        // Clicking item3 opens a confirmation dialog before any update check.
        shadowOf(menu).clickMenuItem(R.id.item3);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否检查更新？", shadowOf(prompt).getMessage());
    }
}
