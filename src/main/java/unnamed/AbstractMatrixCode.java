package unnamed;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

public abstract class AbstractMatrixCode {

  public final LuminanceSource config;

  public AbstractMatrixCode(LuminanceSource config) {
    this.config = config;
  }
  public final int getVersion() {
    return config.getHeight();
  }

  public final LuminanceSource getConfig() {
    return config;
  }

  public final int getWidth() {
    return config.getWidth();
  }



  public abstract BitMatrix buildMatrix();

  public abstract BitArray applyMask(int index, BitArray bits);
}
