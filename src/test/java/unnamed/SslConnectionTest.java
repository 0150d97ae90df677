package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Talks to the front-end stand-in (stubs/tls-frontend), run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class SslConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process frontend;

    private static String jdkTool(String name) {
        return System.getProperty("java.home") + "/bin/" + name;
    }

    private int startFrontend(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(jdkTool("java"), "stubs/tls-frontend/TlsFrontend.java"));
        cmd.addAll(Arrays.asList(args));
        frontend = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(frontend.getInputStream())).readLine();
        return Integer.parseInt(line.substring("port ".length()));
    }

    @After
    public void stopFrontend() {
        if (frontend != null) {
            frontend.destroy();
        }
    }

    @Test
    public void aServerThatTheRootDidNotSignIsRefused() throws Exception {
        File store = new File(tmp.getRoot(), "self.p12");
        Process keytool = new ProcessBuilder(jdkTool("keytool"), "-genkeypair", "-keyalg", "EC", "-alias", "self",
                "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "selfsigned").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        int port = startFrontend("0", store.getPath(), "selfsigned");
        try {
            new SslConnection().sendAndReceive("127.0.0.1", port, 10, new byte[] {0, 1, 0x60},
                    RuntimeEnvironment.getApplication().getAssets());
            fail("the handshake must fail");
        } catch (Exception e) {
            Throwable t = e;
            while (t != null && !(t instanceof CertificateException)) {
                t = t.getCause();
            }
            assertTrue("no CertificateException in " + e, t != null);
        }
    }

    @Test(timeout = 10000)
    public void aReplyCutShortEndsTheRead() throws Exception {
        for (byte[] cut : new byte[][] {{0}, {0, 9, 1, 2}}) {
            try {
                SslConnection.readFrame(new DataInputStream(new ByteArrayInputStream(cut)));
                fail("a cut frame must end in EOFException");
            } catch (EOFException expected) {
            }
        }
    }
}
