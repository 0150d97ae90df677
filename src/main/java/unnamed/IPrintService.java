package unnamed;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The print service that PrintService binds (PrinterServiceImpl2 implements it). Calls that print are queued
 * and answered through their IPrintCallback; the names are those of PrinterServiceImpl2, whose log tags tell
 * what each does.
 */
public interface IPrintService extends IInterface {
    PrintOrignService getPrinter() throws RemoteException;

    void unregisterStatusListener(IPrintCallback callback) throws RemoteException;

    void setPrintTimeout(int lineWrap, IPrintCallback callback) throws RemoteException;

    int getTemperature() throws RemoteException;

    void printImage(String text, String typeface, float fontSize, IPrintCallback callback) throws RemoteException;

    void registerStatusListener(IPrintCallback callback) throws RemoteException;

    void printBatch(String[] texts, int[] widths, int[] aligns, IPrintCallback callback) throws RemoteException;

    int getErrorCode() throws RemoteException;

    void queryStatus(int alignment, IPrintCallback callback) throws RemoteException;

    void clearBuffer() throws RemoteException;

    int getPrinterMode() throws RemoteException;

    void printTable(String[] text, int[] width, int[] alignment, IPrintCallback callback) throws RemoteException;

    int getBatteryLevel() throws RemoteException;

    void printText(String text, IPrintCallback callback) throws RemoteException;

    void printHtml(String text, IPrintCallback callback) throws RemoteException;

    void setFeedMode(boolean clear, IPrintCallback callback) throws RemoteException;

    void cancelJob() throws RemoteException;

    void printFile(String text, IPrintCallback callback) throws RemoteException;

    void getPrinterStatus(IPrintCallback callback) throws RemoteException;

    void printLine(String data, int moduleSize, int errorLevel, IPrintCallback callback) throws RemoteException;

    void registerErrorListener(IPrintCallback callback) throws RemoteException;

    int getFontSize() throws RemoteException;

    void printBitmap(Bitmap image, IPrintCallback callback) throws RemoteException;

    void printBarcode(String data, int format, int moduleSize, int moduleHeight, int textPos, IPrintCallback callback) throws RemoteException;

    void cutPaper(IPrintCallback callback) throws RemoteException;

    void setSpeed(float fontSize, IPrintCallback callback) throws RemoteException;

    void printRawData(byte[] rawData, IPrintCallback callback) throws RemoteException;

    void setAutoCut(boolean autoClear) throws RemoteException;

    void feedPaper() throws RemoteException;

    String getVersion() throws RemoteException;

    String getModel() throws RemoteException;

    String getSerialNumber() throws RemoteException;

    void setReverse(boolean enabled) throws RemoteException;

    /** The service side: a local Binder that a client in this process reaches through asInterface. */
    abstract class PrintServiceStub extends Binder implements IPrintService {
        public static final String DESCRIPTOR = "unnamed.IPrintService";

        public PrintServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrintService asInterface(IBinder binder) {
            return binder == null ? null : (IPrintService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
