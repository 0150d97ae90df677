/*
 * Base for a print job. A subclass implements execute against the printer, tryExecute runs it and
 * keeps any PrintErrorException, and finish reports one result to the wrapped callback. tryExecute
 * must run before finish for a stored error to replace the code.
 */
package unnamed;

import android.os.RemoteException;

import com.vellerel.print.service.exception.PrintErrorException;
import com.landicorp.android.eptapi.device.Printer;

public abstract class PrintTask {

    public IPrintCallback callback;
    public PrintErrorException error = null;

    public PrintTask(IPrintCallback callback) {
        this.callback = CallbackWrapper.wrap(callback);
    }
    public abstract void execute(Printer printer) throws PrintErrorException;

    public final boolean tryExecute(Printer p){
        try {
            execute(p);
            return true;
        }catch(PrintErrorException e){
            this.error = e;
            return false;
        }
    }

    public final void finish(int code) {

        Logger.debug("done code:"+ code);
        String msg = null;
        // A stored error overrides the passed code; otherwise code 0 reports a null message.
        if(error != null){
            code = error.getErrorCode();
            msg = error.getErrorMessage();
        }else if(code != 0) {
            msg = ErrorMessages.getMessage(code);
        }
        if(callback != null) {
            try {
                callback.reportResult(true, code, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
