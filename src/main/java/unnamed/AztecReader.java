/*
 * Decodes an Aztec symbol from a binary image by running the detector on the image's black matrix,
 * first as is and then mirrored if the first pass yields no bits. The decoded text, raw bytes and
 * detected points form the Result, with byte segments and error-correction level added as metadata
 * when present. Points are reported to the result-point callback hint before the Result is built,
 * and any reader exception leaves as an unchecked throw through sneakyThrow.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) {
    // Same as decoding with no hints, so no result-point callback is notified.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) {
    try {

      // The first pass stores its failure here so that, if the mirrored pass also fails, the first
      // failure can be rethrown in preference to the second.
      NotFoundException notFoundException = null;
      FormatException formatException = null;
      AztecDetectorResult detectorResult = null;
      com.google.zxing.aztec.decoder.Decoder decoder = new com.google.zxing.aztec.decoder.Decoder();
      DecoderResult rawBits = null;
      ResultPoint[] points = null;
      // One detector and one decoder serve both passes.
      Detector detector = new Detector(image.getBlackMatrix());
      try {

        detectorResult = detector.detect(false);
        points = detectorResult.getPoints();
        rawBits = decoder.decode(detectorResult);

      } catch (NotFoundException e) {
        notFoundException = e;
      } catch (FormatException e) {
        formatException = e;
      }

      // Retry with the mirrored detection if the first attempt failed
      if (rawBits == null) {
        try {

          detectorResult = detector.detect(true);
          points = detectorResult.getPoints();
          rawBits = decoder.decode(detectorResult);

        } catch (NotFoundException e) {
          // The first pass sets at most one of the two saved exceptions, so whichever it recorded
          // is thrown; only if it recorded none does this pass's own exception surface.
          if (notFoundException != null) {
            throw notFoundException;
          }
          if (formatException != null) {
            throw formatException;
          }
          throw e;
        } catch (FormatException e) {
          // Same rule as above: the first pass's saved failure wins over this one.
          if (formatException != null) {
            throw formatException;
          }
          if (notFoundException != null) {
            throw notFoundException;
          }
          throw e;
        }
      }

      if (hints != null) {
        ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        if (rpcb != null) {
          // points is non-null here, because reaching this line means one pass finished and
          // assigned points before decoding.
          for (ResultPoint point : points) {
            rpcb.foundPossibleResultPoint(point);
          }
        }
      }

      Result result = new Result(rawBits.getText(),
          rawBits.getRawBytes(),
          points, BarcodeFormat.AZTEC);

      List<byte[]> segments = rawBits.getByteSegments();
      if (segments != null) {
        result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, segments);
      }

      String ecLevel = rawBits.getECLevel();
      if (ecLevel != null) {
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;

    } catch (ReaderException e) {
      // ReaderException is checked but decode declares no throws; sneakyThrow throws the same
      // object unchanged, and this throw statement only satisfies the compiler since sneakyThrow
      // never returns.
      throw AztecReader.<RuntimeException>sneakyThrow(e);
    }
  }

  @Override
  public void reset() {
    // do nothing
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so the original exception is thrown as is.
    throw (T) thrown;
  }

}
