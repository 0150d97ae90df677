/*
 * Measures, pads, aligns and wraps printer text whose width is counted in dots from a
 * Printer.Format. Each char counts as either a hanzi width or an ASCII width, chosen by
 * isFullWidthChar and read from the format's size and scale, and a newline counts as zero.
 * splitLinesToWidth breaks TextModel segments into lines, padToWidth and alignText fill a line
 * with spaces, and wrapText cuts one string at the width. padToWidth changes the list passed in,
 * and splitLinesToWidth rewrites the text of the segment it splits.
 */
package unnamed;

import com.landicorp.android.eptapi.device.Printer;

import java.util.ArrayList;
import java.util.List;

public class PrinterTextLayout {
    /**
     * Builds a new Format from seven values read from origin through paired calls, including the
     * ASCII and hanzi scale and size that the width methods read.
     */
    public static Printer.Format copyFormat(Printer.Format origin) {
        Printer.Format copy = new Printer.Format();
        copy.i(origin.b());
        copy.j(origin.c());
        copy.k(origin.d());
        copy.l(origin.e());
        copy.m(origin.f());
        copy.n(origin.g());
        copy.o(origin.h());
        return copy;
    }

    /**
     * Inserts a LEFT-aligned run of spaces at index 0 so the line lands right-aligned or centred,
     * as set by the last segment's alignment. Other alignments, and lines already at or past
     * width, are returned as they are. The list is changed in place, so it must be modifiable;
     * null and empty lists come back unchanged.
     */
    public static List<TextModel> padToWidth(List<TextModel> segments, int width) {
        if (segments == null || segments.isEmpty()) {
            return segments;
        }
        Printer.Alignment alignment = segments.get(segments.size() - 1).getAlignment();
        int lineWidth = measureLinesWidth(segments);
        if (lineWidth < width) {
            int numSpace = 0;
            Printer.Format format = segments.get(0).getFormat();
            // The space width is the smallest ASCII width among the segments, with the first one
            // winning ties, and the inserted run uses that segment's format.
            int minWidth = getAsciiWidth(format);
            for (TextModel segment : segments) {
                if (getAsciiWidth(segment.getFormat()) < minWidth) {
                    format = segment.getFormat();
                    minWidth = getAsciiWidth(format);
                }
            }
            int spaceWidth = getAsciiWidth(format);
            if (alignment == Printer.Alignment.RIGHT) {
                int blankWidth =width - lineWidth;
                numSpace = blankWidth / spaceWidth;
            } else if (alignment == Printer.Alignment.CENTER) {
                int blankWidth = width - lineWidth;
                numSpace = blankWidth / 2 / spaceWidth;
            }
            if (numSpace > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < numSpace; i++) {
                    builder.append(' ');
                }
                segments.add(0, new TextModel(format, Printer.Alignment.LEFT,builder.toString()));
            }
        }
        return segments;
    }

    public static String alignText(String line, Printer.Format format, Printer.Alignment alignment, int width) {
        int lineWidth = measureTextWidth(line, format);
        int spaceWidth = getAsciiWidth(format);
        int leftNumSpace = 0;
        int rightNumSpace = 0;
        if (alignment == Printer.Alignment.LEFT) {
            rightNumSpace = (width - lineWidth) / spaceWidth;
        } else if (alignment == Printer.Alignment.RIGHT) {
            leftNumSpace = (width - lineWidth) / spaceWidth;
        } else if (alignment == Printer.Alignment.CENTER) {
            int totalNumSpace = (width - lineWidth) / spaceWidth;
            leftNumSpace = totalNumSpace / 2;
            rightNumSpace = totalNumSpace % 2 + leftNumSpace;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < leftNumSpace; i++) {
            builder.append(" ");
        }
        // XXX:It's a little strange that if the line is end with '\n' the builder
        // will continue to append text
        builder.append(line);

        for (int i = 0; i < rightNumSpace; i++) {
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * The base width in dots comes from the ASCII size, or 8 if no case matches, and is multiplied
     * by the first factor of the scale, or 1 if none matches. For example, DOT24x12 with SC2x1SP
     * gives 12 * 2 = 24.
     */
    public static int getAsciiWidth(Printer.Format format) {
        int width = 8;
        Printer.Format.AscSize size = format.c();
        Printer.Format.AscScale scale  = format.b();
        switch (size) {
            case DOT16x8:
                width = 8;
                break;
            case DOT24x12:
                width = 12;
                break;
            case DOT32x12:
                width = 12;
                break;
            case DOT5x7:
                width = 7;
                break;
            case DOT7x7:
                width = 7;
                break;
        }
        int wScale = 1;
        switch (scale) {
            case SC1x1:
                wScale = 1;
                break;
            case SC2x1:
                wScale = 2;
                break;
            case SC2x2 :
                wScale = 2;
                break;
            case SC2x3 :
                wScale = 2;
                break;
            case SC2x1SP :
                wScale = 2;
                break;
            case SC3x1 :
                wScale = 3;
                break;
            case SC3x2 :
                wScale = 3;
                break;
            case SC3x3 :
                wScale = 3;
                break;
        }
        return width * wScale;
    }

    /**
     * Same scheme for hanzi: a base of 16 or 24 from the size, or 8 if none matches, times the
     * scale's first factor. For example, DOT24x24 with SC3x2 gives 72.
     */
    public static int getHanziWidth(Printer.Format format) {
        int hzWidth = 8;
        Printer.Format.HzSize hz = format.e();
        Printer.Format.HzScale scale = format.d();
        switch (hz) {
            case DOT16x16:
                hzWidth = 16;
                break;
            case DOT24x16:
                hzWidth = 16;
                break;
            case DOT24x24:
                hzWidth = 24;
                break;
            case DOT32x24:
                hzWidth = 24;
                break;
        }
        int hzScale = 1;
        switch (scale) {
            case SC1x1:
                hzScale = 1;
                break;
            case SC2x1:
                hzScale = 2;
                break;
            case SC2x2 :
                hzScale = 2;
                break;
            case SC2x3 :
                hzScale = 2;
                break;
            case SC3x1 :
                hzScale = 3;
                break;
            case SC3x2 :
                hzScale = 3;
                break;
            case SC3x3  :
                hzScale = 3;
                break;
        }

        return  hzWidth * hzScale;
    }

    /**
     * Sums each segment's width, measured in its own format, as if all were printed on one line.
     */
    public static int measureLinesWidth(List<TextModel> segments) {
        int width = 0;
        for (TextModel segment : segments) {
            int segmentWidth = measureTextWidth(segment.getText(), segment.getFormat());
            width += segmentWidth;
        }
        return width;
    }

    /**
     * Return the character index that cut at
     * @param text input text
     * @param format The text line format
     * @param width The line width limit
     * @return Return the first character at the index that overflow with the limit width
     */
    public static int findSplitIndex(String text, Printer.Format format, int width) {
        // Adds each char's width in turn. A newline returns the index after it, reaching width
        // exactly returns the index after that char, passing width returns the index of the char
        // that passed it, and text that never reaches width returns its length. For example, with
        // ASCII width 12 and width 30, "ABCD" sums to 12, 24, 36 and returns 2; width 24 also
        // returns 2. A first char wider than width returns 0.
        int index = text.length();
        final int asciiWidth = getAsciiWidth(format);
        final int hanziWidth = getHanziWidth(format);
        int sumWidth = 0;
        for (int i = 0; i < text.length(); i ++)  {
            char c = text.charAt(i);
            if (c == '\n') {
                index = i  + 1;
                break;
            }
            if(isFullWidthChar(c)) {
                sumWidth +=hanziWidth;
            } else {
                sumWidth +=asciiWidth;
            }
            if (sumWidth > width) {
                index = i;
                break;
            }
            if (sumWidth == width) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Newlines are skipped so they add no width.
     */
    public static int countAsciiChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                continue;
            }
            if (!isFullWidthChar(c)) {
                ++count;
            }
        }
        return count;
    }

    public static int countWideChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isFullWidthChar(c)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * For example, "AB中" with ASCII width 12 and hanzi width 24 gives 2 * 12 + 1 * 24 = 48.
     */
    public static int measureTextWidth(String text, Printer.Format format) {
        int nZh = countWideChars(text);
        int nAsc = countAsciiChars(text);
        int totalWidth = nAsc * getAsciiWidth(format) + nZh * getHanziWidth(format);
        return totalWidth;
    }

    //判断字符是否为全角字符
    public static boolean isFullWidthChar(char c) {
        // Four char ranges count as full width: the CJK span starting at the radicals, the CJK
        // compatibility ideographs, the CJK compatibility forms, and the halfwidth and fullwidth
        // forms. Chars outside the Basic Multilingual Plane arrive as two surrogate chars and each
        // counts as ASCII.
        if (0x2e80 <= c && c <= 0xa4cf)
            return true;
        if (0xf900 <= c && c <= 0xfaff)
            return true;
        if (0xfe30 <= c && c <= 0xfe4f)
            return true;
        if (0xff00 <= c && c <= 0xffef)
            return true;
        return false;
    }

    /**
     * @param fontSize 屏幕（像素）字体的大小
     */
    public static void applyFontSizeFormat(Printer.Format format, float fontSize) {
        // Maps a screen font size to printer fonts in four bands, giving ASCII widths of 8 below
        // 20, 12 below 28, 16 below 40 and 24 from 40 up, with hanzi twice as wide in each band.
        // For example, 30 lands in the third band: DOT16x8 at SC2x2, which is 16 dots per ASCII
        // char. Only these four size and scale values are set.
        if (fontSize < 20) {
            format.i(Printer.Format.AscScale.SC1x1);
            format.k(Printer.Format.HzScale.SC1x1);
            format.l(Printer.Format.HzSize.DOT16x16);
            format.j(Printer.Format.AscSize.DOT16x8);
        } else if (fontSize < 28) {
            format.i(Printer.Format.AscScale.SC1x1);
            format.k(Printer.Format.HzScale.SC1x1);
            format.l(Printer.Format.HzSize.DOT24x24);
            format.j(Printer.Format.AscSize.DOT24x12);
        } else if (fontSize < 40) {
            format.i(Printer.Format.AscScale.SC2x2);
            format.k(Printer.Format.HzScale.SC2x2);
            format.l(Printer.Format.HzSize.DOT16x16);
            format.j(Printer.Format.AscSize.DOT16x8);
        } else {
            format.i(Printer.Format.AscScale.SC2x2);
            format.k(Printer.Format.HzScale.SC2x2);
            format.l(Printer.Format.HzSize.DOT24x24);
            format.j(Printer.Format.AscSize.DOT24x12);
        }
    }

    /**
     * @param segments The segments that form the document
     * @param width The maximum line width
     * @return List[List[TextModel]] list of list of text model
     */
    public static List<List<TextModel>> splitLinesToWidth(List<TextModel> segments, int width) {
        // Adds segment widths and closes a line when a segment fills it exactly (adding a newline
        // if needed), contains a newline, or overflows it. Every segment placed in the output is a
        // new TextModel.
        List<TextModel> lineBuffer = new ArrayList<TextModel>();
        List<List<TextModel>> splitLines = new ArrayList<List<TextModel>>();
        int lineWidth = 0;
        int i = 0;
        while (i < segments.size()) {
            TextModel segment = segments.get(i);
            String text = segment.getText();
            Printer.Format format = segment.getFormat();
            Printer.Alignment alignment = segment.getAlignment();
            int textWidth = measureTextWidth(text, format);
            lineWidth += textWidth;
            if (lineWidth == width) {
                if (!text.endsWith("\n")) {
                    text += "\n";
                }
                lineBuffer.add(new TextModel(format, alignment, text));
                splitLines.add(lineBuffer);
                lineBuffer = new ArrayList<TextModel>();
                lineWidth = 0;
            } else if (lineWidth > width) { // text overflow the max line width
                // The overflowing segment is cut where the remaining room ends. The head plus a
                // newline closes the line, and the rest is written back into the input segment,
                // which is processed again without advancing i. For example, with width 384, ASCII
                // width 12 and 300 dots used, "ABCDEFGHIJ" has 84 dots of room, so it is cut at 7:
                // "ABCDEFG\n" ends the line and "HIJ" starts the next.
                int givenWidth = width - (lineWidth - textWidth);
                int index = findSplitIndex(text, format, givenWidth);
                String firstLine = text.substring(0, index) + "\n";
                String restLine = text.substring(index);
                lineBuffer.add(new TextModel(format, alignment, firstLine));
                splitLines.add(lineBuffer);
                lineBuffer = new ArrayList<TextModel>();
                segment.setText(restLine);
                lineWidth = 0;
                continue;
            } else {
                lineBuffer.add(new TextModel(format, alignment, text));
                if (text.contains("\n")) {
                    lineWidth = 0;
                    splitLines.add(lineBuffer);
                    lineBuffer = new ArrayList<TextModel>();
                }
            }
            ++i;
        }
        if (!lineBuffer.isEmpty()) {
            Logger.info("end split line, line buffer is not empty");
            // The last pieces did not end their line; they still make up the last line.
            splitLines.add(lineBuffer);
        }
        return splitLines;
    }

    /**
     * Wrap a string into several strings, so that each of them
     * fits within the width limitation.
     *
     * @param text The input text
     * @param format The format of the input text
     * @param width Width limit
     * @return List[String] the result strings
     */
    public static List<String> wrapText(String text, Printer.Format format, int width) {
        // Cuts the text at findSplitIndex until the rest fits, taking at least one char per cut so
        // the loop always advances. origin stays 0, so each piece is the head of the remaining
        // text, and a cut at a newline keeps that newline at the end of its piece. For example,
        // "ABCDEFGHIJ" with ASCII width 12 and width 48 gives "ABCD", "EFGH" and "IJ".
        int origin = 0;
        List<String> pieces = new ArrayList<String>();
        int textWidth = measureTextWidth(text, format);
        while (textWidth > width) {
            int index = findSplitIndex(text, format, width);
            if (index == 0) {
                Logger.info("width is too min:" + width + ", split index:" + index);
                index = 1;
            }
            String newline = text.substring(origin, index);
            text = text.substring(index);
            textWidth = measureTextWidth(text, format);
            pieces.add(newline);
        }
        if (textWidth <= width)
            pieces.add(text);
        return pieces;
    }
}
