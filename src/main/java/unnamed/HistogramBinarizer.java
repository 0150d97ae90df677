package unnamed;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

public class HistogramBinarizer extends AbstractMatrixCode {
  
  public static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Five bits give 32 buckets; luminance 0–255 shifted right by 3 maps to buckets 0–31.
   */
  private static final int LUMINANCE_BITS = 5;
  private static final int LUMINANCE_SHIFT = 8 - LUMINANCE_BITS;
  private static final int LUMINANCE_BUCKETS = 1 << LUMINANCE_BITS;
  
  public byte[] luminances = EMPTY_BYTES;
  public final int[] buckets = new int[LUMINANCE_BUCKETS];
  
  public HistogramBinarizer(LuminanceSource source) {
    super(source);
  }

  // Picks the deepest valley between the two highest histogram peaks as the black point
  public static int findThreshold(int[] buckets) {
    int firstPeakSize = 0, firstPeak = 0, secondPeak = 0, maxBucketCount = 0, secondPeakScore = 0;
    int numBuckets = buckets.length;

    for (int i = 0; i < numBuckets; i++) {
      if (buckets[i] > firstPeakSize) { firstPeakSize = buckets[i]; firstPeak = i; }
      // maxBucketCount ends as the tallest bucket count and is used below to score valleys.
      if (buckets[i] > maxBucketCount)   maxBucketCount = buckets[i];
    }

    // Second peak: weighted by squared distance from the first one
    for (int i = 0; i < numBuckets; i++) {
      int distance = i - firstPeak;
      // Counts are weighted by squared distance, e.g. count 10 at distance 5 scores 250.
      int score = buckets[i] * distance*distance;
      if (score > secondPeakScore) { secondPeak = i; secondPeakScore = score; }
    }

    int upperPeak, lowerPeak;
    if (firstPeak > secondPeak) { upperPeak = firstPeak; lowerPeak = secondPeak; }
    else { lowerPeak = firstPeak; upperPeak = secondPeak; }

    // Peaks within numBuckets / 16 buckets of each other (2 of 32) mean there is no usable contrast.
    if (upperPeak - lowerPeak <= numBuckets/16) {
      // Lets the checked NotFoundException pass through methods that do not declare it.
      throw sneakyThrow(NotFoundException.getNotFoundInstance());
    }

    int bestValley = upperPeak - 1, bestValleyScore = -1;
    for (int i=upperPeak-1; i>lowerPeak; i--) {
      int distance = i - lowerPeak;
      // The score is the squared distance from the lower peak, times the distance to the upper
      // peak, times (tallest count − this count).
      int score = distance*distance * (upperPeak - i) * (maxBucketCount - buckets[i]);
      if (score > bestValleyScore) {
        bestValley = i;
        bestValleyScore = score;
      }
    }

    // Converts the bucket back to luminance, e.g. bucket 12 becomes 96.
    return bestValley << LUMINANCE_SHIFT;
  }

  @Override
  public BitMatrix getBlackMatrix() {
    LuminanceSource source = getLuminanceSource();
    final int width = source.getWidth();
    final int height = source.getHeight();
    final BitMatrix matrix = new BitMatrix(width, height);

    // The luminances and buckets are shared fields, so only one call may use them at a time; the
    // buckets are zeroed first.
    resetBuffers(width);
    final int[] localBuckets = buckets;

    // Build the histogram from the middle part of four sample rows
    for (int x = 1; x < 5; x++) {
      // Samples rows at 1/5 to 4/5 of the height, e.g. rows 100, 200, 300 and 400 for height 500.
      byte[] row = source.getRow((height * x) / 5, luminances);
      int right = (4 * width) / 5;
      for (int i = width / 5; i < right; i++) {
        int pixel = row[i] & 0xff;
        localBuckets[pixel >> LUMINANCE_SHIFT]++;
      }
    }
    
    int blackPoint = findThreshold(localBuckets);
    
    byte[] localLuminances = source.getMatrix();
    for (int y = 0, offset = 0; y < height; y++, offset += width)
      for (int x = 0; x < width; x++)
        if ((localLuminances[offset + x] & 0xff) < blackPoint)
          matrix.set(x, y);
    
    return matrix;
  }
  
  @Override
  public BitArray getBlackRow(int y, BitArray row) {
    
    final LuminanceSource source = getLuminanceSource();
    final int width = source.getWidth();
    
    // A passed row is reused only if it is wide enough.
    if (row == null || row.getSize() < width) {
      row = new BitArray(width);
    } else { 
      row.clear();
    }
    resetBuffers(width);
    

    byte[] localLuminances = source.getRow(y, luminances);
    final int[] localBuckets = buckets;

    for (int x = 0; x < width; x++)
      localBuckets[(localLuminances[x] & 0xff) >> LUMINANCE_SHIFT]++;       

    int blackPoint = findThreshold(localBuckets);

    // The first and last pixels are never set, and the row must be at least 2 pixels wide.
    int left = localLuminances[0] & 0xff;
    int center = localLuminances[1] & 0xff;
    for (int x = 1; x < width - 1; x++) {
      int right = localLuminances[x+1] & 0xff;
      // A simple -1 4 -1 box filter with a weight of 2.
      int luminance = ((center * 4) - left - right) / 2;
      if (luminance < blackPoint)
        row.set(x);
      left = center;   
      center = right;
    }
    return row;
  }

  public final void resetBuffers(int width) {
    // The luminances buffer only grows and is never shrunk.
    if (this.luminances.length < width)
      this.luminances = new byte[width];
    
    int[] localBuckets = this.buckets;
    for (int x = 0; x < LUMINANCE_BUCKETS; x++)
      localBuckets[x] = 0;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
