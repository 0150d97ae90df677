package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The BMP encoders, the kivvi printer modes and the USB printer driver. */
@RunWith(RobolectricTestRunner.class)
public class PrintDevicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        // System properties are process-wide. A leftover "vpos.printer.status" would make every
        // later print in the same JVM fail.
        System.clearProperty("vpos.paper");
        System.clearProperty("vpos.printer.status");
    }

    @Test
    public void bmpEncodersGiveTheSamePicture() throws Exception {
        // 20 pixels wide, so each row is padded; a diagonal and a bar of dark pixels on white
        Bitmap picture = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 20; x++) {
                // The diagonal hits x = 0, 7 and 14 on rows 0 to 2, and the bar fills x = 13..19
                // of row 2. At 1 bit per pixel, 20 pixels take 3 bytes, so each BMP row is padded
                // to 4.
                picture.setPixel(x, y, x == y * 7 || (y == 2 && x > 12) ? Color.BLACK : Color.WHITE);
            }
        }
        byte[][] encoded = {BmpEncoder.encodeMonochromeBmp(picture).toByteArray(),
                MonoBmpEncoder.encodeMonoBmp(picture).toByteArray()};
        for (byte[] bmp : encoded) {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bmp));
            assertEquals(20, decoded.getWidth());
            assertEquals(3, decoded.getHeight());
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 20; x++) {
                    // Only black is compared, with alpha masked off, so the check holds whichever
                    // palette order either encoder writes.
                    assertEquals(x + "," + y, picture.getPixel(x, y) == Color.BLACK, (decoded.getRGB(x, y) & 0xffffff) == 0);
                }
            }
        }
    }

    @Test
    public void kivviPrinterPrintsTheDataAndCuts() throws Exception {
        File paper = new File(tmp.getRoot(), "paper.txt");
        System.setProperty("vpos.paper", paper.getPath());
        // The text goes in as GBK and the paper is read back as UTF-8. The input has no trailing
        // newline, and the printed text gains one before the cut mark.
        new PrinterHelper().printData("商户 Shop\n金额 1.00".getBytes("GBK"));
        assertEquals("商户 Shop\n金额 1.00\n[CUT]\n", new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8));

        // Status "2" makes printData throw the open-failure message rather than print.
        System.setProperty("vpos.printer.status", "2");
        try {
            new PrinterHelper().printData("lost".getBytes("GBK"));
            fail();
        } catch (Exception e) {
            assertEquals("打印机打开失败", e.getMessage());
        }
    }

    /** A USB printer-class device whose bulk endpoints come in the given order. */
    static UsbDevice usbPrinter(boolean outFirst) {
        // Bit 0x80 of the address marks 0x81 as IN and 0x01 as OUT. Both are bulk endpoints with
        // 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Either order is built, so the driver is tested on picking the OUT endpoint by direction,
        // not by position.
        usbInterface.setEndpoints(outFirst ? new UsbEndpoint[] {out, in} : new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1137, 85, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbPrinterDriverFindsThePrinterAndWrites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // true grants permission up front.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter(false), true);

        UsbPrinterDriver driver = new UsbPrinterDriver(context);
        assertEquals(CardInfo.SUCCESS, driver.findDevice(true));
        assertEquals(0, driver.printText("receipt\n".getBytes()));
        // 8 is the length of "receipt\n".
        byte[] sent = new byte[8];
        shadowOf(driver.connection).readOutgoingData(sent);
        assertEquals("receipt\n", new String(sent));
        driver.releaseUsb();
    }

    @Test
    public void usbPrinterDriverWaitsForPermissionThenWritesAllToTheOutEndpoint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbPrinter(true);
        // Without permission findDevice must fail and leave no connection open.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        UsbPrinterDriver driver = new UsbPrinterDriver(context);
        assertEquals(CardInfo.FAILURE, driver.findDevice(true));
        assertNull(driver.connection);

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        assertEquals(CardInfo.SUCCESS, driver.findDevice(true));
        assertEquals(UsbConstants.USB_DIR_OUT, driver.endpoint.getDirection());
        // The printer starts taking the receipt after a second and a half.
        final DataInputStream paper = new DataInputStream(shadowOf(driver.connection).getOutgoingDataStream());
        // 3000 bytes span many 64-byte packets, and the reader only starts 1.5 s in. printText
        // must still deliver every byte.
        final byte[] sent = new byte[3000];
        Thread printer = new Thread(() -> {
            try {
                Thread.sleep(1500);
                paper.readFully(sent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        printer.start();
        byte[] receipt = new byte[sent.length];
        Arrays.fill(receipt, (byte) 'r');
        assertEquals(0, driver.printText(receipt));
        // Join before comparing, or sent may be only partly filled. An exception in the reader
        // thread is not rethrown here; it shows up as a mismatch.
        printer.join();
        assertArrayEquals(receipt, sent);
        driver.releaseUsb();
    }
}
