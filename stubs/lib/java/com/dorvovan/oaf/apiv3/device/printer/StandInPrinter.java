// Device stand-in for the payment terminal's built-in printer: appended content waits in the job
// until startPrint, which moves it to PrintedLog and reports success to the listener from the
// printer's own thread, as the device does.
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInPrinter implements Printer {
    private static final int SUCCESS = 0;
    private static final int ERROR_PARAM = -1;

    private final ExecutorService printThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInPrinter");
        thread.setDaemon(true);
        return thread;
    });
    private final List<PrintedLog.Entry> job = new ArrayList<>();
    private Typeface typeface = Typeface.DEFAULT;

    @Override
    public synchronized int initPrinter() {
        job.clear();
        return SUCCESS;
    }

    @Override
    public synchronized int setTypeface(Typeface typeface) {
        if (typeface == null) {
            return ERROR_PARAM;
        }
        this.typeface = typeface;
        return SUCCESS;
    }

    @Override
    public synchronized int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBoldFont) {
        if (text == null || align == null || fontSize <= 0) {
            return ERROR_PARAM;
        }
        job.add(PrintedLog.Entry.text(text, fontSize, align, isBoldFont));
        return SUCCESS;
    }

    @Override
    public synchronized int appendImage(Bitmap bitmap, AlignEnum align) {
        if (bitmap == null || align == null) {
            return ERROR_PARAM;
        }
        job.add(PrintedLog.Entry.image(bitmap.getWidth(), bitmap.getHeight(), align));
        return SUCCESS;
    }

    /** The job is in PrintedLog when this returns; the listener is called afterwards. */
    @Override
    public synchronized int startPrint(boolean rollPaperEnd, OnPrintListener listener) {
        PrintedLog.add(job);
        job.clear();
        if (listener != null) {
            printThread.execute(() -> listener.onPrintResult(SUCCESS));
        }
        return SUCCESS;
    }
}
