/*
 * Wraps an IPrintCallback so each result report is handed to TaskDispatcher.dispatch as a Runnable
 * instead of reaching the callback at once. A RemoteException thrown while reporting is printed
 * rather than passed on.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public class CallbackWrapper {
    public static IPrintCallback wrap(IPrintCallback callback) {
        // Returning an existing wrapper unchanged keeps a callback from being wrapped twice. A
        // null callback still gets a wrapper, and that wrapper's reportResult does nothing.
        if (callback instanceof MyCallback) {
            return callback;
        }
        return new MyCallback(callback);
    }

    public static class MyCallback implements IPrintCallback {
        public IPrintCallback callback = null;

        public MyCallback(IPrintCallback callback) {
            this.callback = callback;
        }

        @Override
        public IBinder asBinder() {
            // Delegates to the wrapped callback's binder, or returns null when there is no
            // callback.
            if (this.callback != null) return this.callback.asBinder();
            else return null;
        }

        @Override
        public void reportResult(boolean success, int errorCode, String errorMessage) {
            if (callback != null) {
                TaskDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.reportResult(success, errorCode, errorMessage);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
