/*
 * A Spinner whose touch handling is replaced: touches never reach the normal Spinner handler, and
 * a tap is reported to a SpinnerClickListener instead. A tap is a gesture with no move events, or
 * one that lifts within 20 pixels vertically of where it went down; horizontal drift is ignored.
 * notifyClick runs the listener on a new thread, so listener code runs off the UI thread.
 */
package com.tallatix.vposzmc.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

public class ClickControlledSpinner extends Spinner {
    public ClickControlledSpinner.SpinnerClickListener listener;
    public Point downPoint = new Point();
    public boolean moved = false;

    public ClickControlledSpinner(Context context) {
        super(context);
    }

    public ClickControlledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickControlledSpinner(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void notifyClick() {
        // Does nothing when no listener is set or the view is disabled.
        if (listener != null && isEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    listener.onSpinnerClick();
                }
            }.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int yDistance;
        int tolerance = 20;
        float x = event.getRawX();
        float y = event.getRawY();
        int rawX = (int) x;
        int rawY = (int) y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moved = true;
                break;
            case MotionEvent.ACTION_DOWN:
                downPoint.x = rawX;
                downPoint.y = rawY;
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // only vertical movement within the threshold still counts as a click
                    yDistance = downPoint.y - rawY;

                    // E.g. down at y 500 and up at y 515 gives -15, which is a tap; up at y 530
                    // gives -30, which is ignored.
                    if (yDistance <= tolerance && yDistance >= -tolerance) {
                        notifyClick();
                    }
                } else {
                    notifyClick();
                }
                // Cleared on every lift so the next gesture starts as unmoved.
                moved = false;
                break;
        }
        // Consumes every event, so the rest of each gesture keeps coming here.
        return true;
    }

    public void setSpinnerClickListener(
            ClickControlledSpinner.SpinnerClickListener clickListener) {
        listener = clickListener;
    }

    public interface SpinnerClickListener {
        void onSpinnerClick();
    }
}
