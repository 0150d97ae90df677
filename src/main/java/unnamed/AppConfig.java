/*
 * Reads the server address and network timeout from option.properties under PathConfig.keyDir when
 * an instance is built, and falls back to defaults when a key or the whole file is missing. Field
 * initializers run before the constructor body, so serverUrl is resolved first and then the
 * constructor fills timeout in milliseconds.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class AppConfig {
    /**
     * transstatus of a trade record: LocalOrderStore lists status 2 as successful and 0, 1, 3, 4 as
     * still open.
     */
    public static int STATUS_INIT = 0;
    public static int STATUS_PENDING = 1;
    public static int STATUS_SUCCESS = 2;
    public static int STATUS_FAILURE = 3;
    /**
     * 配置文件路径
     */
    public String optionsPath = "";
    public String serverUrl = "https://" + readServerAddress();
    /**
     * 超时时间
     */
    public int timeout;

    public AppConfig() {
        readTimeout();
        // Converts seconds to milliseconds: zjtimeout=30 gives 30000, and an absent key gives
        // 60000. A non-numeric value makes parseInt throw NumberFormatException out of the
        // constructor.
        timeout = readTimeout() * 1000;
    }

    /***
     * 从配置文件读取服务器地址信息
     */
    public String readServerAddress() {
        optionsPath = PathConfig.keyDir + "option.properties";
        Properties properties = new Properties();
        // 装入配置信息
        properties = loadProperties(optionsPath);
        String url = properties.getProperty("zjip") == null ? "127.0.0.1:1200"
                : properties.getProperty("zjip").trim();
        return url;
    }

    /***
     * 从配置文件读取网络超时时间
     */
    public int readTimeout() {
        optionsPath = PathConfig.keyDir + "option.properties";
        Properties properties = new Properties();
        // 装入配置信息
        properties = loadProperties(optionsPath);
        String timeoutText = properties.getProperty("zjtimeout") == null ? "60"
                : properties.getProperty("zjtimeout").trim();
        int connectTimeout = Integer.parseInt(timeoutText);
        return connectTimeout;
    }

    /**
     * Never returns null. If the file cannot be opened or parsed, the error is printed and the
     * empty or partly loaded Properties is returned, so callers get their defaults. The stream is
     * closed in finally, and a failure to close it is ignored.
     */
    public static Properties loadProperties(String propertiesPath) {
        FileInputStream fileInputStream = null;
        Properties props = new Properties();
        try {
            fileInputStream = new FileInputStream(propertiesPath);
            props.load(fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return props;
    }
}
