/*
 * Turns an RSS Expanded bit stream into text by running the shared general decoder from bit
 * position 5 onward into an empty buffer.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public final class ScannedTextDecoder extends AbstractExpandedDecoder {



    public ScannedTextDecoder(BitArray bits) {
        super(bits);
    }


    @Override
    public String parseInformation() throws NotFoundException, FormatException {
        StringBuilder decodedText = new StringBuilder();
        return getGeneralDecoder().decodeAllCodes(decodedText, 5);
    }


}
