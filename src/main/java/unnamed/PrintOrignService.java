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
 * IPrintService.getPrinter hands it out. The names are those of PrinterServiceImpl, whose log tags tell
 * which printer command each one sends.
 */
public interface PrintOrignService extends IInterface {
    void setGray(int gray) throws RemoteException;

    void printAlignedText(Alignment align, String text) throws RemoteException;

    boolean hasPaper() throws RemoteException;

    boolean isOnline() throws RemoteException;

    int getStatus() throws RemoteException;

    void cut() throws RemoteException;

    void setFormat(Format format) throws RemoteException;

    void setInverse(boolean inverse) throws RemoteException;

    void setLineSpacing(int pixels) throws RemoteException;

    void setIndent(int pixels) throws RemoteException;

    void reset() throws RemoteException;

    void setFontName(String name) throws RemoteException;

    void printBitmap(MonochromeBmp bmp) throws RemoteException;

    int getPrinterType() throws RemoteException;

    String getErrorInfo(int errorCode) throws RemoteException;

    void setTimeout(int timeout) throws RemoteException;

    void flush() throws RemoteException;

    void printLine(String text) throws RemoteException;

    void printFormatted(Format format, String text) throws RemoteException;

    void printRaw(Alignment align, byte[] dataBuf) throws RemoteException;

    void printTextWithOffset(int alignWidth, Alignment align, String printName, int eclevel, int imageHeight) throws RemoteException;

    boolean isPrinting() throws RemoteException;

    void drawText(int xOffset, String text) throws RemoteException;

    void setPosition(int leftSpace, int spacing) throws RemoteException;

    void setTextSize(int textSize) throws RemoteException;

    void printImage(ImageData data) throws RemoteException;

    void printBarCode(BarCode barCode) throws RemoteException;

    void begin() throws RemoteException;

    void end() throws RemoteException;

    void setPrintMode(int tmpTinyBuffSize) throws RemoteException;

    PrintOrignService openChannel(String printUnit) throws RemoteException;

    void paperFeed() throws RemoteException;

    void setScaleMode(ScaleMode scaleMode) throws RemoteException;

    void startPrint() throws RemoteException;

    void setSpeedMode(SpeedMode speedMode) throws RemoteException;

    void cancel() throws RemoteException;

    void setHeatLevel(int level) throws RemoteException;

    /** The service side: a local Binder. */
    abstract class Stub extends Binder implements PrintOrignService {
        public static final String DESCRIPTOR = "unnamed.PrintOrignService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
