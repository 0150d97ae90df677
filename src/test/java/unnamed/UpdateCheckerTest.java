/*
 * Drives UpdateChecker against an update server started once per class as a separate process. The
 * server is given a temporary folder, which the tests fill with version.xml and the package, and a
 * PKCS12 keystore path; it prints its port first. startStandIn builds a socket factory that trusts
 * only the certificate in that keystore. setUp installs that factory as the HTTPS default, writes
 * option.properties pointing at the server, and creates an Activity. waitFor polls while draining
 * the main looper, so results posted back to the main thread get delivered. The three tests cover
 * a newer version (prompt, download, installer), the same version (toast), and an unreachable
 * server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** UpdateChecker against the update-server stand-in (stubs/update-server), run as its own process. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateCheckerTest {

    private static Process server;
    private static File folder;
    private static int port;
    private static SSLSocketFactory trusting;
    /**
     * Captured when the class loads, so stopStandIn can put back the default the other tests
     * expect.
     */
    private static SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Activity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        folder = Files.createTempDirectory("update").toFile();
        // The keystore sits beside the folder, not inside it.
        File keystore = new File(folder.getParentFile(), folder.getName() + ".p12");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/update-server/UpdateServer.java", "0", folder.getPath(), keystore.getPath()).start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            // The password and the alias "update" must match what the server process writes.
            keys.load(in, "changeit".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store; a certificate cannot be added before that.
        trust.load(null, null);
        trust.setCertificateEntry("update", keys.getCertificate("update"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing no key managers means the client presents no certificate and trusts only the
        // server's.
        tls.init(null, tmf.getTrustManagers(), null);
        trusting = tls.getSocketFactory();
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }

    @After
    public void laxStrictMode() {
        // checkUpdate() sets a process-wide VM policy; it must not outlive the test
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Before
    public void setUp() throws Exception {
        // the device trusts the stand-in's certificate; settings point at it
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File def = Files.createTempDirectory("def").toFile();
        // A fresh folder per test keeps the port written by serverDownEndsTheProgressDialog from
        // leaking into other tests. The trailing slash serves code that appends file names
        // directly to keyDir.
        PathConfig.keyDir = def.getPath() + "/";
        options(port);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void options(int updatePort) throws Exception {
        Files.write(new File(PathConfig.keyDir, "option.properties").toPath(),
                ("updateip=127.0.0.1\nupdateport=" + updatePort + "\n").getBytes());
    }

    private static void versionDocument(int code, String apkname) throws Exception {
        // In the tests below, version code 2 leads to the update prompt and 1 to the up-to-date
        // toast. The URL points back at the same server.
        Files.write(new File(folder, "version.xml").toPath(), ("<update><versioncode>" + code
                + "</versioncode><supportversioncode>1</supportversioncode><versionname>2.0.0</versionname>"
                + "<url>https://127.0.0.1:" + port + "/vposzmc.apk</url><apkname>" + apkname + "</apkname></update>")
                .getBytes("UTF-8"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds. Each round runs the main looper's pending
        // tasks, and the final assert fails if the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newerVersionPromptsDownloadsAndStartsTheInstaller() throws Exception {
        byte[] apk = new byte[5000];
        // The fixed seed gives the same 5000 bytes every run; they are compared with the
        // downloaded file below.
        new Random(6).nextBytes(apk);
        Files.write(new File(folder, "vposzmc.apk").toPath(), apk);
        // a name with a folder part: the package is kept in the app's own download folder all the same
        versionDocument(2, "release/vposzmc.apk");

        final UpdateChecker checker = new UpdateChecker(activity);
        checker.checkForUpdate();
        // The progress dialog is already showing when checkForUpdate returns, before any network
        // reply has arrived.
        assertTrue(checker.progressDialog.isShowing());
        // Done once some dialog newer than the progress dialog has become the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != checker.progressDialog);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("最新版本：2.0.0"));
        assertFalse(checker.progressDialog.isShowing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the file-name part of apkname is kept, under the download folder in the app's
        // external files directory.
        assertEquals(new File(activity.getExternalFilesDir(null), "download/vposzmc.apk"), new File(install.getData().getPath()));
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("安装成功!", shadowOf(activity).getResultIntent().getStringExtra("out"));
    }

    @Test
    public void sameVersionSaysItIsUpToDate() throws Exception {
        versionDocument(1, "vposzmc.apk");
        UpdateChecker checker = new UpdateChecker(activity);
        checker.checkForUpdate();
        waitFor(() -> !checker.progressDialog.isShowing());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // The progress dialog is still the latest, so no prompt was shown.
        assertEquals(checker.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
        // the check's VM policy only logs: a closable leaked anywhere later does not kill the app
        int death = ReflectionHelpers.getStaticField(StrictMode.class, "PENALTY_DEATH");
        assertEquals(0, (int) ReflectionHelpers.getField(StrictMode.getVmPolicy(), "mask") & death);
    }

    @Test
    public void serverDownEndsTheProgressDialog() throws Exception {
        int closed;
        // The port was free a moment ago and is closed again, so the connection is refused unless
        // something else takes it meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        options(closed);
        UpdateChecker checker = new UpdateChecker(activity);
        checker.checkForUpdate();
        waitFor(() -> !checker.progressDialog.isShowing());
        // A failed check ends the progress dialog but leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
