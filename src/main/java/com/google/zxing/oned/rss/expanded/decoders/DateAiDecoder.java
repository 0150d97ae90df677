/*
 * Decodes an 84-bit payload into a bracketed string made of a compressed GTIN, a weight under
 * valueAi and an optional date under dateAi. parseInformation checks the size, then reads the GTIN
 * from bit 8, a 20-bit weight from bit 48 and a 16-bit date from bit 68, which ends exactly at bit
 * 84. The two weight overrides split the weight between the AI digit and the value, and appendDate
 * formats the date.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public final class DateAiDecoder extends AI01weightDecoder {

    public DateAiDecoder(BitArray bitArray, String valueAi, String dateAi) {
        super(bitArray);
        this.dateAi = dateAi;
        this.valueAi = valueAi;
    }

    @Override
    public String parseInformation() {
        // The fields read below end exactly at bit 84, so a payload of any other size is rejected.
        if (getInformation().getSize() != 84) {
            // NotFoundException is checked; it is thrown here without being declared
            throw sneakyThrow(NotFoundException.getNotFoundInstance());
        }
        StringBuilder stringbuilder = new StringBuilder();
        encodeCompressedGtin(stringbuilder, 8);
        encodeCompressedWeight(stringbuilder, 48, 20);
        appendDate(stringbuilder, 68);
        return stringbuilder.toString();
    }

    @Override
    public void addWeightCode(StringBuilder stringbuilder, int weight) {
        // The digits above the lowest five go into the AI itself. For example, 312345 gives
        // valueAi followed by "3", and checkWeight keeps 12345.
        int aiDigit = weight / 100000;
        stringbuilder.append('(');
        stringbuilder.append(valueAi);
        stringbuilder.append(aiDigit);
        stringbuilder.append(')');
    }

    @Override
    public int checkWeight(int weight) {
        return weight % 100000;

    }

    public final void appendDate(StringBuilder stringbuilder, int currentPos) {
        // dateBits packs (year * 12 + month - 1) * 32 + day. For example, 4487 gives day 4487 % 32
        // = 7, then 140 gives month 140 % 12 + 1 = 9 and year 140 / 12 = 11, so the output is
        // "110907".
        int dateBits = getGeneralDecoder().extractNumericValueFromBitArray(currentPos, 16);
        // 38400 means no date is encoded
        if (dateBits != 38400) {
            stringbuilder.append('(');
            stringbuilder.append(dateAi);
            stringbuilder.append(')');
            int day = dateBits % 32;
            dateBits /= 32;
            int month = dateBits % 12 + 1;
            int year = dateBits / 12;

            // Each part below 10 gets a leading zero, so a value such as 7 is written as the two
            // digits "07".
            if (year / 10 == 0) {
                stringbuilder.append('0');
            }
            stringbuilder.append(year);
            if (month / 10 == 0) {
                stringbuilder.append('0');
            }
            stringbuilder.append(month);
            if (day / 10 == 0) {
                stringbuilder.append('0');
            }
            stringbuilder.append(day);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Bracketed before the date, and appended only when a date is present.
     */
    public final String dateAi;
    /**
     * Prefix for the weight AI, and addWeightCode appends one more digit after it.
     */
    public final String valueAi;
}
