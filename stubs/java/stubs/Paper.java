package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.PathConfig;

/**
 * The paper of the printer stand-ins (there is no printer behind them): each appends what it prints, as text
 * lines, to one file. Settings: the Java system property vpos.paper names the file (default
 * PathConfig.outDir + "paper.txt"); vpos.printer.status is the status the printers report (default 0 = ready;
 * any other value is an error, and then they print nothing).
 */
public final class Paper {

    public static File file() {
        return new File(System.getProperty("vpos.paper", PathConfig.outDir + "paper.txt")).getAbsoluteFile();
    }

    public static int status() {
        return Integer.parseInt(System.getProperty("vpos.printer.status", "0").trim());
    }

    public static synchronized void print(String text) {
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the paper file " + file, e);
        }
    }
}
