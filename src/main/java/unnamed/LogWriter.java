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
    public static String logDir = PathConfig.logDir;
    public static String outDir = PathConfig.outDir;
    public static String keyDir = PathConfig.keyDir;

    static {
        String defaultDir = PathConfig.defaultDir;
    }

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

    public static String readPrivateKey() {
        //获取私钥文件完整路径
        String url = keyDir + "private_key.pem";
        //调用IO流读取数据
        StringBuffer sb = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(url);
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
        String logName = "BadTrans" + DateUtil.getDate() + ".txt";
        File path = new File(logDir);
        File logfile = new File(logDir + logName);

        if (!path.exists()) {
            String p = "Create the path:" + logDir;
            path.mkdir();
        }

        if (!logfile.exists()) {
            String p = "Create the Log:" + logName;
            logfile.createNewFile();
        } else {
            try {
                InputStream instream = new FileInputStream(logfile);
                InputStreamReader inputreader
                        = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                line = buffreader.readLine();
                instream.close();
                if (StringUtils.isNotEmpty(line)) {
                    if (line.indexOf(DateUtil.getDate()) == -1) {
                        logfile.delete();
                        logfile.createNewFile();
                    }
                } else {
                    logfile.delete();
                    logfile.createNewFile();
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                String temp = e.getMessage();
            }
        }

        FileOutputStream outStream = new FileOutputStream(logfile, true);
        outStream.write(input.getBytes());
        outStream.close();
    }

    public static void writeVposLog(String title, String input) {
        try {
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logfile = new File(logDir + logName);

            if (!path.exists()) {
                String p = "Create the path:" + logDir;
                path.mkdir();
            }

            if (!logfile.exists()) {
                String p = "Create the Log:" + logName;
                logfile.createNewFile();
            } else {
                try {
                    InputStream instream = new FileInputStream(logfile);
                    InputStreamReader inputreader
                            = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    line = buffreader.readLine();
                    instream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logfile.delete();
                            logfile.createNewFile();
                        }
                    } else {
                        logfile.delete();
                        logfile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    String temp = e.getMessage();
                }
            }

            FileOutputStream outStream = new FileOutputStream(logfile, true);
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + input + "").getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void writeVposHexLog(String title, byte[] input) {
        FileOutputStream outStream = null;

        try {
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logfile = new File(logDir + logName);

            if (!path.exists()) {
                String p = "Create the path:" + logDir;
                path.mkdir();
            }

            if (!logfile.exists()) {
                String p = "Create the Log:" + logName;
                logfile.createNewFile();
            } else {
                try {
                    InputStream instream = new FileInputStream(logfile);
                    InputStreamReader inputreader
                            = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    line = buffreader.readLine();
                    instream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logfile.delete();
                            logfile.createNewFile();
                        }
                    } else {
                        logfile.delete();
                        logfile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    String temp = e.getMessage();
                }
            }

            outStream = new FileOutputStream(logfile, true);
            String strTemp = "";
            for (int i = 0; i < input.length; i++) {
                strTemp += (ByteTransform.intToHexPadded(input[i], 2) + " ");
            }
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + strTemp + "").getBytes());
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

    public static void writeAppHexLog(String title, byte[] input) {
        if (!title.trim().contains("APP")) {
            return;
        }
        FileOutputStream outStream = null;

        try {
            String logName = "Vpos" + "-" + DateUtil.getDate().substring(6, 8) + ".log";
            File path = new File(logDir);
            File logfile = new File(logDir + logName);

            if (!path.exists()) {
                String p = "Create the path:" + logDir;
                path.mkdir();
            }

            if (!logfile.exists()) {
                String p = "Create the Log:" + logName;
                logfile.createNewFile();
            } else {
                try {
                    InputStream instream = new FileInputStream(logfile);
                    InputStreamReader inputreader
                            = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    line = buffreader.readLine();
                    instream.close();
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.indexOf(DateUtil.getDate()) == -1) {
                            logfile.delete();
                            logfile.createNewFile();
                        }
                    } else {
                        logfile.delete();
                        logfile.createNewFile();
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    String temp = e.getMessage();
                }
            }

            outStream = new FileOutputStream(logfile, true);
            String strTemp = "";
            // only the first 20 bytes are logged
            for (int i = 0; i < (input.length < 20 ? input.length : 20); i++) {
                strTemp += (ByteTransform.intToHexPadded(input[i], 2) + " ");
            }
            outStream.write(("[" + DateUtil.getDate() + DateUtil.getTime() + "]" + title + "\n" + strTemp + "").getBytes());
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

    public static void writeToPrintList(List input) throws IOException {
        String logName = "toprint" + ".txt";
        File path = new File(outDir);
        File logfile = new File(outDir + logName);

        if (!path.exists()) {
            String p = "Create the path:" + outDir;
            path.mkdirs();
        }

        if (!logfile.exists()) {
            String p = "Create the Log:" + logName;
            logfile.createNewFile();
        } else {
            try {
                InputStream instream = new FileInputStream(logfile);
                InputStreamReader inputreader
                        = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                line = buffreader.readLine();
                instream.close();
                if (StringUtils.isNotEmpty(line)) {
                    if (line.indexOf(DateUtil.getDate()) == -1) {
                        logfile.delete();
                        logfile.createNewFile();
                    }
                } else {
                    logfile.delete();
                    logfile.createNewFile();
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                String temp = e.getMessage();
            }
        }

        FileOutputStream outStream = new FileOutputStream(logfile, false);
        for (int i = 0; i < input.size(); i++) {
            outStream.write(((String) input.get(i)).getBytes());
        }
        outStream.close();
    }

    public static void writeTotalLog(List input) throws IOException {
        String dir = outDir + "total/";
        String logName = "" + DateUtil.getDate() + "-" + DateUtil.getTime() + ".txt";
        File path = new File(dir);
        File logfile = new File(dir + logName);

        if (!path.exists()) {
            String p = "Create the path:" + dir;
            path.mkdirs();
        }

        if (!logfile.exists()) {
            String p = "Create the Log:" + logName;
            logfile.createNewFile();
        }

        FileOutputStream outStream = new FileOutputStream(logfile, false);
        for (int i = 0; i < input.size(); i++) {
            outStream.write(((String) input.get(i)).getBytes());
        }
        outStream.close();
    }

    public static void writeToPrintText(String input) throws IOException {
        String logName = "toprint" + ".txt";
        File path = new File(logDir);
        File logfile = new File(logDir + logName);

        if (!path.exists()) {
            String p = "file not exists():" + logDir;
            path.mkdir();
        }

        if (!logfile.exists()) {
            String p = "Create the Log:" + logName;
            logfile.createNewFile();
        }

        FileOutputStream outStream = new FileOutputStream(logfile, false);
        outStream.write(input.getBytes());
        outStream.close();
    }
}
