package unnamed;

import com.kivvi.jni.PrinterInterface;

/**
 * One print job on the built-in (kivvi) printer: opening starts the job, write sends ESC/POS bytes,
 * close ends the job and closes the printer.
 */
public class PrinterStream {

    public PrinterStream() throws Exception {
        // A negative result means the printer did not open; the constructor throws before begin,
        // so no job is started.
        if (PrinterInterface.open() < 0) {
            throw new Exception("打印机打开失败");
        }
        PrinterInterface.begin();
    }

    public void write(byte[] data) {
        PrinterInterface.write(data, data.length);
    }

    public void close() {
        // The job ends before the printer is closed.
        PrinterInterface.end();
        PrinterInterface.close();
    }
}
