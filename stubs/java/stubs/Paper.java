package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

import unnamed.PathConfig;

/**
 * Shared by the printer stand-ins in stubs/: the paper. What a stand-in printer prints is appended, as
 * text, to the file that option.properties (PathConfig.keyDir) names under "printfile", by default
 * PathConfig.outDir + "paper.txt". Printer control bytes (ESC/POS) are dropped, text is GBK.
 */
public class Paper {
    public static String file() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(PathConfig.keyDir + "option.properties")) {
            p.load(in);
        } catch (IOException e) {
            // no settings: default file
        }
        String f = p.getProperty("printfile");
        return f == null || f.trim().isEmpty() ? PathConfig.outDir + "paper.txt" : f.trim();
    }

    public static synchronized void print(String text) {
        try (FileOutputStream out = new FileOutputStream(file(), true)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("printer paper: " + e.getMessage(), e);
        }
    }

    /** ESC/POS bytes: GBK text with the command sequences (ESC, GS, FS ...) left out. */
    public static void printBytes(byte[] data, int len) {
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xff, n = i + 1 < len ? data[i + 1] & 0xff : 0, m = i + 2 < len ? data[i + 2] & 0xff : 0;
            if (b == 0x1b) {
                i += "@<im\f".indexOf(n) >= 0 ? 1 : 2;
            } else if (b == 0x1d) {
                i += n == 'V' ? (m >= 65 ? 3 : 2) : n == 'k' && m >= 65 ? 3 : 2;
            } else if (b == 0x1c) {
                i += n == '&' || n == '.' ? 1 : 2;
            } else if (b >= 0x20 || b == '\n' || b == '\f') {
                text.write(b);
            }
        }
        print(new String(text.toByteArray(), Charset.forName("GBK")));
    }
}
