/*
 * Drives a printer through PrinterInterface native calls by writing short byte command sequences.
 * printData runs the full job: open, reset commands, begin, the data, a feed, a mode command and
 * end. It closes the printer in finally whether or not any step fails.
 */
package unnamed;

import com.kivvi.jni.PrinterInterface;

public class PrinterHelper {
    /**
     * 设置打印机模式
     *
     * @param printMode 模式，1或2
     */
    public void setPrintMode(int printMode) {
        byte style[] = new byte[2];
        style[0] = 0x1B;

        // Only 1 and 2 set the second byte; any other value leaves it 0, and that two-byte
        // sequence is still written. The same holds in setChineseMode.
        if (printMode == 1) {
            style[1] = 0x69;
        } else if (printMode == 2) {
            style[1] = 0x6D;
        }
        PrinterInterface.write(style, style.length);
    }

    /**
     * 初始化打印机
     */
    public void initPrinter() {
        byte style[] = new byte[2];
        style[0] = 0x1B;
        style[1] = 0x40;
        PrinterInterface.write(style, style.length);
    }

    /**
     * 发送ESC '<'指令
     */
    public void returnToHome() {
        byte style[] = new byte[2];
        style[0] = 0x1B;
        style[1] = 0x3C;
        PrinterInterface.write(style, style.length);
    }

    /**
     * 中文打印模式，1或2
     */
    public void setChineseMode(int chineseMode) {
        byte style[] = new byte[2];
        style[0] = 0x1C;

        if (chineseMode == 1) {
            style[1] = 0x26;
        } else if (chineseMode == 2) {
            style[1] = 0x2E;
        }
        PrinterInterface.write(style, style.length);
    }

    public void closePrinter() {
        PrinterInterface.close();

    }

    public void formFeed() {
        byte style[] = new byte[2];
        style[0] = 0x1B;
        style[1] = 0x0C;
        PrinterInterface.write(style, style.length);
    }

    /**
     * Maps the native result to 0 on success and to 1 when it is negative.
     */
    public int openPrinter() {
        int nResult = PrinterInterface.open();
       if(nResult<0){
           return 1;
       }
       return 0;
    }

    public void printData(byte[] printdata) throws Exception {
        try {
            if (openPrinter() != 0) {
                throw new Exception("打印机打开失败");
            }
            initPrinter();
            returnToHome();
            setChineseMode(1);
            PrinterInterface.begin();
            try {
                // A failure writing the data, including a null array, is only printed, so the job
                // still feeds and ends. Failures in the other steps propagate after closePrinter.
                PrinterInterface.write(printdata, printdata.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            formFeed();

            setPrintMode(1);
            PrinterInterface.end();
        }catch (Exception e){
            throw  e;
        }finally {
            closePrinter();
        }
    }
}
