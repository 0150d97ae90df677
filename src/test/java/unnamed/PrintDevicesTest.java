package unnamed;

import static org.junit.Assert.assertEquals;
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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The BMP encoders, the kivvi printer modes and the USB printer driver. */
@RunWith(RobolectricTestRunner.class)
public class PrintDevicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("vpos.paper");
        System.clearProperty("vpos.printer.status");
    }

    @Test
    public void bmpEncodersGiveTheSamePicture() throws Exception {
        // 20 pixels wide, so each row is padded; a diagonal and a bar of dark pixels on white
        Bitmap picture = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 20; x++) {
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
                    assertEquals(x + "," + y, picture.getPixel(x, y) == Color.BLACK, (decoded.getRGB(x, y) & 0xffffff) == 0);
                }
            }
        }
    }

    @Test
    public void kivviPrinterPrintsTheDataAndCuts() throws Exception {
        File paper = new File(tmp.getRoot(), "paper.txt");
        System.setProperty("vpos.paper", paper.getPath());
        new PrinterHelper().printData("商户 Shop\n金额 1.00".getBytes("GBK"));
        assertEquals("商户 Shop\n金额 1.00\n[CUT]\n", new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8));

        System.setProperty("vpos.printer.status", "2");
        try {
            new PrinterHelper().printData("lost".getBytes("GBK"));
            fail();
        } catch (Exception e) {
            assertEquals("打印机打开失败", e.getMessage());
        }
    }

    @Test
    public void usbPrinterDriverFindsThePrinterAndWrites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1137, 85, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);

        UsbPrinterDriver driver = new UsbPrinterDriver(context);
        assertEquals(CardInfo.SUCCESS, driver.findDevice(true));
        assertEquals(0, driver.printText("receipt\n".getBytes()));
        byte[] sent = new byte[8];
        shadowOf(driver.connection).readOutgoingData(sent);
        assertEquals("receipt\n", new String(sent));
        driver.releaseUsb();
    }
}
