// Stands for PrinterSdk of the SUNMI printer SDK com.sunmi.printerx, which no registry serves: a
// plain stand-in of the device's built-in printer that prints into an in-memory list.
package com.sunmi.printerx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LineApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private final Printer defaultPrinter = new Printer();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** The printer is handed to the listener later on the main thread, as the SDK does after binding. */
    public void getPrinter(Context context, PrinterListen listener) throws SdkException {
        if (context == null || listener == null) {
            throw new SdkException("Context and listener are required");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onDefPrinter(defaultPrinter);
            listener.onPrinters(Collections.singletonList(defaultPrinter));
        });
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    /** One printer; what it printed is kept in order, a text line or "[ESC n bytes]" per entry. */
    public static class Printer {
        private final List<String> printed = new ArrayList<>();
        private final LineApi lineApi = new LineApi(this);
        private final CommandApi commandApi = new CommandApi(this);
        private final CashDrawerApi cashDrawerApi = new CashDrawerApi();

        public LineApi lineApi() {
            return lineApi;
        }

        public CommandApi commandApi() {
            return commandApi;
        }

        public CashDrawerApi cashDrawerApi() {
            return cashDrawerApi;
        }

        public synchronized List<String> getPrinted() {
            return new ArrayList<>(printed);
        }

        public synchronized void record(String entry) {
            printed.add(entry);
        }
    }
}
