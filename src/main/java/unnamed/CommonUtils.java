/*
 * Small static helpers for null checks, empty-text checks, null-tolerant toString and turning a
 * throwable's stack trace into a string.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class CommonUtils {

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static String stackTraceToString(Throwable ex) {
        if (ex == null)
            return "";
        Throwable t = ex;
        // Walks the whole cause chain. If any link is an UnknownHostException, the trace is
        // dropped and "" is returned, just as for a null argument.
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static String toSafeString(Object object) {
        return object == null ? "null" : object.toString();
    }
}
