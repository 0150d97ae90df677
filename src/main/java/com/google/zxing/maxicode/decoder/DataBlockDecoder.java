package com.google.zxing.maxicode.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class DataBlockDecoder {

  /**
   * Reads the codeword bytes from the bit matrix, corrects the first block and the two
   * interleaved halves of the second block, and parses the resulting data bytes.
   */
  public DecoderResult decode(BitMatrix bitMatrix, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
    // Read the codeword bytes from the bit matrix
    BitMatrixParser bitMatrixParser = new BitMatrixParser(bitMatrix);
    byte[] bytes = bitMatrixParser.readCodewords();

    // Correct the whole first block at once
    correctErrors(bytes, 0, 10, 10, 0);

    // The low nibble of the first byte selects the layout of the second block
    int mode = bytes[0] & 0xF;
    byte[] dataBlock = null;

    // Only values 2 to 5 are accepted; any other low nibble ends decoding with a FormatException.
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // 84 data and 40 ECC bytes are split into even and odd halves of 42 data and 20 ECC bytes
        // each; the result is 10 + 84 = 94 data bytes.
        correctErrors(bytes, 20, 84, 40, 1);
        correctErrors(bytes, 20, 84, 40, 2);
        dataBlock = new byte[94];
        break;
      case 5:
        // 68 data and 56 ECC bytes give halves of 34 data and 28 ECC bytes; the result is 10 + 68
        // = 78 data bytes.
        correctErrors(bytes, 20, 68, 56, 1);
        correctErrors(bytes, 20, 68, 56, 2);
        dataBlock = new byte[78];
        break;
      default:
        throw FormatException.getFormatInstance();
    }

    System.arraycopy(bytes, 0, dataBlock, 0, 10);
    // Skips bytes 10–19, the first block's ECC bytes, so the data of both blocks ends up
    // contiguous.
    System.arraycopy(bytes, 20, dataBlock, 10, dataBlock.length - 10);

    return DecodedBitStreamParser.decode(dataBlock, mode);
  }

  public final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

  /**
   * Performs Reed-Solomon error correction on dataLength + eccLength bytes starting at dataOffset.
   * With interleavedHalf 1 or 2 only every second byte (even or odd) is taken.
   * The corrected data bytes are written back into the array in place.
   */
  public final void correctErrors(byte[] bytes, int dataOffset, int dataLength, int eccLength, int interleavedHalf) throws ChecksumException {

    // Each interleaved half holds every second byte, so the length is halved, e.g. (84 + 40) / 2 =
    // 62.
    int codewordBytes[] = new int[(dataLength + eccLength) / (interleavedHalf == 0 ? 1 : 2)];
    int bytesWritten = 0;
    for (int i = 0; i < dataLength + eccLength; i++) {
      if (interleavedHalf == 0 || i % 2 == (interleavedHalf - 1)) {
        codewordBytes[bytesWritten++] = bytes[i + dataOffset] & 0xFF;
      }
    }
    try {
      // The ECC count is halved the same way, e.g. 40 becomes 20 per half.
      decoder.decode(codewordBytes, eccLength / (interleavedHalf == 0 ? 1 : 2));
    } catch (ReedSolomonException rse) {
      throw ChecksumException.getChecksumInstance();
    }

    // Only data positions are written back, and the ECC bytes keep their read values. For odd i in
    // half 2, i / 2 maps 1, 3, 5 to 0, 1, 2.
    for (int i = 0; i < dataLength; i++) {
      if (interleavedHalf == 0 || i % 2 == (interleavedHalf - 1)) {
        bytes[i + dataOffset] = (byte) codewordBytes[i / (interleavedHalf == 0 ? 1 : 2)];
      }
    }

  }

}
