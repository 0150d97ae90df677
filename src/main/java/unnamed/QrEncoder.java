/*
 * Encodes text as a QR Code and scales its module grid into a BitMatrix of at least the requested
 * size. encode checks its arguments and takes the error-correction level and quiet-zone width from
 * the hints, defaulting to L and 4. It then builds the symbol with the library Encoder and passes
 * it to renderMatrix, which picks a whole-number scale and centres the symbol.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrEncoder {

    public static BitMatrix renderMatrix(QRCode qrCode, int width, int height, int quietZone) {
        ByteMatrix input = qrCode.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int qrWidth = input.getWidth();
        int qrHeight = input.getHeight();
        // Example: a 21-module symbol with quiet zone 4 and a requested 200 by 200 keeps 200,
        // multiple = 200 / (21 + 8) = 6, and padding = (200 - 126) / 2 = 37 on each leading side.
        int outputWidth = Math.max(width, qrWidth + (quietZone * 2));
        int outputHeight = Math.max(height, qrHeight + (quietZone * 2));

        // The scale counts the quiet zone on both sides, so at least that margin stays white
        // around the symbol.
        int multiple = Math.min(outputWidth / (qrWidth + 2 * quietZone), outputHeight / (qrHeight +  2 * quietZone));

        int leftPadding = (outputWidth - (qrWidth * multiple)) / 2;
        int topPadding = (outputHeight - (qrHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        int inputY = 0;
        // Each module equal to 1 fills a multiple-by-multiple block. Pixels outside the scaled
        // symbol stay white and form the margin.
        for (int outputY = topPadding; inputY < qrHeight; outputY += multiple, inputY++) {
            int inputX = 0;
            for (int outputX = leftPadding; inputX < qrWidth; outputX += multiple, inputX++) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }


    public  BitMatrix encode(String contents,
                             BarcodeFormat format,
                             int width,
                             int height,
                             Map<EncodeHintType,?> hints) throws WriterException {
        // contents must not be null either, since isEmpty is called on it directly.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted and yields the smallest output: the symbol plus its quiet zone at one
        // pixel per module.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            // A hint value of the wrong type fails here with a ClassCastException.
            ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
            if (requestedECLevel != null) {
                errorCorrectionLevel = requestedECLevel;
            }
            Integer quietZoneInt = (Integer) hints.get(EncodeHintType.MARGIN);
            if (quietZoneInt != null) {
                quietZone = quietZoneInt;
            }
        }
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);

        return renderMatrix(code,width,height,quietZone);
    }
}
