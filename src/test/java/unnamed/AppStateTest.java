package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** AppState (the log upload's FTP client) against Apache FtpServer on 127.0.0.1, the FTP log server's stand-in. */
public class AppStateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer server;
    private File home;
    private int port;

    @Before
    public void startFtpServer() throws Exception {
        home = folder.newFolder("ftp");
        new File(home, "trace").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopFtpServer() {
        server.stop();
    }

    @Test
    public void uploadsTheLogUnderItsRemoteNameInTrace() throws Exception {
        File log = folder.newFile("Vpos-05.log");
        byte[] text = "20261205 trade log\n".getBytes("UTF-8");
        Files.write(log.toPath(), text);
        AppState ftp = new AppState();
        assertTrue(ftp.connect("127.0.0.1", "FTP_USER", "FTP_PASSWORD", port));
        assertTrue(ftp.changeDirectory("trace/"));
        assertTrue(ftp.uploadFile(log.getPath(), "Vpos-123456-05.log"));
        assertTrue(ftp.disconnect());
        assertArrayEquals(text, Files.readAllBytes(new File(home, "trace/Vpos-123456-05.log").toPath()));
    }

    @Test
    public void refusedLoginFailsTheConnect() {
        AppState ftp = new AppState();
        assertFalse(ftp.connect("127.0.0.1", "FTP_USER", "WRONG", port));
        assertFalse(ftp.ftpClient.isConnected());
    }
}
