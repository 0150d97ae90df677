/*
 * Holds the base directories, each ending in a slash, that LogWriter copies and appends file names
 * to; keyDir and defaultDir start equal.
 */
package unnamed;

public class PathConfig {
    public static String logDir = "/sdcard/acme/";

    public static String outDir = "/sdcard/acme/";

    public static String keyDir = "/sdcard/acme/def/";
    public static String defaultDir = "/sdcard/acme/def/";
}
