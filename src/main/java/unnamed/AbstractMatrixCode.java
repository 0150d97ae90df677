/*
 * Wraps a LuminanceSource and reports its width and height, leaving subclasses to turn that
 * source's luminance into black-and-white data, either as a whole BitMatrix or one row at a time.
 */
package unnamed;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

public abstract class AbstractMatrixCode {

  public final LuminanceSource source;

  public AbstractMatrixCode(LuminanceSource source) {
    this.source = source;
  }
  public final int getHeight() {
    return source.getHeight();
  }

  public final LuminanceSource getLuminanceSource() {
    return source;
  }

  public final int getWidth() {
    return source.getWidth();
  }



  public abstract BitMatrix getBlackMatrix();

  /**
   * The row-level counterpart of getBlackMatrix: y picks the source row, and the row argument is a
   * BitArray the implementation may reuse or replace.
   */
  public abstract BitArray getBlackRow(int y, BitArray row);
}
