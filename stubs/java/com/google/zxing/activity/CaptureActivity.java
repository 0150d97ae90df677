package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import unnamed.PathConfig;

/**
 * Stand-in for the camera scanner screen: instead of the camera it decodes the picture that
 * option.properties (PathConfig.keyDir) names under "scanimage" with zxing, and returns RESULT_OK with the
 * decoded text as extra "result"; no picture or no code gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Properties options = new Properties();
            try (InputStream in = new FileInputStream(PathConfig.keyDir + "option.properties")) {
                options.load(in);
            }
            Bitmap picture;
            try (InputStream in = new FileInputStream(options.getProperty("scanimage", "").trim())) {
                picture = BitmapFactory.decodeStream(in);
            }
            int[] pixels = new int[picture.getWidth() * picture.getHeight()];
            picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
            Intent result = new Intent();
            result.putExtra("result", text);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
