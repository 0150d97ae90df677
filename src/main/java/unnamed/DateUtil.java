package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Current date and time as the trade records, logs and gateway requests write them.
 */
public class DateUtil {

    private static String format(Date date, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Today as yyyyMMdd (column transdate). */
    public static String getDate() {
        // Each getter reads the clock separately, so getDate and getTradeTime called around
        // midnight can fall on different days.
        return format(new Date(), "yyyyMMdd");
    }

    /** The date the given number of days before today, as yyyyMMdd. */
    public static String getPastDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // add rolls over month and year boundaries. A negative days value gives a date after
        // today.
        calendar.add(Calendar.DATE, -days);
        return format(calendar.getTime(), "yyyyMMdd");
    }

    /** Now as HHmmss (column transtime, trade_time). */
    public static String getTradeTime() {
        return format(new Date(), "HHmmss");
    }

    /** Now as HH:mm:ss, the time part of a "yyyy-MM-dd HH:mm:ss" timestamp. */
    public static String getTime() {
        return format(new Date(), "HH:mm:ss");
    }

    public static String getYear() {
        return format(new Date(), "yyyy");
    }

    /** Month of the year, 01 to 12. */
    public static String getMonth() {
        return format(new Date(), "MM");
    }

    public static String getDay() {
        return format(new Date(), "dd");
    }
}
