/*
 * Loads the option file once into props, then pairs KEYS[i] with VIEW_IDS[i] by index in two
 * passes. onCreate copies each stored value into its view, and save copies each view back before
 * rewriting the file. Because props keeps every entry read, keys with no view on this screen are
 * written back as they were. In both passes a view that is not a Spinner is cast to EditText, so
 * every id must name one of the two.
 */
package com.tallatix.vposzmc.trans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallatix.vposzmc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.AppConfig;
import unnamed.PathConfig;

/**
 * 参数设置：编辑 PathConfig.keyDir + "option.properties"。
 * 输入框保存其文本（空则删除该项，读取方取默认值）；下拉框保存所选位置（"0"、"1"...）。
 * 返回：保存成功为 1 + "out" 文本，按返回键为 RESULT_CANCELED。
 */
public class CsszActivityNew extends Activity {

    /** 配置项名，与 VIEW_IDS 一一对应 */
    public static final String[] KEYS = {"zjip", "zjtimeout", "isrsaset", "isSSL", "qzip", "qzport", "zsurl",
            "bsurl", "cxurl", "tkurl", "tkcxurl", "pay_expire", "merid", "terid", "mername", "merkey", "merappid",
            "txfs", "datackh", "datajpcs", "databtl", "printType", "bill_printType", "printnum", "codeprintnum",
            "cutpaperhex", "savedate", "isAPI", "isshowwindow", "isdiffter", "isSmartPOS", "isPosversion",
            "isshowcardno", "isshow8583", "is8583", "isSMFS", "fhtsjy", "updateip", "updateport"};
    /**
     * Index i is the view for KEYS[i]; both arrays hold 39 entries and both loops run to
     * KEYS.length, so an id added to one array needs its key at the same index in the other.
     */
    public static final int[] VIEW_IDS = {R.id.et_zjip, R.id.et_zjtimeout, R.id.sp_zjrsaset, R.id.isSSL,
            R.id.et_qzip, R.id.et_qzport, R.id.et_zsurl, R.id.et_bsurl, R.id.et_cxurl, R.id.et_tkurl,
            R.id.et_tkcxurl, R.id.et_pay_expire, R.id.et_merid, R.id.et_terid, R.id.et_mername, R.id.et_merkey,
            R.id.et_merappid, R.id.sp_jyfs, R.id.et_ckh, R.id.et_jpcs, R.id.et_btl, R.id.printType,
            R.id.bill_printType, R.id.et_printnum, R.id.et_codeprintnum, R.id.et_cutpaper, R.id.et_savedate,
            R.id.sp_isapi, R.id.sp_isshowwindow, R.id.sp_isdiffter, R.id.sp_isSmartPOS, R.id.sp_isPosversion,
            R.id.isshowcardno, R.id.isshow8583, R.id.is8583Sp, R.id.isSMFS, R.id.fhtsjy, R.id.et_updateip,
            R.id.et_updateport};
    /** 未设置时下拉框显示读取方的默认值：isAPI、isrsaset、isdiffter 非"0"即开，txfs 默认 1，bill_printType 默认 2 */
    public static final String[] SPINNER_DEFAULTS = {"isAPI", "1", "isrsaset", "1", "isdiffter", "1", "txfs", "1",
            "bill_printType", "2"};

    /**
     * Set in onCreate and reused by save, so the file written is the one that was read.
     */
    public String optionsPath;
    /**
     * Holds the whole file, not just the KEYS entries; save edits it in place and stores all of
     * it.
     */
    public Properties props;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cssznew);
        setTitle(R.string.title_activity_cssz);
        optionsPath = PathConfig.keyDir + "option.properties";
        props = AppConfig.loadProperties(optionsPath);
        for (int i = 0; i < KEYS.length; i++) {
            View view = findViewById(VIEW_IDS[i]);
            String value = props.getProperty(KEYS[i]);
            // A spinner whose stored value is missing, not a number or not below its item count
            // gets the reader's default instead; isAPI unset gives "1" from SPINNER_DEFAULTS, so
            // position 1 is shown.
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                int pos = position(value, spinner.getCount());
                if (pos < 0) {
                    pos = position(spinnerDefault(KEYS[i]), spinner.getCount());
                }
                spinner.setSelection(pos);
            } else if (value != null) {
                ((EditText) view).setText(value.trim());
            }
        }
    }

    /**
     * Scans SPINNER_DEFAULTS two slots at a time, key then value; a key not listed there, such as
     * isSSL, gets "0".
     */
    public static String spinnerDefault(String key) {
        for (int i = 0; i < SPINNER_DEFAULTS.length; i += 2) {
            if (SPINNER_DEFAULTS[i].equals(key)) {
                return SPINNER_DEFAULTS[i + 1];
            }
        }
        return "0";
    }

    /** 值为下拉框的位置，无效时返回 -1 */
    public static int position(String value, int count) {
        // Null reaches the catch through trim and text such as "on" through parseInt; with a count
        // of 2, "1" is kept and "2" becomes -1.
        try {
            int pos = Integer.parseInt(value.trim());
            return pos < count ? pos : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cssz, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            save();
            return true;
        }
        if (id == R.id.action_change_psw) {
            startActivity(new Intent(this, SetPasswordActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 写回配置文件（其它未在本界面出现的配置项原样保留），成功后以 1 + "out" 返回 */
    public final void save() {
        // Same index pairing as onCreate; a spinner stores its position as text, so position 1 is
        // saved as "1" and read back to position 1 by position().
        for (int i = 0; i < KEYS.length; i++) {
            View view = findViewById(VIEW_IDS[i]);
            if (view instanceof Spinner) {
                props.setProperty(KEYS[i], String.valueOf(((Spinner) view).getSelectedItemPosition()));
            } else {
                String text = ((EditText) view).getText().toString().trim();
                if (text.length() > 0) {
                    props.setProperty(KEYS[i], text);
                } else {
                    props.remove(KEYS[i]);
                }
            }
        }
        File file = new File(optionsPath);
        // Creates keyDir when it does not exist yet, so the first save on a new device can open
        // the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.cssz_save_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.cssz_saved, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("out", getString(R.string.cssz_saved));
        setResult(1, intent);
        finish();
    }
}
