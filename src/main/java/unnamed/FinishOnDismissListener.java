package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * This {@link DialogInterface.OnClickListener} and {@link DialogInterface.OnCancelListener}
 * simple finish the given {@link Activity} on click or cancel{@link DialogInterface}
 */
public final class FinishOnDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {

    public final Activity activity;

    /**
     * constructor
     * @param activity the activity to be closed
     */
    public FinishOnDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        run();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        run();

    }

    @Override
    public void run() {
        activity.finish();

    }

}
