package com.kivvi.jni;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import stubs.Paper;

/**
 * Stand-in for the kivvi terminal's built-in printer (com.kivvi.jni.PrinterInterface, a JNI library that no
 * registry serves). It takes ESC/POS bytes with GBK text from open to end; end prints them on the paper file
 * (stubs.Paper): the text as it comes, line by line, the printer commands left out, and a cut (ESC i, ESC m,
 * GS V) as the line "[CUT]". open() fails (-1) while the printer status (Paper.status()) is not 0.
 */
public class PrinterInterface {
    static final byte[] CUT = "[CUT]\n".getBytes();
    static ByteArrayOutputStream data;

    public static int open() {
        if (Paper.status() != 0) {
            return -1;
        }
        data = new ByteArrayOutputStream();
        return 0;
    }

    public static int close() {
        data = null;
        return 0;
    }

    public static int begin() {
        return data == null ? -1 : 0;
    }

    public static int write(byte[] buf, int len) {
        if (data == null) {
            return -1;
        }
        data.write(buf, 0, len);
        return len;
    }

    public static int end() {
        if (data == null) {
            return -1;
        }
        byte[] b = data.toByteArray();
        data.reset();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int last = '\n';
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c == 0x1B || c == 0x1C || c == 0x1D) {
                // ESC, FS or GS: the command byte, and the parameter byte of the commands that take one
                int cmd = i + 1 < b.length ? b[++i] : 0;
                if ((c == 0x1C ? "!W" : "!-03EGJMVWadhw").indexOf(cmd) >= 0) {
                    i++;
                }
                if (c == 0x1B && (cmd == 'i' || cmd == 'm') || c == 0x1D && cmd == 'V') {
                    if (last != '\n') {
                        text.write('\n');
                    }
                    text.write(CUT, 0, CUT.length);
                    last = '\n';
                }
            } else if (c == '\n' || c >= 0x20) {
                text.write(c);
                last = c;
            }
        }
        if (last != '\n') {
            text.write('\n');
        }
        Paper.print(new String(text.toByteArray(), Charset.forName("GBK")));
        return 0;
    }
}
