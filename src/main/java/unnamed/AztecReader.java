package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultMetadataType;

import java.util.List;
import java.util.Map;

/**
 * Tries normal detection first and mirrored detection second.
 */
public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) {
    try {

      NotFoundException notFoundException = null;
      FormatException formatException = null;
      AztecDetectorResult detectorResult = null;
      com.google.zxing.aztec.decoder.Decoder decoder = new com.google.zxing.aztec.decoder.Decoder();
      Record rawBits = null;
      Point2[] points = null;
      MatrixDetector detector = new MatrixDetector(image.getBlackMatrix());
      try {

        detectorResult = detector.detect(false);
        points = detectorResult.getPoints();
        rawBits = decoder.b(detectorResult);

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
          rawBits = decoder.b(detectorResult);

        } catch (NotFoundException e) {
          if (notFoundException != null) {
            throw notFoundException;
          }
          if (formatException != null) {
            throw formatException;
          }
          throw e;
        } catch (FormatException e) {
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
        // The callback receives every corner point from whichever attempt succeeded.
        ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        if (rpcb != null) {
          for (Point2 point : points) {
            rpcb.foundPossibleResultPoint(point);
          }
        }
      }

      Result result = new Result(rawBits.getName(),
          rawBits.getData(),
          points, BarcodeFormat.AZTEC);

      // Metadata is added only when the decoded record supplies it.
      List<byte[]> segments = rawBits.getChunks();
      if (segments != null) {
        result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, segments);
      }

      String ecLevel = rawBits.getLabel();
      if (ecLevel != null) {
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;

    } catch (ReaderException e) {
      // The ReaderException escapes unchecked although decode declares none, so callers must catch
      // it themselves.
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
    // The cast to T is erased, so the original checked exception is thrown unchanged. The return
    // type lets callers write throw.
    throw (T) thrown;
  }

}
