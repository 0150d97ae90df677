package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.device.Printer;
import com.vellerel.print.service.PrintService;
import com.vellerel.print.service.originService.Alignment;
import com.vellerel.print.service.originService.Factor;
import com.vellerel.print.service.originService.MonochromeBmp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The print service as a client binds and calls it, printing on the Landi printer stand-in's paper. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File paper;
    PrintService service;
    IPrintService printer;

    /** Records the replies, which must come on the main thread. */
    static class Replies implements IPrintCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void reportResult(boolean done, int code, String msg) {
            // Fails if a reply is delivered on the service's handler thread instead of the main
            // looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(code + (msg == null ? "" : " " + msg));
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    @Before
    public void bind() throws Exception {
        paper = new File(tmp.getRoot(), "paper.txt");
        System.setProperty("vpos.paper", paper.getPath());
        ShadowBuild.setManufacturer("VELLEREL");
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PrintService.class).create().get();
        // Robolectric does not run a real bind. Registering the binder makes bindService hand this
        // one out.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrintService.class),
                service.onBind(new Intent()));
        final IBinder[] bound = new IBinder[1];
        assertTrue(PrintServiceBinder.bindPrintService(app, new Intent("some.print.service"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // onServiceConnected is posted to the main looper; bound[0] stays null until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        printer = IPrintService.PrintServiceStub.asInterface(bound[0]);
    }

    @After
    public void unbind() {
        service.onDestroy();
        System.clearProperty("vpos.paper");
        System.clearProperty("vpos.printer.status");
    }

    /** Lets the service print what it was given and answer, and reads the paper. */
    String paper() throws Exception {
        // Order matters: the handler thread prints and posts the replies, and only then can the
        // main looper deliver them.
        shadowOf(service.handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The paper file appears only on the first print, so nothing printed reads as "".
        return paper.exists() ? new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void printsTextTableCodesBitmapCutAndABufferedCommit() throws Exception {
        Replies r = new Replies();
        // Centring on a 32-column line: "Hello" gets (32 - 5) / 2 = 13 spaces, and a 21-character
        // mark gets 5.
        printer.setAlignment(1, r);
        printer.printText("Hello\n", r);
        // Widths 10 + 6 make 16 columns. "Tea" is left-aligned and "2.50" right-aligned, giving 3
        // + 9 spaces + 4. The columns ignore the centring.
        printer.printColumnsText(new String[] {"Tea", "2.50"}, new int[] {10, 6}, new int[] {0, 2}, r);
        printer.printBarcode("123456", 8, 100, 2, 2, r);
        printer.printQRCode("pay:42", 4, 1, r);
        printer.printBitmap(Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888), r);
        printer.cutPaper(r);
        String printed = "             Hello\n"
                + "Tea         2.50\n"
                + "     [BARCODE 123456 2x96]\n"
                + "             123456\n"
                + "     [QR pay:42 M 240x240]\n"
                + "         [IMAGE 64x16]\n"
                + "\n\n\n"
                + "             [CUT]\n";
        assertEquals(printed, paper());
        // One "0" reply for each of the seven calls.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0"), r.got);

        Replies held = new Replies();
        Replies commit = new Replies();
        printer.enterPrinterBuffer(true);
        printer.printText("Total 2.50\n", held);
        printer.lineWrap(1, held);
        // In buffer mode nothing reaches the paper until the commit.
        assertEquals(printed, paper());
        printer.commitPrinterBufferWithCallback(commit);
        // The centring set earlier still applies: "Total 2.50" gets (32 - 10) / 2 = 11 spaces.
        // lineWrap(1) adds the extra "\n".
        assertEquals(printed + "           Total 2.50\n\n", paper());
        assertEquals(Arrays.asList("0"), commit.got);
        // Only the commit answers; callbacks given to buffered calls are never called.
        assertEquals(0, held.got.size());
    }

    @Test
    public void printerErrorStatusComesBackThroughTheCallback() throws Exception {
        System.setProperty("vpos.printer.status", "2");
        Replies r = new Replies();
        printer.getPrinterStatus(r);
        printer.printText("lost\n", r);
        assertEquals("", paper());
        // Both the status query and the print answer code 2, and nothing is printed.
        assertEquals(Arrays.asList("2 打印机缺纸", "2 打印机缺纸"), r.got);
    }

    @Test
    public void commitNeedsBufferModeAndStopsAtTheFirstBadCommand() throws Exception {
        Replies r = new Replies();
        // A commit outside buffer mode answers 1004. Null callbacks are accepted for buffered
        // calls.
        printer.commitPrinterBufferWithCallback(r);
        printer.enterPrinterBuffer(true);
        printer.printText("kept\n", null);
        // Empty QR data fails at commit time with 1001. "never" after it is not printed, but
        // "kept" before it is.
        printer.printQRCode("", 4, 1, null);
        printer.printText("never\n", null);
        printer.commitPrinterBufferWithCallback(r);
        assertEquals("kept\n", paper());
        assertEquals(Arrays.asList("1004 未进入缓冲模式", "1001 printQRCode data参数错误"), r.got);
    }

    @Test
    public void textSizesMixOnOneLine() throws Exception {
        // Text without a newline stays on the line, even at a larger size.
        printer.printTextWithFont("BIG", null, 40, null);
        printer.printText("small text here\n", null);
        assertEquals("BIGsmall text here\n", paper());
    }

    @Test
    public void layoutKeepsALastLineWithoutNewline() {
        Printer.Format format = new Printer.Format();
        List<List<TextModel>> lines = PrinterTextLayout.splitLinesToWidth(Arrays.asList(
                new TextModel(format, Printer.Alignment.LEFT, "first\n"), new TextModel(format, Printer.Alignment.LEFT, "last")), 384);
        assertEquals(2, lines.size());
        assertEquals("last", lines.get(1).get(0).getText());
    }

    @Test
    public void originPrinterPassesCommandsThrough() throws Exception {
        PrintOrignService origin = printer.getPrinter();
        Alignment right = new Alignment();
        right.alignment = Alignment.AlignmentValue.RIGHT;
        origin.printAlignedText(right, "Right\n");
        Factor factor = new Factor();
        factor.factor = Factor.FactorValue.BMP2X2;
        Parcel p = Parcel.obtain();
        // The values are written in the order the CREATOR reads them. The 7 and the closing 2 show
        // up in the printed mark.
        p.writeInt(7);
        p.writeByteArray(null);
        p.writeParcelable(factor, 0);
        p.writeByteArray(new byte[] {1, 2});
        p.writeString(null);
        p.writeInt(2);
        p.setDataPosition(0);
        origin.printMonochromeBmp(MonochromeBmp.CREATOR.createFromParcel(p));
        origin.cutPaper();
        assertEquals(0, origin.getStatus());
        // Right alignment puts 27 spaces before the 5-character "Right" on the 32-column line.
        assertEquals("                           Right\n[BMP 7 BMP2X2 mask 2]\n             [CUT]\n", paper());
    }
}
