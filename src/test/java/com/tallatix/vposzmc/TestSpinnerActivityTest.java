/*
 * Exercises the TestSpinnerActivity screen. start() launches it by its exported component name,
 * and touch() feeds single MotionEvents straight into a view's dispatchTouchEvent, so tap, drag,
 * leave and cancel gestures can be built step by step. The tests check how the link-type spinner
 * sets the address fields, whether its dropdown opens on a tap but not on a drag (counted as
 * windows in the shadow WindowManager), and when MyImageView clicks, read together with its image
 * matrix.
 */
package com.tallatix.vposzmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.tallatix.vposzmc.util.ClickControlledSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TestSpinnerActivityTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and the meta state is 0; the event is
        // recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the screen as a caller does, by its exported component name. */
    static TestSpinnerActivity start() throws Exception {
        ComponentName name = new ComponentName("com.tallatix.vposzmc", "com.tallatix.vposzmc.TestSpinnerActivity");
        // Fails unless the manifest exports the activity, which a caller outside the app needs.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        return Robolectric.buildActivity(TestSpinnerActivity.class, new Intent().setComponent(name)).setup().get();
    }

    @Test
    public void linkTypeSetsItsFieldsAndEachSpinnerKeepsItsOptions() throws Exception {
        TestSpinnerActivity activity = start();
        Spinner linkType = activity.findViewById(R.id.add_type);
        linkType.setSelection(1);
        // Drained so that the selection listener has run before the fields are read.
        ShadowLooper.idleMainLooper();
        EditText address = activity.findViewById(R.id.address_field);
        // Position 1 is the IP link, with the address hint IP地址, the port on and the extra field
        // off; position 0 is the Bluetooth link, with the port off.
        assertEquals("IP地址", address.getHint().toString());
        assertTrue(((EditText) activity.findViewById(R.id.port_field)).isEnabled());
        assertFalse(((EditText) activity.findViewById(R.id.extra_field)).isEnabled());

        linkType.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("蓝牙mac地址", address.getHint().toString());
        assertFalse(((EditText) activity.findViewById(R.id.port_field)).isEnabled());

        Spinner extension = activity.findViewById(R.id.hideSpinner);
        assertEquals("扩展", extension.getAdapter().getItem(1));
        // numberSpinner is a field of the activity and is read directly.
        assertEquals("324", activity.numberSpinner.getAdapter().getItem(1));
    }

    @Test
    public void linkTypeOpensOnATapButNotOnADrag() throws Exception {
        TestSpinnerActivity activity = start();
        ClickControlledSpinner linkType = activity.findViewById(R.id.add_type);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // An open dropdown adds a window, so comparing this count before and after shows whether
        // the spinner opened.
        int before = windows.getViews().size();

        touch(linkType, MotionEvent.ACTION_DOWN, 10, 10);
        // A 70-pixel drag from y 10 to y 80 must not count as a tap.
        touch(linkType, MotionEvent.ACTION_MOVE, 10, 80);
        touch(linkType, MotionEvent.ACTION_UP, 10, 80);
        // Gives a delayed open time to be posted before the looper is drained, so an unchanged
        // count means nothing opened.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(before, windows.getViews().size());

        final CountDownLatch opened = new CountDownLatch(1);
        // Keeps the activity's own listener, so the wrapper still opens the dropdown while it
        // counts the latch down.
        final ClickControlledSpinner.SpinnerClickListener activityListener = linkType.listener;
        linkType.setSpinnerClickListener(new ClickControlledSpinner.SpinnerClickListener() {
            @Override
            public void onSpinnerClick() {
                activityListener.onSpinnerClick();
                opened.countDown();
            }
        });
        touch(linkType, MotionEvent.ACTION_DOWN, 10, 10);
        // This release lands 2 and 5 pixels from the press, close enough to count as a tap.
        touch(linkType, MotionEvent.ACTION_UP, 12, 15);
        // Waits up to five seconds for the click callback; a timeout fails the test.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, windows.getViews().size());
    }

    @Test
    public void imageClicksOnceItsReleaseEndsUnlessTheFingerLeavesOrTheGestureIsCancelled() throws Exception {
        TestSpinnerActivity activity = start();
        MyImageView image = activity.findViewById(R.id.link_image);
        // Laid out and drawn once, so the view has a size and an image matrix for the touches and
        // scale checks.
        image.layout(0, 0, 96, 64);
        image.draw(new Canvas(Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888)));
        final AtomicInteger clicks = new AtomicInteger();
        image.setImageClickListener(new MyImageView.ImageClickListener() {
            @Override
            public void onImageClick() {
                clicks.incrementAndGet();
            }
        });
        touch(image, MotionEvent.ACTION_DOWN, 2, 30);
        ShadowLooper.idleMainLooper();
        // The press alone does not click; the click comes with the release.
        assertEquals(0, clicks.get());
        touch(image, MotionEvent.ACTION_UP, 2, 30);
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.get());

        touch(image, MotionEvent.ACTION_DOWN, 2, 30);
        // x -20 lies left of the 96-pixel-wide view, so a release there does not click.
        touch(image, MotionEvent.ACTION_MOVE, -20, 30);
        touch(image, MotionEvent.ACTION_UP, -20, 30);
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.get());

        // a tap in the centre clicks once, when the release has eased back
        float cx = 48, cy = 32;
        touch(image, MotionEvent.ACTION_DOWN, cx, cy);
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.get());
        touch(image, MotionEvent.ACTION_UP, cx, cy);
        ShadowLooper.idleMainLooper();
        assertEquals(2, clicks.get());

        // a press that the parent takes over eases back without a click
        float[] m = new float[9];
        touch(image, MotionEvent.ACTION_DOWN, cx, cy);
        ShadowLooper.idleMainLooper();
        image.getImageMatrix().getValues(m);
        // While pressed, the image is scaled below 0.95 on x.
        assertTrue("pressed: shrunk", m[Matrix.MSCALE_X] < 0.95f);
        touch(image, MotionEvent.ACTION_CANCEL, cx, cy);
        ShadowLooper.idleMainLooper();
        image.getImageMatrix().getValues(m);
        // Checked to within 0.0001, and the count stays at 2.
        assertEquals(1f, m[Matrix.MSCALE_X], 0.0001f);
        assertEquals(2, clicks.get());
    }
}
