/*
 * Builds an HTTPS URL from the update host and port in option.properties plus the given path,
 * reads the whole response body, and returns it decoded as UTF-8. Blank or missing settings fall
 * back to built-in host and port values, and both values are trimmed.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * 从更新服务器（option.properties 的 updateip:updateport）取版本信息文档。
 * 返回文档文本；连不上服务器时抛出 RuntimeException（UpdateChecker 的检查线程捕获它）。
 */
public class UpdateFetcher {

    /** path 为服务器上的文档路径，"" 即服务器根目录的版本文档 */
    public String fetch(Context context, String path) {
        Properties props = AppConfig.loadProperties(PathConfig.keyDir + "option.properties");
        String ip = StringUtils.isNotBlank(props.getProperty("updateip")) ? props.getProperty("updateip").trim() : "1.1.1.1";
        String port = StringUtils.isNotBlank(props.getProperty("updateport")) ? props.getProperty("updateport").trim() : "1200";
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://" + ip + ":" + port + "/" + path).openConnection();
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the stream; buf is never empty, so it never
                // returns 0 and the loop stops only at the end.
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new RuntimeException("连接更新服务器失败：" + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, after try-with-resources has already
                // closed the stream.
                connection.disconnect();
            }
        }
    }
}
