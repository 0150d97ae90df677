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
    public abstract void print(Printer printer) throws PrintErrorException;

    public final boolean execute(Printer p){
        try {
            print(p);
            return true;
        }catch(PrintErrorException e){
            this.error = e;
            return false;
        }
    }

    public final void notifyDone(int code) {

        Logger.debug("done code:"+ code);
        String msg = null;
        if(error != null){
            code = error.getErrorCode();
            msg = error.getErrorMessage();
        }else if(code != 0) {
            msg = ErrorCodes.getMessage(code);
        }
        if(callback != null) {
            try {
                callback.onPrintResult(true, code, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
