/*
 * Unit checks for the small helpers: Logger's tag and message prefix, RemoteConfigClient reading
 * one file per key, LogWriter's daily log and print file, SerialOperator's handling of a truncated
 * frame, and the stack trace and rethrow utilities. Tests that change a static directory restore
 * it in finally, so later tests see the original path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android_serialport_api.SerialOperator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loggerTagsTheCallerAndPrefixesItsMethod() {
        Logger.info("bound");
        Logger.error("no paper");
        // The tag is the calling class's simple name, and each message is prefixed with the
        // calling method's name and ": ".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HelpersTest");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("loggerTagsTheCallerAndPrefixesItsMethod: bound", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("loggerTagsTheCallerAndPrefixesItsMethod: no paper", logs.get(1).msg);
    }

    @Test
    public void remoteConfigReadsEachKeyAndSkipsOneThatFails() throws Exception {
        // keyDir is static and shared, so it is saved here and restored in finally even when an
        // assertion fails.
        String saved = PathConfig.keyDir;
        PathConfig.keyDir = tmp.getRoot().getPath() + "/";
        try {
            File term = tmp.newFolder("term");
            Files.write(new File(term, "merchant").toPath(), "102100000000001\n".getBytes());
            // A directory with a key's name makes the read for that key fail, which is a different
            // case from a missing file.
            new File(term, "broken").mkdir();
            Map<String, String> values = new RemoteConfigClient()
                    .readValuesUnder("term", Arrays.asList("merchant", "broken", "absent"));
            assertEquals("102100000000001", values.get("merchant"));
            // The key whose read failed is left out entirely, the missing file maps to null, and
            // the trailing newline is gone from the stored value.
            assertFalse(values.containsKey("broken"));
            assertTrue(values.containsKey("absent"));
            assertNull(values.get("absent"));
        } finally {
            PathConfig.keyDir = saved;
        }
    }

    @Test
    public void logWriterWritesWherePathConfigPoints() throws Exception {
        String saved = LogWriter.logDir;
        LogWriter.logDir = tmp.getRoot().getPath() + "/";
        try {
            // The file is named after characters 6 and 7 of DateUtil.getDate(); a date starting
            // 20240229 writes Vpos-29.log, so the file written for the same day of an earlier
            // month is replaced.
            File log = new File(tmp.getRoot(), "Vpos-" + DateUtil.getDate().substring(6, 8) + ".log");
            Files.write(log.toPath(), "[20000101000000]last month\n".getBytes());
            LogWriter.writeVposLog("sign in", "00 01");
            LogWriter.writeVposLog("sale", "02");
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.startsWith("[" + DateUtil.getDate()));
            // Each entry is "[" + date + "]" + title + "\n" + content with nothing after the
            // content, so the next entry's "[" follows "00 01" directly.
            assertTrue(text, text.contains("]sign in\n00 01["));
            assertTrue(text, text.endsWith("]sale\n02"));
            assertFalse(text, text.contains("last month"));

            LogWriter.writeToPrintText("first receipt");
            LogWriter.writeToPrintText("receipt");
            // Each call replaces toprint.txt, so only the last receipt remains.
            assertEquals("receipt", new String(Files.readAllBytes(new File(tmp.getRoot(), "toprint.txt").toPath())));
        } finally {
            LogWriter.logDir = saved;
        }
    }

    /**
     * The timeout turns a read that waits forever on a short stream into a test failure instead of
     * a hung build.
     */
    @Test(timeout = 10000)
    public void aSerialReplyCutShortEndsTheRead() throws Exception {
        // Both inputs end before a whole frame is available, and each must end with EOFException.
        for (byte[] cut : new byte[][] {{2, 0}, {2, 0, 3, 0x31, 0x32}}) {
            try {
                SerialOperator.readMessage(new DataInputStream(new ByteArrayInputStream(cut)));
                fail("a cut frame must end in EOFException");
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void stackTracesAndUncheckedRethrow() {
        // An UnknownHostException in the cause chain makes stackTraceToString return an empty
        // string; other exceptions give the usual trace starting with "class: message".
        assertEquals("", CommonUtils.stackTraceToString(new IOException(new UnknownHostException("host"))));
        assertTrue(CommonUtils.stackTraceToString(new IOException("disk")).startsWith("java.io.IOException: disk"));
        assertTrue(Throwables.getStackTrace(new IllegalStateException("state")).contains("HelpersTest"));
        IOException checked = new IOException("io");
        try {
            // throwUnchecked rethrows the very same checked instance without wrapping it; fail's
            // AssertionError is an Error and so escapes the catch below.
            Throwables.throwUnchecked(checked);
            fail("throwUnchecked must throw");
        } catch (Exception e) {
            assertSame(checked, e);
        }
    }
}
