/*
 * Writes Android log messages tagged with the calling class's simple name and prefixed with the
 * calling method's name, both read from a fresh stack trace at frame 2. debug and log both depend
 * on debugEnabled, info depends on infoEnabled, and error always logs.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

public class Logger {
  public static boolean debugEnabled = true;
  public static boolean infoEnabled = true;

  // Prefixes the message with the calling method's name
  public static String formatMessage(String message) {
    StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();

    String prefix = "";
    // Frame 0 is formatMessage and frame 1 the logging method that called it, so frame 2 is the
    // code that called debug, info, log or error.
    for (int i = 2; i < stackTrace.length; i++) {
      if (!stackTrace[i].getClass().equals(Logger.class)) {
        prefix = stackTrace[i].getMethodName();
        break;
      }
    }
    // Locale.US keeps the formatting independent of the device locale; if no frame is found the
    // prefix stays empty, giving ": message".
    return String.format(Locale.US, "%s: %s", prefix, message);
  }

  public static void debug(String message) {
    if (debugEnabled) {
      String msg = formatMessage(message);
      Log.d(getCallerClassName(), msg);
    }
  }

  public static void info(String message) {
    if (infoEnabled) {
      String msg = formatMessage(message);
      Log.i(getCallerClassName(), msg);
    }
  }

  public static void log(String message) {
    if (debugEnabled) {
      String msg = formatMessage(message);
      Log.d(getCallerClassName(), msg);
    }
  }

  public static void error(String message) {
    String msg = formatMessage(message);
    Log.e(getCallerClassName(), msg);
  }

  // Simple name of the calling class, used as the log tag
  public static String getCallerClassName() {
    StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();

    for (int i = 2; i < stackTrace.length; i++) {
      if (!stackTrace[i].getClass().equals(Logger.class)) {
        String callerClassName = stackTrace[i].getClassName();
        // With no dot, lastIndexOf returns -1 and the whole name is kept; e.g. "a.b.Foo" becomes
        // "Foo".
        int lastDotIndex = callerClassName.lastIndexOf('.');
        String className = callerClassName.substring(lastDotIndex + 1);
        return className;
      }
    }
    return "";
  }
}
