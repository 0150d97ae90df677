/*
 * Converts an Android Bitmap into an in-memory 1-bit BMP file. A global Otsu threshold is computed
 * from the image's gray histogram, each pixel is then classed as black or white against it, and
 * the bits are packed eight per byte behind a fixed 62-byte header. encodeMonochromeBmp drives the
 * whole process. computeOtsuThreshold must run before the pixel loop because getBinaryPixel needs
 * its result, and the little-endian write helpers emit the header fields in BMP order.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BmpEncoder {
    public BmpEncoder() {
    }

    /**
     * Throws IllegalArgumentException for a null bitmap and returns null if a write throws
     * IOException. Otherwise the returned stream holds a complete file of dataSize + 62 bytes.
     */
    public static ByteArrayOutputStream encodeMonochromeBmp(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException();
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rowSize = width;
            // BMP rows must be padded to a multiple of 4 bytes, so the row width in bits is
            // rounded up to a multiple of 32. For width 100 this gives 128 bits, or 16 bytes per
            // row.
            if (width % 32 > 0) {
                rowSize = width + 32 - width % 32;
            }

            // rowSize is in bits and is a multiple of 32, so dividing by 8 is exact. Width 100 and
            // height 10 give 16 * 10 = 160 bytes.
            int dataSize = rowSize * height / 8;

            try {
                ByteArrayOutputStream bmp = new ByteArrayOutputStream();
                // 19778 is 0x4D42, which written little-endian is the "BM" signature. The next
                // fields are the total file size, two reserved zeros and the pixel-data offset.
                writeUInt16(bmp, 19778);
                writeUInt32(bmp, (long) (dataSize + 62));
                writeUInt16(bmp, 0);
                writeUInt16(bmp, 0);
                // 62 = 14-byte file header + 40-byte info header + two 4-byte palette entries.
                writeUInt32(bmp, 62L);
                writeUInt32(bmp, 40L);
                writeInt32(bmp, (long) width);
                // A positive height marks a bottom-up bitmap, which is why the pixel loop writes
                // row y at position height - y - 1.
                writeInt32(bmp, (long) height);
                // One plane and 1 bit per pixel, followed by no compression, the image size, zero
                // resolution and a palette of two colors.
                writeUInt16(bmp, 1);
                writeUInt16(bmp, 1);
                writeUInt32(bmp, 0L);
                writeUInt32(bmp, (long) dataSize);
                writeInt32(bmp, 0L);
                writeInt32(bmp, 0L);
                writeUInt32(bmp, 0L);
                writeUInt32(bmp, 2L);
                // Palette entry 0 is white and entry 1 is black (each as blue, green, red,
                // reserved), so a bit of 1 from getBinaryPixel draws black.
                writeByte(bmp, 255);
                writeByte(bmp, 255);
                writeByte(bmp, 255);
                writeByte(bmp, 0);
                writeByte(bmp, 0);
                writeByte(bmp, 0);
                writeByte(bmp, 0);
                writeByte(bmp, 0);
                int threshold = computeOtsuThreshold(bitmap);
                byte[] pixels = new byte[dataSize];

                // rows are stored bottom-up, 8 pixels per byte
                for (int y = 0; y < height; ++y) {
                    // Each pass packs 8 horizontal pixels, with the leftmost in the highest bit.
                    // The assignment x = nextX++ on the last one leaves x at the eighth pixel, and
                    // the loop's ++x then moves to the next group, so x starts at 0, 8, 16 and so
                    // on.
                    for (int x = 0; x < width; ++x) {
                        int nextX = x + 1;
                        int bits = getBinaryPixel(bitmap, x, y, threshold) << 7;
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 6);
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 5);
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 4);
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 3);
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 2);
                        bits |= (getBinaryPixel(bitmap, nextX++, y, threshold) << 1);
                        bits |= getBinaryPixel(bitmap, x = nextX++, y, threshold);
                        // x now points at the group's last pixel. Groups begin at multiples of 8,
                        // so x / 8 is still that group's byte index in the row. Padding bytes that
                        // no group reaches stay zero.
                        pixels[(height - y - 1) * (rowSize / 8) + x / 8] = (byte) bits;
                    }
                }
                bmp.write(pixels);
                bmp.flush();
                return bmp;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the palette index for one pixel: 0 (white) when its weighted gray value exceeds the
     * threshold, 1 (black) otherwise. Coordinates at or past the right or bottom edge, which the
     * 8-pixel groups reach when width is not a multiple of 8, also return 1. Only upper bounds are
     * checked, since the callers pass non-negative coordinates.
     */
    public static int getBinaryPixel(Bitmap bitmap, int x, int y, int threshold) {
        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int iGray = 0;
            int pColor = bitmap.getPixel(x, y);
            int red = Color.red(pColor);
            int green = Color.green(pColor);
            int blue = Color.blue(pColor);
            // The weights 0.3, 0.59 and 0.11 sum to 1, so gray stays within 0..255.
            // computeOtsuThreshold uses the same formula, so both sides compare on one scale.
            iGray = (int) ((double) red * 0.3D + (double) green * 0.59D + (double) blue * 0.11D);
            return iGray > threshold ? 0 : 1;
        } else {
            return 1;
        }
    }

    /**
     * Otsu's method: picks the gray level that maximizes the between-class variance when pixels at
     * or below it count as background and the rest as foreground. Returns 1 if no level ever
     * leaves both classes non-empty, as with a single-color image.
     */
    public static int computeOtsuThreshold(Bitmap bitmap) {
        int i;
        int j;
        double[] pixelCount = new double[256];
        for (i = 0; i != pixelCount.length; ++i) {
            pixelCount[i] = 0.0D;
        }

        for (i = 0; i < bitmap.getHeight(); ++i) {
            for (j = 0; j < bitmap.getWidth(); ++j) {
                int total = bitmap.getPixel(j, i);
                int R = Color.red(total);
                int B = Color.blue(total);
                int G = Color.green(total);
                total = (int) ((double) R * 0.3D + (double) G * 0.59D + (double) B * 0.11D);
                //等量存入数组内pixelCount内，下标为值
                pixelCount[total] += 1.0D;
            }
        }

        double totalSum = 0.0D;

        //累加从1到255的 pixelCount[x] * x
        for (j = 1; j <= 255; ++j) {
            totalSum += pixelCount[j] * (double) j;
        }
        //bitmap的空间像素点数总和
        int pixelTotal = bitmap.getHeight() * bitmap.getWidth();
        j = 1;
        double maxVariance = -1.0D;

        int backgroundCount = 0;
        double backgroundSum = 0.0D;

        double variance;
        // s stops at 254 because at 255 every pixel would be background. The loop breaks once the
        // foreground is empty, since no higher level can split the image.
        for (int s = 0; s < 255; ++s) {
            backgroundCount = (int) ((double) backgroundCount + pixelCount[s]);
            // Levels below the first occupied bin are skipped. Their counts are zero, so skipping
            // them loses nothing from backgroundSum.
            if (backgroundCount != 0) {
                int foregroundCount = pixelTotal - backgroundCount;
                if (foregroundCount == 0) {
                    break;
                }

                //计算以s为阈值的mt
                backgroundSum += (double) s * pixelCount[s];
                double backgroundWeight = (double) backgroundCount;
                double foregroundWeight = (double) foregroundCount;
                double backgroundMean = backgroundSum / backgroundWeight;
                double foregroundSum = totalSum - backgroundSum;
                double foregroundMean = foregroundSum / foregroundWeight;
                // This is the between-class variance scaled by the square of the pixel count, n_b
                // * n_f * (mean_b - mean_f)^2. The scale is the same for every s, so it does not
                // change which s wins. The strict > keeps the lowest level on ties.
                variance = backgroundWeight * foregroundWeight * (backgroundMean - foregroundMean) * (backgroundMean - foregroundMean);
                if (variance > maxVariance) {
                    maxVariance = variance;
                    j = s;
                }
            }
        }

        return j;
    }

    /**
     * Writes only the low 8 bits of data.
     */
    public static void writeByte(OutputStream stream, int data) throws IOException {
        stream.write(new byte[]{(byte) (255 & data)});
    }

    /**
     * Writes the low 32 bits of data in little-endian order, as BMP header fields require.
     * writeInt32 produces identical bytes, so signed and unsigned fields differ only in the method
     * name.
     */
    public static void writeUInt32(OutputStream stream, long data) throws IOException {
        stream.write(new byte[]{(byte) data, (byte) (data >> 8), (byte) (data >> 16), (byte) (data >> 24)});
    }

    public static void writeInt32(OutputStream stream, long data) throws IOException {
        stream.write(new byte[]{(byte) data, (byte) (data >> 8), (byte) (data >> 16), (byte) (data >> 24)});
    }

    /**
     * Writes the low 16 bits in little-endian order.
     */
    public static void writeUInt16(OutputStream stream, int data) throws IOException {
        stream.write(new byte[]{(byte) data, (byte) (data >> 8)});
    }
}
