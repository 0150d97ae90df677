package com.tallatix.vposzmc.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonParser;
import com.tallatix.vposzmc.MenuApp;
import com.tallatix.vposzmc.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import unnamed.PathConfig;
import unnamed.TransactionDbHelper;

@RunWith(RobolectricTestRunner.class)
public class Other_TransTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Other_Trans screen;
    private GridView grid;

    /**
     * PathConfig.keyDir and the options file are set before the activity is built, so the screen
     * reads this folder's isAPI and updateip.
     */
    private void start(String isApi, String in) throws Exception {
        PathConfig.keyDir = dir.getRoot() + File.separator;
        Files.write(new File(dir.getRoot(), "option.properties").toPath(),
                ("isAPI=" + isApi + "\nupdateip=127.0.0.1\n").getBytes());
        // Each call builds a fresh activity and replaces screen and grid; the earlier activity is
        // left as it was.
        screen = Robolectric.buildActivity(Other_Trans.class, new Intent().putExtra("in", in)).setup().get();
        grid = screen.findViewById(R.id.other_trans_gridview);
    }

    private void start(String isApi) throws Exception {
        // mis_posno 123456 reappears in the uploaded log's remote name.
        start(isApi, "{\"trans_type\":\"ff\",\"mis_posno\":\"123456\"}");
    }

    private ShadowActivity.IntentForResult tap(int cell) {
        // Grid positions are 0-based, so cell 1 is position 0; the returned value is null when the
        // click started nothing.
        grid.performItemClick(null, cell - 1, 0);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private static void started(ShadowActivity.IntentForResult next, Class<?> type, int requestCode, String in) {
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        String sent = next.intent.getStringExtra("in");
        // A JSON payload is reparsed so spacing does not matter, though key order still does; a
        // null payload or a plain one such as "0" is compared as sent.
        assertEquals(in, sent == null || !sent.startsWith("{") ? sent : JsonParser.parseString(sent).toString());
        // a trade screen runs only with the one-shot launch token, set right before its start
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0);
        assertEquals(type == TransActivity.class || type == NewTransActivity.class, sp.getBoolean("BOOLEAN_KEY", false));
        // commit() writes at once, so the next start sees the cleared token.
        sp.edit().putBoolean("BOOLEAN_KEY", false).commit();
    }

    private void result(int code, String out) {
        assertTrue(screen.isFinishing());
        assertEquals(code, shadowOf(screen).getResultCode());
        assertEquals(out, shadowOf(screen).getResultIntent().getStringExtra("out"));
    }

    @Test
    public void cellsStartTheListsUnknownTradesAndTheGatewayQuery() throws Exception {
        start("1");
        assertEquals(8, grid.getAdapter().getCount());
        // Cells 2 and 3 open DetailtListView as list ("0") and totals ("1") under request code 2;
        // cell 7 opens the unknown-trades list with no payload; cell 8 starts the query trade,
        // type 30, in NewTransActivity under request code 5.
        started(tap(2), DetailtListView.class, 2, "0");
        started(tap(3), DetailtListView.class, 2, "1");
        started(tap(7), UTransListView.class, 2, null);
        started(tap(8), NewTransActivity.class, 5, "{\"trans_type\":\"30\",\"curr_trxtype\":0}");
    }

    @Test
    public void withoutTheGatewayTheQueryAsksAmountAndOrderForTransActivity() throws Exception {
        start("0");
        // Without the gateway there are seven cells, and position 6 (cell 7) is the query.
        assertEquals(7, grid.getAdapter().getCount());
        // Here the cell opens an input dialog instead of starting a screen.
        grid.performItemClick(null, 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_editText2)).setText("12.34");
        ((EditText) dialog.findViewById(R.id.dialog_editText1)).setText("888");
        // editText2 holds the amount and editText1 the order number; the amount 12.34 is sent as
        // 1234 fen and the order number as QRTrans_QrNo.
        dialog.findViewById(R.id.dialog_button2).performClick();
        started(shadowOf(screen).getNextStartedActivityForResult(), TransActivity.class, 5,
                "{\"trans_type\":\"30\",\"curr_trxtype\":0,\"QRTrans_QrNo\":\"888\",\"trans_amount\":\"1234\"}");
    }

    @Test
    public void anEmptyAmountKeepsTheQueryDialogOpen() throws Exception {
        start("0");
        grid.performItemClick(null, 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_editText1)).setText("888");
        dialog.findViewById(R.id.dialog_button2).performClick();
        // With no amount the dialog stays open, shows a toast and starts nothing.
        assertTrue(dialog.isShowing());
        assertEquals("请输入交易金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void reprintsTodaysLastTradeThroughItsChannel() throws Exception {
        start("1");
        tap(1);
        // With no trade recorded today, the screen finishes at once with result code 1.
        result(1, "当日无交易");

        // Opens dbtrans.db, version 3, and adds rows dated with the current day in yyyyMMdd form.
        SQLiteDatabase db = new TransactionDbHelper(RuntimeEnvironment.getApplication(), "dbtrans.db", null, 3)
                .getWritableDatabase();
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A card sale of today with transstatus 2 and isapi 0 is reprinted through MenuApp under
        // request code 1.
        db.execSQL("insert into trans(transtype, amount, transdate, transtime, transstatus, isapi) values (?,?,?,?,?,?)",
                new Object[] {"消费", "100", today, "101010", 2, 0});
        start("1");
        started(tap(1), MenuApp.class, 1, "{\"trans_type\":\"21\",\"curr_trxtype\":0}");
        // A QR trade with isapi 1 and a later time becomes today's last trade and is reprinted
        // through NewTransActivity under request code 5.
        db.execSQL("insert into trans(transtype, amount, transdate, transtime, transstatus, isapi) values (?,?,?,?,?,?)",
                new Object[] {"二维码消费", "100", today, "111111", 2, 1});
        db.close();
        start("1");
        started(tap(1), NewTransActivity.class, 5, "{\"trans_type\":\"21\",\"curr_trxtype\":0}");
    }

    @Test
    public void handsBackWhatItsScreensAnswerAndBackCancels() throws Exception {
        String json = "{\"rspcode\":\"00\",\"rspcode_txt\":\"交易成功\"}";
        start("1");
        // A started screen's result code and "out" text are handed back unchanged, for RESULT_OK
        // as well as for code 1.
        shadowOf(screen).receiveResult(tap(8).intent, Activity.RESULT_OK, new Intent().putExtra("out", json));
        result(Activity.RESULT_OK, json);
        start("1");
        shadowOf(screen).receiveResult(tap(2).intent, 1, new Intent().putExtra("out", "无交易"));
        result(1, "无交易");
        start("1");
        // The back key finishes the screen with code 1.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        result(1, "用户取消");
        // An empty "in" makes the screen finish during setup with code 1.
        start("1", "");
        result(1, "参数为空!");
    }

    @Test
    public void logUploadSendsTheDaysLogToTheFtpServerAtTheSettingsHost() throws Exception {
        // the FTP log server's stand-in, Apache FtpServer, on 127.0.0.1 at the port that Other_Trans uses
        File home = dir.newFolder("ftp");
        // The remote file goes into trace under the user's home, so that folder must exist before
        // the upload.
        new File(home, "trace").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getPath());
        // Without WritePermission the server refuses the upload.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // The log file is looked up in PathConfig.logDir; its name ends with the picked day,
            // 05.
            PathConfig.logDir = dir.getRoot() + File.separator;
            byte[] log = "20240305 trade log\n".getBytes("UTF-8");
            Files.write(new File(dir.getRoot(), "Vpos-05.log").toPath(), log);
            start("1");
            uploadLog();
            // Day 5, picked in uploadLog, gives Vpos-05.log; configPath is the options file in
            // keyDir.
            assertEquals("Vpos-05.log", screen.logName);
            assertEquals(PathConfig.keyDir + "option.properties", screen.configPath);
            result(1, "上传成功，关闭ftp连接成功");
            // The remote name puts mis_posno between the prefix and the day, so Vpos-05.log
            // arrives as trace/Vpos-123456-05.log with the same bytes.
            assertArrayEquals(log, Files.readAllBytes(new File(home, "trace/Vpos-123456-05.log").toPath()));

            // The server now holds a password other than the one the screen sends, so the login
            // fails and the screen reports it.
            user.setPassword("ANOTHER_PASSWORD");
            factory.getUserManager().save(user);
            start("1");
            uploadLog();
            result(1, "连接ftp服务器失败");
        } finally {
            // Stopping the server in finally frees port 21 even when an assertion fails.
            server.stop();
        }
    }

    /** Cell 5 (日志上传) with 2024-03-05 picked; waits for the upload thread's answer. */
    private void uploadLog() throws Exception {
        tap(5);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is 0-based, so 2 is the third month; day 5 is what gives the log name
        // its 05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 100 rounds of about 100 ms each; idling the main looper lets the upload thread's
        // answer, posted there, run and finish the screen.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
