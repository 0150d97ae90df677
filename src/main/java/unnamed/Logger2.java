/*
 * A tag-based logger. Instances are cached per tag, and each level method passes a fixed level
 * (trace 1, debug 2, info 3, warn 4) to the static log. log drops messages below the shared
 * minimum level, formats the rest and hands them to the replaceable defaultPrinter. With the
 * printer shown, only level 5 is written, so the four instance methods produce no output unless
 * defaultPrinter is swapped.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger2 {
    /**
     * The minimum level checked by log. It is volatile, so a change made on one thread is seen by
     * all; at the default 0 nothing is filtered.
     */
    public static volatile int level;

    public String tag;

    // only messages of level 5 are written, through Log.wtf
    public static LogPrinter defaultPrinter = new LogPrinter() {
        @Override
        public void print(int level, String tag, String msg, Throwable e) {
            if (e != null) {
                if (level == 5) {
                    Log.wtf(tag, msg, e);
                }
                return;
            }

            if (level == 5) {
                Log.wtf(tag, msg);
            }
        }
    };
    public static Map<String, Logger2> loggers = new HashMap<String, Logger2>();

    public Logger2(String tag) {
        this.tag = normalizeTag(tag);
    }

    public static String format(String msg, Object... args) {
        // Without arguments the message is returned as is, so "100%" logged alone does not fail in
        // String.format.
        if (args == null || args.length == 0) {
            return msg;
        }

        return String.format(msg, args);
    }

    public static Logger2 getLoggerFor(Class<?> clazz) {
        return getLogger(clazz.getSimpleName());
    }

    public static Logger2 getLogger(String tag) {
        synchronized (loggers) {
            // The cache key is the raw tag, but the instance stores the normalized one, so null
            // and "" get separate entries that both print as [Logger].
            if (loggers.containsKey(tag)) {
                return loggers.get(tag);
            }

            Logger2 logger = new Logger2(tag);
            loggers.put(tag, logger);
            return logger;
        }
    }

    public static void log(int level, String tag, Throwable e, String msg, Object... args) {
        if (level >= Logger2.level) {
            msg = format(msg, args);
            defaultPrinter.print(level, tag, msg, e);
        }
    }

    public static String normalizeTag(String tag) {
        return TextUtils.isEmpty(tag) ? "[Logger]" : tag;
    }

    public void trace(String msg, Object... args) {
        log(1, tag, null, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(2, tag, null, msg, args);
    }

    public void info(String msg, Object... args) {
        log(3, tag, null, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(4, tag, null, msg, args);
    }

    public static interface LogPrinter {
        public void print(int level, String tag, String msg, Throwable e);
    }

}
