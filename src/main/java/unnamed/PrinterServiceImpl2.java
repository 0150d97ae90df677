/*
 * Turns calls on the print service interface into PrintTask objects and runs them against the
 * Printer device API on the handler's looper. Plain text is gathered as TextModel segments in
 * textBuffer. A task is built only when a newline completes a line, and that task lays the
 * segments out to the printer's valid width. Tasks are posted straight to PrintHandler unless
 * buffering is on; in that case they collect in taskBuffer until a commit posts them together as
 * one PrintJob. Most non-text requests call flushTextBuffer first, so pending partial text prints
 * before them. The static lastTextFormat and lastBoldFlag record what was last sent to the printer
 * and are reset before each handled message, so format calls are made only when the format
 * differs.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vellerel.print.service.exception.PrintErrorException;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.SystemInfomation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Adapts the print service interface to the Printer device API. Each call either replies to its
 * callback at once or wraps its work in a PrintTask. A PrintTask runs on the handler's looper, or is
 * held in taskBuffer while buffering is true. Text is gathered in textBuffer until a newline
 * completes a line.
 */
public class PrinterServiceImpl2 extends IPrintService.PrintServiceStub {
    /**
     * Static counter shared by every instance. It is raised only inside the cutPaper task, read by
     * getCutPaperTimes, and never reset by printerInit.
     */
    public static int cutCount = 0;

    /**
     * Built in the constructor on the given looper. Every printer operation reaches the device
     * through a message with what 1 on this handler.
     */
    public Handler handler = null;
    /**
     * While true, enqueueTask holds tasks in taskBuffer instead of posting them, and
     * innerPrintText sends no immediate reply for a partial line. enterPrinterBuffer sets it;
     * exitPrinterBuffer and printerInit clear it.
     */
    public boolean buffering = false;
    public Context context;
    /**
     * Current text format, changed in place by setFontSize and printerInit. Text segments and the
     * column and barcode tasks take the result of copyFormat at call time rather than this object
     * itself.
     */
    public Printer.Format textFormat = new Printer.Format();
    /**
     * Current alignment. It is stamped on each text segment as the segment is added, and it is
     * captured by the QR, bitmap and barcode calls when they enqueue their task.
     */
    public Printer.Alignment alignment = Printer.Alignment.LEFT;
    /**
     * Segments waiting for a newline. At 10000 entries innerPrintText refuses more text and
     * reports 1006.
     */
    public List<TextModel> textBuffer = new ArrayList<>();
    /**
     * Tasks held while buffering, up to 10000; enqueueTask finishes a further task with 1006.
     */
    public List<PrintTask> taskBuffer = new ArrayList<>();
    /**
     * Last format passed to updateTextFormat; null means the next comparison counts as a change.
     * It is static, so all instances share it, and PrintHandler sets it back to null before each
     * task.
     */
    public static Printer.Format lastTextFormat = null;
    public static Boolean lastBoldFlag = null;
    /**
     * Read from printer.y() on first use and then kept for the life of the process. It is shared
     * by all instances and used by every width calculation.
     */
    public static Integer cachedValidWidth = null;

    /**
     * Sets the same defaults as printerInit (size 24, left alignment, empty buffers).
     * handleMessage blocks the looper's thread until each print session ends, so messages on that
     * looper run one at a time.
     */
    public PrinterServiceImpl2(Context context, Looper looper) {
        this.context = context;
        handler = new PrinterServiceImpl2.PrintHandler(context, looper);
        buffering = false;
        PrinterTextLayout.applyFontSizeFormat(textFormat, 24);
        alignment = Printer.Alignment.LEFT;
        textBuffer.clear();
        taskBuffer.clear();
    }

    /**
     * Static bridges through which the anonymous PrintTask classes reach instance methods; each
     * one only forwards its arguments.
     */
    public static int getValidWidthOf(PrinterServiceImpl2 service, Printer printer) {
        return service.getValidWidth(printer);
    }

    public static void printColumnsNow(PrinterServiceImpl2 service, Printer printer, String[] text, Printer.Format format,
            Printer.Alignment[] alignment, int[] width) {
        service.printColumnsInternal(printer, text, format, alignment, width);
    }

    public static boolean isFormatChanged(PrinterServiceImpl2 service, Printer.Format format) {
        return service.updateTextFormat(format);
    }

    /**
     * Post-increment, so the return value is the count before this cut.
     */
    public static int incrementCutCount() {
        return cutCount++;
    }

    public static Printer.Format setLastTextFormat(Printer.Format format) {
        lastTextFormat = format;
        return format;
    }

    public static Boolean setLastBoldFlag(Boolean flag) {
        lastBoldFlag = flag;
        return flag;
    }

    /**
     * The first caller's printer decides the cached value; later calls return it even if another
     * Printer is passed.
     */
    public final int getValidWidth(Printer printer) {
        if (cachedValidWidth == null) {
            cachedValidWidth = printer.y();
        }
        return cachedValidWidth;
    }

    /**
     * Completes any pending partial line by feeding a newline through innerPrintText, which turns
     * the buffered segments into a task queued ahead of whatever the caller enqueues next. For
     * example, printText("Total") followed by cutPaper leaves "Total" buffered; the flush splits
     * "\n" into ["", ""], adds a "\n" segment, and enqueues a task for ["Total", "\n"] before the
     * cut. The callback is null, so this implicit line reports nothing, and exceptions are only
     * printed.
     */
    public final void flushTextBuffer() {
        if (!textBuffer.isEmpty()) {
            Logger.info("textBuffer is not empty, to print \\n");
            try {
                innerPrintText("\n", textFormat, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Null or empty text replies 0 at once unless buffering. Text without a newline is appended to
     * textBuffer and answered immediately, again unless buffering. Text with a newline closes the
     * pending line: the callback goes to the print task instead of getting a reply here. For
     * example, with "Total: " pending, "12\nNext" buffers "12\n", queues a task for ["Total: ",
     * "12\n"], and leaves "Next" pending.
     */
    public final void innerPrintText(final String text, final Printer.Format format, final IPrintCallback callback) throws RemoteException {
        Logger.info("innerPrintText:" + text);
        if (TextUtils.isEmpty(text)) {
            Logger.info("empty text!");
            if (!buffering) {
                if (callback != null) {
                    CallbackWrapper.wrap(callback).reportResult(true, 0, null);
                }
            }
            return;
        }

        // The limit of -1 keeps trailing empty strings, so "a\n" gives ["a", ""] and takes the
        // line-completing branch, while "a" gives ["a"].
        String[] pieces = text.split("\n", -1);
        Logger.info("arr size:" + pieces.length);
        if (pieces.length >= 2) {
            for (int i = 0; i < pieces.length - 1; i++) {
                // If the cap is hit part way through, segments already added by this call stay in
                // textBuffer and no task is queued.
                if (textBuffer.size() >= 10000) {
                    Logger.info("text buffer already over flow:" + text);
                    CallbackWrapper.wrap(callback).reportResult(true, 1006, ErrorMessages.getMessage(1006));
                    return;
                }
                TextModel segment = new TextModel(PrinterTextLayout.copyFormat(format), alignment, pieces[i] + "\n");
                textBuffer.add(segment);
            }

            // Takes a snapshot because textBuffer is reused for new text before the task runs on
            // the handler thread.
            final List<TextModel> segments = new ArrayList<>(textBuffer);
            textBuffer.clear();

            // An empty last piece means the text ended in a newline, so nothing is left pending.
            if (!"".equals(pieces[pieces.length - 1])) {
                TextModel lastSegment = new TextModel(PrinterTextLayout.copyFormat(format), alignment, pieces[pieces.length - 1]);
                textBuffer.add(lastSegment);
            }

            enqueueTask(new PrintTask(callback) {
                @Override
                public void execute(Printer printer) {
                    Logger.error("pint text buffer:" + segments);
                    // From here on the code runs on the handler thread during the print session.
                    // splitLinesToWidth regroups the segments into printed lines that fit
                    // validWidth.
                    int validWidth = getValidWidthOf(PrinterServiceImpl2.this, printer);
                    Logger.error("valid width:" + validWidth);
                    List<List<TextModel>> lines;
                    lines = PrinterTextLayout.splitLinesToWidth(segments, validWidth);
                    for (List<TextModel> line : lines) {

                        if (line.isEmpty() || line == null) {
                            printer.a0(" ");
                            continue;
                        }

                        // Stays true while every later segment matches the first one in c() and
                        // b(). A single-segment line takes the plain path below.
                        boolean allEqual = true;
                        Printer.Format standardFormat = null;
                        StringBuilder buf = new StringBuilder();
                        for (TextModel segment : line) {
                            buf.append(segment.getText());
                            if (standardFormat == null) {
                                standardFormat = segment.getFormat();
                                continue;
                            }
                            if (standardFormat.c() != segment.getFormat().c() || standardFormat.b() != segment.getFormat().b()) {
                                allEqual = false;
                            }
                        }

                        // Lines whose segments differ in c() or b() are padded by padToWidth and
                        // sent segment by segment with their own formats through Q. Uniform lines
                        // are sent as one string through X.
                        if (!allEqual) {
                            PrinterTextLayout.padToWidth(line, validWidth);
                            for (TextModel segment : line) {
                                printer.Q(segment.getFormat(), segment.getText());
                            }
                        } else {
                            // Segments on one line can carry different alignments if setAlignment
                            // was called mid-line; the last segment's alignment is used. This
                            // local hides the field of the same name.
                            Printer.Alignment alignment = line.get(line.size() - 1).getAlignment();
                            // f0 is called only when the line's format differs from lastTextFormat
                            // in b(), c(), d() or e(), or when it is the first format since the
                            // session started.
                            if (isFormatChanged(PrinterServiceImpl2.this, standardFormat)) {
                                printer.f0(standardFormat);
                            }
                            printer.X(alignment, buf.toString());
                        }
                    }
                }
            });
        } else {
            if (textBuffer.size() >= 10000) {
                Logger.info("text buffer over flow:" + text);
                CallbackWrapper.wrap(callback).reportResult(true, 1006, ErrorMessages.getMessage(1006));
                return;
            }
            TextModel segment = new TextModel(PrinterTextLayout.copyFormat(format), alignment, text);
            textBuffer.add(segment);
            if (!buffering) {
                if (callback != null) {
                    Logger.info("add text:" + text);
                    CallbackWrapper.wrap(callback).reportResult(true, 0, null);
                }
            }
        }
    }

    /**
     * A commit is only meaningful while buffering. Outside it, the callback gets 1004 and nothing
     * is sent. The job takes a copy of taskBuffer, which is cleared for the next commands.
     */
    public final void commitTaskBuffer(IPrintCallback callback) {
        if (!buffering) {
            try {
                if (callback != null) {
                    CallbackWrapper.wrap(callback).reportResult(true, 1004, ErrorMessages.getMessage(1004));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        // The job is posted even when taskBuffer is empty. buffering is left as it is, so a commit
        // without exit keeps collecting later tasks into a fresh buffer.
        PrintJob job = new PrintJob(callback, new ArrayList<>(taskBuffer));
        Message msg = handler.obtainMessage(1, job);
        handler.sendMessage(msg);
        taskBuffer.clear();
    }

    /**
     * Skips the buffering check and the text flush. Self-check and status therefore run even while
     * buffering, and run ahead of tasks still held in taskBuffer.
     */
    public final void postImmediate(PrintTask task) {
        Message msg = handler.obtainMessage(1, task);
        handler.sendMessage(msg);
    }

    /**
     * The task is posted when buffering is off. When buffering is on it is stored, or at the 10000
     * cap it is finished with 1006 at once and dropped.
     */
    public final void enqueueTask(PrintTask task) {
        if (buffering) {
            if (taskBuffer.size() >= 10000) {
                Logger.info("printOptBuffer size until max:" + taskBuffer.size());
                task.finish(1006);
            } else {
                taskBuffer.add(task);
            }
        } else {
            Message msg = handler.obtainMessage(1, task);
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true and records the flag when nothing is recorded yet or when the flag differs. For
     * example, after a reset, false returns true; a second false returns false.
     */
    public final boolean updateBoldFlag(boolean flag) {
        if (lastBoldFlag == null) {
            lastBoldFlag = flag;
            return true;
        }
        if (flag == lastBoldFlag) {
            return false;
        } else {
            lastBoldFlag = flag;
            return true;
        }
    }

    /**
     * The first call after a reset stores the argument, even null, and returns true. After that a
     * null format returns false. Only b(), c(), d() and e() are compared. The stored value is the
     * object reference, so later in-place changes to that same object change what is compared.
     */
    public final boolean updateTextFormat(Printer.Format format) {
        if (lastTextFormat == null) {
            lastTextFormat = format;
            Logger.info("first change text format:" + lastTextFormat);
            return true;
        }
        if (format == null) {
            return false;
        }
        if (format.b() == lastTextFormat.b()
                && format.c() == lastTextFormat.c()
                && format.d() == lastTextFormat.d()
                && format.e() == lastTextFormat.e()) {
            return false;
        } else {
            lastTextFormat = format;
            Logger.info("change text format:" + lastTextFormat);
            return true;
        }
    }

    /**
     * Wraps each cell to its column width, pads shorter columns with empty rows, then sends each
     * row as the concatenation of aligned cells plus a newline through Y. With no columns, max
     * stays 0 and nothing is sent.
     */
    public final void printColumnsInternal(Printer printer, String[] text, Printer.Format format, Printer.Alignment[] alignment, int[] width) {

        List<List<String>> lists = new ArrayList<>();
        int validWidth = getValidWidth(printer);
        // A single column narrower than validWidth - 100 is widened to the full width. For
        // example, with validWidth 384, 200 becomes 384 but 300 is kept. The caller's array is
        // changed.
        if (width.length == 1) {
            if (width[0] < validWidth - 100) {
                Logger.info("reset width:" + width[0] + " to " + validWidth);
                width[0] = validWidth;
            }
        }

        int max = 0;
        for (int k = 0; k < text.length; k++) {
            lists.add(PrinterTextLayout.wrapText(text[k], format, width[k]));
            if (lists.get(k).size() > max) {
                max = lists.get(k).size();
            }
        }

        for (int i = 0; i < lists.size(); i++) {
            int curSize = lists.get(i).size();
            for (int j = curSize; j < max; j++) {
                lists.get(i).add("");
            }
        }

        for (int i = 0; i < max; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < lists.size(); j++) {
                String cell = PrinterTextLayout.alignText(lists.get(j).get(i), format, alignment[j], width[j]);
                sb.append(cell);
            }
            sb.append("\n");
            // e0(false) and f0 are called only when the tracked flag or format changes, which
            // after a reset is the first row.
            if (updateBoldFlag(false)) {
                printer.e0(false);
            }
            if (updateTextFormat(format)) {
                printer.f0(format);
            }
            printer.Y(sb.toString());
        }
    }


    /**
     * Runs each PrintTask on the given looper. It initialises the driver, starts the print session,
     * blocks until the session ends, then releases the driver. Only what == 1 is handled.
     */
    public static class PrintHandler extends Handler {

        public Context context;

        public PrintHandler(Context context, Looper looper) {
            super(looper);
            this.context = context;
        }

        /**
         * Driver init failure finishes the task with 1002. Failure to start the session finishes
         * it with 1003 and releases the driver. Otherwise the thread waits until the session
         * reports a crash or finish, then releases the driver.
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.info("msg:" + msg);
            if (msg.what == 1) {
                final PrintTask task = (PrintTask) msg.obj;
                if (task == null) {
                    Logger.error("printOpt is null");
                    return;
                }
                try {
                    PrinterDriver.init(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    task.finish(1002);
                    return;
                }

                // Clearing the tracked format and flag makes the first text of every session
                // resend them.
                setLastTextFormat(null);
                setLastBoldFlag(null);

                final ConditionVariable wait = new ConditionVariable();
                Printer.Progress progress = new Printer.Progress() {
                    @Override
                    public void o(Printer printer) {
                        // When tryExecute returns false, x() is called instead.
                        if (!task.tryExecute(printer)) {
                            Logger.info("doPrint do nothing???");
                            printer.x();
                        }
                        Logger.info("doPrint done:" + task);
                    }

                    @Override
                    public void f() {
                        Logger.info("onCrash");
                        // The wait is opened before finish() so the handler thread does not stay
                        // blocked.
                        wait.open();
                        task.finish(1000);
                    }

                    @Override
                    public void u(int errorCode) {
                        Logger.info("onFinish:" + errorCode);
                        // Opens the wait before finish(), for the same reason as in f().
                        wait.open();
                        task.finish(errorCode);
                    }
                };
                try {
                    if (false) {
                        throw (RequestException) null;
                    }
                    progress.v();
                } catch (RequestException e) {
                    e.printStackTrace();
                    task.finish(1003);
                    PrinterDriver.release();
                    return;
                }
                // Blocks until f() or u() opens the wait, so the next message is not handled until
                // this session has ended.
                wait.block();
                PrinterDriver.release();
            }
        }
    }

    @Override
    public PrintOrignService getPrinter() {
        // Each call wraps a new Printer.w(null) result in a new PrinterServiceImpl.
        return new PrinterServiceImpl(Printer.w(null));
    }


    @Override
    public synchronized void printerSelfChecking(final IPrintCallback callback) {
        Logger.info("printerSelfChecking");
        PrintTask task = new PrintTask(callback) {
            @Override
            public void execute(final Printer printer) {
                Printer.Format f = new Printer.Format();

                PrinterTextLayout.applyFontSizeFormat(f, 16);
                printer.Q(f, "打印机自检\n");

                PrinterTextLayout.applyFontSizeFormat(f, 24);
                printer.Q(f, "打印机自检\n");

                PrinterTextLayout.applyFontSizeFormat(f, 32);
                printer.Q(f, "打印机自检\n");

                printer.n(4);
            }
        };
        postImmediate(task);
    }

    @Override
    public synchronized void lineWrap(final int lines, IPrintCallback callback) {
        Logger.info("lineWrap:" + lines);
        flushTextBuffer();
        enqueueTask(new PrintTask(callback) {
            @Override
            public void execute(Printer printer) {
                printer.n(lines);
            }
        });
    }

    @Override
    public synchronized int getPrintedLength() {
        Logger.info("getPrintedLength");
        return 0;
    }

    @Override
    public synchronized void printTextWithFont(String text, final String typeface, float fontSize, IPrintCallback callback) throws RemoteException {
        Logger.info("printTextWithFont:" + text + " typeface:" + typeface + " fontSize:" + fontSize);
        Printer.Format f = new Printer.Format();
        PrinterTextLayout.applyFontSizeFormat(f, fontSize);
        innerPrintText(text, f, callback);
    }

    @Override
    public void registerStatusListener(IPrintCallback callback) throws RemoteException {
        Logger.info("doesn't support");
        CallbackWrapper.wrap(callback).reportResult(true, 1005, ErrorMessages.getMessage(1005));
    }

    @Override
    public synchronized void printColumnsString(final String[] texts, final int[] weights, final int[] aligns, IPrintCallback callback) {
        Logger.info("printColumnsString:");
        flushTextBuffer();
        final Printer.Format format = PrinterTextLayout.copyFormat(textFormat);
        enqueueTask(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(final Printer printer) {
                if (texts == null || weights == null || aligns == null) {
                    Logger.error("printColumnsString 参数错误为空");
                    throw new PrintErrorException(1001, "printColumnsString 参数错误");
                }
                // 判断长度是否一致
                if (texts.length != weights.length || texts.length != aligns.length) {
                    Logger.error("printColumnsString 参数长度错误");
                    throw new PrintErrorException(1001, "printColumnsString 参数错误");
                }

                Printer.Alignment[] alignments = new Printer.Alignment[aligns.length];
                for (int a = 0; a < aligns.length; a++) {
                    if (aligns[a] == 0) {
                        alignments[a] = Printer.Alignment.LEFT;
                    } else if (aligns[a] == 1) {
                        alignments[a] = Printer.Alignment.CENTER;
                    } else if (aligns[a] == 2) {
                        alignments[a] = Printer.Alignment.RIGHT;
                    } else {
                        Logger.error("printColumnsString 对齐方式错误:" + aligns[a]);
                        throw new PrintErrorException(1001, "printColumnsString 对齐方式错误");
                    }
                }

                int validWidth = getValidWidthOf(PrinterServiceImpl2.this, printer);
                int[] colWidths = new int[weights.length];//实际每个宽度
                int total = 0;

                for (int i = 0; i < weights.length; i++) {
                    if (weights[i] < 0) {
                        Logger.error("printColumnsString 权重错误:" + weights[i]);
                        throw new PrintErrorException(1001, "printColumnsString 权重错误");
                    }
                    total += weights[i];
                }

                // The total is checked inside the loop, so an empty weights array skips the check
                // and prints nothing.
                for (int i = 0; i < weights.length; i++) {
                    // Multiplying before dividing keeps small weights from rounding to zero too
                    // early.
                    if (total == 0) {
                        Logger.error("printColumnsString 总权重错误:" + total);
                        throw new PrintErrorException(1001, "printColumnsString 权重错误");
                    }
                    colWidths[i] = weights[i] * validWidth / total;
                }

                printColumnsNow(PrinterServiceImpl2.this, printer, texts, format, alignments, colWidths);
            }
        });
    }

    @Override
    public synchronized int getCutPaperTimes() {
        Logger.info("getCutPaperTimes");
        return cutCount;
    }

    @Override
    public synchronized void setAlignment(int alignment, IPrintCallback callback) throws RemoteException {
        Logger.info("setAlignment:" + alignment);
        if (alignment == 0) {
            this.alignment = Printer.Alignment.LEFT;
        } else if (alignment == 1) {
            this.alignment = Printer.Alignment.CENTER;
        } else if (alignment == 2) {
            this.alignment = Printer.Alignment.RIGHT;
        } else {
            Logger.error("对齐方式错误:" + alignment);
            CallbackWrapper.wrap(callback).reportResult(true, 1001, "对齐方式错误");
            return;
        }
        CallbackWrapper.wrap(callback).reportResult(true, 0, null);
    }

    @Override
    public synchronized void commitPrinterBuffer() {
        Logger.info("commitPrinterBuffer");
        commitPrinterBufferWithCallback(null);
    }


    @Override
    public synchronized int getPrinterMode() {
        // Always returns 0.
        Logger.info("getPrinterMode");
        return 0;
    }

    @Override
    public synchronized void printColumnsText(final String[] text, final int[] width, final int[] alignment, IPrintCallback callback) {
        Logger.info("printColumnsText:" + text);
        flushTextBuffer();
        final Printer.Format format = PrinterTextLayout.copyFormat(textFormat);
        enqueueTask(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(Printer printer) {
                if (text == null || width == null || alignment == null) {
                    Logger.error("printColumnsText 参数错误为空");
                    throw new PrintErrorException(1001, "printColumnsText 参数错误");
                }
                if (text.length != width.length || text.length != alignment.length) {
                    Logger.error("printColumnsText 参数长度不一致");
                    throw new PrintErrorException(1001, "printColumnsText 参数错误");
                }


                // 这里是对齐方式处理
                Printer.Alignment[] alignments = new Printer.Alignment[alignment.length];
                int total = 0;
                // total is summed before negative widths are rejected, so a negative entry lowers
                // total before the checks below see it.
                for (int p = 0; p < alignment.length; p++) {
                    if (alignment[p] == 0) {
                        alignments[p] = Printer.Alignment.LEFT;
                    } else if (alignment[p] == 1) {
                        alignments[p] = Printer.Alignment.CENTER;
                    } else if (alignment[p] == 2) {
                        alignments[p] = Printer.Alignment.RIGHT;
                    } else {
                        Logger.error("printColumnsText 对齐方式错误：" + alignment[p]);
                        throw new PrintErrorException(1001, "printColumnsText 对齐方式错误");
                    }
                    total += width[p];
                }

                int charWidth = PrinterTextLayout.getAsciiWidth(format);

                int validWidth = getValidWidthOf(PrinterServiceImpl2.this, printer);
                int[] colWidths = new int[width.length];
                // A zero or negative total is rejected before any width is computed.
                if (total <= 0) {
                    Logger.error("printColumnsText 总长度错误：" + total);
                    throw new PrintErrorException(1001, "printColumnsText 总长度错误");
                }

                if (total * charWidth <= validWidth) {
                    for (int i = 0; i < width.length; i++) {
                        if (width[i] < 0) {
                            Logger.error("printColumnsText 长度错误：" + width[i]);
                            throw new PrintErrorException(1001, "printColumnsText 长度错误");
                        }
                        colWidths[i] = width[i] * charWidth;
                    }
                } else {
                    int totalW = 0;
                    for (int i = 0; i < width.length; i++) {
                        if (width[i] < 0) {
                            Logger.error("printColumnsText 长度错误：" + width[i]);
                            throw new PrintErrorException(1001, "printColumnsText 长度错误");
                        }
                        totalW += width[i];
                    }
                    if (totalW == 0) {
                        Logger.error("printColumnsText 总长度错误：" + totalW);
                        throw new PrintErrorException(1001, "printColumnsText 长度错误");
                    }
                    for (int i = 0; i < width.length; i++) {
                        colWidths[i] = width[i] * validWidth / totalW;
                    }
                }

                printColumnsNow(PrinterServiceImpl2.this, printer, text, format, alignments, colWidths);
            }
        });
    }

    @Override
    public synchronized int getPrinterBBMDistance() {
        Logger.info("getPrinterBBMDistance");
        return 0;
    }

    @Override
    public synchronized void setFontName(String typeface, IPrintCallback callback) throws RemoteException {
        Logger.info("setFontName:" + typeface);
        // do nothing
        CallbackWrapper.wrap(callback).reportResult(true, 0, null);
    }

    @Override
    public synchronized void printOriginalText(String text, IPrintCallback callback) throws RemoteException {
        Logger.info("printOriginalText text:" + text);
        CallbackWrapper.wrap(callback).reportResult(true, 1005, ErrorMessages.getMessage(1005));

    }

    @Override
    public synchronized void exitPrinterBufferWithCallback(boolean commit, IPrintCallback callback) {
        Logger.info("exitPrinterBufferWithCallback:" + commit);
        flushTextBuffer();
        if (commit) {
            commitTaskBuffer(callback);
        }
        buffering = false;
    }

    @Override
    public synchronized void printerInit() {
        Logger.info("printerInit");
        buffering = false;
        alignment = Printer.Alignment.LEFT;
        PrinterTextLayout.applyFontSizeFormat(textFormat, 24);
        textBuffer.clear();
        taskBuffer.clear();
    }

    @Override
    public synchronized void printText(String text, IPrintCallback callback) throws RemoteException {
        Logger.info("printText:" + text);
        innerPrintText(text, textFormat, callback);
    }

    @Override
    public void getPrinterStatus(IPrintCallback callback) {
        Logger.info("getPrinterStatus");
        postImmediate(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(Printer printer) {
                int status = printer.x();
                if (status != 0) {
                    throw new PrintErrorException(status);
                }
            }
        });
    }

    @Override
    public synchronized void printQRCode(final String data, final int moduleSize, final int errorLevel, IPrintCallback callback) {
        Logger.info("printQRCode data:" + data + " modulesize:" + moduleSize + " errorLevel:" + errorLevel);
        flushTextBuffer();
        final Printer.Alignment align = this.alignment;
        enqueueTask(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(Printer printer) {
                if (TextUtils.isEmpty(data)) {
                    Logger.error("printQRCode data参数错误");
                    throw new PrintErrorException(1001, "printQRCode data参数错误");
                }
                if (moduleSize <= 0 || moduleSize > 16) {
                    Logger.error("printQRCode 参数错误");
                    throw new PrintErrorException(1001, "printQRCode 参数错误");
                }

                int ecLevel = 3;
                if (errorLevel == 0) {
                    ecLevel = 0;
                } else if (errorLevel == 1) {
                    ecLevel = 1;
                } else if (errorLevel == 2) {
                    ecLevel = 2;
                } else if (errorLevel == 3) {
                    ecLevel = 3;
                } else {
                    Logger.error("printQRCode errorLevel错误");
                    throw new PrintErrorException(1001, "printQRCode errorLevel错误");
                }
                QrCodeParams params = new QrCodeParams(data, ecLevel);
                int size = moduleSize * 10 + 200;
                printer.W(align, params, size);
            }
        });
    }


    @Override
    public synchronized void commitPrinterBufferWithCallback(final IPrintCallback callback) {
        Logger.info("commitPrinterBufferWithCallback");
        flushTextBuffer();
        commitTaskBuffer(callback);
    }

    @Override
    public synchronized int getOpenDrawerTimes() {
        Logger.info("getOpenDrawerTimes");
        return 0;
    }

    @Override
    public synchronized void printBitmap(final Bitmap image, IPrintCallback callback) {
        Logger.info("printBitmap");
        flushTextBuffer();
        final Printer.Alignment align = this.alignment;
        enqueueTask(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(Printer printer) {
                Logger.info("printBitmap align:" + align);
                int validWidth = getValidWidthOf(PrinterServiceImpl2.this, printer);
                if (image == null) {
                    Logger.error("printBitmap 参数错误 图片为空:" + image);
                    throw new PrintErrorException(1001, "printBitmap  参数错误 图片为空");
                } else if (image.getWidth() > validWidth) {
                    Logger.error("printBitmap 参数错误 图片宽度超过:" + validWidth + " " + image.getWidth());
                    throw new PrintErrorException(1001, "printBitmap 参数错误 图片宽度超过:" + validWidth);
                }
                InputStream is = null;
                ByteArrayOutputStream bos = null;
                try {
                    bos = BmpEncoder.encodeMonochromeBmp(image);
                    is = new ByteArrayInputStream(bos.toByteArray());
                    printer.M(align, is);
                } finally {
                    if (bos != null) {
                        bos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            }
        });
    }


    @Override
    public synchronized void printBarcode(final String data, final int symbology, final int height, final int width, final int textPos, IPrintCallback callback) {
        Logger.info("data:" + data + " symbology:" + symbology + " height:" + height + " width:" + width + " textPosition" + textPos);
        flushTextBuffer();
        final Printer.Format textFormat = PrinterTextLayout.copyFormat(this.textFormat);
        final Printer.Alignment align = this.alignment;
        enqueueTask(new PrintTask(callback) {
            @Override
            @SneakyThrows
            public void execute(Printer printer) {
                if (TextUtils.isEmpty(data)) {
                    Logger.error("printBarCode data参数错误");
                    throw new PrintErrorException(1001, "printBarCode data参数错误");
                }

                if (height <= 0 || height > 255 ||
                        width < 2 || width > 6 ||
                        textPos < 0 || textPos > 3) {
                    Logger.error("printBarCode 参数错误");
                    throw new PrintErrorException(1001, "printBarCode 参数错误");
                }

                if (textPos == 1 || textPos == 3) {
                    if (isFormatChanged(PrinterServiceImpl2.this, textFormat)) {
                        printer.f0(textFormat);
                    }
                    printer.X(align, data + "\n");//实际打印条形码之前先把上面的文本打印出来
                }

                // Rounds down to a multiple of 8, with at least 1. For example, 20 gives 16, and 5
                // gives 0, which becomes 1.
                int barHeight = height / 8 * 8;
                if (barHeight == 0) {
                    barHeight = 1;
                }
                printer.G(align, width, barHeight, data);
                if (textPos == 2 || textPos == 3) {
                    if (isFormatChanged(PrinterServiceImpl2.this, textFormat)) {
                        printer.f0(textFormat);
                    }
                    printer.X(align, data + "\n");
                }
            }
        });
    }

    @Override
    public synchronized void cutPaper(IPrintCallback callback) {
        Logger.info("cutPaper");
        flushTextBuffer();
        enqueueTask(new PrintTask(callback) {
            @Override
            public void execute(Printer printer) {
                if (printer.C()) {
                    printer.n(3);
                    printer.l();
                    incrementCutCount();
                }
            }
        });
    }

    @Override
    public synchronized void setFontSize(float fontSize, IPrintCallback callback) throws RemoteException {
        Logger.info("setFontSize:" + fontSize);
        PrinterTextLayout.applyFontSizeFormat(textFormat, fontSize);
        CallbackWrapper.wrap(callback).reportResult(true, 0, null);
    }

    @Override
    public void printRawData(byte[] rawData, IPrintCallback callback) throws RemoteException {
        Logger.info("sendRAWData doesn't support");
        CallbackWrapper.wrap(callback).reportResult(true, 1005, ErrorMessages.getMessage(1005));
    }


    @Override
    public synchronized void enterPrinterBuffer(boolean autoClear) {
        Logger.info("enterPrinterBuffer:" + autoClear);
        flushTextBuffer();
        if (autoClear) {
            taskBuffer.clear();
        }
        buffering = true;
    }

    @Override
    public void clearBuffer() {
        Logger.info("clearBuffer");
        textBuffer.clear();
        taskBuffer.clear();
    }

    @Override
    public String getPrinterModel() {
        Logger.info("model:" + Build.MODEL);
        return android.os.Build.MODEL;
    }

    @Override
    public synchronized String getPrinterVersion() {
        Logger.info("getPrinterVersion");
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(version)) {
            version = "1.0.0";
        }
        return version;
    }

    @Override
    public synchronized String getSerialNumber() {
        Logger.info("getPrinterSerialNo");
        String serialNo = SystemInfomation.a().g();
        Logger.info("serial no:" + serialNo);
        return serialNo;
    }

    @Override
    public synchronized void exitPrinterBuffer(boolean commit) {
        Logger.info("exitPrinterBuffer:" + commit);
        exitPrinterBufferWithCallback(commit, null);
    }
}
