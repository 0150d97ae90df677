package unnamed;

import android.content.Context;

/**
 * Stand-in for the USB printer SDK's USB connection object, which AppSettings.connect takes.
 */
public class PrinterConnection {
    public final Context context;

    public PrinterConnection(Context context) {
        this.context = context;
    }
}
