package unnamed;

import android.os.RemoteException;

import stubs.Paper;

/**
 * Stand-in for the Hisense terminal API's printer (ApiHolder.api.getPrinter()). What it prints goes to the
 * paper file (stubs.Paper). Only the members the app calls.
 */
public class MerchantConfig {
    public int model;

    /** The model of the printer on the serial port. */
    public String queryDeviceType(int baudRate, int timeout) {
        return "PT58KM";
    }

    public void setSerialConfig(int baudRate, boolean save) {
    }

    public void setModel(int model) {
        this.model = model;
    }

    /** 0 when printed, else the printer status (Paper.status()). */
    public int printText(String text, int align, int size) {
        if (Paper.status() != 0) {
            return Paper.status();
        }
        Paper.print(text);
        return 0;
    }

    public void feed(int lines, int mode) {
        Paper.print("\n");
    }

    public void lineFeed() {
        Paper.print("\n");
    }

    public void cutPaper() {
    }

    /** The barcode, put on the paper as its text; 0 when printed. */
    public int printBarcode(String data) {
        return printText("[" + data + "]\n", 0, 0);
    }

    /** Ends the print job (a remote call of the terminal API). */
    public void endPrint() throws RemoteException {
    }
}
