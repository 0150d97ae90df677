/*
 * Adapts the print service interface to a device Printer. Each print or setting call logs its
 * arguments and converts the service's alignment, format, scale and speed values into the
 * Printer's own enums. It then wraps the device call in an anonymous PrintOption that execute runs
 * under this instance's lock. executeOption hands that option to its run method with the held
 * printer, and it prints and swallows any exception, so failures inside an option do not reach the
 * caller. Query methods such as status, width and feature checks call the printer directly without
 * that lock, and openChannel builds a separate instance over another printer unit.
 */
package unnamed;

import com.vellerel.print.service.originService.Alignment;
import com.vellerel.print.service.originService.BarCode;
import com.vellerel.print.service.originService.Format;
import com.vellerel.print.service.originService.ImageData;
import com.vellerel.print.service.originService.MonochromeBmp;
import com.vellerel.print.service.originService.ScaleMode;
import com.vellerel.print.service.originService.SpeedMode;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;

import java.io.ByteArrayInputStream;

public class PrinterServiceImpl extends PrintOrignService.Stub {
    /**
     * The device every option and query runs against; the constructor sets it once and other
     * methods read it through getPrinter, though the field itself is public.
     */
    public Printer printer;

    public PrinterServiceImpl(Printer printer) {
        this.printer = printer;
    }

    /* 设置灰度 */
    @Override
    public void setGray(final int gray) {
        Logger.debug("setGray:" + gray);
        // The gray value is captured by the anonymous option and passed to the held printer's g0
        // only when execute runs the option, so the call blocks while another option on this
        // instance is running.
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().g0(gray);
            }
        });
    }

    @Override
    public void printAlignedText(final Alignment align, final String text) {
        Logger.debug("printText:" + align);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // A null alignment skips mapAlignment and passes the text alone to Y. Any other
                // alignment goes through X with the mapped value, and a value matching none of
                // LEFT, RIGHT or CENTER falls back to LEFT.
                if (align == null) {
                    printer.Y(text);
                } else {
                    printer.X(mapAlignment(align.getAlignment()), text);
                }
            }
        });
    }

    @Override
    public boolean isSupportBack() {
        Logger.debug("isSupportBack");
        // Feature queries like this one call the printer directly rather than through execute, so
        // they neither wait on the instance lock nor have their exceptions caught by
        // executeOption.
        return getPrinter().B();
    }

    @Override
    public boolean isSupportCutter() {
        Logger.debug("isSupportCutter");
        return getPrinter().C();
    }

    /* 获取打印机状态 */
    @Override
    public int getStatus() {
        Logger.debug("getStatus");
        // 255 is what the caller gets when the printer's x call throws RequestException; the stack
        // trace is printed and no other exception type is caught here.
        int result = 255;
        try {
            result = getPrinter().x();
        } catch (RequestException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void cut() {
        Logger.debug("feedToNextMark");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.r();
            }
        });
    }


    /* 文字行格式 */
    @Override
    public void setFormat(final Format format) {
        Logger.debug("setFormat");
        // Conversion runs on the caller's thread before any lock is taken; a null format makes
        // toPrinterFormat return null, and the method returns without queuing anything.
        final Printer.Format printerFormat = toPrinterFormat(format);
        if (printerFormat == null)
            return;
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().f0(printerFormat);
            }
        });
    }

    @Override
    public void setAutoTrunc(final boolean autoTrunc) {
        Logger.debug("setAutoTrunc:" + autoTrunc);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().e0(autoTrunc);
            }
        });
    }

    @Override
    public void feedLine(final int lines) {
        Logger.debug("feedLine:" + lines);
        // The line count is passed through as given; no range check happens here, and feedPix
        // below treats its pixel count the same way.
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.n(lines);
            }
        });
    }

    @Override
    public void feedPix(final int pixels) {
        Logger.debug("feedPix:" + pixels);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.o(pixels);
            }
        });
    }

    @Override
    public void restoreTextLineAdjustment() {
        Logger.debug("restoreTextLineAjustment");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().d0();
            }
        });
    }

    @Override
    public void setPackageName(final String packageName) {
        Logger.debug("packageName");
        // b0 is invoked on the Printer class rather than on the held instance, so the package name
        // goes through no option and takes no lock.
        Printer.b0(packageName);
    }

    /**
     * Synchronized on this instance, so options from different threads on the same service run one
     * after another; an instance created by openChannel uses its own monitor and is not serialized
     * with this one.
     */
    public final synchronized void execute(PrintOption option) {
        executeOption(option);
    }

    /**
     * Starts from LEFT, so null or any AlignmentValue other than the three matched ones maps to
     * LEFT; for example CENTER yields Printer.Alignment.CENTER while null yields LEFT.
     */
    public final Printer.Alignment mapAlignment(Alignment.AlignmentValue oldAlign) {
        Printer.Alignment newAlign = Printer.Alignment.LEFT;
        if (Alignment.AlignmentValue.LEFT == oldAlign) {
            newAlign = Printer.Alignment.LEFT;
        } else if (Alignment.AlignmentValue.RIGHT == oldAlign) {
            newAlign = Printer.Alignment.RIGHT;
        } else if (Alignment.AlignmentValue.CENTER == oldAlign) {
            newAlign = Printer.Alignment.CENTER;
        }
        return newAlign;
    }

    /* 输出单色图片 */
    @Override
    public void printMonochromeBmp(final MonochromeBmp bmp) {
        Logger.debug("printMonochromeBmp:" + bmp);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // The flag selects the printer call. Flag 1 sends the id and raw bitmap data to U,
                // 2 sends the mask to S with a scale factor, 3 sends the name to R with a scale
                // factor, and 4 sends the id and name to T. Any other flag prints nothing.
                switch (bmp.getFlag()) {
                    case 1:
                        printer.U(bmp.getBmpId(), bmp.getBmpData());
                        break;
                    case 2:
                        // A missing factor or factor value leaves this case without any printer
                        // call rather than falling back to a default scale.
                        if (bmp.getFactor() == null
                                || bmp.getFactor().getFactor() == null)
                            break;
                        // Each service factor maps to the Printer.Factor of the same name; a value
                        // outside BMP1X1 to BMP5X5 matches no case and no call is made.
                        switch (bmp.getFactor().getFactor()) {
                            case BMP1X1:
                                printer.S(bmp.getBmpId(), Printer.Factor.BMP1X1, bmp.getMask());
                                break;
                            case BMP2X2:
                                printer.S(bmp.getBmpId(), Printer.Factor.BMP2X2, bmp.getMask());
                                break;
                            case BMP3X3:
                                printer.S(bmp.getBmpId(), Printer.Factor.BMP3X3, bmp.getMask());
                                break;
                            case BMP4X4:
                                printer.S(bmp.getBmpId(), Printer.Factor.BMP4X4, bmp.getMask());
                                break;
                            case BMP5X5:
                                printer.S(bmp.getBmpId(), Printer.Factor.BMP5X5, bmp.getMask());
                                break;
                        }
                        break;
                    case 3:
                        if (bmp.getFactor() == null
                                || bmp.getFactor().getFactor() == null)
                            break;
                        // Same factor mapping as case 2, but the bitmap name is passed to R
                        // instead of the mask.
                        switch (bmp.getFactor().getFactor()) {
                            case BMP1X1:
                                printer.R(bmp.getBmpId(), Printer.Factor.BMP1X1, bmp.getName());
                                break;
                            case BMP2X2:
                                printer.R(bmp.getBmpId(), Printer.Factor.BMP2X2, bmp.getName());
                                break;
                            case BMP3X3:
                                printer.R(bmp.getBmpId(), Printer.Factor.BMP3X3, bmp.getName());
                                break;
                            case BMP4X4:
                                printer.R(bmp.getBmpId(), Printer.Factor.BMP4X4, bmp.getName());
                                break;
                            case BMP5X5:
                                printer.R(bmp.getBmpId(), Printer.Factor.BMP5X5, bmp.getName());
                                break;
                        }
                        break;
                    case 4:
                        printer.T(bmp.getBmpId(), bmp.getName());
                        break;
                }
            }
        });
    }

    /**
     * Builds a fresh Printer.Format on each call. Spacing is copied unconditionally, while each
     * scale or size field is set only when the source value is non-null, so null fields keep what
     * the new Format already holds.
     */
    public final Printer.Format toPrinterFormat(Format oldFormat) {
        Logger.debug("getFormat:" + oldFormat);
        if (oldFormat == null) {
            return null;
        }
        Printer.Format format = new Printer.Format();
        format.n(oldFormat.getSpacingX());
        format.o(oldFormat.getSpacingY());
        if (oldFormat.getPicScale() != null) {
            // Each switch in this method maps a service enum value to the Printer.Format constant
            // of the same name; a value with no matching case sets nothing for that field.
            switch (oldFormat.getPicScale()) {
                case SC1x1:
                    format.m(Printer.Format.PicScale.SC1x1);
                    break;
                case SC2x2:
                    format.m(Printer.Format.PicScale.SC2x2);
                    break;
                case SC3x3:
                    format.m(Printer.Format.PicScale.SC3x3);
                    break;
            }
        }
        if (oldFormat.getAscScale() != null) {
            switch (oldFormat.getAscScale()) {
                case SC1x1:
                    format.i(Printer.Format.AscScale.SC1x1);
                    break;
                case SC2x1:
                    format.i(Printer.Format.AscScale.SC2x1);
                    break;
                case SC2x1SP:
                    format.i(Printer.Format.AscScale.SC2x1SP);
                    break;
                case SC1x2:
                    format.i(Printer.Format.AscScale.SC1x2);
                    break;
                case SC2x2:
                    format.i(Printer.Format.AscScale.SC2x2);
                    break;
                case SC1x3:
                    format.i(Printer.Format.AscScale.SC1x3);
                    break;
                case SC2x3:
                    format.i(Printer.Format.AscScale.SC2x3);
                    break;
                case SC3x1:
                    format.i(Printer.Format.AscScale.SC3x1);
                    break;
                case SC3x2:
                    format.i(Printer.Format.AscScale.SC3x2);
                    break;
                case SC3x3:
                    format.i(Printer.Format.AscScale.SC3x3);
                    break;
            }
        }
        if (oldFormat.getAscSize() != null) {
            switch (oldFormat.getAscSize()) {
                case DOT5x7:
                    format.j(Printer.Format.AscSize.DOT5x7);
                    break;
                case DOT7x7:
                    format.j(Printer.Format.AscSize.DOT7x7);
                    break;
                case DOT16x8:
                    format.j(Printer.Format.AscSize.DOT16x8);
                    break;
                case DOT24x12:
                    format.j(Printer.Format.AscSize.DOT24x12);
                    break;
                case DOT24x8:
                    format.j(Printer.Format.AscSize.DOT24x8);
                    break;
                case DOT32x12:
                    format.j(Printer.Format.AscSize.DOT32x12);
                    break;
            }
        }
        if (oldFormat.getHzScale() != null) {
            switch (oldFormat.getHzScale()) {
                case SC1x1:
                    format.k(Printer.Format.HzScale.SC1x1);
                    break;
                case SC2x1:
                    format.k(Printer.Format.HzScale.SC2x1);
                    break;
                case SC1x2:
                    format.k(Printer.Format.HzScale.SC1x2);
                    break;
                case SC2x2:
                    format.k(Printer.Format.HzScale.SC2x2);
                    break;
                case SC1x3:
                    format.k(Printer.Format.HzScale.SC1x3);
                    break;
                case SC2x3:
                    format.k(Printer.Format.HzScale.SC2x3);
                    break;
                case SC3x1:
                    format.k(Printer.Format.HzScale.SC3x1);
                    break;
                case SC3x2:
                    format.k(Printer.Format.HzScale.SC3x2);
                    break;
                case SC3x3:
                    format.k(Printer.Format.HzScale.SC3x3);
                    break;
            }
        }
        if (oldFormat.getHzSize() != null) {
            switch (oldFormat.getHzSize()) {
                case DOT16x16:
                    format.l(Printer.Format.HzSize.DOT16x16);
                    break;
                case DOT24x24:
                    format.l(Printer.Format.HzSize.DOT24x24);
                    break;
                case DOT24x16:
                    format.l(Printer.Format.HzSize.DOT24x16);
                    break;
                case DOT32x24:
                    format.l(Printer.Format.HzSize.DOT32x24);
                    break;
            }
        }
        return format;
    }

    public final Printer getPrinter() {
        return printer;
    }

    /**
     * A null option is logged as an error and dropped. Exceptions from the option are printed and
     * swallowed, so a failing call leaves later calls unaffected and the void service methods
     * return normally.
     */
    public void executeOption(PrintOption option) {
        if (option == null) {
            Logger.error("printOpt is null");
            return;
        }
        try {
            option.run(getPrinter());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getValidWidth() {
        Logger.debug("getValidWidth");
        // Read straight from the printer on the caller's thread, outside execute and its lock.
        return getPrinter().y();

    }

    /* 获取错误信息 */
    @Override
    public String getErrorInfo(final int errorCode) {
        Logger.debug("getErrorDescription:" + errorCode);
        // Static lookup on the Printer class with the given code; no instance or lock is involved.
        return Printer.s(errorCode);
    }

    @Override
    public void setMode(final int mode) {
        Logger.debug("setMode:" + mode);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().i0(mode);
            }
        });
    }

    @Override
    public void cutPaper() {
        Logger.debug("cutPaper");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.l();
            }
        });
    }

    @Override
    public void printMid(final String text) {
        Logger.debug("printMid:" + text);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.P(text);
            }
        });
    }

    /* 输出混合文字 */
    @Override
    public void printMixText(final Format format, final String text) {
        Logger.debug("printMixText:" + text);
        // As in setFormat, a null format returns before anything is queued, so the text is not
        // printed at all.
        final Printer.Format printerFormat = toPrinterFormat(format);
        if (printerFormat == null)
            return;
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.Q(printerFormat, text);
            }
        });
    }

    @Override
    public void printImageNew(final Alignment align, final byte[] dataBuf) {
        Logger.debug("printImageNew:align:" + align + " byte:" + dataBuf);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // Unlike printAlignedText there is no null branch, so align must be non-null for
                // the image to be printed.
                printer.O(mapAlignment(align.getAlignment()), dataBuf);
            }
        });
    }

    /**
     * 功能：二维码打印
     */
    @Override
    public void printQrCode(final int offset, final Alignment align, final String content, final int ecLevel, final int imageHeight) {
        Logger.debug("printQrCode:offset:" + offset + "align:" + align
                + "printName:" + content + "eclevel:" + ecLevel + "imageHeight:" + imageHeight);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // With no alignment, offset is used as a horizontal offset. Otherwise
                // offset is ignored and the mapped alignment positions the code.
                if (align == null) {
                    printer.V(offset, new QrCodeParams(content, ecLevel), imageHeight);
                } else {
                    printer.W(mapAlignment(align.getAlignment()), new QrCodeParams(content, ecLevel), imageHeight);
                }
            }
        });
    }

    @Override
    public boolean isSupportBM() {
        Logger.debug("isSupportBM");
        return getPrinter().A();
    }

    /* 输出文字 */
    @Override
    public void println(final int xOffset, final String text) {
        Logger.debug("println:offset:" + xOffset + " text:" + text);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // An offset of zero or below, such as 0 or -5, sends only the text to a0; a
                // positive offset such as 12 is passed to Z together with the text.
                if (xOffset <= 0) {
                    printer.a0(text);
                } else {
                    printer.Z(xOffset, text);
                }
            }
        });
    }

    @Override
    public void setPrintFormat(final int format, final int value) {
        Logger.debug("setPrintFormat:format:" + format + " value:" + value);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().k0(format, value);
            }
        });
    }

    @Override
    public void repeat(final int times) {
        Logger.debug("repeat:" + times);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().c0(times);
            }
        });
    }

    @Override
    public void printImage(final ImageData data) {
        Logger.debug("printImage:" + data);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                // The type picks the source. Type 1 passes raw data with explicit width and
                // height, 2 and 3 pass an image by offset or mapped alignment, and 4 and 5 wrap
                // the byte data in a ByteArrayInputStream, placed by offset or alignment. Any
                // other type prints nothing.
                switch (data.getType()) {
                    case 1:
                        printer.J(data.getOffset(), data.getWidth(), data.getHeight(), data.getData());
                        break;
                    case 2:
                        printer.L(data.getOffset(), data.getImage());
                        break;
                    case 3:
                        // Types 3 and 5 read data.getAlignment(), so the ImageData must carry an
                        // alignment for them; types 1, 2 and 4 use the offset instead.
                        printer.N(mapAlignment(data.getAlignment().getAlignment()), data.getImage());
                        break;
                    case 4:
                        printer.K(data.getOffset(), new ByteArrayInputStream(data.getData()));
                        break;
                    case 5:
                        printer.M(mapAlignment(data.getAlignment().getAlignment()), new ByteArrayInputStream(data.getData()));
                        break;
                }
            }
        });
    }

    @Override
    public void printBarCode(final BarCode barCode) {
        Logger.debug("printBarCode:" + barCode);
        // The type is read before any option is built, so an unmatched type returns without
        // calling execute. Types 4 and 5 need an alignment, type 1 uses only the content, and
        // types 2 and 3 add offset and code type.
        switch (barCode.getType()) {
            case 1:
                execute(new PrintOption() {
                    @Override
                    public void apply(Printer printer) {
                        printer.I(barCode.getContent());
                    }
                });
                break;
            case 2:
                execute(new PrintOption() {
                    @Override
                    public void apply(Printer printer) {
                        printer.E(barCode.getWidth(), barCode.getHeight(), barCode.getOffset(), barCode.getCodeType(), barCode.getContent());
                    }
                });
                break;
            case 3:
                execute(new PrintOption() {
                    @Override
                    public void apply(Printer printer) {
                        printer.F(barCode.getOffset(), barCode.getCodeType(), barCode.getContent());
                    }
                });
                break;
            case 4:
                execute(new PrintOption() {
                    @Override
                    public void apply(Printer printer) {
                        printer.G(mapAlignment(barCode.getAlignment().getAlignment()), barCode.getWidth(), barCode.getHeight(), barCode.getContent());
                    }
                });
                break;
            case 5:
                execute(new PrintOption() {
                    @Override
                    public void apply(Printer printer) {
                        printer.H(mapAlignment(barCode.getAlignment().getAlignment()), barCode.getContent());
                    }
                });
                break;
        }
    }

    @Override
    public void adjustTextLine() {
        Logger.debug("ajustTextLine");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().g();
            }
        });
    }

    @Override
    public void feedToNextMark() {
        Logger.debug("feedToNextMark");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                printer.q();
            }
        });
    }

    @Override
    public void setLinesAllowedForLack(final int lines) {
        Logger.debug("setLinesAllowedForLack:" + lines);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().h0(lines);
            }
        });
    }

    @Override
    public PrintOrignService openChannel(String printUnit) {
        // The new service wraps the Printer obtained for printUnit and locks on itself, so its
        // options may interleave with this instance's.
        return new PrinterServiceImpl(Printer.w(printUnit));
    }

    @Override
    public void autoCutPaper() {
        Logger.debug("autoCutPaper");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().h();
            }
        });
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode) {
        // A null mode object or mode value returns before logging, so such calls leave no debug
        // trace and send nothing.
        if (scaleMode == null || scaleMode.getScaleMode() == null)
            return;
        Logger.debug("setScaleMode:" + scaleMode.getScaleMode());
        // NORMAL is the default and only BASE16X8 replaces it, so every other service scale mode
        // is sent as NORMAL.
        Printer.ScaleMode printerMode = Printer.ScaleMode.NORMAL;
        switch (scaleMode.getScaleMode()) {
            case BASE16X8:
                printerMode = Printer.ScaleMode.BASE16X8;
                break;
        }
        final Printer.ScaleMode finalMode = printerMode;
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().l0(finalMode);
            }
        });
    }

    @Override
    public void startUnderline() {
        Logger.debug("startUnderline");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().o0();
            }
        });
    }

    @Override
    public void setSpeedMode(SpeedMode speedMode) {
        if (speedMode == null || speedMode.getSpeedMode() == null)
            return;
        Logger.debug("setSpeedMode:" + speedMode.getSpeedMode());
        // FASTMODE is the default and only SLOWMODE replaces it; null input has already returned
        // above.
        Printer.SpeedMode printerSpeedMode = Printer.SpeedMode.FASTMODE;
        switch (speedMode.getSpeedMode()) {
            case SLOWMODE:
                printerSpeedMode = Printer.SpeedMode.SLOWMODE;
                break;
        }
        final Printer.SpeedMode finalSpeedMode = printerSpeedMode;
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().m0(finalSpeedMode);
            }
        });
    }

    @Override
    public void endUnderline() {
        Logger.debug("endUnderline");
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().m();
            }
        });
    }

    @Override
    public void setPageSpace(final int space) {
        Logger.debug("setPageSpace:" + space);
        execute(new PrintOption() {
            @Override
            public void apply(Printer printer) {
                PrinterServiceImpl.this.getPrinter().j0(space);
            }
        });
    }
}
