package unnamed;

public abstract class AbstractMatrixCode {

  public final MatrixSpec config;

  public AbstractMatrixCode(MatrixSpec config) {
    this.config = config;
  }
  public final int getVersion() {
    return config.getVersion();
  }

  public final MatrixSpec getConfig() {
    return config;
  }

  public final int getWidth() {
    return config.getWidth();
  }



  public abstract BitMatrix buildMatrix();

  public abstract BitArray applyMask(int index, BitArray bits);
}
