package unnamed;

import android.content.Context;

/**
 * Stand-in for the Landi EPT SDK's device-service login and logout (a device SDK that no registry serves),
 * which PrinterServiceImpl2 does around each print. With no device service behind it there is nothing to
 * log in to: init and release only keep the context of the session.
 */
public class PrinterDriver {
    public static Context context;

    public static void init(Context ctx) throws Exception {
        context = ctx;
    }

    public static void release() {
        context = null;
    }
}
