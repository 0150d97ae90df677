/*
 * Captures stack-trace text, and throws any Throwable, checked ones included, without declaring
 * it. throwUnchecked leaves T to be inferred as RuntimeException.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for working with throwables.
 */
public class Throwables {

    public static String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public static <R> R throwUnchecked(Throwable throwable) {
        return Throwables.sneakyThrow(throwable);
    }

    public static <R, T extends Throwable> R sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
