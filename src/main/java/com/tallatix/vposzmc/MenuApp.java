package com.tallatix.vposzmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tallatix.vposzmc.trans.NewTransActivity;
import com.tallatix.vposzmc.trans.Other_Trans;
import com.tallatix.vposzmc.trans.TransActivity;

import java.util.Properties;

import unnamed.AppConfig;
import unnamed.MisDataParser;
import unnamed.PathConfig;
import unnamed.StringUtils;

/**
 * MIS-API entry, started by the main menu and by other apps with a MIS_IN_DATA request in the "in"
 * extra. It starts the screen for the request's trans_type with "in" unchanged and hands that
 * screen's result code and "out" back to its own caller.
 */
public class MenuApp extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String in = getIntent().getStringExtra("in");
        if (StringUtils.isEmpty(in)) {
            Intent intent = new Intent();
            intent.putExtra("out", "参数为空!");
            setResult(1, intent);
            finish();
            return;
        }
        // A request that is not JSON (the fixed-width form, or broken JSON) goes on to
        // TransActivity, which reads the fixed-width form or answers its own error.
        String transType = null;
        try {
            // If parsing fails, transType stays null, which routes to TransActivity.
            transType = MisDataParser.parse(in).getTrans_type();
        } catch (RuntimeException e) {
        }

        // The file is read on each launch. With isAPI absent, getProperty gives null, which counts
        // as not "0", so QR types go to NewTransActivity.
        Properties props = AppConfig.loadProperties(PathConfig.keyDir + "option.properties");
        // "ff" opens the other functions; "28" and the print test "D1" only NewTransActivity serves;
        // the other QR trades go through the gateway unless isAPI is "0"; every other type is a card
        // trade.
        boolean qrTrans = "27".equals(transType) || "29".equals(transType) || "30".equals(transType);
        Intent intent = new Intent();
        // The "ff" path does not set the launch token below.
        if ("ff".equals(transType)) {
            intent.setClass(this, Other_Trans.class);
        } else {
            if ("28".equals(transType) || "D1".equals(transType) || (qrTrans && !"0".equals(props.getProperty("isAPI")))) {
                intent.setClass(this, NewTransActivity.class);
            } else {
                intent.setClass(this, TransActivity.class);
            }
            // One-shot launch token: the trade screen clears it and runs only when it was set.
            getSharedPreferences("SP", MODE_PRIVATE).edit().putBoolean("BOOLEAN_KEY", true).commit();
        }
        intent.putExtra("in", in);
        // onActivityResult does not check this request code. Any result closes this screen.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        // When the started screen returns no Intent, the reply carries only the result code, with
        // no "out".
        if (data != null) {
            intent.putExtra("out", data.getStringExtra("out"));
        }
        setResult(resultCode, intent);
        finish();
    }
}
