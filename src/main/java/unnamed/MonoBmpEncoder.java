/*
 * Converts an Android Bitmap into a 1-bit-per-pixel BMP held in memory. Otsu's method picks a
 * luminance threshold from the image's histogram. Each pixel at or below that threshold becomes a
 * 1 bit, which the palette maps to black; brighter pixels become white. Fixed-width fields are
 * written little-endian by the write helpers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MonoBmpEncoder {
    public static ByteArrayOutputStream encodeMonoBmp(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException();
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int widthRem = width % 32;
            // Rows are padded to a multiple of 32 pixels so each row fills whole 4-byte words. For
            // example, width 100 pads to 128 pixels, or 16 bytes per row, and height 50 then gives
            // 800 data bytes.
            int paddedWidth = widthRem > 0 ? width + (32 - widthRem) : width;
            int dataLength = paddedWidth * height / 8;

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                writeUInt16(output, 19778);
                // The offset 62 is the 14-byte file header plus the 40-byte info header plus two
                // 4-byte palette entries, so pixel data starts right after the palette.
                writeUInt32(output, 62 + dataLength);
                writeUInt16(output, 0);
                writeUInt16(output, 0);
                writeUInt32(output, 62L);
                writeUInt32(output, 40L);
                writeInt32(output, (long) width);
                writeInt32(output, (long) height);
                writeUInt16(output, 1);
                writeUInt16(output, 1);
                writeUInt32(output, 0L);
                writeUInt32(output, (long) dataLength);
                writeInt32(output, 0L);
                writeInt32(output, 0L);
                writeUInt32(output, 0L);
                writeUInt32(output, 2L);
                // Palette entry 0 is white (255, 255, 255) and entry 1 is black. A 1 bit from
                // pixelBit therefore draws black.
                writeByte(output, 255);
                writeByte(output, 255);
                writeByte(output, 255);
                writeByte(output, 0);
                writeByte(output, 0);
                writeByte(output, 0);
                writeByte(output, 0);
                writeByte(output, 0);
                int threshold = otsuThreshold(bitmap);
                byte[] dataBuffer = new byte[dataLength];

                for (int y = 0; y < height; ++y) {
                    // Eight pixels pack into one byte, with the leftmost in the high bit. BMP
                    // stores rows bottom-up, so image row y goes to stored row height - y - 1.
                    for (int x = 0; x < width; x += 8) {
                        int b0 = pixelBit(bitmap, x, y, threshold);
                        int b1 = pixelBit(bitmap, x + 1, y, threshold);
                        int b2 = pixelBit(bitmap, x + 2, y, threshold);
                        int b3 = pixelBit(bitmap, x + 3, y, threshold);
                        int b4 = pixelBit(bitmap, x + 4, y, threshold);
                        int b5 = pixelBit(bitmap, x + 5, y, threshold);
                        int b6 = pixelBit(bitmap, x + 6, y, threshold);
                        int b7 = pixelBit(bitmap, x + 7, y, threshold);
                        dataBuffer[(height - y - 1) * (paddedWidth / 8) + x / 8] = (byte) (b7
                                | b6 << 1 | b5 << 2 | b4 << 3 | b3 << 4 | b2 << 5 | b1 << 6 | b0 << 7);
                    }
                }

                output.write(dataBuffer);
                output.flush();
                return output;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Coordinates past the bitmap's width or height return 1, so the padding bits in each row come
     * out black. The 0.3/0.59/0.11 weighting matches the one used to build the histogram in
     * otsuThreshold.
     */
    public static int pixelBit(Bitmap bitmap, int x, int y, int threshold) {
        int bit = 1;

        if ((x < bitmap.getWidth()) && (y < bitmap.getHeight())) {
            int pixel = bitmap.getPixel(x, y);
            if ((int) ((0.3 * Color.red(pixel) + 0.59 * Color.green(pixel) + 0.11 * Color.blue(pixel)))
                    > threshold) {
                bit = 0;
            }
        }
        return bit;
    }

    public static int otsuThreshold(Bitmap bitmap) {
        double[] histogram = new double[256];

        for (int level = 0; level != 256; ++level) {
            histogram[level] = 0.0D;
        }

        // The weights add up to 1, so each luminance stays within 0-255 and always lands inside
        // the histogram.
        for (int y = 0; y < bitmap.getHeight(); ++y) {
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                histogram[(int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11)] += 1.0D;
            }
        }

        double weightedSum = 0.0D;
        double totalPixels = 0.0D;

        for (int level = 0; level <= 255; ++level) {
            weightedSum += (double) level * histogram[level];
            totalPixels += histogram[level];
        }

        double maxVariance = -1.0D;
        int threshold = 1;
        double weightedBelow = 0.0D;
        double countBelow = 0.0D;

        // For each split t, the between-class variance is countBelow * countAbove * (difference of
        // the two class means) squared, and the t that maximises it wins. Splits with an empty
        // class are skipped. If every split is skipped, as in a one-colour image, the threshold
        // stays at 1.
        for (int t = 0; t < 255; ++t) {
            countBelow += histogram[t];
            if (countBelow != 0.0D) {
                double countAbove = totalPixels - countBelow;
                if (countAbove != 0.0D) {
                    weightedBelow += (double) t * histogram[t];
                    double meanDiff = weightedBelow / countBelow - (weightedSum - weightedBelow) / countAbove;
                    double variance = countBelow * countAbove * meanDiff * meanDiff;
                    if (variance > maxVariance) {
                        maxVariance = variance;
                        threshold = t;
                    }
                }
            }
        }

        return threshold;
    }

    public static void writeByte(OutputStream output, int value)
            throws IOException {
        output.write(new byte[]{(byte) (value & 0xFF)});
    }

    /**
     * Writes the low four bytes of value, least significant first; writeInt32 produces the same
     * bytes.
     */
    public static void writeUInt32(OutputStream output, long value)
            throws IOException {
        output.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    public static void writeInt32(OutputStream output, long value)
            throws IOException {
        output.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    public static void writeUInt16(OutputStream output, int value)
            throws IOException {
        output.write(new byte[]{(byte) value, (byte) (value >> 8)});
    }
}
