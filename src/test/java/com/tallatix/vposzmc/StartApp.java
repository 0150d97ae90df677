/*
 * A single Robolectric test. It points the four PathConfig folders at one fresh temporary
 * directory holding an option file, then builds whichever activity the manifest marks as launcher.
 * It then walks the visible view tree to print texts and cell counts, and draws the decor view
 * into a PNG.
 */
package com.tallatix.vposzmc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import unnamed.PathConfig;

/**
 * Starts the app in its host: Robolectric launches the manifest's LAUNCHER activity and this prints
 * what the screen shows (the texts of its views) and saves a screenshot to target/start-screen.png.
 * It fails when the app does not start. Its settings are a folder of its own, every host at 127.0.0.1.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("vposzmc").toFile();
        // The chained assignment gives all four folders the same path, which ends in a separator
        // because file names are appended to it.
        PathConfig.keyDir = PathConfig.defaultDir = PathConfig.logDir = PathConfig.outDir = dir + File.separator;
        Files.write(new File(dir, "option.properties").toPath(),
                "isshowwindow=0\nzjip=127.0.0.1\nqzip=127.0.0.1\nupdateip=127.0.0.1\n".getBytes());

        Context app = RuntimeEnvironment.getApplication();
        // Returns null when no activity declares the MAIN and LAUNCHER pair, hence the assert.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no LAUNCHER activity", launch);
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out before they are printed and drawn.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        assertFalse("the launcher finished at once", activity.isFinishing());

        System.out.println("Started " + type.getName() + "; the screen shows:");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A view without an id (getId() returns -1) prints an empty name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and EditTexts also match, as they extend TextView; views with empty text are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": "
                    + ((AdapterView<?>) view).getCount() + " cells");
        }
        // Adapter children are not walked; the cell count printed above stands in for them.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
