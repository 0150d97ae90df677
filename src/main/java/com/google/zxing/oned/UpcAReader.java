/*
 * Reads UPC-A barcodes by running an EAN-13 reader and keeping only results whose text starts with
 * '0'. Those results come back relabelled as UPC-A with the leading digit removed. Each decode
 * entry point forwards to the delegate and then passes the result through maybeReturnResult.
 * decodeMiddle forwards without that filter.
 */
package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;

import java.util.Map;

public final class UpcAReader extends UPCEANReader {

    public final UPCEANReader delegate = new EAN13Reader();

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
        return maybeReturnResult(delegate.decode(image, hints));
    }

    @Override
    public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        return maybeReturnResult(delegate.decodeRow(rowNumber, row, hints));
    }

    @Override
    public int decodeMiddle(BitArray row, int[] startRange, StringBuilder resultString) throws NotFoundException {
        return delegate.decodeMiddle(row, startRange, resultString);
    }

    @Override
    public Result decodeRow(int rowNumber,
                            BitArray row,
                            int[] startGuardRange,
                            Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        return maybeReturnResult(delegate.decodeRow(rowNumber, row, startGuardRange, hints));
    }

    @Override
    public BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.UPC_A;
    }

    /**
     * Turns text such as "0123456789012" into "123456789012" and keeps the delegate's result
     * points but no raw bytes. Any other leading digit ends in a FormatException.
     */
    public static Result maybeReturnResult(Result result) {
        String text = result.getText();
        if (text.charAt(0) == '0') {
            return new Result(text.substring(1), null, result.getResultPoints(), BarcodeFormat.UPC_A);
        }
        // sneakyThrow throws the exception itself, so this outer throw is never reached. It only
        // lets the compiler accept a method that does not declare FormatException.
        throw sneakyThrow(FormatException.getFormatInstance());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call and the cast is erased at run time, so
        // the original exception leaves unchanged.
        throw (T) thrown;
    }
}
