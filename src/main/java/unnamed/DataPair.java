/*
 * Pairs two byte arrays, data bytes and error bytes, storing and returning exactly the arrays
 * passed in, without copying.
 */
package unnamed;

public final class DataPair {
  public final byte[] dataBytes;
  public final byte[] errorBytes;

  public DataPair(byte[] pDataBytes, byte[] pErrorBytes) {
    dataBytes = pDataBytes;
    errorBytes = pErrorBytes;
  }

  public byte[] getDataBytes() {
    return dataBytes;
  }

  public byte[] getErrorBytes() {
    return errorBytes;
  }
}
