package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The reply of the print service to one call: done is always true, code 0 is success, any other code is an
 * error (ErrorMessages) or a printer status, with its message.
 */
public interface IPrintCallback extends IInterface {
    /**
     * Throws RemoteException when the callback's process can no longer be reached.
     */
    void reportResult(boolean done, int code, String msg) throws RemoteException;
}
