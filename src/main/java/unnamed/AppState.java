/*
 * Wraps one FTPClient kept for the object's life: connect opens and logs in, changeDirectory and
 * uploadFile act on that session, and disconnect ends it. connect and a failed disconnect drop the
 * socket through close, so the same client can connect again.
 */
package unnamed;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP 客户端（日志上传用，Other_Trans 在工作线程里调用）：连接并登录、切换目录、上传文件、退出。
 * 每一步失败都返回 false。
 */
public class AppState {

    public FTPClient ftpClient = new FTPClient();

    /** 连接并登录，成功后用二进制、被动模式传输 */
    public boolean connect(String host, String user, String password, int port) {
        try {
            ftpClient.connect(host, port);
            // isPositiveCompletion is true only for a 2xx greeting; a refused greeting or a
            // rejected login falls through to close and false.
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(user, password)) {
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        close();
        return false;
    }

    public boolean changeDirectory(String dir) {
        try {
            return ftpClient.changeWorkingDirectory(dir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 把本地文件 localPath 以 remoteName 存到当前目录 */
    public boolean uploadFile(String localPath, String remoteName) {
        // try-with-resources closes the local file whether storeFile returns or throws; a missing
        // local file throws FileNotFoundException, an IOException, so the result is false.
        try (InputStream in = new FileInputStream(localPath)) {
            return ftpClient.storeFile(remoteName, in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 退出登录并断开连接 */
    public boolean disconnect() {
        try {
            // The result is the logout reply; the socket is closed after it, and on any
            // IOException close still drops it.
            boolean loggedOut = ftpClient.logout();
            ftpClient.disconnect();
            return loggedOut;
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return false;
        }
    }

    /**
     * Skips disconnect when nothing is open, so connect can call it even after ftpClient.connect
     * threw.
     */
    private void close() {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
