package unnamed;

import com.landicorp.android.eptapi.device.Printer;
import com.vellerel.print.service.exception.PrintErrorException;

import java.util.List;

/**
 * A committed print buffer: runs the held tasks in order as one print, answered through one callback. The
 * first task that fails ends the job with its error.
 */
public class PrintJob extends PrintTask {
    /**
     * Tasks run in this list's order, and the list is held as given.
     */
    public List<PrintTask> tasks;

    public PrintJob(IPrintCallback callback, List<PrintTask> tasks) {
        super(callback);
        this.tasks = tasks;
    }

    @Override
    public void execute(Printer printer) throws PrintErrorException {
        // An exception from one task ends the loop, so later tasks never print and the error
        // reaches the caller.
        for (PrintTask task : tasks) {
            task.execute(printer);
        }
    }
}
