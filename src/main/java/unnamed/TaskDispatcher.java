package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs print callbacks on the main thread.
 */
public class TaskDispatcher {

    public static boolean dispatch(Runnable runnable) {
        return new Handler(Looper.getMainLooper()).post(runnable);
    }
}
