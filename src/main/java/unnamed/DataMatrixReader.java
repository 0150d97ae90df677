/*
 * Decodes a Data Matrix symbol from a binarized image into a Result holding text, raw bytes and
 * points. With the PURE_BARCODE hint, the image is sampled directly on a grid spanning its
 * outermost black pixels, using extractPureBits and moduleSize. Otherwise a Detector locates and
 * samples the symbol first. Both paths hand a bit grid to the shared decoder. Byte segments and
 * the error-correction level are then added as metadata when the decoder supplies them.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

    public final Decoder decoder = new Decoder();
    /**
     * Shared empty array used as the result points on the pure-barcode path, where no corners are
     * located.
     */
    public static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    public DataMatrixReader() {
    }


    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the PURE_BARCODE key counts; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = decoder.decode(bits);
            points = NO_POINTS;
        } else {
            // The detector's corner points become the result's points.
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }

        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        // Metadata is added only when the decoder supplied it, so an absent value leaves no key.
        if (byteSegments != null) result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        return result;
    }

    /**
     * The reader keeps no per-scan state of its own, so reset does nothing.
     */
    @Override
    public void reset() {

    }

    /**
     * The outermost black pixels fix the grid bounds, moduleSize fixes the step, and each module
     * is read once near its centre. Any throwable from the body leaves through sneakyThrow as it
     * is.
     */
    public static BitMatrix extractPureBits(BitMatrix image) {
        try {
            int[] leftTopBlack = image.getTopLeftOnBit();
            int[] rightBottomBlack = image.getBottomRightOnBit();

            if (leftTopBlack == null || rightBottomBlack == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            int moduleSize = moduleSize(leftTopBlack, image);

            int top = leftTopBlack[1];
            int bottom = rightBottomBlack[1];
            int left = leftTopBlack[0];
            int right = rightBottomBlack[0];

            // Example: black pixels from (10,10) to (49,49) with a module size of 4 give
            // (49-10+1)/4 = 10 modules each way. Integer division drops any partial module.
            int matrixWidth = (right - left + 1) / moduleSize;
            int matrixHeight = (bottom - top + 1) / moduleSize;
            // A region narrower than one module yields zero and is rejected.
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }

            // Moving in by half a module makes samples land mid-module. With a module size of 4
            // and left at 10, x is read at 12, 16, ..., 48.
            int nudge = moduleSize / 2;
            top += nudge;
            left += nudge;

            BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
            for (int y = 0; y < matrixHeight; y++) {
                int sampleY = top + y * moduleSize;
                for (int x = 0; x < matrixWidth; x++) {
                    if (image.get(left + x * moduleSize, sampleY)) {
                        bits.set(x, y);
                    }
                }
            }
            return bits;
        } catch (Throwable thrown) {
            // The checked NotFoundException is rethrown unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The module size is the length of the black run going right from the top-left black pixel
     * along its own row.
     */
    public static int moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {

        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.get(x, y)) {
            x++;
        }
        // A run that reaches the right edge has no end, so no size can be measured.
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }

        int moduleSize = x - leftTopBlack[0];
        // Zero means the starting pixel itself was not black.
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call and the cast is erased at run time, so
        // the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
