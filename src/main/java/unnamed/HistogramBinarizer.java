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
  
  public byte[] buffer = EMPTY_BYTES;
  public final int[] histogram = new int[LUMINANCE_BUCKETS];
  
  public HistogramBinarizer(LuminanceSource config) {
    super(config);
  }

  // Picks the deepest valley between the two highest histogram peaks as the black point
  public static int findThreshold(int[] r) {
    int rmax = 0, rmaxi = 0, g = 0, g2 = 0, g3 = 0;
    int N = r.length;

    for (int i = 0; i < N; i++) {
      if (r[i] > rmax) { rmax = r[i]; rmaxi = i; }
      // g2 ends as the tallest bucket count and is used below to score valleys.
      if (r[i] > g2)   g2 = r[i];
    }

    // Second peak: weighted by squared distance from the first one
    for (int i = 0; i < N; i++) {
      int k = i - rmaxi;
      // Counts are weighted by squared distance, e.g. count 10 at distance 5 scores 250.
      int n = r[i] * k*k;
      if (n > g3) { g = i; g3 = n; }
    }

    int beti, besti;
    if (rmaxi > g) { beti = rmaxi; besti = g; }
    else { besti = rmaxi; beti = g; }

    // Peaks within N / 16 buckets of each other (2 of 32) mean there is no usable contrast.
    if (beti - besti <= N/16) {
      // Lets the checked NotFoundException pass through methods that do not declare it.
      throw sneakyThrow(NotFoundException.getNotFoundInstance());
    }

    int bi = beti - 1, bs = -1;
    for (int i=beti-1; i>besti; i--) {
      int k = i - besti;
      // The score is the squared distance from the lower peak, times the distance to the upper
      // peak, times (tallest count − this count).
      int s = k*k * (beti - i) * (g2 - r[i]);
      if (s > bs) {
        bi = i;
        bs = s;
      }
    }

    // Converts the bucket back to luminance, e.g. bucket 12 becomes 96.
    return bi << LUMINANCE_SHIFT;
  }

  @Override
  public BitMatrix buildMatrix() {
    LuminanceSource config = getConfig();
    final int width = config.getWidth();
    final int height = config.getHeight();
    final BitMatrix matrix = new BitMatrix(width, height);

    // The buffer and histogram are shared fields, so only one call may use them at a time; the
    // histogram is zeroed first.
    resetBuffers(width);
    final int[] rhistogram = histogram;

    // Build the histogram from the middle part of four sample rows
    for (int x = 1; x < 5; x++) {
      // Samples rows at 1/5 to 4/5 of the height, e.g. rows 100, 200, 300 and 400 for height 500.
      byte[] r = config.getRow((height * x) / 5, buffer);
      int right = (4 * width) / 5;
      for (int i = width / 5; i < right; i++) {
        int pixel = (int)r[i] & 0xff;
        rhistogram[pixel >> LUMINANCE_SHIFT]++;
      }
    }
    
    int blackPoint = findThreshold(rhistogram);
    
    byte[] lin = config.getMatrix();
    for (int y = 0, o = 0; y < height; y++, o += width)
      for (int x = 0; x < width; x++)
        if (((int)lin[o + x] & 0xff) < blackPoint)
          matrix.set(x, y);
    
    return matrix;
  }
  
  @Override
  public BitArray applyMask(int y, BitArray frow) {
    
    final LuminanceSource config = getConfig();
    final int width = config.getWidth();
    
    // A passed row is reused only if it is wide enough.
    if (frow == null || frow.getSize() < width) {
      frow = new BitArray(width);
    } else { 
      frow.clear();
    }
    resetBuffers(width);
    

    byte[] r = config.getRow(y, buffer);
    final int[] rhistogram = histogram;

    for (int x = 0; x < width; x++)
      rhistogram[((int)r[x] & 0xff) >> LUMINANCE_SHIFT]++;       

    int blackPoint = findThreshold(rhistogram);

    // The first and last pixels are never set, and the row must be at least 2 pixels wide.
    int left = r[0] & 0xff;
    int center = r[1] & 0xff;
    for (int x = 1; x < width - 1; x++) {
      int right = r[x+1] & 0xff;
      // A simple -1 4 -1 box filter with a weight of 2.
      int luminance = ((center * 4) - left - right) / 2;
      if (luminance < blackPoint)
        frow.set(x);
      left = center;   
      center = right;
    }
    return frow;
  }

  public final void resetBuffers(int width) {
    // The buffer only grows and is never shrunk.
    if (this.buffer.length < width)
      this.buffer = new byte[width];
    
    int[] rhistogram = this.histogram;
    for (int x = 0; x < LUMINANCE_BUCKETS; x++)
      rhistogram[x] = 0;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
