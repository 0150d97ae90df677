package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

/**
 * 从图像中提取封闭，旋转或不规则的条码区域
 */
public abstract class GridSampler {

  /**
   * Shared and replaceable; getInstance returns whatever is assigned here at call time.
   */
  public static GridSampler instance = new TransformSampler();

  /**
   * 
   * @param image
   *          given {@link BitMatrix} 
   * @param dimensionX
   *          sample按x维数
   * @param dimensionY
   *          sample按y维数
   * @return {@link BitMatrix} representing a grid within given {@link BitMatrix}
   *    image
   */
  public abstract BitMatrix sampleGrid(BitMatrix image,
                                       int dimensionX,
                                       int dimensionY,
                                       float p1ToX, float p1ToY,
                                       float p2ToX, float p2ToY,
                                       float p3ToX, float p3ToY,
                                       float p4ToX, float p4ToY,
                                       float p1FromX, float p1FromY,
                                       float p2FromX, float p2FromY,
                                       float p3FromX, float p3FromY,
                                       float p4FromX, float p4FromY) throws NotFoundException;
                                       
                                       
  /**
   * @param image {@link BitMatrix} to sample
   * @param dimensionX
   *          sample按x中维数
   * @param dimensionY
   *          sample按y中维数
   * @param transform {@link PerspectiveTransform} 从一个二维坐标到另一个二维坐标
   * @return {@link BitMatrix} representing a grid within given {@link BitMatrix}
   *    image
   */
  public abstract BitMatrix sampleGridByTransform(BitMatrix image,
                                       int dimensionX,
                                       int dimensionY,
                                       PerspectiveTransform transform) throws NotFoundException;

  public static GridSampler getInstance() {
    return instance;
  }

  /**
   * @throws NotFoundException 若有点超出图像边界一个像素以上
   */
  public static void checkAndNudgePoints(BitMatrix image,
                                            float[] points) throws NotFoundException {
    // points holds x,y pairs, so its length must be even. Casting truncates toward zero, so -1
    // covers values in (-2, -1] and width covers [width, width+1). Those are clamped to the
    // nearest edge pixel; anything further out throws.
    int width = image.getWidth();
    int height = image.getHeight();
    // Check and nudge points from start until we see some that are OK:
    boolean nudged = true;
    // Each scan stops at the first pair that needed no clamping. Only runs of edge points at
    // either end of the array are checked, and pairs past that point are not examined.
    for (int offset = 0; offset < points.length && nudged; offset += 2) {
      int x = (int) points[offset];
      int y = (int) points[offset + 1];
      if (x < -1 || x > width || y < -1 || y > height) {
        throw NotFoundException.getNotFoundInstance();
      }
      nudged = false;
      if (x == -1) {
        points[offset] = 0.0f;
        nudged = true;
      } else if (x == width) {
        points[offset] = width - 1;
        nudged = true;
      }
      if (y == -1) {
        points[offset + 1] = 0.0f;
        nudged = true;
      } else if (y == height) {
        points[offset + 1] = height - 1;
        nudged = true;
      }
    }
    // Check and nudge points from end:
    nudged = true;
    // The same scan, starting from the last pair and moving backwards.
    for (int offset = points.length - 2; offset >= 0 && nudged; offset -= 2) {
      int x = (int) points[offset];
      int y = (int) points[offset + 1];
      if (x < -1 || x > width || y < -1 || y > height) {
        throw NotFoundException.getNotFoundInstance();
      }
      nudged = false;
      if (x == -1) {
        points[offset] = 0.0f;
        nudged = true;
      } else if (x == width) {
        points[offset] = width - 1;
        nudged = true;
      }
      if (y == -1) {
        points[offset + 1] = 0.0f;
        nudged = true;
      } else if (y == height) {
        points[offset + 1] = height - 1;
        nudged = true;
      }
    }
  }

}
