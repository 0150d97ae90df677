/*
 * Declares the calls of the print service and the Stub base that registers itself under
 * DESCRIPTOR. Calls taking an IPrintCallback report their outcome through it, with code 0 for
 * success. Calls with a return type answer directly. A client gets an IPrintService by passing the
 * service's IBinder to asInterface.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The print service that PrintService binds (PrinterServiceImpl2 implements it). Calls that print are queued
 * and answered through their IPrintCallback; each is named after what it does, as PrinterServiceImpl2's log
 * tags tell.
 */
public interface IPrintService extends IInterface {
    PrintOrignService getPrinter() throws RemoteException;

    void printerSelfChecking(IPrintCallback callback) throws RemoteException;

    void lineWrap(int lines, IPrintCallback callback) throws RemoteException;

    int getPrintedLength() throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, IPrintCallback callback) throws RemoteException;

    void registerStatusListener(IPrintCallback callback) throws RemoteException;

    void printColumnsString(String[] texts, int[] weights, int[] aligns, IPrintCallback callback) throws RemoteException;

    int getCutPaperTimes() throws RemoteException;

    void setAlignment(int alignment, IPrintCallback callback) throws RemoteException;

    void commitPrinterBuffer() throws RemoteException;

    int getPrinterMode() throws RemoteException;

    void printColumnsText(String[] text, int[] width, int[] alignment, IPrintCallback callback) throws RemoteException;

    int getPrinterBBMDistance() throws RemoteException;

    void setFontName(String typeface, IPrintCallback callback) throws RemoteException;

    void printOriginalText(String text, IPrintCallback callback) throws RemoteException;

    void exitPrinterBufferWithCallback(boolean commit, IPrintCallback callback) throws RemoteException;

    void printerInit() throws RemoteException;

    void printText(String text, IPrintCallback callback) throws RemoteException;

    /**
     * Answers through the callback, not a return value; a code other than 0 is an error or a
     * printer status whose text ErrorMessages gives.
     */
    void getPrinterStatus(IPrintCallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, IPrintCallback callback) throws RemoteException;

    void commitPrinterBufferWithCallback(IPrintCallback callback) throws RemoteException;

    int getOpenDrawerTimes() throws RemoteException;

    void printBitmap(Bitmap image, IPrintCallback callback) throws RemoteException;

    void printBarcode(String data, int symbology, int height, int width, int textPos, IPrintCallback callback) throws RemoteException;

    void cutPaper(IPrintCallback callback) throws RemoteException;

    void setFontSize(float fontSize, IPrintCallback callback) throws RemoteException;

    void printRawData(byte[] rawData, IPrintCallback callback) throws RemoteException;

    void enterPrinterBuffer(boolean autoClear) throws RemoteException;

    void clearBuffer() throws RemoteException;

    String getPrinterModel() throws RemoteException;

    String getPrinterVersion() throws RemoteException;

    String getSerialNumber() throws RemoteException;

    void exitPrinterBuffer(boolean commit) throws RemoteException;

    /** The service side: a local Binder that a client in this process reaches through asInterface. */
    abstract class PrintServiceStub extends Binder implements IPrintService {
        /**
         * attachInterface and queryLocalInterface both use this string; a binder attached under
         * any other string is not found by asInterface.
         */
        public static final String DESCRIPTOR = "unnamed.IPrintService";

        public PrintServiceStub() {
            // Links this object to DESCRIPTOR, so queryLocalInterface on it returns the object
            // itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrintService asInterface(IBinder binder) {
            // A null binder gives null, and so does a binder with nothing attached under
            // DESCRIPTOR, such as one from another process, since queryLocalInterface then returns
            // null.
            return binder == null ? null : (IPrintService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder object.
            return this;
        }
    }
}
