package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // Builds the path from java.home, so the tools come from the JDK running the tests
        // whatever is on PATH.
        return System.getProperty("java.home") + "/bin/" + name;
    }

    private int startFrontend(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(jdkTool("java"), "stubs/tls-frontend/TlsFrontend.java"));
        cmd.addAll(Arrays.asList(args));
        // Errors from the front end go to the test's own output, while its standard output stays
        // piped for the port line.
        frontend = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the front end prints a line of the form "port N". If the process dies
        // first, readLine returns null and the substring call throws.
        String line = new BufferedReader(new InputStreamReader(frontend.getInputStream())).readLine();
        return Integer.parseInt(line.substring("port ".length()));
    }

    @After
    public void stopFrontend() {
        // The field holds the process started by the current test, and a test that never started
        // one leaves it null.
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
            // The CertificateException may be wrapped, for example inside an SSL handshake
            // exception. The loop stops at the first one it finds, or at null when the chain runs
            // out.
            while (t != null && !(t instanceof CertificateException)) {
                t = t.getCause();
            }
            assertTrue("no CertificateException in " + e, t != null);
        }
    }

    /** A second host, 127.0.0.2, that passes one connection on to the stand-in on 127.0.0.1. */
    private static int otherHostInFrontOf(int port) throws Exception {
        // Backlog 1 on a second loopback address; the relay serves a single connection and then
        // closes.
        ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            // The try-with-resources closes all three sockets once the reply direction ends. A
            // second thread copies the request direction, and any failure just ends the relay.
            try (ServerSocket s = other; Socket in = s.accept(); Socket out = new Socket("127.0.0.1", port)) {
                new Thread(() -> { try { in.getInputStream().transferTo(out.getOutputStream()); } catch (Exception e) { } }).start();
                out.getInputStream().transferTo(in.getOutputStream());
            } catch (Exception e) {
            }
        }).start();
        // The socket is already bound, so a client can connect before the relay thread reaches
        // accept.
        return other.getLocalPort();
    }

    @Test(timeout = 30000)
    public void theCertificateMustNameTheHostDialled() throws Exception {
        int port = startFrontend();
        byte[] frame = {0, 1, 0x60};
        // First proves the front end's own certificate passes at its own address and the frame is
        // echoed back. That way, the failure below can only come from the host name.
        assertArrayEquals(frame, new SslConnection().sendAndReceive("127.0.0.1", port, 10, frame,
                RuntimeEnvironment.getApplication().getAssets()));
        try {
            // The relay forwards bytes unchanged, so the very same certificate is presented, but
            // for host 127.0.0.2.
            new SslConnection().sendAndReceive("127.0.0.2", otherHostInFrontOf(port), 10, frame,
                    RuntimeEnvironment.getApplication().getAssets());
            fail("a certificate for 127.0.0.1 must not pass for 127.0.0.2");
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
        // {0} ends after one byte and {0, 9, 1, 2} after four. Both must end in EOFException; the
        // test timeout catches a read that blocks instead.
        for (byte[] cut : new byte[][] {{0}, {0, 9, 1, 2}}) {
            try {
                SslConnection.readFrame(new DataInputStream(new ByteArrayInputStream(cut)));
                fail("a cut frame must end in EOFException");
            } catch (EOFException expected) {
            }
        }
    }
}
