package unnamed;

/**
 * <p>Encapsulates the result of detecting a barcode in an image: the matrix of bits
 * and the points found in the image.</p>
 */
public class DetectorResult {

  public final BitMatrix bits;
  public final Point2[] points;

  /**
   * Keeps the given matrix and array as they are. The getters return these same references, so
   * changes to them are seen by every holder.
   */
  public DetectorResult(BitMatrix bits, Point2[] points) {
    this.bits = bits;
    this.points = points;
  }

  public final BitMatrix getBits() {
    return bits;
  }

  public final Point2[] getPoints() {
    return points;
  }

}
