package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DefaultGridSampler;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UpcAReader;
import com.google.zxing.qrcode.QRCodeReader;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.UnicodeUnescaper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The barcode and text library pieces on input made with zxing's own writers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static final String TEXT = "PAY-2024-0815 付款 8,88 €";

    /** Pixels of a matrix, black on white; shaded gives uneven greys so that a binarizer has work to do. */
    private static LuminanceSource source(BitMatrix m, boolean shaded) {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int g = m.get(x, y) ? (shaded ? 20 + (x * y) % 50 : 0) : (shaded ? 160 + (x + 2 * y) % 90 : 255);
                px[y * w + x] = 0xff000000 | g << 16 | g << 8 | g;
            }
        }
        return new RGBLuminanceSource(w, h, px);
    }

    private static BinaryBitmap image(BitMatrix m) {
        return new BinaryBitmap(new HybridBinarizer(source(m, false)));
    }

    @Test
    public void qrRenderDecodesBackThroughABitmap() throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix m = new QrEncoder().encode(TEXT, BarcodeFormat.QR_CODE, 260, 260, hints);
        assertEquals(260, m.getWidth());
        // as NewTransActivity turns the matrix into its RGB_565 bitmap
        int[] px = new int[260 * 260];
        for (int y = 0; y < 260; y++) {
            for (int x = 0; x < 260; x++) {
                px[y * 260 + x] = m.get(x, y) ? 0 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(px, 0, 260, 260, 260, Bitmap.Config.RGB_565);
        bitmap.getPixels(px, 0, 260, 0, 0, 260, 260);
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(260, 260, px)));
        assertEquals(TEXT, new QRCodeReader().decode(read).getText());
    }

    @Test
    public void aztecDecodesAndReportsItsCorners() throws Exception {
        Map<EncodeHintType, Object> enc = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix m = new AztecWriter().encode(TEXT, BarcodeFormat.AZTEC, 200, 200, enc);
        List<ResultPoint> corners = new ArrayList<>();
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) corners::add);
        Result result = new AztecReader().decode(image(m), hints);
        assertEquals(TEXT, result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertEquals(4, corners.size());
        assertArrayEquals(result.getResultPoints(), corners.toArray());
    }

    @Test
    public void dataMatrixDecodesPlainAndPure() throws Exception {
        String text = "ORDER 4711/0815 total 12.50";
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 150, 150);
        Result plain = new DataMatrixReader().decode(image(m));
        assertEquals(text, plain.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, plain.getBarcodeFormat());
        Result pure = new DataMatrixReader().decode(image(m), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals(text, pure.getText());
        assertEquals(0, pure.getResultPoints().length);
    }

    @Test
    public void upcADecodesWithoutTheLeadingZero() throws Exception {
        BitMatrix m = new UPCAWriter().encode("012345678905", BarcodeFormat.UPC_A, 300, 80);
        Result result = new UpcAReader().decode(image(m), null);
        assertEquals("012345678905", result.getText());
        assertEquals(BarcodeFormat.UPC_A, result.getBarcodeFormat());
    }

    @Test
    public void binarizerAndGridSamplerAgreeWithZxing() throws Exception {
        BitMatrix code = new DataMatrixWriter().encode("GRID 0123456789", BarcodeFormat.DATA_MATRIX, 150, 150);
        LuminanceSource lum = source(code, true);
        GlobalHistogramBinarizer real = new GlobalHistogramBinarizer(lum);
        HistogramBinarizer copy = new HistogramBinarizer(lum);
        BitMatrix black = copy.getBlackMatrix();
        assertEquals(real.getBlackMatrix(), black);
        for (int y : new int[] {0, 40, 75, 149}) {
            assertEquals(real.getBlackRow(y, null), copy.getBlackRow(y, null));
        }

        float[] quad = {0, 0, 24, 0, 24, 24, 0, 24, 12.5f, 10, 140, 4, 146, 139, 5, 131};
        BitMatrix sampled = GridSampler.getInstance().sampleGrid(black, 24, 24, quad[0], quad[1], quad[2], quad[3],
                quad[4], quad[5], quad[6], quad[7], quad[8], quad[9], quad[10], quad[11], quad[12], quad[13], quad[14], quad[15]);
        assertEquals(new DefaultGridSampler().sampleGrid(black, 24, 24, quad[0], quad[1], quad[2], quad[3],
                quad[4], quad[5], quad[6], quad[7], quad[8], quad[9], quad[10], quad[11], quad[12], quad[13], quad[14], quad[15]), sampled);
        // a quadrilateral reaching past the image is not a grid
        assertThrows(NotFoundException.class, () -> GridSampler.getInstance().sampleGrid(black, 24, 24, 0, 0, 24, 0, 24, 24, 0, 24,
                0, 0, 150, 0, 190, 190, 0, 150));
    }

    @Test
    public void translatorsEscapeAndUnescapeNonAsciiAndSurrogatePairs() {
        String text = "Zahlung 8,88 € \\ ok 😀\n";
        CharSequenceTranslator escape = new CompositeTranslator(
                new SubstitutionTranslator(new String[] {"\\", "\\\\"}, new String[] {"\n", "\\n"}),
                CodePointEscaper.create(32, 0x7e));
        String escaped = escape.translate(text);
        assertEquals("Zahlung 8,88 \\u20AC \\\\ ok \\uD83D\\uDE00\\n", escaped);
        CharSequenceTranslator unescape = new CompositeTranslator(
                new SubstitutionTranslator(new String[] {"\\\\", "\\"}, new String[] {"\\n", "\n"}), new UnicodeUnescaper());
        assertEquals(text, unescape.translate(escaped));
    }

    @Test
    public void progressBroadcasterReachesEveryListener() {
        List<String> heard = new ArrayList<>();
        ProgressBroadcaster broadcaster = new ProgressBroadcaster();
        broadcaster.addListener((total, chunk, size) -> heard.add("a" + total + "/" + chunk + "/" + size));
        broadcaster.addListener((total, chunk, size) -> heard.add("b" + total + "/" + chunk + "/" + size));
        broadcaster.onProgress(4096, 1024, 10000);
        assertEquals(List.of("a4096/1024/10000", "b4096/1024/10000"), heard);
    }

    @Test
    public void blankImageRaisesNotFound() {
        BitMatrix blank = new BitMatrix(100, 100);
        assertThrows(NotFoundException.class, () -> new AztecReader().decode(image(blank)));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(blank)));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(image(blank),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
    }
}
