package unnamed;

import java.io.UnsupportedEncodingException;

import stubs.Paper;

/**
 * Stand-in for the USB printer SDK's printer object (a vendor SDK no registry serves): one shared
 * instance that connects through a PrinterConnection and prints text. What it prints goes to the paper
 * file (stubs.Paper); it does not connect while the printer status (Paper.status()) is not 0. Only the
 * members the app calls.
 */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();
    private PrinterConnection connection;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public Object getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** 0 when the printer answers. */
    public int connect(PrinterConnection connection) {
        if (Paper.status() != 0) {
            return 1;
        }
        this.connection = connection;
        return 0;
    }

    public void disconnect() {
        connection = null;
    }

    public void setMode(int mode) {
    }

    /** 0 when printed; the text is printed in the given charset, a line break after it when newLine. */
    public int printText(String text, String charset, boolean newLine) throws UnsupportedEncodingException {
        if (connection == null) {
            return 1;
        }
        Paper.print(new String(text.getBytes(charset), charset) + (newLine ? "\n" : ""));
        return 0;
    }

    /** ESC/POS GS H n: where the barcode's text prints. */
    public void setBarcodeOption(int position) {
    }

    /** ESC/POS GS k m n data: the barcode, put on the paper as its text. */
    public void printBarcode(int type, int length, String data) {
        if (connection != null) {
            Paper.print("[" + data.substring(0, length) + "]\n");
        }
    }

    /** ESC/POS GS V m n: feed and cut. */
    public void feedLines(int mode, int lines) {
        if (connection != null) {
            Paper.print("\n");
        }
    }
}
