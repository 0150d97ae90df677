/*
 * Builds a BitMatrix of dimensionX by dimensionY by mapping the centre of each cell through a
 * perspective transform into the image and copying the pixel found there. sampleGrid only builds
 * the transform from two quadrilaterals and hands off to sampleGridByTransform, which walks the
 * grid one row at a time.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

/**
 * Samples a grid of bits from an image through a perspective transform.
 */
public final class TransformSampler extends GridSampler {
  @Override
  public BitMatrix sampleGrid(BitMatrix image,
                              int dimensionX,
                              int dimensionY,
                              float p1ToX, float p1ToY,
                              float p2ToX, float p2ToY,
                              float p3ToX, float p3ToY,
                              float p4ToX, float p4ToY,
                              float p1FromX, float p1FromY,
                              float p2FromX, float p2FromY,
                              float p3FromX, float p3FromY,
                              float p4FromX, float p4FromY) throws NotFoundException {

    // The "to" corners in grid space are mapped onto the "from" corners in image space, so grid
    // cells land on image pixels.
    PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(p1ToX, p1ToY, p2ToX, p2ToY, p3ToX, p3ToY, p4ToX, p4ToY,
                                                               p1FromX, p1FromY, p2FromX, p2FromY, p3FromX, p3FromY, p4FromX, p4FromY);
    return sampleGridByTransform(image,dimensionX,dimensionY,transform);
  }

  @Override
  public BitMatrix sampleGridByTransform(BitMatrix image,int dimensionX,int dimensionY,PerspectiveTransform transform) throws NotFoundException {
    if (dimensionX <= 0 || dimensionY <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    BitMatrix bits = new BitMatrix(dimensionX, dimensionY);
    // Holds one row's cell centres as interleaved x,y pairs and is reused for every row. For
    // example, dimensionX=3 on row y gives [0.5, y+0.5, 1.5, y+0.5, 2.5, y+0.5] before
    // transforming.
    float[] points = new float[2 * dimensionX];
    for (int y = 0; y < dimensionY; y++) {
      int max = points.length;
      float yCenter = (float) y + 0.5f;
      for (int x = 0; x < max; x += 2) {
        points[x] = (float) (x / 2) + 0.5f;
        points[x + 1] = yCenter;
      }
      transform.transformPoints(points);
      // Check the transformed points against the image bounds
      GridSampler.checkAndNudgePoints(image, points);
      try {
        for (int x = 0; x < max; x += 2) {
          // Coordinates are truncated to ints, and x/2 turns a pair index back into a column.
          if (image.get((int) points[x], (int) points[x+1])) {
            // Black(-ish) pixel
            bits.set(x / 2, y);
          }
        }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        // A point outside the image means no grid was found
        throw NotFoundException.getNotFoundInstance();
      }
    }
    return bits;
  }
}
