/*
 * Declares the printer command set as an Android IInterface, with a nested Stub that serves as its
 * local Binder. An implementation extends Stub and supplies every command; callers hold the
 * PrintOrignService type and reach the Binder through asBinder. Each method declares
 * RemoteException, as IInterface methods do, so callers must handle it even in the same process.
 * openChannel hands back another object of this same interface.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.vellerel.print.service.originService.Alignment;
import com.vellerel.print.service.originService.BarCode;
import com.vellerel.print.service.originService.Format;
import com.vellerel.print.service.originService.ImageData;
import com.vellerel.print.service.originService.MonochromeBmp;
import com.vellerel.print.service.originService.ScaleMode;
import com.vellerel.print.service.originService.SpeedMode;

/**
 * The printer itself, one call for one printer command (PrinterServiceImpl implements it over a Printer);
 * IPrintService.getPrinter hands it out. Each is named after the printer command it sends, as
 * PrinterServiceImpl's log tags tell.
 */
public interface PrintOrignService extends IInterface {
    void setGray(int gray) throws RemoteException;

    void printAlignedText(Alignment align, String text) throws RemoteException;

    boolean isSupportBack() throws RemoteException;

    boolean isSupportCutter() throws RemoteException;

    int getStatus() throws RemoteException;

    void cut() throws RemoteException;

    void setFormat(Format format) throws RemoteException;

    void setAutoTrunc(boolean autoTrunc) throws RemoteException;

    void feedLine(int lines) throws RemoteException;

    void feedPix(int pixels) throws RemoteException;

    void restoreTextLineAdjustment() throws RemoteException;

    void setPackageName(String packageName) throws RemoteException;

    void printMonochromeBmp(MonochromeBmp bmp) throws RemoteException;

    int getValidWidth() throws RemoteException;

    String getErrorInfo(int errorCode) throws RemoteException;

    void setMode(int mode) throws RemoteException;

    void cutPaper() throws RemoteException;

    void printMid(String text) throws RemoteException;

    void printMixText(Format format, String text) throws RemoteException;

    void printImageNew(Alignment align, byte[] dataBuf) throws RemoteException;

    void printQrCode(int offset, Alignment align, String content, int ecLevel, int imageHeight) throws RemoteException;

    boolean isSupportBM() throws RemoteException;

    void println(int xOffset, String text) throws RemoteException;

    void setPrintFormat(int format, int value) throws RemoteException;

    void repeat(int times) throws RemoteException;

    void printImage(ImageData data) throws RemoteException;

    void printBarCode(BarCode barCode) throws RemoteException;

    void adjustTextLine() throws RemoteException;

    void feedToNextMark() throws RemoteException;

    void setLinesAllowedForLack(int lines) throws RemoteException;

    /**
     * Returns an object of this same interface for the given printUnit string, so later commands
     * can be sent to it.
     */
    PrintOrignService openChannel(String printUnit) throws RemoteException;

    void autoCutPaper() throws RemoteException;

    void setScaleMode(ScaleMode scaleMode) throws RemoteException;

    void startUnderline() throws RemoteException;

    void setSpeedMode(SpeedMode speedMode) throws RemoteException;

    void endUnderline() throws RemoteException;

    void setPageSpace(int space) throws RemoteException;

    /** The service side: a local Binder. */
    abstract class Stub extends Binder implements PrintOrignService {
        /**
         * attachInterface registers this string, so queryLocalInterface called with the same
         * descriptor returns this object in the same process instead of null.
         */
        public static final String DESCRIPTOR = "unnamed.PrintOrignService";

        public Stub() {
            // Runs in the constructor so the interface is attached before any caller can query
            // this Binder.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself rather than a wrapper object.
            return this;
        }
    }
}
