package unnamed;

import com.landicorp.android.eptapi.device.Printer;

/**
 * One printer command of PrinterServiceImpl; PrinterServiceImpl.execute runs it on the service's printer.
 */
public abstract class PrintOption {
    public abstract void apply(Printer printer);

    /**
     * run is final, so subclasses change only apply.
     */
    public final void run(Printer printer) {
        apply(printer);
    }
}
