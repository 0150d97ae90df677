package com.landicorp.android.eptapi.device;

import android.graphics.Bitmap;

import com.landicorp.android.eptapi.exception.RequestException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import stubs.Paper;
import unnamed.QrCodeParams;

/**
 * Stand-in for the Landi EPT SDK's built-in thermal printer (a device SDK that no registry serves), with only
 * the members the app calls, under the SDK's short names (PrinterServiceImpl's log tags tell them: x getStatus,
 * y getValidWidth, X/Y printText, Q printMixText, E..I printBarCode, J..N printImage, V/W printQrCode, n feedLine,
 * l cutPaper, f0 setFormat, ...). There is one printer, 384 dots wide. It lays out the text it is asked to print
 * in lines of that width, measured in the dots of the text's format, and appends them to the paper file
 * (stubs.Paper); a barcode, QR code, image or cut becomes one line in brackets that says what was printed and
 * its size. Its status is Paper.status(): while that is not 0 it prints nothing. What a Progress prints goes on
 * the paper when the Progress ends, which it always does in u (onFinish) or f (onCrash).
 */
public class Printer {
    public enum Alignment { LEFT, RIGHT, CENTER }

    public enum Factor { BMP1X1, BMP2X2, BMP3X3, BMP4X4, BMP5X5 }

    public enum ScaleMode { NORMAL, BASE16X8 }

    public enum SpeedMode { SLOWMODE, FASTMODE }

    public static class Format {
        public enum AscScale { SC1x1, SC2x1, SC2x1SP, SC1x2, SC2x2, SC1x3, SC2x3, SC3x1, SC3x2, SC3x3 }

        public enum AscSize { DOT5x7, DOT7x7, DOT16x8, DOT24x12, DOT24x8, DOT32x12 }

        public enum HzScale { SC1x1, SC2x1, SC1x2, SC2x2, SC1x3, SC2x3, SC3x1, SC3x2, SC3x3 }

        public enum HzSize { DOT16x16, DOT24x24, DOT24x16, DOT32x24 }

        public enum PicScale { SC1x1, SC2x2, SC3x3 }

        AscScale ascScale = AscScale.SC1x1;
        AscSize ascSize = AscSize.DOT24x12;
        HzScale hzScale = HzScale.SC1x1;
        HzSize hzSize = HzSize.DOT24x24;
        PicScale picScale = PicScale.SC1x1;
        int xSpace;
        int ySpace;

        public AscScale b() { return ascScale; }
        public AscSize c() { return ascSize; }
        public HzScale d() { return hzScale; }
        public HzSize e() { return hzSize; }
        public PicScale f() { return picScale; }
        public int g() { return xSpace; }
        public int h() { return ySpace; }
        public void i(AscScale v) { ascScale = v; }
        public void j(AscSize v) { ascSize = v; }
        public void k(HzScale v) { hzScale = v; }
        public void l(HzSize v) { hzSize = v; }
        public void m(PicScale v) { picScale = v; }
        public void n(int v) { xSpace = v; }
        public void o(int v) { ySpace = v; }

        // the dots a character takes across: the width of its size (after the "x") times the width of its scale
        int dots(char c) {
            boolean wide = c >= 0x2e80;
            String size = wide ? hzSize.name() : ascSize.name();
            String scale = wide ? hzScale.name() : ascScale.name();
            return Integer.parseInt(size.substring(size.indexOf('x') + 1)) * (scale.charAt(2) - '0');
        }
    }

    /** A print: o (doPrint) gives the commands, then u (onFinish) gets the status, or f (onCrash) is called. */
    public static abstract class Progress {
        public abstract void o(Printer printer) throws Exception;

        public abstract void u(int error);

        public abstract void f();

        /** start */
        public void v() {
            Printer printer = w(null);
            String page;
            synchronized (printer) {
                printer.page = new StringBuilder();
                try {
                    o(printer);
                    printer.flush();
                    page = printer.page.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    page = null;
                }
                printer.page = null;
            }
            if (page == null) {
                f();
                return;
            }
            int status = printer.x();
            if (status == 0) {
                Paper.print(page);
            }
            u(status);
        }
    }

    static final int WIDTH = 384;
    static Printer instance;

    Format format = new Format();
    StringBuilder page;
    final StringBuilder line = new StringBuilder();
    int lineDots;
    Alignment lineAlign = Alignment.LEFT;

    /** getInstance: the one printer, whatever the unit. */
    public static synchronized Printer w(String unit) {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    /** getErrorDescription */
    public static String s(int code) {
        switch (code) {
            case 0: return "正常";
            case 1: return "打印机忙";
            case 2: return "打印机缺纸";
            case 3: return "打印机过热";
            default: return "打印机错误:" + code;
        }
    }

    /** register the calling package: nothing to do */
    public static void b0(String packageName) {
    }

    public int x() { return Paper.status(); }
    public int y() { return WIDTH; }
    public boolean A() { return false; }
    public boolean B() { return true; }
    public boolean C() { return true; }

    // text: printText, printMixText, printMid, println
    public void X(Alignment align, String text) { text(align, format, text); }
    public void Y(String text) { text(Alignment.LEFT, format, text); }
    public void Q(Format f, String text) { text(Alignment.LEFT, f, text); }
    public void P(String text) { text(Alignment.CENTER, format, text); }
    public void a0(String text) { text(Alignment.LEFT, format, text + "\n"); }
    public void Z(int offset, String text) { a0(spaces(offset / format.dots(' ')) + text); }

    // feedLine, feedPix (a line is 24 dots high), cutPaper, autoCutPaper, feedToNextMark
    public void n(int lines) { flush(); for (int k = 0; k < lines; k++) out(""); }
    public void o(int dots) { n(dots / 24); }
    public void l() { item(Alignment.CENTER, 0, "CUT"); }
    public void h() { l(); }
    public void q() { item(Alignment.CENTER, 0, "FEED TO MARK"); }
    public void r() { q(); }

    // printBarCode
    public void E(int w, int h, int offset, int type, String content) { item(Alignment.LEFT, offset, "BARCODE " + type + " " + content + " " + w + "x" + h); }
    public void F(int offset, int type, String content) { item(Alignment.LEFT, offset, "BARCODE " + type + " " + content); }
    public void G(Alignment align, int w, int h, String content) { item(align, 0, "BARCODE " + content + " " + w + "x" + h); }
    public void H(Alignment align, String content) { item(align, 0, "BARCODE " + content); }
    public void I(String content) { item(Alignment.LEFT, 0, "BARCODE " + content); }

    // printQrCode: the code is size x size dots
    public void V(int offset, QrCodeParams qr, int size) { item(Alignment.LEFT, offset, qr(qr, size)); }
    public void W(Alignment align, QrCodeParams qr, int size) { item(align, 0, qr(qr, size)); }

    // printImage: dots, a BMP file, a Bitmap; printImageNew: a BMP file
    public void J(int offset, int w, int h, byte[] dots) { item(Alignment.LEFT, offset, "IMAGE " + w + "x" + h); }
    public void K(int offset, InputStream bmp) { item(Alignment.LEFT, offset, "IMAGE " + bmpSize(bmp)); }
    public void L(int offset, Bitmap image) { item(Alignment.LEFT, offset, "IMAGE " + image.getWidth() + "x" + image.getHeight()); }
    public void M(Alignment align, InputStream bmp) { item(align, 0, "IMAGE " + bmpSize(bmp)); }
    public void N(Alignment align, Bitmap image) { item(align, 0, "IMAGE " + image.getWidth() + "x" + image.getHeight()); }
    public void O(Alignment align, byte[] bmp) { item(align, 0, "IMAGE " + bmpSize(new ByteArrayInputStream(bmp))); }

    // printMonochromeBmp: a picture the printer holds, by its number
    public void R(int id, Factor factor, String name) { item(Alignment.LEFT, 0, "BMP " + id + " " + factor + " " + name); }
    public void S(int id, Factor factor, byte[] mask) { item(Alignment.LEFT, 0, "BMP " + id + " " + factor + " mask " + mask.length); }
    public void T(int id, String name) { item(Alignment.LEFT, 0, "BMP " + id + " " + name); }
    public void U(int id, byte[] data) { item(Alignment.LEFT, 0, "BMP " + id + " " + data.length + " bytes"); }

    public void f0(Format f) { format = f; }

    // settings that change nothing on the text paper: ajustTextLine, endUnderline, startUnderline, repeat,
    // restoreTextLineAjustment, setAutoTrunc, setGray, setLinesAllowedForLack, setMode, setPageSpace,
    // setPrintFormat, setScaleMode, setSpeedMode
    public void g() { }
    public void m() { }
    public void o0() { }
    public void c0(int times) { }
    public void d0() { }
    public void e0(boolean on) { }
    public void g0(int gray) { }
    public void h0(int lines) { }
    public void i0(int mode) { }
    public void j0(int space) { }
    public void k0(int format, int value) { }
    public void l0(ScaleMode mode) { }
    public void m0(SpeedMode mode) { }

    synchronized void text(Alignment align, Format f, String text) {
        for (char c : text.toCharArray()) {
            if (line.length() == 0) {
                lineAlign = align;
            }
            if (c == '\n') {
                newline();
                continue;
            }
            if (lineDots + f.dots(c) > WIDTH) {
                newline();
                lineAlign = align;
            }
            line.append(c);
            lineDots += f.dots(c);
        }
    }

    synchronized void flush() {
        if (line.length() > 0) {
            newline();
        }
    }

    void newline() {
        int pad = (WIDTH - lineDots) / format.dots(' ');
        out(spaces(lineAlign == Alignment.RIGHT ? pad : lineAlign == Alignment.CENTER ? pad / 2 : 0) + line);
        line.setLength(0);
        lineDots = 0;
    }

    synchronized void item(Alignment align, int offset, String what) {
        flush();
        lineAlign = align;
        line.append(spaces(offset / format.dots(' '))).append('[').append(what).append(']');
        lineDots = line.length() * format.dots(' ');
        newline();
    }

    void out(String text) {
        text = text.replaceAll("\\s+$", "") + "\n";
        if (page != null) {
            page.append(text);
            return;
        }
        int status = x();
        if (status != 0) {
            throw new RequestException(s(status));
        }
        Paper.print(text);
    }

    static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    static String qr(QrCodeParams qr, int size) {
        return "QR " + qr.content + " " + "LMQH".charAt(qr.ecLevel) + " " + size + "x" + size;
    }

    // the width x height of a BMP file, from its header; anything else the printer refuses
    static String bmpSize(InputStream in) {
        byte[] h = new byte[26];
        try {
            int n = 0;
            for (int k; n < h.length && (k = in.read(h, n, h.length - n)) > 0; n += k) { }
            if (n < h.length || h[0] != 'B' || h[1] != 'M') {
                throw new RequestException("not a BMP image");
            }
        } catch (IOException e) {
            throw new RequestException(e.toString());
        }
        return le(h, 18) + "x" + Math.abs(le(h, 22));
    }

    static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }
}
