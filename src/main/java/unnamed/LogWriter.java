/*
 * Reads key text from keyDir and writes text logs, hex logs, a print file and total files under
 * the PathConfig directories. Five writers share one sequence: create the directory if absent and
 * create the file if absent. Otherwise they read the file's first line and delete and recreate the
 * file when that line is empty or lacks DateUtil.getDate(), then write the new entry. The print
 * and total writers open their file in overwrite mode, while the log writers append. I/O errors
 * raised during the first-line check are discarded.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class LogWriter {
    /**
     * These are copied from PathConfig once, when this class is initialized, so reassigning
     * PathConfig's fields afterwards does not change them. Every path is built by plain
     * concatenation, so each value must end with a separator.
     */
    public static String logDir = PathConfig.logDir;
    public static String outDir = PathConfig.outDir;
    public static String keyDir = PathConfig.keyDir;

    /**
     * Returns the whole of aestext.txt decoded as UTF-8, read one char at a time. On an I/O error
     * it returns whatever was read before the error, which is an empty string if opening the file
     * failed.
     */
    public static String readAesText() {
        String fileName = keyDir + "aestext.txt";

        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(fis,
                    "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int data = 0;
            while ((data = br.read()) > -1) {
                sb.append((char) data);
            }
            br.close();
        } catch (IOException e) {
        }
        return String.valueOf(sb);
    }

    /**
     * Reads private_key.pem the same way as readAesText and returns the PEM text unchanged. Errors
     * are swallowed, so a missing file gives an empty string rather than an exception.
     */
    public static String readPrivateKey() {
        //获取私钥文件完整路径
        String keyPath = keyDir + "private_key.pem";
        //调用IO流读取数据
        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(keyPath);
            InputStreamReader isr = new InputStreamReader(fis,
                    "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int data = 0;
            while ((data = br.read()) > -1) {
                sb.append((char) data);
            }
            br.close();
        } catch (IOException e) {
        }
        return String.valueOf(sb);
    }

    public static void writeBadTransLog(String input) throws IOException {
        // Each distinct DateUtil.getDate() value gets its own file. Exceptions from creating the
        // file or appending to it reach the caller, unlike those from the first-line check.
        String logName = "BadTrans" + DateUtil.getDate() + ".txt";
        File path = new File(logDir);
        File logFile = new File(logDir + logName);

        if (!path.exists()) {
            // mkdir creates only this last directory level, while writeToPrintList and
            // writeTotalLog use mkdirs.
            path.mkdir();
        }

        if (!logFile.exists()) {
            logFile.createNewFile();
        } else {
            try {
                InputStream inStream = new FileInputStream(logFile);
                InputStreamReader inputReader
                        = new InputStreamReader(inStream);
                BufferedReader bufferedReader = new BufferedReader(inputReader);
                String line = "";
                // Only the first line is examined. The file is kept and appended to only when that
                // line contains the current date string; otherwise it is emptied by deleting and
                // recreating it.
                line = bufferedReader.readLine();
                inStream.close();
                if (StringUtils.isNotEmpty(line)) {
                    if (line.indexOf(DateUtil.getDate()) == -1) {
                        logFile.delete();
                        logFile.createNewFile();
                    }
                } else {
                    logFile.delete();
                    logFile.createNewFile();
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }

        FileOutputStream outStream = new FileOutputStream(logFile, true);
        // getBytes uses the platform default charset. No newline is added, so callers supply their
        // own line breaks.
        outStream.write(input.getBytes());
        outStream.close();
    }

    public static void writeVposLog(String title, String input) {
        try {
            // The name uses only characters 6 and 7 of the date string, so a file is reused
            // whenever that slice repeats. The first-line date check is what empties a reused file
            // that holds an older date.
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logFile = new File(logDir + logName);

            if (!path.exists()) {
                path.mkdir();
            }

            if (!logFile.exists()) {
                logFile.createNewFile();
            } else {
                try {
                    InputStream inStream = new FileInputStream(logFile);
                    InputStreamReader inputReader
                            = new InputStreamReader(inStream);
                    BufferedReader bufferedReader = new BufferedReader(inputReader);
                    String line = "";
                    line = bufferedReader.readLine();
                    inStream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logFile.delete();
                            logFile.createNewFile();
                        }
                    } else {
                        logFile.delete();
                        logFile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }

            FileOutputStream outStream = new FileOutputStream(logFile, true);
            // Each entry is "[date time]title", a newline, then input with no trailing newline.
            // The first entry after a reset therefore puts the date on the first line, where the
            // next call's check looks for it.
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + input + "").getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same file and reset rule as writeVposLog, but the payload is every byte written as
     * ByteTransform.intToHexPadded output with width 2, each followed by a space.
     */
    public static void writeVposHexLog(String title, byte[] input) {
        FileOutputStream outStream = null;

        try {
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logFile = new File(logDir + logName);

            if (!path.exists()) {
                path.mkdir();
            }

            if (!logFile.exists()) {
                logFile.createNewFile();
            } else {
                try {
                    InputStream inStream = new FileInputStream(logFile);
                    InputStreamReader inputReader
                            = new InputStreamReader(inStream);
                    BufferedReader bufferedReader = new BufferedReader(inputReader);
                    String line = "";
                    line = bufferedReader.readLine();
                    inStream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logFile.delete();
                            logFile.createNewFile();
                        }
                    } else {
                        logFile.delete();
                        logFile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }

            outStream = new FileOutputStream(logFile, true);
            String hexText = "";
            for (int i = 0; i < input.length; i++) {
                hexText += (ByteTransform.intToHexPadded(input[i], 2) + " ");
            }
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + hexText + "").getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Writes only when the trimmed title contains "APP", and then to the same Vpos file as
     * writeVposLog. A null title throws NullPointerException before the try block.
     */
    public static void writeAppHexLog(String title, byte[] input) {
        if (!title.trim().contains("APP")) {
            return;
        }
        FileOutputStream outStream = null;

        try {
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logFile = new File(logDir + logName);

            if (!path.exists()) {
                path.mkdir();
            }

            if (!logFile.exists()) {
                logFile.createNewFile();
            } else {
                try {
                    InputStream inStream = new FileInputStream(logFile);
                    InputStreamReader inputReader
                            = new InputStreamReader(inStream);
                    BufferedReader bufferedReader = new BufferedReader(inputReader);
                    String line = "";
                    line = bufferedReader.readLine();
                    inStream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logFile.delete();
                            logFile.createNewFile();
                        }
                    } else {
                        logFile.delete();
                        logFile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }

            outStream = new FileOutputStream(logFile, true);
            String hexText = "";
            // only the first 20 bytes are logged
            for (int i = 0; i < (input.length < 20 ? input.length : 20); i++) {
                hexText += (ByteTransform.intToHexPadded(input[i], 2) + " ");
            }
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + hexText + "").getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Overwrites toprint.txt under outDir with the list's elements joined without separators. Each
     * element must be a String, or the cast throws ClassCastException. With PathConfig's default
     * values outDir equals logDir, so this is the same file that writeToPrintText replaces.
     */
    public static void writeToPrintList(List input) throws IOException {
        String logName = "toprint" + ".txt";
        File path = new File(outDir);
        File logFile = new File(outDir + logName);

        if (!path.exists()) {
            path.mkdirs();
        }

        if (!logFile.exists()) {
            logFile.createNewFile();
        } else {
            try {
                InputStream inStream = new FileInputStream(logFile);
                InputStreamReader inputReader
                        = new InputStreamReader(inStream);
                BufferedReader bufferedReader = new BufferedReader(inputReader);
                String line = "";
                line = bufferedReader.readLine();
                inStream.close();
                if (StringUtils.isNotEmpty(line)) {
                    if (line.indexOf(DateUtil.getDate()) == -1) {
                        logFile.delete();
                        logFile.createNewFile();
                    }
                } else {
                    logFile.delete();
                    logFile.createNewFile();
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }

        // false opens the file in truncate mode, so it holds only this call's list, whatever the
        // first-line check above did.
        FileOutputStream outStream = new FileOutputStream(logFile, false);
        for (int i = 0; i < input.size(); i++) {
            outStream.write(((String) input.get(i)).getBytes());
        }
        outStream.close();
    }

    /**
     * Writes a new file under outDir/total/ named by the current date and time. A second call that
     * gets the same date and time overwrites that file, because the stream is opened without
     * append.
     */
    public static void writeTotalLog(List input) throws IOException {
        String dir = outDir + "total/";
        String logName = "" + DateUtil.getDate() + "-" + DateUtil.getTime() + ".txt";
        File path = new File(dir);
        File logFile = new File(dir + logName);

        if (!path.exists()) {
            path.mkdirs();
        }

        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        FileOutputStream outStream = new FileOutputStream(logFile, false);
        for (int i = 0; i < input.size(); i++) {
            outStream.write(((String) input.get(i)).getBytes());
        }
        outStream.close();
    }

    /**
     * Replaces the contents of toprint.txt under logDir with input. mkdir here does not create
     * missing parent directories.
     */
    public static void writeToPrintText(String input) throws IOException {
        String logName = "toprint" + ".txt";
        File path = new File(logDir);
        File logFile = new File(logDir + logName);

        if (!path.exists()) {
            path.mkdir();
        }

        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        FileOutputStream outStream = new FileOutputStream(logFile, false);
        outStream.write(input.getBytes());
        outStream.close();
    }
}
